package com.fenbelio.adwell.util;

import android.os.Handler;
import android.os.Message;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

/**
 * Scroll listener that delays loading of lazy list views while the list is flinging
 *  
 *
 */
public class LazyListScrollListener implements OnScrollListener {

	private static final String LOG_TAG = "LazyListScrollListener";

	/**
	 * Interface to interact with the callback (e.g., LazyAdapter)
	 */
	public interface LazyList {
		
		/**
		 * Update the views
		 */
		public void updateViews ();
		
		/**
		 * Indicate whether loading can begin immediately or should
		 * be delayed
		 * 
		 * @param delay set to true to delay loading
		 */
		public void setDelayLoading (boolean delay);
		
	};

	/**
	 * Parent listener to notify
	 */
	private LazyList mList = null;
	
	/**
	 * Current list scroll state
	 */
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	
	/**
	 * Handler call id to update views
	 */
	private static final int MESSAGE_UPDATE_VIEWS = 1;
	
	/**
	 * Handler for deferred callbacks
	 */
	private final Handler mMessageHandler = new Handler() {

		/**
		 * Update views via message handling
		 */
		@Override
		public void handleMessage (Message m) {
			switch (m.what) {
				case MESSAGE_UPDATE_VIEWS:
					// obj holds the posting listener
					if (m.obj != null) {
						if (Log.v()) {
							Log.v(LOG_TAG, "Received MESSAGE_UPDATE_VIEWS");
						}
						if (mList != null) { 
							mList.updateViews();
						}
					}
					break;
					
				default:
					break;
			}
		}

	};
	
	/**
	 * Create a LazyListScrollListener
	 * 
	 * @param list list to notify
	 */
	public LazyListScrollListener (LazyList list) {
		// The field initializer creates mMessageHandler with the no-argument Handler constructor,
		// which binds it to the calling thread's Looper. Construct this listener on a thread that
		// has a Looper; updateViews() then runs on that thread.
		mList = list;
	}
	
	/**
	 * Reset state and re-enable loading of the list's views.
	 */
	public void reset () {
		// Only re-enables loading; unlike the end of a fling, no view update is posted.
		mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
		if (mList != null) {
			if (Log.v()) {
				Log.v(LOG_TAG, "Reset updating views");
			}
			mList.setDelayLoading(false);
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Do nothing
	}

	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (Log.v()) {
			Log.v(LOG_TAG, "New scroll state = " + scrollState);
		}
		// Only moves into and out of a fling matter. Changes between idle and touch scrolling
		// leave loading as it is.
		if ((mScrollState == OnScrollListener.SCROLL_STATE_FLING) && (scrollState != OnScrollListener.SCROLL_STATE_FLING)) {
			if (Log.v()) {
				Log.v(LOG_TAG, "Begin updating views");
			}
			if (mList != null) {
				mList.setDelayLoading(false);
			}
			postUpdateViews();
		}
		else if ((mScrollState != OnScrollListener.SCROLL_STATE_FLING) && (scrollState == OnScrollListener.SCROLL_STATE_FLING)) {
			if (Log.v()) {
				Log.v(LOG_TAG, "Delay updating views");
			}
			if (mList != null) {
				mList.setDelayLoading(true);
			}
		}
		// Recorded after the comparisons so the next call compares against this state.
		mScrollState = scrollState;
	}

	/**
	 * Update the lazy views, notifying the callback which is responsible
	 * for performing the update.
	 */
	private void postUpdateViews () {
		Handler handler = mMessageHandler;
		Message m = handler.obtainMessage(MESSAGE_UPDATE_VIEWS, this);
		// obtainMessage() does not enqueue m, so this removes only earlier queued updates. At most
		// one update is ever pending.
		handler.removeMessages(MESSAGE_UPDATE_VIEWS);
		handler.sendMessage(m);
	}

}
