/*
 * Runs the home screen: a looping background video under a mask view, a progress view that follows
 * the load state of the app-wide area list, and an autocomplete search box whose adapter is built
 * from that list. Changes in the list reach onDataSetChanged through one DataSetObserver, which
 * then refreshes progress, search box visibility, favorites and the dev indicator. One Handler
 * carries all delayed work: the first progress update, showing the dropdown, pausing the video and
 * lifting the video mask. Lifecycle callbacks pair the init and finalize steps and the video
 * start, pause, suspend and resume calls. Search activation either animates the search box upward
 * or only shows the dropdown, decided once from the screen height.
 */
package com.fenbelio.adwell;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.fenbelio.adwell.api.Api;
import com.fenbelio.adwell.api.ImageHelper;
import com.fenbelio.adwell.model.AreaList;
import com.fenbelio.adwell.service.Flurry;
import com.fenbelio.adwell.util.InlineProgressManager;
import com.fenbelio.adwell.util.Log;
import com.fenbelio.adwell.util.Progress;
import com.fenbelio.adwell.util.ProgressManager;
import com.fenbelio.adwell.util.Rater;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

public class HomeActivity extends Activity {
    private static final String LOG_TAG = "HomeActivity";

    /**
     * Bundle key that keeps mResetOnResume across activity recreation, so a pending search reset
     * still runs in onResume after the activity is rebuilt.
     */
    private static final String STATE_RESET_ON_RESUME = "fenbelio.state.reset_on_resume";
    /**
     * Boolean intent extra; when true, showRaterIfReady returns before the rater is asked to show
     * anything.
     */
    public static final String EXTRA_DISABLE_RATING_DIALOG = "fenbelio.extra.disable_rating_dialog";

    /**
     * What codes for mMessageHandler. Each scheduling helper removes any queued message with the
     * same code before sending, so at most one of each is pending.
     */
    private static final int MESSAGE_UPDATE_PROGRESS = 1;
    private static final int MESSAGE_SHOW_DROPDOWN = 2;
    private static final int MESSAGE_PAUSE_VIDEO = 3;
    private static final int MESSAGE_SHOW_VIDEO = 4;

    private static final int INITIAL_PROGRESS_DELAY = 500;
    private static final int DROPDOWN_ANIMATION_DELAY = 100;
    private static final int SEARCH_ANIMATION_TIME = 200;
    /**
     * 300000 ms is five minutes; each playVideo call restarts this countdown, after which
     * MESSAGE_PAUSE_VIDEO pauses the video.
     */
    private static final int VIDEO_PLAYBACK_TIME = 300000;
    private static final int VIDEO_READY_DELAY   = 500;
    /**
     * Compared with ImageHelper.fullScreenPx; a result above 512 picks the larger video resource.
     */
    private static final int BIG_VIDEO_THRESH = 512;

    private ProgressManager mProgressManager;
    private VideoView mVideoView = null;
    private AutoCompleteTextView mSearchBox = null;
    private View mDebugIndicator = null;
    private AreaList mAreaList = null;
    private AreasAdapter mAdapter = null;
    private boolean mSearchActivated = false;
    private boolean mHasFocus = false;
    private boolean mDisableRating = false;
    private Rater mRater = null;
    /**
     * Resting top margin of the search box in pixels, one third of the screen height, set in
     * initDimensions before initAutocomplete applies it.
     */
    private int mSearchBoxInitialMargin = 0;
    /**
     * True when the space below the resting search box is shorter than the dropdown's minimum
     * height, so activation must slide the box up.
     */
    private boolean mMoveSearchBoxOnActivate = false;
    /**
     * Set when a list item opens another screen; saved in instance state and consumed once in
     * onResume.
     */
    private boolean mResetOnResume = false;

    /**
     * Both callbacks lead to the same full refresh, since either one may come with a new load
     * state.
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

    private final Handler mMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MESSAGE_UPDATE_PROGRESS:
                    updateProgress();
                    break;

                case MESSAGE_SHOW_DROPDOWN:
                    showDropDownIfFocussed();
                    break;

                case MESSAGE_PAUSE_VIDEO:
                    pauseVideo();
                    break;

                case MESSAGE_SHOW_VIDEO:
                    showVideo();
                    break;
            }
        }
    };

    private final View.OnClickListener mSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Log.v())
                Log.v(LOG_TAG, "Search box clicked");

            activateSearchIfFocussed();
        }
    };

    /**
     * Focus changes that arrive while the window itself lacks focus are ignored;
     * onWindowFocusChanged later calls activateSearchIfFocussed to catch up on a focused box.
     */
    private final View.OnFocusChangeListener mFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasWindowFocus()) {
                if (hasFocus) {
                    if (Log.v())
                        Log.v(LOG_TAG, "Search box has focus");

                    activateSearch();
                }
                else {
                    if (Log.v())
                        Log.v(LOG_TAG, "Search box lost focus");

                    deactivateSearch();
                }

                // Every handled focus change, gaining or losing, restarts playback and the
                // five-minute pause timer.
                playVideo();
            }
            else {
                if (Log.v())
                    Log.v(LOG_TAG, "Ignoring focus change while window is out of focus");
            }
        }
    };

    private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            if (Log.d())
                Log.d(LOG_TAG, "Area clicked at position " + pos + " id " + id);

            // pos indexes the adapter's current item list and is resolved back to an area in
            // onItemClick.
            HomeActivity.this.onItemClick(pos);
        }
    };

    /**
     * Retry from the progress view reloads the area list; cancel closes this screen.
     */
    private final ProgressManager.ProgressDialogListener mProgressDialogListener = new ProgressManager.ProgressDialogListener() {
        @Override
        public void onRetry() {
            reload();
        }

        @Override
        public void onCancel() {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Log.d())
            Log.d(LOG_TAG, "CB: onCreate");

        // Window features must be requested before any content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Only the reset flag is restored; everything else is rebuilt from the application's area
        // list.
        if (savedInstanceState != null) {
            mResetOnResume = savedInstanceState.getBoolean(STATE_RESET_ON_RESUME);
        }

        setContentView(R.layout.home);

        FenbelioApp app = (FenbelioApp)getApplication();
        app.initCrittercism();

        mDisableRating = getIntent().getBooleanExtra(EXTRA_DISABLE_RATING_DIALOG, false);

        if (Log.v())
            Log.v(LOG_TAG, "mDisableRating = " + mDisableRating);

        // Order matters: initDimensions sets the margin that initAutocomplete applies, initData
        // creates the adapter that initAutocomplete attaches, and initDebug needs mAreaList.
        initDimensions();
        initProgress();
        initData();
        initVideo();
        initAutocomplete();
        initDebug();

        // The first progress update runs INITIAL_PROGRESS_DELAY (500 ms) later, not right away.
        updateProgressDelayed();

        mRater = new Rater(this, Rater.Store.GOOGLE);
        mRater.appLaunched(false);
    }

    @Override
    protected void onStart() {
        if (Log.d())
            Log.d(LOG_TAG, "CB: onStart");

        super.onStart();

        Flurry.onStartSession(this);
        // Resumes the video suspended in onStop.
        resumeVideo();
    }

    @Override
    protected void onRestart() {
        if (Log.d())
            Log.d(LOG_TAG, "CB: onRestart");

        super.onRestart();
        // Foreground entries are reported only on restart; the first launch is reported by
        // appLaunched in onCreate.
        mRater.appEnteredForeground(false);
    }

    @Override
    protected void onResume() {
        if (Log.d())
            Log.d(LOG_TAG, "CB: onResume");

        super.onResume();

        // After returning from an area or browse screen, the search text is cleared and search
        // collapsed, once.
        if (mResetOnResume) {
            reset();
            mResetOnResume  = false;
        }

        // Favorites may have changed while another screen was shown.
        updateFavorites();
        playVideo();
    }

    @Override
    protected void onPause() {
        if (Log.d())
            Log.d(LOG_TAG, "CB: onPause");

        super.onPause();

        pauseVideo();
    }

    @Override
    protected void onStop() {
        if (Log.d())
            Log.d(LOG_TAG, "CB: onStop");

        super.onStop();

        Flurry.onEndSession(this);
        suspendVideo();
        // Passing null drops every pending message, so the pause timer, mask reveal, dropdown and
        // progress updates cannot fire while stopped.
        mMessageHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        if (Log.d())
            Log.d(LOG_TAG, "CB: onDestroy");

        super.onDestroy();

        // The search box lets go of the adapter before finalizeData destroys that adapter.
        finalizeAutocomplete();
        finalizeVideo();
        finalizeData();
        finalizeProgress();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (Log.v())
            Log.v(LOG_TAG, "onWindowFocusChanged " + hasFocus);

        super.onWindowFocusChanged(hasFocus);

        // mHasFocus gates both the rater dialog and showing the dropdown.
        mHasFocus = hasFocus;

        showRaterIfReady();
        activateSearchIfFocussed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_RESET_ON_RESUME, mResetOnResume);
    }

    /**
     * mAdapter is null once finalizeData has run; a late click is then logged and ignored.
     */
    private void onItemClick(int pos) {
        if (mAdapter != null) {
            AreaList.AreaInfo area = mAdapter.getItem(pos);
            mRater.userDidSignificantEvent(false);

            if (area.browse) {
                if (Log.d())
                    Log.d(LOG_TAG, "Browsing " + area.title);

                BrowseActivity.show(this, area);
            }
            else {
                if (Log.d())
                    Log.d(LOG_TAG, "Navigating to " + area.title);

                AreaActivity.show(this, area.id);
            }

            // Makes onResume clear the search when the user comes back.
            mResetOnResume = true;
        }
        else {
            Log.w(LOG_TAG, "Ignoring click with no adapter");
        }
    }

    private void activateSearchIfFocussed() {
        // Needs both window focus and search box focus, so a click or regained window focus only
        // activates search when the box actually holds focus.
        if (mHasFocus && mSearchBox != null && mSearchBox.hasFocus()) {
            activateSearch();
        }
    }

    private void activateSearch() {
        // The first activation positions the box and dropdown; further calls while active only
        // re-show the dropdown if it is not showing.
        if (!mSearchActivated) {
            if (Log.v())
                Log.v(LOG_TAG, "Activate search");

            positionSearchBoxAndDropdown(true);
            mSearchActivated = true;
        }
        else {
            showDropDown();
        }
    }

    private void deactivateSearch() {
        // Does nothing unless search is active; hides the soft keyboard before moving the box
        // back.
        if (mSearchActivated) {
            if (Log.v())
                Log.v(LOG_TAG, "Deactivate search");

            if (mSearchBox != null) {
                InputMethodManager imm = (InputMethodManager)mSearchBox.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
            }

            positionSearchBoxAndDropdown(false);
            mSearchActivated = false;
        }
    }

    private void reset() {
        if (mSearchBox != null) {
            mSearchBox.setText("");
        }

        // Moving focus to the root layout takes it from the search box, and onBackgroundClick also
        // deactivates search directly.
        onBackgroundClick(findViewById(R.id.layout));
    }

    public void onBackgroundClick(View view) {
        if (Log.v())
            Log.v(LOG_TAG, "Background clicked");

        // Focuses the given view to pull focus from the search box, then deactivates search
        // whether or not focus moved.
        if (view != null) {
            view.requestFocus();
        }

        deactivateSearch();
    }

    public void onLogoClick(View view) {
        if (Log.v())
            Log.v(LOG_TAG, "Logo clicked");

        ActivityManager am = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE));

        // isUserAMonkey is true during automated UI exercising runs; the web page is then not
        // opened.
        if (am.isUserAMonkey()) {
            if (Log.d())
                Log.d(LOG_TAG, "Blocking web for automation");
        }
        else {
            WebActivity.show(this, Api.newsMoreUrl());
        }
    }

    private void reload() {
        // After reloading, progress is updated at once and the search box is hidden until the list
        // reaches COMPLETE again.
        mAreaList.reload();
        updateProgress();
        setAutocompleteVisibility();
    }

    private void onDataSetChanged() {
        if (Log.d())
            Log.d(LOG_TAG, "onDataSetChanged, state = " + (mAreaList == null ? "null" : mAreaList.getState()));

        updateProgress();
        setAutocompleteVisibility();
        updateFavorites();
        initDebug();
    }

    /**
     * Called from both window focus changes and progress updates, so whichever of focus or a
     * COMPLETE list arrives last triggers the rater.
     */
    private void showRaterIfReady() {
        if (mDisableRating) {
            if (Log.v())
                Log.v(LOG_TAG, "Ratings dialog disabled");

            return;
        }

        if (mHasFocus && mAreaList.getState() == Progress.State.COMPLETE) {
            if (Log.v())
                Log.v(LOG_TAG, "Rater can display now");

            mRater.rate();
        }
        else {
            if (Log.v())
                Log.v(LOG_TAG, "Waiting to display Rater");
        }
    }

    @SuppressWarnings("deprecation")
    private void initDimensions() {
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Example: a screen 800 px tall gives a resting margin of 266 px and 534 px of space below
        // it; if the minimum dropdown height is 600 px, mMoveSearchBoxOnActivate becomes true.
        mSearchBoxInitialMargin = metrics.heightPixels/3;

        int requiredHeight = getResources().getDimensionPixelSize(R.dimen.home_dropdown_min_height);
        int availHeight = metrics.heightPixels - mSearchBoxInitialMargin;

        mMoveSearchBoxOnActivate = availHeight < requiredHeight;
    }

    private void initData() {
        FenbelioApp app = (FenbelioApp)getApplication();
        mAreaList = app.getAreaList();
        // The observer is unregistered in finalizeData so the shared list stops calling into this
        // activity once it is destroyed.
        mAreaList.registerObserver(mDataSetObserver);

        mAdapter = new AreasAdapter(mAreaList, this);
    }

    private void finalizeData() {
        if (mAdapter != null) {
            mAdapter.onDestroy();
            mAdapter = null;
        }

        if (mAreaList != null) {
            mAreaList.unregisterObserver(mDataSetObserver);
            mAreaList = null;
        }
    }

    private void initVideo() {
        int videoResId;

        // Screens whose fullScreenPx exceeds BIG_VIDEO_THRESH get the larger video; others get the
        // small one.
        if (ImageHelper.fullScreenPx(this) > BIG_VIDEO_THRESH) {
            if (Log.v())
                Log.v(LOG_TAG, "VIDEO: loading big video");

            videoResId = R.raw.waves;
        }
        else {
            if (Log.v())
                Log.v(LOG_TAG, "VIDEO: loading small video");

            videoResId = R.raw.waves_small;
        }

        // android.resource URIs name a raw resource by package and resource id.
        Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + videoResId);

        mVideoView = (VideoView)findViewById(R.id.video);
        mVideoView.setVideoURI(video);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (Log.v())
                    Log.v(LOG_TAG, "VIDEO: onPrepared");

                // The video loops without keeping the screen on.
                mp.setScreenOnWhilePlaying(false);
                mp.setLooping(true);
                // The mask stays up until this 1 ms seek completes and VIDEO_READY_DELAY passes,
                // so the first frame is ready before the mask is lifted; the listener removes
                // itself so later seeks do not reschedule the reveal.
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        if (Log.v())
                            Log.v(LOG_TAG, "VIDEO: onSeekComplete");

                        showVideoDelayed();
                        mp.setOnSeekCompleteListener(null);
                    }
                });

                mp.seekTo(1);
            }
        });
        // On error the mask is kept visible and any pending reveal is cancelled; returning true
        // marks the error as handled, so the platform does not show its own error dialog or call
        // the completion listener.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (Log.w())
                    Log.w(LOG_TAG, "VIDEO: onError " + whatStr(what) + " / " + extraStr(extra));

                maskVideo();
                cancelShowVideo();

                return true;
            }

            // Turn error codes into names for the log, falling back to the number for codes not
            // listed.
            private String whatStr(int what) {
                String str;

                switch(what) {
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    str = "MEDIA_ERROR_UNKNOWN";
                    break;

                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    str = "MEDIA_ERROR_SERVER_DIED";
                    break;

                    default:
                    str = Integer.toString(what);
                    break;
                }

                return str;
            }

            private String extraStr(int extra) {
                String str;

                switch(extra) {
                    case MediaPlayer.MEDIA_ERROR_IO:
                    str = "MEDIA_ERROR_IO";
                    break;

                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    str = "MEDIA_ERROR_MALFORMED";
                    break;

                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    str = "MEDIA_ERROR_TIMED_OUT";
                    break;

                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    str = "MEDIA_ERROR_UNSUPPORTED";
                    break;

                    default:
                    str = Integer.toString(extra);
                    break;
                }

                return str;
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (Log.d())
                    Log.d(LOG_TAG, "VIDEO: onCompletion");
            }
        });
    }

    private void pauseVideo() {
        if (Log.d())
            Log.d(LOG_TAG, "pauseVideo");

        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    private void playVideo() {
        if (Log.d())
            Log.d(LOG_TAG, "playVideo");

        // start is skipped when already playing; the pause timer is rescheduled either way, so
        // only the latest five-minute countdown stays queued.
        if (mVideoView != null && !mVideoView.isPlaying()) {
            mVideoView.start();
        }

        Message msg = mMessageHandler.obtainMessage(MESSAGE_PAUSE_VIDEO, this);
        mMessageHandler.removeMessages(MESSAGE_PAUSE_VIDEO);
        mMessageHandler.sendMessageDelayed(msg, VIDEO_PLAYBACK_TIME);
    }

    private void suspendVideo() {
        if (Log.d())
            Log.d(LOG_TAG, "suspendVideo");

        // The mask hides the stale frame; it is lifted again only after the video is prepared and
        // its first seek completes.
        maskVideo();    // Hide before suspending
        mVideoView.suspend();
    }

    private void resumeVideo() {
        if (Log.d())
            Log.d(LOG_TAG, "resumeVideo");

        // Resuming reopens the video, which runs onPrepared again and so schedules a fresh mask
        // reveal.
        mVideoView.resume();
    }

    private void finalizeVideo() {
        // Detaches the player callbacks so they do not run after the activity is destroyed.
        mVideoView.setOnPreparedListener(null);
        mVideoView.setOnErrorListener(null);
        mVideoView.setOnCompletionListener(null);
    }

    private void maskVideo() {
        if (Log.v())
            Log.v(LOG_TAG, "maskVideo");

        findViewById(R.id.video_mask).setVisibility(View.VISIBLE);
    }

    private void showVideo() {
        if (Log.v())
            Log.v(LOG_TAG, "showVideo");

        findViewById(R.id.video_mask).setVisibility(View.INVISIBLE);
    }

    private void showVideoDelayed() {
        // Replaces any pending reveal, so the mask is lifted VIDEO_READY_DELAY after the latest
        // seek.
        Message msg = mMessageHandler.obtainMessage(MESSAGE_SHOW_VIDEO, this);
        mMessageHandler.removeMessages(MESSAGE_SHOW_VIDEO);
        mMessageHandler.sendMessageDelayed(msg, VIDEO_READY_DELAY);
    }

    private void cancelShowVideo() {
        mMessageHandler.removeMessages(MESSAGE_SHOW_VIDEO);
    }

    private void initAutocomplete() {
        mSearchBox = (AutoCompleteTextView)findViewById(R.id.search_box);
        mSearchBox.setAdapter(mAdapter);
        mSearchBox.setOnFocusChangeListener(mFocusListener);
        mSearchBox.setOnItemClickListener(mItemClickListener);
        mSearchBox.setOnClickListener(mSearchClickListener);

        // setSearchBoxMargin needs the box's layout params to be MarginLayoutParams.
        setSearchBoxMargin(mSearchBoxInitialMargin);
        setAutocompleteVisibility();
    }

    private void setAutocompleteVisibility() {
        // The box stays invisible, but still takes its space in the layout, until the area list is
        // COMPLETE.
        if (mAreaList != null && mAreaList.getState() == Progress.State.COMPLETE) {
            mSearchBox.setVisibility(View.VISIBLE);
        }
        else {
            mSearchBox.setVisibility(View.INVISIBLE);
        }
    }

    private void finalizeAutocomplete() {
        if (mSearchBox != null) {
            mSearchBox.setAdapter(null);
            mSearchBox.setOnFocusChangeListener(null);
            mSearchBox.setOnItemClickListener(null);
            mSearchBox.setOnClickListener(null);
        }
    }

    private void showDropDown() {
        if (mSearchBox != null && !mSearchBox.isPopupShowing()) {
            // showDropDown throws BadTokenException when the window has no valid token; the error
            // is logged and the dropdown is skipped.
            try {
                mSearchBox.showDropDown();
            }
            catch (WindowManager.BadTokenException ex) {
                Log.e(LOG_TAG, "Could not show dropdown.  Is your activity running?");
            }
        }
    }

    private void dismissDropDown() {
        if (mSearchBox != null) {
            mSearchBox.dismissDropDown();
        }
    }

    private void showDropDownIfFocussed() {
        if (mHasFocus && mSearchBox != null && mSearchBox.hasFocus()) {
            showDropDown();
        }
    }

    private void showDropDownDelayed(long time) {
        // Replaces any pending dropdown message, so only the latest delay counts.
        Message msg = mMessageHandler.obtainMessage(MESSAGE_SHOW_DROPDOWN, this);
        mMessageHandler.removeMessages(MESSAGE_SHOW_DROPDOWN);
        mMessageHandler.sendMessageDelayed(msg, time);
    }

    /**
     * This getter and setter must stay public with these names: the ObjectAnimator property
     * "SearchBoxMargin" reaches them by reflection, and the getter supplies the start value.
     */
    public int getSearchBoxMargin() {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)mSearchBox.getLayoutParams();
        return lp.topMargin;
    }

    public void setSearchBoxMargin(int margin) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)mSearchBox.getLayoutParams();
        lp.topMargin = margin;
        mSearchBox.setLayoutParams(lp);
    }

    private void positionSearchBoxAndDropdown(boolean activate) {
        // Small screens slide the box up; larger ones keep it in place and only toggle the
        // dropdown.
        if (mMoveSearchBoxOnActivate) {
            animateSearchBoxAndDropdown(activate);
        }
        else {
            immediateSearchBoxAndDropdown(activate);
        }
    }

    private void immediateSearchBoxAndDropdown(boolean activate) {
        if (Log.v())
            Log.v(LOG_TAG, "Search box already positioned");

        if (activate) {
            showDropDown();
        }
        else {
            dismissDropDown();
        }
    }

    private void animateSearchBoxAndDropdown(boolean activate) {
        if (Log.v())
            Log.v(LOG_TAG, "Moving search box");

        View logo = findViewById(R.id.logo);

        AlphaAnimation logoAnim;

        // The logo fades out and stops taking clicks while search is active, and fades back in and
        // becomes clickable again when search is deactivated; fillAfter holds the final alpha.
        if (activate) {
            logoAnim = new AlphaAnimation(1.0f, 0.0f);
            logo.setClickable(false);
        }
        else {
            logoAnim = new AlphaAnimation(0.0f, 1.0f);
            logo.setClickable(true);
        }

        logoAnim.setDuration(SEARCH_ANIMATION_TIME);
        logoAnim.setFillAfter(true);

        logo.clearAnimation();
        logo.startAnimation(logoAnim);


        int margin;

        if (activate) {
            margin = getResources().getDimensionPixelSize(R.dimen.home_search_activated_margin_top);
        }
        else {
            margin = mSearchBoxInitialMargin;
        }

        // Only the end value is given, so the animation starts from the margin getSearchBoxMargin
        // reports, including mid-animation values.
        ObjectAnimator searchAnim = ObjectAnimator.ofInt(this, "SearchBoxMargin", margin);
        searchAnim.setDuration(SEARCH_ANIMATION_TIME);

        // On activation the dropdown appears DROPDOWN_ANIMATION_DELAY after the box stops moving;
        // on deactivation it is dismissed before the box moves back.
        if (activate) {
            searchAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    showDropDownDelayed(DROPDOWN_ANIMATION_DELAY);
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
        }
        else {
            dismissDropDown();
        }

        searchAnim.start();
    }

    private void initProgress() {
        // Any earlier manager is destroyed before a new inline manager is bound to the progress
        // view.
        if (mProgressManager != null) {
            mProgressManager.destroy();
        }

        mProgressManager = new InlineProgressManager(this, mProgressDialogListener, findViewById(R.id.progress_view));
    }

    private void finalizeProgress() {
        if (mProgressManager != null) {
            mProgressManager.destroy();
            mProgressManager = null;
        }
    }

    private void updateProgress() {
        if (mProgressManager != null) {
            // The progress view shows the list's current state; the rater check follows because
            // reaching COMPLETE is one of its conditions.
            mProgressManager.updateProgress(mAreaList.getState());
        }

        showRaterIfReady();
    }

    private void updateProgressDelayed() {
        // Replaces any pending progress update, so onCreate's first update runs once after
        // INITIAL_PROGRESS_DELAY.
        Message msg = mMessageHandler.obtainMessage(MESSAGE_UPDATE_PROGRESS, this);
        mMessageHandler.removeMessages(MESSAGE_UPDATE_PROGRESS);
        mMessageHandler.sendMessageDelayed(msg, INITIAL_PROGRESS_DELAY);
    }

    private void updateFavorites() {
        // The favorites entry stays GONE, taking no space, unless the list is COMPLETE and at
        // least one favorite exists.
        int visibility = View.GONE;

        if (mAreaList != null && mAreaList.getState() == Progress.State.COMPLETE) {
            Favorites f = Favorites.getInstance(this);

            if (!f.isEmpty()) {
                visibility = View.VISIBLE;
            }
        }

        View fv = findViewById(R.id.favorites_view);
        fv.setVisibility(visibility);
    }

    public void onFavoritesClick(View v) {
        if (Log.v())
            Log.v(LOG_TAG, "View favorites");

        FavoritesActivity.show(this);
    }

    private void initDebug() {
        // Runs on every data change, but the null check adds the indicator at most once, and only
        // for a dev area list.
        if (mDebugIndicator == null && mAreaList != null && mAreaList.isDev()) {
            // 15 dp in pixels; at a density of 2.0 this is 30 px.
            int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            mDebugIndicator = new View(this);
            mDebugIndicator.setBackgroundColor(getResources().getColor(R.color.debug_status_dev));
            // Tapping the indicator reloads the area list, the same as the progress view's retry.
            mDebugIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reload();
                }
            });

            ViewGroup layout = (ViewGroup)findViewById(R.id.layout);
            layout.addView(mDebugIndicator, lp);
        }
    }
}
