package com.syrovia.common;

import android.content.pm.ApplicationInfo;

public final class AppUtils {
    public static final Object LOCK = new Object();

    private AppUtils() {
    }

    public static ApplicationInfo getAppInfo() {
        return DzApplication.getContext().getApplicationInfo();
    }

    /**
     * The app's private files directory; getFilesDir creates it when missing, so create needs no step of its own.
     */
    public static String getDataDirectory(boolean create) {
        return DzApplication.getContext().getFilesDir().getPath();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
