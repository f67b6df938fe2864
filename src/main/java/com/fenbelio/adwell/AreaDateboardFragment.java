/*
 * Shows the area's houses on a read-only dateboard and hides them behind a progress spinner until
 * two things are true: a startup timer has fired and the house data is complete or has failed. The
 * hosting AreaActivity supplies the AreaState. While the fragment is resumed it observes that
 * state and reloads the dateboard when the filter signature changes or the full set of houses
 * arrives. Becoming visible through setUserVisibleHint starts the timer. Once loading is over, it
 * shows one of three layouts: the dateboard, a no-results message with a clear-filters view, or
 * the no-results message alone.
 */
package com.fenbelio.adwell;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenbelio.adwell.util.Log;
import com.fenbelio.adwell.util.Progress;
import com.fenbelio.adwell.widget.DateboardView;

/**
 * Integration between the areas state and the dateboard readonly view.
 *
 */
public class AreaDateboardFragment extends Fragment
        implements DateboardView.OnHouseClickListener  {

    private static final String LOG_TAG = "AreaDateboardFragment";
    
    private static final String STATE_FILTER_SIG = "fenbelio.state.filter_sig";
    // state for progress spinner tracking
    private static final String STATE_TIMER_DONE = "fenbelio.state.timer_done";

    /**
     * Holds the filter signature the dateboard last loaded for. When the state's current signature
     * differs from it, reloadIfNecessary reloads the view.
     */
    private String mCurrentFilterSig = null;

    private DateboardView mDateboardView = null;
    private View mProgressView = null;
    private View mNoResultsView =  null;
    private View mClearFiltersView = null;
    
    private boolean mIsVisible = false;
    private static final int MESSAGE_STARTUP_TIMER_DONE = 1;
    /**
     * Time in milliseconds (4 seconds) that the spinner stays up, even if the data is already
     * ready.
     */
    private static final int STARTUP_TIMER_TIME = 4000;

    /**
     * Set only by the handler when the delayed message arrives. It is saved in the instance state
     * so that a recreated fragment does not wait again.
     */
    private boolean mStartupTimerDone = false;
    /**
     * Records whether the last reload saw all houses loaded, so a partial load that later
     * completes causes one more reload.
     */
    private boolean mViewHasFullData = false;

    public AreaDateboardFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Log.d()) Log.d(LOG_TAG, "CB: onCreateView");

        View layout = inflater.inflate(R.layout.area_dateboard_fragment, container, false);

        mDateboardView = (DateboardView) layout.findViewById(R.id.dateboard_view);
        mDateboardView.setOnHouseClickListener(this);

        mProgressView = layout.findViewById(R.id.progress_view);
        mNoResultsView = layout.findViewById(R.id.no_results_view);
        mClearFiltersView = layout.findViewById(R.id.clear_filters_view);

        return layout;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Log.d()) Log.d(LOG_TAG, "CB: onCreate");
        super.onCreate(savedInstanceState);

        // On restore, the saved signature is kept so that onResume compares against what was
        // actually displayed. On a fresh create, the current signature is taken, so the first
        // onResume does not reload unless the filters change.
        if (savedInstanceState != null) {
            mCurrentFilterSig = savedInstanceState.getString(STATE_FILTER_SIG);
            mStartupTimerDone = savedInstanceState.getBoolean(STATE_TIMER_DONE);
        } else {
            mCurrentFilterSig = this.getAreaState().getSignature();
        }
        if (Log.d()) Log.d(LOG_TAG, "filter sig = " + mCurrentFilterSig);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (Log.d()) Log.d(LOG_TAG, "CB: onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        mDateboardView.setAreaState(this.getAreaState());
        // Records completeness at attach time, so a load that finishes later is seen as new data
        // by reloadIfNecessary.
        mViewHasFullData = getAreaState().allHousesLoaded();
    }

    @Override
    public void onDestroyView() {
        if (Log.d()) Log.d(LOG_TAG, "CB: onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (Log.d()) Log.d(LOG_TAG, "CB: onDestroy");
        super.onDestroy();

        if (mDateboardView != null) {
            mDateboardView.setAreaState(null);
            mDateboardView.setOnHouseClickListener(null);
            mDateboardView = null;
        }

        // Removes the pending timer message. Otherwise the handler would call updateViews after
        // mDateboardView has been set to null.
        mMessageHandler.removeMessages(MESSAGE_STARTUP_TIMER_DONE);
        hideProgressDialog();
    }

    @Override
    public void onResume() {
        if (Log.d()) Log.d(LOG_TAG, "CB: onResume");
        super.onResume();

        // Runs before the observer is registered, so changes made while paused are picked up
        // before drawing. The observer is only registered between onResume and onPause.
        reloadIfNecessary();

        if (this.getAreaState() != null) {
            this.getAreaState().registerObserver(mAreaStateObserver);
        }

        drawIfVisible();
    }

    @Override
    public void onPause() {
        if (Log.d()) Log.d(LOG_TAG, "CB: onPause");
        super.onPause();

        if (this.getAreaState() != null) {
            this.getAreaState().unregisterObserver(mAreaStateObserver);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (Log.v()) Log.v(LOG_TAG, "setUserVisibleHint=" + isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        // Acts only on an actual change. Becoming visible either starts the startup timer or, if
        // it has already fired, updates the views.
        if (mIsVisible != isVisibleToUser) {
            mIsVisible = isVisibleToUser;
            drawIfVisible();
        }
    }

    private void drawIfVisible() {
        if (Log.v()) Log.v(LOG_TAG, "drawIfVisible mIsVisible=" + mIsVisible);

        // mDateboardView is null before onCreateView and after onDestroy, so a hint arriving then
        // does nothing. onResume calls this again later.
        if (mIsVisible && mDateboardView != null) {
            if (!mStartupTimerDone) {
                forceProgressDialog();
            } else {
                updateViews();
            }
        }
    }

    private void reloadIfNecessary() {
        if (this.getAreaState() != null) {
            final String filterSig = this.getAreaState().getSignature();
            final boolean complete = this.getAreaState().allHousesLoaded();
            // Reloads when the filters changed or when loading completed since the last reload.
            // Example: a partial load leaves mViewHasFullData false; allHousesLoaded then turns
            // true, so the view reloads and the flag becomes true, and later notifications with
            // the same signature do not reload.
            if (!filterSig.equals(mCurrentFilterSig) || (complete && !mViewHasFullData)) {
                mCurrentFilterSig = filterSig;
                if (Log.d()) Log.d(LOG_TAG, "reload dateboard view");
                // update our display
                if (mDateboardView != null) {
                    mDateboardView.reload();
                    mViewHasFullData = complete;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_FILTER_SIG, mCurrentFilterSig);
        outState.putBoolean(STATE_TIMER_DONE, mStartupTimerDone);
    }

    private AreaActivity getAreaActivity() {
        return (AreaActivity)getActivity();
    }

    private AreaState getAreaState() {
        return getAreaActivity() != null ? getAreaActivity().getAreaState() : null;
    }

    private DataSetObserver mAreaStateObserver =
            new DataSetObserver() {

                @Override
                public void onChanged() {
                    onDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    onDataSetChanged();
                }
            };

    private void onDataSetChanged() {
        if (Log.v()) Log.v(LOG_TAG, "onDataSetChanged state = " + getAreaState().getState());
        // Both change and invalidation notifications reload if needed and then redraw the
        // visibility state.
        reloadIfNecessary();
        updateViews();
    }

    @Override
    public void onHouseClick(int houseId) {
        getAreaActivity().onHouseClick(houseId);
    }

    private final Handler mMessageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MESSAGE_STARTUP_TIMER_DONE:
                    // Ends the startup wait and redraws. The spinner still stays if the data is
                    // not done yet.
                    mStartupTimerDone = true;
                    updateViews();
                    break;
            }
        }
    };

    private void forceProgressDialog() {
        showProgressDialog();
        mStartupTimerDone = false;
        Message message = mMessageHandler.obtainMessage(MESSAGE_STARTUP_TIMER_DONE, this);
        // Clears any earlier pending message first, so only one timer is pending. Each call
        // restarts the full 4-second window.
        mMessageHandler.removeMessages(MESSAGE_STARTUP_TIMER_DONE);
        mMessageHandler.sendMessageDelayed(message, STARTUP_TIMER_TIME);
    }

    private void updateViews() {
        // A failed load counts as done, so the spinner can go away and the no-results layout shows
        // instead.
        boolean dataDone = getAreaState() != null
                && (getAreaState().allHousesLoaded()
                    || getAreaState().getState() == Progress.State.FAILED);
        // Example: the timer fires at 4 seconds while houses are still loading, so the spinner
        // stays. The next observer notification with allHousesLoaded true hides it.
        if (!mStartupTimerDone || !dataDone) {
            showProgressDialog();
        } else {
            hideProgressDialog();

            // we have three modes (no progress spinner)
            // 1) show houses (if there are houses and a calendar)
            //      -> dateboard visible
            // 2) no houses, display message, with clear all button (if a calendar exists)
            //      -> clear all visible
            //      -> no results text view visible
            // 3) no calendar
            //      -> no results text view visible
            //      -> no other views visible
            final boolean hasHouses = mDateboardView.getCount() > 0;
            // Treats a missing area the same as an area without a calendar.
            final boolean hasCalendar = getAreaState().getArea() != null
                    && getAreaState().getArea().hasCalendar();

            int dateboard;
            int noResults;
            int clearFilters;

            // Example: a calendar with zero houses hides the dateboard and shows both the
            // no-results and clear-filters views. No calendar shows only the no-results view.
            if (hasCalendar && hasHouses) {
                dateboard = View.VISIBLE;
                noResults = View.GONE;
                clearFilters = View.GONE;
            } else {
                dateboard = View.GONE;
                noResults = View.VISIBLE;
                clearFilters = hasCalendar ? View.VISIBLE : View.GONE;
            }
            mDateboardView.setVisibility(dateboard);
            mNoResultsView.setVisibility(noResults);
            mClearFiltersView.setVisibility(clearFilters);
        }
    }


    //
    // progress dialog for loading houses

    /**
     * Hide the progress dialog, if any.
     */
    protected void hideProgressDialog() {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
        }
    }

    /**
     * Show a progress dialog.
     */
    protected void showProgressDialog() {
        // The spinner is never shown while the fragment is not visible to the user.
        // hideProgressDialog, in contrast, runs regardless of visibility.
        if (!mIsVisible) {
            if (Log.v()) Log.v(LOG_TAG, "Skipping progress dialog (not visible)");
            return;
        }
        if (mProgressView != null) {
            if (Log.v()) Log.v(LOG_TAG, "showing progress dialog");
            mProgressView.setVisibility(View.VISIBLE);
        }
    }

}
