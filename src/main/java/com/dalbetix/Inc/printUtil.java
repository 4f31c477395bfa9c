/*
 * Turns order data held in fastjson objects into receipt and kitchen-ticket bitmaps and sends them
 * to a built-in printer through a bound AIDL service; it also plays audio assets. The constructor
 * starts and binds the service and reads the paper width once, and connService later fills
 * woyouService when the binding arrives. goPrint and goPrintNewOrder read the "PrintType"
 * preference on every call, pick one of three renderers for "w", "h" or "wh", and draw and print
 * on a pool thread. The six renderers share one scheme: a white canvas whose height is fixed from
 * the item count before drawing, a y cursor moved down by a per-row step, and wider coordinates
 * when pSize is 80. A print call made before the service connects only shows an error toast.
 */
package com.dalbetix.Inc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalbetix.waiterapp.R;

import java.io.IOException;
import java.text.DecimalFormat;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

import zxing.encoding.EncodingHandler;

public class printUtil {
    /**
     * Context used for assets, shared preferences and string resources; fixed for the object's
     * lifetime.
     */
    private final Context CTX;
    /**
     * Printer service proxy; it is null until onServiceConnected runs and is set back to null on
     * disconnect, which is why both print entry points test it before queuing work.
     */
    private IWoyouService woyouService;
    /**
     * Formats every money total with exactly two decimals, e.g. 8.5 becomes "8.50" and 12 becomes
     * "12.00".
     */
    private DecimalFormat moneyFormat ;
    /**
     * One callback object is passed to every service call; its methods only log results and
     * errors, so print failures reported by the service never reach the caller.
     */
    private ICallback.Stub callback;
    /**
     * Paper width read once in the constructor; 80 selects the 580 px wide layout, and any other
     * value, including the default 58, gives the 380 px layout. A later change to the preference
     * needs a new printUtil.
     */
    private int pSize;
    /**
     * Binding is asynchronous: the constructor returns before woyouService is set, so an immediate
     * print call reaches the null check in goPrint.
     */
    public printUtil(Context ctx){
        CTX = ctx;
        moneyFormat  = new DecimalFormat("0.00");
        try {
            Intent intent = new Intent();
            intent.setPackage("woyou.aidlservice.jiuiv5");
            intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
            // Starting the service as well as binding it keeps it running under Android's rules
            // even after the binding ends.
            ctx.startService(intent);
            // connService is a field initializer, so it is already assigned when the constructor
            // body runs this call.
            ctx.bindService(intent, connService,Context.BIND_AUTO_CREATE);
            SharedPreferences shareMemory = ctx.getSharedPreferences("SHARE_State", Context.MODE_PRIVATE);
            // Falls back to 58 when the width was never saved, which picks the narrow layout.
            pSize = shareMemory.getInt("PrinterSize", 58);
            // The callback is created only if the earlier steps did not throw; on an exception the
            // catch below runs and callback keeps its default.
            callback =new ICallback.Stub(){
                @Override
                public void onRunResult(boolean isSuccess) throws RemoteException {
                }
                @Override
                public void onReturnString(String result) throws RemoteException {
                    Log.i("TAG", "printlength:"+result+"\n");
                }
                @Override
                public void onRaiseException(int code, String msg) throws RemoteException {
                    Log.i("TAG", "onRaiseException: "+msg);
                }
            };
        }catch (Exception e){
            // Any failure while starting, binding or reading preferences is reported with the same
            // toast used for a failed print test.
            MyToast.makeText(CTX, CTX.getString(R.string.setting_print_testErr)).show();
            e.printStackTrace();
        }
    }
    /**
     * Connection handed to bindService; its two callbacks are the only code here that assigns
     * woyouService.
     */
    public ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            woyouService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the generated AIDL proxy so printer calls go across
            // processes.
            woyouService = IWoyouService.Stub.asInterface(service);
        }
    };
    /**
     * Plays one asset file through a new MediaPlayer per call, so overlapping calls play at once;
     * only IOException is caught, and it is logged.
     */
    public void goPlay(String resPath) {
        try {
            AssetManager am = CTX.getAssets();
            // openFd gives a descriptor into the packaged app, so the offset and length below are
            // needed to point the player at just this asset's bytes.
            AssetFileDescriptor afd = am.openFd(resPath);
            MediaPlayer mplayer = new MediaPlayer();
            mplayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Synchronous prepare, so start can follow at once on this thread.
            mplayer.prepare();
            // Each player frees itself when playback ends, so the caller holds no reference to
            // release.
            mplayer.setOnCompletionListener(mp -> mp.release());
            mplayer.start();
            // When playback is not running right after start, the player is stopped and the asset
            // descriptor is closed here.
            if(!mplayer.isPlaying()){
                mplayer.stop();
                afd.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Prints a full receipt; the choice between the Uyghur, Chinese and bilingual renderers comes
     * from the "PrintType" preference and is read fresh on every call.
     */
    public void goPrint(JSONObject msgObject){
        SharedPreferences shareMemory = CTX.getSharedPreferences("SHARE_State", Context.MODE_PRIVATE);
        String yy = shareMemory.getString("PrintType","off");
        // The service check comes first, so an unbound printer shows the error toast even when
        // printing is also switched off.
        if (woyouService == null) {
            ToastUtils.showToast(CTX.getString(R.string.setting_print_testErr));
            return;
        }
        if(yy.equals("off")){
            ToastUtils.showToast(CTX.getString(R.string.setting_print_offing));//内置打印关闭了
            return;
        }
        // Drawing and the IPC calls run on the shared thread pool, off the caller's thread;
        // msgObject and yy are captured, so the caller should not change msgObject while the task
        // is pending.
        ThreadPoolManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = null;
                // A preference value other than "w", "h" or "wh" leaves bmp null, so nothing
                // prints and no toast is shown.
                if(yy.equals("w")) bmp = GetBmpUG(msgObject);//维语
                else if(yy.equals("h")) bmp = GetBmpCN(msgObject);//汉语
                else if(yy.equals("wh")) bmp = GetBmpWH(msgObject);//维 汉
                // A null bitmap also comes from any renderer exception, such as a missing key, and
                // is skipped silently.
                if(bmp != null){
                    try {
                        woyouService.setAlignment(1, callback);
                        woyouService.printBitmap(bmp, callback);
                        // Three line feeds follow the image, and then the raw bytes below are sent
                        // as the last command of the job.
                        woyouService.lineWrap(3, callback);
                        byte[] cutter = new byte[] { 0x1d, 0x56, 65, 0x00 };
                        woyouService.sendRAWData(cutter, callback);
                    } catch (RemoteException e) {
                        // A RemoteException stops the remaining commands of this job; it is only
                        // logged.
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    /**
     * Same flow and checks as goPrint, but it prints the shorter new-order ticket through the
     * NewOrder renderers.
     */
    public void goPrintNewOrder(JSONObject msgObject){
        SharedPreferences shareMemory = CTX.getSharedPreferences("SHARE_State", Context.MODE_PRIVATE);
        String yy = shareMemory.getString("PrintType","off");
        if (woyouService == null) {
            ToastUtils.showToast(CTX.getString(R.string.setting_print_testErr));
            return;
        }
        if(yy.equals("off")){
            ToastUtils.showToast(CTX.getString(R.string.setting_print_offing));//内置打印关闭了
            return;
        }
        ThreadPoolManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = null;
                if(yy.equals("w")) bmp = GetBmpUGNewOrder(msgObject);//维语
                else if(yy.equals("h")) bmp = GetBmpCNNewOrder(msgObject);//汉语
                else if(yy.equals("wh")) bmp = GetBmpWHNewOrder(msgObject);//维 汉
                if(bmp != null){
                    try {
                        woyouService.setAlignment(1, callback);
                        woyouService.printBitmap(bmp, callback);
                        woyouService.lineWrap(3, callback);
                        byte[] cutter = new byte[] { 0x1d, 0x56, 65, 0x00 };
                        woyouService.sendRAWData(cutter, callback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    /**
     * Draws the Uyghur new-order ticket with table, ticket number, waiter and item rows but no
     * totals. Height is 35 per item plus 350, plus 80 at 80 mm. Example: 3 items at 58 mm give a
     * 455 px canvas, and the last text lands at y 365.
     */
    public Bitmap GetBmpUGNewOrder(JSONObject msgObject){
        try {
            JSONArray dataArray = msgObject.getJSONArray("list");
            int len = dataArray.size();
            int bitmapHeight = len * 35 + 350;
            // Loads the bundled Uyghur font; if the asset fails to load, the exception is caught
            // below and the method returns null.
            Typeface font = Typeface.createFromAsset(CTX.getAssets(),"fonts/UKIJTuT.ttf");
            Typeface.defaultFromStyle(Typeface.BOLD);
            int textSize = 44;
            int u_textSize = 16;
            int bmpSize = 380 ;
            int right = 380;
            int szX = 50;
            int left = 5;
            int szD = 255;
            int guize = 180;
            int pad = 0;
            Paint paint = new Paint();
            Paint u_paint = new Paint();

            // Wide layout: moves the title and columns right, enlarges the text and pad, and adds
            // 80 px of height for the larger row step.
            if(pSize == 80){
                szX = 140;
                u_textSize = 24;
                textSize = 48;
                bmpSize = 580;
                right = 560;
                szD = 340;
                guize = 300;
                pad = 5;
                bitmapHeight += 80;
                paint.setTextSize(textSize);
                // Body text is u_textSize plus 8, so 24 px on narrow paper and 32 px on wide
                // paper.
                u_paint.setTextSize(u_textSize + 8);
            }else{
                paint.setTextSize(textSize);
                u_paint.setTextSize(u_textSize + 8);
            }
            // 创建一个空的Bitmap
            Bitmap bitmap = Bitmap.createBitmap(bmpSize, bitmapHeight, Bitmap.Config.ARGB_8888);

            // 在Bitmap上绘制内容
            Canvas canvas = new Canvas(bitmap);
            paint.setTypeface(font);
            paint.setColor(Color.BLACK);
            canvas.drawColor(Color.WHITE); // 设置背景色

            u_paint.setTypeface(font);
            // Right alignment makes each x passed with u_paint the right edge of the text, so
            // labels end at right and values end at guize or szD, which suits right-to-left
            // script.
            u_paint.setTextAlign(Paint.Align.RIGHT);
            u_paint.setColor(Color.BLACK);
            canvas.drawColor(Color.WHITE); // 设置背景色

            // 行距，随顶部边距变化
            int step = pad + 35;
            int y = pad + 45;
            canvas.drawText("يېڭى زاكاس ", szX, y, paint);
            y += pad + 50;
            canvas.drawText("ئۈستەل نامى : ", right , y, u_paint);
            canvas.drawText(msgObject.getString("czname") + " ", guize , y, u_paint);
            y += step;
            canvas.drawText("تالۇن نۇمۇرى : ", right , y, u_paint);
            canvas.drawText( "#" + msgObject.getString("bianhao") + " ", guize , y, u_paint);
            y += step;
            canvas.drawText("مۇلازىم : ", right , y, u_paint);
            String mid = msgObject.getString("mid");
            String name = msgObject.getString("yname");
            // A non-empty mid replaces the waiter name with the ID; mid must be present in the
            // object, because isEmpty on a missing value throws and the method returns null.
            if(!mid.isEmpty()) name = "ID："+mid;
            canvas.drawText( name + " ", guize , y, u_paint);
            y += step;
            // With an empty list the opening dotted line and the rows are skipped, but the closing
            // dotted line and the time are still drawn.
            if(len != 0){
                canvas.drawText("............................................", left, y, paint);
                for(int i=0; i<len; i++){
                    y += step;
                    JSONObject itemInfo = dataArray.getJSONObject(i);

                    // Uyghur names are preferred, and a blank one falls back to the Chinese field;
                    // the fields must exist, since equals on a missing value throws.
                    String gname = itemInfo.getString("uygname");
                    if(gname.equals("")) gname = itemInfo.getString("gname");
                    String dishnames = itemInfo.getString("uyname");
                    if(dishnames.equals("")) dishnames = itemInfo.getString("name");
                    canvas.drawText(dishnames +" "+gname+" ", right, y, u_paint);

                    //数量
                    String numZF = "x" + itemInfo.getString("num");
                    // Quantity is also right-aligned, so dx is where the "x" count ends, 80 or 140
                    // px from the left edge.
                    int dx = 80;
                    if(pSize == 80) dx = 140;
                    canvas.drawText(numZF, dx, y, u_paint);
                }
            }
            // The closing line sits 30 px below the last item baseline, and the time row goes 60
            // px below it.
            canvas.drawText("............................................", left, y + 30, paint);
            y += 60;
            canvas.drawText("ۋاقتى : ", right , y, u_paint);
            canvas.drawText(msgObject.getString("addtime") +" ", szD , y, u_paint);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }catch (Exception e){
            e.printStackTrace();
        }
        // Every failure path ends here, and goPrintNewOrder treats null as nothing to print.
        return null;
    }

    /**
     * Chinese new-order ticket drawn with the default typeface and left-aligned text, so each x is
     * the left edge. Height is 35 per item plus 330, plus 90 at 80 mm. Example: 2 items at 58 mm
     * give 400 px, with the time baseline at y 320.
     */
    public Bitmap GetBmpCNNewOrder(JSONObject msgObject){
        try {
            JSONArray dataArray = msgObject.getJSONArray("list");
            int len = dataArray.size();
            int bitmapHeight = len * 35 + 330;
            int textSize = 44;
            int u_textSize = 16;
            int bmpSize = 380 ;
            int szX = 90;
            int left = 5;
            int pad = 0;
            Paint paint = new Paint();
            Paint u_paint = new Paint();

            if(pSize == 80){
                szX = 190;
                u_textSize = 24;
                textSize = 48;
                bmpSize = 580;
                pad = 8;
                bitmapHeight += 90;
                paint.setTextSize(textSize);
                u_paint.setTextSize(u_textSize + 8);
            }else{
                paint.setTextSize(textSize);
                u_paint.setTextSize(u_textSize + 8);
            }
            // 创建一个空的Bitmap
            Bitmap bitmap = Bitmap.createBitmap(bmpSize, bitmapHeight, Bitmap.Config.ARGB_8888);

            // 在Bitmap上绘制内容
            Canvas canvas = new Canvas(bitmap);
            Typeface font = Typeface.DEFAULT;
            Typeface.defaultFromStyle(Typeface.BOLD);
            paint.setTypeface(font);
            paint.setColor(Color.BLACK);
            canvas.drawColor(Color.WHITE); // 设置背景色

            u_paint.setTypeface(font);
            u_paint.setColor(Color.BLACK);
            canvas.drawColor(Color.WHITE); // 设置背景色

            // The title and the table row use fixed baselines 45 and 95; only the rows from y
            // onward shift with pad.
            canvas.drawText("新订单", szX, 45, paint);
            canvas.drawText("餐桌号：" + msgObject.getString("czname"), left , 95, u_paint);
            // 行距，随顶部边距变化
            int step = pad + 35;
            int y = pad + 130;
            canvas.drawText("订单编号：#" + msgObject.getString("bianhao"), left , y, u_paint);
            y += step;
            String mid = msgObject.getString("mid");
            String name = msgObject.getString("yname");
            // As in the Uyghur ticket, a non-empty mid replaces the waiter name, here with a
            // self-order label and the ID.
            if(!mid.isEmpty()) name = "自助点餐（ID："+mid+"）";
            canvas.drawText("点菜员：" + name , left , y, u_paint);
            if(len != 0){
                // The 20 px gap before the dotted line is added only when there are items.
                y += 20;
                canvas.drawText("............................................", left, y, paint);
                for(int i=0; i<len; i++){
                    y += step;
                    JSONObject itemInfo = dataArray.getJSONObject(i);
                    String gname = itemInfo.getString("gname");
                    String dishnames = itemInfo.getString("name");
                    canvas.drawText(dishnames +" "+gname+" ", left, y, u_paint);//左

                    //数量
                    String numZF = "x" + itemInfo.getString("num");
                    // Quantity column starts at x 280, or 400 on wide paper, to the right of the
                    // dish text.
                    int dx = 280;
                    if(pSize == 80) dx = 400;
                    canvas.drawText(numZF, dx, y, u_paint);
                }
            }
            canvas.drawText("............................................", left, y + 30, paint);
            y += 65;
            canvas.drawText("点菜时间：" + msgObject.getString("addtime") , 10, y, u_paint);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Bilingual new-order ticket in which each item takes two rows: names in both scripts, then
     * count and amounts. Height is 90 per item plus 460, plus 100 at 80 mm. Example: 2 items at 58
     * mm give 640 px, with the time baseline at y 470.
     */
    public Bitmap GetBmpWHNewOrder(JSONObject msgObject){
        try {
            JSONArray dataArray = msgObject.getJSONArray("list");
            int len = dataArray.size();
            int bitmapHeight = len * 90 + 460;

            Typeface font = Typeface.createFromAsset(CTX.getAssets(),"fonts/UKIJTuT.ttf");
            int textSize = 44;
            int u_textSize = 16;
            int bmpSize = 380 ;
            int right = 380;
            int szX = 50;
            int left = 5;
            int zXuph = 260;
            int pad = 0;
            Paint paint = new Paint();
            Paint u_paint = new Paint();

            // w_paint draws the Chinese text; it keeps the default typeface and left alignment,
            // while u_paint uses the Uyghur font right-aligned, so one baseline can hold both
            // scripts from opposite sides.
            Paint w_paint = new Paint();
            if(pSize == 80){
                szX = 140;
                u_textSize = 24;
                textSize = 48;
                bmpSize = 580;
                right = 560;
                zXuph = 400;
                pad = 5;
                bitmapHeight += 100;
                paint.setTextSize(textSize);
                u_paint.setTextSize(u_textSize + 8);
                w_paint.setTextSize(u_textSize + 8);
            }else{
                paint.setTextSize(textSize);
                u_paint.setTextSize(u_textSize + 8);
                w_paint.setTextSize(u_textSize + 8);
            }
            Typeface.defaultFromStyle(Typeface.BOLD);
            // 创建一个空的Bitmap
            Bitmap bitmap = Bitmap.createBitmap(bmpSize, bitmapHeight, Bitmap.Config.ARGB_8888);

            // 在Bitmap上绘制内容
            Canvas canvas = new Canvas(bitmap);
            paint.setTypeface(font);
            paint.setColor(Color.BLACK);
            canvas.drawColor(Color.WHITE); // 设置背景色

            u_paint.setTypeface(font);
            u_paint.setTextAlign(Paint.Align.RIGHT);
            u_paint.setColor(Color.BLACK);
            canvas.drawColor(Color.WHITE); // 设置背景色

            w_paint.setColor(Color.BLACK);
            canvas.drawColor(Color.WHITE); // 设置背景色

            // 行距，随顶部边距变化
            int step = pad + 35;
            int y = pad + 45;
            canvas.drawText("يېڭى زاكاس ", szX, y, paint);
            y += pad + 55;
            // The Chinese title goes on its own line below the Uyghur one, at a fixed x of 190 or
            // 90.
            canvas.drawText("新订单", pSize == 80 ? 190 : 90, y, paint);
            y += pad + 50;
            canvas.drawText("ئۈستەل نامى : ", right , y, u_paint);
            canvas.drawText("餐桌号："+ msgObject.getString("czname") , 10, y, w_paint);
            y += step;
            canvas.drawText("تالۇن نۇمۇرى : ", right , y, u_paint);
            canvas.drawText("订单编号："+ "#" + msgObject.getString("bianhao"), 10, y, w_paint);
            String mid = msgObject.getString("mid");
            String name = msgObject.getString("yname");
            if(!mid.isEmpty()) name = "自助点餐（ID："+mid+"）";
            y += step;
            canvas.drawText("مۇلازىم : ", right , y, u_paint);
            canvas.drawText("服务员："+name, 10, y, w_paint);
            // A small pad plus 10 gap separates the header block from the item list.
            y += pad + 10;
            if(len != 0){
                canvas.drawText("............................................", left, y + 20, paint);
                y += 30;
                for(int i=0; i<len; i++){
                    // Each item moves y three times, by step, step and pad plus 20, which gives
                    // 35+35+20 = 90 px on narrow paper and matches the per-item height term.
                    y += step;
                    JSONObject itemInfo = dataArray.getJSONObject(i);
                    String gname = itemInfo.getString("gname");
                    String dishnames = itemInfo.getString("name");
                    canvas.drawText(dishnames +" "+gname+" ", left , y, w_paint);

                    // Unlike the Uyghur-only ticket there is no fallback here, so a blank uyname
                    // leaves only the group name on the right.
                    canvas.drawText(itemInfo.getString("uyname") +" "+itemInfo.getString("uygname")+" ", right , y, u_paint);

                    y += step;
                    //数量
                    String numZF = "x" + itemInfo.getString("num");
                    // On the second row the count sits at a fixed x of 180 on both widths, heji
                    // sits at zXuph, and jine sits at the left margin.
                    canvas.drawText(numZF, 180, y, w_paint);
                    canvas.drawText("￥"+itemInfo.getString("heji"), zXuph, y, w_paint);
                    canvas.drawText("￥" + itemInfo.getString("jine"), 10, y, w_paint);
                    y += pad + 20;
                }
            }
            canvas.drawText("............................................", left, y, paint);
            y += 30;
            canvas.drawText("ۋاقتى : ", right , y, u_paint);
            canvas.drawText("时间："+msgObject.getString("addtime"), 10, y, w_paint);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Uyghur receipt. The height is fixed before drawing and anything below it is clipped, so new
     * rows need a larger base. It is 35 per item plus 550, or plus 700 when a QR code was made.
     * The QR case replaces the base rather than adding to it, and 80 mm adds 80 and pad per item on
     * top, as its rows step 40. Example: 3 items at 80 mm with a QR code give 3*40+700+80 = 900 px.
     */
    public Bitmap GetBmpUG(JSONObject msgObject){
        // Height depends on whether a QR code can be made, so the QR bitmap is built before the
        // canvas is sized.
        try {
            JSONArray dataArray = msgObject.getJSONArray("list");
            int len = dataArray.size();
            int bitmapHeight = len * 35 + 550;
            // getQRCode returns null on any failure, and then the receipt is drawn without its QR
            // block and on the shorter canvas.
            Bitmap bitmapQR = getQRCode(msgObject.getString("code_url"));
            if(bitmapQR != null){
                bitmapHeight = len * 35 + 700;
            }
            Typeface font = Typeface.createFromAsset(CTX.getAssets(),"fonts/UKIJTuT.ttf");
            Typeface.defaultFromStyle(Typeface.BOLD);
            int textSize = 44;
            int u_textSize = 16;
            int bmpSize = 380 ;
            int right = 380;
            int szX = 50;
            int left = 5;
            int szD = 255;
            int guize = 180;
            int pad = 0;
            Paint paint = new Paint();
            Paint u_paint = new Paint();

            if(pSize == 80){
                szX = 140;
                u_textSize = 24;
                textSize = 48;
                bmpSize = 580;
                right = 560;
                szD = 340;
                guize = 300;
                pad = 5;
                // Wide rows step 40 instead of 35, so pad per item is added to cover the longer
                // list.
                bitmapHeight += 80 + len * pad;
                paint.setTextSize(textSize);
                u_paint.setTextSize(u_textSize + 8);
            }else{
                paint.setTextSize(textSize);
                u_paint.setTextSize(u_textSize + 8);
            }
            // 创建一个空的Bitmap
            Bitmap bitmap = Bitmap.createBitmap(bmpSize, bitmapHeight, Bitmap.Config.ARGB_8888);

            // 在Bitmap上绘制内容
            Canvas canvas = new Canvas(bitmap);
            paint.setTypeface(font);
            paint.setColor(Color.BLACK);
            canvas.drawColor(Color.WHITE); // 设置背景色

            u_paint.setTypeface(font);
            u_paint.setTextAlign(Paint.Align.RIGHT);
            u_paint.setColor(Color.BLACK);
            canvas.drawColor(Color.WHITE); // 设置背景色

            // 行距，随顶部边距变化
            int step = pad + 35;
            int y = pad + 45;
            canvas.drawText("ئىستىمال تالۇنى", szX, y, paint);
            y += pad + 50;
            canvas.drawText("ئۈستەل نامى : ", right , y, u_paint);
            canvas.drawText(msgObject.getString("czname") + " ", guize , y, u_paint);
            y += step;
            canvas.drawText("تالۇن نۇمۇرى : ", right , y, u_paint);
            canvas.drawText( "#" + msgObject.getString("bianhao") + " ", guize , y, u_paint);
            y += step;
            canvas.drawText("جەمئىي سوممىسى :", right , y, u_paint);
            // Totals are formatted through moneyFormat; for example a jine of 45 prints as
            // "￥45.00".
            canvas.drawText("￥" + moneyFormat.format(msgObject.getDoubleValue("jine")) + " ", guize , y, u_paint);
            y += step;
            canvas.drawText("ئېتىبار سوممىسى :", right , y, u_paint);
            canvas.drawText("￥" + moneyFormat.format(msgObject.getDoubleValue("youhui")) + " ", guize , y, u_paint);
            y += step;
            canvas.drawText(" تاپشۇرىدىغان پۇل :", right , y, u_paint);
            canvas.drawText("￥" + moneyFormat.format(msgObject.getDoubleValue("yingfu")) + " ", guize , y, u_paint);
            y += step;

            // A paytype of "qt" drops the payment row entirely; "zxA" and "zxW" get their own
            // labels, and any other value gets the default label. paytype must be present, as
            // equals on a missing value throws.
            String paytype = msgObject.getString("paytype");
            if(!paytype.equals("qt")) {
                paytype = "نەق پۇل";
                if(msgObject.getString("paytype").equals("zxA")){
                    paytype = "جىفۇباۋ";
                }else if(msgObject.getString("paytype").equals("zxW")){
                    paytype = "ئۈندىدار";
                }
                canvas.drawText("پۇل ئېلىش :", right , y, u_paint);
                canvas.drawText(paytype+" ", guize , y, u_paint);
                y += step;
            }
            canvas.drawText("مۇلازىم : ", right , y, u_paint);
            canvas.drawText(msgObject.getString("yname") + " ", guize , y, u_paint);
            y += step;
            if(len != 0){
                canvas.drawText("............................................", left, y, paint);
                y += step;
                // Column header for the item list, right-aligned like the rows beneath it.
                canvas.drawText("تاماق نامى                سانى      سوممىسى", right , y, u_paint);
                for(int i=0; i<len; i++){
                    y += step;
                    JSONObject itemInfo = dataArray.getJSONObject(i);

                    String gname = itemInfo.getString("uygname");
                    if(gname.equals("")) gname = itemInfo.getString("gname");
                    String dishnames = itemInfo.getString("uyname");
                    if(dishnames.equals("")) dishnames = itemInfo.getString("name");
                    canvas.drawText(dishnames +" "+gname+" ", right, y, u_paint);

                    //数量
                    String numZF = "x" + itemInfo.getString("num");
                    int dx = 150;
                    if(pSize == 80) dx = 240;
                    canvas.drawText(numZF, dx, y, u_paint);
                    // The amount column ends at x 80, or 140 on wide paper, left of the count
                    // column at 150 or 240.
                    canvas.drawText("￥" + itemInfo.getString("heji"), pSize == 80 ? 140 : 80, y, u_paint);
                }
            }
            canvas.drawText("............................................", left, y + 30, paint);
            y += 60;
            canvas.drawText("ۋاقتى : ", right , y, u_paint);
            canvas.drawText(msgObject.getString("addtime") +" ", szD , y, u_paint);
            // gap sets both the space before the QR block and the distance between the two footer
            // lines.
            int gap = pad + 30;
            y += gap;
            if(bitmapQR != null) {
                String code_uytext = msgObject.getString("code_uytext");
                // The caption baseline is at y and the QR image is drawn with its top at y, so the
                // caption sits just above the image.
                canvas.drawText(code_uytext, right, y, u_paint);
                canvas.drawBitmap(bitmapQR, (pSize == 80 ? 200 : 90), y, new Paint());
                // The cursor moves by the image's real height, which getQRCode requests as 200 px,
                // so the footer starts below the code.
                y += bitmapQR.getHeight();
            }
            canvas.drawText("ئۈلگە ئاشخانا باشقۇرۇش سېستىمىسى", right , y, u_paint);
            canvas.drawText("سېستىما مۇلازىمىتى : 12300000000", right , y + gap, u_paint);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Chinese receipt. Height is 35 per item plus 530, or plus 730 with a QR code, plus 90 and pad
     * per item at 80 mm on top, as its rows step 43.
     */
    public Bitmap GetBmpCN(JSONObject msgObject){
        // Same QR-first sizing as GetBmpUG, with a base of 530 or 730 px.
        try {
            JSONArray dataArray = msgObject.getJSONArray("list");
            int len = dataArray.size();
            int bitmapHeight = len * 35 + 530;
            Bitmap bitmapQR = getQRCode(msgObject.getString("code_url"));
            if(bitmapQR != null){
                bitmapHeight = len * 35 + 730;
            }
            int textSize = 44;
            int u_textSize = 16;
            int bmpSize = 380 ;
            int szX = 90;
            int left = 5;
            int pad = 0;
            Paint paint = new Paint();
            Paint u_paint = new Paint();

            if(pSize == 80){
                szX = 190;
                u_textSize = 24;
                textSize = 48;
                bmpSize = 580;
                pad = 8;
                bitmapHeight += 90 + len * pad;
                paint.setTextSize(textSize);
                u_paint.setTextSize(u_textSize + 8);
            }else{
                paint.setTextSize(textSize);
                u_paint.setTextSize(u_textSize + 8);
            }
            // 创建一个空的Bitmap
            Bitmap bitmap = Bitmap.createBitmap(bmpSize, bitmapHeight, Bitmap.Config.ARGB_8888);

            // 在Bitmap上绘制内容
            Canvas canvas = new Canvas(bitmap);
            // The Chinese receipt uses the default typeface, and its paints keep left alignment,
            // so every x is a left edge.
            Typeface font = Typeface.DEFAULT;
            Typeface.defaultFromStyle(Typeface.BOLD);

            paint.setTypeface(font);
            paint.setColor(Color.BLACK);
            canvas.drawColor(Color.WHITE); // 设置背景色
            u_paint.setTypeface(font);
            u_paint.setColor(Color.BLACK);
            canvas.drawColor(Color.WHITE); // 设置背景色

            canvas.drawText("消费清单", szX, 45, paint);
            canvas.drawText("餐桌号：" + msgObject.getString("czname"), left , 95, u_paint);
            // 行距，随顶部边距变化
            int step = pad + 35;
            int y = pad + 130;
            canvas.drawText("订单编号：#" + msgObject.getString("bianhao"), left , y, u_paint);
            y += step;
            canvas.drawText("消费金额：" + "￥" +moneyFormat.format(msgObject.getDoubleValue("jine")), left , y, u_paint);
            y += step;
            canvas.drawText("优惠金额：" + "￥" + moneyFormat.format(msgObject.getDoubleValue("youhui")), left , y, u_paint);
            y += step;
            canvas.drawText("应付金额：" + "￥" + moneyFormat.format(msgObject.getDoubleValue("yingfu")), left , y, u_paint);
            y += step;
            canvas.drawText("点菜员：" + msgObject.getString("yname"), left , y, u_paint);
            String paytype = msgObject.getString("paytype");
            // The payment row comes after the waiter row and is drawn only when paytype is not
            // "qt"; y advances only when it is drawn.
            if(!paytype.equals("qt")) {
                paytype = "现金";
                if(msgObject.getString("paytype").equals("zxA")){
                    paytype = "支付宝";
                }else if(msgObject.getString("paytype").equals("zxW")){
                    paytype = "微信支付";
                }
                y += step;
                canvas.drawText("收款方式："+ paytype, 10, y, u_paint);
            }
            // With no items the separator, the header and the rows are skipped, but the closing
            // line and the time still print.
            if(len != 0){
                y += 20;
                canvas.drawText("............................................", left, y, paint);
                y += step;
                canvas.drawText("菜品                           数量       小计", left, y, u_paint);
                for(int i=0; i<len; i++){
                    y += step;
                    JSONObject itemInfo = dataArray.getJSONObject(i);
                    String gname = itemInfo.getString("gname");
                    String dishnames = itemInfo.getString("name");
                    canvas.drawText(dishnames +" "+gname+" ", left, y, u_paint);//左

                    //数量
                    String numZF = "x" + itemInfo.getString("num");

                    // Count and subtotal columns start at 210 and 280 on narrow paper, and at 300
                    // and 400 on wide paper.
                    int dx = 210;
                    if(pSize == 80)  dx = 300;
                    canvas.drawText(numZF, dx, y, u_paint);
                    dx = 280;
                    if(pSize == 80) dx = 400;
                    canvas.drawText("￥" + itemInfo.getString("heji"), dx, y, u_paint);
                }
            }
            canvas.drawText("............................................", left, y + 30, paint);
            y += 65;
            canvas.drawText("点菜时间：" + msgObject.getString("addtime") , 10, y, u_paint);
            y += step;
            // The QR caption shares its baseline with the image top, and 15 px of margin is added
            // below the image before the footer.
            if(bitmapQR != null) {
                String code_text = msgObject.getString("code_text");
                canvas.drawText(code_text, 10, y, u_paint);
                canvas.drawBitmap(bitmapQR, (pSize == 80 ? 200 : 90), y, new Paint());
                y += bitmapQR.getHeight() + 15;
            }
            canvas.drawText("示例餐饮管理系统", 20, y, u_paint);
            // The second footer line sits one step below the first.
            canvas.drawText("系统服务电话：12300000001", 10, y + step, u_paint);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Bilingual receipt. Each item takes 90 px, as in GetBmpWHNewOrder. The base is 660, or 860
     * with a QR code, plus 100 and 3 pad per item at 80 mm, as its rows step 105 there.
     */
    public Bitmap GetBmpWH(JSONObject msgObject){
        try {
            JSONArray dataArray = msgObject.getJSONArray("list");
            int len = dataArray.size();
            // Same QR-first sizing as the other receipts, with 90 px per item because each item
            // takes two rows.
            int bitmapHeight = len * 90 + 660;
            Bitmap bitmapQR = getQRCode(msgObject.getString("code_url"));
            if(bitmapQR != null){
                bitmapHeight = len * 90 + 860;
            }
            Typeface font = Typeface.createFromAsset(CTX.getAssets(),"fonts/UKIJTuT.ttf");
            int textSize = 44;
            int u_textSize = 16;
            int bmpSize = 380 ;
            int right = 380;
            int szX = 50;
            int left = 5;
            int zXuph = 260;
            int pad = 0;
            Paint paint = new Paint();
            Paint u_paint = new Paint();

            Paint w_paint = new Paint();
            if(pSize == 80){
                szX = 140;
                u_textSize = 24;
                textSize = 48;
                bmpSize = 580;
                right = 560;
                zXuph = 400;
                pad = 5;
                // Wide rows add pad to each of the three per-item moves, hence the 3 times pad per
                // item added here.
                bitmapHeight += 100 + len * 3 * pad;
                paint.setTextSize(textSize);
                u_paint.setTextSize(u_textSize + 8);
                w_paint.setTextSize(u_textSize + 8);
            }else{
                paint.setTextSize(textSize);
                u_paint.setTextSize(u_textSize + 8);
                w_paint.setTextSize(u_textSize + 8);
            }
            Typeface.defaultFromStyle(Typeface.BOLD);
            // 创建一个空的Bitmap
            Bitmap bitmap = Bitmap.createBitmap(bmpSize, bitmapHeight, Bitmap.Config.ARGB_8888);

            // 在Bitmap上绘制内容
            Canvas canvas = new Canvas(bitmap);
            paint.setTypeface(font);
            paint.setColor(Color.BLACK);
            canvas.drawColor(Color.WHITE); // 设置背景色

            u_paint.setTypeface(font);
            u_paint.setTextAlign(Paint.Align.RIGHT);
            u_paint.setColor(Color.BLACK);
            canvas.drawColor(Color.WHITE); // 设置背景色

            w_paint.setColor(Color.BLACK);
            canvas.drawColor(Color.WHITE); // 设置背景色

            // 行距，随顶部边距变化
            int step = pad + 35;
            int y = pad + 45;
            canvas.drawText("ئىستىمال تالۇنى", szX, y, paint);
            y += pad + 55;
            canvas.drawText("消费清单", pSize == 80 ? 190 : 90, y, paint);
            y += pad + 50;
            canvas.drawText("ئۈستەل نامى : ", right , y, u_paint);

            canvas.drawText("餐桌号："+ msgObject.getString("czname"), 10, y, w_paint);
            y += step;
            canvas.drawText("تالۇن نۇمۇرى : ", right , y, u_paint);
            canvas.drawText("订单编号："+ "#" + msgObject.getString("bianhao"), 10, y, w_paint);
            y += step;
            canvas.drawText("سوممىسى :", right , y, u_paint);
            canvas.drawText("订单金额："+ "￥" + moneyFormat.format(msgObject.getDoubleValue("jine")), 10 , y, w_paint);
            y += step;
            canvas.drawText("ئېتىبار :", right , y, u_paint);
            canvas.drawText("优惠金额："+ "￥" + moneyFormat.format(msgObject.getDoubleValue("youhui")), 10, y, w_paint);
            y += step;
            canvas.drawText("ئالغان پۇل :", right , y, u_paint);
            canvas.drawText("应收金额："+ "￥" + moneyFormat.format(msgObject.getDoubleValue("yingfu")), 10, y, w_paint);
            y += step;
            // As in the other receipts, "qt" hides the payment row and unknown codes fall back to
            // the default label.
            String paytype = msgObject.getString("paytype");
            if(!paytype.equals("qt")) {
                paytype = "现金";
                if(msgObject.getString("paytype").equals("zxA")){
                    paytype = "支付宝";
                }else if(msgObject.getString("paytype").equals("zxW")){
                    paytype = "微信支付";
                }
                canvas.drawText("پۇل ئېلىش :", right , y, u_paint);
                canvas.drawText("收款方式："+ paytype, 10, y, w_paint);
                y += step;
            }
            canvas.drawText("مۇلازىم : ", right , y, u_paint);
            canvas.drawText("服务员："+msgObject.getString("yname"), 10, y, w_paint);
            y += pad + 10;
            if(len != 0){
                y += 20;
                canvas.drawText("............................................", left, y, paint);
                y += step;
                // Header for the second item row, which holds the unit amount, the count and the
                // subtotal.
                canvas.drawText("单价                   数量                 小计", 10, y, w_paint);
                y += 10;
                for(int i=0; i<len; i++){
                    y += step;
                    JSONObject itemInfo = dataArray.getJSONObject(i);
                    String gname = itemInfo.getString("gname");
                    String dishnames = itemInfo.getString("name");
                    canvas.drawText(dishnames +" "+gname+" ", left, y, w_paint);

                    // Uyghur names are drawn right-aligned on the same baseline as the Chinese
                    // names, again with no fallback when they are blank.
                    canvas.drawText(itemInfo.getString("uyname") +" "+itemInfo.getString("uygname")+" ", right , y, u_paint);

                    y += step;
                    //数量
                    String numZF = "x" + itemInfo.getString("num");
                    canvas.drawText(numZF, 180, y, w_paint);
                    canvas.drawText("￥"+itemInfo.getString("heji"), zXuph, y, w_paint);
                    canvas.drawText("￥" + itemInfo.getString("jine"), 10, y, w_paint);
                    y += pad + 20;
                }
            }
            canvas.drawText("............................................", left, y, paint);
            y += 30;
            canvas.drawText("ۋاقتى : ", right , y, u_paint);
            canvas.drawText("时间："+msgObject.getString("addtime"), 10, y, w_paint);
            y += step;
            // The QR block has two captions: the Uyghur one, then 40 px lower the Chinese one,
            // whose baseline is also the top of the image.
            if(bitmapQR != null) {
                String code_uytext = msgObject.getString("code_uytext");
                canvas.drawText(code_uytext, right, y, u_paint);
                y += 40;
                String code_text = msgObject.getString("code_text");
                canvas.drawText(code_text, 10, y, w_paint);
                canvas.drawBitmap(bitmapQR, (pSize == 80 ? 200 : 90), y, new Paint());
                y += bitmapQR.getHeight() + 15;
            }
            canvas.drawText("ئۈلگە ئاشخانا باشقۇرۇش سېستىمىسى", right , y, u_paint);
            // The two Chinese footer lines follow the Uyghur footer, one step apart each.
            y += step;
            canvas.drawText("示例餐饮管理系统", 20, y, w_paint);
            canvas.drawText("系统服务电话：12300000001", 10, y + step, w_paint);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Requests a 200 px QR image for the given text. Any exception gives null, which every receipt
     * renderer treats as no QR code: it then uses the smaller height base and skips the QR block.
     */
    private Bitmap getQRCode(String urlSTR){
        try{
            return EncodingHandler.createQRCode(urlSTR, 200);
        }catch (Exception e){
            return null;
        }
    }
}
