package com.fenbelio.adwell.api;

import com.fenbelio.adwell.MemClass;
import com.fenbelio.adwell.model.Area;
import com.fenbelio.adwell.model.House;
import com.fenbelio.adwell.util.ExtendedDataInput;
import com.fenbelio.adwell.util.LittleEndianByteArrayDataInputStream;
import com.fenbelio.adwell.util.LittleEndianDataInputStream;
import com.fenbelio.adwell.util.Log;
import com.fenbelio.adwell.util.UtcDateTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/** 
    <pre>
    Parse an area file in streaming fashion. Usage:

    <code>
    InputStream is = ...;
    try {
        // read the area json and house data (no parsing)
        AreaParser parser = new AreaParser(is);

        // parse some houses
        Area area = parser.parse(50);

        // parse the rest
        area = parser.parse();

    } catch(IOException e) {
        //cleanup
    }
    </code>

    Input stream format:<br>
      <code>offset bytes field       </code><br>
      0       4     area_len (json length field, json and padding)<br>
      4       4     area_json_len    <br>
      8       n     area_json        <br>
      4+area_len  4 house_array_len  <br>
      then    104   per house        <br>

    <b>Notes</b>

    When the client is low on memory the house title may be truncated. 
    See parseHouses() and <i>mTitleBytes</i>
    </pre>
*/
class AreaParser {

    private static final String LOG_TAG = "AreaParser";
    private static final int HOUSE_BYTES = 104; // see field defs
    private static final int CALENDAR_BYTES = 6 * 4;
    private static final int MAX_HOUSES = 40000;
    private static final int TITLE_BYTES = 51;
    private static final int CHUNK_BYTES = 8192;

    private Area mArea = null;      // area, valid after parse has been called
    private byte[] mAreaJsonData = null;
    private int mNumHouses;         // number of houses, valid after read
    private int mHousesRead;        // number of houes read
    private ParseState mParseState = ParseState.NOT_STARTED; // handle transitions
    private ExtendedDataInput mDs;  // stream to read from

    // Number of title bytes kept per house, limited by the memory class.
    // When smaller than TITLE_BYTES the rest of each title is skipped.
    final int mTitleBytes;

    /** Initialize the parser for streaming mode */
    public AreaParser(InputStream i) throws IOException {
        mTitleBytes = Math.min(MemClass.maxHouseTitleLen(), TITLE_BYTES);
        mDs = new LittleEndianDataInputStream(i);
        try {
            readData();
        } catch (IllegalStateException e) {
            throw new IOException(e);
        }
    }

    /** Initialize the parser for byte array mode */
    public AreaParser(byte[] b) throws IOException {
        mTitleBytes = Math.min(MemClass.maxHouseTitleLen(), TITLE_BYTES);
        mDs = new LittleEndianByteArrayDataInputStream(b);
        try {
            readData();
        } catch (IllegalStateException e) {
            throw new IOException(e);
        }
    }

    /** Get the area, which may be incomplete */
    public Area getArea() {
        return mArea;
    }

    /** True if all of the houses have been parsed */
    public boolean isDone() {
        return mParseState == ParseState.DONE;
    }

    /** Parse all of the houses */ 
    public Area parse() throws IOException {
        return parse(-1);
    }

    /** 
     * Parse up to the specified number of houses; a negative number parses
     * all of them. Returns the area, which is incomplete until isDone().
     * The parser closes itself on io errors.
     */
    public Area parse(int maxHouses) throws IOException {
        try {
            return parseData(maxHouses);
        } catch (IllegalStateException e) {
            throw new IOException(e);
        }
    }

    /** Cleanup */
    public void close() {
        mParseState = ParseState.DONE;
        if (mDs != null) {
            try {
                mDs.close();
                mDs = null;
            } catch (IOException e) {
                Log.w(LOG_TAG, "Problem closing data source");
            }
        }
    }

    @Override
    protected void finalize() {
        if (mParseState != ParseState.DONE) {
            Log.w(LOG_TAG, "Cleaning up incomplete parser in finalize()");
            close();
        }
    }

    // Read all data from the stream and store as a byte array for parsing.
    private void readData() throws IOException, IllegalStateException {
        try {
            readAreaData();
            readHouseData();
        } catch (IOException e) {

            // put in an invalid state on io error
            mParseState = ParseState.DONE;
            throw e;
        }
    }

    private void readAreaData() throws IOException, IllegalStateException {
        long t1 = System.currentTimeMillis();
        if (mParseState != ParseState.NOT_STARTED) {
            throw new IllegalStateException("Cannot read area data in state " + 
                                            mParseState);
        }
        long areaPayloadLen = mDs.readUnsignedInt();
        long areaJsonLen = mDs.readUnsignedInt();
        if (areaPayloadLen > Integer.MAX_VALUE || 
            areaJsonLen > areaPayloadLen - 4) {
            throw new IOException("Invalid area length");
        }
        mAreaJsonData = readBytes(mDs, (int) areaJsonLen);
        int skipLen = (int) (areaPayloadLen - 4 - areaJsonLen); 
        int skipped = (int) mDs.skipBytes(skipLen);
        if (skipped != skipLen) {
            discardBytes(mDs, skipLen - skipped);
        }
        mParseState = ParseState.AREA_DATA_READ;
        if (Log.d()) Log.d(LOG_TAG, "TIME: readAreaData " + 
                           (System.currentTimeMillis() - t1) + " ms");
    }

    private void readHouseData() throws IOException, IllegalStateException {
        long t1 = System.currentTimeMillis();
        if (mParseState != ParseState.AREA_DATA_READ) {
            throw new IllegalStateException("Cannot read house data in state " + 
                                            mParseState);
        }
        final long houseDataLen  = mDs.readUnsignedInt();
        mNumHouses = Math.min((int)(houseDataLen / HOUSE_BYTES), MAX_HOUSES);
        final byte[] hb = new byte[HOUSE_BYTES * mNumHouses];

        mDs.readFully(hb);
        mDs.close();
        mDs = new LittleEndianByteArrayDataInputStream(hb);
        mParseState = ParseState.ALL_DATA_READ;
        if (Log.d()) Log.d(LOG_TAG, "TIME: readHouseData " + 
                           (System.currentTimeMillis() - t1) + " ms");
    }

    private Area parseData(int maxHouseParse) throws IOException {
        long t1 = System.currentTimeMillis();

        try {
            switch (mParseState) {
            case ALL_DATA_READ:
                parseAreaJson();
                parseHouses(maxHouseParse);
                break;
            case AREA_JSON_COMPLETE:
            case HOUSES_IN_PROGRESS:
                parseHouses(maxHouseParse);
                break;
            case DONE:
                Log.w(LOG_TAG, "Nothing to parse");
                break;
            default:
                throw new IllegalStateException("Cannot parse in state " + 
                                                mParseState);
            }
        } catch (IOException e) {
            // put in an invalid state on io error
            mParseState = ParseState.DONE;
            throw e; // let someone know
        } finally {
            // close the stream when done
            if (mParseState == ParseState.DONE) close();
        }
        if (Log.d()) Log.d(LOG_TAG, "TIME: parseData total " + 
                          (System.currentTimeMillis() - t1) + " ms");
        return mArea;
    }

    private void parseAreaJson() throws IOException {
        long t1 = System.currentTimeMillis();
        if (mParseState != ParseState.ALL_DATA_READ) {
            throw new IllegalStateException("Cannot parse area json in state " + 
                                            mParseState);
        }
        if (mAreaJsonData == null) {
            throw new IllegalStateException("Missing area json data");
        }
        String areaJson = new String(mAreaJsonData);

        Gson gson = new GsonBuilder().
            registerTypeAdapter(Date.class, new UtcDateTypeAdapter()).create();

        mArea = gson.fromJson(areaJson, Area.class);
        mAreaJsonData = null;   // assume gc
        mParseState = ParseState.AREA_JSON_COMPLETE;
        if (Log.d()) Log.d(LOG_TAG, "TIME: parseAreaJson " + 
                           (System.currentTimeMillis() - t1) + " ms");
    }

    // read houses in chuncks until done
    private void parseHouses(int maxHouseParse) throws 
        IOException, IllegalStateException {
        long t1 = System.currentTimeMillis();

        switch (mParseState) {
        case AREA_JSON_COMPLETE:    // initialize for parsing houses
            mHousesRead = 0;
            mArea.initializeHouses(mNumHouses);
            mParseState = ParseState.HOUSES_IN_PROGRESS;
            break;
        case HOUSES_IN_PROGRESS:
            break;
        default:
            throw new IllegalStateException("Cannot parse houses in state " + 
                                            mParseState);
        }
        int extraBytes = TITLE_BYTES - mTitleBytes;
        if (extraBytes > 0 && Log.v()) {
            Log.v(LOG_TAG, "Truncating titles for low memory conditions");
        }
        final byte[] skipBytes = new byte [extraBytes];

        final int lastHouse;
        if (maxHouseParse < 0) {
            lastHouse = mNumHouses;
        } else {
            lastHouse = Math.min(mNumHouses, mHousesRead + maxHouseParse);
        }
        while ( mHousesRead < lastHouse ) {

            // just for granularity, not intended as real progress
            if ( mHousesRead % 100 == 0 && Log.d()) {
                Log.d(LOG_TAG, "Reading house " + mHousesRead);
            }

            // read the house, comments give offsets within the house record
            House newHouse = new House();
            newHouse.id = (int)mDs.readUnsignedInt(); // 0
            newHouse.parentId = (int)mDs.readUnsignedInt(); // 4
            long latL = mDs.readLong();
            long lngL = mDs.readLong();
            if (latL != 0L && lngL != 0L) { // 8-23
                newHouse.loc = new double[2];
                newHouse.loc[0] = Double.longBitsToDouble(latL);
                newHouse.loc[1] = Double.longBitsToDouble(lngL);
            }

            newHouse.price = mDs.readUnsignedShort(); //24
            newHouse.beds = (byte)mDs.readUnsignedByte(); //26
            newHouse.baths = (float)mDs.readUnsignedByte() / 2; //27
            newHouse.amensInt = mDs.readUnsignedByte(); //28

            byte[] calendarBytes = new byte[CALENDAR_BYTES]; //29
            mDs.readFully(calendarBytes);
            newHouse.setCalendar(calendarBytes);

            byte[] titleBytes = new byte[mTitleBytes]; //53
            mDs.readFully(titleBytes);
            newHouse.setTitle(titleBytes);

            if (extraBytes > 0) {
                mDs.readFully(skipBytes); // skip the truncated part of the title
            }

            mArea.pushHouse(newHouse);
            mHousesRead++;
        }

        if (mHousesRead ==  mNumHouses) mParseState = ParseState.DONE;

        if (Log.d()) Log.d(LOG_TAG, "TIME: parseHouses (" + maxHouseParse + ") " 
                          + (System.currentTimeMillis() - t1) + " ms");
    }

    // read len bytes in chunks, so memory grows only with the data received
    private static byte[] readBytes(ExtendedDataInput in, int len) 
        throws IOException {
        ByteArrayOutputStream out = 
            new ByteArrayOutputStream(Math.min(len, CHUNK_BYTES));
        byte[] chunk = new byte[Math.min(len, CHUNK_BYTES)];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    // read and drop len bytes in chunks
    private static void discardBytes(ExtendedDataInput in, int len) 
        throws IOException {
        byte[] chunk = new byte[Math.min(len, CHUNK_BYTES)];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            remaining -= n;
        }
    }

    // state util
    private enum ParseState {
        NOT_STARTED, AREA_DATA_READ, ALL_DATA_READ, 
            AREA_JSON_COMPLETE, HOUSES_IN_PROGRESS, DONE
    }
}
