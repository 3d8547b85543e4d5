/*
 * until checks the condition before every round, so a condition that already holds returns at once
 * without idling the looper. Otherwise it idles and sleeps 20 ms per round and fails ten seconds
 * after the call.
 */
package com.fendavel.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits, idling the main looper, for what the app does on its background threads. */
class Await {
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
