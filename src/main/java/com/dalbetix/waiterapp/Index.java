/*
 * Acts as the launch screen: it reports the installed version code and device model to the server,
 * stores the API and WebSocket addresses it returns, and then either routes onward or updates the
 * app. Routing goes to CanTingPad or CanTing when the stored UserID is longer than four characters
 * (Pad only when DIANCANUI is "pb"), otherwise to UserLogin. When the server's "xbb" exceeds the
 * version code, mHandler message 2 starts a DownloadManager download on a worker thread.
 * progressRunnable then polls progress into message 3, and the completion broadcast raises message
 * 5. The install button checks package name and signatures before handing the APK to the system
 * installer. downloadId, downloadManager, DownApkUrl and downProgress are the state these steps
 * share.
 */
package com.dalbetix.waiterapp;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalbetix.Inc.FontManager;
import com.dalbetix.Inc.HttpUitls;
import com.dalbetix.Inc.MyUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;

public class Index extends Activity {

    private DownloadManager downloadManager;
    /**
     * Set by enqueue; both the completion receiver and each progress query match on it.
     */
    private long downloadId;
    private LinearLayout downLayout,netErrLayout;
    private TextView downloadTV,tiaoguoTV;
    private Button downBtn;
    private ProgressBar progressBar;
    /**
     * yy is the value MyUtils.setLanguage returns; 2 switches fonts and is sent as the "yy"
     * request parameter. downProgress is written by queryDownloadProgress and read by message 3.
     */
    private int yy,downProgress;
    private String DownApkUrl,DownText;
    /**
     * Drives progressRunnable; it is posted from the download worker thread but runs on the thread
     * this Handler was created with.
     */
    private Handler handler=new Handler();
    private BroadcastReceiver downloadReceiver;
    /**
     * Polls every 500 ms by reposting itself; it stops when the query reports STATUS_SUCCESSFUL
     * or STATUS_FAILED, and when the screen is destroyed.
     */
    private Runnable progressRunnable=new Runnable() {
        @Override
        public void run() {
            // Reposting before querying means the next poll is already queued, so the
            // removeCallbacks in queryDownloadProgress cancels it; in the reverse order, polling
            // would restart after being stopped.
            handler.postDelayed(this,500);
            queryDownloadProgress();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the layout draw under a transparent status bar.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        this.getWindow().setStatusBarColor(Color.TRANSPARENT);

        yy= MyUtils.setLanguage(this);

        setContentView(R.layout.index);

        downLayout=findViewById(R.id.downLayout);
        netErrLayout=findViewById(R.id.netErrLayout);
        downloadTV=findViewById(R.id.downloadTV);
        tiaoguoTV=findViewById(R.id.tiaoguoTV);
        progressBar=findViewById(R.id.progressBar);
        downBtn=findViewById(R.id.downBtn);
        Button reloadBtn=findViewById(R.id.reloadBtn);

        // All optional panels start hidden; SetState's outcome decides which one appears.
        downLayout.setVisibility(View.GONE);
        netErrLayout.setVisibility(View.GONE);
        downBtn.setVisibility(View.GONE);
        tiaoguoTV.setVisibility(View.GONE);

        downBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installApk();
            }
        });

        tiaoguoTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tiaoGuo();
            }
        });

        reloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying hides the error panel and repeats the whole server check.
                netErrLayout.setVisibility(View.GONE);
                SetState();
            }
        });

        // Done after setContentView so the inflated views exist when their fonts are replaced.
        if(yy==2){
            ViewGroup rootView=(ViewGroup) getWindow().getDecorView();
            FontManager.changeFonts(rootView,this);//改变rootView里的字体
        }

        SetState();
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only if message 2 ran, hence the null check; both steps stop
        // callbacks reaching a destroyed screen.
        handler.removeCallbacks(progressRunnable);
        if(downloadReceiver!=null){
            unregisterReceiver(downloadReceiver);
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread started by message 2; polling is queued before the request is
     * enqueued.
     */
    private void startDownload(String url) {
        try {
            handler.post(progressRunnable);//开始循环进度提示

            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // installApk reads this same fixed path, so the two names must stay equal.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "new_version.apk");
            // An earlier download left at that path would make DownloadManager rename the new file.
            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "new_version.apk").delete();
            // Set here on the worker thread and read by the poller and the receiver.
            downloadId = downloadManager.enqueue(request);
            Log.e("xiazai","download....");
        } catch (Exception e) {
            e.printStackTrace();
            // 下载无法开始：停止轮询，提示错误并提供跳过
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This catch runs on the worker thread, so the UI changes are posted to the
                    // main thread.
                    handler.removeCallbacks(progressRunnable);
                    Toast.makeText(Index.this,getString(R.string.error),Toast.LENGTH_SHORT).show();
                    tiaoguoTV.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Message codes: 2 shows the download panel and starts the download, 3 pushes downProgress
     * into the bar, 5 reveals the install button.
     */
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what){
                case 2:
                    downLayout.setVisibility(View.VISIBLE);
                    downBtn.setVisibility(View.GONE);
                    tiaoguoTV.setVisibility(View.GONE);
                    // Registered before the download starts so that a fast completion broadcast is
                    // not missed.
                    registerDownloadCompleteReceiver();//注册广播接收下载完成
                    downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    // startDownload runs off the UI thread; its own catch posts any failure back.
                    new Thread(){
                        @Override
                        public void run() {
                            startDownload(DownApkUrl);//自定义下载函数
                        }
                    }.start();
                    break;
                case 3:
                    progressBar.setProgress(downProgress);
                    break;
                case 5://下载完成
                    downBtn.setVisibility(View.VISIBLE);
                    downloadTV.setText(getString(R.string.downok));
                    break;
            }
        }
    };

    private void registerDownloadCompleteReceiver(){
        downloadReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())){
                    long complete=intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
                    // Completions of other downloads carry a different id and are ignored.
                    if(downloadId==complete){
                        // 处理下载完成的逻辑
                        mHandler.sendEmptyMessage(5);
                    }
                }
            }
        };

        // From Android 13 the register call takes a flag saying whether broadcasts from outside
        // this app may arrive; the completion broadcast comes from the system download service.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
            //Android 13及以上
            registerReceiver(downloadReceiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    Context.RECEIVER_EXPORTED);
        }else{
            registerReceiver(downloadReceiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    // 查询下载进度，更新进度条，完成后停止轮询
    private void queryDownloadProgress() {
        // Reads the one row for downloadId. Only the running and finished states act; any other
        // state leaves the poll running.
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor != null && cursor.moveToFirst()) {
            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int progressIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int totalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int status = cursor.getInt(statusIndex);

            if (status == DownloadManager.STATUS_RUNNING) {
                long progress = cursor.getLong(progressIndex);
                long total = cursor.getLong(totalIndex);

                // Example: 3,000,000 of 10,000,000 bytes gives 300,000,000 / 10,000,000 = 30, plus
                // 5, so the bar shows 35.
                downProgress = (int) (progress * 100 / total)+5;

                // 发送更新进度条的消息
                mHandler.sendEmptyMessage(3);
            } else if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                // 下载完成或失败，停止进度更新
                handler.removeCallbacks(progressRunnable);
            }
        }
        // 确保cursor被关闭
        if (cursor != null) {
            // Closed whether or not a row was found.
            cursor.close();
        }
    }

    /**
     * On a failed check the file is deleted and only the skip link is offered, so the user can
     * continue without updating.
     */
    private void installApk() {
        // 获取下载的APK路径
        File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "new_version.apk");
        if(!isSignedLikeThisApp(apkFile)){
            apkFile.delete();
            Toast.makeText(this,getString(R.string.error),Toast.LENGTH_SHORT).show();
            tiaoguoTV.setVisibility(View.VISIBLE);
            return;
        }
        // The authority must match a FileProvider declared in the manifest; the installer receives
        // a content URI, not a file path.
        Uri downloadedApkUri = FileProvider.getUriForFile(this, "com.dalbetix.waiterapp.fileprovider", apkFile);

        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(downloadedApkUri, "application/vnd.android.package-archive");
        // Without this grant the installer app could not read the content URI.
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Without the install-unknown-apps permission the user is sent to its settings screen and
        // must tap the install button again afterwards.
        if(getPackageManager().canRequestPackageInstalls()){
            startActivity(installIntent);
        }else{
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
        }

        // The skip link appears after either branch, because the installer or settings screen runs
        // on top of this one.
        tiaoguoTV.setVisibility(View.VISIBLE);

    }

    // 校验APK的包名和签名与当前应用一致
    private boolean isSignedLikeThisApp(File apkFile){
        try{
            PackageManager pm=getPackageManager();
            PackageInfo archive=pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),PackageManager.GET_SIGNATURES);
            PackageInfo installed=pm.getPackageInfo(getPackageName(),PackageManager.GET_SIGNATURES);
            if(archive==null || archive.signatures==null || archive.signatures.length==0 || installed.signatures==null){
                return false;
            }
            if(!getPackageName().equals(archive.packageName)){
                return false;
            }
            return Arrays.equals(archive.signatures,installed.signatures);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    private void tiaoGuo(){
        // Same routing as a successful check with no update: a UserID longer than four characters
        // counts as logged in, and DIANCANUI defaults to "sj", which selects CanTing.
        SharedPreferences sp = getSharedPreferences("UserInfo",MODE_PRIVATE);
        String userid = sp.getString("UserID","");

        SharedPreferences pf=getSharedPreferences("SHARE_State",MODE_MULTI_PROCESS);
        String uiType=pf.getString("DIANCANUI","sj");

        Intent it;
        if(userid.length() > 4){
            if(uiType.equals("pb")){
                it=new Intent(this, CanTingPad.class);
            }else{
                it=new Intent(this, CanTing.class);
            }
            startActivity(it);
        }else{
            it = new Intent(this, UserLogin.class);
            startActivity(it);
        }

        // Removes this screen so Back does not return to the update prompt.
        finish();
    }

    private void SetState(){
        try {
            // Example: manufacturer X, model Y, SDK 33, release 13 gives "X||Y||33||13", which is
            // URL-encoded before sending.
            String xinghao = Build.MANUFACTURER+"||"+Build.MODEL+"||"+Build.VERSION.SDK+"||"+Build.VERSION.RELEASE;

            HttpUitls task=new HttpUitls();
            // The request carries "me", the version code as "state", the device string as "xh" and
            // the language value as "yy".
            task.CK_Post(this,"me=canyin_az_fwy&state="+ getVersion() +"&xh="+ URLEncoder.encode(xinghao)+"&yy="+yy);
            task.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String result) {
                    try {
                        Intent it;
                        JSONObject jb= JSON.parseObject(result);

                        SharedPreferences pf=getSharedPreferences("SHARE_State",MODE_MULTI_PROCESS);
                        String uiType=pf.getString("DIANCANUI","sj");

                        SharedPreferences appInfo=getSharedPreferences("APPInfo",MODE_MULTI_PROCESS);
                        // Saved for the other screens that read APPInfo.
                        appInfo.edit().putString("ServerApiUrl",jb.getString("weburl")).apply();
                        appInfo.edit().putString("ServerWSS",jb.getString("wssurl")).apply();

                        String xbb=jb.getString("xbb");
                        DownApkUrl=jb.getString("downurl");
                        DownText=jb.getString("text");

                        // Example: installed 12 and xbb "13" starts the download. A missing or
                        // non-numeric xbb throws, and the catch below then routes as if no update
                        // were needed.
                        if(getVersion() < Integer.parseInt(xbb)){
                            Log.e("Index","Index需要下载的文件:"+ DownApkUrl);
                            appInfo.edit().putString("DownApkUrl",DownApkUrl).apply();

                            // Hands off to mHandler, which shows the download panel and starts the
                            // worker.
                            mHandler.sendEmptyMessage(2);
                        }else{
                            SharedPreferences sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
                            String userid = sp.getString("UserID", "");

                            if (userid.length() > 4) {
                                if (uiType.equals("pb")) {
                                    it = new Intent(Index.this, CanTingPad.class);
                                } else {
                                    it = new Intent(Index.this, CanTing.class);
                                }
                                startActivity(it);
                            } else {
                                it = new Intent(Index.this, UserLogin.class);
                                startActivity(it);
                            }
                            finish();
                        }
                    } catch (Exception e) {
                        // Any failure while handling the response, including unparsable JSON,
                        // falls back to the normal routing and then shows the exception message.
                        SharedPreferences sp = getSharedPreferences("UserInfo",MODE_PRIVATE);
                        String userid = sp.getString("UserID","");
                        SharedPreferences pf=getSharedPreferences("SHARE_State",MODE_MULTI_PROCESS);
                        String uiType=pf.getString("DIANCANUI","sj");

                        Intent it;
                        if(userid.length() > 4){
                            if(uiType.equals("pb")){
                                it =new Intent(Index.this, CanTingPad.class);
                            }else{
                                it =new Intent(Index.this, CanTing.class);
                            }
                            startActivity(it);
                        }else{
                            it=new Intent(Index.this, UserLogin.class);
                            startActivity(it);
                        }

                        finish();

                        Log.e("index","checkstate");
                        Toast.makeText(Index.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void error(String err) {
                    // Nothing navigates here; the user stays until the reload button retries.
                    Toast.makeText(Index.this,getString(R.string.net_error),Toast.LENGTH_SHORT).show();
                    netErrLayout.setVisibility(View.VISIBLE);
                }
            });
        }catch (Exception e){
            // If building the request fails, CanTing opens regardless of login state.
            Intent it=new Intent(Index.this, CanTing.class);
            startActivity(it);
            finish();
            Toast.makeText(this,e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the lookup fails, in which case any positive xbb from the server triggers an
     * update.
     */
    public int getVersion(){
        try{
            PackageManager pm=getPackageManager();
            PackageInfo pii=pm.getPackageInfo(getPackageName(),0);
            return pii.versionCode;
        }catch (Exception e){
            e.printStackTrace();
        }

        return 0;
    }

}
