/*
 * Shows and hides progress as the indeterminate spinner in an ActionBarActivity's action bar
 * rather than as a dialog. init() requests the window feature, and the two overridden hooks switch
 * the spinner's visibility on and off.
 */
package com.fenbelio.adwell.util;

import android.content.Context;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;

/**
 * A progress manager that displays progress within the action bar.
 */
public class ActionBarProgressManager extends ProgressManager
{
    private final ActionBarActivity mActivity;

    public ActionBarProgressManager(ActionBarActivity activity, Context context, ProgressDialogListener dialogListener)
    {
        super(context, dialogListener);

        mActivity = activity;
    }

    public void init()
    {
        // Android only accepts window feature requests before the activity's content view is set,
        // so call this early in onCreate.
        mActivity.supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    @Override
    protected void showProgressDialog()
    {
        mActivity.setSupportProgressBarIndeterminateVisibility(true);
    }

    @Override
    protected void hideProgressDialog()
    {
        mActivity.setSupportProgressBarIndeterminateVisibility(false);
    }
}
