/*
 * An ImageView that can show or hide a separate progress view and that drops layout requests
 * raised while a new bitmap is being set, unless its width or height is WRAP_CONTENT. Setting a
 * bitmap always hides the progress view first.
 */
package com.fenbelio.adwell.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ProgressImageView extends ImageView {
	/**
	 * True only during setImageBitmap; the finally block clears it even if the parent call throws.
	 */
	private boolean mChangingBitmap = false;
	private View mProgressView = null;
	
	public ProgressImageView(Context context) {
		super(context);
	}
	
	public ProgressImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ProgressImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setProgressView(View progressView) {
		mProgressView = progressView;
	}
	
	public void showProgress() {
		if (mProgressView != null) {
			mProgressView.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideProgress() {
		if (mProgressView != null) {
			mProgressView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		mChangingBitmap = true;
		try {
			hideProgress();
			super.setImageBitmap(bm);
		} finally {
			mChangingBitmap = false;
		}
	}

	@Override
	public void requestLayout() {
		// If we don't check the mChangingBitmap we'll get a resize on each new bitmap
		// which causes flickering
		//
		// Exception seems to be if we're resizing dynamically (WRAP_CONTENT)
		if (mChangingBitmap && !dynamicSize()) {
			// The request is lost, so size changes must be requested outside setImageBitmap.
			return;
		}
		super.requestLayout();
	}
	
	/**
	 * Missing layout params count as fixed size, so requests during a bitmap change are dropped.
	 */
	private boolean dynamicSize() {
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		boolean isDynamic = (layoutParams != null) && 
			(layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT || layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT);
		return isDynamic;
	}
}
