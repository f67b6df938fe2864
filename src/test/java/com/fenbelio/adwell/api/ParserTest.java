/*
 * Builds little-endian binary answers in memory and feeds them to AreasParser and AreaParser. A
 * payload holds a JSON header followed by a counted data block: the areas block is a run of tagged
 * variable-length records, and the area block is a run of fixed 104-byte house records. The tests
 * check the decoded fields, including flag bits, half-bath counts, calendar bits and empty
 * locations, and check that a cut-off file raises an IOException.
 */
package com.fenbelio.adwell.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenbelio.adwell.model.Area;
import com.fenbelio.adwell.model.AreaList;
import com.fenbelio.adwell.model.House;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

/** The binary answers of /api/areas and /api/area, written as ../shared/FORMATS.md says. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Layout: an int counting the bytes that follow it up to the data-length int (4 + JSON +
     * padding), the JSON length, the JSON, zero padding, the data length, then the data. For
     * example, 30 JSON bytes with padding 3 give a first int of 37 and a total of 45 bytes plus
     * the data.
     */
    private static byte[] payload(String json, int padding, byte[] data) {
        byte[] j = json.getBytes(StandardCharsets.UTF_8);
        return le(12 + j.length + padding + data.length)
                .putInt(4 + j.length + padding).putInt(j.length).put(j).put(new byte[padding])
                .putInt(data.length).put(data).array();
    }

    /**
     * Each record starts with the byte 9, then id, parent, count, a flag byte and two ASCII
     * country bytes (zeros for none). The title and the context follow, each with a one-byte
     * length.
     */
    private static byte[] areaRecord(int id, int parent, int count, int flags, String country, String title, String context) {
        byte[] t = title.getBytes(StandardCharsets.UTF_8);
        byte[] c = context.getBytes(StandardCharsets.UTF_8);
        return le(1 + 12 + 1 + 2 + 1 + t.length + 1 + c.length)
                .put((byte) 9).putInt(id).putInt(parent).putInt(count).put((byte) flags)
                .put(country == null ? new byte[2] : country.getBytes(StandardCharsets.US_ASCII))
                .put((byte) t.length).put(t).put((byte) c.length).put(c).array();
    }

    private static byte[] areas() {
        // Per the assertions below, flag 0x04 turns browse on, and 0x01 | 0x02 together turn
        // highlight and boring on.
        byte[] a = areaRecord(1, 0, 12, 0x04, "US", "United States", "");
        byte[] b = areaRecord(2, 1, 7, 0x01 | 0x02, null, "Maui", "Hawaii");
        byte[] data = ByteBuffer.allocate(a.length + b.length).put(a).put(b).array();
        // The 3 padding bytes between the JSON and the data must be skipped by way of the first
        // int.
        return payload("{\"env\": \"development\", \"length\": 2}", 3, data);
    }

    @Test
    public void areasFileGivesEveryAreaWithItsFlagsAndInheritsNoCountry() throws IOException {
        AreasParser parser = new AreasParser(new ByteArrayInputStream(areas()));
        assertEquals("development", parser.getEnv());
        AreaList.AreaInfo[] infos = parser.getAreas();
        assertEquals(2, infos.length);
        assertEquals("United States", infos[0].title);
        assertEquals("US", infos[0].country);
        assertTrue(infos[0].browse);
        assertFalse(infos[0].highlight);
        assertEquals(1, infos[1].parentId);
        assertEquals(7, infos[1].count);
        assertTrue(infos[1].highlight);
        assertTrue(infos[1].boring);
        // Maui's zero country bytes stay null rather than taking its parent's "US".
        assertNull(infos[1].country);
        assertEquals("Hawaii", infos[1].titleContext);
    }

    @Test
    public void truncatedAreasFileFailsWithAnIoError() {
        byte[] whole = areas();
        try {
            // Dropping 5 bytes leaves only the first byte of the last record's 6-byte "Hawaii"
            // context, so the parser must fail instead of returning short data.
            new AreasParser(new ByteArrayInputStream(Arrays.copyOf(whole, whole.length - 5)));
            fail("parsed a truncated file");
        } catch (IOException expected) {
        }
    }

    /**
     * A fixed 104-byte record: 53 bytes of fields, then the UTF-8 title, with the rest left zero.
     * A title over 51 bytes makes put throw. baths2 counts half baths.
     */
    private static byte[] house(int id, double lat, double lng, int price, int beds, int baths2, int amens, byte[] calendar, String title) {
        ByteBuffer b = le(104).putInt(id).putInt(2).putDouble(lat).putDouble(lng)
                .putShort((short) price).put((byte) beds).put((byte) baths2).put((byte) amens).put(calendar);
        byte[] t = title.getBytes(StandardCharsets.UTF_8);
        return b.put(t).array();
    }

    @Test
    public void areaFileGivesTheAreaAndItsHouses() throws IOException {
        byte[] booked = new byte[24];
        booked[0] = 0x06; // days 1 and 2
        byte[] noData = new byte[24];
        // This top bit of the last calendar byte is what the test expects to mark a house as
        // having no calendar data.
        noData[23] = (byte) 0x80;
        byte[] h1 = house(11, 20.9, -156.7, 320, 2, 5, 0x2, booked, "Beach Condo");
        // The zero coordinates are expected to give a null loc, which is why getNumMapped counts
        // only the condo.
        byte[] h2 = house(12, 0, 0, 0, 0, 2, 0, noData, "Studio");
        // 208 bytes hold the two 104-byte records.
        byte[] houses = ByteBuffer.allocate(208).put(h1).put(h2).array();
        String json = "{\"id\": 2, \"parent_id\": 1, \"title\": \"Maui\", \"today\": \"2026-06-01T00:00:00Z\","
                + " \"amens\": [\"pool\", \"wifi\"], \"visible_amens\": [{\"key\": \"pool\", \"title\": \"Pool\"},"
                + " {\"key\": \"wifi\", \"title\": \"Wifi\"}], \"filters\": [], \"standard_filters\": {}, \"feeble\": true}";

        AreaParser parser = new AreaParser(new ByteArrayInputStream(payload(json, 0, houses)));
        Area area = parser.parse();
        assertTrue(parser.isDone());
        assertEquals("Maui", area.title);
        // The millisecond count of the JSON's "today" value, read as UTC.
        assertEquals(new Date(1780272000000L), area.today);
        assertTrue(area.feeble);
        assertEquals(2, area.numHouses());

        House condo = area.getHouse(11);
        assertEquals("Beach Condo", condo.title());
        assertEquals(320, condo.price);
        // baths2 of 5 decodes to 5 / 2 = 2.5.
        assertEquals(2.5f, condo.baths, 0);
        assertArrayEquals(new double[] {20.9, -156.7}, condo.loc, 0);
        assertTrue(condo.hasCalendarData());
        assertTrue(condo.isBooked(1));
        // Bit 3 of the first calendar byte is clear in 0x06, so day 3 is free.
        assertFalse(condo.isBooked(3));

        House studio = area.getHouse(12);
        assertNull(studio.loc);
        assertFalse(studio.hasCalendarData());
        assertEquals(1, area.getNumMapped());
    }
}
