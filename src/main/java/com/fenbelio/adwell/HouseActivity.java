/*
 * Shows a single house in its own screen. show() turns the House into a JSON string with the
 * model's Gson and starts this activity with that string as an extra. onCreate builds a fragment
 * from the string and adds it to a container layout. Custom enter and exit animations run on a
 * fresh start and on finishing. An analytics session runs from onStart to onStop, and the action
 * bar's home item closes the screen.
 */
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
import com.google.gson.Gson;

public class HouseActivity extends ActionBarActivity {
    private static final String LOG_TAG = "HouseActivity";

    private static final String EXTRA_HOUSE_JSON = "fenbelio.extra.house_json";
    private static final String FRAGMENT_TAG = "house_fragment";

    public static void show(Context context, House house) {
        Gson gson = House.getGson();
        // The house travels as a JSON String extra, so the receiving side needs no Parcelable or
        // Serializable form of House.
        String houseJson = gson.toJson(house);

        Intent intent = new Intent(context, HouseActivity.class);
        intent.putExtra(EXTRA_HOUSE_JSON, houseJson);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means re-creation, for example after rotation, so the enter animation
        // plays only on the first launch.
        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.rotate_up_in, R.anim.hold_for_transition);
        }

        setContentView(R.layout.fragment_container);
        ActionBarHelper.initTitleActionBar(getSupportActionBar());

        initFragment();
    }

    private void initFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // After re-creation the fragment manager has already restored the fragment under this tag,
        // so a second one is only created and added when none is found.
        HouseFragment fragment = (HouseFragment)fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            String houseJson = getIntent().getStringExtra(EXTRA_HOUSE_JSON);
            fragment = HouseFragment.create(houseJson);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container, fragment, FRAGMENT_TAG);
            ft.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Flurry.onStartSession(this);
    }

    @Override
    protected void onPause() {
        // isFinishing is true only when the activity is closing, so the exit animation is not
        // applied when another screen merely covers this one.
        if (isFinishing()) {
            overridePendingTransition(0, R.anim.rotate_down_out);
        }
        super.onPause();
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
        boolean handled;
        switch (item.getItemId()) {
            // The home/up item just closes this activity and returns to the previous screen in the
            // back stack.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
