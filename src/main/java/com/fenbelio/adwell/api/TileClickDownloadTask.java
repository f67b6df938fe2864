/*
 * Parses a response body as a single House and, at debug level, logs how many milliseconds the
 * parse took.
 */
package com.fenbelio.adwell.api;

import com.fenbelio.adwell.model.House;
import com.fenbelio.adwell.util.DownloadTask;
import com.fenbelio.adwell.util.Log;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TileClickDownloadTask extends DownloadTask<House> {

    @Override
    protected House processStream(InputStream inputStream) throws IOException {
        long timeStart = System.currentTimeMillis();
        House house;
        Gson gson = new Gson();
        // Uses a fresh default Gson rather than the instance from House.getGson() that
        // HouseDownloader uses.
        house = gson.fromJson(new InputStreamReader(inputStream), House.class);
        long timeJson = System.currentTimeMillis() - timeStart;
        if (Log.d()) Log.d(TileClickDownloadTask.class.getSimpleName(), "TIME: processStream " + timeJson + " ms");
        return house;
    }
}
