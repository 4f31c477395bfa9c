// Part of the back end stand-in (see Backend): the dining room's tables and a table's orders.
package backend;

class TablesApi {

    static void register(Backend b) {
    }
}
