package com.fenbelio.adwell.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.fenbelio.adwell.MemClass;
import com.fenbelio.adwell.R;
import com.fenbelio.adwell.widget.FullScreenImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Manages downloading, caching, and assigning ImageView image bitmaps from a URL.
 * Works efficiently from a recycled list view, in which ImageViews are reused 
 * when scrolling, and each ImageView corresponds to a different resource from the
 * previous use of that view but may have been used before for the current view
 * as well.
 * 
 */
public class ImageDownloader implements DownloadTask.DownloadListener<Bitmap> {
	
	/**
	 * Image quality level
	 */
	public enum Quality {
		/**
		 * Full quality, decoded with the default options
		 */
		HIGH,
		
		/**
		 * Good
		 */
		MEDIUM_HIGH,
		
		/**
		 * Medium
		 */
		MEDIUM,
		
		/**
		 * Low
		 */
		LOW;
	}
	
	/**
	 * Transforms bitmaps after download, prior to returning the result to listeners
	 */
	public interface BitmapProcessor {
		
		/**
		 * A unique key for this processor, which will be incorporated into the download key
		 */
		public String uniqueKey();
		
		/**
		 * Process the Bitmap in some way and return the result
		 */
		public Bitmap process(Bitmap bitmap);
		
	}

    /**
     * Log tag
     */
	private static final String LOG_TAG = "ImageDownloader";
	
    /**
     * Minimum size to allocate for the hard cache
     */
    private static final int MIN_CACHE_SIZE =  10240;

    /**
     * Cap for maximum cache size
     */
    private static final int MAX_CACHE_SIZE =  26214400;

    /**
     * LRU hard cache
     */
    private LruCache<String, Bitmap> mHardCache = null;

    /**
     * Pending download tasks
     */
    private final Map<String, PendingDownload> mPendingDownloads;

    /**
     * Initial capacity for mPendingDownloads
     */
    private static final int DOWNLOAD_INIT_CAPACITY = 64;
	
	/**
	 * Create an ImageDownloader
	 */
	private ImageDownloader () {
		mPendingDownloads = new HashMap<String, PendingDownload>(DOWNLOAD_INIT_CAPACITY);
	}
	
    /**
     * Singleton holder for ImageDownloader. Done this way to avoid
     * worrying about double-checked locking behavior.
     */
    private static class SingletonHolder {
    	
        /**
         * The nested holder class is initialized by the JVM only on first access, and class
         * initialization is serialized, so exactly one instance is created without explicit
         * locking.
         */
        public static final ImageDownloader INSTANCE = new ImageDownloader();

    }

	/**
	 * Initialize the cache
	 */
	private void initCache () {
		// Does nothing once the cache exists. Only initCache(true) replaces it.
		initCache(false);
	}
	
	/**
	 * Initialize the cache
     * 
     * @param force force reinitialization
	 */
	private void initCache (boolean force) {
        // Lazy init
		synchronized (this) {
            // If force is set, clear the cache and start over
            if (force) {
            	// Dropping the reference makes the null check below build a fresh cache, sized
            	// from the current MemClass values.
            	mHardCache = null;
            }
            // Only run if not already initialized or cleared 
            if (mHardCache == null) {
                
                // Allocate cache with some fraction of max memory
                final int cachePct = MemClass.imageCacheCapacityPerc();
                // The product is computed in long so it cannot overflow int before the division.
                // The result is clamped to [MIN_CACHE_SIZE, MAX_CACHE_SIZE]. For example, maxMem()
                // = 64 and cachePct = 12 give 64 * 1048576 * 12 / 100 = 8053063, which is within
                // range. maxMem() = 256 and cachePct = 15 give 40265318, which is capped to
                // 26214400.
                int cacheSize = (int) Math.max((int) Math.min((1048576L * MemClass.maxMem() * cachePct) / 100L, MAX_CACHE_SIZE), MIN_CACHE_SIZE);
                if (Log.d()) {
                	Log.d(LOG_TAG, "initializing bitmap cache, size = " + cacheSize);
                }
                // The capacity is measured in the same units that sizeOf() returns, so the cache
                // size is a byte budget rather than an entry count.
                mHardCache = new LruCache<String, Bitmap>(cacheSize) {
					
					/**
                     * Return the size of a bitmap in bytes [rowbytes * height].
					 */
					@Override
					protected int sizeOf (String key, Bitmap value) {
						// For example, a 100x100 ARGB_8888 bitmap has 400 row bytes, so it counts
						// as 40000. The same size in RGB_565 counts as 20000.
						return value.getRowBytes() * value.getHeight();
					}

                    /**
                     * Adds evictions to log file when using verbose logging
					 */
					@Override
					protected void entryRemoved (boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
						// Logs only when the evicted flag is set and an old value exists.
						if (evicted && oldValue != null && Log.v()) {
							Log.v(LOG_TAG, "evicting from cache: " + key);
						}
					}
					
                };
            }
        }
    }
    
	/**
	 * Get the ImageDownloader instance
	 *
	 * @return Handle to the ImageDownloader instance
	 */
	public static ImageDownloader getInstance () {
		final ImageDownloader downloader = SingletonHolder.INSTANCE;
		// Called on every lookup so the cache exists even after the first call; it is cheap once
		// initialized.
		downloader.initCache();
		return downloader;
	}
	
	/**
	 * Download an image from a url, assigning it to a view. This is the firsh and simplest
	 * signature for <code>download()</code> and can be used for normal image downloads. It
	 * uses the default image quality, no progress drawable and no
	 * bitmap processing.
	 *  
	 * @param url source URL
	 * @param imageView target view
	 */
	public void download(String url, ImageView imageView) {
		// R.id.progress_drawable_null is a sentinel that clears the view while loading.
		// R.id.progress_drawable_no_change leaves the current image in place.
		download(url, defaultQuality(), imageView, R.id.progress_drawable_null, true);
	}
	
	/**
	 * Downlaod an image from a url, assigning it to a view with the default
	 * image quality but no bitmap processing.
	 * 
	 * @param url source URL
	 * @param imageView target view
	 * @param progressDrawable drawable to display on the view while loading
	 */
	public void download(String url, ImageView imageView, int progressDrawable) {
		download(url, defaultQuality(), imageView, progressDrawable, true);
	}
	
	/**
	 * Downlaod an image from a url with the default image quality, setting a 
	 * progress drawable on the view while it downloads and a bitmap processor.
	 * 
     * @param url source URL
     * @param imageView target view
     * @param progressDrawable drawable to display on the view while loading
	 * @param processor BitmapProcessor to perform any additional processing required, or null if none required
	 */
	public void download(String url, ImageView imageView, int progressDrawable, BitmapProcessor processor) {
		download(url, defaultQuality(), imageView, progressDrawable, true, processor);
	}
	
	/**
	 * Download an image from a url, assigning it to a view
	 * 
     * @param url source URL
     * @param imageView target view
     * @param progressDrawable drawable to display on the view while loading
	 * @param allowCache allow images to be cached if set
	 */
	public void download(String url, ImageView imageView, int progressDrawable, boolean allowCache) {
		download(url, defaultQuality(), imageView, progressDrawable, allowCache);
	}
	
	/**
	 * Download an image from a url at the given quality, assigning it to a view
	 * 
	 * @param url source URL
	 */
	public void download(String url, Quality quality, ImageView imageView) {
		download(url, quality, imageView, R.id.progress_drawable_null);
	}
	
	/**
	 * Download an image from a url and assign it to a view at the given
	 * quality level.
	 * 
     * @param url source URL
     * @param imageView target view
     * @param progressDrawable drawable to display on the view while loading
	 */
	public void download(String url, Quality quality, ImageView imageView, int progressDrawable) {
		download(url, quality, imageView, progressDrawable, true);
	}
	
	/**
	 * Download an image from a url and assign it to a view at the given
	 * quality level, optionally allowing caching.
	 * 
     * @param url source URL
     * @param imageView target view
     * @param progressDrawable drawable to display on the view while loading
	 * @param allowCache allow images to be cached if set
	 */
	public void download(String url, Quality quality, ImageView imageView, int progressDrawable, boolean allowCache) {
		download(url, quality, imageView, progressDrawable, allowCache, null);
	}
	
	/**
	 * Download an image from a url and assign it to a view at the given
	 * quality level, optionally allowing caching and applying processing.
	 * 
	 * @param url source URL
	 * @param imageView target view
	 * @param progressDrawable drawable to display on the view while loading
	 * @param allowCache allow images to be cached if set
	 * @param processor BitmapProcessor to perform any additional processing required, or null if none required
	 */
	public void download(String url, Quality quality, ImageView imageView, int progressDrawable, boolean allowCache, BitmapProcessor processor) {
		String downloadKey = downloadKey(url, quality, processor);
		// With allowCache false the cache is neither read here nor written on completion, because
		// the task carries the flag.
		Bitmap bitmap = (allowCache ? getBitmapFromCache(downloadKey) : null);
		if (bitmap == null) {
			if (Log.v()) {
				Log.v(LOG_TAG, "image missing from cache: " + downloadKey + logString(imageView));
			}
			forceDownload(url, quality, imageView, progressDrawable, allowCache, processor);
		}
		else {
			if (Log.d()) {
				Log.d(LOG_TAG, "Loading from cache: " + downloadKey + logString(imageView));
			}
			// Detaches the view from any download for a different key and clears its tag. Without
			// this, that older download could later overwrite the cached image on a reused view.
			cancelPotentialDownload(downloadKey, imageView);
			setImageBitmap(imageView, bitmap, quality);
		}
	}

	/**
	 * Cancel any pending download for the view. Does nothing if there is no pending download.
	 * 
	 * @param imageView ImageView whose image download should be cancelled
	 */
	public void cancelDownload(ImageView imageView) {
		if (Log.v()) {
			Log.v(LOG_TAG, "cancelDownload()" + logString(imageView));
		}
		// A null key never equals a stored key, so any pending download for the view is detached.
		cancelPotentialDownload(null, imageView);
	}
	
	/**
	 * Get the default quality level 
	 * 
	 * @return the default quality level 
	 */
	private Quality defaultQuality () {
		return MemClass.primaryQuality();
	}
	
	/**
	 * Start a new download to the ImageView. If there is currently a download in
	 * progress for the same URL and quality, none will be started and instead view
	 * will be registered with the currently running one so it gets called when the
	 * current download is completed.
	 * 
	 * @param url url to download
	 * @param quality quality level
	 * @param imageView target ImageView
	 * @param progressDrawable drawable to display on the view while loading
	 * @param allowCache allow images to be cached if set
	 * @param processor BitmapProcessor to perform any additional processing required, or null if none required
	 */
	private void forceDownload(String url, Quality quality, ImageView imageView, int progressDrawable, boolean allowCache, BitmapProcessor processor) {
		// A null URL only clears the image; no download starts and any earlier pending download
		// for the view is detached from it.
		if (url == null) {
			cancelDownload(imageView);
			imageView.setImageDrawable(null);
		}
		else {
			String downloadKey = downloadKey(url, quality, processor);
			// False means the view is already waiting for this same key, so neither its image nor
			// its registration is touched.
			if (cancelPotentialDownload(downloadKey, imageView)) {
	    	    
	    	    // Set progress drawable if necessary
	    	    PendingDownload pendingDownload = null;
	    	    if (progressDrawable == R.id.progress_drawable_null) {
	    	    	imageView.setImageDrawable(null);
	    	    }
	    	    else if (progressDrawable != R.id.progress_drawable_no_change) {
	    	    	imageView.setImageResource(progressDrawable);
	    	    }
	    	
	    	    // Get the pending download (if there is one)
	    	    pendingDownload = mPendingDownloads.get(downloadKey);
	    	    if (pendingDownload != null) {
	    	    	if (Log.d()) {
	    	    		Log.d(LOG_TAG, "Waiting for pending download: " + downloadKey + logString(imageView) + logString(pendingDownload));
	    	    	}
	    	    }
	    	    else {
	    			// Start the download; it is only tracked if the thread pool accepted it
	    	    	BitmapDownloadTask downloadTask = new BitmapDownloadTask(quality, allowCache, processor);
	    	    	downloadTask.setListener(this);
					// If the pool rejects the task, nothing is tracked and the view is not
					// registered or tagged. The next download() call for the view will try again.
					if (ThreadPool.tryExecute(downloadTask, url)) {
		    	    	pendingDownload = new PendingDownload(downloadKey, downloadTask);
		    	    	mPendingDownloads.put(downloadKey, pendingDownload);
		    			if (Log.d()) {
		    				Log.d(LOG_TAG, "Downloading: " + downloadKey + logString(imageView) + logString(pendingDownload));
		    			}
					}
	    	    }
	
	    	    // Add this view to the pending download, which may already
	    	    // be in progress
	    	    if (pendingDownload != null) {
	    	    	// addListener also tags the view with the key, which is what
	    	    	// cancelPotentialDownload() and PendingDownload.setImageBitmap() compare
	    	    	// against.
	    	    	pendingDownload.addListener(imageView);
	    	    }
			}
		}
	}
	
	/**
	 * Download complete, save bitmap to cache and set on view
	 */
	@Override
	public void onDownloadCompleted (DownloadTask<Bitmap> task, Bitmap result) {
		BitmapDownloadTask downloadTask = (BitmapDownloadTask) task;
		// The key is rebuilt from the task's fields. It must match the one built in
		// forceDownload(), so a processor's uniqueKey() has to return the same value each time.
		String downloadKey = downloadKey(downloadTask.getUrl(), downloadTask.getQuality(), downloadTask.getProcessor());
		if (Log.v()) {
			Log.v(LOG_TAG, "Image download completed: " + downloadKey + logString(task));
		}
		
		try {
			if (downloadTask.allowCache()) {
				synchronized (mHardCache) {
					if (Log.v()) {
						Log.v(LOG_TAG, "saving to cache: " + downloadKey);
					}
					mHardCache.put(downloadKey, result);
				}
			}
			else {
				if (Log.v()) {
					Log.v(LOG_TAG, "Not writing to cache: " + downloadKey);
				}
			}	
			
			// Views whose tag has since changed to another key are skipped inside
			// setImageBitmap().
			PendingDownload pendingDownload = mPendingDownloads.get(downloadKey);
			if (pendingDownload != null) {
				pendingDownload.setImageBitmap(result, downloadTask.getQuality());
			}
		}
		finally {
			// Removing the entry in finally ensures a later request starts a new download instead
			// of registering with one that has already finished.
			mPendingDownloads.remove(downloadKey);
		}
	}

	/**
	 * Download failed or was cancelled
	 */
	@Override
	public void onDownloadFailed (DownloadTask<Bitmap> task) {
		BitmapDownloadTask downloadTask = (BitmapDownloadTask) task;
		String downloadKey = downloadKey(downloadTask.getUrl(), downloadTask.getQuality(), downloadTask.getProcessor());
		PendingDownload pendingDownload = mPendingDownloads.get(downloadKey);
		// The identity check matters because a cancelled task's key may already have been
		// requested again with a new task. The old task's failure must not tear down the new
		// pending download.
		if ((pendingDownload != null) && (task == pendingDownload.getTask())) {
			Log.w(LOG_TAG, "Image download failed while still in queue: " + downloadKey + logString(pendingDownload));
			mPendingDownloads.remove(downloadKey);
			// Clearing the views' tags lets the next download() for them start a new download
			// instead of being treated as already waiting.
			pendingDownload.cancelAllListeners();
		}
		else if (Log.v()) {
			Log.v(LOG_TAG, "Image download failed as expected (cancelled): " + downloadKey + logString(task));
		}
	}

    /**
     * Clear caches
     */
    public void clearCache() {
    	clearCache(false);
    }
    
    /**
     * Clear caches
     * 
     * @param hard clear and deallocate resources
     */
    public void clearCache(boolean hard) {
		if (Log.v()) {
			Log.v(LOG_TAG, "clearing cache");
		}
        // A soft clear empties the existing cache. A hard clear also replaces it with a newly
        // sized instance. Neither does anything before the cache exists.
        if (mHardCache != null) {
            mHardCache.evictAll();
        	if (hard) {
        		initCache(true);
        	}
        }
    }
    
    /**
     * If the view currently has a download in progress for a key different 
     * from <code>downloadKey</code>, then the view is removed from that download;
     * if the view is already waiting for the same key, false is returned.
     *
     * If there is a pending download which no longer has any active listeners,
     * it will be cancelled. This can occur if the user scrolls up and down
     * rapidly in a large list with many ImageViews. 
     * 
     * @param downloadKey key of the resource to download
     * @param imageView target view
     * @return false if the view is already waiting for the same key; true otherwise
     */
    private boolean cancelPotentialDownload(String downloadKey, ImageView imageView) {
    	// Stays true when the view has no tag or has a tag for another key. In both cases the
    	// caller goes on to start or join the download.
    	boolean cancelled = true;
        String existingDownloadKey = getDownloadKey(imageView);
        if (existingDownloadKey != null) {
            if (existingDownloadKey.equals(downloadKey)) {
            	cancelled = false;
            }
            else {
        	    PendingDownload pendingDownload = mPendingDownloads.get(existingDownloadKey);
        	    if (pendingDownload != null) {
        	    	if (Log.d()) {
        	    		Log.d(LOG_TAG, "Cancelling listener for change from " + existingDownloadKey + " to " + downloadKey + logString(imageView) + logString(pendingDownload));
        	    	}
        	    	pendingDownload.cancelListener(imageView);
                    
                    // If there are no more listeners for this download, cancel it
        	    	if (!pendingDownload.hasListeners()) {
                    	if (Log.d()) {
                    		Log.d(LOG_TAG, "Cancelling download with no listeners: " + existingDownloadKey + logString(imageView) + logString(pendingDownload));
                    	}
                		// Removing the entry means a later failure callback from this task finds
                		// no matching task and only logs.
                		pendingDownload.cancel();
                		mPendingDownloads.remove(existingDownloadKey);
        	    	}

        	    }
        	    else {
        		    // The view's stale tag stays until addListener() overwrites it or the view is
        		    // given a bitmap.
        		    Log.w(LOG_TAG, "Pending download key mismatch: " + existingDownloadKey + logString(imageView));
        	    }
            }
        }
        return cancelled;
    }
	
	/**
	 * Set the bitmap attached to the view, passing the decoding options to full screen views
	 * 
	 * @param imageView target view
	 * @param bitmap bitmap
	 */
	private void setImageBitmap(ImageView imageView, Bitmap bitmap, Quality quality) {
		// Full-screen views also receive the decode options for the quality used, including its
		// inSampleSize.
		if (imageView instanceof FullScreenImageView) {
			FullScreenImageView fullScreenImageView = (FullScreenImageView) imageView;
			fullScreenImageView.setImageBitmap(bitmap, getBitmapOptions(quality));
		}
		else {
			imageView.setImageBitmap(bitmap);
		}
	}
    
    /**
     * Compute a unique download key including URL, quality level and processor (if any)
     * @param url resource to download
     * @param quality target quality level
     * @param processor post-processor to apply to the downloaded resource or null if none required
     * @return unique download key
     */
    private static String downloadKey(String url, Quality quality, BitmapProcessor processor) {
    	// Examples: "img.jpg" at HIGH with no processor gives "img.jpg". At MEDIUM with a
    	// processor key "round" it gives "img.jpg|q=med|p=round". Each quality and processor pair
    	// is cached and downloaded separately.
    	String key = url;
    	switch (quality) {
    		case HIGH:
    			// Use the URL itself, this is the default
    			break;
    			
    		case MEDIUM_HIGH:
    			key += "|q=mh";
    			break;
    		
    		case MEDIUM:
    			key += "|q=med";
    			break;
    			
    		case LOW:
    			key += "|q=low";
    			break;
    			
    		default:
    			throw new IllegalArgumentException("Unrecognized image quality " + quality);
    	}
    	if (processor != null) {
    		key += "|p=" + processor.uniqueKey();
    	}
    	return key;
    }
    
	/**
	 * Get the download key corresponding to a view, or null
	 * if none
	 * 
	 * @param imageView view to interrogate
	 * @return resource being downloaded by the view or null if none
	 */
	private static String getDownloadKey(ImageView imageView) {
        String downloadKey = null;
        if (imageView != null) {
            Object resource = imageView.getTag(R.id.tag_download_key);
            if (resource != null) {
            	// Assumes nothing other than a String download key is stored under
            	// R.id.tag_download_key.
            	downloadKey = (String) resource;
            }
        }
        return downloadKey;
	}
	
    /**
     * Set the download key corresponding to a view
     * 
     * @param imageView view to update
	 * @param downloadKey download key
     */
    private static void setDownloadKey(ImageView imageView, String downloadKey) {
        if (imageView != null) {
            // A null key clears the tag, marking the view as not waiting for any download.
            imageView.setTag(R.id.tag_download_key, downloadKey);
        }
    }
    
	/**
	 * Get image bitmap from cache
	 * 
     * @param downloadKey download key for bitmap to retrieve
	 * @return bitmap from cache or null if none
	 */
	private Bitmap getBitmapFromCache (String downloadKey) {
		Bitmap bitmap = null;
		bitmap = mHardCache.get(downloadKey);
		if (bitmap != null) {
			if (Log.v()) {
			    Log.v(LOG_TAG, "found image in hard cache: " + downloadKey);
			}
		}
		return bitmap;
	}
	
	/**
	 * Factory for getting bitmap factory options at the requested level of quality.
	 * If <code>quality</code> is not HIGH, <code>BitmapFactory.Options.inSampleSize</code>
	 * is set to reflect the appropriate decoding sample size to save memory.
	 * 
	 * @param quality target quality level
	 * @return BitmapFactory options for the required quality
	 */
	public static BitmapFactory.Options getBitmapOptions (Quality quality) {
		// A new Options object is built on every call, so callers may change it without affecting
		// others.
		BitmapFactory.Options options = new BitmapFactory.Options();
		switch (quality) {
			case HIGH:
				// Nothing different for high quality, options is already set correctly
				break;
			
			case MEDIUM_HIGH:
				if (Log.v()) {
					Log.v(LOG_TAG, "Degrading bitmap to medium-high quality");
				}
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inDither = true;
				break;
			
			case MEDIUM:
				if (Log.v()) {
					Log.v(LOG_TAG, "Degrading bitmap to medium quality");
				}
				// Half the width and height, so a quarter of the pixels. An 800x600 source becomes
				// 400x300 in RGB_565, which is 240000 bytes, compared with 1920000 bytes for
				// 800x600 at 4 bytes per pixel.
				options.inSampleSize = 2;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inDither = true;
				break;
				
			case LOW:
				if (Log.v()) {
					Log.v(LOG_TAG, "Degrading bitmap to low quality");
				}
				// A quarter of the width and height: an 800x600 source becomes 200x150 at 2 bytes
				// per pixel, which is 60000 bytes.
				options.inSampleSize = 4;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inDither = true;
				break;
				
			default:
				throw new IllegalArgumentException("Unrecognized image quality " + quality);
		}

		return options;
	}
	
	/**
	 * Download task for bitmaps
	 * 
	 */
	class BitmapDownloadTask extends DownloadTask<Bitmap> {

		/**
		 * Quality level
		 */
		private final Quality mQuality;
		
		/**
		 * allow caching
		 */
		private final boolean mAllowCache;
		
		/**
		 * Bitmap processor
		 */
		private final BitmapProcessor mProcessor;
		
		/**
		 * Construct a bitmap downliad task
		 */
		BitmapDownloadTask (Quality quality, boolean allowCache, BitmapProcessor processor) {
			mQuality = quality;
			mAllowCache = allowCache;
			mProcessor = processor;
		}
		
		/**
		 * Get quality level
		 * 
		 * @return quality level
		 */
		public Quality getQuality () {
			return mQuality;
		}
		
		/**
		 * Can this task be cached
		 * 
		 * @return true if the task can be cached
		 */
		public boolean allowCache() {
			return mAllowCache;
		}

		/**
		 * Get processor
		 * 
		 * @return processor
		 */
		public BitmapProcessor getProcessor() {
			return mProcessor;
		}
		
		/* (non-Javadoc)
		 * @see com.fenbelio.adwell.util.DownloadTask#processStream(java.io.InputStream)
		 */
		@Override
		protected Bitmap processStream(InputStream input) throws IOException {
			BitmapFactory.Options options = getBitmapOptions(mQuality);
			Bitmap result = BitmapFactory.decodeStream(input, null, options);
			// The decoder may not honour inPreferredConfig; a mismatch is only logged and the
			// bitmap is still used.
			if (result != null && (result.getConfig() != options.inPreferredConfig) && Log.d()) {
				Log.d(LOG_TAG, "did not get preferred bitmap config " + result.getConfig() + " instead of " + options.inPreferredConfig + " " + getUrl());
			}
			// The processor's output, not the raw decode, is what gets cached under the
			// processor-specific key.
			if (result != null && getProcessor() != null) {
				result = getProcessor().process(result);
			}
			return result;
		}
		
	}
	
	/**
	 * Helper method to generate details string about a view for logging, displays the identity hash 
	 * code instead of the full String() presentation for readability.
	 * 
	 * @param view optional view to add to log string
	 */
	private static String logString (ImageView view) {
		// The identity hash gives a short, stable per-object id in logs regardless of how
		// toString() is implemented.
		return (view == null ? " (v=null)" : " (v=" + System.identityHashCode(view) + ')');
	}
	
	/**
	 * Helper method to generate details string about a PendingDownload for
	 * logging, does not include the full listener set.
	 * 
	 * @param download optional PendingDownload to add to the log string
	 */
	private static String logString (PendingDownload download) {
		return (download == null ? " (d=null)" : " (d=" + System.identityHashCode(download) + ')') + logString(download.getTask());
	}
	
	/**
	 * Helper method to generate details string about a DownloadTask for
	 * logging.
	 * 
	 * @param task optional download task
	 */
	private static String logString (DownloadTask<Bitmap> task) {
		return (task == null ? " (t=null)" : " (t=" + System.identityHashCode(task) + ')');
	}
	
	/**
	 * Pending download
	 *
	 */
	class PendingDownload {

		/**
		 * Listeners
		 */
		private List<WeakReference<ImageView>> mImageViews;
		
		/**
		 * Download key associated with the download
		 */
		private final String mKey;
		
		/**
		 * Handle to the DownloadTask currently queued for this download
		 */
		private final WeakReference<BitmapDownloadTask> mTaskRef;

		/**
		 * Create a pending download
		 * 
		 * @param key download key
		 */
		public PendingDownload (String key, BitmapDownloadTask task) {
			// Weak references keep a pending download from holding views alive; views that have
			// been collected simply drop out.
			mImageViews = new LinkedList<WeakReference<ImageView>>();
			mKey = key;
			// Weakly held, so getTask() can return null once the task is collected.
			// onDownloadFailed() then cannot match the task against this entry.
			mTaskRef = new WeakReference<BitmapDownloadTask>(task);
		}
		
		/**
		 * Get handle to the task for this pending download
		 * 
		 * @return handle to the task
		 */
		public BitmapDownloadTask getTask () {
			return (mTaskRef == null ? null : mTaskRef.get());
		}
		
		/**
		 * Add a listener for this pending download
		 * 
		 * @param imageView the view to add to the listener set
		 */
		public void addListener (ImageView imageView) {
			mImageViews.add(new WeakReference<ImageView>(imageView));
			setDownloadKey(imageView, mKey);
		}
		
		/**
		 * Cancel a listener for this pending download
		 * 
		 * @param imageView the view to cancel for this download
		 */
		public void cancelListener (ImageView imageView) {
			// Also prunes collected references, so hasListeners() afterwards counts only views
			// alive at this point.
			for (Iterator<WeakReference<ImageView>> iter = mImageViews.iterator(); iter.hasNext(); ) {
				WeakReference<ImageView> ref = iter.next();
				ImageView view = ref.get();
				if (view == null) {
					iter.remove();
				}
				else {
					if (view == imageView) {
						iter.remove();
					}
				}
			}
			// The tag is cleared even if the view was not in the list.
			setDownloadKey(imageView, null);
		}
		
		/**
         * Cancel the listeners for a pending download
		 */
		public void cancelAllListeners () {
			for (Iterator<WeakReference<ImageView>> iter = mImageViews.iterator(); iter.hasNext(); ) {
				WeakReference<ImageView> ref = iter.next();
				ImageView view = ref.get();
				if (Log.d()) {
					Log.d(LOG_TAG, "Cancelling listener for " + mKey + logString(view) + logString(this));
				}
				if (view != null) {
					setDownloadKey(view, null);
				}
			}
			mImageViews.clear();
		}
		
		/**
		 * Check if the pending download has listeners
		 * 
		 * @return true if the pending download has at least one listener
		 */
		public boolean hasListeners () {
			// May count references whose views have been collected but not yet pruned.
			return (mImageViews.size() > 0);
		}
		
		/**
		 * Cancel the download itself, freeing up any listeners
		 */
		public void cancel () {
			// The listeners' tags are not reset here. cancelPotentialDownload() calls this only
			// after the last live listener has been removed.
			mImageViews.clear();
			BitmapDownloadTask task = getTask();
			if (task != null) {
				task.cancel(true);
			}
		}
		
		/**
		 * Set the image bitmap for all listeners
		 * 
		 * @param bitmap target bitmap
		 */
		public void setImageBitmap (Bitmap bitmap, Quality quality) {
			if (mKey == null) {
				Log.w(LOG_TAG, "setImageBitmap called with no key");
			}
			else {
				for (Iterator<WeakReference<ImageView>> iter = mImageViews.iterator(); iter.hasNext(); ) {
					WeakReference<ImageView> ref = iter.next();
					ImageView view = ref.get();
					if (view == null) {
						if (Log.d()) {
							Log.d(LOG_TAG, "Skipping expired view for " + mKey);
						}
					}
					else {
						String viewDownloadKey = getDownloadKey(view);
						// A recycled view now tagged for another key, or with no key, is skipped
						// so a stale image never lands on a reused row.
						if ((viewDownloadKey == null) || !mKey.equals(viewDownloadKey)) {
							if (Log.d()) {
								Log.d(LOG_TAG, "Skipping view with download key mismatch: " + viewDownloadKey + " vs " + mKey + logString(view));
							}
						}
						else {
							if (Log.d()) {
								Log.d(LOG_TAG, "Updating view for " + mKey + logString(view));
							}
							ImageDownloader.this.setImageBitmap(view, bitmap, quality);
							// Clearing the tag means a later download() for the same key goes
							// through the cache instead of being seen as already waiting.
							setDownloadKey(view, null);
						}
					}
				}
			}
		}
		
	}
	
}
