/*
 * Polls a condition until a time limit (15 s by default), idling Robolectric's main looper before
 * each check so answers posted by request threads get handled.
 */
package com.dalbetix.waiterapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Lets the app's request threads answer: idles the main looper until the condition holds. */
public final class Waits {
    private Waits() {}

    public static void until(BooleanSupplier done) throws InterruptedException {
        until(done, 15000);
    }

    public static void until(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // When time runs out, it idles once more and returns without failing, leaving the caller's
        // assertions to decide.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
