/*
 * Describes one search filter as a key plus parallel arrays of display values and numeric ranges,
 * and maps between a chosen value and a HouseFilter. Only the beds, baths and price keys are
 * applied. mergeToFilter turns a value or an index into a range and sets the matching filter.
 * selectionFromFilter reads the current range back and finds the index whose range equals it, so
 * values[i] and ranges[i] describe the same choice.
 */
package com.fenbelio.adwell.model;

import android.content.res.Resources;

import com.fenbelio.adwell.R;
import com.fenbelio.adwell.util.Log;

import java.util.Arrays;

/**
 * Describes a filter entry: its key, the selectable values and the
 * range belonging to each value.
 */
public class FilterDesc {
   private static final String LOG_TAG = "FilterDesc";

   private static final String KEY_BEDS = "beds";
   private static final String KEY_BATHS = "baths";
   private static final String KEY_PRICE = "price";
   
   public String key;
   public String[] values;
   /**
    * Each entry is the {min, max} pair for the value at the same index; an empty entry matches the
    * unset state that selectionFromFilter builds.
    */
   public int[][] ranges;
   
   public boolean isSupported() {
      return (KEY_BEDS.equals(key) || KEY_BATHS.equals(key) || KEY_PRICE.equals(key));
   }
   
   /**
    * Falls back to the raw key as the title for keys without a string resource.
    */
   public String title(Resources res) {
      String title  = key;
      if (KEY_BEDS.equals(key)) {
         title = res.getString(R.string.filter_beds);
      } else if (KEY_BATHS.equals(key)) {
         title = res.getString(R.string.filter_baths);
      } else if (KEY_PRICE.equals(key)) {
         title = res.getString(R.string.filter_price);
      }
      return title;
   }
   
   /**
    * A choice at or past the end of ranges passes null to the setter rather than failing; unknown
    * keys change nothing and are logged.
    */
   public void mergeToFilter(HouseFilter filter, int choice) {
      int[] range = null;
      if (ranges.length > choice) {
         range = ranges[choice];
      }
      
      if (KEY_BEDS.equals(key)) {
         filter.setBedFilter(range);
      } else if (KEY_BATHS.equals(key)) {
         filter.setBathFilter(range);
      } else if (KEY_PRICE.equals(key)) {
         filter.setPriceFilter(range);
      } else {
         Log.i(LOG_TAG, "Ignoring unrecognized filter: " + key);
      }
   }
      
   /**
    * Applies the first value equal to the given one. With no match, or with no values, the filter
    * is left unchanged and a warning is logged.
    */
   public void mergeToFilter(HouseFilter filter, String value) {
      if (values != null) {
         for (int i = 0; i < values.length; i++) {
            String selectionValue = values[i];
            if (selectionValue.equals(value)) {
               mergeToFilter(filter, i);
               return;
            }
         }
      }
      Log.w(LOG_TAG, "Could not find filter value: " + value);
   }
   
   /**
    * Returns null when no range matches or the key is unknown.
    */
   public String valueFromFilter(HouseFilter filter) {
      String value = null;
      int index = selectionFromFilter(filter);
      if (index >= 0) {
         value = values[index];
      }
      return value;
   }
   
   /**
    * A null filter gives 0. Otherwise the filter's current bounds form {min, max}, or an empty
    * array when that filter is unset, and the first equal ranges entry wins. For example, beds 2
    * to 3 matches an entry {2, 3}.
    */
   public int selectionFromFilter(HouseFilter filter) {
      int selection = 0;
      if (filter != null) {
         int[] currRange = null;
         if (KEY_BEDS.equals(key)) {
            if (filter.hasBedFilter()) {
               currRange = new int [] {filter.minBeds(), filter.maxBeds()};
            } else {
               currRange = new int [0];
            }
         } else if (KEY_BATHS.equals(key)) {
            if (filter.hasBathFilter()) {
               currRange = new int [] {filter.minBaths(), filter.maxBaths()};
            } else {
               currRange = new int [0];
            }
         } else if (KEY_PRICE.equals(key)) {
            if (filter.hasPriceFilter()) {
               currRange = new int [] {filter.minPrice(), filter.maxPrice()};
            } else {
               currRange = new int [0];
            }
         } else {
            Log.w(LOG_TAG, "Ignoring unrecognized filter: " + key);
            return -1;
         }
         
         // No matching range gives -1
         selection = -1;
         for (int i = 0; i < ranges.length; i++) {
            int[] range = ranges[i];
            if (Arrays.equals(range, currRange)) {
               selection = i;
               break;
            }
         }
      }

      return selection;
   }
}
