/*
 * Pages one photo per URL in two modes: full screen, with page labels and fullScreenPhotoUrl
 * (first constructor), or a fixed pixel size through photoUrlPx (second constructor). Each page
 * view carries a ViewHolder as its tag. The holder's position serves as the item id, selects the
 * URL, and is reported by the single click delegator to the optional OnItemClickListener. Recycled
 * views are rebound by resetting the holder's position and showing progress while the image loads.
 */
package com.fenbelio.adwell;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbelio.adwell.api.ImageHelper;
import com.fenbelio.adwell.widget.FullScreenImageView;
import com.fenbelio.adwell.widget.ProgressImageView;

public class HousePhotosPagerAdapter extends ImagePagerAdapter {
    private static final String LOG_TAG = "HousePhotosPagerAdapter";

    private final Context mContext;
    private final String[] mUrls;
    /**
     * Chooses the layout, the URL builder and whether a page label is shown.
     */
    private final boolean mFullScreen;
    /**
     * Used only when not full screen; the full-screen constructor sets 0.
     */
    private final int mWidthPx;
    private final int mHeightPx;
    private OnItemClickListener mClickListener = null;

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    private class ViewHolder extends ItemInfoHolder {
        ProgressImageView imageView;
        TextView pageView;
        int position;

        @Override
        protected ImageView getImageView() {
            return imageView;
        }
    }

    /**
     * One listener shared by all pages; it reads the position from the holder at click time, so a
     * recycled view reports the page it now shows.
     */
    private View.OnClickListener mClickDelegator = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mClickListener != null) {
                ViewHolder holder = (ViewHolder)getHolder(v);
                mClickListener.onItemClick(holder.position);
            }
        }
    };

    public HousePhotosPagerAdapter(Context context, String[] urls) {
        super(context);
        mContext = context;
        mUrls = urls;
        mFullScreen = true;
        mWidthPx = 0;
        mHeightPx = 0;
    }

    public HousePhotosPagerAdapter(Context context, String[] urls, int widthPx, int heightPx) {
        super(context);
        mContext = context;
        mUrls = urls;
        mFullScreen = false;
        mWidthPx = widthPx;
        mHeightPx = heightPx;
    }

    @Override
    public void onDestroy() {
        mClickListener = null;
        super.onDestroy();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mClickListener = listener;
    }

    @Override
    public int getCount() {
        // A null URL array gives an empty pager.
        return (mUrls == null) ? 0 : mUrls.length;
    }

    @Override
    protected Integer getIdByPosition(int position) {
        // Items are identified by their index in mUrls.
        return position;
    }

    @Override
    protected Integer getId(View view) {
        ViewHolder holder = (ViewHolder)view.getTag();
        return holder.position;
    }

    @Override
    protected void refreshExistingView(int position, View v) {
    }

    @Override
    protected ItemInfoHolder getHolder(View view) {
        return (ItemInfoHolder)view.getTag();
    }

    @Override
    protected String getImageUrl(ItemInfoHolder holder) {
        int position = ((ViewHolder)holder).position;
        // Indexes mUrls with the holder's position, so the position must already be set for the
        // page being bound.
        return mFullScreen ? ImageHelper.fullScreenPhotoUrl(mContext, mUrls[position]) :
                ImageHelper.photoUrlPx(mWidthPx, mHeightPx, mUrls[position]);
    }

    @Override
    protected View instantiateItem(int position, View convertView, ViewGroup container) {
        final View v;
        final ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            int layoutId = mFullScreen ? R.layout.house_photo_item_full_screen :
                    R.layout.house_photo_item;
            v = inflater.inflate(layoutId, container, false);

            holder = new ViewHolder();
            holder.imageView = (ProgressImageView)v.findViewById(R.id.image_view);
            holder.pageView = (TextView)v.findViewById(R.id.page_view);
            View progressView = v.findViewById(R.id.image_progress);

            // The progress view comes from the item layout and starts hidden until a position is
            // bound.
            holder.imageView.setProgressView(progressView);

            // Start with the progress view hidden
            holder.imageView.hideProgress();

            v.setOnClickListener(mClickDelegator);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder)v.getTag();
            // A recycled full-screen view is reset with resetToFullScreen before it is rebound to
            // another photo.
            if (mFullScreen) {
                FullScreenImageView fsView = (FullScreenImageView)holder.imageView;
                fsView.resetToFullScreen();
            }
        }

        // Assigned first, because the image URL and the page label are both derived from the
        // holder's position.
        holder.position = position;
        purgeImageData(holder);

        // Show the progress view while the image for this position loads
        holder.imageView.showProgress();

        if (mFullScreen) {
            Resources res = mContext.getResources();
            // The label is 1-based: position 0 of 5 photos is formatted with 1 and 5.
            holder.pageView.setText(res.getString(R.string.house_photos_page_num,
                    holder.position + 1, getCount()));
        }
        return v;
    }
}
