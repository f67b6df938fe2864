/*
 * Holds one house listing whose fields Gson fills (see getGson). It turns those fields into
 * display strings, filter inputs and a small favorite record. The title and the availability
 * calendar are each kept in two forms and converted lazily. Raw UTF-8 title bytes become a string
 * on the first title() call, and the serialized list of calendar dates becomes a byte calendar on
 * the first call to getToday or getCalendar. merge folds a later, possibly more detailed copy of
 * the listing into this one, and neither merge nor the state setters ever lower the detail level
 * in mState.
 */
package com.fenbelio.adwell.model;

import android.content.res.Resources;

import com.fenbelio.adwell.R;
import com.fenbelio.adwell.util.Geography;
import com.fenbelio.adwell.util.Log;
import com.fenbelio.adwell.util.UtcDateTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class House {
    /**
     * Marks an unset id or parent id; merge skips incoming ids equal to this value.
     */
    public static final int ID_NONE = 0;

    private static final String LOG_TAG = "House";

    public int id = ID_NONE;
    @SerializedName("parent_id")
    public int parentId = ID_NONE;
    public int price = 0;
    public byte beds = 0;
    public float baths = 0;
    public String description = null;
    /**
     * Location pair; merge only accepts an incoming array with exactly two entries.
     */
    public double[] loc = null;
    /**
     * Bit set of amenities; HouseFilter requires every bit of its selected mask to be set here.
     */
    public int amensInt = 0;
    public String phone = null;
    public String url = null;
    @SerializedName("inquiry_type")
    public String inquiryType = null;
    public boolean hidden = false;
    public Company company = null;
    private Photo[] photos = null;
    public String[] features = null;

    /* Calendar information. mToday is the date the calendar offsets are relative to.
     * mCalendarDates and mCalendar are equivalent; mCalendar is generated lazily
     * from mCalendarDates. Use the calendar methods provided by House to access them. */
    @SerializedName("today")
    private Date mToday = null;
    @SerializedName("calendar")
    private Date[] mCalendarDates = null;
    /**
     * transient, so Gson neither writes nor reads it; only mToday and mCalendarDates travel
     * through JSON.
     */
    private transient byte[] mCalendar = null;

    /* More data from rate tables */
    @SerializedName("rate_table")
    public Info[] rateTable = null;

    /**
     * Detail level, one of the STATE_ constants below; merge, setHasDetails and setHasAll only
     * raise it.
     */
    private int mState = STATE_BASIC;

    /* Title that may be set as either a byte array
     * (in raw UTF8 form) or a string. If a byte array is given,
     * the string itself is initialized lazily. */
    private byte[] mRawTitle = null;
    @SerializedName("title")
    private String mTitle = null;

    public static class Company {
        public String title;
    }

    /*
     * Table data from listings. These objects can be a table or a string.
     */
    public abstract static class Info {
    }

    public static class TableInfo extends Info {
        public String[][] table = null;
    }

    public static class StringInfo extends Info {
        public String value = null;
    }

    /**
     * Registered for Info by getGson, so rate_table entries that arrive either as a nested string
     * array or as a single value become TableInfo or StringInfo.
     */
    public static class InfoTypeAdapter implements JsonDeserializer<Info>, JsonSerializer<Info> {

        /**
         * Writes each subtype back in its JSON shape; anything that is not a TableInfo is cast to
         * StringInfo.
         */
        public JsonElement serialize(Info src, Type typeOfSrc, JsonSerializationContext context) {
            if (src instanceof TableInfo) {
                return context.serialize(((TableInfo)src).table);
            } else {
                return context.serialize(((StringInfo)src).value);
            }
        }

        public Info deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Info info;
            // A JSON array is read as rows of strings; any other element goes through getAsString,
            // so a number such as 3 becomes the string "3".
            if (json.isJsonArray()) {
                TableInfo tableInfo = new TableInfo();
                tableInfo.table = context.deserialize(json, String[][].class);
                info = tableInfo;
            } else {
                StringInfo stringInfo = new StringInfo();
                stringInfo.value = json.getAsString();
                info = stringInfo;
            }
            return info;
        }
    }


    private static class Photo {
        public String src = null;

        public Photo() {
        }
    }

    /*
     * Detail levels for mState. They are ordered:
     * STATE_BASIC < STATE_DETAILS < STATE_ALL, and a House's level may only be upgraded.
     */
    private static final int STATE_BASIC = 0x00;
    private static final int STATE_DETAILS = 0x01;
    private static final int STATE_ALL = 0x02;

    /*
     * Utility functions
     */

    public static Gson getGson() {
        // Returns a fresh instance on each call, with UTC handling registered for Date and the
        // Info adapter registered for rate_table entries.
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new UtcDateTypeAdapter())
                .registerTypeAdapter(Info.class, new InfoTypeAdapter())
                .create();
    }

    /**
     * Writes only the six fields a favorite needs, under the same keys Gson maps back to House
     * fields. deserializeFromFavorite therefore restores just these, with every other field at its
     * default, including the basic detail level. title() is called so a raw title is decoded
     * first. A JSONException, such as one from a NaN bath count, is logged and the partly filled
     * object is still returned.
     */
    public String serializeToFavorite() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("parent_id", parentId);
            json.put("title", title());
            json.put("beds", beds);
            json.put("baths", baths);
            json.put("price", price);
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Could not serialize house " + id);
        }
        return json.toString();
    }

    public static House deserializeFromFavorite(String favoriteString) {
        Gson gson = getGson();
        return gson.fromJson(favoriteString, House.class);
    }

    /*
     * Housekeeping
     */

    public void setTitle(byte[] rawTitle) {
        mRawTitle = rawTitle;
        // Decode at time of retrieval instead of here.
        mTitle = null;
    }

    public void setTitle(String title) {
        // Clearing the raw bytes keeps title() from decoding over the new string.
        mRawTitle = null;
        mTitle = title;
    }

    public String title() {
        if (mTitle == null && mRawTitle != null) {
            // Strip trailing NUL bytes
            int truncateIdx = mRawTitle.length;
            // Example: bytes 41 42 00 00 give truncateIdx 2, so only the first two bytes are
            // decoded.
            while (truncateIdx > 0 && mRawTitle[truncateIdx - 1] == 0)
                truncateIdx--;

            try {
                mTitle = new String(mRawTitle, 0, truncateIdx, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Java platforms must support UTF-8, so this fallback only satisfies the checked
                // exception.
                mTitle = "";
            }

            // No need to store raw bytes anymore
            mRawTitle = null;
        }
        return mTitle;
    }

    /**
     * Merges pertinent information from another House instance.
     *
     * @param other House whose set data takes precedence upon clash.
     */
    public void merge(House other) {
        // Each field is replaced only when the incoming value counts as set: an id other than
        // ID_NONE, a positive number, or a non-null reference. Zero prices, beds or baths in other
        // therefore never erase known values, and null arrays never clear them.
        if (other.id != ID_NONE)
            id = other.id;
        if (other.parentId != ID_NONE)
            parentId = other.parentId;
        if (other.price > 0)
            price = other.price;
        if (other.beds > 0)
            beds = other.beds;
        if (other.baths > 0)
            baths = other.baths;
        if (other.description != null)
            description = other.description;
        if (other.loc != null && other.loc.length == 2)
            loc = other.loc;
        if (other.amensInt > 0)
            amensInt = other.amensInt;
        if (other.phone != null)
            phone = other.phone;
        if (other.url != null)
            url = other.url;
        if (other.inquiryType != null)
            inquiryType = other.inquiryType;
        hidden = hidden || other.hidden;  // Stronger definition: will stay hidden
        if (other.company != null)
            company = other.company;
        if (other.features != null)
            features = other.features;
        if (other.rateTable != null)
            rateTable = other.rateTable;
        if (other.photos != null)
            photos = other.photos;
        // The calendar fields are copied as a group, even when other.mToday is null, so the
        // offsets in mCalendar stay tied to the day they were computed from. An incoming house
        // with dates but no bytes leaves mCalendar null for lazy regeneration.
        if (other.mCalendarDates != null || other.mCalendar != null) {
            mToday = other.mToday;
            mCalendarDates = other.mCalendarDates;
            mCalendar = other.mCalendar;
        }

        // State may only be upgraded
        mState = Math.max(mState, other.mState);

        // Copy the title in whichever form they originally came in
        if (other.mTitle != null) {
            // A decoded title wins over raw bytes; raw bytes are copied undecoded and stay lazy.
            setTitle(other.mTitle);
        } else if (other.mRawTitle != null) {
            setTitle(other.mRawTitle);
        }
    }

    protected String country() {
        return AreaList.getInstance().getCountry(parentId);
    }

    public boolean hasHalfBath() {
        // Tests the fractional part: 2.5 % 1 is 0.5, giving true, and 2.0 % 1 is 0, giving false.
        return Float.compare(baths % 1, 0) != 0;
    }

    public String priceString(Resources res) {
        return priceString(res, null);
    }

    public String priceString(Resources res, String country) {
        String priceString = null;
        // A price of zero or below yields null, which details uses to pick the no-price wording;
        // the country is looked up from parentId only when the caller passes none.
        if (price > 0) {
            if (country == null) {
                country = country();
            }

            int priceResId = Geography.priceResourceId(country);
            priceString = res.getString(priceResId, price);
        }
        return priceString;
    }

    public String bedsString(Resources res) {
        // Zero has its own string; other counts go through the plural resource, with beds as both
        // the quantity and the format argument.
        return beds == 0
                ? res.getString(R.string.beds_zero)
                : res.getQuantityString(R.plurals.beds, beds, beds);
    }

    public String bathsString(Resources res) {
        // Exactly one bath has its own string; otherwise the half-bath test picks the format, so
        // 2.5 uses baths_with_half and 3.0 uses baths_no_half.
        return Float.compare(baths, 1) == 0
                ? res.getString(R.string.baths_one, baths)
                : (hasHalfBath()
                    ? res.getString(R.string.baths_with_half, baths)
                    : res.getString(R.string.baths_no_half, baths));
    }

    /**
     * Returns a string suitable for a brief description. The country is used to
     * determine the price format.
     *
     * @param res Resources object to use for quantity and string resources.
     *
     * @return Short listing description
     */
    public String details(Resources res) {
        String priceStr = priceString(res);
        // Picks one of four formats: with or without a price, crossed with zero beds or a plural
        // bed count. For example, price 0 and beds 2 use details_beds_no_price with quantity 2.
        return (priceStr != null)
                ? (beds == 0
                    ? res.getString(R.string.details_beds_zero_with_price, priceStr, beds)
                    : res.getQuantityString(R.plurals.details_beds_with_price, beds, priceStr, beds))
                : (beds == 0
                    ? res.getString(R.string.details_beds_zero_no_price, beds)
                    : res.getQuantityString(R.plurals.details_beds_no_price, beds, beds));
    }

    /*
     * Calendar manipulation
     */

    public Date getToday() {
        // Converting first ensures a missing today date has been defaulted before it is returned.
        convertCalendarDates();
        return mToday;
    }

    public boolean setCalendar(byte[] calendar) {
        boolean hasNewCalendar = false;
        // An invalid array also drops any calendar held before; if deserialized dates are still
        // present, the next getCalendar rebuilds mCalendar from them.
        if (CalendarHelper.validCalendar(calendar)) {
            hasNewCalendar = true;
            mCalendar = calendar;
        } else {
            Log.w(LOG_TAG, "Ignoring illegal calendar");
            mCalendar = null;
        }
        return hasNewCalendar;
    }

    public byte[] getCalendar() {
        convertCalendarDates();
        return mCalendar;
    }

    public boolean hasCalendarData() {
        // Like isBooked, this reads through getCalendar, so dates not yet converted are turned
        // into bytes first.
        return CalendarHelper.hasCalendarData(getCalendar());
    }

    public boolean isBooked(int offset) {
        return CalendarHelper.isBooked(getCalendar(), offset);
    }

    public String debugCalendar() {
        byte[] bytes = getCalendar();
        String calendar = null;
        if (bytes == null) {
            calendar = "null";
        } else if (!hasCalendarData()) {
            calendar = "no data";
        } else {
            StringBuffer calendarStr = new StringBuffer();
            // Produces 180 characters, one per day offset from today, with 1 for booked and 0
            // otherwise.
            for (int i = 0; i < 180; i++) {
                calendarStr.append(isBooked(i) ? "1" : "0");
            }
            calendar = calendarStr.toString();
        }
        return calendar;
    }

    private void convertCalendarDates() {
        // Runs only while the bytes are missing and dates exist; after a successful run mCalendar
        // is non-null and later calls do nothing.
        if (mCalendar == null && mCalendarDates != null) {
            // This may happen if we are unboxing from a simple GSON deserialization
            if (mToday == null) {
                // Defaults to midnight of the current day in GMT, by taking the current time in
                // GMT and zeroing the time fields.
                Calendar gmtToday = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                gmtToday.set(Calendar.HOUR_OF_DAY, 0);
                gmtToday.set(Calendar.MINUTE, 0);
                gmtToday.set(Calendar.SECOND, 0);
                gmtToday.set(Calendar.MILLISECOND, 0);
                mToday = gmtToday.getTime();
            }
            mCalendar = CalendarHelper.generateCalendar(mToday, mCalendarDates);
            // Dropping the dates on failure also stops later getters from retrying the same
            // conversion.
            if (mCalendar == null) {
                // If there was a problem with the calendar list dates, throw them out.
                mCalendarDates = null;
            }
        }
    }

    /*
     *  Photo manipulation
     */

    public boolean hasPhotos() {
        return numPhotos() > 0;
    }

    public int numPhotos() {
        return photos == null ? 0 : photos.length;
    }

    public String[] getPhotoUrls() {
        String[] photoUrls = null;
        // Returns null rather than an empty array when there are no photos; a photo without src
        // yields a null entry.
        if (photos != null) {
            photoUrls = new String[photos.length];
            for (int i = 0; i < photos.length; i++) {
                photoUrls[i] = photos[i].src;
            }
        }
        return photoUrls;
    }

    /*
     *  Inquiry handling
     */

    public boolean canEmail() {
        // Any non-null inquiry type enables email; only the type matched by flipkeyInquiry also
        // needs dates, which Inquiry.getDatesError checks.
        return inquiryType != null;
    }

    public boolean flipkeyInquiry() {
        return "flipkey".equals(inquiryType);
    }

    public boolean datesRequiredForEmail() {
        return flipkeyInquiry();
    }

    /*
     * State assessors. State is explained above.
     */
    public void setHasDetails() {
        // Math.max keeps a house already at STATE_ALL from dropping back to STATE_DETAILS.
        mState = Math.max(mState, STATE_DETAILS);
    }

    public void setHasAll() {
        mState = Math.max(mState, STATE_ALL);
    }

    public boolean hasDetails() {
        return mState >= STATE_DETAILS;
    }

    public boolean hasAll() {
        return mState >= STATE_ALL;
    }
}
