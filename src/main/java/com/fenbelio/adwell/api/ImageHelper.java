/*
 * Builds image URLs on the asset server for areas, houses, photos and wallpapers, sized to the
 * nearest size the server offers. A square request picks the first entry in SIZES that is at least
 * as large as the requested pixel size. A rectangular request picks the first entry in RECT_SIZES
 * that covers both width and height. If nothing fits, the largest entry is used. Variants that
 * take a Context first convert dp to pixels, or take the longer screen side for full-screen
 * images, using the default display's metrics.
 */
package com.fenbelio.adwell.api;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.fenbelio.adwell.FenbelioApp;
import com.fenbelio.adwell.util.Log;

public class ImageHelper {

    private static final String LOG_TAG = ImageHelper.class.getSimpleName();

    private static final boolean ALLOW_FULL_SCREEN = false;

    /**
     * Width and height of one server rectangle; the array constructor reads the first two
     * elements, so it needs at least two.
     */
    static private class Size {
        int width;
        int height;
        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
        Size(int[] sizes) {
            this(sizes[0], sizes[1]);
        }
    }

    /**
     * Must stay in ascending order: the lookup returns the first fit, which is then the smallest
     * fit.
     */
    private static final int[] SIZES = { 50, 100, 160, 256, 512, 1024 };
    /**
     * Also ascending, and checked in order by the two-argument lookup.
     */
    private static final Size[] RECT_SIZES = {
        new Size(640, 256),
        new Size(1024, 512),
    };

    public static String areaUrlPx(int sizePx, int areaId) {
        // Example: 120 px maps to 160; 2000 px finds no fit, gets -1 and falls back to 1024.
        int servSize = photoSizeBiggerThan(sizePx);
        if (servSize < 0) {
            servSize = biggestSize();
        }
        return "http://" + FenbelioApp.ASSET_SERVER + "/c/area/" + servSize + "x" + servSize + "/" + areaId + ".jpg";
    }

    public static String areaUrlPx(int widthPx, int heightPx, int areaId) {
        // Example: 700×300 skips 640×256 because the width is too small and returns 1024×512.
        // Anything larger than 1024×512 in either dimension gets null and falls back to 1024×512.
        Size servSize = photoSizeBiggerThan(widthPx, heightPx);
        if (servSize == null) {
            servSize = biggestRect();
        }
        return "http://" + FenbelioApp.ASSET_SERVER + "/c/area/" + servSize.width + "x" + servSize.height + "/" + areaId + ".jpg";
    }

    public static String fullScreenHouseUrl(Context context, int houseId) {
        return houseUrlPx(fullScreenPx(context), houseId);
    }

    public static String houseUrl(Context context, int size, int houseId) {
        return houseUrlPx(dipToPixels(context, size), houseId);
    }

    public static String houseUrlPx(int sizePx, int houseId) {
        int servSize = photoSizeBiggerThan(sizePx);
        if (servSize < 0) {
            servSize = ImageHelper.biggestSize();
        }
        return (servSize > 0) ?
                "http://" + FenbelioApp.ASSET_SERVER + "/c/house/" + servSize + "x" + servSize + "/" + houseId + ".jpg"
           : "http://" + FenbelioApp.ASSET_SERVER + "/c/house/" + houseId + ".jpg";
    }

    public static String houseUrlPx(int widthPx, int heightPx, int houseId) {
        Size servSize = photoSizeBiggerThan(widthPx, heightPx);
        if (servSize == null) {
            servSize = biggestRect();
        }
        return "http://" + FenbelioApp.ASSET_SERVER + "/c/house/" + servSize.width + "x" + servSize.height + "/" + houseId + ".jpg";
    }

    /**
     * Builds a house photo URL with an arbitrary size spec.
     */
    public static String houseUrl(String sizeSpec, int houseId) {
        // The size spec is inserted into the path as given, between the house folder and the id.
        return "http://" + FenbelioApp.ASSET_SERVER + "/c/house/" + sizeSpec + "/" + houseId + ".jpg";
    }

    public static String fullScreenPhotoUrl(Context context, String photoRelUrl) {
        return photoUrlPx(ImageHelper.fullScreenPx(context), photoRelUrl);
    }

    public static String photoUrl(Context context, int size, String photoRelUrl) {
        return photoUrlPx(dipToPixels(context, size), photoRelUrl);
    }

    /**
     * Builds a photo URL for the smallest available server size at least as big as the given size
     */
    public static String photoUrlPx(int sizePx, String photoRelUrl) {
        int servSize = photoSizeBiggerThan(sizePx);
        if (servSize < 0) {
            servSize = ImageHelper.biggestSize();
        }
        return (servSize > 0) ?
                "http://" + FenbelioApp.ASSET_SERVER + "/c/thumb/" + servSize + "x" + servSize + "/" + photoRelUrl
              : "http://" + FenbelioApp.ASSET_SERVER + "/c/photos/" + photoRelUrl;
    }

    public static String photoUrlPx(int widthPx, int heightPx, String photoRelUrl) {
        Size servSize = photoSizeBiggerThan(widthPx, heightPx);
        if (servSize == null) {
            servSize = biggestRect();
        }
        return "http://" + FenbelioApp.ASSET_SERVER + "/c/thumb/" + servSize.width + "x" + servSize.height + "/" + photoRelUrl;
    }

    public static String wallpaperUrl(Context context, int size, String wallpaper) {
        return wallpaperUrlPx(dipToPixels(context, size), wallpaper);
    }

    public static String wallpaperUrlPx(int sizePx, String wallpaper) {
        int servSize = photoSizeBiggerThan(sizePx);
        if (servSize < 0) {
            servSize = ImageHelper.biggestSize();
        }
        return "http://" + FenbelioApp.ASSET_SERVER + "/c/roots_wallpaper/" + servSize + "x" + servSize + "/" + wallpaper + ".jpg";
    }

    /**
     * @return the image size bigger than or equal to the given size, or -1 if no such size exists
     */
    private static int photoSizeBiggerThan(int size) {
        for (int servSize : SIZES) {
            if (servSize >= size) {
                return servSize;
            }
        }
        return -1;
    }

    /**
     * @return the image size bigger than or equal to the given size, or null if no such size exists
     */
    private static Size photoSizeBiggerThan(int widthPx, int heightPx) {
        for (Size servSize : RECT_SIZES) {
            // Both dimensions must fit, so a rectangle that is wider but shorter than requested is
            // passed over.
            if (servSize.width >= widthPx && servSize.height >= heightPx) {
                return servSize;
            }
        }
        return null;
    }

    private static int biggestSize() {
        return SIZES[SIZES.length - 1];
    }

    private static Size biggestRect() {
        return RECT_SIZES[RECT_SIZES.length - 1];
    }

    private static int dipToPixels(Context context, int size) {
        // TypedValue scales dp by the display density and the cast truncates; for example, 48 dp
        // at density 1.5 gives 72 px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, size, getDisplayMetrics(context));
    }

    public static int fullScreenPx(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        // Using the longer side gives the same size in portrait and landscape, so the chosen URL
        // does not change on rotation.
        return Math.max(metrics.heightPixels, metrics.widthPixels);
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics;
    }

    public static void logScreenMetrics(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        if (Log.d()) Log.d("HomeActivity", "screen metrics = " + metrics);
    }
}
