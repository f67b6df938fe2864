/*
 * A TextView that applies a typeface named by the custom font XML attribute. The font is loaded
 * from assets through a process-wide cache of soft references. A load failure is logged and leaves
 * the default typeface. Touch handling also catches ActivityNotFoundException, for example when a
 * link has no handler, and shows a toast instead.
 */
package com.fenbelio.adwell.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbelio.adwell.R;
import com.fenbelio.adwell.util.Log;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Allows you to specify a font file (.ttf) to use in xml. Setting the font in
 * code is not supported at this time.
 */
public class FontTextView extends TextView
{
    private static final String LOG_TAG = "FontTextView";

    private static final Map<String, SoftReference<Typeface>> sFonts =
            new HashMap<String, SoftReference<Typeface>>();

    public FontTextView(Context c, AttributeSet attrs, int defStyle)
    {
        super(c, attrs, defStyle);

        setFont(c, attrs);
    }

    public FontTextView(Context c, AttributeSet attrs)
    {
        super(c, attrs);

        setFont(c, attrs);
    }

    /**
     * This code-only constructor skips setFont, so such views keep the default typeface.
     */
    public FontTextView(Context c)
    {
        super(c);
    }

    /**
     * Loads and applies the font specified in the custom xml attribute.
     */
    private void setFont(Context c, AttributeSet attrs)
    {
        TypedArray ta = c.obtainStyledAttributes(attrs, R.styleable.FontTextView);
        String fontName = ta.getString(R.styleable.FontTextView_font);
        // The string is already read, so the TypedArray can be recycled before the font is loaded.
        ta.recycle();

        // A missing or empty attribute leaves the typeface unchanged.
        if (!TextUtils.isEmpty(fontName))
        {
            Typeface font = null;
            try
            {
                font = getFont(c, fontName);
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "Could not get typeface: " + fontName, e);
            }

            if (font != null)
            {
                setTypeface(font);
                // The subpixel flag is added only when a custom font actually loaded.
                setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            }
        }
    }

    public static Typeface getFont(Context c, String fontName)
    {
        // The lock guards the static HashMap, which is not thread-safe, and makes the check, load
        // and put one step.
        synchronized (sFonts)
        {
            Typeface font = null;
            if (sFonts.containsKey(fontName))
            {
                SoftReference<Typeface> fontRef = sFonts.get(fontName);
                // The soft reference can be cleared under memory pressure; get then returns null,
                // and the font is reloaded and its entry replaced.
                font = fontRef.get();
            }

            if (font == null)
            {
                // fontName is an asset path such as "fonts/x.ttf"; a missing asset throws, and
                // setFont catches that.
                font = Typeface.createFromAsset(c.getAssets(), fontName);
                sFonts.put(fontName, new SoftReference<Typeface>(font));
            }

            return font;
        }
    }

    /**
     * Override to prevent crashes on clicking links with restricted profiles.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean retval = false;
        try
        {
            // If the exception is caught, retval stays false, and the event is reported as not
            // consumed.
            retval = super.onTouchEvent(event);
        }
        catch (ActivityNotFoundException e)
        {
            if (Log.i()) Log.i(LOG_TAG, "Could not follow link. Restricted profile?", e);
            Toast.makeText(getContext(), R.string.link_error, Toast.LENGTH_SHORT).show();
        }
        return retval;
    }
}
