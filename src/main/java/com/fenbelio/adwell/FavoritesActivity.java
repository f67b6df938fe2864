/*
 * Shows the favorites in a list fragment backed by the Favorites singleton, with a share action
 * that carries a link built from the favorite ids. A tap looks the house up by the row id and
 * opens it either as a dialog or as its own activity, as a resource flag decides.
 */
package com.fenbelio.adwell;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.fenbelio.adwell.api.Api;
import com.fenbelio.adwell.model.House;
import com.fenbelio.adwell.service.Flurry;
import com.fenbelio.adwell.util.Log;

/**
 * The list of the user's favorite houses. A tap opens the house; share hands on a link to them.
 */
public class FavoritesActivity extends ActionBarActivity {
    private static final String LOG_TAG = "FavoritesActivity";
    private static final String FRAGMENT_TAG = "favorites_fragment";

    static void show(Context context) {
        context.startActivity(new Intent(context, FavoritesActivity.class));
    }

    /** The favorites as a house list. */
    public static class FavoritesListFragment extends HouseListFragment {
        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // The adapter's row id is taken as the house id. A row whose id matches no favorite is
            // logged and otherwise ignored.
            House house = getHouseList().getHouseById((int) id);
            if (house == null) {
                Log.w(LOG_TAG, "Click on invalid house item id=" + id);
            } else if (getResources().getBoolean(R.bool.popup_house)) {
                HouseFragment.showDialog(house, getFragmentManager());
            } else {
                HouseActivity.show(getActivity(), house);
            }
        }

        @Override
        protected HouseList getHouseList() {
            return Favorites.getInstance(getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        ActionBarHelper.initTitleActionBar(getSupportActionBar());

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the restored fragment is kept, so a fragment is added only on a first
        // start.
        if (fm.findFragmentByTag(FRAGMENT_TAG) == null) {
            fm.beginTransaction().add(R.id.fragment_container, new FavoritesListFragment(), FRAGMENT_TAG).commit();
        }
        // This is logged in every onCreate, including recreation after a configuration change.
        Flurry.logFavoritesEvent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.house_menu, menu);
        ShareActionProvider provider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_share));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The link is built from the ids as they stand when the menu is created. Favorites added
        // or removed later while this menu lives are not in it.
        intent.putExtra(Intent.EXTRA_TEXT, Api.sharedFavoritesUrl(Favorites.getInstance(this).getIds()));
        provider.setShareIntent(intent);
        return true;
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button in the action bar simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
