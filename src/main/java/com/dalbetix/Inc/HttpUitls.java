/*
 * Sends HTTP POST requests on background threads and delivers each outcome to a listener through a
 * Handler on the thread that built the object. Each request method stores the caller's context,
 * then starts a thread that opens a connection. The URL comes from shared preferences, a fixed
 * address or the caller. For the server requests the thread attaches cookies and a device-token
 * User-Agent, sends a form-encoded or multipart body, and turns the reply into a numeric message
 * code. MyHandler maps those codes to listener success or error calls, and for some codes opens
 * the login screen or builds an alert. Cookies live in a static map shared by all instances and
 * are mirrored to the "APPCOOKIES" preferences.
 */
package com.dalbetix.Inc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dalbetix.waiterapp.R;
import com.dalbetix.waiterapp.UserLogin;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpUitls {
    /**
     * Built with Handler's no-argument constructor, so it binds to the Looper of the thread that
     * constructs this object (that thread must have one), and worker threads hand results back
     * through it.
     */
    private MyHandler myHandler = new MyHandler();
    /**
     * Called from MyHandler without a null check, so setOnHttpGetListener must run before any
     * reply arrives.
     */
    private HttpGetListener onHttpGetListener;
    /**
     * Static, so every instance and thread reads and writes the same entries. Every
     * semicolon-separated piece of a Set-Cookie header becomes a key, including attributes such as
     * Path.
     */
    private static ConcurrentHashMap<String, String> CookieContiner = new ConcurrentHashMap<String, String>();
    /**
     * Overwritten by every request method; MyHandler and the cookie helpers use whichever context
     * was stored last.
     */
    private Context context;

    /**
     * Posts data form-encoded to the configured server. On HTTP 200 the body picks the message
     * code: "not_login"→2, "001"→3, "002"→4, "0021"→41, "007"→7, "003"→5, "006"→6, anything else→1
     * with the body. Any other status→0 with the status text, and an exception→0 with its message.
     */
    public void Post(final Context ctx, final String data ) { // Post方式
        context = ctx;
        CookieSyncManager.createInstance(ctx);
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(getServerUrl(ctx)).openConnection();
                    // This setter is static on HttpURLConnection, so it changes redirect handling
                    // for every connection in the process, not just this one.
                    HttpURLConnection.setFollowRedirects(true);
                    conn.setRequestMethod("POST");
                    // Only the read timeout is bounded here; no connect timeout is set.
                    conn.setReadTimeout(15000);

                    // The token depends only on the stored device id, not on data, so it is
                    // identical for every request from the device.
                    String[] token_md5 = getDRToken(data);
                    // getCookies also merges stored cookies into the shared map and rewrites the
                    // stored string before returning the header value.
                    conn.setRequestProperty("Cookie", getCookies(context));
                    conn.setRequestProperty("User-Agent", "{\"IMEI\":\"" + token_md5[0] + "\",\"TOKEN\":\""+ token_md5[1]+"\"}");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // The length is counted in UTF-8 bytes rather than characters, since non-ASCII
                    // text grows: "a=é" is 3 characters but 4 bytes.
                    byte[] dataBytes = data.getBytes("UTF-8");
                    conn.setRequestProperty("Content-Length", String.valueOf(dataBytes.length));
                    conn.setDoOutput(true);
                    conn.getOutputStream().write(dataBytes);
                    // Reading the response code completes sending the request and waits for the
                    // status line.
                    int responseCode = conn.getResponseCode();

                    // Only exactly 200 counts as success; a 204, for example, goes to the error
                    // branch as the text "204".
                    if (responseCode == 200) { // 返回成功。
                        Map<String, List<String>> map = conn.getHeaderFields();
                        // Cookies are stored only from 200 replies; an error status leaves the
                        // saved cookies unchanged.
                        setCookies(map.get("Set-Cookie"),context);

                        // convertStreamToString drops line breaks, so a body of "not_login\n"
                        // still matches the exact comparisons below.
                        String response = convertStreamToString(conn.getInputStream());
                        if(response.equals("not_login")) {
                            Message msg_ = myHandler.obtainMessage();
                            msg_.what = 2;
                            myHandler.sendMessage(msg_);
                        }else if(response.equals("001")){
                            Message msg_ = myHandler.obtainMessage();
                            msg_.what = 3;
                            myHandler.sendMessage(msg_);
                        }else if(response.equals("002")){
                            Message msg_ = myHandler.obtainMessage();
                            msg_.what = 4;
                            myHandler.sendMessage(msg_);
                        }else if(response.equals("0021")){
                            Message msg_ = myHandler.obtainMessage();
                            msg_.what = 41;
                            myHandler.sendMessage(msg_);
                        }else if(response.equals("007")){ // 没有操作权限
                            Message msg_ = myHandler.obtainMessage();
                            msg_.what = 7;
                            myHandler.sendMessage(msg_);
                        }else if(response.equals("003")){ // 用户锁定
                            Message msg_ = myHandler.obtainMessage();
                            msg_.what = 5;
                            myHandler.sendMessage(msg_);
                        }else if(response.equals("006")){ // 其他地方登录
                            Message msg_ = myHandler.obtainMessage();
                            msg_.what = 6;
                            myHandler.sendMessage(msg_);
                        }else{
                            Message msg_ = myHandler.obtainMessage();
                            msg_.obj = response;
                            msg_.what = 1;
                            myHandler.sendMessage(msg_);
                        }
                    }else {
                        Message msg_ = myHandler.obtainMessage();
                        // The status becomes a string, so the listener's error receives for
                        // example "500".
                        msg_.obj = responseCode+"";
                        msg_.what = 0;
                        myHandler.sendMessage(msg_);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg_ = myHandler.obtainMessage();
                    // getMessage() can be null for some exceptions, so error may receive null.
                    msg_.obj = e.getMessage();
                    msg_.what = 0;
                    myHandler.sendMessage(msg_);
                }
            }
        }).start();
    }
    // 返回设备ID及其签名：[0] 设备ID，[1] md5签名
    private String[] getDRToken(String data){
        // A missing "DeviceId" preference falls back to "--", and the hash is then taken over that
        // default. The result holds the id at index 0 and the MyUtils.md5 value of the id plus a
        // fixed suffix at index 1.
        String androidID = context.getSharedPreferences("APPInfo", Context.MODE_MULTI_PROCESS).getString("DeviceId", "--");
        String md5 = MyUtils.md5(androidID+"YOUR_TOKEN_SALT");
        String[] Token = new String[2];
        Token[0] = androidID;
        Token[1] = md5;
        return Token;
    }

    /**
     * Posts to the configured server either as a plain form or, when fileurl names a file, as
     * multipart/form-data with every key=value pair as a text part followed by the file as part
     * "img". Reply codes are mapped exactly as in Post.
     */
    public void upload(final Context ctx, final String data, final String fileurl ) { // Post方式
        context = ctx;
        CookieSyncManager.createInstance(ctx);
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(getServerUrl(ctx)).openConnection();
                    HttpURLConnection.setFollowRedirects(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Cookie", getCookies(context));
                    String[] token_md5 = getDRToken(data);
                    conn.setRequestProperty("User-Agent", "{\"IMEI\":\"" + token_md5[0] + "\",\"TOKEN\":\""+ token_md5[1]+"\"}");
                    conn.setDoOutput(true);
                    // The null check comes first so a null path never reaches length(). "a.jpg" (5
                    // characters) is sent as a plain form, while "/sdcard/x.jpg" (13) switches to
                    // multipart.
                    if (fileurl == null || fileurl.length() < 10) { // 非图片上传方式
                        conn.setReadTimeout(15000);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        conn.setRequestProperty("Content-Length", String.valueOf(data.getBytes("UTF-8").length));
                        conn.getOutputStream().write(data.getBytes("UTF-8"));
                    } else { // 图片上传方式。
                        // The same string must appear in the Content-Type header and in every
                        // delimiter line, or the server cannot find the parts.
                        String BOUNDARY = "*****"; //数据分隔线
                        conn.setDoInput(true); //允许输入流
                        conn.setDoOutput(true);//允许输出流
                        conn.setUseCaches(false); //不允许使用缓存
                        // Multipart uploads get ten times the plain read timeout, 150000 ms,
                        // because the server replies only after the whole file has arrived.
                        conn.setReadTimeout(15000 * 10);//设置超时时间为150秒
                        conn.setRequestProperty("Charset", "utf-8");//设置编码为utf-8
                        conn.setRequestProperty("connection", "keep-alive");
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

                        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                        StringBuffer sb = new StringBuffer(); // 文件参数部分
                        // Text before the first delimiter is a preamble that multipart parsers
                        // ignore, so this leading line break does not create a part.
                        sb.append("\r\n");
                        // Pairs are split on '&' and then '=' without URL-decoding. For
                        // "id=5&note=a=b" the parts are id "5" and note "a", since only the piece
                        // after the first '=' is kept. A pair with no '=' such as "flag" is sent
                        // with an empty value.
                        String[] values = data.split("&");
                        for (int i=0;i<values.length;i++){
                            String[] splt = values[i].split("=");
                            String key=splt[0],value ="";
                            // After this loop value equals splt[1] whenever the pair had more than
                            // one piece, and stays "" otherwise.
                            for(int j=0;j<splt.length;j++){
                                if(j>0) value = splt[1];
                            }
                            sb.append("--").append(BOUNDARY).append("\r\n");
                            sb.append("Content-Disposition: form-data; name=\""+key+"\"\r\n");
                            sb.append("Content-Type: text/plain; charset=" +"utf-8"+"\r\n");
                            sb.append("Content-Transfer-Encoding: 8bit"+"\r\n");
                            sb.append("\r\n"); //参数头设置完以后需要两个换行，然后才是参数内容
                            sb.append(value);
                            sb.append("\r\n");
                        }

                        sb.append("--").append(BOUNDARY).append("\r\n");
                        // The file part is always named "img" with filename temp.jpg, whatever the
                        // real file is called.
                        sb.append("Content-Disposition: form-data; name=\"img\"; filename=\"temp.jpg\"" + "\r\n");
                        sb.append("Content-Type: application/octet-stream;" + "\r\n");
                        sb.append("\r\n");
                        // getBytes() uses the platform default charset, which is UTF-8 on Android,
                        // so non-ASCII keys and values arrive as UTF-8.
                        dos.write(sb.toString().getBytes());
                        File file = new File(fileurl);
                        // The file is streamed in 1024-byte chunks rather than loaded whole. A
                        // missing file throws FileNotFoundException, which lands in the catch and
                        // reports code 0.
                        InputStream is = new FileInputStream(file);
                        byte[] bytes = new byte[1024];
                        int len = 0;
                        file.length();
                        while((len =is.read(bytes))!=-1){
                            dos.write(bytes, 0, len);
                        }
                        is.close();
                        // The file data must end with a line break before the closing delimiter;
                        // the trailing "--" marks the last part.
                        dos.write("\r\n".getBytes());
                        byte[] end_data = ("--" + BOUNDARY + "--" + "\r\n").getBytes();
                        dos.write(end_data);
                        dos.flush(); // 中间结果输出
                    }

                    int responseCode = conn.getResponseCode();
                    // The reply handling matches Post, so the same body strings yield the same
                    // message codes.
                    if (responseCode == 200) { // 返回成功。
                        Map<String, List<String>> map = conn.getHeaderFields();
                        setCookies(map.get("Set-Cookie"),context);
                        String response = convertStreamToString(conn.getInputStream());
                        if(response.equals("not_login")) {
                            Message msg_ = myHandler.obtainMessage();
                            msg_.what = 2;
                            myHandler.sendMessage(msg_);
                        }else if(response.equals("001")){
                            Message msg_ = myHandler.obtainMessage();
                            msg_.what = 3;
                            myHandler.sendMessage(msg_);
                        }else if(response.equals("002")){
                            Message msg_ = myHandler.obtainMessage();
                            msg_.what = 4;
                            myHandler.sendMessage(msg_);
                        }else if(response.equals("0021")){
                            Message msg_ = myHandler.obtainMessage();
                            msg_.what = 41;
                            myHandler.sendMessage(msg_);
                        }else if(response.equals("007")){ // 没有操作权限
                            Message msg_ = myHandler.obtainMessage();
                            msg_.what = 7;
                            myHandler.sendMessage(msg_);
                        }else if(response.equals("006")){ // 其他地方登录
                            Message msg_ = myHandler.obtainMessage();
                            msg_.what = 6;
                            myHandler.sendMessage(msg_);
                        }else if(response.equals("003")){ // 用户锁定
                            Message msg_ = myHandler.obtainMessage();
                            msg_.what = 5;
                            myHandler.sendMessage(msg_);
                        }else{
                            Message msg_ = myHandler.obtainMessage();
                            msg_.obj = response;
                            msg_.what = 1;
                            myHandler.sendMessage(msg_);
                        }
                    }else {
                        Message msg_ = myHandler.obtainMessage();
                        msg_.obj = responseCode+"";
                        msg_.what = 0;
                        myHandler.sendMessage(msg_);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg_ = myHandler.obtainMessage();
                    msg_.obj = e.getMessage();
                    msg_.what = 0;
                    myHandler.sendMessage(msg_);
                }
            }
        }).start();
    }

    /**
     * Same as upload, but the image is read through the ContentResolver from a content Uri, and
     * its part is labelled image/jpg instead of octet-stream.
     */
    public void uploadUri(final Context ctx, final String data, final Uri uri ) { // Post方式
        context = ctx;
        CookieSyncManager.createInstance(ctx);
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(getServerUrl(ctx)).openConnection();
                    HttpURLConnection.setFollowRedirects(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Cookie", getCookies(context));
                    String[] token_md5 = getDRToken(data);
                    conn.setRequestProperty("User-Agent", "{\"IMEI\":\"" + token_md5[0] + "\",\"TOKEN\":\""+ token_md5[1]+"\"}");
                    conn.setDoOutput(true);
                    // Mode is chosen by the length of the Uri's path: a path shorter than 10
                    // characters sends a plain form post.
                    if (uri == null || uri.getPath().length() < 10) { // 非图片上传方式
                        conn.setReadTimeout(15000);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        conn.setRequestProperty("Content-Length", String.valueOf(data.getBytes("UTF-8").length));
                        conn.getOutputStream().write(data.getBytes("UTF-8"));
                    } else { // 图片上传方式。
                        String BOUNDARY = "*****"; //数据分隔线
                        conn.setDoInput(true); //允许输入流
                        conn.setDoOutput(true);//允许输出流
                        conn.setUseCaches(false); //不允许使用缓存
                        conn.setReadTimeout(15000 * 10);//设置超时时间为150秒
                        conn.setRequestProperty("Charset", "utf-8");//设置编码为utf-8
                        conn.setRequestProperty("connection", "keep-alive");
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

                        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                        StringBuffer sb = new StringBuffer(); // 文件参数部分
                        sb.append("\r\n");
                        String[] values = data.split("&");
                        for (int i=0;i<values.length;i++){
                            String[] splt = values[i].split("=");
                            String key=splt[0],value ="";
                            for(int j=0;j<splt.length;j++){
                                if(j>0) value = splt[1];
                            }
                            sb.append("--").append(BOUNDARY).append("\r\n");
                            sb.append("Content-Disposition: form-data; name=\""+key+"\"\r\n");
                            sb.append("Content-Type: text/plain; charset=" +"utf-8"+"\r\n");
                            sb.append("Content-Transfer-Encoding: 8bit"+"\r\n");
                            sb.append("\r\n"); //参数头设置完以后需要两个换行，然后才是参数内容
                            sb.append(value);
                            sb.append("\r\n");
                        }

                        sb.append("--").append(BOUNDARY).append("\r\n");
                        sb.append("Content-Disposition: form-data; name=\"img\"; filename=\"temp.jpg\"" + "\r\n");
                        sb.append("Content-Type: image/jpg;" + "\r\n");
                        sb.append("\r\n");
                        dos.write(sb.toString().getBytes());
                        InputStream is = ctx.getContentResolver().openInputStream(uri);
                        byte[] bytes = new byte[1024];
                        int len = 0;
                        while((len =is.read(bytes))!=-1){
                            dos.write(bytes, 0, len);
                        }
                        is.close();
                        dos.write("\r\n".getBytes());
                        byte[] end_data = ("--" + BOUNDARY + "--" + "\r\n").getBytes();
                        dos.write(end_data);
                        dos.flush(); // 中间结果输出
                    }

                    int responseCode = conn.getResponseCode();
                    // The reply handling matches Post; only the order of the comparisons differs,
                    // and each body string still yields the same code.
                    if (responseCode == 200) { // 返回成功。
                        Map<String, List<String>> map = conn.getHeaderFields();
                        setCookies(map.get("Set-Cookie"),context);
                        String response = convertStreamToString(conn.getInputStream());
                        if(response.equals("not_login")) {
                            Message msg_ = myHandler.obtainMessage();
                            msg_.what = 2;
                            myHandler.sendMessage(msg_);
                        }else if(response.equals("001")){
                            Message msg_ = myHandler.obtainMessage();
                            msg_.what = 3;
                            myHandler.sendMessage(msg_);
                        }else if(response.equals("002")){
                            Message msg_ = myHandler.obtainMessage();
                            msg_.what = 4;
                            myHandler.sendMessage(msg_);
                        }else if(response.equals("0021")){
                            Message msg_ = myHandler.obtainMessage();
                            msg_.what = 41;
                            myHandler.sendMessage(msg_);
                        }else if(response.equals("003")){ // 用户锁定
                            Message msg_ = myHandler.obtainMessage();
                            msg_.what = 5;
                            myHandler.sendMessage(msg_);
                        }else if(response.equals("006")){ // 其他地方登录
                            Message msg_ = myHandler.obtainMessage();
                            msg_.what = 6;
                            myHandler.sendMessage(msg_);
                        }else if(response.equals("007")){ // 没有操作权限
                            Message msg_ = myHandler.obtainMessage();
                            msg_.what = 7;
                            myHandler.sendMessage(msg_);
                        }else{
                            Message msg_ = myHandler.obtainMessage();
                            msg_.obj = response;
                            msg_.what = 1;
                            myHandler.sendMessage(msg_);
                        }
                    }else {
                        Message msg_ = myHandler.obtainMessage();
                        msg_.obj = responseCode+"";
                        msg_.what = 0;
                        myHandler.sendMessage(msg_);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg_ = myHandler.obtainMessage();
                    msg_.obj = e.getMessage();
                    msg_.what = 0;
                    myHandler.sendMessage(msg_);
                }
            }
        }).start();
    }


    /**
     * Reads from the WebView CookieManager using the literal key "cookie" as the URL, returning ""
     * when nothing is stored there.
     */
    protected String getCookie2() {
        CookieManager cookieManager = CookieManager.getInstance();
        String CookieStr = cookieManager.getCookie("cookie");
        if(CookieStr !=null ) return CookieStr;
        return "";
    }
    /**
     * Copies every Set-Cookie header into the WebView cookie store; a null map or an absent header
     * does nothing.
     */
    protected void setCookies2(Map<String, List<String>> map) { // 从服务端处理响应数据。
        if (map != null) {
            List<String> cookies = map.get("Set-Cookie");
            if (cookies != null) {
                for (String cookie : cookies) {
                    setCookie2(cookie);
                }
            }
        }
    }
    /**
     * Stores the raw header under the same literal "cookie" URL that getCookie2 reads.
     */
    protected void setCookie2(String cookie) { // 保存cookie
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie("cookie", cookie);
    }

    /**
     * Looks up "ServerApiUrl" in the "APPInfo" preferences and falls back to a built-in address
     * when the key is absent.
     */
    public static String getServerUrl(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("APPInfo", Context.MODE_MULTI_PROCESS);
        String url = sharedPreferences.getString("ServerApiUrl", "https://api.diner-service.example/android_fwy_1.php");
        return  url;
    }

    /**
     * Reads the stream line by line and joins the lines with no separator, so "a\nb" becomes "ab".
     * The stream is closed in every case, and after an IOException whatever was read so far is
     * returned.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;

        try {
            while ((line = reader.readLine()) != null){
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e){
                e.printStackTrace();
            }
        }
        return  sb.toString();
    }

    /**
     * Must be called before a request finishes, because MyHandler calls the listener directly.
     */
    public void setOnHttpGetListener(HttpGetListener onHttpGetListener) {
        this.onHttpGetListener = onHttpGetListener;
    }

    /**
     * success receives the raw body for code 1. error receives a status code, an exception message
     * or a fixed message.
     */
    public interface HttpGetListener{
        public void success(String response);
        public void error(String err);
    }

    /**
     * The if statements are independent, but each message carries one code, so at most one branch
     * runs; an unmapped code does nothing.
     */
    @SuppressLint("HandlerLeak")
    class MyHandler extends Handler {
        public void handleMessage(android.os.Message msg) {
            int code = msg.what;
            if(code==0){
                String err= (String)msg.obj;
                onHttpGetListener.error(err);
            }

            if(code==1){
                String response = (String)msg.obj;
                onHttpGetListener.success(response);
            }
            if(code==2){
                // NEW_TASK lets the stored context start an activity even if it is not an
                // Activity. CLEAR_TASK removes the existing task so Back cannot return to the
                // screen that made the request.
                Intent intent = new Intent(context, UserLogin.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
                onHttpGetListener.error("请重新登录！");
            }
            if(code==5){
                // Code 5 builds an mAlert with a fixed account-locked message and no onYes
                // override, then reports the failure to the listener.
                mAlert alertDialog = new mAlert(context, "抱歉，您账号被锁定。请联系管理员！", false) {
                };
                onHttpGetListener.error("用户锁定！");
            }
            if(code==6){
                // For code 6 the login screen opens only from the alert's onYes, unlike code 2,
                // which opens it at once.
                mAlert alertDialog = new mAlert(context, context.getString(R.string.user_new_login_title), false) {
                    @Override
                    public void onYes() {
                        Intent intent = new Intent(context, UserLogin.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                    }
                };
                onHttpGetListener.error(context.getString(R.string.user_new_login_title));
            }
            if(code==7){
                onHttpGetListener.error("permissions");
            }
            // These three server codes share one generic error string resource.
            if(code==3||code==4||code==41){
                onHttpGetListener.error(context.getString(R.string.error));
            }
        };
    };
    /**
     * Posts to a fixed lookup address with a fixed User-Agent, no cookies and a 5000 ms read
     * timeout. The body is never matched against server codes, so any 200 reply reaches success as
     * code 1.
     */
    public void CK_Post(final Context ctx, final String data) { // Post方式
        context = ctx;
        CookieSyncManager.createInstance(ctx);
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL("http://url.lookup-service.example/url.php").openConnection();
                    HttpURLConnection.setFollowRedirects(true);
                    conn.setRequestMethod("POST");
                    conn.setReadTimeout(5000);
                    conn.setRequestProperty("User-Agent", "Acme_CanYin_");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length", String.valueOf(data.getBytes("UTF-8").length));
                    conn.setDoOutput(true);
                    conn.getOutputStream().write(data.getBytes("UTF-8"));
                    int responseCode = conn.getResponseCode();
                    if (responseCode == 200) { // 返回成功。
                        String response = convertStreamToString(conn.getInputStream());
                        Message msg_ = myHandler.obtainMessage();
                        msg_.obj = response;
                        msg_.what = 1;
                        myHandler.sendMessage(msg_);
                    }else {
                        Message msg_ = myHandler.obtainMessage();
                        msg_.obj = responseCode+"";
                        msg_.what = 0;
                        myHandler.sendMessage(msg_);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg_ = myHandler.obtainMessage();
                    msg_.obj = e.getMessage();
                    msg_.what = 0;
                    myHandler.sendMessage(msg_);
                }
            }
        }).start();
    }
    /**
     * Like CK_Post but to the caller-supplied URL with a 15000 ms read timeout; cookies are
     * neither sent nor saved.
     */
    public void OtherPost(final Context ctx, final String surl, final String data) { // Post方式
        context = ctx;
        CookieSyncManager.createInstance(ctx);
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(surl).openConnection();
                    HttpURLConnection.setFollowRedirects(true);
                    conn.setRequestMethod("POST");
                    conn.setReadTimeout(15000);
                    conn.setRequestProperty("User-Agent", "Acme_CanYin_");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length", String.valueOf(data.getBytes("UTF-8").length));
                    conn.setDoOutput(true);
                    conn.getOutputStream().write(data.getBytes("UTF-8"));
                    int responseCode = conn.getResponseCode();
                    if (responseCode == 200) { // 返回成功。
                        String response = convertStreamToString(conn.getInputStream());
                        Message msg_ = myHandler.obtainMessage();
                        msg_.obj = response;
                        msg_.what = 1;
                        myHandler.sendMessage(msg_);
                    }else {
                        Message msg_ = myHandler.obtainMessage();
                        msg_.obj = responseCode+"";
                        msg_.what = 0;
                        myHandler.sendMessage(msg_);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg_ = myHandler.obtainMessage();
                    msg_.obj = e.getMessage();
                    msg_.what = 0;
                    myHandler.sendMessage(msg_);
                }
            }
        }).start();
    }
    // 保存服务端返回的Set-Cookie，并解析到CookieContiner
    public static void setCookies(List<String> cookies,Context context) {
        // Each header is added to the shared map and to a string joined by "``". For "sid=abc;
        // Path=/" the map gets sid→"abc" and Path→"/". A value containing '=' keeps only its first
        // piece, so "tok=a=b" stores "a".
        String StorageName = "APPCOOKIES";
        SharedPreferences sharedPreferences = context.getSharedPreferences(StorageName, Context.MODE_PRIVATE);
        if (cookies != null) {
            StringBuffer strBuffer = new StringBuffer();
            for (int ci=0;ci<cookies.size();ci++){
                String cookie = cookies.get(ci);
                strBuffer.append(cookie).append("``");
                String[] strs = cookie.split(";");
                for (int i=0;i<strs.length;i++){
                    String[] splt = strs[i].split("=");
                    String key=splt[0].trim(),value ="";
                    if(splt.length>1) value = splt[1].trim();
                    CookieContiner.put(key,value);
                }
            }
            // The saved string holds only this reply's headers, replacing earlier ones. An empty
            // list leaves preferences untouched, and commit() writes synchronously.
            if(cookies.size()!=0) sharedPreferences.edit().putString("COOKIES", strBuffer.toString()).commit();
        }
    }

    public String getCookies(Context context) {
        String StorageName = "APPCOOKIES";
        SharedPreferences sharedPreferences = context.getSharedPreferences(StorageName, Context.MODE_PRIVATE);
        String COOKIES = sharedPreferences.getString("COOKIES", "");
        // The backslash escapes a backtick, which has no special regex meaning, so the pattern is
        // just the two-backtick separator written by setCookies.
        String[] cookies = COOKIES.split("\\``");
        for (int ci=0;ci<cookies.length;ci++){
            String[] strs = cookies[ci].split(";");
            // Pieces of 10 characters or fewer are skipped, such as "a=b" or the empty piece after
            // a trailing "``". A short real cookie is therefore never restored from storage.
            if(cookies[ci].length()>10) {
                for (int i = 0; i < strs.length; i++) {
                    String[] splt = strs[i].split("=");
                    String key = splt[0].trim(), value = "";
                    if (splt.length > 1) value = splt[1].trim();
                    CookieContiner.put(key, value);
                }
            }
        }

        StringBuilder sbCookie = new StringBuilder();
        // ConcurrentHashMap iteration order is unspecified, so the pairs can come out in any
        // order. Every entry gets "key=value;", including attributes with empty values, such as
        // "HttpOnly=;".
        Iterator iterator = CookieContiner.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = entry.getKey().toString();
            String value = entry.getValue().toString();
            sbCookie.append(key).append("=").append(value).append(";");
        }
        // The rewritten string contains no "``", so the next call treats it as one piece longer
        // than 10 characters and parses every pair from it.
        sharedPreferences.edit().putString("COOKIES", sbCookie.toString()).commit();
        return sbCookie.toString();
    }
}
