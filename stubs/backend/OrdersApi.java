// Part of the back end stand-in (see Backend): order lists, details, confirmation, cancelling and refunds.
package backend;

class OrdersApi {

    static void register(Backend b) {
    }
}
