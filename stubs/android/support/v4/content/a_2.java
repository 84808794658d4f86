// Stand-in for the Android support library's ContextCompat (not served by any registry here), under the shortened name a_2 the app was built with: the permission check, done by the framework Context.
package android.support.v4.content;

import android.content.Context;

public class a_2 {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
