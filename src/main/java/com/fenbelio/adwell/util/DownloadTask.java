/*
 * Runs one HTTP request off the main thread, hands the response body to a subclass parser and
 * reports the outcome to a weakly held listener. execute() passes the URL as its first argument.
 * doInBackground opens the connection and sends form-encoded POST data if addPostParam was called
 * before execute. A 200 response goes to processStream as a buffered stream, and any other status
 * goes to processErrorResponse. Any exception is logged and leaves the result null. onPostExecute
 * treats a null result as failure, and cancellation is also reported as failure; both go through
 * notifyCompleted on the main thread.
 */
package com.fenbelio.adwell.util;

import android.os.AsyncTask;

import com.fenbelio.adwell.api.Api;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/** An AsyncTask that downloads data from the web. */
public abstract class DownloadTask<Result> extends AsyncTask<String, Void, Result>
{
    /** A listener interface for {@link DownloadTask}. */
    public interface DownloadListener<Result>
    {
        /**
         * Called on the main thread, only when doInBackground produced a non-null result.
         */
        public void onDownloadCompleted(DownloadTask<Result> task, Result result);

        /**
         * Called for a null result, which covers exceptions, non-200 statuses and parsers that
         * return null, and also for cancellation.
         */
        public void onDownloadFailed(DownloadTask<Result> task);
    }

    private static final String LOG_TAG = "DownloadTask";

    private List<NameValuePair> mPostParams = null;
    private String mUrl = null;

    /**
     * Held weakly so that a pending download does not keep its listener alive; if the listener has
     * been collected, the outcome is dropped without notice.
     */
    private WeakReference<DownloadListener<Result>> mListenerRef = null;

    public void setListener(DownloadListener<Result> listener)
    {
        if (listener == null)
        {
            mListenerRef = null;
        }
        else
        {
            mListenerRef = new WeakReference<DownloadListener<Result>>(listener);
        }
    }

    /** Adds a post parameter.  If any parameters are added, a POST request is used instead of GET. */
    public void addPostParam(CharSequence name, CharSequence val)
    {
        // A null list means GET, so the first parameter added turns the request into a POST.
        if (mPostParams == null)
        {
            mPostParams = new ArrayList<NameValuePair>();
        }

        mPostParams.add(new BasicNameValuePair(name.toString(), val.toString()));
    }

    public String getUrl()
    {
        return mUrl;
    }

    /** Returns a {@link UrlEncodedFormEntity} for posting or null if not in post mode. */
    protected UrlEncodedFormEntity getPostEntity() throws UnsupportedEncodingException
    {
        UrlEncodedFormEntity entity = null;

        if (mPostParams != null)
        {
            try
            {
                // Form-encodes the pairs as name=value joined by '&'; the entity's content length
                // drives the fixed-length streaming below.
                entity = new UrlEncodedFormEntity(mPostParams, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                Log.w(LOG_TAG, "Unable to encode post params with UTF-8.  Trying default encoding.");

                entity = new UrlEncodedFormEntity(mPostParams);
            }
        }

        return entity;
    }

    @Override
    protected Result doInBackground(String... params)
    {
        // Only the first execute() argument is used, as the URL; it is kept in the field for
        // getUrl() and log messages.
        mUrl = params[0];

        HttpURLConnection urlConnection = null;

        Result result = null;

        try
        {
            long start = System.currentTimeMillis();

            URL url = new URL(mUrl);
            urlConnection = (HttpURLConnection)url.openConnection();

            urlConnection.setRequestProperty("User-Agent", Api.userAgent());

            if (mPostParams != null)
            {
                UrlEncodedFormEntity postEntity = getPostEntity();

                urlConnection.setDoOutput(true);
                // The body size is known from the entity in advance, so the connection can stream
                // it with a Content-Length header instead of buffering it.
                urlConnection.setFixedLengthStreamingMode((int)postEntity.getContentLength());

                OutputStream outStream = null;
                try
                {
                    outStream = urlConnection.getOutputStream();
                    postEntity.writeTo(outStream);
                }
                finally
                {
                    if (outStream != null) outStream.close();
                }
            }

            // Reading the response code completes the request, so it must come after the POST body
            // has been written and closed.
            int statusCode = urlConnection.getResponseCode();

            if (statusCode != HttpURLConnection.HTTP_OK)
            {
                Log.w(LOG_TAG, "Error " + statusCode + " while downloading from " + mUrl);
                // The result stays null on this path, so onPostExecute reports failure; subclasses
                // read any error details here first, still on the background thread.
                processErrorResponse(urlConnection);
            }
            else
            {
                InputStream inputStream = urlConnection.getInputStream();

                // The time covers the span from opening the connection until the response stream
                // is available, not the time spent parsing.
                if (Log.d()) Log.d(LOG_TAG, "TIME: get " + mUrl + " " + (System.currentTimeMillis() - start) + " ms");

                if (inputStream != null)
                {
                    BufferedInputStream bis = null;
                    try
                    {
                        bis = new BufferedInputStream(inputStream);

                        result = processStream(bis);

                    }
                    finally
                    {
                        // Closing the buffered wrapper also closes the stream it wraps, so the
                        // second close is a repeat on an already closed stream.
                        if (bis != null) bis.close();
                        if (inputStream != null) inputStream.close();
                    }
                }
                else
                {
                    if (Log.d()) Log.d(LOG_TAG, "null input stream downloading from " + mUrl);
                }
            }
        }
        catch (IOException e)
        {
            Log.w(LOG_TAG, "I/O error while downloading from " + mUrl, e);
        }
        catch (IllegalStateException e)
        {
            Log.w(LOG_TAG, "Incorrect URL: " + mUrl);
        }
        catch (Exception e)
        {
            Log.w(LOG_TAG, "Error while downloading from " + mUrl, e);
        }
        finally
        {
            // Runs on every path, including exceptions, so the connection is always released.
            if (urlConnection != null) urlConnection.disconnect();
        }

        return result;
    }

    /** Allows further processing of error responses.  Use {@link HttpURLConnection#getErrorStream()} for the error stream when overriding. */
    protected void processErrorResponse(HttpURLConnection urlConnection)
    {
        // Left blank
    }

    protected abstract Result processStream(InputStream inputStream) throws IOException;

    @Override
    protected void onPostExecute(Result result)
    {
        if (result == null && Log.d()) Log.d(LOG_TAG, "download result is null for " + mUrl);

        // Success means only a non-null result; for example, a parser returning null is reported
        // through onDownloadFailed.
        notifyCompleted(result != null, result);
    }

    @Override
    protected void onCancelled()
    {
        if (Log.d()) Log.d(LOG_TAG, "download cancelled for " + mUrl);

        notifyCompleted(false, null);
    }

    /**
     * Called on the main thread from onPostExecute or onCancelled, which picks one of the
     * listener's two callbacks.
     */
    private void notifyCompleted(boolean success, Result result)
    {
        if (mListenerRef != null)
        {
            DownloadListener<Result> listener = mListenerRef.get();

            if (listener != null)
            {
                if (success)
                {
                    listener.onDownloadCompleted(DownloadTask.this, result);
                }
                else
                {
                    listener.onDownloadFailed(DownloadTask.this);
                }
            }
        }
    }
}
