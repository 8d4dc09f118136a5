/*
 * Looks strings up through DzApplication's context; only a missing resource turns into null, and
 * any other failure propagates.
 */
package com.syrovia.view;

import android.content.res.Resources;

import com.syrovia.common.DzApplication;

public final class ResUtils {
    private ResUtils() {
    }

    /**
     * The app's string, or null when there is none.
     */
    public static String getString(int resId) {
        try {
            return DzApplication.getContext().getString(resId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
