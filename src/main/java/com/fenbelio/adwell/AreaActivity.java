/*
 * Shows the listings of one area in a paged, tabbed screen (list, photo, an optional map, and
 * dateboard), driven by an AreaState taken from the application object. Observers on that
 * AreaState and on Favorites refresh the progress display, the zero-listings view, the one-time
 * feeble notice, the filter-change spinner and the menu whenever the data changes. The tabs and
 * the filter buttons are enabled only once the state first reaches COMPLETE. TabsAdapter keeps the
 * action bar tabs and the view pager pages in step. Other screens ask for a house to be shown
 * through a local broadcast, which this activity receives only while it is resumed.
 */
package com.fenbelio.adwell;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.fenbelio.adwell.amazon.AmazonAreaMapFragment;
import com.fenbelio.adwell.amazon.TileDownloader;
import com.fenbelio.adwell.model.Area;
import com.fenbelio.adwell.model.House;
import com.fenbelio.adwell.service.Flurry;
import com.fenbelio.adwell.util.ActionBarProgressManager;
import com.fenbelio.adwell.util.ImageDownloader;
import com.fenbelio.adwell.util.Log;
import com.fenbelio.adwell.util.Progress;
import com.fenbelio.adwell.util.ProgressManager;
import com.fenbelio.adwell.widget.CustomViewPager;

import java.util.ArrayList;

public class AreaActivity extends ActionBarActivity {
  private static final String LOG_TAG = "AreaActivity";

  /**
   * Key for the house id carried by the show-house broadcast; a broadcast without it yields id 0
   * in mReceiver.
   */
  private static final String EXTRA_HOUSE_ID = "fenbelio.extra.house_id";
  public static final String EXTRA_AREA_ID = "fenbelio.extra.area_id";

  /**
   * Action of the local broadcast sent by requestShowHouse and handled by mReceiver.
   */
  private static final String SHOW_HOUSE_BROADCAST_ACTION =
          "fenbelio.action.SHOW_HOUSE";

  /**
   * Saved-state keys written in onSaveInstanceState and read back in onCreate and initTabs.
   */
  private static final String STATE_CURRENT_TAB = "fenbelio.state.current_tab";
  private static final String STATE_FILTER_SIG = "fenbelio.state.filter_sig";

  /**
   * Tab kinds stored in TabInfo.id. They equal pager positions only while the map tab exists: with
   * it, dateboard sits at position 3; without it, dateboard sits at position 2 but keeps id 3.
   * UNKNOWN_VIEW is what getViewId returns for a tab with no TabInfo tag.
   */
  private static final int UNKNOWN_VIEW = -1;
  private static final int LIST_VIEW = 0;
  private static final int PHOTO_VIEW = 1;
  private static final int MAP_VIEW = 2;
  private static final int DATEBOARD_VIEW = 3;

  //  If progress spinner shows only a brief amount of time, force it to stay on for this long
  private static final int FILTER_CHANGE_PROGRESS_TIME = 1500;

  //  Message types
  private static final int MESSAGE_UPDATE_PROGRESS = 1;

  /**
   * Read from the launch intent, defaulting to 0 when the extra is absent.
   */
  private int mAreaId;
  /**
   * Signature of the filter last seen at COMPLETE. It starts null, so the first COMPLETE always
   * counts as a filter change, because equals(null) is false. It is restored on recreation so the
   * same signature is not treated as a new change.
   */
  private String mCurrentFilterSig = null;
  /**
   * Becomes true once the area state reaches COMPLETE, and nothing here sets it back to false. It
   * gates the menu items, the tab navigation mode and TabsAdapter.onPageSelected.
   */
  private boolean mButtonsEnabled = false;
  /**
   * Guards ensureTabsLoaded so the tabs are added to the adapter and action bar just once.
   */
  private boolean mTabsLoaded = false;
  /**
   * True between onResume and onPause; decides whether a spinner is forced now or deferred.
   */
  private boolean mActive = false;
  /**
   * Set when a filter change happens while inactive; consumed by the next onResume.
   */
  private boolean mNeedProgressSpinner = false;
  private Favorites mFavorites = null;
  /**
   * Dialogs are kept so onPause can dismiss them; each one's dismiss listener clears its field.
   */
  private AlertDialog mFeebleDialog = null;
  private AlertDialog mNoDateFilterDialog = null;
  private TabsAdapter mTabsAdapter = null;
  private AreaState mAreaState = null;
  /**
   * Change and invalidation both route to onDataSetChanged, so either notification refreshes
   * progress, views and buttons.
   */
  private DataSetObserver mDataSetObserver = new DataSetObserver() {
    @Override
    public void onChanged() {
      onDataSetChanged();
    }

    @Override
    public void onInvalidated() {
      onDataSetChanged();
    }
  };
  /**
   * Either notification invalidates the menu, so onPrepareOptionsMenu re-checks whether favorites
   * are empty when deciding on the favorites item.
   */
  private final DataSetObserver mFavoritesObserver = new DataSetObserver() {
    @Override
    public void onChanged() {
      if (Log.v()) {
        Log.v(LOG_TAG, "Received favorites change notification");
      }

      supportInvalidateOptionsMenu();
    }

    @Override
    public void onInvalidated() {
      if (Log.v()) {
        Log.v(LOG_TAG, "Received favorites invalidation notification");
      }

      supportInvalidateOptionsMenu();
    }
  };

  /**
   * Retry reloads the area state; cancel closes the screen. It is constructed with the activity
   * here but initialised in onCreate and destroyed in onDestroy.
   */
  private ActionBarProgressManager mProgressManager = new ActionBarProgressManager(this, this,
          new ProgressManager.ProgressDialogListener() {
            @Override
            public void onRetry() {
              reload();
            }

            @Override
            public void onCancel() {
              finish();
            }
          });

  static void show(Context context, Area area) {
    show(context, area.id);
  }

  static void show(Context context, int areaId) {
    Intent intent = new Intent(context, AreaActivity.class);
    intent.putExtra(EXTRA_AREA_ID, areaId);
    context.startActivity(intent);
  }

  /**
   * Delivered only to receivers registered in this process; when no AreaActivity is resumed, no
   * house is shown.
   */
  public static void requestShowHouse(Context context, int houseId) {
    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
    Intent intent = new Intent();
    intent.setAction(SHOW_HOUSE_BROADCAST_ACTION);
    intent.putExtra(EXTRA_HOUSE_ID, houseId);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The order matters: initArea must run before initTabs, because initTabs reads mButtonsEnabled,
   * and before updateProgress, which dereferences mAreaState.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    if (Log.d()) {
      Log.d(LOG_TAG, "CB: onCreate");
    }

    super.onCreate(savedInstanceState);

    mProgressManager.init();

    setContentView(R.layout.area);

    mAreaId = getIntent().getIntExtra(EXTRA_AREA_ID, 0);

    boolean resetFilters = false;

    // A null bundle means a fresh start rather than a recreation, so cached images, tiles and the
    // area cache are all reset.
    if (savedInstanceState == null) {
      //  First creation, ensure we clear all cached images that
      //  could be left over
      resetFilters = true;

      if (Log.d()) {
        Log.d(LOG_TAG, "Recreating image caches");
      }
      ImageDownloader.getInstance().clearCache(true);
      TileDownloader.getInstance().clearCache(true);
    } else {
      //  Restore the filter signature without calling onFilterChanged
      mCurrentFilterSig = savedInstanceState.getString(STATE_FILTER_SIG);
    }

    initFavorites();
    initArea(resetFilters);

    ActionBarHelper.initTitleActionBar(getSupportActionBar());

    initTabs(savedInstanceState);
    updateProgress();

    checkForZeroListings();

    //  Log area event only on fresh creation, not on config changes
    if (savedInstanceState == null) {
      Flurry.logAreaEvent(mAreaId);
    }
  }

  /**
   * The observers are released on every destroy. The image and tile caches are cleared only when
   * finishing, so a configuration change keeps them.
   */
  @Override
  protected void onDestroy() {
    if (Log.d()) {
      Log.d(LOG_TAG, "CB: onDestroy (isFinishing=" + isFinishing() + ")");
    }

    super.onDestroy();

    finalizeFavorites();
    finalizeArea();
    finalizeTabs();
    mProgressManager.destroy();

    if (isFinishing()) {
      if (Log.d()) {
        Log.d(LOG_TAG, "Clearing image caches");
      }
      ImageDownloader.getInstance().clearCache();
      TileDownloader.getInstance().clearCache();
    }
  }

  /**
   * True below Honeycomb, where no action bar menu exists and extra_area_menu supplies the date
   * and filter entries.
   */
  private static boolean showExtraMenuItems() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.area_menu, menu);

    //  On honeycomb+ devices, the menu is shown in the
    //  Action Bar, and there is no need to add the extra
    //  items
    if (showExtraMenuItems()) {
      inflater.inflate(R.menu.extra_area_menu, menu);
    }

    return true;
  }

  /**
   * Dates and filter stay hidden until the area is loaded. The favorites item also needs at least
   * one favorite. Extra items are checked only where extra_area_menu was inflated.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (menu != null) {
      MenuItem item = menu.findItem(R.id.menu_dates);
      if (item != null) {
        item.setVisible(mButtonsEnabled);
      }

      item = menu.findItem(R.id.menu_filter);
      if (item != null) {
        item.setVisible(mButtonsEnabled);
      }

      item = menu.findItem(R.id.menu_favorites);
      if (item != null) {
        Favorites favorites = Favorites.getInstance(this);
        item.setVisible(mButtonsEnabled && !favorites.isEmpty());
      }

      if (showExtraMenuItems()) {
        item = menu.findItem(R.id.menu_extra_dates);
        if (item != null) {
          item.setVisible(mButtonsEnabled);
        }

        item = menu.findItem(R.id.menu_extra_filter);
        if (item != null) {
          item.setVisible(mButtonsEnabled);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Both the action bar items and the pre-Honeycomb extra items map to the same actions. Home
   * closes the screen.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret = false;

    switch (item.getItemId()) {
      case android.R.id.home:
        ret = true;
        finish();
        break;

      case R.id.menu_dates:
      case R.id.menu_extra_dates:
        showDateFilter();
        ret = true;
        break;

      case R.id.menu_filter:
      case R.id.menu_extra_filter:
        showFilters();
        ret = true;
        break;

      case R.id.menu_favorites:
        FavoritesActivity.show(this);
        ret = true;
        break;
      default:
        ret = super.onOptionsItemSelected(item);
    }

    return ret;
  }

  /**
   * The popup_filters resource chooses between a dialog fragment and a separate activity; both
   * receive only the area id.
   */
  private void showFilters() {
    boolean useDialog = getResources().getBoolean(R.bool.popup_filters);

    if (useDialog) {
      FilterFragmentManager.showFilters(mAreaId, getSupportFragmentManager());
    } else {
      FilterActivity.show(this, mAreaId);
    }
  }

  /**
   * Areas without a calendar get an explanatory dialog instead. Any earlier one is dismissed
   * first, so at most one is referenced.
   */
  private void showDateFilter() {
    if (hasCalendar()) {
      boolean useDialog = getResources().getBoolean(R.bool.popup_filters);
      if (useDialog) {
        FilterFragmentManager.showDateFilter(mAreaId, getSupportFragmentManager());
      } else {
        DateFilterActivity.show(this, mAreaId);
      }
    } else {
      if (mNoDateFilterDialog != null) {
        mNoDateFilterDialog.dismiss();
        mNoDateFilterDialog = null;
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.area_no_date_filter_title);
      builder.setMessage(R.string.area_no_date_filter_message);
      builder.setPositiveButton(android.R.string.ok,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              });

      mNoDateFilterDialog = builder.create();
      mNoDateFilterDialog.setCanceledOnTouchOutside(true);
      mNoDateFilterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          if (Log.v()) {
            Log.v(LOG_TAG, "feeble dialog dismissed");
          }
          mNoDateFilterDialog = null;
        }
      });

      mNoDateFilterDialog.show();
    }
  }

  /**
   * False when the state or its area is not yet available.
   */
  private boolean hasCalendar() {
    return mAreaState != null && mAreaState.getArea() != null && mAreaState.getArea().hasCalendar();
  }

  @Override
  protected void onResume() {
    if (Log.d()) {
      Log.d(LOG_TAG, "CB: onResume");
    }

    super.onResume();
    mActive = true;
    // onStop drops a pending progress update, so the real state is shown again here.
    updateProgress();

    // Delivers a spinner that onFilterChanged had to defer while the screen was inactive.
    if (mNeedProgressSpinner) {
      mNeedProgressSpinner = false;
      forceProgressSpinner();
    }

    registerReceiver();
  }

  public AreaState getAreaState() {
    return mAreaState;
  }

  /**
   * A zero filtered count while houses are still loading keeps the tabs visible. For example,
   * count 0 with allHousesLoaded false shows the pager; only count 0 with everything loaded swaps
   * in the zero-listings view.
   */
  private void checkForZeroListings() {
    //  Don't show zero listings page unless we are completely done
    //  loading everything possible.
    boolean showZeroListings = mAreaState != null
            && mAreaState.getFilteredCount() == 0
            && mAreaState.allHousesLoaded();

    View tabsView = findViewById(R.id.view_pager);
    View zeroView = findViewById(R.id.zero_listings);

    if (showZeroListings) {
      tabsView.setVisibility(View.GONE);
      zeroView.setVisibility(View.VISIBLE);
    } else {
      zeroView.setVisibility(View.GONE);
      tabsView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Runs on every data change but shows the notice at most once per area, since the application
   * records that it was shown. Only a COMPLETE state whose area is marked feeble qualifies.
   */
  private void checkForFeeble() {
    if (mAreaState.getState() == Progress.State.COMPLETE) {
      Area area = mAreaState.getArea();
      if (area.feeble) {
        FenbelioApp app = (FenbelioApp) getApplication();
        if (!app.hasShownFeeble(mAreaId)) {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);

          builder.setTitle(R.string.area_feeble_title);
          builder.setMessage(R.string.area_feeble_message);
          builder.setPositiveButton(R.string.area_feeble_button,
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                    }
                  });

          mFeebleDialog = builder.create();
          mFeebleDialog.setCanceledOnTouchOutside(true);
          mFeebleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              if (Log.v()) {
                Log.v(LOG_TAG, "feeble dialog dismissed");
              }

              mFeebleDialog = null;
            }
          });
          mFeebleDialog.show();
          app.setShownFeeble(mAreaId);
        } else {
          if (Log.v()) {
            Log.v(LOG_TAG, "Already showed feeble for " + mAreaId);
          }
        }
      }
    }
  }

  /**
   * A filter change is signalled by briefly forcing the progress spinner, even though the new
   * results are already complete.
   */
  private void onFilterChanged() {
    if (Log.d()) {
      Log.d(LOG_TAG, "onFilterChanged()");
    }

    //  If we are active, force a progress spinner now.
    //  If not active, do it when next active
    if (mActive) {
      forceProgressSpinner();
    } else {
      mNeedProgressSpinner = true;
    }
  }

  /**
   * Progress, views and the feeble check refresh on every notification. The signature compare and
   * button enabling happen only at COMPLETE.
   */
  private void onDataSetChanged() {
    if (Log.d()) {
      Log.d(LOG_TAG, "onDataSetChanged, state = "
              + (mAreaState == null ? "null" : mAreaState.getState()));
    }

    updateProgress();
    checkForZeroListings();
    checkForFeeble();

    if (mAreaState != null && mAreaState.getState() == Progress.State.COMPLETE) {
      String filterSig = mAreaState.getSignature();
      // For example, a fresh start has a null signature, so the first COMPLETE forces the spinner;
      // a later notification with an unchanged signature does not.
      if (!filterSig.equals(mCurrentFilterSig)) {
        mCurrentFilterSig = filterSig;
        onFilterChanged();
      }
      ensureButtonsEnabled();
    }
  }

  /**
   * Re-shows progress at once so the retry is visible before any observer callback arrives.
   */
  private void reload() {
    mAreaState.reload();
    updateProgress();
  }

  /**
   * When already complete, this shows IN_PROGRESS for FILTER_CHANGE_PROGRESS_TIME, after which the
   * timer message restores the real state. In any other state the real progress is already showing
   * and is left alone.
   */
  private void forceProgressSpinner() {
    //  If already complete, fake going back into the progress
    //  state for a while; otherwise leave the progress as it is
    if (mAreaState.getState() == Progress.State.COMPLETE) {
      mProgressManager.updateProgress(Progress.State.IN_PROGRESS);
      restartProgressTimer();
    }
  }

  /**
   * Removing the queued message first means repeated filter changes keep the spinner up for 1500
   * ms after the last change, not the first. The new message is obtained but not yet queued, so
   * the removal does not affect it.
   */
  private void restartProgressTimer() {
    Handler handler = mMessageHandler;
    Message message = handler.obtainMessage(MESSAGE_UPDATE_PROGRESS, this);
    handler.removeMessages(MESSAGE_UPDATE_PROGRESS);
    handler.sendMessageDelayed(message, FILTER_CHANGE_PROGRESS_TIME);
  }

  /**
   * Requires mAreaState to be set, so it is only valid after initArea.
   */
  private void updateProgress() {
    mProgressManager.updateProgress(mAreaState.getState());
  }

  /**
   * A one-time switch: the first COMPLETE turns on tab navigation, builds the tabs and refreshes
   * the menu.
   */
  private void ensureButtonsEnabled() {
    if (!mButtonsEnabled) {
      mButtonsEnabled = true;
      getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

      ensureTabsLoaded();
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * The adapter is always created. Tabs exist now only if the state was already COMPLETE,
   * otherwise they wait for ensureButtonsEnabled.
   */
  private void initTabs(Bundle savedInstanceState) {
    CustomViewPager viewPager = (CustomViewPager) findViewById(R.id.view_pager);
    viewPager.requestTransparentRegion(viewPager);

    //  Keep neighbouring pages in memory so their state sticks around
    viewPager.setOffscreenPageLimit(1);

    ActionBar bar = getSupportActionBar();
    mTabsAdapter = new TabsAdapter(this, bar, viewPager);

    bar.setNavigationMode(mButtonsEnabled ?
            ActionBar.NAVIGATION_MODE_TABS :
            ActionBar.NAVIGATION_MODE_STANDARD);

    if (mButtonsEnabled) {
      ensureTabsLoaded();
    }

    // The saved tab index is restored only when tabs were just built, since selecting an item with
    // no tabs would have nothing to select.
    if (savedInstanceState != null && mButtonsEnabled) {
      int currentTab = savedInstanceState.getInt(STATE_CURRENT_TAB, LIST_VIEW);
      bar.setSelectedNavigationItem(currentTab);
    }
  }

  /**
   * Every tab fragment receives the same args bundle holding the area id. The map tab is added
   * only when maps are enabled and a provider exists, with Google preferred over Amazon, and it is
   * the only tab marked scrollable.
   */
  private void ensureTabsLoaded() {
    if (!mTabsLoaded) {
      Resources res = getResources();
      final ActionBar bar = getSupportActionBar();

      Bundle args = new Bundle();
      args.putInt(EXTRA_AREA_ID, mAreaId);

      {
        int listRes = FenbelioApp.isKindle() ? R.string.tab_list_kindle : R.string.tab_list;

        ActionBar.Tab listTab = bar.newTab()
                .setText(res.getString(listRes));
        mTabsAdapter.addTab(listTab, AreaListFragment.class, args, LIST_VIEW);
      }

      {
        ActionBar.Tab photoTab = bar.newTab().setText(res.getString(R.string.tab_photo));
        mTabsAdapter.addTab(photoTab, AreaPhotoFragment.class, args, PHOTO_VIEW);
      }

      if (FenbelioApp.showMap(this)) {
        Class mapClass = null;

        if (FenbelioApp.hasGoogleMaps(this)) {
          mapClass = AreaMapFragment.class;
        } else if (FenbelioApp.hasAmazonMaps()) {
          mapClass = AmazonAreaMapFragment.class;
        }

        if (mapClass != null) {
          ActionBar.Tab mapTab = bar.newTab().setText(res.getString(R.string.tab_map));
          mTabsAdapter.addTab(mapTab, mapClass, args, MAP_VIEW, true);
        } else {
          Log.w(LOG_TAG, "Can't show map");
        }
      } else {
        Log.i(LOG_TAG, "Disabling map");
      }

      {
        ActionBar.Tab dateboardTab = bar.newTab().setText(res.getString(R.string.tab_dateboard));
        mTabsAdapter.addTab(dateboardTab, AreaDateboardFragment.class, args, DATEBOARD_VIEW);
      }

      mTabsLoaded = true;
      getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    }
  }

  private void finalizeTabs() {
  }

  /**
   * The area cache is cleared before getAreaState on a fresh start, so a new state is obtained. If
   * the state is already COMPLETE, the buttons start enabled.
   */
  private void initArea(boolean resetFilters) {
    FenbelioApp app = (FenbelioApp) getApplication();
    if (resetFilters) {
      //  Clear area caches, but only if it's a fresh creation
      app.clearAreaCache();
    }
    mAreaState = app.getAreaState(mAreaId);
    mAreaState.registerObserver(mDataSetObserver);

    mButtonsEnabled = (mAreaState.getState() == Progress.State.COMPLETE);
  }

  /**
   * The observer is unregistered so the shared state no longer calls back into a destroyed
   * activity.
   */
  private void finalizeArea() {
    if (mAreaState != null) {
      mAreaState.unregisterObserver(mDataSetObserver);
    }
  }

  private void initFavorites() {
    mFavorites = Favorites.getInstance(this);
    mFavorites.registerObserver(mFavoritesObserver);
  }

  private void finalizeFavorites() {
    if (mFavorites != null) {
      mFavorites.unregisterObserver(mFavoritesObserver);
      mFavorites = null;
    }
  }

  /**
   * Photo items carry the house id as an Integer tag; an item without one is only logged.
   */
  public void onPhotoItemClick(View v) {
    if (Log.d()) {
      Log.d(LOG_TAG, "Click on photo item");
    }
    Object obj = v.getTag(R.id.tag_house_id);
    //  If no tag is set
    if (obj == null) {
      Log.w(LOG_TAG, "Click on invalid house photo with no id");
    } else {
      int houseId = (Integer) obj;
      onHouseClick(houseId);
    }
  }

  /**
   * A missing house (for example, id 0 from a broadcast without the extra) is logged and ignored.
   * popup_house chooses between a dialog and a separate activity.
   */
  public void onHouseClick(int houseId) {
    if (Log.d()) {
      Log.d(LOG_TAG, "Click on house " + houseId);
    }

    House house = mAreaState.getArea().getHouse(houseId);
    if (house == null) {
      Log.e(LOG_TAG, "Click on house with bad id=" + houseId);
    } else {
      boolean useDialog = getResources().getBoolean(R.bool.popup_house);

      if (useDialog) {
        HouseFragment.showDialog(house, getSupportFragmentManager());
      } else {
        HouseActivity.show(this, house);
      }
    }
  }

  /**
   * Passing null to setFilter is used here to clear the area's filter.
   */
  public void onClearFiltersClick(View v) {
    if (Log.d()) {
      Log.d(LOG_TAG, "Click on clear filters");
    }

    if (mAreaState != null) {
      mAreaState.setFilter(null);
    }
  }

  /**
   * Created with the default Handler constructor, so messages run on the thread that built the
   * activity, where the progress manager is updated.
   */
  private final Handler mMessageHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MESSAGE_UPDATE_PROGRESS:
          updateProgress();
          break;
        default:
          break;
      }
    }
  };

  /**
   * Frees map tiles when the screen stops or the map tab is left.
   */
  private void sleepMap() {
    if (Log.d()) {
      Log.d(LOG_TAG, "clearing map tile cache");
    }
    TileDownloader.getInstance().clearCache();
  }

  /**
   * Paired with unregisterReceiver in onPause, so show-house requests are handled only while
   * resumed.
   */
  private void registerReceiver() {
    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
    IntentFilter filter = new IntentFilter(SHOW_HOUSE_BROADCAST_ACTION);
    broadcastManager.registerReceiver(mReceiver, filter);
  }

  private void unregisterReceiver() {
    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
    broadcastManager.unregisterReceiver(mReceiver);
  }

  /**
   * Only the show-house action is acted on; its house id defaults to 0 when missing.
   */
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (Log.v()) {
        Log.v(LOG_TAG, "Received broadcast");
      }

      final String action = intent.getAction();
      if (SHOW_HOUSE_BROADCAST_ACTION.equals(action)) {
        int houseId = intent.getIntExtra(EXTRA_HOUSE_ID, 0);
        onHouseClick(houseId);
      }
    }
  };

  /**
   * Looks up a framework resource id by name in the system resources; getIdentifier returns 0 when
   * there is no such resource.
   */
  private int getInternalResourceId(final String defType, final String name) {
    final Resources appRes = Resources.getSystem();
    return appRes.getIdentifier(name, defType, "android");
  }

  /**
   * The tab index and filter signature saved here are read back in initTabs and onCreate.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    if (Log.d()) {
      Log.d(LOG_TAG, "CB: onSaveInstanceState");
    }
    super.onSaveInstanceState(outState);

    int currentTab = getSupportActionBar().getSelectedNavigationIndex();
    outState.putInt(STATE_CURRENT_TAB, currentTab);
    outState.putString(STATE_FILTER_SIG, mCurrentFilterSig);
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    if (Log.d()) {
      Log.d(LOG_TAG, "CB: onRestoreInstanceState");
    }
    super.onRestoreInstanceState(state);
  }

  @Override
  protected void onStart() {
    if (Log.d()) {
      Log.d(LOG_TAG, "CB: onStart");
    }

    super.onStart();
    Flurry.onStartSession(this);
  }

  /**
   * Stopping releases map tiles and ends the analytics session started in onStart.
   */
  @Override
  protected void onStop() {
    if (Log.d()) {
      Log.d(LOG_TAG, "CB: onStop");
    }
    super.onStop();

    sleepMap();

    Flurry.onEndSession(this);

    //  Make sure no pending progress update is still queued
    mMessageHandler.removeMessages(MESSAGE_UPDATE_PROGRESS);
  }

  @Override
  protected void onRestart() {
    if (Log.d()) {
      Log.d(LOG_TAG, "CB: onRestart");
    }
    super.onRestart();
  }

  /**
   * Marking the screen inactive defers filter spinners, and open dialogs are dismissed so none
   * outlive the paused window.
   */
  @Override
  protected void onPause() {
    if (Log.d()) {
      Log.d(LOG_TAG, "CB: onPause");
    }

    super.onPause();
    mActive = false;

    unregisterReceiver();

    if (mFeebleDialog != null) {
      mFeebleDialog.dismiss();
      mFeebleDialog = null;
    }

    if (mNoDateFilterDialog != null) {
      mNoDateFilterDialog.dismiss();
      mNoDateFilterDialog = null;
    }
  }

  /**
   * One TabInfo per tab, in mTabs order, which is both the pager page order and the action bar tab
   * order.
   */
  public static class TabsAdapter extends FragmentStatePagerAdapter
          implements ActionBar.TabListener, ViewPager.OnPageChangeListener, CustomViewPager.ScrollAdapter {

    private final AreaActivity mActivity;
    private final ActionBar mActionBar;
    private CustomViewPager mViewPager;
    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

    /**
     * Registers itself on the pager as page adapter, scroll adapter and page-change listener, so
     * the pager needs no further setup.
     */
    public TabsAdapter(AreaActivity activity, ActionBar actionBar, CustomViewPager pager) {
      super(activity.getSupportFragmentManager());

      mActivity = activity;
      mActionBar = actionBar;

      mViewPager = pager;
      mViewPager.setAdapter(this);
      mViewPager.setScrollAdapter(this);
      mViewPager.setOnPageChangeListener(this);
    }

    public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args, int viewId) {
      addTab(tab, clss, args, viewId, false);
    }

    /**
     * The pager count is updated before the tab reaches the action bar, so any selection callback
     * for the new tab finds its page.
     */
    public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args, int viewId,
                       boolean scrollable) {
      TabInfo info = new TabInfo(clss, args, viewId, scrollable);
      tab.setTag(info);
      tab.setTabListener(this);
      mTabs.add(info);
      notifyDataSetChanged();
      mActionBar.addTab(tab);
    }

    @Override
    public int getCount() {
      return mTabs.size();
    }

    /**
     * Each call creates a new fragment from the tab's class name and args; the state adapter
     * restores saved fragment state separately.
     */
    @Override
    public Fragment getItem(int position) {
      TabInfo info = mTabs.get(position);
      return Fragment.instantiate(mActivity, info.clss.getName(), info.args);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      //  Do nothing
    }

    /**
     * Swiping moves the action bar selection only once tabs are enabled; before that the swipe is
     * just logged.
     */
    @Override
    public void onPageSelected(int position) {
      //  When swiping between pages, manually move our tabs
      //  around through the action bar, but only once the
      //  tabs are enabled.
      if (mActivity.mButtonsEnabled) {
        mActionBar.setSelectedNavigationItem(position);
      } else {
        Log.w(LOG_TAG, "Ignoring onPageSelected with disabled tabs");
      }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
      //  Do nothing
    }

    /**
     * Selecting a tab jumps the pager to its page without animation. A tab whose tag is not in
     * mTabs gives position -1 and leaves the pager where it is.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
      int viewId = getViewId(tab);
      if (Log.d()) {
        Log.d(LOG_TAG, "onTabSelected: " + viewId);
      }

      //  Swap the view pager to the selected tab's page
      int position = getViewPosition(tab);
      if (position >= 0) {
        mViewPager.setCurrentItem(position, false);
      }

      switch (viewId) {
        case LIST_VIEW:
          Flurry.logAreaListEvent(mActivity.mAreaId);
          break;

        case PHOTO_VIEW:
          Flurry.logAreaPhotoEvent(mActivity.mAreaId);
          break;

        case DATEBOARD_VIEW:
          Flurry.logAreaDateboardEvent(mActivity.mAreaId);
          break;

        case MAP_VIEW:
          Flurry.logAreaMapEvent(mActivity.mAreaId);
          break;

        default:
          Log.w(LOG_TAG, "Not logging onTabSelected " + viewId);
          break;
      }
    }

    /**
     * Leaving the map tab frees its tiles; other tabs need no cleanup.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
      if (Log.d()) {
        Log.d(LOG_TAG, "onTabUnselected: " + getViewId(tab));
      }

      switch (getViewId(tab)) {
        case MAP_VIEW:
          mActivity.sleepMap();
          break;
      }

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
      //  Do nothing
    }

    /**
     * Tells the custom pager which pages report themselves scrollable; only the map tab is ever
     * added with true.
     */
    @Override
    public boolean scrollableItem(int position) {
      TabInfo info = mTabs.get(position);
      return info != null && info.scrollable;
    }

    /**
     * Tabs are matched by identity against the TabInfo stored as their tag; a tag that is missing
     * or not in the list gives -1.
     */
    private int getViewPosition(ActionBar.Tab tab) {
      Object tag = tab.getTag();

      int index = -1;
      for (int i = 0; i < mTabs.size(); ++i) {
        if (mTabs.get(i) == tag) {
          index = i;
          break;
        }
      }

      return index;
    }

    /**
     * Returns UNKNOWN_VIEW for a tab with no tag, which falls into the default logging branch in
     * onTabSelected.
     */
    private Integer getViewId(ActionBar.Tab tab) {
      TabInfo info = (TabInfo) tab.getTag();
      return info != null ? info.id : UNKNOWN_VIEW;
    }

    /**
     * Holds what getItem needs to build a page, plus the view id and scroll flag used for
     * analytics, cache cleanup and scrolling.
     */
    static final class TabInfo {
      private final Class<?> clss;
      private final Bundle args;
      private final int id;
      private final boolean scrollable;

      TabInfo(Class<?> _class, Bundle _args, int _id, boolean _scrollable) {
        clss = _class;
        args = _args;
        id = _id;
        scrollable = _scrollable;
      }
    }
  }
}
