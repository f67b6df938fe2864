/*
 * Shows the email-the-owner form as a full-screen activity. show passes the house to it as JSON in
 * the intent. onCreate builds the form fragment, or recovers it after recreation, and lets it set
 * up the action bar. Back is handed to the fragment instead of closing the screen, and Flurry
 * session calls bracket each start and stop.
 */
package com.fenbelio.adwell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;

import com.fenbelio.adwell.model.House;
import com.fenbelio.adwell.service.Flurry;

/**
 * Activity for the email-the-owner form.
 */
public class EmailTheOwnerActivity extends ActionBarActivity {
    private static final String EXTRA_HOUSE_JSON = "fenbelio.extra.house_json";
    private static final String FRAGMENT_TAG = "email_the_owner_fragment";

    public static void show(Activity activity, House house) {
        Intent intent = new Intent(activity, EmailTheOwnerActivity.class);
        // The house travels as JSON text made by House.getGson, so the fragment receives a string
        // that must be read back with the same Gson settings.
        intent.putExtra(EXTRA_HOUSE_JSON, House.getGson().toJson(house));
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment under this tag,
        // so a new one is added only when none is found.
        EmailTheOwnerFragment fragment = (EmailTheOwnerFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = EmailTheOwnerFragment.create(getIntent().getStringExtra(EXTRA_HOUSE_JSON));
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container, fragment, FRAGMENT_TAG);
            ft.commit();
        }
        // This runs on both paths, because the action bar belongs to the new activity instance
        // even when the fragment was restored.
        fragment.initActionBar(getSupportActionBar());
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

    /**
     * super.onBackPressed is not called, so leaving the screen on Back is up to
     * EmailTheOwnerFragment.confirmDiscard.
     */
    @Override
    public void onBackPressed() {
        // Back asks before the message is thrown away, as in the dialog form.
        ((EmailTheOwnerFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG)).confirmDiscard();
    }
}
