/*
 * Shows the houses of the hosting AreaActivity's AreaState as pages in a ViewPager fed by an
 * AreaPagerAdapter. The pager is inflated and configured in onCreateView, the adapter is built and
 * attached once the activity exists, and each is torn down in its matching destroy callback. While
 * resumed, an observer compares the state's signature with the last one seen; when they differ,
 * the adapter is refreshed and the pager goes back to the first page. The last seen signature is
 * saved with the instance state, so a recreated fragment does not treat an unchanged filter as
 * new.
 */
package com.fenbelio.adwell;

import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenbelio.adwell.util.Log;

public class AreaPhotoFragment extends Fragment
{
    private static final String LOG_TAG = "AreaPhotoFragment";
    private static final String STATE_FILTER_SIG =
        "fenbelio.state.filter_sig";

    private ViewPager mViewPager = null;
    private String mCurrentFilterSig = null;
    private AreaPagerAdapter mAdapter = null;

    /**
     * Both callbacks lead to the signature comparison, so a notification that leaves filter and
     * sort as they were causes no page reset.
     */
    private DataSetObserver mAreaStateObserver = new DataSetObserver() {
        public void onChanged() {
            checkFilterChange();
        }

        public void onInvalidated() {
            checkFilterChange();
        }
    };

    // Fragment callbacks

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        if (Log.d()) Log.d(LOG_TAG, "CB: onCreateView");

        mViewPager = (ViewPager) inflater.inflate(R.layout.area_photo_fragment,
            container, false);

        // Only spacing and offscreen limit are set here; the adapter is attached later in
        // onActivityCreated, once the area state can be reached through the activity.
        initViewPager();

        return mViewPager;
    }

    @Override
    public void onDestroyView() {
        if (Log.d()) Log.d(LOG_TAG, "CB: onDestroyView");

        super.onDestroyView();
        // Detaching the adapter frees the pager's pages, while the adapter itself lives on until
        // onDestroy and can be bound to a new view.
        finalizeViewPager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Log.d()) Log.d(LOG_TAG, "CB: onCreate");

        super.onCreate(savedInstanceState);

        // restore fragment state, if available
        if (savedInstanceState != null) {
            // A restored signature is kept instead of the live one, so a filter changed while the
            // fragment was gone is detected on the next onResume.
            mCurrentFilterSig = savedInstanceState.getString(STATE_FILTER_SIG);
        }
        else {
            // On a fresh start the current signature becomes the baseline, so the first onResume
            // reports no change.
            mCurrentFilterSig = getAreaState().getSignature();
        }

        if (Log.d()) Log.d(LOG_TAG, "filter sig = " + mCurrentFilterSig);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initAdapter();
        bindToAdapter();
    }

    @Override
    public void onDestroy() {
        if (Log.d()) Log.d(LOG_TAG, "CB: onDestroy");

        super.onDestroy();
        finalizeAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checking before registering catches filter or sort changes made while paused, when no
        // observer was registered.
        checkFilterChange();
        if (getAreaState() != null) {
            getAreaState().registerObserver(mAreaStateObserver);
        }
    }

    @Override
    public void onPause() {
        if (Log.d()) Log.d(LOG_TAG, "CB: onPause");

        super.onPause();
        if (getAreaState() != null) {
            getAreaState().unregisterObserver(mAreaStateObserver);
        }
    }

    private void checkFilterChange() {
        if (getAreaState() != null) {
            String filterSig = getAreaState().getSignature();
            // A null baseline never equals the live signature, so it counts as a change.
            if (!filterSig.equals(mCurrentFilterSig)) {
                if (Log.d()) {
                    Log.d(LOG_TAG,
                        "filter change from " + mCurrentFilterSig
                        + " to " + filterSig);
                }
                mCurrentFilterSig = filterSig;
                onFilterChanged();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save fragment state
        outState.putString(STATE_FILTER_SIG, mCurrentFilterSig);
    }

    // Private stuff

    private AreaActivity getAreaActivity() {
        return (AreaActivity) getActivity();
    }

    private AreaState getAreaState() {
        return getAreaActivity().getAreaState();
    }

    private void initAdapter() {
        // The adapter is built once per fragment instance; when the view is recreated and
        // onActivityCreated runs again, the existing adapter is rebound.
        if (mAdapter == null) {
            AreaState areaState = getAreaState();
            if (areaState == null) {
                Log.e(LOG_TAG, "Missing area state");
            }
            else {
                mAdapter = new AreaPagerAdapter(getActivity(), areaState);
            }
        }
    }

    private void bindToAdapter() {
        if (mViewPager != null) {
            mViewPager.setAdapter(mAdapter);
        }
    }

    private void finalizeAdapter() {
        if (mAdapter != null) {
            mAdapter.onDestroy();
            mAdapter.purgeAllImageData(mViewPager);
            mAdapter = null;
        }
    }

    private void initViewPager() {
        if (mViewPager != null) {
            Resources res = getResources();
            mViewPager.setPageMargin(
                res.getDimensionPixelSize(R.dimen.area_photo_spacing));
            // How many neighbouring pages should we keep hot?
            mViewPager.setOffscreenPageLimit(1);
        }
    }

    private void finalizeViewPager() {
        if (mViewPager != null) {
            mViewPager.setAdapter(null);
        }
    }

    private void onFilterChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // The count comes from the state after the adapter was told to refresh; with zero houses
        // there is no page 0, so the current page is left alone.
        int numHouses = getAreaState().getFilteredCount();
        if (numHouses > 0 && mViewPager != null) {
            // Could be smarter about selecting previous/next item, or best
            // match.
            mViewPager.setCurrentItem(0);
        }
    }

}
