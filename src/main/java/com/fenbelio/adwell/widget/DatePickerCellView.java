/*
 * A calendar cell that adds two custom drawable states, booked and booked check-in, so a
 * state-list drawable can style those days. Each setter calls refreshDrawableState only when its
 * flag actually changes, which avoids redundant redraws. onCreateDrawableState then merges
 * whichever states are on into the base set.
 */
package com.fenbelio.adwell.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.fenbelio.adwell.R;

class DatePickerCellView extends CheckedTextView
{
    private static final int[] STATE_BOOKED = { R.attr.state_booked };
    private static final int[] STATE_BOOKED_CHECKIN = { R.attr.state_booked_checkin };
    
    private boolean mBooked = false;
    private boolean mBookedCheckin = false;
    
    public DatePickerCellView(Context context)
    {
        super(context);
    }
    
    public DatePickerCellView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public DatePickerCellView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    public void setBooked(boolean booked)
    {
        if (booked != mBooked)
        {
            mBooked = booked;
            refreshDrawableState();
        }
    }
    
    public void setBookedCheckin(boolean bookedCheckin)
    {
        if (bookedCheckin != mBookedCheckin)
        {
            mBookedCheckin = bookedCheckin;
            refreshDrawableState();
        }
    }
    
    @Override
    protected int[] onCreateDrawableState(int extraSpace)
    {
        // Two extra slots are reserved because up to two custom states are merged into the array's
        // free space; adding another state means raising this count.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (mBooked)
            mergeDrawableStates(drawableState, STATE_BOOKED);
        if (mBookedCheckin)
            mergeDrawableStates(drawableState, STATE_BOOKED_CHECKIN);
        return drawableState;
    }

}
