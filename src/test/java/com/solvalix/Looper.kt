package com.solvalix

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until condition holds, for work that ends on a background thread. */
fun idleUntil(condition: () -> Boolean) {
    // Gives up after 30 seconds.
    val end = System.currentTimeMillis() + 30000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        // Each pass runs what the background work posted to the main thread. The sleep keeps the
        // loop from spinning.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
