package com.fenbelio.adwell.model;

import com.fenbelio.adwell.util.Log;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Area
{
    ///////////////////////////
    // PUBLIC DATA MEMBERS
    ///////////////////////////

    public int id = 0;

    @SerializedName("parent_id")
    public int parentId = 0;

    public String title = null;

    // Keys of the filters offered for this area; resolved through standardFilters.
    @SerializedName("filters")
    private String[] mFilterKeys = null;

    public Date today = null;

    // Keys of the amenities for this area
    public String[] amens = null;

    public Amen[] visible_amens = null;

    // Map of standard filter keys to FilterDesc objects loaded from the server
    @SerializedName("standard_filters")
    public Map<String,FilterDesc> standardFilters = null;

    public boolean feeble = false;

    ///////////////////////////
    // PUBLIC METHODS
    ///////////////////////////

    // Called when downloading the number of houses in the area.  This
    // allocates an array of houses that mirrors the one in the list.
    public void initializeHouses(int numHouses)
    {
        mAllHouses = new House[numHouses];
        // The count restarts at zero and previously pushed houses are dropped.
        mHouseMap = new HashMap<Integer,House>(numHouses);
        mNumHousesSet = 0;
    }

    // contract which must hold before calling this function:  initializeHouses must have been
    // previously called, and the number of calls to this function must not exceed the number
    // of houses passed to it.
    public void pushHouse(House house)
    {
        // Pushes before initializeHouses are silently ignored. A duplicate id replaces the map
        // entry but takes a second array slot.
        if (mAllHouses != null)
        {
            mHouseMap.put(house.id, house);
            mAllHouses[mNumHousesSet] = house;
            mNumHousesSet++;
        }
    }

    // returns true if all of the houses have been loaded.  Returns false if houses haven't yet
    // been initialized, or pushHouse hasn't been called enough times.
    public boolean allHousesLoaded()
    {
        // initializeHouses(0) counts as fully loaded at once.
        return (mAllHouses != null) && (mNumHousesSet == mAllHouses.length);
    }

    ///////////////////////////
    // AREA + HOUSE COORDINATION
    ///////////////////////////

    // Merges data into the matching house that was already pushed.
    public void setHouseData(House house)
    {
        // Data is only merged into houses already pushed. An unknown id is logged and dropped.
        House old = getHouse(house.id);

        if (old != null)
        {
            old.merge(house);
        }
        else
        {
            Log.w(LOG_TAG, "Ignoring data for unrecognized house.  mHouseMap and mAllHouses out of sync?");
        }
    }

    // Merges data for each of the houses.
    public void setHouseData(House[] houses)
    {
        for (House house : houses)
        {
            setHouseData(house);
        }
    }

    // Returns the number of houses we're tracking.  Note that
    // this may be less than the full list when a filter is
    // in place.
    public int numHouses()
    {
        // Calling this builds and caches the filtered, sorted view if it is not cached yet.
        return getHouseView().size();
    }

    // Retrieves the ith House from the view.
    public House house(int i)
    {
        // i indexes the filtered, sorted view, not the push order.
        return getHouseView().get(i);
    }

    // Retrieves the House instance with the id.
    public House getHouse(int houseId)
    {
        return mHouseMap.get(houseId);
    }

    // Returns the amen descriptions for the area's amen keys (looked up
    // in visible_amens).
    public Amen[] getAmens()
    {
        // The result is parallel to amens. A key with no match in visible_amens leaves a null
        // entry, and the first match wins.
        Amen[] res = new Amen[amens.length];
        for(int ii = 0; ii<amens.length; ii++)
        {
            for (Amen amen : visible_amens)
            {
                if(amens[ii].equals(amen.key))
                {
                    res[ii] = amen;
                    break;
                }
            }
        }

        return res;
    }

    // True for the areas whose names take "the".
    public boolean needsThe()
    {
        boolean result;

        switch (id)
        {
        case 158:
        case 884:
            result = true;
            break;

        default:
            result = false;
            break;
        }

        return result;
    }

    // Set the filter to be used for displaying data in the area activity.
    public void setFilter(HouseFilter filter)
    {
        mFilter = filter;
        // resetLazy drops the cached view, bounds and mapped count, so the next read applies the
        // new filter.
        resetLazy();
    }

    public Sort getSort()
    {
        return mSort;
    }

    // Sets the sort order; the house view is recomputed on next use.
    public void setSort(Sort sort)
    {
        mSort = sort;
        resetLazy();
    }

    // Returns a lat-lng bounding box containing all of the mapped houses.
    // The set is filtered by the current set filter.
    public LatLngBounds getBounds()
    {
        // mBounds is also null when no house is mapped, so in that case each call recomputes and
        // returns null.
        if (mBounds == null)
        {
            calcGeo();
        }

        return mBounds;
    }

    // Number of houses that are mapped given the current filter settings.
    public int getNumMapped()
    {
        if (mNumMapped < 0)
        {
            calcGeo();
        }

        return mNumMapped;
    }

    // True when more than a third of the houses have calendar data.
    public boolean hasCalendar()
    {
        boolean result = false;

        if (allHousesLoaded())
        {
            int count = 0;
            // Integer division: 10 houses give thresh 3, so 4 houses with calendar data are
            // needed. With 2 houses thresh is 0, so one suffices.
            int thresh = mAllHouses.length / 3;

            for (House house : mAllHouses)
            {
                if (house.hasCalendarData())
                {
                    count++;

                    if (count > thresh)
                    {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    // True when more than one house has a location.
    public boolean hasMap()
    {
        // At least two houses with a location are required. Returns false until every house is
        // pushed.
        final int THRESH_MAPPED = 1;
        boolean result = false;

        if (allHousesLoaded())
        {
            int count = 0;
            
            for (House house : mAllHouses)
            {
                if (house.loc != null)
                {
                    count++;

                    if (count > THRESH_MAPPED)
                    {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    public FilterDesc[] getFilters()
    {
        // Built once and cached; resetLazy does not clear it. Returns null until both key list and
        // standardFilters exist. A key missing from standardFilters gives a null entry.
        if (mFilters == null && mFilterKeys != null && standardFilters != null)
        {
            mFilters = new FilterDesc[mFilterKeys.length];

            for (int ii = 0; ii < mFilterKeys.length; ii++)
            {
                mFilters[ii] = standardFilters.get(mFilterKeys[ii]);
            }
        }

        return mFilters;
    }

    public static class Amen
    {
        public String key;
        public String title;
    }

    ///////////////////////////
    // PRIVATE METHODS
    ///////////////////////////

    // Computes the bounding box and mapped count of the house view.  The results are cached.
    public void calcGeo()
    {
        long start = System.currentTimeMillis();

        mBounds = null;
        mNumMapped = 0;

        // The extremes start inverted so the first mapped house sets both min and max.
        double minLat = 90.0;
        double maxLat = -90.0;

        double minLng = 180.0;
        double maxLng = -180.0;

        List<House> houses = getHouseView();

        for (House house : houses)
        {
            if (house.loc != null)
            {
                mNumMapped++;

                if (house.loc[0] < minLat)
                {
                    minLat = house.loc[0];
                }
    
                if (house.loc[0] > maxLat)
                {
                    maxLat = house.loc[0];
                }
    
                if (house.loc[1] < minLng)
                {
                    minLng = house.loc[1];
                }
    
                if (house.loc[1] > maxLng)
                {
                    maxLng = house.loc[1];
                }
            }
        }

        // With no mapped house, mBounds stays null and mNumMapped is 0.
        if (mNumMapped > 0)
        {
            LatLng sw = new LatLng(minLat, minLng);
            LatLng ne = new LatLng(maxLat, maxLng);

            mBounds = new LatLngBounds(sw, ne);
        }

        if (Log.d())
        {
            Log.d(LOG_TAG, "TIME: calcGeo " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    // Returns a filtered and sorted View of the full list.
    private List<House> getHouseView()
    {
        if (mHouseView == null)
        {
            long start = System.currentTimeMillis();

            // Calc the subset given filters
            mHouseView = new ArrayList<House>();

            for (House house : mAllHouses)
            {
                // Slots not yet pushed are null and skipped. A view built early stays cached until
                // resetLazy.
                if (house != null)
                {
                    if (mFilter == null || mFilter.apply(house))
                    {
                        mHouseView.add(house);
                    }
                }
            }

            // The default sort keeps the order in which the houses were pushed.
            Comparator<House> comp = null;

            if (mSort != Sort.SORT_DEFAULT)
            {
                switch (mSort)
                {
                case SORT_PRICE_HIGH:
                    comp = COMP_PRICE_HIGH;
                    break;
                case SORT_PRICE_LOW:
                    comp = COMP_PRICE_LOW;
                    break;
                case SORT_BEDS:
                    comp = COMP_BEDS;
                    break;
                case SORT_TITLE:
                    comp = COMP_TITLE;
                    break;
                }

                // Collections.sort is stable, so ties keep push order.
                Collections.sort(mHouseView, comp);
            }

            if (Log.d())
            {
                Log.d(LOG_TAG, "TIME: calc house view " + (System.currentTimeMillis() - start) + " ms");
            }
        }

        return mHouseView;
    }

    public enum Sort
    {
        SORT_DEFAULT,
        SORT_PRICE_HIGH,
        SORT_PRICE_LOW,
        SORT_BEDS,
        SORT_TITLE
    }

    /**
     * mFilters is not reset here.
     */
    public void resetLazy()
    {
        mHouseView = null;
        mBounds = null;
        mNumMapped = -1;
    }

    ///////////////////////////
    // MEMBERS
    ///////////////////////////

    private transient Map<Integer,House> mHouseMap = null;
    /**
     * transient fields are skipped by Gson and are filled in by initializeHouses and pushHouse.
     */
    private transient House[] mAllHouses = null;
    private transient int mNumHousesSet = 0;

    private transient List<House> mHouseView = null;
    private transient FilterDesc[] mFilters = null;

    private transient LatLngBounds mBounds = null;
    /**
     * -1 means not computed yet. getNumMapped recomputes while it is negative.
     */
    private transient int mNumMapped = -1;

    private transient String mPath = null;

    private Sort mSort = Sort.SORT_DEFAULT;
    private HouseFilter mFilter = null;

    private static final Comparator<House> COMP_PRICE_HIGH = new HouseComp()
    {
        public int compare(House a, House b)
        {
            return compareIntHigh(a.price, b.price);
        }
    };

    private static final Comparator<House> COMP_PRICE_LOW = new HouseComp()
    {
        public int compare(House a, House b)
        {
            return compareIntLow(a.price, b.price);
        }
    };

    private static final Comparator<House> COMP_BEDS = new HouseComp()
    {
        public int compare(House a, House b)
        {
            return compareIntHigh(a.beds, b.beds);
        }
    };

    private static final Comparator<House> COMP_TITLE = new Comparator<House>()
    {
        public int compare(House a, House b)
        {
            // String.compareTo is case-sensitive, so uppercase titles sort before lowercase ones.
            return a.title().compareTo(b.title());
        }
    };

    public static final int ID_NONE = 0;

    private static final String LOG_TAG = "Area";
}
