package com.fenbelio.adwell.util;

import android.app.Activity;
import android.os.Build;
import android.util.TypedValue;

import com.fenbelio.adwell.R;

/** Various helper methods for display operations. */
public class DisplayHelper
{
    /** Gets the height of the current action bar (based on theme), or 0 if it can't be resolved. */
    public static int getActionBarHeight(Activity activity)
    {
        int attrId;

        // Honeycomb and later have a native action bar; earlier versions use the support library attribute
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            attrId = android.R.attr.actionBarSize;
        }
        else
        {
            attrId = R.attr.actionBarSize;
        }

        final TypedValue tv = new TypedValue();

        // The theme dimension is converted to pixels for this display. For example, 56dp at
        // density 2.0 gives 112 px. If the theme lacks the attribute, the result is 0.
        return activity.getTheme().resolveAttribute(attrId, tv, true)
                ? TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics()) : 0;
    }
}
