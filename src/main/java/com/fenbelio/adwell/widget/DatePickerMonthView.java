/*
 * A month view that styles each cell from its descriptor. It casts cells to DatePickerCellView and
 * descriptors to DatePickerView.CellDescriptor, so the month layout and the descriptor factory
 * must produce those types, or the casts throw ClassCastException.
 */
package com.fenbelio.adwell.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;

import com.squareup.timessquare.MonthCellDescriptor;
import com.squareup.timessquare.MonthView;

public class DatePickerMonthView extends MonthView
{
    private static final String LOG_TAG = "HouseMonthView";
    
    public DatePickerMonthView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    protected void stylizeCellView(CheckedTextView cell, MonthCellDescriptor desc)
    {
        DatePickerCellView dpcv = (DatePickerCellView) cell;
        DatePickerView.CellDescriptor cd = (DatePickerView.CellDescriptor) desc;
        if (!cd.isCurrentMonth())
        {
            // INVISIBLE rather than GONE keeps the cell's grid slot, so the current month's days
            // stay aligned under their weekday columns.
            dpcv.setVisibility(View.INVISIBLE);
        }
        else
        {
            dpcv.setVisibility(View.VISIBLE);
            dpcv.setEnabled(cd.isSelectable());
            dpcv.setSelected(cd.isSelected());
            dpcv.setBooked(cd.isBooked());
            dpcv.setBookedCheckin(cd.isBookedCheckin());
        }
    }

}
