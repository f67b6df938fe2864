// Stand-in for the times-square fork's CalendarRangePickerView: a scrolling list of months from
// init's minDate to maxDate in which two taps pick a check-in and check-out range. Days are GMT days.
package com.squareup.timessquare;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public abstract class CalendarRangePickerView extends ListView {
    public interface Listener {
        void onRangeStarted();
        void onRangeCompleted();
    }

    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private final List<Calendar> mMonths = new ArrayList<Calendar>();
    private Date mMinDate;
    private Date mMaxDate;
    private Date mStart;
    private Date mEnd;
    private Listener mListener;

    private final MonthView.Listener mCellListener = new MonthView.Listener() {
        @Override
        public void handleClick(MonthCellDescriptor cell) {
            if (!cell.isSelectable()) {
                return;
            }
            Date day = cell.getDate();
            if (mStart != null && mEnd == null && day.after(mStart)) {
                selectRange(mStart, day);
            } else {
                selectRange(day, null);
            }
        }
    };

    public CalendarRangePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected abstract int getMonthResourceId();

    protected abstract MonthCellDescriptor createDescriptor(Date date, boolean isCurrentMonth,
            boolean isSelectable, boolean isSelected, boolean isToday, int value);

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void init(Date start, Date end, Date minDate, Date maxDate) {
        mStart = start == null ? null : day(start).getTime();
        mEnd = end == null ? null : day(end).getTime();
        mMinDate = day(minDate).getTime();
        mMaxDate = day(maxDate).getTime();
        mMonths.clear();
        Calendar month = day(minDate);
        month.set(Calendar.DAY_OF_MONTH, 1);
        while (month.getTime().before(mMaxDate)) {
            mMonths.add((Calendar) month.clone());
            month.add(Calendar.MONTH, 1);
        }
        setAdapter(new MonthAdapter());
    }

    public Date getSelectedStartDate() {
        return mStart;
    }

    public Date getSelectedEndDate() {
        return mEnd;
    }

    /** Sets the range: (day, null) starts one, (checkin, checkout) completes it, (null, null) clears it. */
    protected void selectRange(Date checkin, Date checkout) {
        mStart = checkin;
        mEnd = checkout;
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        if (mListener != null) {
            if (checkin != null && checkout == null) {
                mListener.onRangeStarted();
            } else {
                mListener.onRangeCompleted();
            }
        }
    }

    private static Calendar day(Date date) {
        Calendar c = Calendar.getInstance(GMT, Locale.US);
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private List<MonthCellDescriptor> days(Calendar month) {
        Date today = day(new Date()).getTime();
        Calendar c = (Calendar) month.clone();
        c.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
        List<MonthCellDescriptor> days = new ArrayList<MonthCellDescriptor>();
        for (int i = 0; i < 42; i++) {
            Date d = c.getTime();
            boolean current = c.get(Calendar.MONTH) == month.get(Calendar.MONTH);
            boolean selectable = current && !d.before(mMinDate) && d.before(mMaxDate);
            boolean selected = mStart != null && !d.before(mStart)
                    && !d.after(mEnd != null ? mEnd : mStart);
            days.add(createDescriptor(d, current, selectable, selected, d.equals(today),
                    c.get(Calendar.DAY_OF_MONTH)));
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }

    private class MonthAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mMonths.size();
        }

        @Override
        public Object getItem(int position) {
            return mMonths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MonthView view = (MonthView) (convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(getMonthResourceId(), parent, false));
            SimpleDateFormat fmt = new SimpleDateFormat("MMMM yyyy", Locale.US);
            fmt.setTimeZone(GMT);
            Calendar month = mMonths.get(position);
            view.init(fmt.format(month.getTime()), days(month), mCellListener);
            return view;
        }
    }
}
