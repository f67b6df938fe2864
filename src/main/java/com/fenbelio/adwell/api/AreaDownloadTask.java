/*
 * Downloads an area file and parses only its first 50 houses inside processStream, so a partial
 * Area is available quickly. When the task finishes, the same AreaParser is handed to an
 * AreaParseTask, which parses the remaining houses in the background. The listener is held through
 * a WeakReference, so once it has been collected no follow-up parse is started and no callback is
 * made.
 */
package com.fenbelio.adwell.api;

import com.fenbelio.adwell.model.Area;
import com.fenbelio.adwell.util.DownloadTask;
import com.fenbelio.adwell.util.Log;
import com.fenbelio.adwell.util.ThreadPool;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class AreaDownloadTask extends DownloadTask<Area> {

    private AreaParser mParser;
    private final WeakReference<AreaParseTask.ParseListener> mListenerRef;

    public AreaDownloadTask(AreaParseTask.ParseListener listener) {
        mListenerRef = new WeakReference<AreaParseTask.ParseListener>(listener);
    }

    @Override
    protected Area processStream(InputStream inputStream) throws IOException {
        long t1 = System.currentTimeMillis();
        mParser = new AreaParser(inputStream);
        // Returns an Area holding at most 50 houses; the parser keeps its position so a later
        // parse continues from house 51.
        Area area = mParser.parse(50);
        if (Log.d()) Log.d("AreaDownloadTask", "TIME: processStream " + 
                              (System.currentTimeMillis() - t1) + " ms");
        return area;
    }

    @Override
    protected void onPostExecute(Area area) {
        super.onPostExecute(area);

        if (isCancelled()) return;
        if (mListenerRef == null) return;
        // mParser stays null when processStream never created a parser, so there is nothing to
        // continue.
        if (mParser == null) return;

        final AreaParseTask.ParseListener listener = mListenerRef.get();
        if (listener == null) return;

        // parse the remaining houses in the background
        if (!mParser.isDone()) {
            final AreaParseTask task = new AreaParseTask(mParser);
            task.setListener(listener);
            // The -1 argument makes AreaParseTask parse all remaining houses. If the pool refuses
            // the task, it never runs to report its own failure, so onParseFailed is called here
            // instead. When the first 50 already covered every house, nothing further is started
            // and the listener gets no call.
            if (!ThreadPool.tryExecute(task, new Integer[] {-1})) {
                listener.onParseFailed(task);
            }
        }
    }

}
