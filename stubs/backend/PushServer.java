// Part of the back end stand-in (see Backend): the websocket that pushes messages to the app.
package backend;

import com.alibaba.fastjson.JSONObject;

class PushServer {

    /** Pushes a message of the given type about an order to the app's logged-in devices. */
    void send(String type, JSONObject order) {
    }
}
