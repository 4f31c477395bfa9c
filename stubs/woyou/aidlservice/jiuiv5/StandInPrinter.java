// Stand-in for the woyou built-in printer's service (the device's own service, not on this machine):
// a binder implementing IWoyouService that keeps what it is sent. Each bitmap is written as a PNG
// file into the directory of the system property "woyou.printer.dir" (target/printer by default),
// and every call is noted in `calls`. The host binds it under the woyou action: under Robolectric,
// shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(StandInPrinter.intent(),
// StandInPrinter.COMPONENT, printer). It is no part of the app's manifest.
package woyou.aidlservice.jiuiv5;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInPrinter extends IWoyouService.Stub {
    public static final String ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";
    public static final ComponentName COMPONENT =
            new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.StandInPrinter");
    private static final AtomicInteger sequence = new AtomicInteger();

    /** The printed bitmaps, in order, and the PNG files they were written to. */
    public final List<Bitmap> bitmaps = new CopyOnWriteArrayList<>();
    public final List<File> files = new CopyOnWriteArrayList<>();
    /** Every call in order: "align 1", "bitmap 380x600", "wrap 3", "raw 1d564100". */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    /** The intent that the app binds the printer with. */
    public static Intent intent() {
        return new Intent(ACTION).setPackage("woyou.aidlservice.jiuiv5");
    }

    @Override
    public void setAlignment(int alignment, ICallback callback) throws RemoteException {
        calls.add("align " + alignment);
        done(callback);
    }

    @Override
    public void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException {
        if (bitmap == null) {
            calls.add("bitmap none");
            if (callback != null) callback.onRaiseException(-1, "no bitmap");
            return;
        }
        calls.add("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
        File dir = new File(System.getProperty("woyou.printer.dir", "target/printer"));
        File file = new File(dir, "print-" + System.currentTimeMillis() + "-" + sequence.incrementAndGet() + ".png");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new RemoteException(e.toString());
        }
        bitmaps.add(bitmap);
        files.add(file);
        done(callback);
    }

    @Override
    public void lineWrap(int n, ICallback callback) throws RemoteException {
        calls.add("wrap " + n);
        done(callback);
    }

    @Override
    public void sendRAWData(byte[] data, ICallback callback) throws RemoteException {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) hex.append(String.format("%02x", b));
        calls.add("raw " + hex);
        done(callback);
    }

    private static void done(ICallback callback) throws RemoteException {
        if (callback != null) callback.onRunResult(true);
    }
}
