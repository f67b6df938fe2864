/*
 * Shows a house list supplied by a subclass through a HouseListAdapter, ties each row's star
 * checkbox to the shared Favorites store, and refreshes only the visible rows when house or
 * favorites data changes. Setup follows the fragment lifecycle: onCreate records the baseline
 * filter signature and registers the favorites observer, onActivityCreated builds the adapter and
 * scroll listener once the view exists, and onResume/onPause register the list observer. On resume
 * the list's signature is compared with the stored one, so filter changes made while paused are
 * still detected. The LazyListScrollListener bridge lets scrolling delay image loading and then
 * finish it through updateViews.
 */
package com.fenbelio.adwell;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.fenbelio.adwell.model.AreaList;
import com.fenbelio.adwell.model.House;
import com.fenbelio.adwell.util.LazyListScrollListener;
import com.fenbelio.adwell.util.Log;

public abstract class HouseListFragment extends ListFragment {
    private static final String LOG_TAG = "HouseListFragment";

    /**
     * Bundle key for the filter signature, so a recreated fragment keeps its baseline and does not
     * see the old filter as a change.
     */
    private static final String STATE_FILTER_SIG = "fenbelio.state.filter_sig";
    private static final int MESSAGE_UPDATE_VIEWS = 1;
    /**
     * Milliseconds for the star's flight; the fade lasts half this and starts halfway through.
     */
    private static final int STAR_ANIMATION_TIME = 700;

    /**
     * Signature of the filter whose results are on screen; checkFilterChange compares the list's
     * current signature with it.
     */
    private String mCurrentFilterSig = null;
    private HouseListAdapter mAdapter = null;
    private Favorites mFavorites = null;
    private LazyListScrollListener mScrollListener = null;
    private Toast mToast = null;
    private View mFlyingStar = null;
    private Animation mStarAnimation = null;

    /**
     * Bridge given to LazyListScrollListener; the null check is needed because mAdapter exists
     * only between initAdapter and finalizeAdapter.
     */
    private final LazyListScrollListener.LazyList mLazyList =
            new LazyListScrollListener.LazyList() {
        @Override
        public void setDelayLoading(boolean delayLoading) {
            if (mAdapter != null) {
                mAdapter.setDelayLoading(delayLoading);
            }
        }

        @Override
        public void updateViews() {
            HouseListFragment.this.updateViews();
        }
    };

    /**
     * House data changes refresh only the rows currently shown, not the whole list.
     */
    private final DataSetObserver mHouseDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (Log.v()) Log.v(LOG_TAG, "Received house change notification");
            updateViews();
        }

        @Override
        public void onInvalidated() {
            if (Log.v()) Log.v(LOG_TAG, "Received house invalidation notification");
            updateViews();
        }
    };

    /**
     * Fires on any Favorites change, including the add/remove done by this fragment, so visible
     * stars match the store.
     */
    private final DataSetObserver mFavoritesObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (Log.v()) Log.v(LOG_TAG, "Received favorites change notification");
            updateViews();
        }

        @Override
        public void onInvalidated() {
            if (Log.v()) Log.v(LOG_TAG, "Received favorites invalidation notification");
            updateViews();
        }
    };

    /**
     * Registered only between onResume and onPause; list changes trigger a signature comparison
     * rather than a row refresh.
     */
    private DataSetObserver mHouseListObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            checkFilterChange();
        }

        @Override
        public void onInvalidated() {
            checkFilterChange();
        }
    };

    private HouseListAdapter.FavoriteCheckedChangeListener mFavoritesCheckedChangeListener =
            new HouseListAdapter.FavoriteCheckedChangeListener() {
        @Override
        public void onFavoriteCheckedChanged(int houseId, CompoundButton v, boolean isChecked) {
            if (getHouseList() != null) {
                House house = getHouseList().getHouseById(houseId);
                if (house != null) {
                    if (isChecked) {
                        mFavorites.add(house);
                        showToast(R.string.added_to_favorites);
                        if (shouldAnimateStar()) {
                            showFlyingStar(v);
                        }
                    } else {
                        mFavorites.remove(house);
                        showToast(R.string.removed_from_favorites);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Log.d()) Log.d(LOG_TAG, "CB: onCreate");

        super.onCreate(savedInstanceState);

        // Restore the current filter sig
        if (savedInstanceState != null) {
            mCurrentFilterSig = savedInstanceState.getString(STATE_FILTER_SIG);
        } else {
            // On a fresh create the list's current signature becomes the baseline, so the first
            // onResume sees no change and keeps the scroll position.
            mCurrentFilterSig = getHouseList().getSignature();
        }
        if (Log.d()) Log.d(LOG_TAG, "filter sig = " + mCurrentFilterSig);

        // Create the toast that is used to notify users of actions
        mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);

        // Create/initialize the singletons/service objects we use
        initFavorites();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Log.d()) Log.d(LOG_TAG, "CB: onCreateView");

        ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.house_list_fragment, container,
                false);
        // Overlay star in the fragment layout, animated from a row's checkbox when a favorite is
        // added.
        mFlyingStar = layout.findViewById(R.id.flying_star_view);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (Log.d()) Log.d(LOG_TAG, "CB: onActivityCreated");

        super.onActivityCreated(savedInstanceState);
        // Done here rather than in onCreate because getListView needs the inflated layout.
        initAdapter();
        initListeners();
    }

    @Override
    public void onDestroyView() {
        if (Log.d()) Log.d(LOG_TAG, "CB: onDestroyView");

        // Detached before super so the ListView is still reachable.
        finalizeListeners();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (Log.d()) Log.d(LOG_TAG, "CB: onDestroy");

        super.onDestroy();
        // Favorites and adapter live as long as the fragment, not its view, so they are released
        // only here.
        finalizeFavorites();
        finalizeAdapter();
    }

    @Override
    public void onResume() {
        if (Log.d()) Log.d(LOG_TAG, "CB: onResume");

        super.onResume();
        // Catches filter changes made while paused, when mHouseListObserver was not registered.
        checkFilterChange();
        if (getHouseList() != null) {
            getHouseList().registerObserver(mHouseListObserver);
        }
    }

    @Override
    public void onPause() {
        if (Log.d()) Log.d(LOG_TAG, "CB: onPause");

        super.onPause();
        if (getHouseList() != null) {
            getHouseList().unregisterObserver(mHouseListObserver);
        }
    }

    private void checkFilterChange() {
        if (getHouseList() != null) {
            String filterSig = getHouseList().getSignature();
            // A null baseline never equals a real signature, so it always counts as a change.
            if (!filterSig.equals(mCurrentFilterSig)) {
                if (Log.d()) Log.d(LOG_TAG, "filter change from " +
                        mCurrentFilterSig + " to " + filterSig);
                mCurrentFilterSig = filterSig;
                onFilterChanged();
            }
        }
    }

    private void initAdapter() {
        // Returns early when an adapter already exists, so the house-data observer is registered
        // at most once per adapter.
        if (mAdapter == null) {
            HouseList houseList = getHouseList();
            if (houseList == null) {
                Log.e(LOG_TAG, "Missing area state");
            } else {
                FenbelioApp app = (FenbelioApp)getActivity().getApplication();
                AreaList areaList = app.getAreaList();
                mAdapter = new HouseListAdapter(getActivity(), houseList, areaList);
                mAdapter.setFavoritesChangeListener(mFavoritesCheckedChangeListener);
                setListAdapter(mAdapter);

                houseList.registerHouseDataObserver(mHouseDataObserver);
            }
        }
    }

    private void finalizeAdapter() {
        if (mAdapter != null) {
            mAdapter.onDestroy();
            setListAdapter(null);
            mAdapter = null;

            // Pairs with the observer registration in initAdapter.
            HouseList houseList = getHouseList();
            if (houseList != null) {
                houseList.unregisterHouseDataObserver(mHouseDataObserver);
            }
        }
    }

    private void initFavorites() {
        mFavorites = Favorites.getInstance(getActivity());
        mFavorites.registerObserver(mFavoritesObserver);
    }

    private void finalizeFavorites() {
        if (mFavorites != null) {
            mFavorites.unregisterObserver(mFavoritesObserver);
            mFavorites = null;
        }
    }

    private void initListeners() {
        ListView view = getListView();
        if (view != null) {
            if (mScrollListener == null) {
                mScrollListener = new LazyListScrollListener(mLazyList);
            }
            // The listener is reset before being attached, whether newly made or reused.
            mScrollListener.reset();
            view.setOnScrollListener(mScrollListener);
        }
    }

    private void finalizeListeners() {
        ListView view = getListView();
        if (view != null) {
            view.setOnScrollListener(null);
        }
        // Dropped so the next view gets a fresh listener from initListeners.
        mScrollListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_FILTER_SIG, mCurrentFilterSig);
    }

    /**
     * Subclasses supply the list; several callers here check for null.
     */
    protected abstract HouseList getHouseList();

    private void onFilterChanged() {
        int count = getHouseList().getCount();
        if (count > 0) {
            // There are still houses to show. Reset the scroll position.
            final ListView view = getListView();
            if (view != null) {
                // Posted to the view's message queue so the jump to the top runs after the pending
                // work for the changed data. With no results the position is left alone.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setSelection(0);
                    }
                });
            }
        }
    }

    /**
     * Refreshes only attached rows instead of notifying a full data change. For example, with the
     * first visible position at 10 and 6 children, positions 10 through 15 get finishLoadingItem.
     * Observers can fire after onDestroyView, hence the early return when there is no view.
     */
    private void updateViews() {
        if (getView() == null) {
            if (Log.d()) Log.d(LOG_TAG, "Ignoring updateViews call. No content view.");
            return;
        }

        final ListView view = getListView();
        final int count = view.getChildCount();
        final int first = view.getFirstVisiblePosition();
        for (int ii = 0; ii < count; ii++) {
            if (Log.v()) Log.v(LOG_TAG, "Updating view at position " + (first + ii));
            mAdapter.finishLoadingItem(view.getChildAt(ii));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        if (Log.d()) Log.d(LOG_TAG, "CB: onAttach");

        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        if (Log.d()) Log.d(LOG_TAG, "CB: onStart");

        super.onStart();
    }

    @Override
    public void onStop() {
        if (Log.d()) Log.d(LOG_TAG, "CB: onStop");

        super.onStop();
    }

    private void showToast(int messageId) {
        // One Toast is reused, and its text is swapped for each message.
        if (mToast != null) {
            mToast.setText(messageId);
            mToast.show();
        }
    }

    //
    // Flying star animation
    //

    protected boolean shouldAnimateStar() {
        // Subclasses may override; the animation listener calls View.setAlpha, which exists from
        // Honeycomb on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    private void showFlyingStar(View startingView) {
        // Any running flight is cancelled first, so only one star flies at a time.
        if (mStarAnimation != null) {
            mStarAnimation.cancel();
            mStarAnimation = null;
        }

        mStarAnimation = createStarAnimation(startingView);
        mFlyingStar.startAnimation(mStarAnimation);
    }

    /**
     * Starts the star over the tapped checkbox using screen coordinates. With the star at (300,
     * 50) and the checkbox at (40, 400), fromXDelta is -260 and fromYDelta is 350, so the star
     * begins on the checkbox and flies back to its own x. Its y ends one star height above its
     * resting spot.
     */
    private Animation createStarAnimation(View startingView) {
        int[] starLoc = new int[2];
        int[] startingLoc = new int[2];
        mFlyingStar.getLocationOnScreen(starLoc);
        startingView.getLocationOnScreen(startingLoc);

        float fromXDelta = startingLoc[0] - starLoc[0];
        float fromYDelta = startingLoc[1] - starLoc[1];
        float toYDelta = -mFlyingStar.getHeight();

        // The argument true makes both animations share one interpolator.
        AnimationSet animSet = new AnimationSet(true);

        // Fly up
        Animation translate = new TranslateAnimation(fromXDelta, 0, fromYDelta, toYDelta);
        translate.setDuration(STAR_ANIMATION_TIME);
        animSet.addAnimation(translate);

        // Fade away
        Animation fade = new AlphaAnimation(1.0f, 0f);
        // With 700 ms this fades from 350 ms to 700 ms, so the star stays opaque for the first
        // half of the flight.
        fade.setDuration(STAR_ANIMATION_TIME / 2);
        fade.setStartOffset(STAR_ANIMATION_TIME / 2);
        animSet.addAnimation(fade);

        animSet.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {
                if (Log.v()) Log.v(LOG_TAG, "onAnimationStart");
                // Alpha and visibility are set here because the star is hidden with INVISIBLE
                // between flights.
                mFlyingStar.setAlpha(1.0f);
                mFlyingStar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (Log.v()) Log.v(LOG_TAG, "onAnimationEnd");
                mFlyingStar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Nothing
            }
        });
        return animSet;
    }
}
