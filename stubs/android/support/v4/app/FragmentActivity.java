// Stand-in for the Android support library's FragmentActivity (not served by any registry here): keeps the subclass's custom object across a configuration change through the framework's onRetainNonConfigurationInstance.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // The library wraps this object with fragment state; here it comes back unwrapped.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
