package com.fenbelio.adwell;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;

import com.fenbelio.adwell.api.Api;
import com.fenbelio.adwell.service.Flurry;
import com.fenbelio.adwell.util.ActionBarProgressManager;
import com.fenbelio.adwell.util.DwellWebViewClient;
import com.fenbelio.adwell.util.Log;
import com.fenbelio.adwell.util.Progress;
import com.fenbelio.adwell.util.ProgressManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity for displaying web pages.
 */
public class WebActivity extends ActionBarActivity {
    /** Tag for logging. */
    private static final String LOG_TAG = "WebActivity";

    /** Pattern for matching javascript-driven backwards navigation request. */
    private static final Pattern BACK_PATTERN = Pattern.compile("^back(?:/|$)");
    /** Pattern for matching javascript-driven log messages. */
    private static final Pattern LOG_PATTERN = Pattern.compile("^log/(.*)");

    /** Key for the URL extra. Value is a {@link String}. */
    protected static final String EXTRA_URL = "fenbelio.extra.url";
    /** Manager for the progress dialog for the activity. */
    private ActionBarProgressManager mProgressManager = new ActionBarProgressManager(
            this, this, new ProgressManager.ProgressDialogListener() {
        @Override
        public void onRetry() {
            reload();
        }

        @Override
        public void onCancel() {
            finish();
        }
    });
    /** Web view displayed by the activity. */
    protected WebView mWebView = null;

    /**
     * Starts this Activity.
     * @param context    Android context to start the activity as.
     * @param url        URL to initialize web view with.
     */
    public static void show(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }
    /**
     * Retrieves the layout id for this activity to support inheritance.
     */
    protected int getLayoutId() {
        return R.layout.web;
    }
    /**
     * Whether users can navigate the display to other pages via clicking the page, e.g. follow
     * hyperlinks.
     */
    protected boolean canNavigate() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgressManager.init();

        // Initialize the action bar.
        ActionBarHelper.initTitleActionBar(getSupportActionBar());
        // The layout must be set before initWeb looks up the web view.
        setContentView(getLayoutId());

        // Default: set a null title because this is a browser activity and the page title
        // would be most appropriate.
        setTitle(null);

        String url = getIntent().getStringExtra(EXTRA_URL);
        // The URL is loaded only on a fresh start; after recreation the saved state is restored
        // instead.
        initWeb(url, savedInstanceState);
    }
    /**
     * Callback to handle title page changes.
     */
    protected void onNewPageTitle(String title) {
        setTitle(title);
    }
    /**
     * Initialize a web control.
     */
    private void initWeb(String url, Bundle savedInstanceState) {
        DwellWebViewClient wvc = new DwellWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgressManager.updateProgress(Progress.State.IN_PROGRESS);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressManager.updateProgress(Progress.State.COMPLETE);
                // The page title replaces the null title set in onCreate.
                onNewPageTitle(view.getTitle());
            }
            @Override
            protected void onJavascriptCallback(String content) {
                WebActivity.this.onJavascriptCallback(content);
            }
            @Override
            protected boolean canNavigate() {
                return WebActivity.this.canNavigate();
            }
        };

        mWebView = (WebView) findViewById(R.id.webview);
        // Subclasses overriding getLayoutId must keep a WebView with id webview in their layout.
        if (mWebView == null) {
            throw new RuntimeException(
                    "Your content must have a WebView whose id attribute is 'R.id.webview'");
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUserAgentString(Api.userAgent());
        mWebView.setWebViewClient(wvc);

        // Restoring brings back the page history saved in onSaveInstanceState instead of reloading
        // the starting URL.
        if (savedInstanceState == null) {
            mWebView.loadUrl(url);
        } else {
            mWebView.restoreState(savedInstanceState);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean performed;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes back in web history if possible, otherwise closes the activity.
                navigateUp();
                performed = true;
                break;

            default:
                performed = super.onOptionsItemSelected(item);
                break;
        }
        return performed;
    }

    /**
     * Action for pressing the Up navigation button.
     */
    private void navigateUp() {
        // If there's a record of where the user came from in the web page,
        // navigate back to the previous page.
        // Otherwise navigate 'up' in the hierarchy.
        if(mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Intercept the back button and instead define this as a browser-style back:
        // If there's another page in the browser history, go to that instead.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mWebView.saveState(outState);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop.
        Flurry.onStartSession(this);
    }
    @Override
    protected void onStop() {
        super.onStop();
        Flurry.onEndSession(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mProgressManager.destroy();
    }
    /** Reloads the data and reshows the progress. */
    private void reload() {
        // The retry callback may arrive while no web view is set.
        if(mWebView!=null) {
            mWebView.reload();
        }
    }
    /**
     * Handles call-back data from java-script driven from the web view.
     * @param content Message just sent from JavaScript.
     */
    protected void onJavascriptCallback(String content) {
        // matches() must cover the whole message, so "back" and "back/" trigger navigation, while
        // "back/page" and "backup" do not.
        Matcher m = BACK_PATTERN.matcher(content);
        if(m.matches()) {
            navigateUp();
        }
        // Checked independently of the back pattern. For example, "log/hello" logs "hello". The
        // dot does not match line breaks, so a multi-line message is not logged.
        m = LOG_PATTERN.matcher(content);
        if(m.matches()) {

            if(Log.d()) Log.d(LOG_TAG, "Web log: " + m.group(1));
        }
    }
} // end class WebActivity
