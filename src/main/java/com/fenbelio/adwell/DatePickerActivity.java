package com.fenbelio.adwell;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.fenbelio.adwell.model.House;
import com.fenbelio.adwell.service.Flurry;

import java.util.Date;

/**
 * The  top-level activity for displaying the DatePickerFragment.
 */

public class DatePickerActivity extends ActionBarActivity {
    private static final String LOG_TAG = "DatePickerActivity";

    private static final String FRAGMENT_TAG = "date_picker_fragment";
    /**
     * These keys match DatePickerFragment's argument keys.
     */
    private static final String EXTRA_TODAY = "fenbelio.extra.today";
    private static final String EXTRA_CALENDAR = "fenbelio.extra.calendar";
    private static final String EXTRA_CHECKIN = "fenbelio.extra.checkin";
    private static final String EXTRA_CHECKOUT = "fenbelio.extra.checkout";

    /**
     * Creates and returns a new Intent with the provided extras.
     *
     * @param context The context to be used for the Intent.
     * @param house The House providing today's date and the availability calendar.
     * @param checkin The checkin date.
     * @param checkout The checkout date.
     * @return The created Intent.
     */
    public static Intent createIntent(Context context, House house, Date checkin, Date checkout) {
        Intent intent = new Intent(context, DatePickerActivity.class);

        // Save today/calendar
        if (house.getToday() != null && house.getCalendar() != null) {
            intent.putExtra(EXTRA_TODAY, house.getToday().getTime());
            intent.putExtra(EXTRA_CALENDAR, house.getCalendar());
        }

        // Save checkin/checkout
        if (checkin != null) {
            // Dates travel as epoch milliseconds; an absent extra reads back as null.
            intent.putExtra(EXTRA_CHECKIN, checkin.getTime());
        }
        if (checkout != null) {
            intent.putExtra(EXTRA_CHECKOUT, checkout.getTime());
        }

        return intent;
    }

    /**
     * Retrieves the checkin date from the intent.
     *
     * @param intent Intent sent to the DatePickerActivity via createIntent(...).
     * @return Date instance of the checkin date, null if no date.
     */
    public static Date getCheckinFromIntent(Intent intent) {
        // 0 stands for "no date", so a date at exactly epoch 0 also reads back as null.
        long mills = intent.getLongExtra(EXTRA_CHECKIN, 0);
        return (mills != 0) ? new Date(mills) : null;
    }

    /**
     * Retrieves the checkout date from the intent.
     *
     * @param intent Intent sent to the DatePickerActivity via createIntent(...).
     * @return Date instance of the checkout date, null if no date.
     */
    public static Date getCheckoutFromIntent(Intent intent) {
        long mills = intent.getLongExtra(EXTRA_CHECKOUT, 0);
        return (mills != 0) ? new Date(mills) : null;
    }

    /**
     * Creates, inits and displays the activity to the user.
     *
     * @param savedInstanceState Saved state bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);

        DatePickerFragment dp = initFragment();
        dp.initActionBar(getSupportActionBar());
    }

    private DatePickerFragment initFragment() {
        FragmentManager fm = getSupportFragmentManager();
        DatePickerFragment dp = (DatePickerFragment)fm.findFragmentByTag(FRAGMENT_TAG);

        if (dp == null) {
            // Read intent extras
            Intent intent = getIntent();

            Date checkin = getCheckinFromIntent(intent);
            Date checkout = getCheckoutFromIntent(intent);

            long today_mills = intent.getLongExtra(EXTRA_TODAY, 0);
            Date today = (today_mills != 0 ? new Date(today_mills) : null);
            // The calendar is read only when today is present, keeping the pair rule from
            // createIntent.
            byte[] calendar = (today_mills != 0 ? intent.getByteArrayExtra(EXTRA_CALENDAR) : null);

            // Create and add fragment
            dp = DatePickerFragment.create(today, calendar, checkin, checkout);

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container, dp, FRAGMENT_TAG);
            ft.commit();
        }

        // Set listener, also on a fragment restored after recreation
        dp.setListener(
            new DatePickerFragment.Listener() {
                @Override
                public void onDatesPicked(Date checkin, Date checkout) {
                    DatePickerActivity.this.onDatesPicked(checkin, checkout);
                }
            }
        );

        return dp;
    }

    /**
     * Sends the dates back to the calling fragment/activity
     *
     * @param checkin Checkin date.
     * @param checkout Checkout date.
     */
    private void onDatesPicked(Date checkin, Date checkout) {
        // Set returned result
        Intent result = new Intent();
        // Null is written as 0 to match getCheckinFromIntent/getCheckoutFromIntent, so the caller
        // can decode the result with them.
        long checkin_mills = (checkin != null ? checkin.getTime() : 0);
        long checkout_mills = (checkout != null ? checkout.getTime() : 0);
        result.putExtra(EXTRA_CHECKIN, checkin_mills);
        result.putExtra(EXTRA_CHECKOUT, checkout_mills);
        // This only sets the result; it is delivered when the activity finishes. Each completed
        // range overwrites the previous result.
        setResult(RESULT_OK, result);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Flurry.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Flurry.onEndSession(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
