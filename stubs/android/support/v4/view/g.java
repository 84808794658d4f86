// Stand-in for the Android support library's MenuItemCompat (not served by any registry here), under the shortened name g the app was built with: collapse (a) and expand (b) a menu item's action view through the framework MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
