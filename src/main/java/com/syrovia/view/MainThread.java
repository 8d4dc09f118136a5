/*
 * Each call builds a fresh Handler whose posted tasks run on the main thread.
 */
package com.syrovia.view;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {
    private MainThread() {
    }

    public static Handler getHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
