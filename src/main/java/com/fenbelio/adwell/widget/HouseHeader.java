/*
 * Makes a bold 18sp section heading in opaque dark gray. Its only constructor takes a title, so it
 * is built in code and not inflated from layout XML.
 */
package com.fenbelio.adwell.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The heading of a section of the house screen.
 */
public class HouseHeader extends TextView {

    public HouseHeader(Context context, String title) {
        super(context);
        setText(title);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        setTextColor(0xFF212121);
    }
}
