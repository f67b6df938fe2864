/*
 * Shows one rental house, either as a dialog or embedded in an activity, starting from House JSON
 * kept in the fragment arguments or in saved state. onCreate decodes the house. onCreateView fills
 * the header at once, then either builds the full sections immediately when the house already has
 * all its data, or starts a HouseDownloader request whose listener merges the result and builds
 * them. The full sections (photo pager, contact, features, calendar, prices, map) are filled or
 * appended in a fixed order and built only once per view, guarded by mFullDataShown. Progress is
 * reported through a ProgressManager driven by mState, first after a one-second delay posted to
 * mMessageHandler. onDestroyView tears down listeners, the pager, the progress manager and the
 * layout references, so late callbacks find a null layout and do nothing.
 */
package com.fenbelio.adwell;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbelio.adwell.api.HouseDownloader;
import com.fenbelio.adwell.api.ImageHelper;
import com.fenbelio.adwell.model.AreaList;
import com.fenbelio.adwell.model.House;
import com.fenbelio.adwell.service.Flurry;
import com.fenbelio.adwell.util.DownloadTask;
import com.fenbelio.adwell.util.ImageDownloader;
import com.fenbelio.adwell.util.InlineProgressManager;
import com.fenbelio.adwell.util.Log;
import com.fenbelio.adwell.util.PhoneNumber;
import com.fenbelio.adwell.util.Progress.State;
import com.fenbelio.adwell.util.ProgressManager;
import com.fenbelio.adwell.widget.FontTextView;
import com.fenbelio.adwell.widget.HouseCalendarView;
import com.fenbelio.adwell.widget.HouseHeader;
import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Show a vacation rental.
 *
 * House data can be provided explicitly or fetched from the server.
 */
public class HouseFragment extends DialogFragment {

    private static final String LOG_TAG = "HouseFragment";

    /**
     * showDialog looks up a previous instance under this tag so it can be removed in the same
     * transaction that shows the new one.
     */
    private static final String FRAGMENT_TAG = "house_fragment";

    // Bundle extras
    private static final String EXTRA_HOUSE_JSON =
        "fenbelio.extra.house_json";

    // Saved state
    private static final String STATE_ANIMATION_DONE =
        "fenbelio.state.anim_done";

    /**
     * Months the calendar shows when first built; the "more" link raises it to 12.
     */
    private static final int NUM_MONTHS = 6;

    /**
     * Root of the inflated layout. It is null before onCreateView and after onDestroyView, and
     * both findViewById and showFullData rely on that null to skip work.
     */
    private ViewGroup mLayout = null;
    /**
     * Vertical container that the init* section builders append views to; finalizeLayout empties
     * it.
     */
    private ViewGroup mContainer = null;
    /**
     * Kept so the "more" click handler can widen the calendar to 12 months.
     */
    private HouseCalendarView mCalendarView = null;
    private HousePhotosPagerAdapter mAdapter = null;
    /**
     * Decoded in onCreate and may stay null when no JSON is found, in which case onCreateView only
     * clears the title and builds nothing else.
     */
    private House mHouse = null;

    /**
     * Top margin used only for the Features heading, because initFeatures always adds the first
     * dynamic section to mContainer.
     */
    private int mFirstContentMarginTop;
    private int mContentMarginTop;
    private int mContentMarginLeft;
    private int mContentMarginRight;
    /**
     * When true, addTable replaces header-row labels with the shorter forms from shorten().
     */
    private boolean mShortenStrings;

    /**
     * A single Toast reused for every favorite toggle, so a new message replaces the text of the
     * previous one instead of queuing another toast.
     */
    private Toast mToast;

    /**
     * Created lazily on the first requestFullData and reused on later retries.
     */
    private HouseDownloader mHouseDownloader = null;

    /**
     * Set once showFullData has built the sections for the current view and reset in
     * finalizeLayout, so a recreated view builds them again while repeated calls on one view do
     * nothing.
     */
    private boolean mFullDataShown = false;

    private ProgressManager mProgressManager = null;
    /**
     * Current download state, passed to the progress manager by updateProgress. It is COMPLETE
     * when no download is needed, IN_PROGRESS while fetching, and FAILED after an error.
     */
    private State mState = State.NOT_STARTED;

    /**
     * Carried across recreation through the saved-instance Bundle.
     */
    private boolean mAnimationDone = false;

    /**
     * Screen width in pixels from the display metrics; onResume caps the dialog width at a share
     * of it.
     */
    private int mScreenWidth;
    /**
     * Delay before the first progress update posted from onCreateView.
     */
    private static final int INITIAL_PROGRESS_DELAY = 1000;  // ms

    /**
     * With a 1080 px screen the dialog may be at most 1026 px wide.
     */
    private static final float MAX_WINDOW_WIDTH_PERC = 0.95f;  // 95%

    /**
     * Create the fragment with the provided House.
     *
     * The House data is stored in arguments, and will be restored.
     *
     * @param house house to show
     * @return the fragment instance
     */
    public static HouseFragment create(House house) {
        // Serializes with the shared House Gson, so the JSON matches what onCreate and
        // onSaveInstanceState parse and write.
        Gson gson = House.getGson();
        String json = gson.toJson(house);
        return create(json);
    }

    /**
     * Stores the raw JSON in the arguments for onCreate to parse. A null string leaves the
     * fragment without a house.
     */
    public static HouseFragment create(String jsonHouse) {
        HouseFragment f = new HouseFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_HOUSE_JSON, jsonHouse);
        f.setArguments(args);

        return f;
    }

    /**
     * Show a HouseFragment as a dialog.
     *
     * @param house house to show
     * @param fm FragmentManager
     * @return the fragment instance
     */
    public static HouseFragment showDialog(House house, FragmentManager fm) {
        // Removing any previous instance and adding this one happen in one transaction.
        // addToBackStack lets Back pop the dialog.
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(FRAGMENT_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        HouseFragment fragment = HouseFragment.create(house);
        // show() adds the fragment under FRAGMENT_TAG and commits the transaction.
        fragment.show(ft, FRAGMENT_TAG);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state is read before the arguments because onSaveInstanceState stores the house
        // after any merge. The arguments hold only the JSON the fragment was created with.
        if (Log.d()) Log.d(LOG_TAG, "CB: onCreate");
        super.onCreate(savedInstanceState);

        // setStyle must run before the dialog is created, and onCreate comes before
        // onCreateDialog.
        setStyle(STYLE_NO_TITLE, R.style.HouseDialog);
        initDimensions();

        // The empty text is replaced by showToast before each show.
        mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);

        String extraHouseJson = null;
        if (savedInstanceState != null) {
            extraHouseJson = savedInstanceState.getString(EXTRA_HOUSE_JSON);
            mAnimationDone = savedInstanceState.getBoolean(STATE_ANIMATION_DONE);
        }
        if (extraHouseJson == null) {
            extraHouseJson = getArguments().getString(EXTRA_HOUSE_JSON);
        }
        if (extraHouseJson != null) {
            Gson gson = House.getGson();
            mHouse = gson.fromJson(extraHouseJson, House.class);
        }

        // Embedded use gets an options menu with a share action instead of the dialog close
        // button.
        if (!getShowsDialog()) {
            // Use the option menu when not in a Dialog.
            setHasOptionsMenu(true);
        }

        // Send house data to flurry when first created (not on restore)
        if (savedInstanceState == null) {
            // Logged only on first creation, so configuration-change restores do not send the
            // event again.
            Flurry.logHouseEvent(mHouse);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the house layout
        mLayout = (ViewGroup) inflater.inflate(R.layout.house, container, false);
        // Dynamic sections are appended here, after the static header views of the inflated
        // layout.
        mContainer = (ViewGroup) mLayout.findViewById(R.id.container);

        // Must follow inflation because the progress manager binds to progress_view through
        // findViewById, and it must exist before requestFullData or updateProgress run.
        initProgress();

        if (mHouse != null) {
            setTitleIfWindow(mHouse.title());
            initHeader();
            // A house that already has all its data skips the download and is marked COMPLETE
            // before building.
            if (mHouse.hasAll()) {
                mState = State.COMPLETE;
                showFullData();
            } else {
                requestFullData();
            }
            // The delayed message calls updateProgress with whatever mState holds after
            // INITIAL_PROGRESS_DELAY, so a state that changes before then is the one reported.
            updateProgressDelayed();
        } else {
            setTitleIfWindow(null);
        }

        return mLayout;
    }

    @Override
    public void onDestroyView() {
        // Layout references are cleared last, because the earlier steps look up views through
        // findViewById, which returns null once mLayout is null.
        finalizeProgress();
        finalizeHeader();
        finalizeContact();
        finalizeLayout();
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        if (Log.d()) Log.d(LOG_TAG, "CB: onStop");
        super.onStop();
        // Get rid of any message callbacks
        mMessageHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Limit the dialog width to the max house width and a share of the screen.
        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is embedded, so only dialogs are resized.
        if (dialog != null) {
            WindowManager.LayoutParams params =
                dialog.getWindow().getAttributes();

            int width = getResources().getDimensionPixelSize(R.dimen.house_max_width);
            // With house_max_width of 600 px and a 1080 px screen, maxWidth is 1026 and the width
            // stays 600. A zero screen width leaves the dimension value unchanged.
            int maxWidth = (int) (MAX_WINDOW_WIDTH_PERC * mScreenWidth);
            if (maxWidth > 0) width = Math.min(width, maxWidth);

            params.width = width;
            // The height always fills the screen; only the width is limited.
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(params);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the possibly merged house, so a restored fragment whose house now has all its data
        // skips the download.
        if (mHouse != null) {
            Gson gson = House.getGson();
            String extraHouseJson = gson.toJson(mHouse);
            outState.putString(EXTRA_HOUSE_JSON, extraHouseJson);
        }
        outState.putBoolean(STATE_ANIMATION_DONE, mAnimationDone);
    }

    /**
     * Requires a non-null mHouse. It is called from onCreateView and from the progress retry
     * callback, and mState is set before the request so updateProgress shows it as in progress.
     */
    private void requestFullData() {
        // Create an api helper if needed
        if (mHouseDownloader == null) {
            mHouseDownloader = new HouseDownloader(mHouseDownloadListener, true);
        }

        // Do the request
        mState = State.IN_PROGRESS;
        mHouseDownloader.getDataNow(mHouse.id);
    }

    //////////////////////////////////////////////////////////////////
    // Downloads
    //////////////////////////////////////////////////////////////////

    private final DownloadTask.DownloadListener<House[]> mHouseDownloadListener =
            new DownloadTask.DownloadListener<House[]>() {
        @Override
        public void onDownloadCompleted(DownloadTask<House[]> task, House[] houses) {
            if (Log.v()) Log.v(LOG_TAG, "House download complete");
            // Only a single result with the same id as mHouse is accepted. Any other shape is
            // logged, and mState stays IN_PROGRESS.
            if (houses.length == 1 && houses[0].id == mHouse.id) {
                if (Log.d()) Log.d(LOG_TAG, "House download complete");
                // Merges into the existing House rather than replacing it, so the object already
                // shown in the header and stored for saved state is the one updated.
                mHouse.merge(houses[0]);
                mState = State.COMPLETE;
                updateProgress();

                // If the view has been destroyed, showFullData ignores the call, but the merged
                // data is still kept and saved.
                showFullData();
            } else {
                Log.w(LOG_TAG, "Unexpected house data");
            }
        }

        @Override
        public void onDownloadFailed(DownloadTask<House[]> task) {
            if (Log.d()) Log.d(LOG_TAG, "House download failed");
            // FAILED lets the progress manager offer a retry, which runs requestFullData again
            // through mProgressDialogListener.
            mState = State.FAILED;
            updateProgress();
        }
    };

    //////////////////////////////////////////////////////////////////
    // Layout helpers
    //////////////////////////////////////////////////////////////////

    private void showFullData() {
        if (mLayout == null) {
            // Happens when data download completes after view is destroyed.
            if (Log.i()) Log.i(LOG_TAG, "Ignoring new house data after view destroyed");
        } else if (!mFullDataShown) {
            // The call order fixes the order of the appended sections: features, then calendar,
            // prices and map. The pager and contact fill views that already exist in the inflated
            // layout.
            initViewPager();
            initContact();
            initFeatures();
            initCalendar();
            initRateTable();
            initMap();
            mFullDataShown = true;
        }
    }

    private void initDimensions() {
        Resources res = getResources();

        // cache all the dimension based resources here
        mFirstContentMarginTop =
            res.getDimensionPixelSize(R.dimen.house_first_content_margin_top);
        mContentMarginTop =
            res.getDimensionPixelSize(R.dimen.house_content_margin_top_bottom);
        mContentMarginLeft =
            res.getDimensionPixelSize(R.dimen.house_content_margin_left_right);
        // Content uses the same horizontal margin on both sides.
        mContentMarginRight = mContentMarginLeft;

        // Read from a boolean resource, so the value can differ by device configuration.
        mShortenStrings = res.getBoolean(R.bool.house_short_strings);

        DisplayMetrics metrics = res.getDisplayMetrics();

        // Captured once in onCreate; onResume uses it to limit the dialog width.
        mScreenWidth = metrics.widthPixels;
    }

    private void finalizeLayout() {
        // Clear the container first
        if (mContainer != null) {
            // Removes the dynamically added sections so a recreated view starts from an empty
            // container.
            mContainer.removeAllViews();
        }
        mContainer = null;
        mLayout = null;
        // Reset so the next onCreateView builds the full sections again.
        mFullDataShown = false;
    }

    private void initHeader() {
        ImageView imageView = (ImageView) findViewById(R.id.image_view);
        TextView titleView = (TextView) findViewById(R.id.title_view);
        TextView areaView = (TextView) findViewById(R.id.area_view);
        TextView priceView = (TextView) findViewById(R.id.price_view);
        TextView bedView = (TextView) findViewById(R.id.bed_view);
        TextView bathView = (TextView) findViewById(R.id.bath_view);

        Resources res = getResources();

        // The close button is shown and wired only in dialog mode; finalizeHeader detaches its
        // listener.
        if (getShowsDialog()) {
            View closeView = findViewById(R.id.close_view);
            closeView.setVisibility(View.VISIBLE);
            closeView.setOnClickListener(mCloseListener);
        }

        // Set the text fields
        titleView.setText(mHouse.title());

        // Set the location.  Must have AreaList.
        FenbelioApp app =
            (FenbelioApp) getActivity().getApplication();
        // The area path needs the app's AreaList. Without it the area view is made INVISIBLE,
        // which keeps its space in the layout.
        AreaList areaList = app.getAreaList();
        if (areaList != null) {
            areaView.setText(areaList.getPath(mHouse.parentId));
        } else {
            areaView.setVisibility(View.INVISIBLE);
        }

        // Set the price
        String val = mHouse.priceString(res);
        // A null price string hides the price and both of its label views together.
        if (val != null) {
            priceView.setText(val);
        } else {
            // Hide the price and its labels
            View priceLabelView = findViewById(R.id.price_label_view);
            View priceFromView = findViewById(R.id.price_from_view);
            priceView.setVisibility(View.INVISIBLE);
            priceLabelView.setVisibility(View.INVISIBLE);
            priceFromView.setVisibility(View.INVISIBLE);
        }

        bedView.setText(mHouse.bedsString(res));
        bathView.setText(mHouse.bathsString(res));
    }

    private void finalizeHeader() {
        // Detaches the close listener and then tears down the photo pager.
        View closeView = findViewById(R.id.close_view);
        if (closeView != null) {
            closeView.setOnClickListener(null);
        }

        finalizeViewPager();
    }

    private void initViewPager() {
        Resources res = getResources();

        // Photo width is the full-screen pixel width capped by house_max_width when that is
        // positive; the height comes from a fixed dimension.
        int width = ImageHelper.fullScreenPx(getActivity());
        int maxWidth = res.getDimensionPixelSize(R.dimen.house_max_width);
        if (maxWidth > 0) width = Math.min(width, maxWidth);
        int height = res.getDimensionPixelSize(R.dimen.house_top_photo_height);
        ViewPager pager = (ViewPager) findViewById(R.id.house_photo_view_pager);
        mAdapter = new HousePhotosPagerAdapter(getActivity(),
            mHouse.getPhotoUrls(), width, height);
        mAdapter.setOnItemClickListener(mPhotoClickListener);
        pager.setAdapter(mAdapter);

        int spacing = res.getDimensionPixelSize(R.dimen.area_photo_spacing);
        pager.setPageMargin(spacing);
        // Keeps one page on each side of the current photo alive in the pager.
        pager.setOffscreenPageLimit(1);
        pager.setCurrentItem(0);
    }

    private void finalizeViewPager() {
        ViewPager pager =
            (ViewPager) findViewById(R.id.house_photo_view_pager);
        // The adapter is detached from the pager before it is destroyed and its image data purged.
        if (pager != null) pager.setAdapter(null);

        if (mAdapter != null) {
            mAdapter.onDestroy();
            mAdapter.purgeAllImageData(pager);
            mAdapter = null;
        }
    }

    private final OnClickListener mCloseListener =
            new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Log.d()) Log.d(LOG_TAG, "Close button clicked");
            // Attached only in dialog mode, so dismiss() always applies to a shown dialog.
            dismiss();
        }
    };

    private final HousePhotosPagerAdapter.OnItemClickListener mPhotoClickListener =
        new HousePhotosPagerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (Log.d()) Log.d(LOG_TAG, "Click on photo " + position);
                // Opens the full photo viewer at the tapped position, with the same URL list the
                // pager uses.
                HousePhotosActivity.show(getActivity(), mHouse.title(),
                    mHouse.getPhotoUrls(), position);
            }
        };

    private void initContact() {
        // Tracks whether a phone, website or company line was shown, which decides how the email
        // prompt is laid out below.
        boolean hasContactInfo = false;

        if (mHouse.phone != null) {
            TextView phoneView = (TextView) findViewById(R.id.phone_view);
            // When the formatter returns null, the raw phone string is shown instead.
            String formatted = PhoneNumber.getInstance(getActivity()).format(mHouse.phone);
            if (formatted == null) {
                if (Log.v()) Log.v(LOG_TAG, "Could not format phone number " + mHouse.phone);
                formatted = mHouse.phone;
            }
            phoneView.setText("Phone: " + formatted);
            phoneView.setVisibility(View.VISIBLE);
            hasContactInfo = true;
        }

        // The website is shown only when flipkeyInquiry() is false and the URL yields a host.
        // htmlEncode escapes both the URL and the host, so quotes or angle brackets cannot break
        // the anchor markup.
        if (mHouse.url != null && !mHouse.flipkeyInquiry()) {
            String host = hostFromUrl(mHouse.url);
            if (host != null) {
                TextView urlView = (TextView) findViewById(R.id.url_view);
                urlView.setText(Html.fromHtml(
                    "Website: <a href=\"" + TextUtils.htmlEncode(mHouse.url) + "\">"
                        + TextUtils.htmlEncode(host) + "</a> "));
                // LinkMovementMethod makes the anchor clickable inside the TextView.
                urlView.setMovementMethod(LinkMovementMethod.getInstance());
                urlView.setVisibility(View.VISIBLE);
                hasContactInfo = true;
            }
        }
        if (mHouse.company != null && mHouse.company.title != null) {
            TextView companyView = (TextView) findViewById(R.id.company_view);
            companyView.setText("Managed by: " + mHouse.company.title);
            companyView.setVisibility(View.VISIBLE);
            hasContactInfo = true;
        }

        // Add a favorites checkbox
        final Favorites favorites = Favorites.getInstance(getActivity());
        CheckBox favView = (CheckBox) findViewById(R.id.favorites_view);
        favView.setChecked(favorites.isFavorite(mHouse));
        favView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Favorites favorites = Favorites.getInstance(getActivity());
                // Checking adds the house and unchecking removes it, and each shows a toast
                // through the shared Toast.
                if (isChecked) {
                    favorites.add(mHouse);
                    showToast(R.string.added_to_favorites);
                } else {
                    favorites.remove(mHouse);
                    showToast(R.string.removed_from_favorites);
                }
            }
        });
        favView.setVisibility(View.VISIBLE);

        if (mHouse.canEmail()) {
            // Show the "Email the Owner" button.
            View emailTheOwnerView = findViewById(R.id.email_the_owner_view);

            // Show the "email only" message if we don't have other contact info.
            if (!hasContactInfo) {
                View emailOnlyView = findViewById(R.id.email_only_message_view);
                if (emailOnlyView != null) {
                    emailOnlyView.setVisibility(View.VISIBLE);
                } else {
                    // If we don't have a separate "email only" message, use the
                    // button as the lead to the contact section.
                    MarginLayoutParams lp =
                        (MarginLayoutParams) emailTheOwnerView.getLayoutParams();
                    // A zero top margin lets the button itself start the contact section.
                    lp.topMargin = 0;
                    emailTheOwnerView.setLayoutParams(lp);
                }
            }

            // Set up email the owner row.
            emailTheOwnerView.setVisibility(View.VISIBLE);
            emailTheOwnerView.setOnClickListener(mEmailTheOwnerListener);
        }
    }

    /**
     * Returns the host part of a well-formed URL, or null after logging when the URL cannot be
     * parsed. Callers skip the website line on null.
     */
    private static String hostFromUrl(String url) {
        String host = null;
        try {
            host = (new URL(url)).getHost();
        } catch (MalformedURLException e) {
            Log.w(LOG_TAG, "Could not parse url " + url);
        }
        return host;
    }

    private void finalizeContact() {
        // Only the email button listener is detached here; the close listener is detached in
        // finalizeHeader.
        View emailTheOwnerView = findViewById(R.id.email_the_owner_view);
        if (emailTheOwnerView != null) {
            emailTheOwnerView.setOnClickListener(null);
        }
    }

    private void initFeatures() {
        LinearLayout.LayoutParams layoutParamsHeading = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        // The Features heading is added for every house, even one without features, and uses the
        // larger first-section top margin.
        layoutParamsHeading.setMargins(mContentMarginLeft, mFirstContentMarginTop,
            mContentMarginRight, 0);
        HouseHeader headerView = new HouseHeader(getActivity(), "Features");
        mContainer.addView(headerView, layoutParamsHeading);

        LinearLayout.LayoutParams layoutParamsText = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsText.setMargins(mContentMarginLeft, mContentMarginTop,
                mContentMarginRight, 0);

        // Features are joined as bullet lines with a newline between them, so {"Pool","Wifi"}
        // becomes "• Pool" and "• Wifi" on two lines, with no trailing newline.
        if (mHouse.features != null && mHouse.features.length > 0) {
            StringBuffer buf = new StringBuffer();
            boolean first = true;
            for (String feature : mHouse.features) {
                if (first) {
                    first = false;
                } else {
                    buf.append("\n");
                }
                buf.append("\u2022 ").append(feature);
            }
            TextView featureView = new TextView(getActivity());
            featureView.setText(buf.toString());
            featureView.setTextAppearance(getActivity(), R.style.HouseContent);
            featureView.setLineSpacing(0, LINE_SPACING_MULT);
            mContainer.addView(featureView, layoutParamsText);
        }

        TextView descriptionView = new TextView(getActivity());
        // A missing description falls back to the no_description string, so the section always has
        // body text.
        if (mHouse.description != null) {
            descriptionView.setText(mHouse.description);
        } else {
            descriptionView.setText(getResources().getString(R.string.no_description));
        }
        descriptionView.setTextAppearance(getActivity(), R.style.HouseContent);
        descriptionView.setLineSpacing(0, LINE_SPACING_MULT);
        mContainer.addView(descriptionView, layoutParamsText);
    }

    private void initCalendar() {
        // The whole calendar section, including its key and "more" link, is skipped when the house
        // has no calendar data.
        if (mHouse.hasCalendarData()) {
            // The start time is taken only to log how long the calendar takes to build.
            final long start = System.currentTimeMillis();

            LinearLayout.LayoutParams layoutParamsHeading = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsHeading.setMargins(mContentMarginLeft, mContentMarginTop,
                mContentMarginRight, 0);
            HouseHeader headerView = new HouseHeader(getActivity(), "Calendar");
            mContainer.addView(headerView, layoutParamsHeading);

            int padding = getResources().getDimensionPixelSize(R.dimen.house_calendar_padding);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(mContentMarginLeft, mContentMarginTop, mContentMarginRight, 0);
            mCalendarView = new HouseCalendarView(getActivity());
            mCalendarView.setPadding(padding, padding, padding, 0);
            mCalendarView.setNumMonths(NUM_MONTHS);
            mCalendarView.setHouse(mHouse);
            mContainer.addView(mCalendarView, layoutParams);

            LayoutInflater inflater = getLayoutInflater();
            // Both layouts are inflated with attachToRoot true, so they are appended to the
            // container directly after the calendar view.
            inflater.inflate(R.layout.house_calendar_key, mContainer, true);
            inflater.inflate(R.layout.house_calendar_more, mContainer, true);
            // Looked up inside mContainer, where the "more" layout was just attached.
            View moreView = mContainer.findViewById(R.id.calendar_more);
            moreView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Log.d()) Log.d(LOG_TAG, "Show full calendar");
                    // Extends the calendar to a full year and hides the link; INVISIBLE keeps its
                    // space so the content below does not move.
                    mCalendarView.setNumMonths(12);
                    mLayout.findViewById(R.id.calendar_more).setVisibility(
                        View.INVISIBLE);
                }
            });
            if (Log.d()) Log.d(LOG_TAG, "TIME: initCalendar " +
                (System.currentTimeMillis() - start) + " ms");
        }
    }

    private void initRateTable() {
        if (mHouse.rateTable != null) {
            LinearLayout.LayoutParams layoutParamsHeading = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsHeading.setMargins(mContentMarginLeft, mContentMarginTop,
                mContentMarginRight, 0);
            HouseHeader headerView = new HouseHeader(getActivity(), "Prices");
            mContainer.addView(headerView, layoutParamsHeading);

            LinearLayout.LayoutParams layoutParamsTable = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsTable.setMargins(mContentMarginLeft, mContentMarginTop, mContentMarginRight, 0);

            // Each entry is expected to be either a TableInfo, rendered as a table, or a
            // StringInfo, rendered as a plain text line, and entries appear in list order.
            for (House.Info info : mHouse.rateTable) {
                if (info instanceof House.TableInfo) {
                    addTable(((House.TableInfo) info).table);
                } else {
                    // StringInfo
                    House.StringInfo stringInfo = (House.StringInfo) info;
                    TextView textView = new TextView(getActivity());
                    textView.setText(stringInfo.value);
                    textView.setTextAppearance(getActivity(), R.style.HouseContent);
                    mContainer.addView(textView, layoutParamsTable);
                }
            }
        } else {
            if (Log.v()) Log.v(LOG_TAG, "No rate table for house " + mHouse.id);
        }
    }

    /**
     * Builds a TableLayout with one TableRow per inner array. Each cell is a single-line TextView
     * with weight 1.0, so the cells in a row share its width.
     */
    private void addTable(String[][] table) {
        TableRow.LayoutParams layoutParamsTableLabelCell = new TableRow.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        TableLayout tableLayout = new TableLayout(getActivity());

        boolean first = true;
        TableRow tableRow;
        TextView tableCellView;
        for (String[] l : table) {
            tableRow = new TableRow(getActivity());
            for (String s : l) {
                tableCellView = new TextView(getActivity());
                tableCellView.setTextAppearance(getActivity(), R.style.HouseContent);
                tableCellView.setSingleLine();
                // first is true only for the first row, so only header labels are shortened, and
                // only when mShortenStrings is set.
                if (first && mShortenStrings) {
                    tableCellView.setText(shorten(s));
                } else {
                    tableCellView.setText(s);
                }
                tableRow.addView(tableCellView, layoutParamsTableLabelCell);
            }
            tableLayout.addView(tableRow);
            // Cleared after the first row so later rows show their text unchanged.
            first = false;
        }
        LinearLayout.LayoutParams layoutParamsTable = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsTable.setMargins(mContentMarginLeft, mContentMarginTop, mContentMarginRight, 0);
        mContainer.addView(tableLayout, layoutParamsTable);
    }

    /**
     * Lookup map for shorten(), built on first use.
     */
    private Map<String, String> mShortStrings = null;

    /**
     * Maps a known label to a shorter one, so "Per Week" becomes "Weekly". Any other string,
     * including null, is returned unchanged.
     */
    private String shorten(String str) {
        if (mShortStrings == null) {
            mShortStrings = new HashMap<String, String>();
            mShortStrings.put("Per Week", "Weekly");
            mShortStrings.put("Minimum Stay", "Minimum");
        }
        String short_str = mShortStrings.get(str);
        if (short_str == null) {
            short_str = str;
        }
        return short_str;
    }

    private void initMap() {
        // Show map
        if ((mHouse.loc != null) && (mHouse.loc.length == 2)) {
            LinearLayout.LayoutParams layoutParamsHeading = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsHeading.setMargins(mContentMarginLeft, mContentMarginTop,
                mContentMarginRight, 0);
            HouseHeader headerView = new HouseHeader(getActivity(), "Map");
            mContainer.addView(headerView, layoutParamsHeading);

            Resources r = getResources();
            int width = r.getDimensionPixelSize(R.dimen.house_map_width);
            int height = r.getDimensionPixelSize(R.dimen.house_map_height);

            // add map image
            LinearLayout.LayoutParams layoutParamsImage = new LinearLayout.LayoutParams(
                width, height);
            layoutParamsImage.setMargins(0, mContentMarginTop, 0, 0);
            layoutParamsImage.gravity = Gravity.CENTER_HORIZONTAL;
            ImageView imageView = new ImageView(getActivity());
            mContainer.addView(imageView, layoutParamsImage);

            // With loc {1.5, 2.25} this gives "1.5,2.25", used for both the marker and the centre.
            String loc = Double.toString(mHouse.loc[0]) + "," + Double.toString(mHouse.loc[1]);
            // The requested image size matches the ImageView's pixel size, such as "300x200".
            String size = Integer.toString(width) + "x" + Integer.toString(height);

            // Google Static Maps request: a marker and the centre at the house location, zoom 14,
            // terrain map type.
            String url = "http://maps.google.com/maps/api/staticmap" +
                "?zoom=14&markers=" + loc +
                "&sensor=false&size=" + size +
                "&maptype=terrain&center=" + loc;
            if (Log.v()) Log.v(LOG_TAG, "Loading map url " + url);

            ImageDownloader dl = ImageDownloader.getInstance();
            // The URL and target view are handed to the shared ImageDownloader instance.
            dl.download(url, imageView);

            // add view map link
            TextView mapView = new FontTextView(getActivity());
            // A query link to the same location, shown below the image.
            url = "http://maps.google.com/?q=loc:" + loc;
            mapView.setText(Html.fromHtml("<a href=\"" + url + "\">" +
                "View larger map" + "</a>"));
            mapView.setMovementMethod(LinkMovementMethod.getInstance());
            mapView.setTextAppearance(getActivity(), R.style.HouseSmallContent);
            LinearLayout.LayoutParams layoutParamsText = new LinearLayout.LayoutParams(
                width,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            // Zero margins keep the link directly under the map image, at the same width.
            layoutParamsText.setMargins(0, 0, 0, 0);
            layoutParamsText.gravity = Gravity.CENTER_HORIZONTAL;
            mContainer.addView(mapView, layoutParamsText);
        }
    }

    private final OnClickListener mEmailTheOwnerListener = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (Log.d()) Log.d(LOG_TAG, "Email the owner clicked");
            // isUserAMonkey() is true during monkey UI exercising; the email screens are not
            // opened then.
            if (ActivityManager.isUserAMonkey()) {
                // Skip under automated UI testing.
                if (Log.d()) Log.d(LOG_TAG, "Blocking EmailTheOwner for automation");
            } else {
                // The popup_email resource chooses between a dialog fragment and a separate
                // activity.
                if (getResources().getBoolean(R.bool.popup_email)) {
                    EmailTheOwnerFragment.showDialog(mHouse, getActivity().getSupportFragmentManager());
                } else {
                    EmailTheOwnerActivity.show(getActivity(), mHouse);
                }
            }
        }
    };

    //////////////////////////////////////////////////////////////////
    // Progress manager
    //////////////////////////////////////////////////////////////////

    private final ProgressManager.ProgressDialogListener mProgressDialogListener =
            new ProgressManager.ProgressDialogListener() {
        @Override
        public void onRetry() {
            // requestFullData sets IN_PROGRESS first, so the following update shows the new
            // attempt.
            requestFullData();
            updateProgress();
        }

        @Override
        public void onCancel() {
            // Cancelling closes the dialog or the hosting activity through finish().
            finish();
        }
    };

    private void initProgress() {
        // onCreateView can run more than once for one fragment instance, so any earlier manager is
        // destroyed before a new one is created.
        if (mProgressManager != null) {
            mProgressManager.destroy();
        }
        // Shows progress inline in the layout's progress_view, not in a separate dialog.
        mProgressManager = new InlineProgressManager(getActivity(),
            mProgressDialogListener, findViewById(R.id.progress_view));
    }

    private void finalizeProgress() {
        if (mProgressManager != null) {
            mProgressManager.destroy();
            mProgressManager = null;
        }
    }

    private void updateProgress() {
        // Does nothing after finalizeProgress, so download callbacks that arrive after
        // onDestroyView are harmless here.
        if (mProgressManager != null) {
            mProgressManager.updateProgress(mState);
        }
    }

    private void updateProgressDelayed() {
        final Handler handler = mMessageHandler;
        // The message is obtained before removeMessages clears any queued copy, and it is not yet
        // in the queue, so only the new delayed update stays pending.
        Message msg = handler.obtainMessage(MESSAGE_UPDATE_PROGRESS, this);
        handler.removeMessages(MESSAGE_UPDATE_PROGRESS);
        handler.sendMessageDelayed(msg, INITIAL_PROGRESS_DELAY);
    }

    private static final int MESSAGE_UPDATE_PROGRESS = 1;

    private static final float LINE_SPACING_MULT = 1.3f;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment.
     */
    private final Handler mMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_UPDATE_PROGRESS:
                updateProgress();
                break;
            }
        }
    };

    //////////////////////////////////////////////////////////////////
    // Option menus
    //////////////////////////////////////////////////////////////////

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Matches onCreate, which turns the options menu on only when the fragment is not a
        // dialog.
        if (!getShowsDialog()) {
            inflater.inflate(R.menu.house_menu, menu);
            MenuItem menuItem = menu.findItem(R.id.menu_share);
            ShareActionProvider provider =
                (ShareActionProvider) MenuItemCompat.getActionProvider(menuItem);
            // The share intent is built once from the house as it is when the menu is created.
            provider.setShareIntent(createShareIntent());
        }
    }

    private Intent createShareIntent() {
        // Plain-text share whose body is a link with the house id. The subject falls back to a
        // generic phrase when title() is null.
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_TEXT,
            "http://www.hearthly.example/h/" + mHouse.id);
        String subject;
        if (mHouse.title() != null) {
            subject = "Hearthly - " + mHouse.title();
        } else {
            subject = "Vacation rental on Hearthly";
        }
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        return i;
    }

    //////////////////////////////////////////////////////////////////
    // Helpers
    //////////////////////////////////////////////////////////////////

    private void finish() {
        // Closes the dialog when shown as one; otherwise it finishes the whole hosting activity.
        if (getShowsDialog()) {
            dismiss();
        } else {
            getActivity().finish();
        }
    }

    private View findViewById(int resource_id) {
        // Returns null before onCreateView and after finalizeLayout, so teardown callers check the
        // result for null.
        return mLayout != null ? mLayout.findViewById(resource_id) : null;
    }

    private LayoutInflater getLayoutInflater() {
        // Obtained from the activity's system service instead of the fragment inflater.
        return (LayoutInflater) getActivity().
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void setTitleIfWindow(CharSequence title) {
        // Only embedded use sets the activity title; a dialog shows the title in its own header.
        if (!getShowsDialog()) {
            getActivity().setTitle(title);
        }
    }

    private void showToast(int resId) {
        // Reusing one Toast replaces the visible message when favorites are toggled quickly.
        mToast.setText(resId);
        mToast.show();
    }
}
