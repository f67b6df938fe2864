/*
 * Holds the single, app-wide list of areas fetched from the areas API, and answers lookups over it
 * once the download has completed. The first call to getInstance constructs the instance, which
 * immediately starts a background download; the listener records the outcome in mState and
 * notifies registered observers. Lookups return null or empty results until mState is COMPLETE.
 * The first lookup after that builds id and parent-to-children maps inside Data, and later calls
 * reuse them. reload discards completed data and downloads again.
 */
package com.fenbelio.adwell.model;

import android.database.DataSetObservable;

import com.fenbelio.adwell.api.Api;
import com.fenbelio.adwell.api.AreasParser;
import com.fenbelio.adwell.util.DownloadTask;
import com.fenbelio.adwell.util.Log;
import com.fenbelio.adwell.util.Progress.State;
import com.fenbelio.adwell.util.ThreadPool;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AreaList extends DataSetObservable {
   private static final String LOG_TAG = "AreaList";
   
   /**
    * Caps how many titles getInterestingSubareas returns.
    */
   private final static int MAX_INTERESTING_AREAS = 3;
   /**
    * An area counts as a candidate only when its count is strictly greater than this, so a count
    * of exactly 20 is skipped.
    */
   private final static int INTERESTING_SIZE_THRESH = 20;

   private State mState = State.NOT_STARTED;
   private Data mData = null;
   
   public static AreaList getInstance() {
      return SingletonHolder.INSTANCE;
   }
   
   private AreaList() {
      download();
   }
   
   public AreaInfo[] getAreas() {
      // Returns the parsed array in the order the parser produced it, or null unless the download
      // has completed.
      return mState == State.COMPLETE ? mData.getAreas() : null;
   }
   
   public AreaInfo getArea(int id) {
      AreaInfo info = null;
      if (mState == State.COMPLETE) { 
         // Builds the lookup maps lazily on the first query after completion; later queries reuse
         // them.
         if (!mData.treeInitialized()) mData.initializeTree();
         info = mData.getArea(id);
      }
      return info;
   }
   
   public String getTitle(int id) {
      AreaInfo info = getArea(id);
      return (info != null ? info.title : null);
   }
   
   /**
    * Walks up the parent chain until an area with a country is found. A parentId of 0 marks a
    * root, so a root without a country yields null, as do an unknown id and an incomplete
    * download.
    */
   public String getCountry(int id) {
      String country = null;
      AreaInfo info = getArea(id);
      if (info != null) {
         if (info.country != null) {
            country = info.country;
         } else if (info.parentId != 0) {
            country = getCountry(info.parentId);
         }
      }
      return country;
   }
   
   public String getPath(int id) {
      StringBuilder builder = new StringBuilder();
      getPath(id, builder);
      return builder.toString();
   }
   
   /**
    * Recurses to the parent before appending, so titles come out root first, e.g. "A > B > C" for
    * C whose parent is B under root A. An area without a country stops the walk, so it and all of
    * its ancestors are left out.
    */
   private void getPath(int id, StringBuilder builder) {
      AreaInfo info = getArea(id);
      if (info != null && info.country != null) {
         if (info.parentId != 0) getPath(info.parentId, builder);
         if (builder.length() > 0) builder.append(" > ");
         builder.append(info.title);
      }
   }
   
   /**
    * Returns the list held in the parent map, or null when the id has no children or the download
    * is not complete; id 0 gives the roots.
    */
   public List<AreaInfo> getChildren(int id) {
      List<AreaInfo> children = null;
      if (mState == State.COMPLETE) {
         if (!mData.treeInitialized()) mData.initializeTree();
         children = mData.getChildren(id);
      }
      return children;
   }
   
   /**
    * Collects the children whose count exceeds the threshold, but replaces each boring child, or
    * one whose title contains the parent's title, with its own qualifying children. It then keeps
    * the three largest and sorts their titles. Example: children W 100, X 50, boring Y with
    * children G 30 and H 10, and Z 25 give candidates W, X, G and Z. The count sort keeps them in
    * that order, the top three are W, X and G, and they are returned in title order.
    */
   public List<String> getInterestingSubareas(int id) {
      List<String> interestingAreas = new ArrayList<String>(MAX_INTERESTING_AREAS);
      
      if (mState == State.COMPLETE) {
         if (!mData.treeInitialized()) mData.initializeTree();
      
         String title = getTitle(id);
         List<AreaInfo> candidateAreas = new ArrayList<AreaInfo>();
         List<AreaInfo>  children = getChildren(id);
         
         if (children != null) {
            for (AreaInfo child : children) {
               // A child titled exactly as the literal here is kept even when its title contains
               // the parent's title.
               if (!child.boring && (!child.title.contains(title) || child.title.equals("South Africa"))) {
                  // Only add interesting if above the threshold for interestingness
                  if (child.count > INTERESTING_SIZE_THRESH) {
                     candidateAreas.add(child);
                  }
               } else {
                  // Move all children up a level in place of a boring child
                  // or one named after its parent
                  List<AreaInfo> grandchildren = getChildren(child.id);
                  if (grandchildren != null) {
                     for (AreaInfo grandchild : grandchildren) {
                        if (grandchild.count > INTERESTING_SIZE_THRESH) {
                           candidateAreas.add(grandchild);
                        }
                     }
                  }
               }
            }
         }
         
         if(candidateAreas.size() > 0) {
            // Note: countComparator() - sort by greatest first.
            Collections.sort(candidateAreas, AreaInfo.countComparator());
            int numInteresting = Math.min(candidateAreas.size(), MAX_INTERESTING_AREAS);
            // subList is a view of candidateAreas; only the titles are copied out of it.
            List<AreaInfo> mostInterestingUnsorted = candidateAreas.subList(0, numInteresting);
            for (AreaInfo mostInteresting : mostInterestingUnsorted) {
               interestingAreas.add(mostInteresting.title);
            }
            // Note: default compareTo() - sort by title.
            Collections.sort(interestingAreas);
         }
      }
      
      return interestingAreas;
   }
   
   public List<AreaInfo> getRoots() {
      return getChildren(0);
   }
   
   public State getState() {
      return mState;
   }
   
   /**
    * False until data has arrived; after that, true only when the environment string from the
    * server equals "development".
    */
   public boolean isDev() {
      return mData != null && "development".equals(mData.getEnv());
   }
   
   /**
    * Returns false while a download is running. Completed data is cleared and observers are told
    * before falling through to start a new download, so they see the empty state first.
    * NOT_STARTED and FAILED simply download again.
    */
   public boolean reload() {
      State state = mState;
      switch (state) {
      default:
      case IN_PROGRESS:
         return false; // Already downloading

      case COMPLETE:
         mState = State.NOT_STARTED;
         mData = null;
         notifyChanged();
         // Intentional fall-through
      case NOT_STARTED:
      case FAILED:
         download();
         return true;
      }
   }
   
   /**
    * If the thread pool refuses the task, the failure callback runs synchronously on this thread,
    * so mState ends as FAILED rather than IN_PROGRESS.
    */
   private void download() {
      String url = Api.areasUrl();
      AreasDownloadTask task = new AreasDownloadTask();
      task.setListener(mApiListener);
      if (ThreadPool.tryExecute(task, url)) {
         mState = State.IN_PROGRESS;
      } else {
         mApiListener.onDownloadFailed(task);
      }
   }
   
   /**
    * State and data are set before notifyChanged, so observers that read getState or getAreas in
    * their callbacks see the new values.
    */
   private void onDownload(Data data) {
      mState = State.COMPLETE;
      mData = data;
      notifyChanged();
   }
   
   private void onDownloadFailed() {
      mState = State.FAILED;
      notifyChanged();
   }
   
   private DownloadTask.DownloadListener<Data> mApiListener = 
      new DownloadTask.DownloadListener<Data>() {
         @Override
         public void onDownloadCompleted(DownloadTask<Data> task, Data result) {
            if (Log.d()) Log.d(LOG_TAG, "Areas api download complete");
            mState = State.COMPLETE;
            onDownload(result);
         }
         
         @Override
         public void onDownloadFailed(DownloadTask<Data> task) {
            if (Log.d()) Log.d(LOG_TAG, "Areas api download failed");
            mState = State.FAILED;
            AreaList.this.onDownloadFailed();
         }
   };
   
   /**
    * Parses the response stream into a Data holding the environment string and the area array, and
    * logs the parse time when debug logging is on.
    */
   class AreasDownloadTask extends DownloadTask<Data> {
      @Override
      protected Data processStream(InputStream inStream) throws IOException {
         long time = System.currentTimeMillis();
         AreasParser parser = new AreasParser(inStream);
         Data data = new Data(parser.getEnv(), parser.getAreas());
         if (Log.d()) Log.d(LOG_TAG, "TIME: parsed areas in " + 
               (System.currentTimeMillis() - time) + " ms");
         return data;
      }
   }
   
   /**
    * The holder class is loaded on the first use of getInstance, so the instance, and with it the
    * first download, is created lazily.
    */
   private static class SingletonHolder {
      public static final AreaList INSTANCE = new AreaList();
   }
   
   private static class Data {
      private AreaInfo[] mAreas = null;
      private String mEnv = null;
      
      private Map<Integer, AreaInfo> mAreasById = null;
      private Map<Integer, List<AreaInfo>> mAreasByParent = null;
      
      private boolean mTreeInitialized = false;
      
      Data() {
         // Leaves everything null
      }
      
      Data(String env, AreaInfo[] areas) {
         mEnv = env;
         mAreas = areas;
      }
      
      AreaInfo[] getAreas() {
         return mAreas;
      }
      
      String getEnv() {
         return mEnv;
      }
      
      boolean treeInitialized() {
         return mTreeInitialized;
      }
      
      /**
       * Indexes every area by id and groups areas under their parentId, keeping array order inside
       * each group. A later area with a duplicate id replaces the earlier one in the id map, but
       * both stay in their parent's list. With no areas the flag stays false, so each query
       * retries and gets null.
       */
      void initializeTree() {
         if (mAreas == null) return;
         
         mAreasById = new HashMap<Integer, AreaInfo>(mAreas.length + 1);
         mAreasByParent = new HashMap<Integer, List<AreaInfo>>(mAreas.length + 1);
        
         for (AreaInfo area : mAreas) {
            mAreasById.put(area.id, area);
            int parentId = area.parentId;
            List<AreaInfo> children = mAreasByParent.get(parentId);
            if (children == null) {
               children = new ArrayList<AreaInfo>();
               mAreasByParent.put(parentId, children);
            }
            children.add(area);
         }
         
         mTreeInitialized = true;
      }
      
      /**
       * Logs a warning if called before initializeTree, but still answers from whatever map
       * exists, giving null when none does.
       */
      AreaInfo getArea(int id) {
         if (!treeInitialized()) { 
            if(Log.w()) Log.w(LOG_TAG, "Request for area before tree initialized");
         }
         return (mAreasById == null ? null : mAreasById.get(id));
      }
      
      List<AreaInfo> getChildren(int id) {
         if (!treeInitialized()) { 
            if(Log.w()) Log.w(LOG_TAG, "Request for children before tree initialized");
         }
         return (mAreasByParent == null ? null : mAreasByParent.get(id));
      }
   }
   
   // An AreaInfo which represents a "browse all" entry rather than an
   // actual area with houses.
   public static class BrowseAllAreaInfo extends AreaInfo {
      /**
       * Uses ID_ALL (-1) as its id and sets browse to mark it as a browse-all entry rather than a
       * real area.
       */
      public BrowseAllAreaInfo(String inTitle) {
         super();
         title = inTitle;
         id = ID_ALL;
         browse = true;
      }
      @Override
      public String titleForWindow() { 
         return null; // Don't support these appearing in 'my areas'
      }
   }
   
   public static class AreaInfo implements Comparable<AreaInfo> {
      public final static int ID_NONE = 0;
      public final static int ID_ALL = -1;

      public int id = ID_NONE;
      public int parentId = ID_NONE;
      public String title = null;
      public String titleContext = null;
      public int count = 0;
      public boolean highlight = false;
      public boolean boring = false;
      public boolean browse = false;
      public String country = null;
      private String mPath = null;
      
      /**
       * Joins the two as "Title, Context" only when both are present; otherwise it returns the
       * bare title, which may be null.
       */
      public String titleWithContext() {
         return (title != null && titleContext != null ? 
            title + ", " + titleContext : title);
      }
      
      public String titleForWindow() {
         return title;
      }

      @Override
      public String toString() {
         return title;
      }
      
      @Override
      public int compareTo(AreaInfo another) {
         // Default sorting is by title
         return title.compareTo(another.title);
      }
      
      /**
       * Orders by count descending, then by title. For example, counts 50 and 30 give 30 - 50 =
       * -20, so the area with 50 sorts first; equal counts fall back to compareTo.
       */
      public static Comparator<AreaInfo> countComparator() {
         return new Comparator<AreaInfo>() {

            @Override
            public int compare(AreaInfo areaInfo1, AreaInfo areaInfo2) {
               int result = (areaInfo2.count - areaInfo1.count);
               if(result == 0) {
                  result = areaInfo1.compareTo(areaInfo2);
               }
               return result;
            }
         };
      }
   }
}
