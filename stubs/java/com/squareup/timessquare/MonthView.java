// Stand-in for the times-square fork's MonthView: one month laid out from XML, a title TextView
// and the day cells (CheckedTextViews, a week to a row, Sunday first) in document order.
package com.squareup.timessquare;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds day cells to a month layout: onFinishInflate collects the first plain TextView as the
 * title and every CheckedTextView in layout order, so init must come after inflation; cell i shows
 * day i and extra cells are hidden.
 */
public class MonthView extends LinearLayout {
    interface Listener {
        void handleClick(MonthCellDescriptor cell);
    }

    private TextView mTitle;
    private final List<CheckedTextView> mCells = new ArrayList<CheckedTextView>();

    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        collect(this);
    }

    private void collect(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof CheckedTextView) {
                mCells.add((CheckedTextView) v);
            } else if (v instanceof TextView) {
                if (mTitle == null) mTitle = (TextView) v;
            } else if (v instanceof ViewGroup) {
                collect((ViewGroup) v);
            }
        }
    }

    void init(String title, List<MonthCellDescriptor> days, final Listener listener) {
        mTitle.setText(title);
        for (int i = 0; i < mCells.size(); i++) {
            CheckedTextView cell = mCells.get(i);
            if (i >= days.size()) {
                cell.setVisibility(View.GONE);
                continue;
            }
            final MonthCellDescriptor desc = days.get(i);
            cell.setText(Integer.toString(desc.getValue()));
            cell.setChecked(desc.isSelected());
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.handleClick(desc);
                }
            });
            stylizeCellView(cell, desc);
        }
    }

    protected void stylizeCellView(CheckedTextView cell, MonthCellDescriptor desc) {
        cell.setVisibility(desc.isCurrentMonth() ? View.VISIBLE : View.INVISIBLE);
        cell.setEnabled(desc.isSelectable());
        cell.setSelected(desc.isSelected());
    }
}
