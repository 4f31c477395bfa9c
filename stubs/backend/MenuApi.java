// Part of the back end stand-in (see Backend): the menu and saving orders.
package backend;

class MenuApi {

    static void register(Backend b) {
    }
}
