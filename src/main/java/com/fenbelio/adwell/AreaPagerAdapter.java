/*
 * Supplies one full-screen photo page per house of the area held by an AreaState, for flipping
 * through in a pager. The constructor registers an observer on that state so any change or
 * invalidation calls notifyDataSetChanged, and onDestroy unregisters it and drops the reference.
 * instantiateItem builds or reuses a page view, keeps its holder as the view's plain tag and the
 * house id under a separate tag key, and the base class asks getImageUrl for each holder's image.
 * Page numbers appear only once all houses are loaded.
 */
package com.fenbelio.adwell;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbelio.adwell.api.ImageHelper;
import com.fenbelio.adwell.model.Area;
import com.fenbelio.adwell.model.House;
import com.fenbelio.adwell.util.Log;
import com.fenbelio.adwell.widget.FullScreenImageView;

/**
 * Pager adapter for flipping between all photos.
 *
 */
class AreaPagerAdapter extends ImagePagerAdapter {
	
	private static final String LOG_TAG = "AreaPagerAdapter";
	
	/**
	 * houseId is 0 when the page has no house, and getImageUrl builds the photo address from this
	 * field rather than from the view tag.
	 */
	private class PhotoItemViewHolder extends ItemInfoHolder {
		FullScreenImageView imageView;
		TextView titleView;
		TextView detailsView;
		TextView pageView;
		int houseId;

		@Override
		protected ImageView getImageView() {
			return imageView;
		}
	}
	
	private final Context mContext;
	private AreaState mAreaState;
	
	/**
	 * Both callbacks do the same thing, so the pager rebuilds its pages whenever the area state
	 * changes or is invalidated.
	 */
	private final DataSetObserver mAreaStateObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			if (Log.v()) Log.v(LOG_TAG, "onChanged");
			AreaPagerAdapter.this.notifyDataSetChanged();
		}
		
		@Override
		public void onInvalidated() {
			if (Log.v()) Log.v(LOG_TAG, "onInvalidated");
			AreaPagerAdapter.this.notifyDataSetChanged();
		}
	};
		
	public AreaPagerAdapter(Context context, AreaState areaState) {
		super(context);
		
		if (Log.d()) Log.d(LOG_TAG, "AreaPagerAdapter created");
		
		mContext = context;
		mAreaState = areaState;
		mAreaState.registerObserver(mAreaStateObserver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (Log.d()) Log.d(LOG_TAG, "AreaPagerAdapter destroyed");
		
		// The null check turns a second destroy call into a no-op.
		if (mAreaState != null) {
			mAreaState.unregisterObserver(mAreaStateObserver);
			mAreaState = null;
		}
	}

	@Override
	public int getCount() {
		final Area area = getArea();
		// While the area is not loaded yet the pager gets a count of 0 and shows no pages.
		return area == null ? 0 : area.numHouses();
	}

	@Override
	protected Integer getIdByPosition(int position) {
		final House house = getHouseByPosition(position);
		// Yields null when the area has no house at that position.
		return house == null ? null : house.id;
	}
	
	@Override
	protected Integer getId(View view) {
		return (Integer) view.getTag(R.id.tag_house_id);
	}
	
	/**
	 * POSITION_NONE tells the pager that every item has moved, so each notifyDataSetChanged makes
	 * it drop and re-create all pages.
	 */
	@Override
	public int getItemPosition(Object object) {
		// Not keeping track of items.
	    return POSITION_NONE;
	}
	
	@Override
	protected ItemInfoHolder getHolder(View view) {
		return (ItemInfoHolder) view.getTag();
	}
	
	@Override
	protected void refreshExistingView(int position, View view) {
	    PhotoItemViewHolder holder = (PhotoItemViewHolder) getHolder(view);
		// Only the page number is updated here, because its text depends on whether all houses are
		// loaded.
		setPageNumber(position, holder.pageView);
	}
	
	private Area getArea() {
		return mAreaState.getArea();
	}
	
	private House getHouseByPosition(int position) {
		return getArea().house(position);
	}
	
	@Override
	protected String getImageUrl(ItemInfoHolder holder) {
		return ImageHelper.fullScreenHouseUrl(mContext, ((PhotoItemViewHolder) holder).houseId);
	}
	
	@Override
	protected View instantiateItem(int position, View reuseView,
			ViewGroup container) {
		View view;
		PhotoItemViewHolder holder;
		
		if (reuseView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.area_photo_item, container, false);
			holder = new PhotoItemViewHolder();
			holder.imageView = (FullScreenImageView) view.findViewById(R.id.image_view);
			holder.titleView = (TextView) view.findViewById(R.id.title_view);
			holder.detailsView = (TextView) view.findViewById(R.id.details_view);
			holder.pageView = (TextView) view.findViewById(R.id.page_view);
			View imageProgress = view.findViewById(R.id.image_progress);
			holder.imageView.setProgressView(imageProgress);
			holder.imageView.hideProgress();
			view.setTag(holder);
		} else {
			view = reuseView;
			holder = (PhotoItemViewHolder) getHolder(view);
			// A reused view may still be zoomed from its last house, so it is put back to
			// full-screen display first.
			holder.imageView.resetToFullScreen();
		}
		
		// Initialize the view with house based on the pager position.
		final House house = getHouseByPosition(position);
		// With no house, every field and the id tag are cleared, so no text or image from the
		// previous use of this view remains.
		if (house == null) {
			view.setTag(R.id.tag_house_id, null);
			holder.houseId = 0;
			purgeImageData(holder);
			holder.imageView.hideProgress();
			holder.titleView.setText(null);
			holder.detailsView.setText(null);
			holder.pageView.setText(null);
		} else {
			view.setTag(R.id.tag_house_id, new Integer(house.id));
			holder.houseId = house.id;
			final Resources res = mContext.getResources();
			// The old image is purged before the progress indicator is shown, so the previous
			// house's photo does not linger while the new one loads.
			purgeImageData(holder);
			holder.imageView.showProgress();
			holder.titleView.setText(house.title());
			holder.detailsView.setText(house.details(res));
			setPageNumber(position, holder.pageView);
		}
		return view;
	}
	
	private void setPageNumber(int position, TextView pageView) {
		if (mAreaState.allHousesLoaded()) {
			final Resources res = mContext.getResources();
			// Position is zero-based, so for example position 0 of 12 houses passes 1 and 12 to
			// the format string.
			pageView.setText(res.getString(R.string.area_photos_page_num, position+1, getCount()));
		} else {
			pageView.setText(null);
		}
	}

	@Override
	public void startUpdate(ViewGroup container) {
		if (Log.v()) Log.v(LOG_TAG, "startUpdate");	
		super.startUpdate(container);
	}
	
	@Override
	public Parcelable saveState() {
		if (Log.v()) Log.v(LOG_TAG, "saveState");	
		return super.saveState();
	}
	
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (Log.v()) Log.v(LOG_TAG, "restoreState");	
		super.restoreState(state, loader);
	}
}
