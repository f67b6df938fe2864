/*
 * Decides whether a House matches the user's search choices, and encodes the same choices as a URL
 * query. Beds, baths and price are optional {min, max} pairs, where null means no filter.
 * Amenities are a bit mask keyed by name, and dates are a checkin/checkout pair turned into day
 * offsets from the area's today. apply runs the range, amenity and date tests in order and stops
 * at the first failure, while getQueryString appends beds, baths, price, amens and when parameters
 * for whichever are set. The copy constructor yields a filter whose later changes do not reach the
 * original.
 */
package com.fenbelio.adwell.model;

import android.net.Uri;
import android.text.TextUtils;

import com.fenbelio.adwell.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class HouseFilter {
    private static final String LOG_TAG = "HouseFilter";
    /**
     * Returned by the min/max getters when that range is unset.
     */
    private static final int FILTER_NONE = -1;


    /**
     * Each range is either null or a two-entry {min, max} array copied from the caller.
     */
    private int[] mBedRange = null;
    private int[] mBathRange = null;
    private int[] mPriceRange = null;
    private final AmensFilter mAmensFilter;
    private final DateFilter mDateFilter;

    public HouseFilter(Area area) {
        // The area's amenity names and today date fix the bit layout and the day offsets for this
        // filter's whole lifetime.
        mAmensFilter = new AmensFilter(area.amens);
        mDateFilter = new DateFilter(area.today);
    }

    public HouseFilter(HouseFilter other) {

        if (other.mBedRange != null) {
            mBedRange = Arrays.copyOf(other.mBedRange, other.mBedRange.length);
        }
        if (other.mBathRange != null) {
            mBathRange = Arrays.copyOf(other.mBathRange, other.mBathRange.length);
        }
        if (other.mPriceRange != null) {
            mPriceRange = Arrays.copyOf(other.mPriceRange, other.mPriceRange.length);
        }
        // The amenity copy shares the name array and the bit map, which are never changed after
        // the first constructor; the mask itself is copied.
        mAmensFilter = new AmensFilter(other.mAmensFilter);
        mDateFilter = new DateFilter(other.mDateFilter);
    }

    public void setAmenFilter(String amenName, boolean value) {
        mAmensFilter.set(amenName, value);
    }

    public boolean getAmenFilter(String amenName) {
        return mAmensFilter.get(amenName);
    }

    public void setDateFilter(Date checkin, Date checkout) {
        mDateFilter.set(checkin, checkout);
    }

    public void clearDateFilter() {
        mDateFilter.clear();
    }

    public Date getCheckin() {
        return mDateFilter.getCheckin();
    }

    public Date getCheckout() {
        return mDateFilter.getCheckout();
    }

    public boolean apply(House house) {
        // The date test runs last; getCalendar may build the house's byte calendar on its first
        // call.
        return house != null &&
                applyMinMax(mBedRange, house.beds) &&
                applyMinMax(mBathRange, house.baths) &&
                applyMinMax(mPriceRange, house.price) &&
                mAmensFilter.apply(house.amensInt) &&
                mDateFilter.apply(house.getCalendar());
    }

    public String getQueryString() {
        Uri.Builder queryBuilder = new Uri.Builder();
        if (hasBedFilter()) {
            // Example: a bed range {1, 3} appends beds=1-3.
            queryBuilder.appendQueryParameter("beds", minMaxString(mBedRange));
        }
        if (hasBathFilter()) {
            queryBuilder.appendQueryParameter("baths", minMaxString(mBathRange));
        }
        if (hasPriceFilter()) {
            queryBuilder.appendQueryParameter("price", minMaxString(mPriceRange));
        }

        mAmensFilter.appendQueryString(queryBuilder);
        mDateFilter.appendQueryString(queryBuilder);

        return queryBuilder.build().getEncodedQuery();
    }

    public boolean hasBedFilter() {
        return validFilter(mBedRange);
    }

    public boolean hasBathFilter() {
        return validFilter(mBathRange);
    }

    public boolean hasPriceFilter() {
        return validFilter(mPriceRange);
    }

    public void setBedFilter(int[] bedRange) {
        // Anything other than a two-entry array, including null, clears the filter instead of
        // being stored; the copy keeps later changes to the caller's array out.
        if (validFilter(bedRange)) {
            mBedRange = Arrays.copyOf(bedRange, 2);
        } else {
            clearBedFilter();
        }
    }

    public void setBathFilter(int[] bathRange) {
        if (validFilter(bathRange)) {
            mBathRange = Arrays.copyOf(bathRange, 2);
        } else {
            clearBathFilter();
        }
    }

    public void setPriceFilter(int[] priceRange) {
        if (validFilter(priceRange)) {
            mPriceRange = Arrays.copyOf(priceRange, 2);
        } else {
            clearPriceFilter();
        }
    }

    public void clearBedFilter() {
        mBedRange = null;
    }

    public void clearBathFilter() {
        mBathRange = null;
    }

    public void clearPriceFilter() {
        mPriceRange = null;
    }

    public int minBeds() {
        // Returns -1 when no bed range is set; the other min/max getters follow the same rule.
        return hasBedFilter() ? mBedRange[0] : FILTER_NONE;
    }

    public int maxBeds() {
        return hasBedFilter() ? mBedRange[1] : FILTER_NONE;
    }

    public int minBaths() {
        return hasBathFilter() ? mBathRange[0] : FILTER_NONE;
    }

    public int maxBaths() {
        return hasBathFilter() ? mBathRange[1] : FILTER_NONE;
    }

    public int minPrice() {
        return hasPriceFilter() ? mPriceRange[0] : FILTER_NONE;
    }

    public int maxPrice() {
        return hasPriceFilter() ? mPriceRange[1] : FILTER_NONE;
    }

    private static boolean validFilter(int[] filter) {
        return filter != null && filter.length == 2;
    }

    private static String minMaxString(int[] filter) {
        return validFilter(filter) ? Integer.toString(filter[0]) + "-" + Integer.toString(filter[1])
                : null;
    }

    /**
     * Equal bounds demand an exact match, so {2, 2} accepts only 2 and {0, 0} only 0. Otherwise a
     * positive min is inclusive, and a max of 0 means no upper bound. With a positive max, a value
     * of 0 always fails, and the max is exclusive when min is 0 but inclusive otherwise: {0, 3}
     * rejects 3 and accepts 2, while {1, 3} accepts 3 and rejects 4.
     */
    private static boolean applyMinMax(int[] minMax, int value) {
        boolean fitsMinMax = true;
        if (validFilter(minMax)) {
            if (minMax[0] == minMax[1]) {
                fitsMinMax = value == minMax[0];
            } else if (minMax[0] > 0 && value < minMax[0]) {
                fitsMinMax = false;
            } else if (minMax[1] > 0) {
                if (value == 0) {
                    fitsMinMax = false;
                } else if (minMax[0] == 0 ? value >= minMax[1] : value > minMax[1]) {
                    fitsMinMax = false;
                }
            }
        }
        return fitsMinMax;
    }

    private static boolean applyMinMax(int[] minMax, float value) {
        // Same rules as the int version, applied to fractional bath counts: {2, 3} accepts 2.5,
        // while {2, 2} rejects it because equality is exact.
        boolean fitsMinMax = true;
        if (validFilter(minMax)) {
            if (minMax[0] == minMax[1]) {
                fitsMinMax = value == minMax[0];
            } else if (minMax[0] > 0 && value < minMax[0]) {
                fitsMinMax = false;
            } else if (minMax[1] > 0) {
                if (value == 0) {
                    fitsMinMax = false;
                } else if (minMax[0] == 0 ? value >= minMax[1] : value > minMax[1]) {
                    fitsMinMax = false;
                }
            }
        }
        return fitsMinMax;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = true;
        if (this == o) {
            isEqual = true;
        } else if (!(o instanceof HouseFilter)) {
            isEqual = false;
        } else {
            HouseFilter lhs = (HouseFilter) o;
            // Date filters are not part of this comparison, so two filters that differ only in
            // dates are equal.
            isEqual =
                Arrays.equals(mBedRange, lhs.mBedRange)
                && Arrays.equals(mBathRange, lhs.mBathRange)
                && Arrays.equals(mPriceRange, lhs.mPriceRange)
                && mAmensFilter.equals(lhs.mAmensFilter);
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Throws on every call, so a HouseFilter cannot serve as a key in hash-based collections.
        throw new UnsupportedOperationException();
    }

    /**
     * Maps each amenity name to one bit of an int mask and tests a house's amensInt against it.
     */
    private class AmensFilter {
        private int mMask;
        private final String[] mAllAmens;
        private final Map<String, Integer> mBitPositions;

        public AmensFilter(String[] amens) {
            mAllAmens = Arrays.copyOf(amens, amens.length);
            mMask = 0;

            mBitPositions = new HashMap<String, Integer>();
            // Bits are assigned in reverse: for names {a, b, c}, a gets bit 2, b bit 1 and c bit
            // 0, so selecting a sets mask 4. A repeated name keeps the later, lower position.
            // Positions must stay below 32 to give distinct bits in the int mask.
            int pos = amens.length - 1;
            for (String amen : amens) {
                mBitPositions.put(amen, pos--);
            }
        }

        public AmensFilter(AmensFilter other) {
            mMask = other.mMask;
            mAllAmens = other.mAllAmens;
            mBitPositions = other.mBitPositions;
        }

        public void set(String name, boolean value) {
            // Unknown names are ignored; false clears only that name's bit.
            if (mBitPositions.containsKey(name)) {
                Integer bitPosition = mBitPositions.get(name);
                if (value) {
                    mMask |= 1 << bitPosition;
                } else {
                    mMask &= ~(1 << bitPosition);
                }
            }
        }

        public boolean get(String name) {
            boolean bitSet = false;
            if (mBitPositions.containsKey(name)) {
                Integer bitPosition = mBitPositions.get(name);
                bitSet = (mMask & (1 << bitPosition)) != 0;
            }
            return bitSet;
        }

        public void clear() {
            mMask = 0;
        }

        /* A house passes the amenities filter if it has all of the amenities that we care about. */
        public boolean apply(int houseAmenities) {
            // Example: mask 101 passes house bits 111 but fails 100; an empty mask passes every
            // house.
            return (mMask & houseAmenities) == mMask;
        }

        public void appendQueryString(Uri.Builder builder) {
            List<String> amenStrings = new ArrayList<String>();
            // Walking mAllAmens keeps the names in the area's order, e.g. amens=a,c; the parameter
            // is omitted when nothing is selected.
            for (String name : mAllAmens) {
                if (get(name)) {
                    amenStrings.add(name);
                }
            }
            if (amenStrings.size() > 0) {
                builder.appendQueryParameter("amens", TextUtils.join(",", amenStrings));
            }
        }

        @Override
        public boolean equals(Object o) {
            boolean isEqual = true;
            if (this == o) {
                isEqual = true;
            } else if (!(o instanceof AmensFilter)) {
                isEqual = false;
            } else {
                AmensFilter lhs = (AmensFilter) o;
                // Only the mask and the name-to-bit map are compared, not the name array.
                isEqual =
                    mMask == lhs.mMask
                    && mBitPositions.equals(lhs.mBitPositions);
            }
            return isEqual;
        }

        @Override
        public int hashCode() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Holds an optional stay as Dates plus their day offsets from today, and the offsets are what
     * the house calendar is checked with.
     */
    private class DateFilter {
        private final Date mToday;
        private Date mCheckin = null;
        private Date mCheckout = null;

        /* These values only make sense when both checkin and checkout
         * dates are set */
        private int mCheckinOffset;
        private int mCheckoutOffset;

        public DateFilter(Date today) {
            mToday = today;
        }

        public DateFilter(DateFilter other) {
            // Requires a non-null today in the source, since its time is read without a check.
            mToday = new Date(other.mToday.getTime());
            if (other.mCheckin != null) {
                mCheckin = new Date(other.mCheckin.getTime());
            }
            if (other.mCheckout != null) {
                mCheckout = new Date(other.mCheckout.getTime());
            }
            mCheckinOffset = other.mCheckinOffset;
            mCheckoutOffset = other.mCheckoutOffset;
        }

        public void set(Date checkin, Date checkout) {
            // Both dates are needed; a missing one clears the whole range rather than keeping half
            // of it.
            if (checkin == null || checkout == null) {
                Log.w(LOG_TAG, "Invalid date range for date filter");
                clear();
            } else {
                // The caller's Date objects are stored as given, while the offsets are computed
                // once here. Changing those objects later alters the query string but not the
                // offsets used by apply.
                mCheckin = checkin;
                mCheckinOffset = CalendarHelper.calcOffset(mToday, checkin);
                mCheckout = checkout;
                mCheckoutOffset = CalendarHelper.calcOffset(mToday, checkout);
            }
        }

        /**
         * The offsets keep their old values but are ignored, because isSet then reports false.
         */
        public void clear() {
            mCheckin = null;
            mCheckout = null;
        }

        public boolean isSet() {
            // Checking checkin alone is enough, because set assigns both dates and clear removes
            // both.
            return mCheckin != null;
        }

        public Date getCheckin() {
            return mCheckin;
        }

        public Date getCheckout() {
            return mCheckout;
        }

        public boolean apply(byte[] calendar) {
            // An unset range accepts every house without reading the calendar, so a house with no
            // calendar passes too.
            return !isSet() || CalendarHelper.isAvailable(calendar, mCheckinOffset, mCheckoutOffset);
        }

        public void appendQueryString(Uri.Builder builder) {
            if (isSet()) {
                // Formats both dates as yyyyMMdd in GMT, giving when=checkin-checkout.
                SimpleDateFormat dateFmt = new SimpleDateFormat("yyyyMMdd", Locale.US);
                dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                StringBuffer whenBuf = new StringBuffer();
                whenBuf.append(dateFmt.format(mCheckin)).append("-").append(dateFmt.format(mCheckout));
                builder.appendQueryParameter("when", whenBuf.toString());
            }
        }

        private boolean datesEqual(Date lhs, Date rhs) {
            // Null-safe: two nulls are equal, and one null against a date is not.
            return lhs == null && rhs == null ? true
                    : (lhs == null || rhs == null ? false : lhs.equals(rhs));
        }

        @Override
        public boolean equals(Object o) {
            boolean isEqual = true;
            if (this == o) {
                isEqual = true;
            } else if (!(o instanceof DateFilter)) {
                isEqual = false;
            } else {
                DateFilter lhs = (DateFilter) o;
                isEqual = datesEqual(mToday, lhs.mToday)
                        && datesEqual(mCheckin, lhs.mCheckin)
                        && datesEqual(mCheckout, lhs.mCheckout);
            }
            return isEqual;
        }

        @Override
        public int hashCode() {
            throw new UnsupportedOperationException();
        }
    }
}
