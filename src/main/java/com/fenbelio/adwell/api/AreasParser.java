/*
 * Parses the binary areas payload in a single pass during construction. The payload starts with a
 * length-prefixed UTF-8 JSON header giving an environment string and the number of areas. That
 * header is followed by a sequence of variable-length binary records, read little-endian. Once the
 * constructor returns, getAreas and getEnv hold the results; a header or record that fails the
 * length checks makes the constructor throw an IOException.
 */
package com.fenbelio.adwell.api;

import com.fenbelio.adwell.model.AreaList;
import com.fenbelio.adwell.util.ExtendedDataInput;
import com.fenbelio.adwell.util.LittleEndianDataInputStream;
import com.fenbelio.adwell.util.Log;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/** 
    Parse the binary areas payload: a json header followed by area records.
*/
public class AreasParser {
    /** Header json holding the environment and the number of areas */
    private static class Data {
        /**
         * Filled by Gson from the header; when a key is missing the defaults remain, so a header
         * without length gives zero areas.
         */
        String env = null;
        int length = 0;
    }

    private static final String LOG_TAG = "AreasParser";
    /**
     * Size of the buffer shared by all string fields; each length prefix is checked against it
     * before reading.
     */
    private static final int MAX_STR_BYTES = 255;
    private static final int CHUNK_BYTES = 8192;

    private AreaList.AreaInfo[] mAreas = null;
    private String mEnv = null;
    private int mNumAreas;
    private final ExtendedDataInput mDs;


    /** Parses the whole stream on construction */
    public AreasParser(InputStream ds) throws IOException {
        mDs = new LittleEndianDataInputStream(ds);
        // Parsing happens here, so a constructed parser is either fully populated or the
        // constructor has thrown.
        parse();
    }

    /** Get the areas. Valid after the parser has executed. */
    public AreaList.AreaInfo[] getAreas() {
        return mAreas;
    }

    public String getEnv() {
        return mEnv;
    }

    private void parse() throws IOException {
        // read the areas json header
        parseJson();

        // parse the areas
        parseAreas();
    }

    private void parseJson() throws IOException {
        long t1 = System.currentTimeMillis();
        long areaPayloadLen = mDs.readUnsignedInt();
        long areaJsonLen = mDs.readUnsignedInt();
        // The payload length counts the 4-byte JSON length field, the JSON and any padding. For
        // example, payload 100 with JSON 90 leaves 6 padding bytes to skip. A payload below 4
        // makes payloadLen - 4 negative, so any JSON length is rejected.
        if (areaPayloadLen > Integer.MAX_VALUE || 
            areaJsonLen > areaPayloadLen - 4) {
            throw new IOException("Invalid area length");
        }
        byte[] areaJsonData = readBytes(mDs, (int) areaJsonLen);

        String areaJson = new String(areaJsonData, "UTF-8");

        int skipLen = (int) (areaPayloadLen - 4 - areaJsonLen); 
        // skipBytes may skip fewer bytes than asked; discardBytes reads and drops the remainder,
        // so the stream ends up exactly at the area data length field.
        int skipped = (int) mDs.skipBytes(skipLen);
        if (skipped != skipLen) {
            discardBytes(mDs, skipLen - skipped);
        }
        Gson gson = new Gson();
        Data areasData = gson.fromJson(areaJson, Data.class);
        mEnv = areasData.env;
        mNumAreas = areasData.length;
        if (Log.d()) Log.d(LOG_TAG, "TIME: parseJson " + 
                           (System.currentTimeMillis() - t1) + " ms");
    }

    private void parseAreas() throws IOException {
        if (Log.d()) Log.d(LOG_TAG, "parsing " + mNumAreas + " areas");
        long t1 = System.currentTimeMillis();
        // Consumes the 4-byte length field that precedes the records; the loop is driven by the
        // header count instead.
        long areaDataLen = mDs.readUnsignedInt();
        // One buffer is reused for every string of every record; each String is built from it
        // before the next read overwrites it.
        byte[] b = new byte[MAX_STR_BYTES];
        // A negative count from the header is rejected, while zero produces an empty array.
        if (mNumAreas < 0) {
            throw new IOException("Invalid area count");
        }
        List<AreaList.AreaInfo> areas = new ArrayList<>();
        for (int ii=0;ii<mNumAreas;ii++) {

            AreaList.AreaInfo newArea = new AreaList.AreaInfo();
            // Record layout: a 1-byte key length, then id, parent id and count as 4-byte unsigned
            // ints, a flags byte, a 2-byte country, and a length-prefixed title and title context.
            // A record with a 5-byte title and no context takes 1+4+4+4+1+2+1+5+1 = 23 bytes.
            // Values above Integer.MAX_VALUE become negative when cast to int.
            byte keyLen = (byte) mDs.readUnsignedByte();
            newArea.id = (int) mDs.readUnsignedInt();
            newArea.parentId = (int) mDs.readUnsignedInt();
            newArea.count = (int) mDs.readUnsignedInt();
            byte flags = (byte) mDs.readUnsignedByte();
            // Each bit sets one boolean, so flags 0x05 sets highlight and browse and leaves boring
            // false.
            newArea.highlight = (flags & 0x01) != 0;
            newArea.boring    = (flags & 0x02) != 0;
            newArea.browse    = (flags & 0x04) != 0;
            mDs.readFully(b, 0, 2);
            try {
                // empty country code
                if (b[0] != 0) {
                    newArea.country = new String(b, 0, 2, "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                newArea.country = null;
            }
            // A zero length prefix leaves title unset and reads no further bytes.
            int titleLen = mDs.readUnsignedByte();
            if (titleLen > MAX_STR_BYTES) {
                throw new IOException("String too long");
            } else if (titleLen > 0) {
                mDs.readFully(b, 0, titleLen);
                try {
                    newArea.title = new String(b, 0, titleLen, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    newArea.title = "";
                }
            }
            // Same length-prefixed format as the title; zero leaves titleContext unset.
            int tcLen = mDs.readUnsignedByte();
            if (tcLen > MAX_STR_BYTES) {
                throw new IOException("String too long");
            } else if (tcLen > 0) {
                mDs.readFully(b, 0, tcLen);
                try {
                    newArea.titleContext = new String(b, 0, tcLen, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    newArea.titleContext = null;
                }
            }
            areas.add(newArea);
        }
        mAreas = areas.toArray(new AreaList.AreaInfo[areas.size()]);
        if (Log.d()) Log.d(LOG_TAG, "TIME: parseAreas " + 
                           (System.currentTimeMillis() - t1) + " ms");
    }

    // read len bytes in chunks, so memory grows only with the data received
    private static byte[] readBytes(ExtendedDataInput in, int len) 
        throws IOException {
        // Memory grows with the bytes actually received instead of being allocated in full from
        // the untrusted length. For example, len 20000 is read in chunks of 8192, 8192 and 3616,
        // and len 0 returns an empty array.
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
        // Same chunking as readBytes, but the bytes are dropped; len 0 reads nothing.
        byte[] chunk = new byte[Math.min(len, CHUNK_BYTES)];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            remaining -= n;
        }
    }

}
