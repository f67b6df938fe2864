package com.fenbelio.adwell.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.fenbelio.adwell.R;
import com.fenbelio.adwell.model.CalendarHelper;
import com.fenbelio.adwell.model.House;
import com.fenbelio.adwell.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Draws a fixed 12-month availability grid, 2 or 3 months per row, starting with the month the
 * view was created in (GMT).
 */
public class HouseCalendarView extends View {
	private static final String LOG_TAG = "HouseCalendarView";

	private static final int NUM_MONTHS = 12;
	private static final int DAYS_PER_WEEK = 7;
	private static final int WEEKS_PER_MONTH = 6;

	private static final float TITLE_HEIGHT_RATIO = 1.5f;
	private static final float CELL_ASPECT_RATIO = 1.33f;
	private static final float DOW_HEIGHT_RATIO = 1.0f;

	private static final int MIN_CAL_WIDTH_DIP = 200;
	
	private static final int BACKGROUND_COLOR = 0xFFFFFFFF;
	private static final int TEXT_COLOR = Color.parseColor("#333333");
	private static final int LINE_COLOR = Color.parseColor("#AAAAAA");
	private static final int PAST_TEXT_COLOR = Color.parseColor("#DDDDDD");
	private static final int BOOKED_TEXT_COLOR = Color.parseColor("#AAAAAA");
	private static final int BOOKED_BACKGROUND_COLOR = Color.parseColor("#DDDDDD");

	// Configurable dimensions
	private int mMinCalWidth;
	private int mMonthSpacing;
	private float mMonthAspectRatio;
	private int mLineHeight;

	// Dimensions to use in drawing
	private int mNumCols;
	private int mNumRows;
	private int mMonthWidth;
	private int mMonthHeight;
	private int mCellWidth;
	private int mCellHeight;
	private int mTitleHeight;

	/**
	 * Width/height pair. For the grid it holds columns/rows.
	 */
	private class Dim {
		int width;
		int height;

		Dim() {
			this(0, 0);
		}

		Dim(int width, int height) {
			this.width = width;
			this.height = height;
		}

		Dim(Dim other) {
			this.width = other.width;
			this.height = other.height;
		}
		
		public String toString() {
			return "(" + width + "," + height + ")";
		}
	}

	// Text header names
	private final String[] mMonthNames = new String[NUM_MONTHS];
	private final String[] mDayNames = new String[] {"S", "M", "T", "W", "T", "F", "S"};

	// Day status info reflects availability for the house being displayed 
	private class Day {
		boolean past = false;
		boolean booked = false;
		int dayOfMonth;
		Day(int dayOfMonth) {this.dayOfMonth = dayOfMonth;}
	}

	// We track 12 months, where each month can have up to 6 rows (weeks), each of which has 7 columns (days of the week)
	// If a day is null, then it's an invalid day
	private final Day[][][] mDays = new Day[NUM_MONTHS][WEEKS_PER_MONTH][DAYS_PER_WEEK];

	/**
	 * Only the first mNumMonths months are laid out and drawn; mDays always holds all 12.
	 */
	private int mNumMonths = NUM_MONTHS;
	
	private TextPaint mTitleTextPaint;
	private TextPaint mHeaderTextPaint;
	private TextPaint mDayTextPaint;
	private TextPaint mPastDayTextPaint;
	private TextPaint mBookedDayTextPaint;
	private Paint mLinePaint;
	
	private Calendar mFirstDay;
	
	public HouseCalendarView(Context context) {
		super(context);
		init(context);
	}

	public HouseCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		initDimensions(context);
		initData();
		initDrawing(context);
	}
	
	private void initDimensions(Context context) {
		Resources res = context.getResources();
		DisplayMetrics displayMetrics = res.getDisplayMetrics();
		mMinCalWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_CAL_WIDTH_DIP, displayMetrics);
		mMonthSpacing = res.getDimensionPixelSize(R.dimen.house_calendar_month_spacing);
		
		// Month width / height: 7 cells wide, title + day-of-week header + 6 weeks tall
		mMonthAspectRatio = 1.0952941f;
		
		mLineHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
	}
	
	private void initData() {
		DateFormat monthNameFormat = new SimpleDateFormat("MMMM yyyy");
		monthNameFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		// Days are compared at midnight GMT, so only earlier dates count as past and today does
		// not.
		Calendar today = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		today.set(Calendar.HOUR_OF_DAY, 0); // Zero out time to simplify "past" comparison below
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		Calendar cal = (Calendar)today.clone(); // Using today's date gives us current year
		cal.set(Calendar.DATE, 1); // Set to first day of current month (year is still correct)

		// Anchor for mapping house day indices onto the grid in setHouse.
		mFirstDay = (Calendar)cal.clone();
		
		/*
		 *  Initialize calendar from "today" thru one year from now
		 *  Calendar will stay fixed the whole time, regardless of what house we display, and what the
		 *  current date is   
		 */
		for (int iMonth = 0; iMonth < NUM_MONTHS; ++iMonth) {
			// Captured before filling, so the loop can tell when cal has run into the next month.
			int curMonth = cal.get(Calendar.MONTH);
			// Get month name
			mMonthNames[iMonth] = monthNameFormat.format(cal.getTime());

			// Make sure this is initialized to match the initialization of day-of-week below
			int iWeek = 0;
			// DAY_OF_WEEK is 1 for Sunday, matching mDayNames. A month starting on Wednesday (4)
			// begins in column 3, and columns 0-2 stay null.
			int iDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1; // Convert 1-based day to 0 based, and skip unfilled days
			for (int unfilled = 0; unfilled < iDayOfWeek; ++unfilled) {
				mDays[iMonth][iWeek][unfilled] = null;
			}
			// Fills all 6x7 cells. cal only advances inside the month, so it ends on the 1st of
			// the next month, which is where the next iteration starts.
			while (iWeek < WEEKS_PER_MONTH) {
				if (cal.get(Calendar.MONTH) == curMonth) {
					Day d = new Day(cal.get(Calendar.DAY_OF_MONTH));
					d.past = cal.before(today);
					mDays[iMonth][iWeek][iDayOfWeek] = d;
					cal.add(Calendar.DATE, 1);
				} else {
					mDays[iMonth][iWeek][iDayOfWeek] = null;
				}
				if (iDayOfWeek == DAYS_PER_WEEK - 1) {
					iDayOfWeek = 0; // Roll over to first day of the week
					++iWeek; // And onto the next row/week
				} else {
					++iDayOfWeek;
				}
			}
		}
	}
	
	private void initDrawing(Context context) {
		Resources res = context.getResources();
		
		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);

		// Initialize text size based on dimension
		mTitleTextPaint = new TextPaint(textPaint);
		mTitleTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.house_calendar_title_text_size));
		mTitleTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mTitleTextPaint.setColor(TEXT_COLOR);

		mHeaderTextPaint = new TextPaint(textPaint);
		mHeaderTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.house_calendar_header_text_size));
		mHeaderTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mHeaderTextPaint.setColor(TEXT_COLOR);

		mDayTextPaint = new TextPaint(textPaint);
		mDayTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.house_calendar_day_text_size));
		mDayTextPaint.setColor(TEXT_COLOR);

		mBookedDayTextPaint = new TextPaint(mDayTextPaint);
		mBookedDayTextPaint.setColor(BOOKED_TEXT_COLOR);

		mPastDayTextPaint = new TextPaint(mDayTextPaint);
		mPastDayTextPaint.setColor(PAST_TEXT_COLOR);
		
		mLinePaint = new Paint();
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setColor(LINE_COLOR);
		mLinePaint.setStrokeWidth(mLineHeight);
	}
	
	public void setNumMonths(int num) {
		// 0 through 12 are accepted.
		if (num < 0 || num > NUM_MONTHS) {
			throw new IllegalArgumentException("Invlalid number of months");
		}
		mNumMonths = num;
		// onSizeChanged doesn't fire when the size stays, so the grid is worked out here too.
		calcDimensions(getWidth() - getPaddingLeft() - getPaddingRight());
		invalidate();
		requestLayout();
	}
	
	public void setHouse(House house) {
		// Without calendar data, booked flags from a previous house are cleared.
		if (house == null || house.getToday() == null || !house.hasCalendarData()) {
			if (Log.d()) {
				Log.d(LOG_TAG, "No calendar data for house");
			}
			for (Day[][] month : mDays) {
				for (Day[] week : month) {
					for (Day day : week) {
						if (day != null) {
							day.booked = false;
						}
					}
				}
			}
		} else {
			int dayOffset = CalendarHelper.calcOffset(mFirstDay.getTime(), house.getToday());
			// Non-null days are visited in date order, so each gets the next consecutive index.
			// Indices below zero are never passed to isBooked and count as not booked.
			int houseDayOffset = -dayOffset;
			for (int iMonth = 0; iMonth < NUM_MONTHS; ++iMonth) {
				for (int iWeek = 0; iWeek < WEEKS_PER_MONTH; ++iWeek) {
					for (int iDay = 0; iDay < DAYS_PER_WEEK; ++iDay) {
						Day day = mDays[iMonth][iWeek][iDay];
						if (day != null) {
							day.booked = (houseDayOffset >= 0) && house.isBooked(houseDayOffset);
							++houseDayOffset;
						}
					}
				}
			}
		}
		// Force a redraw
		invalidate();
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (Log.v()) {
			Log.v(LOG_TAG, "onMeasure");
		}

		// Decide who much space we need based on availability of monthly/rows/cols for calendar
		int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();

		// Get how much space parent has given us
		int w = resolveSize(minw, widthMeasureSpec);
		// Keep only the size bits of the resolved value.
		w = View.MeasureSpec.getSize(w);
		
		// Calculate starting point for rows/columns of calendars
		int startingPointW = getPaddingLeft() + getPaddingRight();
		int availableW = w - startingPointW;

		// Calculate grid size (cols and rows)
		Dim gridDimensions = calcGridDimensions(availableW);
		
		// Calculate how much height we need for one month
		Dim monthDimensions = calcMonthDimensions(availableW, gridDimensions.width, mMonthSpacing);
		// E.g. 12 months in 3 columns gives 4 rows: 4 month heights plus 3 spacings.
		int totalH = monthDimensions.height * gridDimensions.height;
		int totalHBorders = (gridDimensions.height - 1) * mMonthSpacing;
		int adjustedH = totalH + totalHBorders;

		// Decide how much height we need including our borders
		int minh = getPaddingTop() + adjustedH + getPaddingBottom();

		// Get how much height the parent wants us to have
		int h = resolveSize(minh, heightMeasureSpec);

		setMeasuredDimension(w, h);
	}
	
	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		if (Log.v()) {
			Log.v(LOG_TAG, "onSizeChanged w/h = " + width + "/" + height);
		}

		super.onSizeChanged(width, height, oldw, oldh);
		// Uses the same calculations as onMeasure on the content width, so drawing matches the
		// measured height.
		calcDimensions(width - getPaddingLeft() - getPaddingRight());
	}
	
	/*
	 * Initialize drawing dimensions
	 */
	private void calcDimensions(int width) {
		Dim gridDim = calcGridDimensions(width);
		mNumCols = gridDim.width;
		mNumRows = gridDim.height;
		
		Dim monthDim = calcMonthDimensions(width, mNumCols, mMonthSpacing);
		mMonthWidth = monthDim.width;
		mMonthHeight = monthDim.height;

		// Initialize cell dimensions
		mCellWidth = mMonthWidth / DAYS_PER_WEEK;
		// E.g. a month 200 wide gives cells 28 wide and 21 tall.
		mCellHeight = (int)(mCellWidth / CELL_ASPECT_RATIO);
	
		mTitleHeight = (int)(mCellHeight * TITLE_HEIGHT_RATIO);
	}

	/*
	 * Initialize grid dimensions (number of rows and columns)
	 */
	private Dim calcGridDimensions(int width) {
		Dim dim = new Dim();
		// Three columns only if the width exceeds three times the 200dp minimum. Otherwise two.
		if (width > (mMinCalWidth * 3)) {
			dim.width = 3;
		} else {
			dim.width = 2;
		}
		// Rounded up: 12 months gives 4 rows at 3 columns or 6 rows at 2, and 5 months 3 rows at 2.
		dim.height = (mNumMonths + dim.width - 1) / dim.width;
		return dim;
	}

	/*
	 * Calculate month dimensions based on calculated grid and allocated width
	 */
	private Dim calcMonthDimensions(int width, int gridCols, int monthSpacing) {
		Dim dim = new Dim();
		// E.g. width 620, 3 columns, spacing 10: (620 - 20) / 3 = 200.
		dim.width = (width - (gridCols - 1) * monthSpacing) / gridCols;
		dim.height =  (int)(dim.width / mMonthAspectRatio);
		return dim;
	}
	
	private static Point getCenteredTextPos(int width, int height, TextPaint textPaint) {
		// Fine-tune height of text so it doesn't jump around
		float textHeight = textPaint.descent() + textPaint.ascent();
		return new Point(width / 2, (int)(height / 2.0 - textHeight / 2.0));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (Log.v()) {
			Log.v(LOG_TAG, "onDraw");
		}
		
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());

		// Pre-calculate where each text will be drawn
		Point titleTextPos = getCenteredTextPos(mMonthWidth, mTitleHeight, mTitleTextPaint);
		Point headerTextPos = getCenteredTextPos(mCellWidth, mCellHeight, mHeaderTextPaint);
		Point dayTextPos = getCenteredTextPos(mCellWidth, mCellHeight, mDayTextPaint);

		int iMonth = 0;
		Path linePath = new Path();
		for (int r = 0; r < mNumRows; ++r) {
			// monthTop is the top coordinate of the drawing area for the month
			int monthTop = (mMonthHeight * r) + (mMonthSpacing * r);
			for (int c = 0; c < mNumCols && iMonth < mNumMonths; ++c, ++iMonth) {
				// monthLeft is the left coordinate of the drawing area for the month
				int monthLeft = (mMonthWidth * c) + (mMonthSpacing * c);
				canvas.save();
				canvas.translate(monthLeft, monthTop);

				// Clip to month area and fill background white
				canvas.clipRect(0, 0, mMonthWidth, mMonthHeight);
				canvas.drawColor(BACKGROUND_COLOR);

				// Draw title
				canvas.save();
				canvas.clipRect(0, 0, mMonthWidth, mTitleHeight);
				canvas.drawText(mMonthNames[iMonth], titleTextPos.x, titleTextPos.y, mTitleTextPaint);
				canvas.restore();

				// Draw line below title
				linePath.reset();
				linePath.moveTo(0, mTitleHeight);
				linePath.lineTo(mMonthWidth, mTitleHeight);
				canvas.drawPath(linePath, mLinePaint);

				// Draw day headers
				for (int i = 0; i < DAYS_PER_WEEK; ++i) {
					canvas.save();
					canvas.translate(mCellWidth * i, mTitleHeight);
					canvas.clipRect(0, 0, mCellWidth, mCellHeight);
					canvas.drawText(mDayNames[i], headerTextPos.x, headerTextPos.y, mHeaderTextPaint);
					canvas.restore();
				}

				// Draw days
				for (int iWeek = 0; iWeek < WEEKS_PER_MONTH; ++iWeek) {
					// The +1 skips the day-of-week header row below the title.
					int yOffset = mTitleHeight + (mCellHeight * (iWeek + 1));
					for (int iDayOfWeek = 0; iDayOfWeek < DAYS_PER_WEEK; ++iDayOfWeek) {
						Day d = mDays[iMonth][iWeek][iDayOfWeek];
						if (d != null) {
							canvas.save();
							canvas.translate(mCellWidth * iDayOfWeek, yOffset);
							canvas.clipRect(0, 0, mCellWidth, mCellHeight);
							TextPaint textPaint;
							// Past days are never shown as booked.
							if (d.past) {
								textPaint = mPastDayTextPaint;
							} else if (d.booked) {
								textPaint = mBookedDayTextPaint;
								canvas.drawColor(BOOKED_BACKGROUND_COLOR);
							} else {
								textPaint = mDayTextPaint;
							}
							canvas.drawText(Integer.toString(d.dayOfMonth), dayTextPos.x, dayTextPos.y, textPaint);
							canvas.restore();
						}
					}
				}
				canvas.restore();
			}
		}
		canvas.restore();
	}
}
