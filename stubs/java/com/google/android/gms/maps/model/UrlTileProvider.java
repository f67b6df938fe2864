// Stand-in for the Google Maps v2 UrlTileProvider: fetches each tile from the URL it names.
package com.google.android.gms.maps.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {
    private final int mWidth;
    private final int mHeight;

    public UrlTileProvider(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);

    @Override
    public Tile getTile(int x, int y, int zoom) {
        URL url = getTileUrl(x, y, zoom);
        if (url == null) {
            return NO_TILE;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                // A status other than 200 gives NO_TILE in this stub, unlike the Google Maps
                // library, which gives null when the server answers with an error such as 404.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return NO_TILE;
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
                return new Tile(mWidth, mHeight, out.toByteArray());
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
