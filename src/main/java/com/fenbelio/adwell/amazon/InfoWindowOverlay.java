/*
 * Balloon overlay that holds at most one house item, used to pop up an info window at a chosen
 * point. showWindow replaces the item, calls populate so the overlay re-reads it through size and
 * createItem, then taps index 0 to open the balloon. The balloon view inflates a custom layout and
 * fills it with the house's title, price, beds and a downloaded photo. A tap on the balloon goes
 * back to the item's handleTap.
 */
package com.fenbelio.adwell.amazon;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.OverlayItem;
import com.fenbelio.adwell.R;
import com.fenbelio.adwell.api.ImageHelper;
import com.fenbelio.adwell.model.House;
import com.fenbelio.adwell.util.ImageDownloader;
import com.fenbelio.adwell.util.PriceViewHolder;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

public class InfoWindowOverlay extends BalloonItemizedOverlay<HouseOverlayItem>{
	
	private final static String LOG_TAG = "InfoWindowOverlay";

	private HouseOverlayItem mCurrentItem = null;
	
	public InfoWindowOverlay(MapView mapView) {
		// A blank marker centred on the point, so only the balloon shows and no pin.
		super(boundCenter(mapView.getContext().getResources().getDrawable(R.drawable.blank)), mapView);
	}
	
	public void showWindow(MapView mapView, GeoPoint point, House house) {
		mCurrentItem = new HouseOverlayItem(mapView.getContext(), point, house);
		populate();
		// Opens the balloon for the only item right away, without a user tap.
		onTap(0);
	}

	@Override
	protected HouseOverlayItem createItem(int i) {
		// The index is ignored; size never reports more than one item.
		return mCurrentItem;
	}

	public int size() {
		return mCurrentItem == null ? 0 : 1;
	}

	@Override
	protected boolean onBalloonTap(int index, HouseOverlayItem item) {
		item.handleTap();
        return true;
	}

    @Override
    protected BalloonOverlayView<HouseOverlayItem> createBalloonOverlayView() {
        return new InfoWindowOverlayView<HouseOverlayItem>(getMapView().getContext(), getBalloonBottomOffset());
    }

    class InfoWindowOverlayView<Item extends OverlayItem> extends BalloonOverlayView<HouseOverlayItem> {
    	
    	private final ImageDownloader mImageDownloader = ImageDownloader.getInstance();

        public InfoWindowOverlayView(Context context, int balloonBottomOffset) {
            super(context, balloonBottomOffset);
        }

        @Override
        protected void setupView(Context context, final ViewGroup parent) {
            // inflate our custom layout into parent
            final LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.area_map_item, parent);
        }

        /**
         * Reads views from the inflated layout each time and fills them from the item's house.
         */
        @Override
        protected void setBalloonData(HouseOverlayItem item, ViewGroup parent) {
        	Resources res = parent.getContext().getResources();
        	ImageView imageView = (ImageView)parent.findViewById(R.id.image_view);
        	TextView titleView = (TextView) parent.findViewById(R.id.title_view);
        	TextView bedsView = (TextView) parent.findViewById(R.id.beds_view);
        	PriceViewHolder pvHolder = new PriceViewHolder();
        	pvHolder.priceView = (TextView)parent.findViewById(R.id.price_view);
        	pvHolder.priceFromView = (TextView)parent.findViewById(R.id.price_from_view);
        	pvHolder.priceLabelView  = (TextView)parent.findViewById(R.id.price_label_view);

            House house = item.getHouse();
            titleView.setText(house.title());
            String priceString = house.priceString(res);
            pvHolder.setPriceText(priceString, res);
            bedsView.setText(house.bedsString(res));

            String sizeConstraint = res.getString(R.string.area_small_photo_download_size);
            String url;
            // A non-empty size string resource takes priority for the photo URL; otherwise the URL
            // is built from the small-photo size in pixels.
            if (!TextUtils.isEmpty(sizeConstraint)) {
                url = ImageHelper.houseUrl(sizeConstraint, house.id);
            } else {
                int size = res.getDimensionPixelSize(R.dimen.area_small_photo_size);
                url = ImageHelper.houseUrlPx(size, house.id);
            }
            // The pending image is shown in the image view until the download completes.
            mImageDownloader.download(url, imageView, R.drawable.pending_image);
        }
    }
}
