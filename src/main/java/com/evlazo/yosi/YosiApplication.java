/*
 * Gives NetworkUtils the application at process start, before activities, services or receivers
 * are created.
 */
package com.evlazo.yosi;

import android.app.Application;

public class YosiApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
    }
}
