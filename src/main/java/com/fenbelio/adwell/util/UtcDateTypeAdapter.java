/*
 * Converts java.util.Date to and from JSON strings for Gson in one fixed UTC pattern, and passes a
 * JSON null through as null in both directions.
 */
package com.fenbelio.adwell.util;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Reads and writes dates as UTC text of the form 2013-06-01T00:00:00Z. */
public class UtcDateTypeAdapter extends TypeAdapter<Date> {

    /**
     * Locale.US keeps the digits fixed whatever the device locale. The Z is quoted, so it is
     * matched as a literal letter and not read as a zone.
     */
    private final DateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    public UtcDateTypeAdapter() {
        mFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public synchronized void write(JsonWriter out, Date date) throws IOException {
        if (date == null) {
            out.nullValue();
        } else {
            out.value(mFormat.format(date));
        }
    }

    @Override
    public synchronized Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String text = in.nextString();
        try {
            return mFormat.parse(text);
        } catch (ParseException e) {
            // Text that doesn't fit the pattern becomes Gson's unchecked JsonParseException, which
            // carries the text and the cause.
            throw new JsonParseException("Bad date: " + text, e);
        }
    }
}
