package com.fenbelio.adwell.amazon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

/** Hosts an activity inside a fragment */
public abstract class ActivityHostFragment extends LocalActivityManagerFragment {

	/**
	 * Tag under which the hosted activity is started in the local activity manager.
	 */
	private static final String ACTIVITY_TAG = "hosted";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Intent intent = createIntent();
		// The returned window may be null; the fragment then has no view.
		Window w = getLocalActivityManager().startActivity(ACTIVITY_TAG, intent);
		View wd = w != null ? w.getDecorView() : null;
		if (wd != null) {
			// detach the hosted window's decor view so it can be returned as this fragment's view
			ViewParent vp = wd.getParent();
			// A view can have only one parent, so the decor view is taken out of the window's
			// hierarchy before the fragment container adds it.
			if (vp != null) {
				ViewGroup vg = (ViewGroup)vp;
				vg.removeView(wd);
			}
			wd.setVisibility(View.VISIBLE);
			wd.setFocusableInTouchMode(true);
			// Lets focus go to the hosted activity's views first.
			if (wd instanceof ViewGroup) {
				((ViewGroup)wd).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			}
		}
		return wd;
	}

	/** Override this to create other intents (such as with a specific action). */
	protected Intent createIntent() {
		return new Intent(getActivity(), getActivityClass());
	}
	
	protected abstract Class<? extends Activity> getActivityClass();
}
