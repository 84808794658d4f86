package com.evlazo.yosi;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class AppDefaults {

    /** The theme resource id the manifest gives the application. */
    static int defaultTheme(Context context) {
        // 0 when the manifest gives the application no theme.
        return context.getApplicationInfo().theme;
    }

    /** The application's label; the label does not depend on the theme. */
    static String defaultName(Context context, int theme) {
        ApplicationInfo info = context.getApplicationInfo();
        // loadLabel falls back to the package name when there is no label.
        return info.loadLabel(context.getPackageManager()).toString();
    }
}
