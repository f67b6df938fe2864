/*
 * Runs an AreaParser that has already been created on a background thread and reports the outcome
 * on the UI thread through ParseListener. The first execute argument is the maximum number of
 * houses to parse, and a negative value parses all of them. A null result, from an I/O error or
 * from a parser that was already done, is reported as onParseFailed. Cancellation is also reported
 * as a failure. The listener is optional and weakly held, and it must be set before the task
 * completes to receive a callback.
 */
package com.fenbelio.adwell.api;

import android.os.AsyncTask;

import com.fenbelio.adwell.model.Area;
import com.fenbelio.adwell.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

/** Parse an area file in a background thread */
public class AreaParseTask extends AsyncTask<Integer,Void,Area> {
 
    public interface ParseListener {
        public void onParseCompleted(AreaParseTask task, Area area);
        public void onParseFailed(AreaParseTask task);
    }

    private final AreaParser mParser;
    private WeakReference<ParseListener> mListenerRef = null;

    public AreaParseTask(AreaParser parser) {
        mParser = parser;
    }

    public void setListener(ParseListener listener) {
        mListenerRef = new WeakReference<>(listener);
    }

    @Override
    protected Area doInBackground(Integer... params) {
        // At least one parameter must be passed to execute, otherwise this indexing fails.
        final int numToParse = params[0];
        if (!mParser.isDone()) {
            try {
                return mParser.parse(numToParse);
            } catch (IOException e) {
                Log.w("AreaParseTask", "I/O error");
            }
        }
        // Also reached when the parser had already finished, so that case is reported as a
        // failure.
        return null;
    }

    @Override
    protected void onPostExecute(Area area) {
        notifyCompleted(area != null, area);
    }
    
    @Override
    protected void onCancelled() {
        notifyCompleted(false, null);
    }

    private void notifyCompleted(boolean success, Area area) {
        // Without a listener, or after it has been garbage collected, the result is dropped with
        // no callback.
        if (mListenerRef != null) {
            ParseListener listener = mListenerRef.get();
            if (listener != null) {
                if (success) {
                    listener.onParseCompleted(this, area);
                } else {
                    listener.onParseFailed(this);
                }
            }
        }
    }
}
