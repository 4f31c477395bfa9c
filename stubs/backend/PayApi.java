// Part of the back end stand-in (see Backend): checking out and the payment service (the billing stand-in).
package backend;

class PayApi {

    static void register(Backend b) {
    }
}
