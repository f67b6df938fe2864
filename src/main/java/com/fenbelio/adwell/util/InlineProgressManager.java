package com.fenbelio.adwell.util;

import android.content.Context;
import android.view.View;

/**
 * Shows progress using inline progress and error views instead of a dialog.
 * 
 */
public class InlineProgressManager extends ProgressManager {

	/**
	 * Views
	 */
	private final View mProgressView;
	private final View mErrorView;
	
	/**
	 * Create progress manager using dialogs
	 * 
	 * @param context container context
	 * @param listener dialog explicitly dismiss for retry or reset
	 */
	public InlineProgressManager(Context context,
			ProgressDialogListener listener) {
		super(context, listener);
		// With no views, every show and hide falls back to the ProgressManager dialogs.
		mProgressView = null;
		mErrorView = null;
	}
	
	/**
	 * Create progress manager using a progress view instead of the default progress dialog
	 * 
	 * @param context container context
	 * @param listener dialog explicitly dismiss for retry or reset
	 * @param progressView progress view to show or hide
	 */
	public InlineProgressManager(Context context,
			ProgressDialogListener listener, View progressView) {
		super(context, listener);
		mProgressView = progressView;
		// Only progress is shown inline; errors still use the dialog.
		mErrorView = null;
	}
	
	/**
	 * Create progress manager using a progress and error view instead of the default progress and error dialogs
	 * 
	 * @param context container context
	 * @param listener dialog explicitly dismiss for retry or reset
	 * @param progressView progress view to show or hide
	 * @param errorView error view to show or hide
	 */
	public InlineProgressManager(Context context,
			ProgressDialogListener listener, View progressView, View errorView) {
		super(context, listener);
		mProgressView = progressView;
		mErrorView = errorView;
	}
	
	@Override
	protected void showProgressDialog () {
		if (mProgressView != null) {
			// Each override uses its view when one was given and the superclass dialog otherwise.
			mProgressView.setVisibility(View.VISIBLE);
		}
		else {
			super.showProgressDialog();
		}
	}
	
	@Override
	protected void hideProgressDialog () {
		if (mProgressView != null) {
			// GONE also frees the view's layout space, unlike INVISIBLE.
			mProgressView.setVisibility(View.GONE);
		}
		else {
			super.hideProgressDialog();
		}
	}
	
	@Override
	protected void showErrorDialog () {
		if (mErrorView != null) {
			mErrorView.setVisibility(View.VISIBLE);
		}
		else {
			super.showErrorDialog();
		}
	}
	
	@Override
	protected void hideErrorDialog () {
		if (mErrorView != null) {
			mErrorView.setVisibility(View.GONE);
		}
		else {
			super.hideErrorDialog();
		}
	}
	
}
