package com.fenbelio.adwell.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.fenbelio.adwell.FenbelioApp;
import com.fenbelio.adwell.R;
import com.fenbelio.adwell.WebActivity;

/**
 * A web view client that sends urls from the API and web servers back into the current web view.
 * All other urls will be sent to applications on the device that can handle them.
 */
public class DwellWebViewClient extends WebViewClient
{
    /**
     * Pages signal the app by navigating to this scheme. For example, "d:done" delivers "done" to
     * onJavascriptCallback and loads nothing.
     */
    public static final String CALLBACK_URI_SCHEME = "d";

    private static final String LOG_TAG = "DwellWebViewClient";

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        if (Log.d()) Log.d(LOG_TAG, "url: " + url);

        // Hosts must equal WEB_SERVER or API_SERVER exactly, so any other host, subdomains
        // included, is handed to other apps.
        Uri uri = Uri.parse(url);

        if (CALLBACK_URI_SCHEME.equals(uri.getScheme()))
        {
            // A callback from javascript.
            String callback = uri.getSchemeSpecificPart();

            if (Log.d()) Log.d(LOG_TAG, "Got callback: " + callback);

            onJavascriptCallback(callback);
        }
        // If the server is our server, keep the request inside the app.
        else if (FenbelioApp.WEB_SERVER.equals(uri.getHost()) || FenbelioApp.API_SERVER.equals(uri.getHost()))
        {
            // Make sure we're allowed to navigate, if so navigate
            if (canNavigate())
            {
                view.loadUrl(url);
            }
            // Not allowed to navigate, start a separate activity
            else
            {
                WebActivity.show(view.getContext(), url);
            }
        }
        else
        {
            // Send url off to browser.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            // Checking for a handler first avoids an ActivityNotFoundException when no installed
            // app accepts the link.
            if (intent.resolveActivity(view.getContext().getPackageManager()) != null)
            {
                view.getContext().startActivity(intent);
            }
            else
            {
                if (Log.i()) Log.i(LOG_TAG, "Could not follow link. Restricted profile?");

                Toast.makeText(view.getContext(), R.string.link_error, Toast.LENGTH_SHORT).show();
            }
        }

        // Always true, so the web view never loads a URL by itself. Every case is handled above,
        // including in-app loads through loadUrl().
        return true;
    }

    /** True if we can navigate, false if we should open a new activity. */
    protected boolean canNavigate()
    {
        // Subclasses return false to open allowed URLs in a new WebActivity instead of the current
        // view.
        return true;
    }

    /** Called when we receive a javascript callback through the d://this-string.  */
    protected void onJavascriptCallback(String content)
    {
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        if (Log.d()) Log.d(LOG_TAG, "Got error on " + failingUrl + " (" + errorCode + "): " + description);

        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        if (Log.d()) Log.d(LOG_TAG, "onPageStarted: " + url);

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        if (Log.d()) Log.d(LOG_TAG, "onPageFinished: " + url);

        super.onPageFinished(view, url);
    }
}
