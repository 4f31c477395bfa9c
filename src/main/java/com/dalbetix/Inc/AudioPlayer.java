/*
 * Plays a remote audio file and keeps a copy in the app's cache directory, so later plays of the
 * same URL read from disk instead of the network. MyPlay runs on a new thread and builds a cache
 * file name from the URL. It then either plays the cached file directly or hands off to a
 * background download that plays the file once writing has finished. Both paths end in
 * playAudioFromFile, which makes a new MediaPlayer for each call and releases it when playback
 * completes.
 */
package com.dalbetix.Inc;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AudioPlayer {

    public static void MyPlay(Context context, String url) {
        // 在后台线程中执行网络和I/O操作
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 1. 从URL中提取文件名
                String fileName = getFileNameFromUrl(url);
                if (fileName == null) {
                    // 如果文件名无法提取，则不继续
                    return;
                }

                // 2. 获取应用的缓存目录文件
                File cacheFile = new File(context.getCacheDir(), fileName);

                // 3. 检查文件是否存在于缓存中
                if (cacheFile.exists()) {
                    // 文件存在，直接播放
                    playAudioFromFile(cacheFile);
                } else {
                    // 文件不存在，下载并播放
                    downloadAndPlayAudio(context, url, cacheFile);
                }
            }
        }).start();
    }

    // 从URL中获取文件名
    private static String getFileNameFromUrl(String urlString) {
        if (urlString == null) {
            return null;
        }
        // 使用URL的最后一部分作为文件名
        return urlString.substring(urlString.lastIndexOf("/") + 1);
    }

    // 播放本地音频文件
    private static void playAudioFromFile(File file) {
        try {
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(file.getAbsolutePath());
            // prepare() is synchronous and blocks the calling thread until the file is ready to
            // play.
            mediaPlayer.prepare();
            // The listener is attached before start() so the player is released once playback ends
            // rather than staying allocated.
            mediaPlayer.setOnCompletionListener(mp -> mp.release());
            mediaPlayer.start();

        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    // 下载并播放音频文件
    private static void downloadAndPlayAudio(final Context context, String urlString, final File cacheFile) {
        // 使用AsyncTask在后台下载文件，然后在主线程中播放
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    // params[0] is the urlString handed to execute() below.
                    String urlStr = params[0];
                    URL url = new URL(urlStr);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();

                    InputStream inputStream = connection.getInputStream();
                    // Opening the stream creates or truncates cacheFile, so from here on MyPlay's
                    // exists() check would count this file as cached.
                    OutputStream outputStream = new FileOutputStream(cacheFile);
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    // read() returns -1 at end of stream, which ends the loop, and only bytesRead
                    // bytes are written, so the last short buffer adds no padding.
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    inputStream.close();
                    outputStream.close();
                    // true is returned only after both streams are closed, so onPostExecute plays
                    // a complete, flushed file.
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    cacheFile.delete(); // 下载中断的文件不留在缓存里
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // success is false for any IOException, including an error HTTP status, where
                // getInputStream throws instead of returning a body.
                if (success) {
                    // 下载成功，在主线程中播放文件
                    playAudioFromFile(cacheFile);
                } else {
                    // 下载失败
                    Log.e("AudioPlayer", "Failed to download audio.");
                }
            }
        }.execute(urlString);
    }


}
