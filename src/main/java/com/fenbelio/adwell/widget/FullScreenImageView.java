/*
 * Sizes the image either to fill its parent or to fit a bordered polaroid box, chosen by how large
 * the bitmap is at its source resolution. Each setImageBitmap call undoes any decode downsampling
 * to get that size, rewrites the layout params, and only then passes the bitmap to the parent
 * class, which drops layout requests made while the bitmap is being set. Screen size and border
 * thickness are read once at construction.
 */
package com.fenbelio.adwell.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.fenbelio.adwell.R;
import com.fenbelio.adwell.util.Log;

public class FullScreenImageView extends ProgressImageView {
	private static final String LOG_TAG = "FullScreenImageView";
	/**
	 * Share of each screen dimension the polaroid image may take up, before borders are added.
	 */
	private static final float MAX_POLAROID_SCREEN_PERCENT = 0.60f;
	/**
	 * Largest upscale allowed; also the threshold, since a bitmap that exceeds the screen in both
	 * dimensions at this scale goes full screen.
	 */
	private static final float MAX_SCALE = 3.0f;

	/**
	 * Factor by which the bitmap was downsampled when decoded; processNewBitmap multiplies the
	 * pixel size by it to recover the source size.
	 */
	private int mSampleSize = 1;
	private int mScreenHeight;
	private int mScreenWidth;
	private int mBorderSize;  // Polaroid - total of top, bottom, left, or right border size
	
	public FullScreenImageView(Context context) {
		super(context);
		init();
	}

	public FullScreenImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FullScreenImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		Resources res = getResources();
		DisplayMetrics displayMetrics = res.getDisplayMetrics();

		mScreenWidth = displayMetrics.widthPixels;
		mScreenHeight = displayMetrics.heightPixels;
		mBorderSize = res.getDimensionPixelSize(R.dimen.polaroid_total_border_size);
	}
	
	public void setImageBitmap(Bitmap bm, BitmapFactory.Options options) {
		// No options, or a sample size of 1 or less, means no downsampling, so the factor resets
		// instead of keeping the previous bitmap's value.
		if (options != null && options.inSampleSize > 1) {
			mSampleSize = options.inSampleSize;
		} else {
			mSampleSize = 1;
		}
		
		processNewBitmap(bm);
		super.setImageBitmap(bm); // Do this last so we won't trigger a request Layout while resizing
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		mSampleSize = 1;
		processNewBitmap(bm);
		super.setImageBitmap(bm); // Do this last so we won't trigger a request Layout while resizing
	}
	
	/**
	 * Requires layout params to be set, since they are dereferenced; a null bitmap leaves params
	 * and background unchanged.
	 */
	private void processNewBitmap(Bitmap bm) {
		if (bm != null) {
			int width = bm.getWidth();
			int height = bm.getHeight();
			
			// For example, 400x300 decoded with inSampleSize 4 is treated as 1600x1200.
			width *= mSampleSize;
			height *= mSampleSize;
			
			ViewGroup.LayoutParams params = getLayoutParams();
			int oldWidth = params.width;
			int oldHeight = params.height;
						
			if (canBeFullScreen(width, height)) {
				if (Log.v()) {
					Log.v(LOG_TAG, "Allowing bitmap to go fullscreen");
				}
				configureForFullScreen(params);
			} else {
				if (Log.v()) {
					Log.v(LOG_TAG, "Limiting scale of bitmap");
				}
				float scale = polaroidScale(width, height);
				// Border is added on both sides. With a 480x800 screen and a 100x80 bitmap the
				// scale is 2.88, giving 288x230 before borders.
				params.width = (int)(width * scale) + mBorderSize * 2;
				params.height = (int)(height * scale) + mBorderSize * 2;
				setBackgroundResource(R.drawable.polaroid_image_border);
			}
			
			// Layout is requested only when the size really changed.
			if (params.width != oldWidth || params.height != oldHeight) {
				requestLayout();
			}
		}
	}
	
	public void resetToFullScreen() {
		if (Log.v()) {
			Log.v(LOG_TAG, "Reset to fullscreen");
		}
		
		ViewGroup.LayoutParams params = getLayoutParams();
		int oldWidth = params.width;
		int oldHeight = params.height;
		
		configureForFullScreen(params);
		if (params.width != oldWidth || params.height != oldHeight) {
			requestLayout();
			invalidate();
		}
	}
	
	private void configureForFullScreen(ViewGroup.LayoutParams params) {
		params.height = ViewGroup.LayoutParams.FILL_PARENT;
		params.width = ViewGroup.LayoutParams.FILL_PARENT;
		
		// The border drawable used in polaroid mode can add padding, so padding is cleared
		// together with it.
		if (getBackground() != null) {
			setBackgroundDrawable(null);
			setPadding(0, 0, 0, 0);
		}
	}
	
	private boolean canBeFullScreen(int width, int height) {
		// With a 480x800 screen, 200x300 gives 600 and 900, both larger, so full screen; 200x250
		// gives 750, not above 800, so polaroid.
		return (width * MAX_SCALE > mScreenWidth) && (height * MAX_SCALE > mScreenHeight);
	}
	
	private float polaroidScale(int width, int height) {
		// Scale image up (or down) to at most fill up max % of screen real estate
		float scaledMaxWidth = Math.min(width * MAX_SCALE, mScreenWidth * MAX_POLAROID_SCREEN_PERCENT);
		// The smaller of the two scales is returned so the aspect ratio is kept; it drops below 1
		// for images larger than the allowed area.
		float widthScale = scaledMaxWidth / width;
		
		float scaledMaxHeight = Math.min(height * MAX_SCALE, mScreenHeight * MAX_POLAROID_SCREEN_PERCENT);
		float heightScale = scaledMaxHeight / height;
		
		return Math.min(widthScale, heightScale);
	}
}
