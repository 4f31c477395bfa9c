/*
 * Downloads a new APK in the background and offers to install it. onCreate reads the URL saved
 * under 'DownApkUrl' in 'APPInfo', queues it with DownloadManager into the public Downloads folder
 * and keeps the returned id. onStartCommand registers a receiver once; the receiver matches the
 * completion broadcast against that id and then shows an mAlert. Confirming checks that the
 * downloaded package has this app's package name and signatures before handing it to the system
 * installer through a FileProvider content URI.
 */
package com.dalbetix.Inc;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.dalbetix.waiterapp.R;

import java.io.File;
import java.util.Arrays;

public class updateService extends Service {

    private static final String TAG = "uploadService";

    private Context context;
    private BroadcastReceiver downloadReceiver;
    /**
     * Stays -1 until enqueue returns an id. A broadcast that carries no id also reads as -1 and is
     * rejected separately.
     */
    private long downloadId = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "服务器启动onCreate");
        context = getApplicationContext();

        downloadNewVersion();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onCreate runs before the first onStartCommand, so the download is already queued when
        // the receiver is registered. The null check keeps repeated start requests from
        // registering a second receiver.
        if (downloadReceiver == null) registerDownloadCompleteReceiver();

        // START_STICKY asks the system to recreate the service after it is killed; recreation runs
        // onCreate again, which queues a fresh download.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "--关闭服务器");
        super.onDestroy();

        unregisterReceiver(downloadReceiver); // 取消注册下载完成监听器
    }

    private void downloadNewVersion() {
        // DownloadManager.Request accepts only http and https URIs, so an empty URL or one with
        // another scheme makes the request constructor throw IllegalArgumentException.
        String fileUrl = getSharedPreferences("APPInfo", MODE_PRIVATE).getString("DownApkUrl","");
        Log.e(TAG,"需要下载的文件:"+fileUrl);
        // 创建DownloadManager.Request对象
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl));
        // An older archive under this name would make the new one go to a suffixed name.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "new_version.apk").delete();
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "new_version.apk");
        // The system notification stays visible after completion, separately from the dialog shown
        // here.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDescription("Downloading new version...");

        // 获取DownloadManager实例
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // If the service is unavailable, nothing is queued and downloadId stays -1.
        if (downloadManager != null) {
            // 将下载任务添加到队列中
            downloadId = downloadManager.enqueue(request);
        }
    }

    private void registerDownloadCompleteReceiver() {
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    long download_id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // DOWNLOAD_COMPLETE is sent for every download on the device, so only the id
                    // queued here triggers the prompt.
                    if (download_id != -1 && download_id == downloadId) {
                        // 下载完成，执行安装逻辑
                        showUpdateNotification();
                    }
                }
            }
        };

        // The receiver is exported because the completion broadcast comes from the system download
        // provider, outside this app. The flag parameter exists only from Android 13, hence the
        // version split.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            registerReceiver(downloadReceiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED);
        }else {
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

    }

    private void showUpdateNotification() {
        // The alert has no cancel button and cannot be cancelled, so OK, which runs the install
        // steps below, is the only way out.
        new mAlert(context,context.getString(R.string.alert_UPYes),false) {
            @Override
            public void onYes() {
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "new_version.apk");
                // A package that fails the signer check is never handed to the installer; the
                // dialog still closes after onYes returns.
                if (!hasSameSigner(context, file)) {
                    Log.e(TAG, "安装包签名不一致:" + file.getAbsolutePath());
                    return;
                }
                // The authority must match a FileProvider declared in the manifest, or
                // getUriForFile throws IllegalArgumentException.
                Uri apkUri = FileProvider.getUriForFile(context, "com.dalbetix.waiterapp.fileprovider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // 使用安装授权Content URI
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                // 临时获取读取权限
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // The intent goes into an immutable PendingIntent that is sent at once, which
                    // starts the installer activity from the application context.
                    PendingIntent.getActivity(context, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }

            }
        };

    }

    /**
     * Returns true only when the archive parses, has at least one signature, declares this app's
     * package name, and has a signature array equal to the installed app's, element by element and
     * in order. Missing data or a failed lookup gives false.
     */
    private static boolean hasSameSigner(Context context, File apk) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return context.getPackageName().equals(archive.packageName)
                    && own.signatures != null
                    && Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
