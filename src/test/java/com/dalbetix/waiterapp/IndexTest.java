/*
 * Checks Index's two detours from a normal launch. With HTTP sent to a proxy that does not answer,
 * the retry panel shows and the download panel stays hidden. With a newer version on the back end,
 * Index queues exactly one download to the apk path and first deletes an older file left there.
 * Both tests set the http proxy properties and clear them in finally, so later tests in the same
 * JVM are not routed through them.
 */
package com.dalbetix.waiterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class IndexTest {

    @Test
    public void withNoLookupServiceTheRetryPanelShows() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The proxy points at a local port with nothing expected to listen, so every HTTP request
        // from the app fails.
        System.setProperty("http.proxyPort", "9");
        try {
            ActivityController<Index> c = Robolectric.buildActivity(Index.class).setup();
            Index index = c.get();
            View panel = index.findViewById(R.id.netErrLayout);
            Waits.until(() -> panel.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, panel.getVisibility());
            assertEquals(View.GONE, index.findViewById(R.id.downLayout).getVisibility());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void aNewerVersionIsDownloadedToThePathThatInstallReads() throws Exception {
        // Stand.start also points the proxy at this back end, which is why finally clears those
        // properties as well as stopping it.
        Backend backend = Stand.start();
        try {
            backend.latestVersion = 2;
            // the file of an earlier update, still in the downloads folder
            File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "new_version.apk");
            apk.getParentFile().mkdirs();
            // One byte is enough for the old file to exist at the download path.
            Files.write(apk.toPath(), new byte[] {1});
            Index index = Robolectric.buildActivity(Index.class).setup().get();
            DownloadManager dm = (DownloadManager) index.getSystemService(Context.DOWNLOAD_SERVICE);
            Waits.until(() -> shadowOf(dm).getRequestCount() == 1);
            assertEquals(View.VISIBLE, index.findViewById(R.id.downLayout).getVisibility());
            // Exactly one request: the update must not be queued twice.
            assertEquals(1, shadowOf(dm).getRequestCount());
            DownloadManager.Request request = shadowOf(dm).getRequest(0);
            // The request's destination is the very file checked below, the path install reads.
            assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());
            // left there, it would make DownloadManager rename the new file, and install would read the old one
            assertFalse(apk.exists());
        } finally {
            backend.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
