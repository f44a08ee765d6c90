/*
 * Static helpers that read the application's theme resource id and display label from its
 * ApplicationInfo; neither keeps state, so each call reads fresh package metadata.
 */
package com.mivorio.dev657132.app931897;

import android.content.Context;

/**
 * The application's theme and label.
 */
final class AppUtils {

    /** The application's theme resource id, 0 if it has none. */
    static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The app's label. The app has one label, so themeId does not change it. */
    static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
