package com.fenbelio.adwell;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Various utilities for action bar initialization.
 */
public class ActionBarHelper {

    /**
     * Initialize a support action bar to show the Fenbelio logo.
     *
     */
    public static void initLogoActionBar(ActionBar actionBar) {
        // In setDisplayOptions(options, mask), bits in the mask but not in the options are
        // cleared. Here the logo and up button are shown and the title is hidden.
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_USE_LOGO
                        | ActionBar.DISPLAY_HOME_AS_UP,
                ActionBar.DISPLAY_USE_LOGO
                        | ActionBar.DISPLAY_HOME_AS_UP
                        | ActionBar.DISPLAY_SHOW_TITLE
        );
    }

    /**
     * Initialize a support action bar to show the Fenbelio icon and title with no logo.
     *
     */
    public static void initTitleActionBar(ActionBar actionBar) {
        // Turns on the title and up button and clears the logo. The icon set below is what shows
        // in its place.
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP
                        | ActionBar.DISPLAY_SHOW_TITLE,
                ActionBar.DISPLAY_USE_LOGO
                        | ActionBar.DISPLAY_HOME_AS_UP
                        | ActionBar.DISPLAY_SHOW_TITLE
        );
        actionBar.setIcon(R.drawable.ic_actionbar);
    }

    /**
     * Initialize support action bar to show a custom view.
     *
     * @param customActionBarView View to display in the action bar.
     */
    public static void initCustomActionBar(ActionBar actionBar, View customActionBarView) {
        // Uses the default custom view size rather than full width.
        initCustomActionBar(actionBar, customActionBarView, false);
    }

    /**
     * Initialize support action bar to show a custom view that spans the full width.
     *
     * @param customActionBarView View to display in the action bar.
     */
    public static void initFullWidthCustomActionBar(ActionBar actionBar, View customActionBarView) {
        initCustomActionBar(actionBar, customActionBarView, true);
    }

    /**
     * Initialize support action bar to show a custom view and optionally override its size.
     *
     * @param customActionBarView View to display in the action bar.
     * @param fullWidth           If true, force the action bar view to span the full
     *                            width.
     *                            Default is to allow custom view insets.
     */
    public static void initCustomActionBar(ActionBar actionBar,
                                           View customActionBarView,
                                           boolean fullWidth) {
        // Turns on the custom view and clears the home and title bits. Display bits outside the
        // mask keep their current values.
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_SHOW_CUSTOM
                        | ActionBar.DISPLAY_SHOW_TITLE
        );

        if (fullWidth) {
            // The custom view fills both the width and the height of the bar.
            actionBar.setCustomView(
                    customActionBarView,
                    new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                            ActionBar.LayoutParams.MATCH_PARENT)
            );
        } else {
            actionBar.setCustomView(customActionBarView);
        }
    }

    /**
     * Interface to listen for Cancel clicks.
     */
    public static interface CancelClickListener {

        /**
         * This is called when the Cancel Button action bar item is tapped.
         */
        public void onClickCancel(View v);

    }

    /**
     * Interface to listen for Done clicks.
     */
    public static interface DoneClickListener {

        /**
         * This is called when the Done Button action bar item is tapped.
         */
        public void onClickDone(View v);

    }

    /**
     * Support ActionBar initialization with a custom action bar item for the Done button.
     *
     * @param actionBar     Support ActionBar to initialize.
     * @param doneClickListener DoneClickListener to handle clicks on the Done button or null to
     *                      leave the Done button without a click listener.
     */
    public static void initDoneActionBar(ActionBar actionBar,
                                         final DoneClickListener doneClickListener) {
        // Inflate a custom view suitable for use as an action bar item.
        final View customActionBarView = ((LayoutInflater)
                actionBar.getThemedContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.actionbar_custom_view_done, null);

        // With a null listener the Done view is still shown, but no click listener is attached to
        // it.
        if (doneClickListener != null) {
            // Requires the inflated layout to contain R.id.actionbar_done, otherwise findViewById
            // returns null and this throws.
            customActionBarView.findViewById(R.id.actionbar_done).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            doneClickListener.onClickDone(v);
                        }
                    }
            );
        }

        // ...then set the custom view on the action bar.
        initCustomActionBar(actionBar, customActionBarView);
    }

    /**
     * Support ActionBar initialization with a custom action bar item for the Cancel button.
     *
     * @param actionBar     Support ActionBar to initialize.
     * @param cancelClickListener CancelClickListener to handle clicks on the Cancel button or
     *                      null to leave the Cancel button without a click listener.
     */
    public static void initCancelActionBar(ActionBar actionBar,
                                           final CancelClickListener cancelClickListener) {
        // Inflate a custom view suitable for use as an action bar item.
        final View customActionBarView = ((LayoutInflater)
                actionBar.getThemedContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.actionbar_custom_view_cancel, null);

        // With a null listener the Cancel view is still shown, but no click listener is attached
        // to it.
        if (cancelClickListener != null) {
            // Requires the inflated layout to contain R.id.actionbar_cancel, otherwise
            // findViewById returns null and this throws.
            customActionBarView.findViewById(R.id.actionbar_cancel).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            cancelClickListener.onClickCancel(v);
                        }
                    }
            );
        }

        // ...then set the custom view on the action bar.
        initCustomActionBar(actionBar, customActionBarView);
    }

}
