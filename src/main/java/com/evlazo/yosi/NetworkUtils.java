package com.evlazo.yosi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Answers from the ConnectivityManager of the context that the Application hands over at start. */
public class NetworkUtils {

    /**
     * Null until init runs. Until then every query answers false.
     */
    private static volatile Context appContext;

    static void init(Context context) {
        // The application context is kept so the static field holds no Activity. The given context
        // is used only when there is none.
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    private static ConnectivityManager connectivity() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isAvailable() {
        ConnectivityManager cm = connectivity();
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Downloads are allowed on a connected network that is not metered. */
    static boolean isDownloadAllowed() {
        ConnectivityManager cm = connectivity();
        // isAvailable runs first, so the metered check is reached only on a connected network.
        return isAvailable() && cm != null && !cm.isActiveNetworkMetered();
    }
}
