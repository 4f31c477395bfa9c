/*
 * Connects to a WebSocket server and, once the handshake completes, identifies this device by
 * sending a JSON login message built from the saved user and store ids; the other callbacks only
 * log. The constructor does not open the connection; the library's connect methods do that.
 */
package com.dalbetix.Inc;

import static android.content.ContentValues.TAG;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class MyWebSocketClient extends WebSocketClient {

    private final Context mContext;

    /**
     * A malformed url throws URISyntaxException before any connection exists.
     */
    public MyWebSocketClient(Context context, String url) throws URISyntaxException {
        super(new URI(url));
        this.mContext = context;
    }

    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        // Both lookups default to empty text, so missing ids are still sent, as empty strings.
        SharedPreferences msp = mContext.getSharedPreferences("UserInfo", android.content.Context.MODE_PRIVATE);
        String userid = msp.getString("UserID", "");
        String storeID = msp.getString("DianPuID", "");

        JSONObject mJson = new JSONObject();
        mJson.put("type", "login");
        mJson.put("userType", "Android");
        mJson.put("userid",userid);
        mJson.put("storeid",storeID);
        send(mJson.toJSONString());
        Log.e(TAG, "websocket开启---");
    }

    @Override
    public void onMessage(String message) {
        Log.e(TAG, "websocket收到消息---" + message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.e(TAG, "websocket关闭---" + reason + "---" + code + "---" + remote);

    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
        Log.e(TAG, "websocket错误---" + e.getMessage());

    }
}
