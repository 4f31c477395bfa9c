// Part of the back end stand-in (see Backend): the websocket that pushes messages to the app's
// devices (Java-WebSocket's server on 127.0.0.1). A device joins with a login message
// {"type":"login","userType":"Android"|"admin","userid":...,"storeid":...}; from then on it gets
// every message of its store.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

class PushServer extends WebSocketServer {
    private final Backend backend;
    private final CountDownLatch started = new CountDownLatch(1);

    PushServer(Backend backend) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.backend = backend;
        setReuseAddr(true);
    }

    /** Starts listening and returns the address that the lookup hands out. */
    String begin() throws InterruptedException {
        start();
        started.await();
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    /**
     * Pushes a message of the given type to the store's logged-in devices: an order's message
     * carries the order as getorderinfo shows it (the owner desk prints its new-order slip from it).
     */
    void send(String type, JSONObject order) {
        JSONObject msg = order.containsKey("list") ? OrdersApi.view(backend.store, order) : (JSONObject) order.clone();
        msg.put("type", type);
        msg.put("audio", backend.audioUrl(type));
        String text = msg.toJSONString();
        for (WebSocket ws : getConnections()) {
            if (backend.store.storeId.equals(ws.getAttachment())) ws.send(text);
        }
    }

    /** How many devices have joined with a login. */
    int loggedIn() {
        int n = 0;
        for (WebSocket ws : getConnections()) {
            if (ws.getAttachment() != null) n++;
        }
        return n;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JSONObject msg = JSON.parseObject(message);
        if ("login".equals(msg.getString("type"))
                && Store.find(backend.store.staff, "userid", msg.getString("userid")) != null) {
            conn.setAttachment(msg.getString("storeid"));
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
