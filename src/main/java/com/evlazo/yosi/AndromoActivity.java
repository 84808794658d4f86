package com.evlazo.yosi;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the subclass's content and shows the action bar as the toolbar.
 */
public abstract class AndromoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass lays out its views here, before the action bar is looked up.
        setContentView();

        ActionBar actionBar = getActionBar();
        // Themes without an action bar give null, and then the toolbar flags have no effect.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                // The up arrow appears only when a parent screen is reachable, matching the check
                // in onOptionsItemSelected.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The swatch is handed over once the subclass's onCreate has built its views, so it can tint them.
        if (isToolbarEnabled()) {
            int color = ThemeUtils.getColor(this, R.attr.colorPrimary);
            // -1 means the contrast colour is unknown, as onToolbarSwatchReady expects.
            int contrast = -1;
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // 0 is no resource, so without a toolbar_theme no contrast colour is resolved.
            if (themeId != 0) {
                contrast = ThemeUtils.resolveColor(ThemeUtils.getThemedContext(this, themeId));
            }
            onToolbarSwatchReady(color, contrast);
        }
    }

    /**
     * With no action bar, the window title is set instead.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * addItems says whether the base may add its own items; it has none to add.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        // Both extra arguments are ignored, and the platform's default handling decides the
        // result.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes this screen only when a parent is reachable; otherwise the platform handles
        // it.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract void setContentView();

    /**
     * Called with the toolbar's colour (-1 when unset) and a readable colour on it (-1 when unknown).
     */
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
    }

    /**
     * Answers whether any of an activity's parent screens exists in the app.
     */
    public static class ParentChecker {

        /**
         * themeName is unused. This is true on the first parent class that loads, and false when
         * the names are null, empty or none load.
         */
        boolean isReachable(AndromoActivity activity, String themeName) {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames != null) {
                for (String className : classNames) {
                    if (className == null || className.length() == 0) {
                        continue;
                    }
                    try {
                        // Loading by name is the existence test; Class.forName also initialises
                        // the class.
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not part of this app.
                    }
                }
            }
            return false;
        }
    }
}
