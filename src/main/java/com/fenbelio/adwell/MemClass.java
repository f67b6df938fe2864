package com.fenbelio.adwell;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.fenbelio.adwell.util.ImageDownloader;
import com.fenbelio.adwell.util.Log;

/**
 * Convenience class to support mobile memory tuning. Android has a cap in memory available to
 * each application and this cap can vary a great deal between devices. This class provides
 * configuration details based on available memory to attempt to make use of available memory
 * as widely as possible.
 */
public class MemClass {
    /** Tag for logging. */
    private static final String LOG_TAG = "MemClass";

    /** Threshold to use 'xhigh' memory configuration. */
    private static final int THRESH_XHIGH = 60;
    /** Threshold to use 'high' memory configuration. */
    private static final int THRESH_HIGH = 48;
    /** Threshold to use 'medium' memory configuration. */
    private static final int THRESH_MEDIUM = 24;

    /** Cached maximum memory available on the device in megabytes. */
    private static int sMaxMem = 0;
    /** Cached active configuration. */
    private static Config sConfig = null;

    /**
     * Initializes this memory class with the given context so it sets up the correct config.
     * This must be called successfully prior to using any elements of this class.
     */
    public static void init(Context context) {
        // Determine memory limitation details.
        ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Per-application heap limit in megabytes, as reported by ActivityManager.
        sMaxMem = activityManager.getMemoryClass();

        // Determine screen size.
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        // Keeps only the screen size bits of screenLayout.
        int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // XHigh needs both at least 60 MB and a large or xlarge screen; a 64 MB device with a
        // normal screen falls through to High. The other bands are 48 MB and up for High, 24 to 47
        // for Medium, and below 24 for Low.
        if ((sMaxMem >= THRESH_XHIGH) && ((screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                || (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE))) {
            Log.i(LOG_TAG, "memclass = xhigh (" + sMaxMem + "MB)");
            sConfig = new XHigh();
        } else if (sMaxMem >= THRESH_HIGH) {
            Log.i(LOG_TAG, "memclass = high (" + sMaxMem + "MB)");
            sConfig = new High();
        } else if (sMaxMem >= THRESH_MEDIUM) {
            Log.i(LOG_TAG, "memclass = medium (" + sMaxMem + "MB)");
            sConfig = new Medium();
        } else {
            Log.i(LOG_TAG, "memclass = low (" + sMaxMem + "MB)");
            sConfig = new Low();
        }
        if(Log.d()) Log.d(LOG_TAG, sConfig.toString());
    }

    /** Gets the name associated with the active configuration. */
    public static String name() {
        // sConfig stays null until init runs, so each accessor reading it throws
        // NullPointerException if called first.
        return sConfig.getName();
    }
    /**
     * Quality to use for the currently-selected images: e.g. the one visible to the user.
     * A null value indicates no image should be used, implying image data needs to be purged.
     */
    public static ImageDownloader.Quality primaryQuality() {
        return sConfig.primaryQuality;
    }
    /**
     * Quality to use for secondary images: e.g. those that are adjacent to the one primary
     * selected.
     * A null value indicates no image should be used, implying image data needs to be purged.
     */
    public static ImageDownloader.Quality secondaryQuality() {
        return sConfig.secondaryQuality;
    }
    /**
     * Quality to use for the full width images e.g. the header images displayed on the house
     * list screen.
     * A null value indicates no image should be used, implying image data needs to be purged.
     */
    public static ImageDownloader.Quality wideImageQuality() {
        return sConfig.wideImageQuality;
    }
    /**
     * Whether to show a map for the house view.
     */
    public static boolean showMap() {
        return sConfig.showMap;
    }
    /**
     * Maximum capacity of the map tile cache.
     */
    public static int tileCacheCapacity() {
        return sConfig.tileCacheCapacity;
    }
    /**
     * Image cache capacity for the main image views expressed as a percentage of the single-value
     * of this memory class.
     */
    public static int imageCacheCapacityPerc() {
        return sConfig.imageCacheCapacityPerc;
    }
    /**
     * Maximum number of characters which can appear in a house title: longer titles will
     * be truncated.
     */
    public static int maxHouseTitleLen() {
        return sConfig.maxHouseTitleLen;
    }
    /**
     * Maximum memory available on the device in MB.
     */
    public static int maxMem() {
        // 0 until init runs.
        return sMaxMem;
    }

    private abstract static class Config {
        /**
         * These are the XHigh values. Each subclass changes only the fields that differ from its
         * parent.
         */
        public ImageDownloader.Quality primaryQuality = ImageDownloader.Quality.HIGH;
        public ImageDownloader.Quality secondaryQuality = ImageDownloader.Quality.HIGH;
        public ImageDownloader.Quality wideImageQuality = ImageDownloader.Quality.HIGH;
        public boolean showMap = true;
        public int tileCacheCapacity = 30;
        public int imageCacheCapacityPerc = 10;
        public int maxHouseTitleLen = 51;

        public abstract String getName();

        @Override
        public String toString() {
            // Multi-line dump, used for the debug log in init.
            String str = "MemClass.Config {\n";
            str += " primaryQuality = " + primaryQuality + "\n";
            str += " secondaryQuality = " + secondaryQuality + "\n";
            str += " wideImageQuality = " + wideImageQuality + "\n";
            str += " showMap = " + showMap + "\n";
            str += " tileCacheCapacity = " + tileCacheCapacity + "\n";
            str += " imageCacheCapacityPerc = " + imageCacheCapacityPerc + "\n";
            str += " maxHouseTitleLen = " + maxHouseTitleLen + "\n";
            return str + "}";
        }
    }

    /**
     * Low memory configuration.
     */
    private static class Low extends Medium {
        private static final String NAME = "Low";

        /**
         * Base constructors run first, so Low ends up with Medium's qualities (MEDIUM, LOW,
         * MEDIUM_HIGH), a tile cache of 12 and an image cache of 5%. It also hides the map and
         * limits titles to 28 characters.
         */
        public Low() {
            showMap = false;
            maxHouseTitleLen = 28;
        }

        @Override
        public String getName() {
            return NAME;
        }
    }
    /**
     * Medium memory configuration.
     */
    private static class Medium extends High {
        private static final String NAME = "Medium";

        /**
         * Keeps High's MEDIUM_HIGH wide image quality while primary drops to MEDIUM and secondary
         * to LOW.
         */
        public Medium() {
            primaryQuality = ImageDownloader.Quality.MEDIUM;
            secondaryQuality = ImageDownloader.Quality.LOW;
            tileCacheCapacity = 12;
            imageCacheCapacityPerc = 5;
        }

        @Override
        public String getName() {
            return NAME;
        }
    }
    /**
     * High memory configuration.
     */
    private static class High extends XHigh  {
        private static final String NAME = "High";

        public High() {
            secondaryQuality = ImageDownloader.Quality.MEDIUM;
            wideImageQuality = ImageDownloader.Quality.MEDIUM_HIGH;
        }

        @Override
        public String getName() {
            return NAME;
        }
    }
    /**
     * Extra high memory configuration.
     */
    private static class XHigh extends Config {
        private static final String NAME = "XHigh";

        public XHigh() {
        }

        @Override
        public String getName() {
            return NAME;
        }
    }
}
