/*
 * Collects independent static helpers for the app: time parsing pinned to UTC+8, touch and
 * keyboard checks, service and permission lookups, a persisted device id, screen, version and
 * language settings, image encoding and scaling, great-circle distance, big-endian byte packing,
 * MD5 hex strings and clock-style duration text. The preference-backed helpers read the 'APPInfo',
 * 'UserInfo' and 'AppSettingInfo' files, which other classes of the app open under the same names
 * and keys. The nested scroll listener is the only piece with per-instance state: it carries the
 * last scroll direction from onScrolled into onScrollStateChanged.
 */
package com.dalbetix.Inc;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class MyUtils {


    /**
     * Static, so these maps live as long as the process and are shared by every caller; no method
     * in this class reads or writes them.
     */
    public static HashMap<String, Integer> notifyList = new HashMap<String, Integer>();
    public static HashMap<String, Integer> TiShiList = new HashMap<String, Integer>();
    /**
     * A null or empty format falls back to the default pattern. The text is read as UTC+8
     * wall-clock time whatever the device zone, so "12:00:00" becomes 04:00 UTC. Text that does
     * not match the pattern throws ParseException.
     */
    public static Date parseServerTime(String serverTime, String dateFormat) throws ParseException {
        if(dateFormat == null || dateFormat.isEmpty()){
            dateFormat = "yyyy-MM-dd HH:mm:ss"; //默认格式
        }
        //格式化为北京标准时间
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.CHINESE);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        return formatter.parse(serverTime);
    }
    /**
     * Returns true only for an EditText touched outside its rectangle, which is taken from
     * getLocationInWindow plus the view's width and height; a null or non-EditText view gives
     * false.
     */
    public static boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
                    + v.getWidth();
            // The comparisons are strict, so an edge counts as outside. Example: a 200x50 field at
            // (10, 100) covers x in (10, 210) and y in (100, 150), and a touch at (10, 120)
            // returns true.
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    /**
     * 用来判断服务是否运行.
     * @param serviceClass
     *            判断这个服务是否正在运行的类.
     * @param mContext
     *            上下文.
     * @return true 代表正在运行. false 代表服务没有正在运行.
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass, Context mContext) {
        // Matches by fully-qualified class name against each reported service, and
        // Integer.MAX_VALUE puts no cap on how many entries come back. Recent Android releases
        // report only the caller's own services.
        ActivityManager manager =  (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * 获取用户的UUID 如果id为空 自动创建一个
     *
     * @param mContext
     * @return
     */
    public static String getMeUUID(Context mContext) {
        // Returns the cached id from 'APPInfo' when it is non-empty. Otherwise it takes 'identity'
        // from the default preferences, or a new random UUID saved there, and copies that value
        // back into 'APPInfo', so later calls return the same id.
        String DeviceInfo = "APPInfo";
        SharedPreferences mShardPre = mContext.getSharedPreferences(DeviceInfo, android.content.Context.MODE_MULTI_PROCESS);
        String id = mShardPre.getString("DeviceId", "");
        if (id != null && id.length() != 0)
            return id;
        mShardPre = PreferenceManager.getDefaultSharedPreferences(mContext);
        id = mShardPre.getString("identity", null);
        if (id == null) { // 使用UUID
            id = UUID.randomUUID().toString();// 创建
            // apply writes in the background, but the id is returned from the local variable, so
            // the caller has it at once.
            mShardPre.edit().putString("identity", id).apply(); // 保存
        }
        mShardPre = mContext.getSharedPreferences(DeviceInfo, android.content.Context.MODE_MULTI_PROCESS);
        // commit writes synchronously, so the copy in 'APPInfo' is stored before the id is
        // returned.
        mShardPre.edit().putString("DeviceId", id).commit();
        return id;
    }
    /*
    权限检查：拥有该权限（或为all）时返回false，否则返回true
     */
    public static boolean checkQX(Context mContext, String qxValue) {
        try {
            SharedPreferences msp = mContext.getSharedPreferences("UserInfo", android.content.Context.MODE_PRIVATE);
            String UserQXList = msp.getString("UserQXList", "");
            if (UserQXList == null) {//默认无权限
                return true;
            }
            // A stored value of exactly 'all' grants every permission. Otherwise a value without
            // '|' is one entry compared exactly, and a value with '|' is split and each entry is
            // compared.
            if (UserQXList.equals("all")) {//管理员权限  全权
                return false;
            } else {
                if (!UserQXList.contains("|")) {
                    if (UserQXList.equals(qxValue)) {
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    // Example: the list 'order|pay' with 'pay' returns false (granted), and with
                    // 'pa' returns true.
                    String[] qxArr = UserQXList.split("\\|");
                    for (String m : qxArr) {
                        if (m.equals(qxValue)) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }catch (Exception e){e.printStackTrace();}
        // Any exception while reading preferences counts as not permitted.
        return true;
    }




    /**
     * Computes the physical diagonal from pixel counts divided by the reported dpi on each axis
     * and treats 7 inches or more as a tablet. Example: 1200x1920 pixels at 240 dpi on both axes
     * gives 5 and 8 inches, a diagonal of about 9.43, so the result is true.
     */
    public static boolean isPad(Context mContext) {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // 屏幕宽度
        float screenWidth = displayMetrics.widthPixels / displayMetrics.xdpi;
        // 屏幕高度
        float screenHeight = displayMetrics.heightPixels / displayMetrics.ydpi;
        double screenInches = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
        if (screenInches >= 7.0) {
            return true;
        }
        return false;
    }

    // 获取当前应用的版本号
    public static int getVersion(Context mContext) {
        // Stays 0 when the package lookup throws.
        int version = 0;
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    //利用Base64将Bitmap存储为String
    public static String bitmapToBase64(Bitmap bitmap) {

        // Stays null when bitmap is null or when compressing throws.
        String result = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            if (bitmap != null) {
                byteArrayOutputStream = new ByteArrayOutputStream();
                // JPEG keeps no alpha channel. ByteArrayOutputStream ignores close, so toByteArray
                // after closing still returns the data, and the second close in finally has no
                // effect.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byteArrayOutputStream.flush();
                byteArrayOutputStream.close();

                byte[] bitmapBytes = byteArrayOutputStream.toByteArray();
                // Base64.DEFAULT breaks the output into lines; base64ToBitmap decodes with the
                // same flag.
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.flush();
                    byteArrayOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    //将String转换成Bitmap
    public static Bitmap base64ToBitmap(String base64Data) {

        // Malformed Base64 makes decode throw IllegalArgumentException, and bytes that are not an
        // image make decodeByteArray return null.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }


    /**
     * Earth radius in kilometres; getDistance multiplies the central angle by it and then converts
     * the result to metres.
     */
    private static final double EARTH_RADIUS = 6378.137;

    /**
     * Degrees to radians, e.g. 180 gives PI.
     */
    private static double rad(double d) {
        return d * Math.PI / 180.0;
    }

    /**
     * 通过经纬度获取距离(单位：米)
     *
     * @param lng1
     * @param lat1
     * @param lng2
     * @param lat2
     * @return 距离
     */
    public static double getDistance(double lng1, double lat1, double lng2, double lat2) {
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);
        // Haversine formula: a and b are the latitude and longitude differences in radians, and s
        // is the central angle. Arguments come longitude first. Example: two points one degree of
        // latitude apart on one meridian give s of about 0.0174533 rad, which is about 111.3195
        // km.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
                Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Rounding to four decimals of a kilometre keeps 0.1 m precision before the conversion to
        // metres, so the example above returns about 111319.5.
        s = Math.round(s * 10000d) / 10000d;
        s = s * 1000;
        return s;
    }

    /**
     * Subclasses implement onLoadMore to fetch the next page. The RecyclerView's layout manager
     * must be a LinearLayoutManager or a subclass of it, or the cast below throws
     * ClassCastException.
     */
    public static abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Direction of the most recent scroll delta, carried from onScrolled to
         * onScrollStateChanged.
         */
        private boolean isSlidingUpward = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // 当不滚动时
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // 获取最后一个完全显示的item position
                int lastVisibleItemPosition = manager.findLastCompletelyVisibleItemPosition();
                int totalItemCount = manager.getItemCount();
                // Loads more only when scrolling has stopped, the last item is fully visible and
                // the last movement was toward the end; reaching the bottom by dragging back up
                // does not trigger it.
                if (lastVisibleItemPosition == totalItemCount - 1 && isSlidingUpward) {
                    onLoadMore();
                }

            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // A positive dy means the content moved toward later items. Each idle callback reads
            // the value left by the last onScrolled call.
            isSlidingUpward = dy > 0;
        }

        public abstract void onLoadMore();
    }

    /**
     * byte 转 int
     *
     * @param res
     * @return
     */
    public static int byteArrayToInt(byte[] res) {
        for (int i = 0; i < res.length; i++) {
            byteArrayToInt1(res);
        }
        // Reads the first four bytes as a big-endian int. Fewer than four bytes throws
        // ArrayIndexOutOfBoundsException, and any further bytes are ignored. Example: {0, 0, 1, 2}
        // gives 258, and four 0xFF bytes give -1.
        return (((res[0] & 0xff) << 8 | (res[1] & 0xff)) << 8 | (res[2] & 0xff)) << 8 | (res[3] & 0xff);
    }

    public static int byteArrayToInt1(byte[] res) {
        return (((res[0] & 0xff) << 8 | (res[1] & 0xff)) << 8 | (res[2] & 0xff)) << 8 | (res[3] & 0xff);
    }

    /**
     * Folds every byte in big-endian order. An empty array gives 0, and with more than four bytes
     * the leading ones are shifted out: {1, 0} gives 256, and {1, 0, 0, 0, 5} gives 5.
     */
    public static int byteToInt2(byte[] res) {
        int value = 0;
        for (int i = 0; i < res.length; i++) {
            value = (value << 8) | (res[i] & 0xff);
        }
        return value;
    }

    /**
     * int 转byte
     *
     * @param res
     * @return
     */
    public static byte[] intToByteArray(int res) {
        // Inverse of byteArrayToInt, most significant byte first: 258 gives {0, 0, 1, 2}, and -1
        // gives four bytes of 0xFF.
        byte[] targets = new byte[4];
        targets[0] = (byte) ((res) >> 24 & 0xFF);
        targets[1] = (byte) ((res) >> 16 & 0xFF);
        targets[2] = (byte) ((res) >> 8 & 0xFF);
        targets[3] = (byte) ((res) & 0xFF);
        return targets;
    }

    /**
     * 将字符串的UTF-8字节按gb2312重新解码
     *
     * @param zArray
     * @return
     */
    public static String toUtf8(String zArray) {
        try {
            return new String(zArray.getBytes("UTF-8"), "gb2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Null is returned only when one of the two charsets is unsupported on the device.
            return null;
        }
    }

    /**
     * 图片按比例大小压缩方法
     *
     * @param image    （根据Bitmap图片压缩）
     * @param pixelW   目标宽度
     * @return
     */
    public static Bitmap fitBitmap(Bitmap image, int pixelW) {
        int w = image.getWidth();
        int h = image.getHeight();
        Matrix matrix = new Matrix();
        float a = pixelW;
        float b = w;
        // Both axes use the width ratio, so the aspect ratio is kept: 1000x500 with pixelW 500
        // scales by 0.5 to 500x250. The float copies avoid integer division, which would give 0
        // here.
        float scaleWidht = a / b;
        matrix.postScale(scaleWidht, scaleWidht);
        Bitmap scaled = Bitmap.createBitmap(image, 0, 0, w, h, matrix, true);
        // createBitmap can hand back the source itself when nothing changes, so the source is
        // recycled only when a different bitmap came back. After the call, callers must use only
        // the returned bitmap.
        if (image != null && !image.equals(scaled) && !image.isRecycled()){
            image.recycle();
        }
        return scaled;
    }

    /**
     * 把两个字节数组合到一起
     *
     * @param byte1
     * @param byte2
     * @param byteLength 字节数组1的长度（必填）
     */
    public static byte[] connectByte(byte[] byte1, byte[] byte2, int byteLength) {
        // Writes byte2 into byte1 in place, starting at byteLength, and returns byte1 itself.
        // byte1 must be at least byteLength + byte2.length long, or arraycopy throws.
        System.arraycopy(byte2, 0, byte1, byteLength, byte2.length);
        return byte1;
    }

    /**
     * Null or empty input gives an empty string. Otherwise the 16-byte digest of the
     * default-charset bytes (UTF-8 on Android) becomes 32 lowercase hex characters.
     */
    public static String md5(String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] result = digest.digest(content.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : result) {
                // 将每个byte-8bit 按照两位十六进制来表示
                int number = b & 0xff;
                String str = Integer.toHexString(number);
                // toHexString drops the leading zero (byte 0x0A gives 'a'), so a '0' is prepended
                // to keep two characters per byte.
                if (str.length() == 1) {
                    sb.append("0");
                }
                sb.append(str);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable.
        return "";
    }

    /**
     * PNG is lossless and ignores the quality argument; the bitmap stays usable.
     */
    public static byte[] bmpToByteArray(Bitmap image) {
        ByteArrayOutputStream bo = null;
        byte[] out = null;
        bo = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, bo);
        out = bo.toByteArray();
        try {
            bo.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return out;
    }

    /**
     * The bytes are already in the stream when the bitmap is recycled, so the result is complete.
     * With needRecycle true, the caller must not touch image afterwards.
     */
    public static byte[] bmpToByteArray(Bitmap image, boolean needRecycle) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG,100,bo);
        if(needRecycle){
            image.recycle();
        }
        byte[] out = bo.toByteArray();
        try {
            bo.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return out;
    }

    public static String WX_APP_ID = "YOUR_WX_APP_ID";

    /**
     * Input is in seconds. From 3600 on the output is "HH:MM:SS", otherwise "MM:SS". Examples: 3725
     * gives "01:02:05" and 125 gives "02:05". Hours of 100 or more take extra digits.
     */
    public static String secondTimeParse(long mSecond) {
        StringBuffer sb = new StringBuffer();
        // Hours are padded to two digits only when below 10. In both branches, minutes come from
        // the remainder within the hour.
        if (mSecond >= 60 * 60) {

            long h = mSecond / (60 * 60);

            sb.append(h < 10 ? "0" + (int) h + ":" : (int) h + ":");

            int minutes = (int) (mSecond % (60 * 60) / 60);
            changeSeconds(mSecond, minutes, sb);

        } else {
            int minutes = (int) (mSecond % (60 * 60) / 60);
            changeSeconds(mSecond, minutes, sb);
        }
        return sb.toString();
    }

    /**
     * Appends "MM:SS" using the caller's minutes. Seconds are the remainder within the minute,
     * since mSecond % 3600 % 60 equals mSecond % 60.
     */
    private static void changeSeconds(long mSecond, int minutes, StringBuffer sb) {
        sb.append(minutes < 10 ? "0" + minutes + ":" : "" + minutes + ":");
        int seconds = (int) (mSecond % (60 * 60) % 60);
        sb.append(seconds < 10 ? "0" + seconds : "" + seconds);
    }

    /**
     * Next write offset after b is appended at temp, matching connectByte's byteLength: offset 4
     * plus a 3-byte array gives 7.
     */
    public static int calResultByteLength(int temp,byte[] b){
        return temp+b.length;
    }


    /**
     * Maps the stored 'XITONGYUYAN' code to a language: 2 gives 'ug', 3 gives 'bo', and anything
     * else, including the default 0, gives 'zh'. It applies that language with region CN to the
     * app resources' configuration and returns the stored code. Views already inflated keep their
     * text.
     */
    public static int setLanguage(Context mContext)
    {
        int type = 0;
        SharedPreferences msp = mContext.getSharedPreferences("AppSettingInfo", Context.MODE_MULTI_PROCESS);
        type = msp.getInt("XITONGYUYAN", 0);
        String langueages = "zh";
        if(type == 2)
            langueages = "ug";
        else if(type == 3)
            langueages = "bo";
        Resources resources =mContext.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale=new Locale(langueages, "CN");
        configuration.setLocale(locale);
        Log.e("MyUtils","系统语音="+type+"==="+locale.getDisplayName());
        // The JVM default locale is set to Chinese for every choice, separately from the resource
        // locale set above, so other locale-sensitive formatting stays Chinese.
        Locale.setDefault(Locale.CHINESE);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return type;
    }

}
