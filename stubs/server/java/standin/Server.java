// Stand-in for the app's servers (API, web and asset hosts, and the house screen's static map), for runs and tests on this machine.
// Every answer is computed from the catalogue file beside it (stubs/server/catalogue.json) and
// the request, in the forms the app's parsers read (../shared/FORMATS.md). Start it alone with
//   bash build.sh test-compile exec:java -Dexec.mainClass=standin.Server -Dexec.classpathScope=test
// It listens on port 80 (or -Dstandin.port) of this machine.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class Server {
    private static final int HOUSE_BYTES = 104;
    private static final int TILE = 256;
    private static final int TAP_RADIUS = 8; // tile pixels

    private final JsonObject mCatalogue;
    private final JsonArray mAreas;
    private final JsonArray mHouses;
    private final List<Map<String, String>> mInquiries = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final AtomicInteger mLastInquiryId = new AtomicInteger();
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer mHttp;

    public Server(Path catalogue) throws IOException {
        try (Reader r = Files.newBufferedReader(catalogue, StandardCharsets.UTF_8)) {
            mCatalogue = JsonParser.parseReader(r).getAsJsonObject();
        }
        mAreas = mCatalogue.getAsJsonArray("areas");
        mHouses = mCatalogue.getAsJsonArray("houses");
    }

    public static void main(String[] args) throws IOException {
        Server server = new Server(Paths.get("stubs/server/catalogue.json"));
        server.start(Integer.getInteger("standin.port", 80));
        System.out.println("stand-in server on port " + server.mHttp.getAddress().getPort());
    }

    public void start(int port) throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mHttp.createContext("/", this::handle);
        mHttp.start();
    }

    public void stop() {
        mHttp.stop(0);
    }

    /** Every request so far, as its path and query: a copy, as the server's threads go on adding. */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    /** The inquiries that were accepted, each as its posted fields: a copy. */
    public List<Map<String, String>> inquiries() {
        synchronized (mInquiries) {
            return new ArrayList<>(mInquiries);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            mRequests.add(ex.getRequestURI().toString());
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            Matcher m;
            if (path.equals("/api/areas")) {
                send(ex, 200, "application/octet-stream", areas());
            } else if (path.equals("/api/area") && area(intParam(q, "id")) != null) {
                send(ex, 200, "application/octet-stream", area(area(intParam(q, "id"))));
            } else if (path.equals("/api/house")) {
                JsonArray out = new JsonArray();
                for (String id : q.getOrDefault("id", "").split(",")) {
                    JsonObject h = id.isEmpty() ? null : house(Integer.parseInt(id));
                    if (h != null) out.add(houseJson(h, "1".equals(q.get("all"))));
                }
                send(ex, 200, "application/json", utf8(out.toString()));
            } else if (path.equals("/api/inquiry") && "POST".equals(ex.getRequestMethod())) {
                inquiry(ex, intParam(q, "id"));
            } else if ((m = Pattern.compile("/u/tile/(\\d+)/(\\d+)/(\\d+)/(\\d+)\\.png").matcher(path)).matches()) {
                send(ex, 200, "image/png", tile(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), q));
            } else if ((m = Pattern.compile("/u/tile_click/(\\d+)/(\\d+)").matcher(path)).matches()) {
                JsonObject h = tap(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                        Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng")), q);
                send(ex, 200, "application/json", utf8(h == null ? "" : tapJson(h).toString()));
            } else if ((m = Pattern.compile("/c/.*?(?:/(\\d+)x(\\d+))?/([^/]+)\\.jpg").matcher(path)).matches()) {
                int w = m.group(1) != null ? Integer.parseInt(m.group(1)) : 320;
                int h = m.group(2) != null ? Integer.parseInt(m.group(2)) : 240;
                send(ex, 200, "image/jpeg", image(Math.min(w, 2048), Math.min(h, 2048), path));
            } else if (path.equals("/maps/api/staticmap")) {
                // Only the size parameter is read; the Static Maps API's center, zoom and markers
                // parameters are ignored here, so the dot sits in the middle whatever location is
                // asked for.
                String[] size = q.get("size").split("x");
                send(ex, 200, "image/png", staticMap(Math.min(Integer.parseInt(size[0]), 2048),
                        Math.min(Integer.parseInt(size[1]), 2048)));
            } else if (path.startsWith("/u/e/") || path.equals("/u/shared_favorites")) {
                String page = page(path, q);
                if (page == null) send(ex, 404, "text/plain", utf8("not found"));
                else send(ex, 200, "text/html; charset=utf-8", utf8(page));
            } else {
                send(ex, 404, "text/plain", utf8("not found"));
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", utf8(String.valueOf(e)));
        }
    }

    // ---- catalogue ----

    private JsonObject area(int id) {
        for (JsonElement e : mAreas) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private JsonObject house(int id) {
        for (JsonElement e : mHouses) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private boolean within(int areaId, int ancestorId) {
        for (JsonObject a = area(areaId); a != null; a = area(a.get("parent").getAsInt())) {
            if (a.get("id").getAsInt() == ancestorId) return true;
        }
        return false;
    }

    /** The houses of an area and its sub-areas. */
    private List<JsonObject> housesOf(int areaId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : mHouses) {
            if (within(e.getAsJsonObject().get("area").getAsInt(), areaId)) out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static boolean hasFlag(JsonObject area, String flag) {
        return area.has("flags") && area.getAsJsonArray("flags").contains(new com.google.gson.JsonPrimitive(flag));
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private String country(JsonObject area) {
        for (JsonObject a = area; a != null; a = area(a.get("parent").getAsInt())) {
            if (a.has("country")) return a.get("country").getAsString();
        }
        return "US";
    }

    private static Date today() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    /** The bit of an amenity: the catalogue's first amenity is the highest bit. */
    private int amenBit(String key) {
        JsonArray all = mCatalogue.getAsJsonArray("amens");
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).getAsJsonObject().get("key").getAsString().equals(key)) return 1 << (all.size() - 1 - i);
        }
        return 0;
    }

    private int amenBits(JsonObject house) {
        int bits = 0;
        if (house.has("amens")) {
            for (JsonElement key : house.getAsJsonArray("amens")) bits |= amenBit(key.getAsString());
        }
        return bits;
    }

    /** 24 bytes: bit b of byte k set = day 8k+b after today booked; 0x80 of the last byte = no data. */
    private static byte[] calendar(JsonObject house) {
        byte[] cal = new byte[24];
        if (!house.has("booked")) {
            cal[23] = (byte) 0x80;
        } else {
            for (JsonElement d : house.getAsJsonArray("booked")) {
                int day = d.getAsInt();
                if (day >= 0 && day < 191) cal[day / 8] |= 1 << (day % 8);
            }
        }
        return cal;
    }

    // ---- /api/areas and /api/area ----

    private byte[] areas() throws IOException {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        for (JsonElement e : mAreas) {
            JsonObject a = e.getAsJsonObject();
            byte[] title = utf8(a.get("title").getAsString());
            byte[] context = utf8(a.has("title_context") ? a.get("title_context").getAsString() : "");
            ByteBuffer b = le(1 + 12 + 1 + 2 + 1 + title.length + 1 + context.length);
            b.put((byte) 4).putInt(a.get("id").getAsInt()).putInt(a.get("parent").getAsInt())
                    .putInt(housesOf(a.get("id").getAsInt()).size());
            b.put((byte) ((hasFlag(a, "highlight") ? 1 : 0) | (hasFlag(a, "boring") ? 2 : 0) | (hasFlag(a, "browse") ? 4 : 0)));
            b.put(utf8(country(a)));
            b.put((byte) title.length).put(title).put((byte) context.length).put(context);
            records.write(b.array());
        }
        JsonObject header = new JsonObject();
        header.addProperty("env", mCatalogue.get("env").getAsString());
        header.addProperty("length", mAreas.size());
        return payload(utf8(header.toString()), records.toByteArray());
    }

    private byte[] area(JsonObject area) throws IOException {
        int id = area.get("id").getAsInt();
        List<JsonObject> houses = housesOf(id);
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("parent_id", area.get("parent").getAsInt());
        json.addProperty("title", area.get("title").getAsString());
        json.addProperty("today", date(today()));
        JsonArray amens = new JsonArray();
        for (JsonElement a : mCatalogue.getAsJsonArray("amens")) amens.add(a.getAsJsonObject().get("key"));
        json.add("amens", amens);
        json.add("visible_amens", mCatalogue.getAsJsonArray("amens"));
        json.add("filters", new Gson().toJsonTree(new String[] {"beds", "baths", "price"}));
        String cur = mCatalogue.getAsJsonObject("currencies").get(country(area)).getAsString();
        JsonObject filters = new JsonObject();
        filters.add("beds", filter("beds", new String[] {"Any", "1+", "2+", "3+", "4+"}, new int[][] {{}, {1, 0}, {2, 0}, {3, 0}, {4, 0}}));
        filters.add("baths", filter("baths", new String[] {"Any", "1+", "2+", "3+"}, new int[][] {{}, {1, 0}, {2, 0}, {3, 0}}));
        filters.add("price", filter("price", new String[] {"Any", "Under " + cur + "200", cur + "200 to " + cur + "300", "Over " + cur + "300"},
                new int[][] {{}, {0, 200}, {200, 300}, {300, 0}}));
        json.add("standard_filters", filters);
        json.addProperty("feeble", houses.size() < 2);

        ByteArrayOutputStream records = new ByteArrayOutputStream();
        for (JsonObject h : houses) {
            ByteBuffer b = le(HOUSE_BYTES);
            b.putInt(h.get("id").getAsInt()).putInt(h.get("area").getAsInt());
            b.putDouble(h.get("lat").getAsDouble()).putDouble(h.get("lng").getAsDouble());
            b.putShort((short) h.get("price").getAsInt()).put((byte) h.get("beds").getAsInt())
                    .put((byte) Math.round(h.get("baths").getAsFloat() * 2)).put((byte) amenBits(h));
            b.put(calendar(h));
            byte[] title = utf8(h.get("title").getAsString());
            b.put(title, 0, Math.min(51, title.length));
            records.write(b.array());
        }
        return payload(utf8(json.toString()), records.toByteArray());
    }

    private static JsonObject filter(String key, String[] values, int[][] ranges) {
        JsonObject f = new JsonObject();
        f.addProperty("key", key);
        f.add("values", new Gson().toJsonTree(values));
        f.add("ranges", new Gson().toJsonTree(ranges));
        return f;
    }

    /** P = 4 + J, J, the JSON, then the data length and the data. */
    private static byte[] payload(byte[] json, byte[] data) {
        ByteBuffer b = le(12 + json.length + data.length);
        b.putInt(4 + json.length).putInt(json.length).put(json).putInt(data.length).put(data);
        return b.array();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    // ---- /api/house ----

    private JsonObject houseJson(JsonObject h, boolean all) {
        JsonObject o = tapJson(h);
        o.addProperty("baths", h.get("baths").getAsFloat());
        o.addProperty("amensInt", amenBits(h));
        o.addProperty("description", str(h, "description"));
        o.addProperty("phone", str(h, "phone"));
        o.addProperty("url", str(h, "url"));
        o.addProperty("inquiry_type", str(h, "inquiry_type"));
        o.addProperty("hidden", false);
        if (h.has("company")) {
            JsonObject company = new JsonObject();
            company.addProperty("title", h.get("company").getAsString());
            o.add("company", company);
        }
        if (h.has("features")) o.add("features", h.get("features"));
        if (all) {
            JsonArray photos = new JsonArray();
            if (h.has("photos")) {
                for (JsonElement p : h.getAsJsonArray("photos")) {
                    JsonObject photo = new JsonObject();
                    photo.add("src", p);
                    photos.add(photo);
                }
            }
            o.add("photos", photos);
            o.addProperty("today", date(today()));
            if (h.has("booked") && h.getAsJsonArray("booked").size() > 0) {
                JsonArray booked = new JsonArray();
                for (JsonElement d : h.getAsJsonArray("booked")) {
                    booked.add(date(new Date(today().getTime() + d.getAsLong() * 86400000L)));
                }
                o.add("calendar", booked);
            }
            if (h.has("rate_table")) o.add("rate_table", h.get("rate_table"));
        }
        return o;
    }

    private static JsonObject tapJson(JsonObject h) {
        JsonObject o = new JsonObject();
        o.addProperty("id", h.get("id").getAsInt());
        o.addProperty("parent_id", h.get("area").getAsInt());
        o.addProperty("title", h.get("title").getAsString());
        o.addProperty("price", h.get("price").getAsInt());
        o.addProperty("beds", h.get("beds").getAsInt());
        JsonArray loc = new JsonArray();
        loc.add(h.get("lat"));
        loc.add(h.get("lng"));
        o.add("loc", loc);
        return o;
    }

    // ---- /api/inquiry ----

    private void inquiry(HttpExchange ex, int houseId) throws IOException {
        Map<String, String> form = parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String name = form.getOrDefault("inquiry[user_attributes][name]", "").trim();
        String email = form.getOrDefault("inquiry[user_attributes][email]", "").trim();
        JsonObject house = house(houseId);
        String field = null, message = null;
        if (house == null || str(house, "inquiry_type") == null) {
            field = "text";
            message = "this house takes no inquiries";
        } else if (name.split("\\s+").length < 2) {
            field = "name";
            message = "needs a first and a last name";
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[a-zA-Z]{2,}")) {
            field = "email";
            message = "is not a valid address";
        } else if ("flipkey".equals(str(house, "inquiry_type")) && !form.containsKey("inquiry[when]")) {
            field = "when";
            message = "are needed";
        }
        if (field == null) {
            form.put("house", Integer.toString(houseId));
            mInquiries.add(form);
            send(ex, 200, "application/json", utf8("{\"status\":\"ok\"}"));
            return;
        }
        String id = form.get("inquiry[id]");
        if (id == null) {
            id = Integer.toString(mLastInquiryId.incrementAndGet());
        }
        JsonObject error = new JsonObject();
        JsonArray messages = new JsonArray();
        messages.add(message);
        error.add(field, messages);
        JsonObject body = new JsonObject();
        body.addProperty("status", "error");
        body.addProperty("id", id);
        body.add("error", error);
        send(ex, 400, "application/json", utf8(body.toString()));
    }

    // ---- tiles and taps ----

    /** The houses of the area that pass the filter query (../shared/FORMATS.md). */
    private List<JsonObject> filtered(int areaId, Map<String, String> q) {
        List<JsonObject> out = new ArrayList<>();
        int amens = 0;
        if (q.containsKey("amens")) {
            for (String key : q.get("amens").split(",")) amens |= amenBit(key);
        }
        for (JsonObject h : housesOf(areaId)) {
            if (minMax(q.get("beds"), h.get("beds").getAsFloat()) && minMax(q.get("baths"), h.get("baths").getAsFloat())
                    && minMax(q.get("price"), h.get("price").getAsFloat()) && (amenBits(h) & amens) == amens
                    && available(h, q.get("when"))) {
                out.add(h);
            }
        }
        return out;
    }

    /** min-max as the app's filter reads it: equal = exact, 0 = open end, max exclusive when min is 0. */
    private static boolean minMax(String range, float value) {
        if (range == null) return true;
        String[] p = range.split("-");
        int min = Integer.parseInt(p[0]), max = Integer.parseInt(p[1]);
        if (min == max) return value == min;
        if (min > 0 && value < min) return false;
        if (max > 0) return value != 0 && (min == 0 ? value < max : value <= max);
        return true;
    }

    private static boolean available(JsonObject h, String when) {
        if (when == null) return true;
        if (!h.has("booked")) return false; // no calendar: the app leaves it out of a date range too
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            String[] p = when.split("-");
            long from = (f.parse(p[0]).getTime() - today().getTime()) / 86400000L;
            long to = (f.parse(p[1]).getTime() - today().getTime()) / 86400000L;
            for (JsonElement d : h.getAsJsonArray("booked")) {
                if (d.getAsLong() >= from && d.getAsLong() < to) return false;
            }
            return true;
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static double worldX(double lng, int zoom) {
        return (lng + 180) / 360 * TILE * (1 << zoom);
    }

    private static double worldY(double lat, int zoom) {
        double s = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * TILE * (1 << zoom);
    }

    /** A transparent tile with a dot for each house in it; y counts from the south (TMS). */
    private byte[] tile(int areaId, int zoom, int x, int tmsY, Map<String, String> q) throws IOException {
        int y = (1 << zoom) - 1 - tmsY;
        BufferedImage img = new BufferedImage(TILE, TILE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xD8, 0x43, 0x15));
        for (JsonObject h : filtered(areaId, q)) {
            int px = (int) (worldX(h.get("lng").getAsDouble(), zoom) - x * TILE);
            int py = (int) (worldY(h.get("lat").getAsDouble(), zoom) - y * TILE);
            if (px >= -5 && px < TILE + 5 && py >= -5 && py < TILE + 5) g.fillOval(px - 5, py - 5, 10, 10);
        }
        g.dispose();
        return encode(img, "png");
    }

    /** The house nearest the tap within a few tile pixels, or null. */
    private JsonObject tap(int areaId, int zoom, double lat, double lng, Map<String, String> q) {
        JsonObject best = null;
        double bestDist = TAP_RADIUS;
        for (JsonObject h : filtered(areaId, q)) {
            double dist = Math.hypot(worldX(h.get("lng").getAsDouble(), zoom) - worldX(lng, zoom),
                    worldY(h.get("lat").getAsDouble(), zoom) - worldY(lat, zoom));
            if (dist <= bestDist) {
                best = h;
                bestDist = dist;
            }
        }
        return best;
    }

    // ---- images and pages ----

    /** A plain JPEG of the asked size, in a colour of its own for each path. */
    private static byte[] image(int w, int h, String path) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xFFFF) / 65535f, 0.45f, 0.8f));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return encode(img, "jpg");
    }

    /** The house screen's small map (maps.google.com's static map, pointed here): a plain field of
     *  the asked size with a marker dot at its centre, where the asked location is. No map is drawn. */
    private static byte[] staticMap(int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xC8, 0xE6, 0xC9));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0xD8, 0x43, 0x15));
        g.fillOval(w / 2 - 6, h / 2 - 6, 12, 12);
        g.dispose();
        return encode(img, "png");
    }

    private static byte[] encode(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private String page(String path, Map<String, String> q) {
        StringBuilder body = new StringBuilder();
        if (path.equals("/u/e/news") || path.equals("/u/e/news_more")) {
            body.append("<h1>Destinations</h1><ul>");
            for (JsonElement e : mAreas) {
                JsonObject a = e.getAsJsonObject();
                if (hasFlag(a, "highlight")) {
                    body.append("<li>").append(esc(a.get("title").getAsString())).append(": ")
                            .append(housesOf(a.get("id").getAsInt()).size()).append(" rentals</li>");
                }
            }
            body.append("</ul>");
            if (path.equals("/u/e/news_more")) body.append("<p><a href=\"/u/e/news\">More news</a></p>");
        } else if (path.startsWith("/u/e/details/")) {
            JsonObject h = house(Integer.parseInt(path.substring("/u/e/details/".length())));
            if (h == null) return null;
            body.append("<h1>").append(esc(h.get("title").getAsString())).append("</h1><p>")
                    .append(esc(String.valueOf(str(h, "description")))).append("</p>");
        } else if (path.equals("/u/shared_favorites")) {
            body.append("<h1>Favorites</h1><ul>");
            for (String id : q.getOrDefault("ids", "").split(",")) {
                JsonObject h = id.isEmpty() ? null : house(Integer.parseInt(id));
                if (h != null) body.append("<li>").append(esc(h.get("title").getAsString())).append("</li>");
            }
            body.append("</ul>");
        } else {
            return null;
        }
        body.append("<p><a href=\"d:back\">Back</a></p>");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Adwell</title></head><body>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- plumbing ----

    private static int intParam(Map<String, String> q, String key) {
        return q.containsKey(key) ? Integer.parseInt(q.get(key)) : 0;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
