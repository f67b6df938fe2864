/*
 * Lets a support fragment host embedded activities. It creates a LocalActivityManager in onCreate
 * and relays resume, pause, stop and destroy to it. The manager's saved state is nested inside the
 * fragment's own. Every later callback uses the field set in onCreate, so onCreate must run before
 * any of them.
 */
package com.fenbelio.adwell.amazon;

import android.app.LocalActivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A fragment that owns a LocalActivityManager and passes its own life cycle on to the activities
 * that the manager runs.
 */
@SuppressWarnings("deprecation")
public class LocalActivityManagerFragment extends Fragment {
    private static final String KEY_STATE = "fenbelio.state.local_activities";

    private LocalActivityManager mLocalActivityManager;

    protected LocalActivityManager getLocalActivityManager() {
        return mLocalActivityManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With singleMode true, the manager keeps at most one embedded activity resumed at a time.
        mLocalActivityManager = new LocalActivityManager(getActivity(), true);
        // On a fresh start there is no saved bundle, so the manager is created with null state.
        mLocalActivityManager.dispatchCreate(savedInstanceState != null ? savedInstanceState.getBundle(KEY_STATE) : null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(KEY_STATE, mLocalActivityManager.saveInstanceState());
    }

    @Override
    public void onResume() {
        super.onResume();
        mLocalActivityManager.dispatchResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // isFinishing tells the manager whether the host activity is going away for good or
        // pausing for a while.
        mLocalActivityManager.dispatchPause(getActivity().isFinishing());
    }

    @Override
    public void onStop() {
        super.onStop();
        mLocalActivityManager.dispatchStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mLocalActivityManager.dispatchDestroy(getActivity().isFinishing());
    }
}
