/*
 * Formats international phone numbers using per-country rules loaded once from a JSON raw
 * resource. The shared instance parses the resource with Gson and a custom deserializer into
 * regions, each holding a country code and an ordered list of formats, and indexes them by country
 * code. Formatting strips non-digits, rejects short numbers, finds the region by a 1 to 3 digit
 * prefix, and rewrites the rest with the first matching format's regex replacement. The country
 * prefix is added only when the region differs from the caller's local country, which is
 * US_COUNTRY_CODE unless another is given.
 */
package com.fenbelio.adwell.util;

import android.content.Context;

import com.fenbelio.adwell.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumber
{
    private static final String LOG_TAG = "PhoneNumber";

    private static final String US_COUNTRY_CODE = "1";

    private static class SingletonHolder
    {
        /**
         * The holder idiom defers construction until the first getInstance call and relies on
         * class initialisation for thread-safe creation.
         */
        public final static PhoneNumber INSTANCE = new PhoneNumber();
    }

    private Region[] mRegions;
    private Map<String,Region> mCountryCodeToRegion;

    public static PhoneNumber getInstance(Context context)
    {
        final PhoneNumber phone = SingletonHolder.INSTANCE;
        // init runs on every call but returns at once after the first load, so only the first
        // caller's Context is used to read the resource.
        phone.init(context);
        return phone;
    }

    private PhoneNumber()
    {
    }

    private synchronized void init(Context context)
    {
        // mRegions doubles as the loaded flag; together with synchronized this keeps concurrent
        // first calls from parsing twice.
        if (mRegions != null) {
            return;
        }

        long start = System.currentTimeMillis();

        InputStream is = null;
        InputStreamReader isr = null;
        try {
            is = context.getResources().openRawResource(R.raw.global_phone);
            isr = new InputStreamReader(is);
            mRegions = loadData(isr);
        }
        finally {
            // Closing the reader also closes the wrapped stream; the else branch covers the case
            // where the reader was never built.
            if (isr != null) {
                try { isr.close(); } catch (IOException e) { }
            }
            else if (is != null) {
                try { is.close(); } catch (IOException e) { }
            }
        }

        mCountryCodeToRegion = new HashMap<String,Region>();
        final Region[] regions = mRegions;
        for (Region r : regions) {
            // If two regions share a country code, the later one in the JSON replaces the earlier
            // in the map.
            mCountryCodeToRegion.put(r.countryCode, r);
        }

        if (Log.d()) {
            Log.d(LOG_TAG, "TIME: initialized in " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    private static Region[] loadData(InputStreamReader input)
    {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Region.class, new RegionDeserializer());
        final Gson gson = gsonBuilder.create();

        return gson.fromJson(input, Region[].class);
    }

    @SuppressWarnings("static-method")
    private static class RegionDeserializer implements JsonDeserializer<Region>
    {
        @Override
        public Region deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException
        {
            if (!json.isJsonArray()) {
                throw new JsonParseException("Region data must be an array");
            }

            // Each region is a positional array: [countryCode, formats].
            final JsonArray a = json.getAsJsonArray();
            final int len = a.size();

            final Region region = new Region();

            // Missing trailing entries simply leave the matching fields null.
            if (len > 0) {
                region.countryCode = getStringFromArray(a, 0);
            }

            if (len > 1) {
                region.formats = getFormatsFromArray(a, 1);
            }

            return region;
        }

        private String getStringFromArray(JsonArray a, int i)
        {
            JsonElement e = a.get(i);
            // A JSON null maps to a Java null rather than the string "null".
            return e.isJsonNull() ? null : e.getAsString();
        }

        private Format[] getFormatsFromArray(JsonArray a, int i)
            throws JsonParseException
        {
            JsonElement e = a.get(i);
            return e.isJsonNull() ? null : deserializeFormats(e);
        }

        private Format[] deserializeFormats(JsonElement json)
            throws JsonParseException
        {
            if (!json.isJsonArray()) {
                throw new JsonParseException("Formats must be an array");
            }

            final JsonArray a = json.getAsJsonArray();
            // Keeps the JSON order, which decides which format getFormat tries first.
            final Format[] formats = new Format[a.size()];
            for (int ii = 0; ii < formats.length; ++ii) {
                JsonElement e = a.get(ii);
                formats[ii] = deserializeFormat(e);
            }
            return formats;
        }

        private Format deserializeFormat(JsonElement json)
            throws JsonParseException
        {
            if (!json.isJsonArray()) {
                throw new JsonParseException("Format data must be an array");
            }

            final JsonArray a = json.getAsJsonArray();
            final int len = a.size();

            // Each format is a positional array: [pattern, nationalFormatRule, leadingDigits,
            // nationalPrefixFormattingRule, internationalFormatRule].
            final Format f = new Format();

            if (len > 0) {
                f.pattern = getStringFromArray(a, 0);
            }

            if (len > 1) {
                f.nationalFormatRule = getStringFromArray(a, 1);
            }

            if (len > 2) {
                f.leadingDigits = getStringFromArray(a, 2);
            }

            if (len > 3) {
                f.nationalPrefixFormattingRule = getStringFromArray(a, 3);
            }

            if (len > 4) {
                f.internationalFormatRule = getStringFromArray(a, 4);
            }

            return f;
        }
    }

    @SuppressWarnings("static-method")
    private static class Region
    {
        String countryCode;
        Format[] formats;

        @SuppressWarnings("synthetic-access")
        public String format(String nationalPhone, String localCountryCode)
        {
            // When no format matches, the national digits are passed through unformatted, though
            // the country prefix is still applied below.
            Format f = getFormat(nationalPhone);
            if (f != null) {
                nationalPhone = f.format(nationalPhone);
            }
            else {
                if (Log.v()) {
                    Log.v(LOG_TAG, "could not find format: " + nationalPhone);
                }
            }
            // A null localCountryCode never matches, so such numbers always get the "+code "
            // prefix.
            if (localCountryCode != null && localCountryCode.equals(countryCode)) {
                return nationalPhone;
            }
            else {
                return "+" + countryCode + " " + nationalPhone;
            }
        }

        private Format getFormat(String nationalPhone)
        {
            // The first format whose match succeeds wins, so JSON order sets precedence.
            for (Format f : formats) {
                if (f.match(nationalPhone)) {
                    return f;
                }
            }
            return null;
        }
    }

    @SuppressWarnings("static-method")
    private static class Format
    {
        String pattern;
        String nationalFormatRule;
        String leadingDigits;
        String nationalPrefixFormattingRule;
        String internationalFormatRule;

        @SuppressWarnings("synthetic-access")
        public boolean match(String nationalPhone)
        {
            if (leadingDigits != null) {
                // leadingDigits may hold whitespace for readability; it is removed and anchored
                // with ^ so it tests only the start of the number via find.
                String lds = leadingDigits.replaceAll("\\s", "");
                String re = "^(?:" + lds + ")";
                Pattern p = Pattern.compile(re);
                Matcher m = p.matcher(nationalPhone);
                if (!m.find()) {
                    return false;
                }
            }
            // String.matches requires the pattern to cover the whole national number, not just a
            // prefix.
            return nationalPhone.matches(pattern);
        }

        @SuppressWarnings("synthetic-access")
        public String format(String nationalPhone)
        {
            String format;
            // The international rule is used unless it is absent or the literal "NA", in which
            // case the national rule applies.
            if (internationalFormatRule == null || internationalFormatRule.equals("NA")) {
                format = nationalFormatRule;
            }
            else {
                format = internationalFormatRule;
            }

            // The chosen rule is a replacement string, so group references like $1 in it are
            // filled from pattern's capture groups.
            return nationalPhone.replaceAll(pattern, format);
        }
    }

    public String format(String internationalPhone)
    {
        // Treats the US code as local, so US numbers come back without a "+1 " prefix.
        return format(internationalPhone, US_COUNTRY_CODE);
    }

    public String format(String internationalPhone, String localCountryCode)
    {
        // Keeps digits only: "+1 (415) 555-1234" becomes "14155551234".
        final String phone = internationalPhone.replaceAll("\\D", "");

        // Fewer than 9 digits returns null without a region lookup.
        if (phone.length() < 9) {
            if (Log.v()) {
                Log.v(LOG_TAG, "phone too short: " + phone);
            }
            return null;
        }

        final Region region = getRegion(phone);
        if (region == null) {
            if (Log.v()) {
                Log.v(LOG_TAG, "could not find region: " + phone);
            }
            return null;
        }

        // Drops the matched country code, so "14155551234" under region "1" leaves "4155551234".
        String nationalPhone = phone.substring(region.countryCode.length());
        if (Log.v()) {
            Log.v(LOG_TAG, "nationalPhone = " + nationalPhone);
        }

        return region.format(nationalPhone, localCountryCode);
    }

    private Region getRegion(String internationalPhone)
    {
        // Prefixes of length 1, 2 and 3 are tried in that order, and the shortest known code wins;
        // with "447911123456", "4" is tried before "44".
        for (int len = 1; len < 4; len++) {
            String countryCode = internationalPhone.substring(0, len);
            final Region region = mCountryCodeToRegion.get(countryCode);
            if (region != null) {
                return region;
            }
        }
        return null;
    }
}
