/*
 * Draws a scrollable booking board for the houses of an area. There is one row for each house that
 * has calendar data, and one column for each day, starting at the area's today and running for
 * NUM_DAYS days of horizontal content. Gesture callbacks and the Scroller only write a wanted
 * pixel offset into mNextOffset and request a layout. onLayout clamps that offset to mMaxOffset,
 * copies it into mContentOffset and invalidates, and it keeps re-posting a layout while a fling
 * runs. onDraw then paints, in this order, the header with month names and weekday letters, the
 * house title column, the day numbers with booked shading, and the grid lines. Taps on the title
 * column briefly highlight a row and report its house id to the listener. The filter's check-in
 * and check-out dates shade header cells and add thick blue column lines.
 */
package com.fenbelio.adwell.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.fenbelio.adwell.AreaState;
import com.fenbelio.adwell.R;
import com.fenbelio.adwell.model.Area;
import com.fenbelio.adwell.model.CalendarHelper;
import com.fenbelio.adwell.model.House;
import com.fenbelio.adwell.model.HouseFilter;
import com.fenbelio.adwell.util.Log;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DateboardView extends View {
    
    private static final String LOG_TAG = "DateboardView"; 
    
    /**
     * Message code that mHandler turns into endHousePress, sent after the tap timeout so a
     * single-tap highlight stays visible for a moment.
     */
    private static final int MESSAGE_END_PRESS = 1;
    
    private static final int BACKGROUND_COLOR = Color.WHITE;
    private static final int TITLE_COLOR = Color.WHITE;
    private static final int WEEKDAY_TEXT_COLOR = Color.WHITE;
    private static final int MONTH_COLOR = Color.WHITE;

    private static final int TITLE_BEVEL_BOTTOM_COLOR = Color.parseColor("#666666");
    /**
     * The pressed title row is filled with the same grey as the lower bevel line under each title
     * row.
     */
    private static final int SELECTED_ROW_COLOR = TITLE_BEVEL_BOTTOM_COLOR;

    private static final int TITLE_BEVEL_TOP_COLOR = Color.BLACK;
    private static final int AVAILABLE_DAY_TEXT_COLOR = Color.BLACK;
    
    private static final int LINE_COLOR = Color.parseColor("#eeeeee");
    private static final int BOOKED_DAY_TEXT_COLOR = Color.parseColor("#dddddd");
    
  /**
   * Cell-wide horizontal gradient for the first booked day of a run: white up to 40% of the cell,
   * a blend to 60%, then the booked colour, because CLAMP holds the end colours outside those
   * positions.
   */
  private static final int[] CHECKIN_GRADIENT_COLORS = { Color.WHITE, LINE_COLOR };
    private static final float[] CHECKIN_GRADIENT_POSITIONS = { 0.4F, 0.6F };
    
    private static final int BOLD_LINE_COLOR = Color.parseColor("#444444");
    private static final int PAST_DAY_TEXT_COLOR = Color.parseColor("#eeeeee");
    
    private static final int BOOKED_DAY_BACKGROUND_COLOR = LINE_COLOR;
    private static final int ON_LINE_COLOR = Color.parseColor("#789BBE");
    private static final int WEEKDAY_ON_BACKGROUND_COLOR = ON_LINE_COLOR;
    
    /**
     * Delay before a highlighted row is cleared after a single tap.
     */
    private static final int END_PRESS_TIMEOUT = ViewConfiguration.getTapTimeout();

    /**
     * Number of day columns; it bounds horizontal scrolling only through calcMaxOffset, since the
     * drawing loops just follow the visible column count.
     */
    private final int NUM_DAYS = 180;

    /**
     * Replaced on every reload, which drops any fling in progress; reload, onLayout, onFling and
     * onScroll use it while holding this view's monitor.
     */
    protected Scroller mScroller;
    
    /**
     * Source of the area, its today and the house filter; null until setAreaState.
     */
    private AreaState mAreaState = null;

    private OnHouseClickListener mListener = null;
    
    /**
     * Width of the left title column and height of the top band, whose bottom mRowHeight pixels
     * hold the weekday letters.
     */
    private int mHeaderWidth;
    private int mHeaderHeight;
    private int mRowHeight;
    private int mCellWidth;
    /**
     * Three cells wide; the least horizontal gap kept between the two month names.
     */
    private int mMonthSeparation;
    private int mTitlePadding;

    // Day offsets from today; -1 when unset
    private int mCheckinOffset = -1;
    private int mCheckoutOffset = -1;
    
    private int mFontSize;

    private GestureDetector mGesture;
    
    /**
     * Pixel scroll offset of the body as last drawn; it changes only in onLayout and
     * onRestoreInstanceState.
     */
    private Point mContentOffset;
    /**
     * Offset asked for by gestures, reload or the Scroller, applied and clamped on the next
     * onLayout.
     */
    private Point mNextOffset;
    /**
     * Largest allowed offset on each axis, from calcMaxOffset; the least is 0.
     */
    private Point mMaxOffset;
    
    /**
     * 1dp and 2dp widths in pixels for the ordinary and bold grid lines.
     */
    private float mThickStroke;
    private float mThinStroke;
    
    private TextPaint mMonthTextPaint;
    private TextPaint mDayHeaderTextPaint;
    private TextPaint mDayTextPaint;
    private TextPaint mBookedDayTextPaint;

    private Paint mCheckinBackgroundPaint;
    private Paint mBookedBackgroundPaint;
    private Paint mSelectedBackgroundPaint;
    
    private TextPaint mHouseTitleTextPaint;
    private Paint mGridPaint;

    private String[] mMonthNames;
    private final String[] mDayNames = { "Su", "Mo", "Tu", "We", "Th", "Fr", "Sa" };

    /**
     * Axis lock for drags and flings, chosen only when no fling is running so that one gesture
     * moves along one axis.
     */
    private boolean mHorizontalScroll;

    /**
     * Houses with calendar data, in the area's order; the row index is the position here; null
     * before the first reload.
     */
    private List<House> mHouses = null;

    /**
     * Line buffers for Canvas.drawLines, four floats per line, sized in allocateDrawingArrays;
     * mGridCoords is reused, first for horizontal lines and then for ordinary vertical ones.
     */
    private float[] mGridCoords;
    private float[] mBoldGridCoords;
    private float[] mBlueGridCoords;
    
    /**
     * Row drawn with the pressed background, or -1 for none.
     */
    private int mPressedHousePosition = -1;
    
    // These fields are per instance to avoid allocation
    private Calendar mWorkCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    /**
     * Receives House.id of the row that was tapped or double-tapped in the title column.
     */
    public interface OnHouseClickListener {
        public void onHouseClick(int houseId);
    }
    
    /**
     * Dimensions come first because initDrawing builds the check-in gradient from mCellWidth and
     * the paints from mFontSize.
     */
    private void init(Context context) {
        initDimensions(context);
        initView(context);
        initData();
        initDrawing();
    }

    private void initData() {
        // Month names of the default locale, indexed by Calendar.MONTH, 0 to 11.
        mMonthNames = new DateFormatSymbols().getMonths();
    }

    private void initDrawing() {
        // Base paint copied into each text paint so all share size and anti-aliasing.
        TextPaint p = new TextPaint();
        p.setTextSize(mFontSize);
        p.setAntiAlias(true);

        mMonthTextPaint = new TextPaint(p);
        mMonthTextPaint.setColor(MONTH_COLOR);

        mDayHeaderTextPaint = new TextPaint(p);
        mDayHeaderTextPaint.setColor(WEEKDAY_TEXT_COLOR);
        mDayHeaderTextPaint.setTextAlign(Paint.Align.CENTER);

        mHouseTitleTextPaint = new TextPaint(p);
        mHouseTitleTextPaint.setColor(TITLE_COLOR);

        mGridPaint = new Paint();
        mGridPaint.setStyle(Paint.Style.STROKE);
        
        mSelectedBackgroundPaint = new Paint();
        mSelectedBackgroundPaint.setColor(SELECTED_ROW_COLOR);

        mDayTextPaint = new TextPaint(p);
        mDayTextPaint.setColor(AVAILABLE_DAY_TEXT_COLOR);
        mDayTextPaint.setTextAlign(Paint.Align.CENTER);

        mBookedDayTextPaint = new TextPaint(p);
        mBookedDayTextPaint.setColor(BOOKED_DAY_TEXT_COLOR);
        mBookedDayTextPaint.setTextAlign(Paint.Align.CENTER);
       

        mCheckinBackgroundPaint = new Paint();
        // The gradient runs from x 0 to mCellWidth in local coordinates, so drawBody translates to
        // the cell's origin before using this paint.
        mCheckinBackgroundPaint.setShader(new LinearGradient(0.0f, 0.0f, mCellWidth, 0, CHECKIN_GRADIENT_COLORS,
                CHECKIN_GRADIENT_POSITIONS, Shader.TileMode.CLAMP));
        
        mBookedBackgroundPaint = new Paint();
        mBookedBackgroundPaint.setColor(BOOKED_DAY_BACKGROUND_COLOR);
                
    }

    private void initDimensions(Context context) {
        final Resources res = context.getResources();
        DisplayMetrics mets = res.getDisplayMetrics();
        
        mHeaderHeight = res.getDimensionPixelSize(R.dimen.area_dateboard_header_height);
        mHeaderWidth = res.getDimensionPixelSize(R.dimen.area_dateboard_header_width);
        mTitlePadding = res.getDimensionPixelSize(R.dimen.area_dateboard_title_padding);

        mRowHeight = res.getDimensionPixelSize(R.dimen.area_dateboard_row_height);
        mCellWidth = res.getDimensionPixelSize(R.dimen.area_dateboard_cell_width);
        mFontSize = res.getDimensionPixelSize(R.dimen.area_dateboard_font_size);
        mMonthSeparation = mCellWidth * 3;
        // Converts dp to pixels; at density 2 the thin stroke is 2px and the thick one 4px.
        mThinStroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, mets);
        mThickStroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, mets);
    }
    
    public DateboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Besides init, reads the scrollbar attributes from a styled array and recycles it after use.
     */
    public DateboardView(Context ctx) {
        super(ctx);
        init(ctx);
        
        TypedArray a = ctx.obtainStyledAttributes(R.styleable.View);
        initializeScrollbars(a);

        a.recycle();
    }

    /**
     * Rebuilds the row list, keeping only houses with calendar data, and makes a fresh Scroller.
     * It keeps the current x offset but sends y back to the first row. When the filter dates
     * changed and both are set, it jumps so the column before check-in sits at the left edge. For
     * example, check-in offset 10 and cell width 40 give cx 9 and x 360. requestLayout then lets
     * onLayout clamp and apply the new offset.
     */
    public void reload() {
        
        mHouses = new ArrayList<House>();
        if (getArea() != null) {
            int max = getArea().numHouses();
            for (int i = 0; i < max; i++) {
                House h = getArea().house(i);
                if (h.hasCalendarData()) {
                    mHouses.add(h);                  
                }
            }
        }
        
        synchronized (this) {
            mScroller = new Scroller(getContext());

            // Uses the current view size; if the view is not laid out yet, onSizeChanged
            // recomputes this later.
            calcMaxOffset();
            mNextOffset = new Point(mContentOffset.x, 0);
            
            if (calcDateFilterOffset()) {
                if (hasDateFilter()) {
                    // Keeps one day of context left of check-in; max with 0 covers a check-in on
                    // today.
                    int cx = Math.max(mCheckinOffset - 1, 0);
                    Point creference = absoluteCellOrigin(cx, 0);
                    mNextOffset.x = creference.x;
                }
            }
        }

        requestLayout();
    }
    
    /**
     * Runs before any area state exists, so calcDateFilterOffset finds no area here and both
     * offsets stay -1.
     */
    private synchronized void initView(Context ctx) {

        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(true);
        
        mScroller = new Scroller(getContext());
        mGesture = new GestureDetector(getContext(), mOnGesture);
        mGesture.setIsLongpressEnabled(false);
        
        mContentOffset = new Point(0, 0);
        mNextOffset = new Point(0, 0);
        mMaxOffset = new Point(0, 0);
        calcDateFilterOffset();
    }

    public void setAreaState(AreaState areaState) {
        mAreaState = areaState;
        reload();
    }

    private Area getArea() {
        return mAreaState != null ? mAreaState.getArea() : null;
    }

    public int getCount() {
        return mHouses == null ? 0 : mHouses.size();
    }
    
    /**
     * Returns null past the end of the list or before reload; a negative position would make
     * ArrayList.get throw.
     */
    private House getHouse(int position) {
        return mHouses != null && position < mHouses.size() ? mHouses.get(position) : null;
    }

    private Date today() {
        Area a = getArea();
        return a != null ? a.today : null;
    }
    
    private int sundayOffset() {
        // Column of the first Sunday counted from today (0 to 6), or -1 without today
        int ret = -1;
        Date today = today();
        if (today != null) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            cal.setTime(today());
            int dayoff = cal.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK runs from Sunday 1 to Saturday 7. A Wednesday (4) gives (8-4)%7 = 4, so
            // column 4 is Sunday; a Sunday (1) gives 7%7 = 0.
            ret = (8 - dayoff) % 7;
        }
        return ret;
    }
    
    /**
     * Turns the filter's check-in and check-out into day offsets from the area's today, using a
     * copy of the filter. It stores them only when one differs from the stored value and reports
     * whether they changed. With no area or no filter both become -1.
     */
    private boolean calcDateFilterOffset() {
        int checkinOffset = -1;
        int checkoutOffset = -1;
        
        Area a = getArea();
        if (a != null) {
            HouseFilter f = mAreaState.getFilterCopy();
            if (f != null) {
                checkinOffset = CalendarHelper.calcOffset(a.today, f.getCheckin());
                checkoutOffset = CalendarHelper.calcOffset(a.today, f.getCheckout());
            }
        }
        
        // Lets reload move the view only when the dates really changed, so a plain reload keeps
        // the scroll position.
        boolean ret = checkinOffset != mCheckinOffset || checkoutOffset != mCheckoutOffset;
        if (ret) {
            mCheckinOffset = checkinOffset;
            mCheckoutOffset = checkoutOffset;
        }
        return ret;
    }
    
    private boolean hasDateFilter() {
        // The range counts only when both ends are known.
        return mCheckinOffset != -1 && mCheckoutOffset != -1;
    }
    
    public void setOnHouseClickListener(OnHouseClickListener listener) {
        mListener = listener;
    }
    
    /**
     * Column and row of the top-left visible cell, by integer division of the pixel offset; x 130
     * with 40px cells gives column 3.
     */
    private Cell northwestCell() {
        int x = mContentOffset.x / mCellWidth;
        int y = Math.max(mContentOffset.y / mRowHeight, 0);
        return new Cell(x, y);
    }

    private int availBodyHeight() {
        return getHeight() - mHeaderHeight;
    }

    private int availBodyWidth() {
        return getWidth() - mHeaderWidth;
    }
 
    private int bodyRows() {
        // Rounds the body height up to whole rows and adds one for the row cut at the top, then
        // caps by the houses left below the top row. With 450px, 40px rows, 20 houses and top row
        // 10: (450+39)/40+1 = 13, and min(13, 10) = 10.
        int rows = (availBodyHeight() + (mRowHeight - 1)) / mRowHeight + 1;
        rows = Math.min(rows, getCount() - northwestCell().y);
        return rows;
    }
    
    private int bodyCols() {
        // Same rounding plus one for a cut column; it has no cap, so columns past the last day can
        // appear.
        return (availBodyWidth() + (mCellWidth - 1)) / mCellWidth + 1;
    }
    
    private Point cellOrigin(Cell c) {
        return cellOrigin(c.x, c.y);
    }
    
    /**
     * Origin inside the body after scrolling; the top-left cell's origin is zero or negative when
     * it is only partly visible.
     */
    private Point cellOrigin(int cx, int cy) {
        int x = (cx * mCellWidth) - mContentOffset.x;
        int y = (cy * mRowHeight) - mContentOffset.y;
        return new Point(x, y);
    }
    
    private Point absoluteCellOrigin(Cell c) {
        return absoluteCellOrigin(c.x, c.y);
    }
    
    /**
     * Origin ignoring the scroll, usable as a scroll target.
     */
    private Point absoluteCellOrigin(int cx, int cy) {
        int x = cx * mCellWidth;
        int y = cy * mRowHeight;
        return new Point(x, y);
    }
    
    /**
     * Both the scroll limits and the line buffer sizes depend on the view size, so both are redone
     * here.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (Log.v()) {
            Log.v(LOG_TAG, "onSizeChanged w/h=" + getWidth() + "/" + getHeight());
        }
        
        calcMaxOffset();
        
        allocateDrawingArrays();
    }


    private void allocateDrawingArrays() {
        // Recalculate the maximum number of lines we might draw.
        final int max = Math.max(bodyCols(), bodyRows() + 1) * 4;
        // About one Sunday line per seven columns, plus four floats for one more line; 56 gives 12
        // floats, or 3 lines.
        final int boldmax = (max / 7) + 4;
        mGridCoords = new float[max];
        mBoldGridCoords = new float[boldmax];
        // Two blue lines at most: the left edge of check-in and the right edge of check-out.
        mBlueGridCoords = new float[8];
    }
    
    /**
     * Scroll limit is content size minus visible body, never below 0. For example, 180 days of
     * 40px minus 400px gives 6800, and 20 rows of 40px minus 450px gives 350.
     */
    private void calcMaxOffset() {
        int rawspaceX = mCellWidth * NUM_DAYS;
        int emptyspaceX = availBodyWidth();
        mMaxOffset.x = Math.max(rawspaceX - emptyspaceX, 0);

        int rawspaceY = getCount() * mRowHeight;
        int emptyspaceY = availBodyHeight();
        mMaxOffset.y = Math.max(rawspaceY - emptyspaceY, 0);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (Log.v()) {
            Log.v(LOG_TAG, "onDraw");
        }
        // Grid lines come last so they sit over the body colour and the header.
        drawTop(canvas);
        drawLeft(canvas);
        drawBody(canvas);
        drawGrid(canvas);
    }
    
    /**
     * Clips to the header band right of the title column. It draws the month of the leftmost
     * column and the following month at baseline mRowHeight, then one weekday letter for each
     * visible column in the header's bottom row.
     */
    private void drawTop(Canvas canvas) {
        canvas.save();
        
        final int w = getWidth();
        canvas.clipRect(0, 0, w, mHeaderHeight);
        canvas.translate(mHeaderWidth, 0);
        canvas.clipRect(0, 0, w - mHeaderWidth, mHeaderHeight);
        
        if (today() == null) {
          Log.w(LOG_TAG, "Can't draw dateboard without today");
        }
        else {
            
            Cell cnw = northwestCell();
            int numCols = bodyCols();
            
            Calendar cal = mWorkCal;
            // mWorkCal is shared with drawBody, so it is reset from today here each time.
            cal.setTime(today());
            cal.add(Calendar.DATE, cnw.x);
            
            int month1 = cal.get(Calendar.MONTH);
            int month2 = (month1 + 1) % 12;
            
            // Days from the leftmost date to the end of its month, inclusive, which makes cnw.x +
            // daysleft the column of the next month's first day; the 28th of a 30-day month gives
            // 3.
            int daysleft = cal.getActualMaximum(Calendar.DATE) - cal.get(Calendar.DATE) + 1;
            int month1x = 0;
            int month2x = cellOrigin(cnw.x + daysleft, 0).x;
            // Pushes the first name left, even off-screen, so it ends at least mMonthSeparation
            // before the second; month2x 50 with a 120px gap gives month1x -70.
            month1x = Math.min(month1x, month2x - mMonthSeparation);
    
            int monthy = mRowHeight;
            
            canvas.drawText(mMonthNames[month1], month1x, monthy, mMonthTextPaint);
            canvas.drawText(mMonthNames[month2], month2x, monthy, mMonthTextPaint);
            
            // Baseline that centres text vertically: half the row minus the mean of descent and
            // the negative ascent.
            int y = (int)(((double)mRowHeight / 2) - ((mDayHeaderTextPaint.descent() + mDayHeaderTextPaint.ascent()) / 2));
            int x = mCellWidth / 2;
            cal.setTime(today());
            cal.add(Calendar.DATE, cnw.x);
            
            for (int i = cnw.x; i < cnw.x + numCols; i++)
            {
                canvas.save();
                
                Point p = cellOrigin(i, 0);
                // Weekday cells sit in the last row of the header, whatever its height.
                p.y = mHeaderHeight - mRowHeight;
                canvas.translate(p.x, p.y);
                canvas.clipRect(0, 0, mCellWidth, mRowHeight);

                if (hasDateFilter()) {
                    // Both check-in and check-out columns are inclusive.
                    if (i >= mCheckinOffset && i <= mCheckoutOffset) {
                        canvas.drawColor(WEEKDAY_ON_BACKGROUND_COLOR);
                    }
                }
                
                // Maps DAY_OF_WEEK 1..7 onto the Sunday-first mDayNames indices 0..6.
                int d = cal.get(Calendar.DAY_OF_WEEK) - 1;
                canvas.drawText(mDayNames[d], x, y, mDayHeaderTextPaint);
                canvas.restore();
                cal.add(Calendar.DATE, 1);
            }
        }
        
        canvas.restore();
        
    }

    /**
     * Draws one ellipsized title per visible row in the left column under the header, and fills
     * the pressed row first so the text stays on top.
     */
    private void drawLeft(Canvas canvas) {
        canvas.save();
        
        int h = getHeight();
                
        canvas.translate(0, mHeaderHeight);
        canvas.clipRect(0, 0, mHeaderWidth, h - mHeaderHeight);
                
        int x = mTitlePadding;
        int y = (int)(((double)mRowHeight / 2) - ((mHouseTitleTextPaint.descent() + mHouseTitleTextPaint.ascent()) / 2));
        
        Cell cnw = northwestCell();
        
        Point pnw = cellOrigin(cnw);
        // Zero or negative, so a partly scrolled top row is drawn cut by the clip.
        int py = pnw.y;

        for (int i = cnw.y; i < cnw.y + bodyRows(); i++)
        {
            if (i == mPressedHousePosition) {
                canvas.drawRect(0, py, mHeaderWidth, py + mRowHeight, mSelectedBackgroundPaint);
            }
            
            // getHouse is not null here because bodyRows never goes past getCount; the width
            // leaves mTitlePadding on both sides.
            CharSequence s = TextUtils.ellipsize(getHouse(i).title(), mHouseTitleTextPaint,
                    mHeaderWidth - (mTitlePadding * 2), TextUtils.TruncateAt.END);
            
            canvas.drawText(s, 0, s.length(), x, py + y, mHouseTitleTextPaint);

            py += mRowHeight;
        }
        canvas.restore();
    }

    /**
     * Fills the body with the background colour, then draws the day-of-month numbers column by
     * column. Booked days get grey text and a shaded cell.
     */
    private void drawBody(Canvas canvas) {
        canvas.save();
        
        int w = getWidth();
        int h = getHeight();
        
        canvas.translate(mHeaderWidth, mHeaderHeight);
        canvas.clipRect(0, 0, w - mHeaderWidth, h - mHeaderHeight);
        canvas.drawColor(BACKGROUND_COLOR);
        // As in drawTop, nothing more is drawn without today.
        if (today() == null) {
            canvas.restore();
            return;
        }
               
        Cell cnw = northwestCell();
        int numRows = bodyRows();
        int numCols = bodyCols();
        
        int y = (int)(((double)mRowHeight / 2) - ((mDayTextPaint.descent() + mDayTextPaint.ascent()) / 2));
        int x = mCellWidth / 2;

        Calendar cal = mWorkCal;
        cal.setTime(today());
        cal.add(Calendar.DATE, cnw.x);

        Point pnw = cellOrigin(cnw);
        int px = pnw.x;
        for (int i = cnw.x; i < cnw.x + numCols; i++)
        {
            // The day-of-month label is the same for every row in a column.
            String s = Integer.toString(cal.get(Calendar.DATE));
            int py = pnw.y;
            for (int j = cnw.y; j < cnw.y + numRows; j++)
            {
                Paint textPaint;
                House house = getHouse(j);
                // Column index i is the day offset from today that House.isBooked takes.
                if (house.isBooked(i)) {
                    textPaint = mBookedDayTextPaint;
                    // A booked day whose previous day is free starts a stay and gets the gradient;
                    // column 0 has no previous day and is drawn solid.
                    boolean canSolidRect = true;
                    if (i > 0) {
                        boolean prevBooked = house.isBooked(i - 1);
                        if (!prevBooked) {
                            canSolidRect = false;
                        }
                    }
                    
                    if (canSolidRect) {
                        canvas.drawRect(px, py, px + mCellWidth, py + mRowHeight, mBookedBackgroundPaint);
                    } else {
                        canvas.save();
                        // The gradient shader lies in cell-local coordinates, hence the translate.
                        canvas.translate(px, py);
                        canvas.drawRect(0, 0, mCellWidth, mRowHeight, mCheckinBackgroundPaint);
                        canvas.restore();
                    }
                }
                else {
                    textPaint = mDayTextPaint;
                }
                
                canvas.drawText(s, px + x, py + y, textPaint);
                py += mRowHeight;
            }
            cal.add(Calendar.DATE, 1);
            px += mCellWidth;
        }
        
        canvas.restore();
        
    }
    
    /**
     * Horizontal row lines are drawn in view coordinates with three passes over the same buffer:
     * black just above each boundary, grey on it under the title column, then light lines across
     * the body. The method then moves into body coordinates and sorts the vertical column edges
     * into ordinary, bold Sunday and blue filter lines.
     */
    private void drawGrid(Canvas canvas) {

        
        canvas.save();
        
        Cell cnw = northwestCell();
        Point pnw = cellOrigin(cnw);
        int numX = bodyCols();
        int numY = bodyRows();
        int sundayOffset = sundayOffset();
        
        Path p = new Path();
        
        // First, draw all the horizontal lines.
        mGridPaint.setStrokeWidth(mThinStroke);
        
        int ai = 0;
        
        int i = 0;
        // y starts at the top visible row's upper edge in view coordinates; edges scrolled above
        // the header are skipped below.
        int y = pnw.y + mHeaderHeight;
        int x = 0;
        // Uses <= so the bottom edge of the last visible row is included.
        for (i = cnw.y; i <= cnw.y + numY; i++)
        {
            // Lines from header top to body top should not be drawn.
            if (y >= mHeaderHeight) {
                if (ai >= mGridCoords.length) {
                    Log.w(LOG_TAG, "Too many lines to draw");
                    break;
                }
                mGridCoords[ai++] = x;
                // One stroke above the boundary, so that with the grey line one stroke lower the
                // pair looks like a bevel.
                mGridCoords[ai++] = y - mThinStroke;
                mGridCoords[ai++] = x + mHeaderWidth - 1;
                mGridCoords[ai++] = y - mThinStroke;
            }
            y += mRowHeight;
        }
        
        mGridPaint.setColor(TITLE_BEVEL_TOP_COLOR);
        canvas.drawLines(mGridCoords, 0, ai, mGridPaint);

        // Moves each line down one stroke for the grey pass.
        for (i = 0; i < ai; i += 4) {
            mGridCoords[i + 1] += mThinStroke;
            mGridCoords[i + 3] += mThinStroke;
        }
        
        mGridPaint.setColor(TITLE_BEVEL_BOTTOM_COLOR);
        canvas.drawLines(mGridCoords, 0, ai, mGridPaint);
        
        int w = getWidth();
        
        // Keeps the shifted y values and stretches each line from the title column to the right
        // edge of the view.
        for (i = 0; i < ai; i += 4) {
            mGridCoords[i] = mHeaderWidth;
            mGridCoords[i + 2] = w;
        }
        
        mGridPaint.setColor(LINE_COLOR);
        canvas.drawLines(mGridCoords, 0, ai, mGridPaint);
        
        
        // Vertical lines are placed in body coordinates from here on, without a clip.
        canvas.translate(mHeaderWidth, mHeaderHeight);
        
        ai = 0;
        int bi = 0;
        int blui = 0;
        
        y = pnw.y;
        int bottom = pnw.y + (mRowHeight * numY);
        
        // Lines start at the body top even when the top row is partly hidden.
        y = Math.max(y, 0);
        
        // Blue lines start one row higher, so they reach into the weekday row of the header.
        int blueTop = y - mRowHeight;
        
        x = pnw.x;
        for (i = cnw.x; i < cnw.x + numX; i++)
        {
            // Edges left of the body would fall under the title column and are skipped.
            if (x >= 0) {
                // The left edge of check-in and the left edge of the day after check-out bound the
                // range; a blue line replaces any ordinary or bold line there.
                if (hasDateFilter() && (i == mCheckinOffset || i == mCheckoutOffset + 1)) {
                    if (blui >= mBlueGridCoords.length) {
                        Log.w(LOG_TAG, "Too many lines to draw");
                    } else {
                        mBlueGridCoords[blui++] = x;
                        mBlueGridCoords[blui++] = blueTop;
                        mBlueGridCoords[blui++] = x;
                        mBlueGridCoords[blui++] = bottom;
                    }
                    
                } else {
                    // The left edge of each Sunday column is bold to split weeks; with no today
                    // sundayOffset is -1 and never matches.
                    if (i % 7 == sundayOffset)
                    {
                        if (bi >= mBoldGridCoords.length) {
                            Log.w(LOG_TAG, "Too many lines to draw");
                        } else {
                            mBoldGridCoords[bi++] = x;
                            mBoldGridCoords[bi++] = y;
                            mBoldGridCoords[bi++] = x;
                            mBoldGridCoords[bi++] = bottom;
                        }
                    }
                    else
                    {
                        if (ai >= mGridCoords.length) {
                            Log.w(LOG_TAG, "Too many lines to draw");
                        } else {
                            mGridCoords[ai++] = x;
                            mGridCoords[ai++] = y;
                            mGridCoords[ai++] = x;
                            mGridCoords[ai++] = bottom;
                        }
                    }
                }
            }
            x += mCellWidth;
        }

        // Order matters here because each later set is painted over the earlier ones.
        if (ai > 0) {
            // First draw all the solid lines
            mGridPaint.setStrokeWidth(mThinStroke);
            mGridPaint.setColor(LINE_COLOR);
            canvas.drawLines(mGridCoords, 0, ai, mGridPaint);
            
        }
        
        if (bi > 0) {
            // Now all the bold lines
            mGridPaint.setStrokeWidth(mThickStroke);
            mGridPaint.setColor(BOLD_LINE_COLOR);
            canvas.drawLines(mBoldGridCoords, 0, bi, mGridPaint);

        }

        if (blui > 0) {
            // Last, all the blue lines
            mGridPaint.setStrokeWidth(mThickStroke);
            mGridPaint.setColor(ON_LINE_COLOR);
            canvas.drawLines(mBlueGridCoords, 0, blui, mGridPaint);
        }
        
        canvas.restore();
    }
    
    @Override
    protected int computeHorizontalScrollExtent() {
        // Scrollbars measure in body pixels: the extent is the visible body, the offset is
        // mContentOffset and the range is extent plus mMaxOffset, so the thumb reaches the end
        // exactly at the limit.
        return availBodyWidth();
    }
    
    @Override
    protected int computeHorizontalScrollOffset() {
        return mContentOffset.x;
    }
    
    @Override
    protected int computeHorizontalScrollRange() {
        return availBodyWidth() + mMaxOffset.x;
    }
    
    @Override
    protected int computeVerticalScrollExtent() {
        return availBodyHeight();
    }
    
    @Override
    protected int computeVerticalScrollOffset() {
        return mContentOffset.y;
    }
    
    @Override
    protected int computeVerticalScrollRange() {
        return availBodyHeight() + mMaxOffset.y;
    }
    
    /**
     * Serves as the scroll step: it takes the wanted offset, clamps it and applies it. It is
     * synchronized with reload and the gesture handlers, which write mNextOffset.
     */
    @Override
    protected synchronized void onLayout(boolean wasChanged, int left, int top, int right, int bottom) {
        if (Log.v()) {
            Log.v(LOG_TAG, "onLayout");
        }
        
        super.onLayout(wasChanged, left, top, right, bottom);
        // While a fling is running, its current position becomes the wanted offset.
        if (mScroller.computeScrollOffset())
        {
            mNextOffset.x = mScroller.getCurrX();
            mNextOffset.y = mScroller.getCurrY();
        }

        // Each clamp also stops the fling, so it ends at the edge and does not keep pushing past
        // it.
        if (mNextOffset.x < 0)
        {
            if (Log.v()) {
                Log.v(LOG_TAG, "forceFinished - x too small " + mNextOffset.x);
            }
            mNextOffset.x = 0;
            mScroller.forceFinished(true);
        }
        
        if (mNextOffset.x > mMaxOffset.x)
        {
            if (Log.v()) {
                Log.v(LOG_TAG, "forceFinished - x too big " + mNextOffset.x);
            }
            mNextOffset.x = mMaxOffset.x;
            mScroller.forceFinished(true);
        }
        
        if (mNextOffset.y < 0)
        {
            if (Log.v()) {
                Log.v(LOG_TAG, "forceFinished - y too small " + mNextOffset.y);    
            }
            mNextOffset.y = 0;
            mScroller.forceFinished(true);
        }
        
        if (mNextOffset.y > mMaxOffset.y)
        {
            if (Log.v()) {
                Log.v(LOG_TAG, "forceFinished - y too big " + mNextOffset.y);
            }
            mNextOffset.y = mMaxOffset.y;
            mScroller.forceFinished(true);
        }
            
        // Redraws only when the offset really changes.
        if ((mContentOffset.x != mNextOffset.x) || (mContentOffset.y != mNextOffset.y))
        {
            if (Log.v()) {
                Log.v(LOG_TAG, "invalidate");
            }
            invalidate();
            mContentOffset.x = mNextOffset.x;
            mContentOffset.y = mNextOffset.y;
        }

        // Re-enters onLayout through the message queue until the fling ends, moving one step per
        // pass.
        if (!mScroller.isFinished())
        {
            post(new Runnable() {

                public void run() {
                    awakenScrollBars(0, false);
                    requestLayout();
                }
            });
        }
    }
    
    private void endHousePressDelayed() {
        // End the press after the tap timeout
        mHandler.removeMessages(MESSAGE_END_PRESS);
        mHandler.sendEmptyMessageDelayed(MESSAGE_END_PRESS, END_PRESS_TIMEOUT);
    }

    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event goes to both the normal dispatch and the gesture detector; the result is
        // true when either one handled it.
        boolean ret = super.dispatchTouchEvent(ev);
        ret |= mGesture.onTouchEvent(ev);
        return ret;
    }
    
    private void onHousePress(int position) {
        if (Log.d()) {
            Log.d(LOG_TAG, "Press on house in row " + position);
        }
        
        // Cancels a pending clear so a new press is not cleared by an older timer.
        mHandler.removeMessages(MESSAGE_END_PRESS);
        if (position != mPressedHousePosition) {
            // A position past the last row clears the highlight.
            if (position < getCount()) {
                mPressedHousePosition = position; 
                invalidate();
            } else {
                endHousePress();
            }
        }
    }
    
    private void endHousePress() {
        mHandler.removeMessages(MESSAGE_END_PRESS);
        // Redraws only when a row was actually highlighted.
        if (mPressedHousePosition >= 0) {
            mPressedHousePosition = -1;
            invalidate();
        }
    }
    
    private void onHouseClick(int position) {
        if (Log.d()) {
            Log.d(LOG_TAG, "Click on house in row " + position);
        }
        // The highlight is cleared before the listener runs; a position with no house is logged
        // and not reported.
        endHousePress();
        House h = getHouse(position);
        
        if (h == null) {
            Log.e(LOG_TAG, "Click on bad house position " + position); 
        } else if (mListener != null) {
            mListener.onHouseClick(h.id);
        }
    }
    
    private void onDateClick() {
        if (Log.d()) {
            Log.d(LOG_TAG, "Click on date");
        }
        endHousePress();
    }
    
    /**
     * Created without a looper argument, so it uses the looper of the thread that builds the view.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case MESSAGE_END_PRESS:
                    endHousePress();
                    break;
            }
        }
    };

    private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
        
        // Highlights the title row under the finger while the detector is still deciding between a
        // tap and a scroll.
        @Override
        public void onShowPress(MotionEvent e) {
            if (Log.v()) {
                Log.v(LOG_TAG, "gesture: onShowPress");
            }
            int pos = getRowPosition(e);
            if (pos >= 0) {
                if (isHeaderCol(e)) {
                    onHousePress(pos);
                }
            }
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (Log.v()) {
                Log.v(LOG_TAG, "gesture: onLongPress");
            }
        }

        // A double tap on a title counts as a click; it returns true only in that case.
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (Log.v()) {
                Log.v(LOG_TAG, "gesture: onDoubleTap");
            }
            boolean ret = false;
            int pos = getRowPosition(e);
            if (pos >= 0) {
                if (isHeaderCol(e)) {
                    onHouseClick(pos);
                    ret = true;
                }
            }
            return ret;
        }

        // Highlights the tapped title row and schedules its clear after the tap timeout. A tap
        // anywhere else clears the highlight. It returns false.
        public boolean onSingleTapUp(MotionEvent e) {
            if (Log.v()) {
                Log.v(LOG_TAG, "gesture: onSingleTapUp");
            }
            int pos = getRowPosition(e);
            if (pos >= 0) {
                if (isHeaderCol(e)) {
                    onHousePress(pos);
                    endHousePressDelayed();
                } else {
                    endHousePress();
                }
            } else {
                endHousePress();
            }
            return false;
        }
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (Log.v()) {
                Log.v(LOG_TAG, "gesture: onSingleTapConfirmed x/y=" + e.getX() + "/" + e.getY());
            }
            int pos = getRowPosition(e);
            if (pos >= 0) {
                if (isHeaderCol(e)) {
                    onHouseClick(pos);
                } else {
                    onDateClick();
                }
            }
            return true;
        }
        
        // Any new touch stops a running fling; returning true lets the detector get the rest of
        // the gesture.
        public boolean onDown(MotionEvent e) 
        {
            if (Log.v()) {
                Log.v(LOG_TAG, "gesture: onDown");
            }
            mScroller.forceFinished(true);
            return true;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
        {
            if (Log.v()) {
                Log.v(LOG_TAG, "gesture: onFling");
            }
            
            endHousePress();
            synchronized (DateboardView.this) {
                if (mScroller.isFinished()) {
                    // Picks the faster axis as the lock for this fling.
                    mHorizontalScroll = Math.abs(velocityX) > Math.abs(velocityY);
                }
    
                int dx = 0;
                int dy = 0;
                if (mHorizontalScroll) {
                    // Negated because the content offset moves against the finger; the fling is
                    // bounded to 0..mMaxOffset, and onLayout then steps it.
                    dx = (int)-velocityX;
                } else {
                    dy = (int)-velocityY;
                }
                
                mScroller.fling(mNextOffset.x, mNextOffset.y, dx, dy, 0, mMaxOffset.x, 0, mMaxOffset.y);
            }
            awakenScrollBars(0, false);
            requestLayout();
            return true;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float x, float y) 
        {
            if (Log.v()) {
                Log.v(LOG_TAG, "gesture: onScroll");
            }
            
            endHousePress();
            synchronized (DateboardView.this) {
                if (mScroller.isFinished()) {
                    // The axis with the larger first movement wins.
                    mHorizontalScroll = Math.abs(x) > Math.abs(y);
                }
    
                if (mHorizontalScroll) {
                    // The detector's distance is the previous position minus the current one, so
                    // adding it makes the content follow the finger; onLayout clamps the total.
                    mNextOffset.x += (int) x;
                } else {
                    mNextOffset.y += (int) y;
                }
            }
            awakenScrollBars(0, false);
            requestLayout();
            return true;
        }



        // Converts a touch y below the header into a row index on top of the top visible row; it
        // returns -1 in the header or below the last house. With a 80px header, 40px rows and y
        // 170, that is row 2.
        private int getRowPosition(MotionEvent e) {
            int ret = -1;
            if (e.getY() > mHeaderHeight) {
                int row = (int)((e.getY() - mHeaderHeight) / mRowHeight);
                if (row >= 0) {
                    Cell cnw = northwestCell();
                    int rowPosition = row + cnw.y;
                    if (rowPosition < getCount()) {
                        ret = rowPosition;
                    }
                }
            }
            return ret;
        }

        private boolean isHeaderCol(MotionEvent e) {
            // True only inside the left title column.
            return e.getX() < mHeaderWidth;
        }
    };

    // Scroll offsets kept across instance state save and restore.
    static class SavedState extends BaseSavedState {
        /**
         * Pixel scroll offsets, written and read in the same order.
         */
        int offsetX = 0;
        int offsetY = 0;
        
        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Implement Parcelable
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * Implement Parcelable
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Superclass state first, then x and y, matching the order read in the Parcel
            // constructor.
            super.writeToParcel(out, flags);

            out.writeInt(offsetX);
            out.writeInt(offsetY);
        }

        private SavedState(Parcel in) {
            super(in);

            offsetX = in.readInt();
            offsetY = in.readInt();
        }
    };
    
    @Override
    public Parcelable onSaveInstanceState() {
        if (Log.v()) {
            Log.v(LOG_TAG, "onSaveInstanceState");
        }
        
        // Stores the current drawn offset, not a pending fling target.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        if (mContentOffset != null) {
            ss.offsetX = mContentOffset.x;
            ss.offsetY = mContentOffset.y;
        }
        return ss;
    }
    
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (Log.v()) {
            Log.v(LOG_TAG, "onRestoreInstanceState");
        }
        
        // State that is not a SavedState goes to the superclass unchanged.
        if (!(state instanceof DateboardView.SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());

        // Both points get the saved offset, so the next onLayout keeps it; it is clamped there
        // against the current limits.
        mContentOffset = new Point(ss.offsetX, ss.offsetY);
        mNextOffset = new Point(ss.offsetX, ss.offsetY);
    }

    /**
     * Column (day offset from today) and row (house position) of one board cell.
     */
    private class Cell {
        int x;
        int y;
        
        Cell() {
            this(0, 0);
        }

        Cell(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }  
}
