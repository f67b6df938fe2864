// Stand-in for the times-square fork's MonthCellDescriptor: what one day cell of a month shows.
package com.squareup.timessquare;

import java.util.Date;

/**
 * Holds the values one day cell shows; the isToday constructor argument is not stored.
 */
public class MonthCellDescriptor {
    private final Date mDate;
    private final boolean mCurrentMonth;
    private final boolean mSelectable;
    private final boolean mSelected;
    private final int mValue;

    public MonthCellDescriptor(Date date, boolean isCurrentMonth, boolean isSelectable,
            boolean isSelected, boolean isToday, int value) {
        mDate = date;
        mCurrentMonth = isCurrentMonth;
        mSelectable = isSelectable;
        mSelected = isSelected;
        mValue = value;
    }

    public Date getDate() {
        return mDate;
    }

    public boolean isCurrentMonth() {
        return mCurrentMonth;
    }

    public boolean isSelectable() {
        return mSelectable;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public int getValue() {
        return mValue;
    }
}
