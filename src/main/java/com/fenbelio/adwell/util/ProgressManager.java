/*
 * Maps progress states onto at most one progress dialog and one error dialog for a Context.
 * updateProgress is the entry point: waiting states show the progress dialog and hide the error,
 * failure swaps in an error dialog with a retry button, and completion hides both. The show
 * methods do nothing when their dialog is already held, so repeated updates with the same state
 * keep a single dialog. User cancels and retries are passed to the optional listener, and destroy
 * dismisses whatever is still showing.
 */
package com.fenbelio.adwell.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.fenbelio.adwell.R;

public class ProgressManager
{
    private final Context mContext;
    private final boolean mDisableDim;
    private final ProgressDialogListener mListener;
    private ProgressDialog mProgressDialog = null;
    private AlertDialog mErrorDialog = null;
    /**
     * Read only when a progress dialog is created, so setProgressMessage affects the next dialog,
     * not one already shown.
     */
    private int mProgressMessageId = R.string.download_progress;

    public interface ProgressDialogListener
    {
        void onCancel();
        void onRetry();
    }

    public ProgressManager(
        Context context,
        ProgressDialogListener listener,
        boolean disableDim)
    {
        mContext = context;
        mListener = listener;
        mDisableDim = disableDim;
    }

    public ProgressManager(Context context, ProgressDialogListener listener)
    {
        this(context, listener, false);
    }

    public void setProgressMessage(int resId)
    {
        mProgressMessageId = resId;
    }

    public void updateProgress(Progress.State state)
    {
        // Each branch hides the other dialog first, so the progress and error dialogs are never
        // both held.
        switch (state) {
        case FAILED:
            hideProgressDialog();
            showErrorDialog();
            break;

        case COMPLETE:
            hideErrorDialog();
            hideProgressDialog();
            break;

        case NOT_STARTED:
        case IN_PROGRESS:
            hideErrorDialog();
            showProgressDialog();
            break;
        }
    }

    public void destroy()
    {
        hideErrorDialog();
        hideProgressDialog();
    }

    protected void hideErrorDialog()
    {
        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }
    }

    protected void hideProgressDialog()
    {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    protected void showProgressDialog()
    {
        // The null check makes repeated IN_PROGRESS updates reuse the current dialog instead of
        // stacking new ones.
        if (mProgressDialog == null) {
            final String msg = mContext.getResources().getString(mProgressMessageId);
            // The final true makes the dialog indeterminate, as no percentage is tracked.
            mProgressDialog = ProgressDialog.show(mContext, "", msg, true);
            mProgressDialog.setCancelable(true);
            // Back can cancel the dialog but a touch outside cannot, so cancels stay deliberate.
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // The cancelled dialog is gone, so the next IN_PROGRESS shows a new one.
                    mProgressDialog = null;
                    if (mListener != null) {
                        mListener.onCancel();
                    }
                }
            });

            if (mDisableDim) {
                // With disableDim set, the activity behind stays undimmed while the dialog shows.
                mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
    }

    protected void showErrorDialog()
    {
        // The reference stays set after retry or cancel closes the dialog, so a later FAILED shows
        // a new error only after a non-FAILED state or destroy has cleared it.
        if (mErrorDialog == null) {
            AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
            ab.setMessage(R.string.download_error)
            .setPositiveButton(R.string.download_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    if (mListener != null) {
                        mListener.onRetry();
                    }
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (mListener != null) {
                        mListener.onCancel();
                    }
                }
            });

            // The dim flag is cleared between create and show so the window is undimmed from the
            // first frame.
            mErrorDialog = ab.create();
            if (mDisableDim) {
                mErrorDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            mErrorDialog.show();
        }
    }
}
