package com.fenbelio.adwell.api;

import android.net.Uri;
import android.text.TextUtils;

import com.fenbelio.adwell.FenbelioApp;

/** Builds URLs for the API and web servers */
public class Api {    
    private static String USER_AGENT;
    static {
        // Uses the platform http.agent property when present, so a value such as "Dalvik/2.1.0"
        // gives "adwell/0 Dalvik/2.1.0"; when it is unset the bare "adwell/0" is used.
        if (System.getProperty("http.agent") == null) {
            USER_AGENT = "adwell/0";
        } else {
            USER_AGENT = "adwell/0" 
                         + " " + System.getProperty("http.agent");
        }
    }

    // GET /api/roots
    public static String rootsUrl() {
        Uri.Builder ub = baseApiUrl("/api/roots");
        decorateUrl(ub);
        return ub.toString();
    }


    // GET /api/areas
    public static String areasUrl() {
        Uri.Builder ub = baseApiUrl("/api/areas");
        decorateUrl(ub);
        return ub.toString();
    }


    // GET /api/area?id=<areaId>
    public static String areaUrl(int areaId) {
        Uri.Builder ub = baseApiUrl("/api/area");
        // Own parameters are appended before decorateUrl, so areaId 42 yields a query ordered
        // "id=42&u=...&v=7".
        ub.appendQueryParameter("id", Integer.toString(areaId));
        decorateUrl(ub);
        return ub.toString();
    }


    // GET /api/house
    //
    // Options:
    //   id=123,345  numeric house id's, comma delimited
    //   all=1       (optional) all fields
    public static String houseUrl(Integer[] houseIds) {
        return houseUrl(houseIds, false);
    }

    public static String houseUrl(Integer[] houseIds, boolean getAllFields) {
        Uri.Builder ub = baseApiUrl("/api/house");
        // Ids are joined with commas, so {12, 34} becomes "12,34"; an empty array gives an empty
        // id value.
        ub.appendQueryParameter("id", TextUtils.join(",", houseIds));
        if (getAllFields) {
            ub.appendQueryParameter("all", "1");
        }
        decorateUrl(ub);
        return ub.toString();
    }

    // GET /u/e/details/1234
    public static String detailsUrl(int houseId) {
        // The house id is part of the path rather than the query, as in /u/e/details/1234.
        Uri.Builder ub = baseWebUrl("/u/e/details/" + houseId);
        decorateUrl(ub);
        return ub.toString();
    }


    // GET /api/inquiry
    // Options: id=123 
    public static String inquiryUrl(int houseId) {
        Uri.Builder ub = baseApiUrl("/api/inquiry");
        ub.appendQueryParameter("id", Integer.toString(houseId));
        decorateUrl(ub);
        return ub.toString();
    }


    // GET /u/e/news
    public static String newsUrl() {
        Uri.Builder ub = baseWebUrl("/u/e/news");
        decorateUrl(ub);
        return ub.toString();
    }

    // GET /u/e/news_more
    public static String newsMoreUrl() {
        Uri.Builder ub = baseWebUrl("/u/e/news_more");
        decorateUrl(ub);
        return ub.toString();
    }


    // GET /u/shared_favorites
    public static String sharedFavoritesUrl(Integer[] houseIds) {
        // Unlike the other builders, no u or v parameters are added to this URL.
        Uri.Builder ub = baseWebUrl("/u/shared_favorites");
        ub.appendQueryParameter("ids", TextUtils.join(",", houseIds));
        return ub.toString();
    }


    // user agent string
    public static String userAgent() {
        return USER_AGENT;
    }

    private static Uri.Builder baseApiUrl(String path) {
        // The scheme is always plain http; path() then sets the path that follows the host.
        Uri.Builder builder = Uri.parse("http://" + 
                                        FenbelioApp.API_SERVER).buildUpon();
        builder.path(path);
        return builder;
    }

    private static Uri.Builder baseWebUrl(String path) {
        Uri.Builder builder = Uri.parse("http://" + 
                                        FenbelioApp.WEB_SERVER).buildUpon();
        builder.path(path);
        return builder;
    }

    // Add the installation id and API version 
    private static void decorateUrl(Uri.Builder builder) {
        builder.appendQueryParameter("u", Installation.id());
        // The API version sent is the fixed number 7.
        builder.appendQueryParameter("v", Integer.toString(7));
    }
}
