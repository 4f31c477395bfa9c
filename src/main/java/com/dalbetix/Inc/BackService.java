/*
 * Background service that holds a WebSocket connection to a server and turns pushed messages into
 * broadcasts, notifications, sounds, vibration and, when the "isZongJi" flag is set, printed
 * orders. onCreate reads the server address and the stored user and store IDs from
 * SharedPreferences. With a valid store ID it opens the socket; otherwise it sends the user to the
 * login screen and stops itself. Once the socket opens, the client sends a login message, and each
 * incoming message goes through setData, which dispatches on its "type" field. If the socket
 * closes before onDestroy has set isCLose, onClose waits for a delay that grows with the retry
 * count StarNum, posts a notification and reconnects.
 */
package com.dalbetix.Inc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSONObject;
import com.dalbetix.waiterapp.R;
import com.dalbetix.waiterapp.UserLogin;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.SSLParameters;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class BackService extends Service {
    private static final String TAG = "BackService";
    /**
     * Static and set in onCreate before initSocket reads it, so the anonymous client is built with
     * the address stored in preferences.
     */
    public static String HOST ;

    private JWebSocketClient mSocket;

    private String UserID;
    /**
     * volatile because onDestroy sets it while the socket callbacks read it; once it is true,
     * onClose stops reconnecting.
     */
    private volatile boolean isCLose =false;
    private String BossID;
    private Context context;
    private boolean isSuccess =  false;

    private int ErrNum = 0;
    /**
     * Counts consecutive reconnect attempts: onOpen resets it to 0, and onClose increments it and
     * uses it to pick the wait.
     */
    private int StarNum = 0;
    /**
     * Non-null only when isZongJi was true at creation time and printUtil construction succeeded;
     * otherwise printOrder does nothing.
     */
    private printUtil print;



    @Override
    public void onStart(Intent intent,int starID) {
        context= getApplicationContext();
        super.onStart(intent, starID);
        Log.e(TAG,"服务器启动onStart");

    }


    private void restartApplication() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private static final long HEART_BEAT_RATE = 10000;



    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG,"--关闭服务器");
        // Set before close() so that the onClose callback triggered by this close does not
        // schedule a reconnect.
        isCLose = true;
        if (mSocket != null) {
            mSocket.close();
        }
        super.onDestroy();
    }

    public void showNotification(Context context, String title, String text) {
        NotificationManager notifManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        Notification notification = getNotification(context, title, text).build();
        Log.e(TAG,"--通知显示了");
        // The ID is the current time in seconds, so alerts from different seconds stack, while two
        // alerts posted within the same second share an ID and the later one replaces the earlier.
        notifManager.notify((int) (System.currentTimeMillis() / 1000), notification);
    }

    public static NotificationCompat.Builder getNotification(Context context, String title, String text) {
        String CHANNEL_ID = "default";
        // The channel uses the fixed ID "default" but takes the notification text as its name; it
        // is registered again on every call at maximum importance.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, text, NotificationManager.IMPORTANCE_MAX);
        notificationChannel.setDescription(context.getString(R.string.app_name));
        notificationChannel.setShowBadge(true);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        Intent intent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Paired with the maximum-importance channel, the full-screen intent makes the alert pop
        // over the current screen; its Intent names no component to open.
        builder.setFullScreenIntent(pendingIntent, true);
        builder.setAutoCancel(true);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        return builder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG,"服务器启动onCreate");
        context= getApplicationContext();
        SharedPreferences appInfo = getSharedPreferences("APPInfo", Context.MODE_PRIVATE);
        HOST  = appInfo.getString("ServerWSS", "wss://api.example/websocket/");
        SharedPreferences share_isZJ = getSharedPreferences("SHARE_State", Context.MODE_PRIVATE);
        Boolean isZongJi = share_isZJ.getBoolean("isZongJi",false);

        //初始化信息
        SharedPreferences  settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        this.UserID = settings.getString("UserID","");
        this.BossID = settings.getString("DianPuID","");
        // A store ID shorter than five characters counts as not logged in, so no socket is opened
        // on this branch.
        if(BossID.length()<5){
            MyToast.makeText(context, getString(R.string.mtkerr)).show();
            Intent app = new Intent(context, UserLogin.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context, not from an activity.
            app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(app);
            Intent intent = new Intent(context, BackService.class);
            stopService(intent);

        }else{
            initSocket();
            // The flag is read only once here, so printing follows the role at service creation,
            // while onOpen and setData read it again for each event.
            if(isZongJi){

                try {
                    print = new printUtil(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
    }

    public boolean sendMsg(JSONObject sendData) {
        // Returns false without sending when there is no socket or it is closed; true only means
        // the text was handed to the client.
        if (mSocket == null || mSocket.isClosed()) {
            return false;
        } else {
            mSocket.send(sendData.toJSONString());
            return true;
        }
    }

    /**
     * 初始化websocket连接
     */
    private void initSocket() {

        Log.e(TAG,"initSocket()---"+StarNum);
        // A missing or closed client gets a new one; an open client goes to the else branch, is
        // closed and nulled, and initSocket runs again to build a fresh one.
        if (mSocket == null || mSocket.isClosed()) {
            Log.e(TAG,"socket需要创建");
            try {

                // A malformed HOST throws URISyntaxException, which is caught below; mSocket then
                // stays as it was and no retry is scheduled.
                mSocket = new JWebSocketClient(new URI( BackService.HOST)) {
                    @Override
                    public void onMessage(String message) {
                        setData(message);
                    }

                    @Override
                    public void onOpen(ServerHandshake handshakedata) {
                        // The role is read again on every open, so the login's userType follows
                        // the current preference.
                        SharedPreferences share_isZJ = getSharedPreferences("SHARE_State", Context.MODE_PRIVATE);
                        Boolean isZongJi = share_isZJ.getBoolean("isZongJi",false);
                        Log.e(TAG, "websocket开启3---");
                        // Resetting here means the back-off after a later drop starts again from
                        // the shortest delay.
                        StarNum = 0;
                        JSONObject sendData = new JSONObject();
                        sendData.put("type","login");
                        if (isZongJi){
                            sendData.put("userType","admin");
                        }else{
                            sendData.put("userType","Android");
                        }
                        sendData.put("userid",UserID);
                        sendData.put("storeid",BossID);
                        sendMsg(sendData);
                    }


                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        if(!isCLose) {
                            try {
                                // 重连次数越多，等待越久
                                StarNum = StarNum + 1;
                                // Attempts 1–9 wait 3 s, 10–30 wait 10 s, 31–60 wait 30 s and
                                // later ones 60 s; for example, the 12th consecutive drop sleeps
                                // 10000 ms, blocking the thread that delivered onClose.
                                if (StarNum >= 10 && StarNum <= 30) {
                                    Thread.sleep(10000);
                                } else if (StarNum > 30 && StarNum <= 60) {
                                    Thread.sleep(30000);
                                } else if (StarNum > 60) {
                                    Thread.sleep(60000);
                                } else {
                                    Thread.sleep(3000);
                                }
                                showNotification(context, "系统提示", "通知服务被中断，请检查网络");
                                // The client has just closed, so isClosed() is true and initSocket
                                // takes its first branch to build a new client.
                                initSocket();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.e(TAG, "websocket关闭3---"+reason+"---" + code+"---" + remote);

                    }

                    @Override
                    public void onError(Exception ex) {

                        ex.printStackTrace();
                        Log.e(TAG, "websocket错误3---"+ex.getMessage());
                    }
                };

                // connect() returns without waiting; the result arrives later through onOpen,
                // onError or onClose.
                mSocket.connect();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
                try {
                    mSocket.close();
                    mSocket = null;
                    initSocket();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            Log.e(TAG, "socket已经创建过了");
        }
    }

    private void setData(String message) {
        try {
            // A parse failure or a missing "type" field (msgType null) throws, and the catch below
            // drops the message.
            JSONObject backData = JSONObject.parseObject(message);
            String msgType = backData.getString("type");
            Log.i(TAG, "websocket收到消息3---" +message );
            SharedPreferences share_isZJ = getSharedPreferences("SHARE_State", Context.MODE_PRIVATE);
            Boolean isZongJi = share_isZJ.getBoolean("isZongJi",false);
            // "sy" means sound only, "zd" vibration only and "zs", the default, both; any other
            // value gives neither.
            String NewTS =   share_isZJ.getString("NEWSMSTS", "zs");
            // All five types send the "NewCZState" broadcast for every role; only newOrder with
            // isZongJi set also prints, plays sound and vibrates.
            if(msgType.equals("newOrder")  || msgType.equals("orderPayOK")  || msgType.equals("OrderQuXiao")|| msgType.equals("canzhuoGengHuan")|| msgType.equals("orderHeBing")){
                //服务员和老板需要的操作
                Intent intent = new Intent();
                intent.setAction("NewCZState");
                context.sendBroadcast(intent);
                if(isZongJi ){
                    //仅老板需要的操作
                    if (msgType.equals("newOrder")){
                        // Printing comes before the sound and vibration, and printOrder catches
                        // its own exceptions, so a printer failure does not stop the alert.
                        printOrder(backData);
                        if(NewTS.equals("sy") || NewTS.equals("zs") ){
                            // The message's "audio" URL is passed on, and AudioPlayer caches it by
                            // its last path segment.
                            AudioPlayer.MyPlay(context,backData.getString("audio"));
                        }
                        if(NewTS.equals("zd") || NewTS.equals("zs") ){
                            MyVibrator(3);
                        }
                    }
                }
            }else if(msgType.equals("newQueRen")){
                //服务员和老板操作
                Intent intent = new Intent();
                intent.setAction("NewQueRen");
                context.sendBroadcast(intent);
                // Unlike the order types, confirmation requests notify every role and vibrate
                // three rounds.
                showNotification(context,"有新订单需要确认",backData.getString("czname")+"的顾客下单了，请及时确认！"	);
                if(NewTS.equals("sy") || NewTS.equals("zs") ){
                    AudioPlayer.MyPlay(context,backData.getString("audio"));
                }
                if(NewTS.equals("zd") || NewTS.equals("zs") ){
                    MyVibrator(3);
                }
            }else if (msgType.equals("callWaiter")){
                // A waiter call sends no broadcast and vibrates two rounds.
                showNotification(context,"顾客呼叫",backData.getString("czname")+"的顾客呼叫服务员！"	);
                if(NewTS.equals("sy") || NewTS.equals("zs") ){
                    AudioPlayer.MyPlay(context,backData.getString("audio"));
                }
                if(NewTS.equals("zd") || NewTS.equals("zs") ){
                    MyVibrator(2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void printOrder(JSONObject backData) {
        if(print!=null) {
            try {
                print.goPrintNewOrder(backData);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs CSB rounds of CSB pulses, each pulse a 100 ms vibration followed by a 300 ms sleep,
     * with a 500 ms pause after each round; CSB=3 gives 9 pulses and about 3×(3×300+500)=4200 ms
     * of blocking on the calling thread.
     */
    private void MyVibrator(int CSB){  //震动次数
        Vibrator vibrator = (Vibrator) context.getSystemService(Service.VIBRATOR_SERVICE);
        for(int j=0;j<CSB;j++) {
            try{
                for (int i = 0; i < CSB; i++) {
                    try {
                        vibrator.vibrate(100);
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    private void MyPlay2(String s) {
        try {
            AssetFileDescriptor fd = getAssets().openFd(s);
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            mp.prepare();
            mp.start();// 开始播放
            // 未在播放时停止并关闭文件
            if (!mp.isPlaying()) {
                mp.stop();
                fd.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * The empty callbacks satisfy the abstract WebSocketClient; the anonymous subclass in
     * initSocket overrides them with the real handling.
     */
    private class JWebSocketClient extends WebSocketClient {
        public JWebSocketClient(URI serverUri) {
            super(serverUri);
        }

        @Override
        protected void onSetSSLParameters(SSLParameters sslParameters) {

            try {
                // An exception from the default SSL parameter setup is logged here rather than
                // passed on to the connection.
                super.onSetSSLParameters(sslParameters);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {

        }

        @Override
        public void onMessage(String message) {

        }

        @Override
        public void onClose(int code, String reason, boolean remote) {

        }

        @Override
        public void onError(Exception ex) {

        }

    }

}
