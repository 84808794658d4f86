package com.evlazo.yosi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

public class ThemeUtils {

    /** The colour that the context's theme gives attr, or -1 when unset. */
    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            if (!a.hasValue(0)) {
                // -1 is also the value of opaque white (0xFFFFFFFF), so a white colour reads the
                // same as unset.
                return -1;
            }
            return a.getColor(0, -1);
        } finally {
            // The TypedArray is recycled even on the early return.
            a.recycle();
        }
    }

    /** The resource id that the context's theme gives attr, or 0 when unset. */
    static int resolveAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            // 0 is never a valid resource id, so it can stand for unset.
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour. */
    static int resolveColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the active colour at half its alpha when that does not differ. */
    static int resolveInactiveColor(Context context, int activeColor) {
        int color = getColor(context, android.R.attr.textColorSecondary);
        if (color == -1 || color == activeColor) {
            // Keeps the RGB and halves the alpha: 0xFF212121 becomes 0x7F212121 (255 / 2 = 127).
            color = (activeColor & 0x00ffffff) | ((Color.alpha(activeColor) / 2) << 24);
        }
        return color;
    }
}
