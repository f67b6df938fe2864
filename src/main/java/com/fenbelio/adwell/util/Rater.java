/*
 * Decides when to ask the user to rate the app, and shows the rating dialog. The launch,
 * foreground and significant-event callbacks each bump a counter and stamp the first-use date if
 * it is unset. They then write every field to the SharedPreferences file named after the package,
 * and call rate() only when the caller passes rateNow. rate() shows the dialog only when three
 * things hold: the timing rules pass, a network is active or connecting, and some activity can
 * handle the store URL. The dialog's buttons record rated, remind-later or declined, which stops
 * or delays later prompts.
 */
package com.fenbelio.adwell.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenbelio.adwell.R;

import java.util.Date;

public class Rater
{
    public enum Store
    {
        GOOGLE,
        AMAZON
    }
    
    /**
     * With 1, the time rule passes once 86,400,000 ms have elapsed since mFirstUseDate.
     */
    private static final int DAYS_UNTIL_PROMPT = 1;
    private static final int USES_UNTIL_PROMPT = -1;
    /**
     * A "rate later" press suppresses the prompt for this many days: 2 days is 172,800,000 ms,
     * counted from mReminderRequestDate.
     */
    private static final int TIME_BEFORE_REMINDING = 2;
    /**
     * Reaching this many significant events passes the first gate without waiting
     * DAYS_UNTIL_PROMPT: counts 0 to 2 still block before the first day, and the third event
     * qualifies.
     */
    private static final int SIG_EVENTS_UNTIL_PROMPT = 3;
    private static final boolean TREAT_CONDITIONS_AS_OR = true;
        
    /**
     * Preference keys: renaming one makes loadSettings miss the stored value, so that field
     * silently resets to its default.
     */
    private static final String RATER_FIRST_USE_DATE = "RATER_FIRST_USE_DATE";
    private static final String RATER_REMINDER_REQUEST_DATE = "RATER_REMINDER_REQUEST_DATE";
    private static final String RATER_USE_COUNT = "RATER_USE_COUNT";
    private static final String RATER_SIG_EVENT_COUNT = "RATER_SIG_EVENT_COUNT";
    private static final String RATER_RATED = "RATER_RATED";
    private static final String RATER_DECLINED_TO_RATE = "RATER_DECLINED_TO_RATE";

    /**
     * Substituted into the %s of the title, message and rate-button string resources.
     */
    private static final String APP_NAME = "Fenbelio";
    
    private static final String LOG_TAG = "Rater";
    private static final boolean DEBUG = false;
    
    private Context mContext;
    private Store mStore;
    
    // Member variables backed by shared preferences:
    private Date mFirstUseDate;
    /**
     * Null until the user presses "rate later"; a null date is persisted as -1.
     */
    private Date mReminderRequestDate;
    private int mUseCount;
    private int mSignificantEventCount;
    private boolean mRated;
    private boolean mDeclinedToRate;
    
    /**
     * Loads persisted state at once, so counts and flags from earlier sessions apply to the first
     * rate() check.
     */
    public Rater(Context context, Store store)
    {
        mContext = context;
        mStore = store;
        loadSettings();
    }
    
    /**
     * Simply call this to notify the Rater that the user has opened the app.
     */
    public void appLaunched(boolean rateNow)
    {
        if (Log.v()) Log.v(LOG_TAG, "app launched");
        // The count is recorded even when rateNow is false, so launches still accumulate toward
        // the thresholds.
        incrementAndRate(rateNow);
    }
    
    /**
     * Simply call this to notify the Rater that the user has returned to the app.
     */
    public void appEnteredForeground(boolean rateNow)
    {
        if (Log.v()) Log.v(LOG_TAG, "app entered foreground");
        incrementAndRate(rateNow);
    }
    
    /**
     * Notification that the user has performed a significant event. Typically
     * you would want to do this when the user succesfully performs an
     * action within the app.
     */
    public void userDidSignificantEvent(boolean rateNow)
    {
        if (Log.v()) Log.v(LOG_TAG, "significant event");
        incrementSignificantEventAndRate(rateNow);
    }
    
    /**
     * Prompts the user, coaxing them to leave a rating in the market.
     */
    public void rate()
    {
        // The in-memory state checks run first and short-circuit the connectivity and
        // package-manager lookups.
        if (ratingConditionsHaveBeenMet() && connectedToNetwork())
        {
            // If no activity resolves the store URI, nothing is shown and no state changes, so a
            // later call can still prompt.
            if (canLaunchMarket())
                showRatingAlert();
            else if (Log.d()) Log.d(LOG_TAG, "Can't launch market intent. Not showing rater.");
        }
    }

    
    private void incrementAndRate(boolean shouldRate)
    {
        incrementUseCount();
        if (shouldRate) rate();
    }
    
    private void incrementSignificantEventAndRate(boolean shouldRate)
    {
        incrementSignificantEventCount();
        if (shouldRate) rate();
    }
    
    private boolean connectedToNetwork()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null)
            return false;
        
        // Returns false when there is no active network; a connection that is still being set up
        // counts as connected.
        return info.isConnectedOrConnecting();
    }

    private boolean canLaunchMarket()
    {
        Intent intent = getMarketIntent();
        // resolveActivity returns null when no installed activity handles the URI, so the rate
        // button's startActivity is only reachable when a handler exists.
        return (intent.resolveActivity(mContext.getPackageManager()) != null);
    }
    
    private Intent getMarketIntent()
    {
        Uri uri = Uri.parse(marketUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
        return intent;
    }
    
    private void showRatingAlert()
    {
    	if (Log.v()) Log.v(LOG_TAG, "showing rating alert");

        final Dialog rateDialog = new Dialog(mContext);
    
        Resources res = mContext.getResources();

        rateDialog.setTitle(String.format(res.getString(R.string.RATER_MESSAGE_TITLE), APP_NAME));
        // The content view must be set before the findViewById calls, since those views come from
        // this layout.
        rateDialog.setContentView(R.layout.rater);
        
        TextView messageArea = (TextView)rateDialog.findViewById(R.id.rater_message_area);
        messageArea.setText(String.format(res.getString(R.string.RATER_MESSAGE), APP_NAME));
        
        Button rateButton = (Button)rateDialog.findViewById(R.id.rater_rate_button);
        rateButton.setText(String.format(res.getString(R.string.RATER_RATE_BUTTON), APP_NAME));
        
        Button rateLaterButton = (Button)rateDialog.findViewById(R.id.rater_rate_later_button);
        Button cancelButton = (Button)rateDialog.findViewById(R.id.rater_cancel_button);
        
        rateButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Saved before the store opens; once true, ratingConditionsHaveBeenMet returns
                // false on every later check.
                mRated = true;
                saveSettings();
                
                Intent intent = getMarketIntent();
                mContext.startActivity(intent);
                
                rateDialog.dismiss();
            }
        });
        
        rateLaterButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // A repeated "later" press overwrites the date, pushing the next prompt a further
                // TIME_BEFORE_REMINDING days out.
                mReminderRequestDate = new Date();
                saveSettings();
                rateDialog.dismiss();
            }
        });
        
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Nothing in this class clears this flag, so declining stops all future prompts.
                mDeclinedToRate = true;
                saveSettings();
                rateDialog.dismiss();
            }
        });
     
        // show returns at once; state changes happen only in the button callbacks, so dismissing
        // the dialog any other way records nothing and the prompt can return on the next rate().
        rateDialog.show();
    }
    
    
    private boolean ratingConditionsHaveBeenMet()
    {
        Date currentDate = new Date();

        // This needs mFirstUseDate to be set, which the increment methods or a loaded preference
        // provide.
        long timeSinceFirstLaunch = currentDate.getTime() - mFirstUseDate.getTime();
        // The product is computed in int before widening to long, so DAYS_UNTIL_PROMPT must stay
        // at 24 or below: 25 days is 2,160,000,000 ms, which exceeds Integer.MAX_VALUE.
        long timeUntilRate = 1000 * 60 * 60 * 24 * DAYS_UNTIL_PROMPT;
        // Either enough time has passed or enough significant events have happened
        if ((timeSinceFirstLaunch < timeUntilRate && mSignificantEventCount < SIG_EVENTS_UNTIL_PROMPT) ||
            mDeclinedToRate ||
            mRated)
            return false;
        
        // This check runs after the main gate. For example, after a "later" press on day 3, a
        // check on day 4 sees 1 day < 2 and returns false, while a check on day 5 passes.
        if (mReminderRequestDate != null)
        {
            long timeSinceReminderRequest = currentDate.getTime() - mReminderRequestDate.getTime();
            long timeUntilReminder = 1000 * 60 * 60 * 24 * TIME_BEFORE_REMINDING;
            if (timeSinceReminderRequest < timeUntilReminder)
                return false;
        }
        
        return true;
    }
    
    private void incrementUseCount()
    {
        // The first-use date is taken at the first counted event, not at install.
        if (mFirstUseDate == null)
            mFirstUseDate = new Date();

        mUseCount++;
        if (Log.d()) Log.d(LOG_TAG, "Use count: " + mUseCount);
        
        // Every increment writes all fields to disk.
        saveSettings();
    }
    
    private void incrementSignificantEventCount()
    {
        if (mFirstUseDate == null)
            mFirstUseDate = new Date();
        
        mSignificantEventCount++;
        if (Log.d()) Log.d(LOG_TAG, "Significant event count: " + mSignificantEventCount);
        
        saveSettings();
    }
    
    private String marketUrl()
    {
        String packageName = mContext.getPackageName();
        String url;
        
        switch(mStore)
        {
            case AMAZON:
                url = String.format("amzn://apps/android?p=%s", packageName);
                break;
              
            case GOOGLE:
            default:
                
                url = String.format("market://details?id=%s", packageName);
                break;
        }
        
        return url;
    }
    
    private void loadSettings()
    {
        // Fields are reset first, so they hold defaults when nothing is stored.
        mFirstUseDate = null;
        mReminderRequestDate = null;
        mUseCount = 0;
        mSignificantEventCount = 0;
        mRated = false;
        mDeclinedToRate = false;
        
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        
        // The first-use key acts as a marker. saveSettings always writes every key together, so
        // when that key is absent nothing else is read.
        if (prefs.contains(RATER_FIRST_USE_DATE))
        {
            long firstUseDate = prefs.getLong(RATER_FIRST_USE_DATE, -1);
            // -1 is the sentinel that saveSettings writes for a null date.
            if (-1 != firstUseDate)
                mFirstUseDate = new Date(firstUseDate);
            
            long reminderRequestDate = prefs.getLong(RATER_REMINDER_REQUEST_DATE, -1);
            if (-1 != reminderRequestDate)
                mReminderRequestDate = new Date(reminderRequestDate);
            
            mUseCount = prefs.getInt(RATER_USE_COUNT, 0);
            mSignificantEventCount = prefs.getInt(RATER_SIG_EVENT_COUNT, 0);
            mRated = prefs.getBoolean(RATER_RATED, false);
            mDeclinedToRate = prefs.getBoolean(RATER_DECLINED_TO_RATE, false);
        }
    }
    
    private void saveSettings()
    {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        // A null date is stored as -1 for both dates, mirroring the check in loadSettings.
        long firstUseDate = -1;
        if (mFirstUseDate != null) firstUseDate = mFirstUseDate.getTime();
        editor.putLong(RATER_FIRST_USE_DATE, firstUseDate);

        long reminderRequestDate = -1;
        if (mReminderRequestDate != null) reminderRequestDate = mReminderRequestDate.getTime();
        editor.putLong(RATER_REMINDER_REQUEST_DATE, reminderRequestDate);

        editor.putInt(RATER_USE_COUNT, mUseCount);
        editor.putInt(RATER_SIG_EVENT_COUNT, mSignificantEventCount);
        editor.putBoolean(RATER_RATED, mRated);
        editor.putBoolean(RATER_DECLINED_TO_RATE, mDeclinedToRate);
        
        // commit writes before returning, so a Rater constructed right after this sees these
        // values.
        editor.commit();
    }
}
