// Stand-in for the ad service: it shows no ads and leaves the banner area empty.
package com.evlazo.yosi;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    /**
     * Private constructor: the class only has static methods.
     */
    private AdManager() {
    }

    public static void showBanner(Activity activity, LinearLayout bannerLayout) {
        // No ads: the banner area stays empty.
    }

    /**
     * Does nothing, as no banner is ever shown.
     */
    public static void resume() {
    }
}
