package com.misalor.voiceshare.view.util;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads and caches images.
 */
public class FacebookImageLoader {
	
    private static final String TAG = FacebookImageLoader.class.getSimpleName();
    
    /** The number of threads used to download the images */
    private static final int MAX_ACTIVE = 5;
    /**
     * Up to MAX_ACTIVE downloads run at once; beyond that at most MAX_PENDING wait, newest first,
     * and the oldest are dropped.
     */
    private static final int MAX_PENDING = 20;
    private static final int HARD_CACHE_CAPACITY = 10;
    private static final int DELAY_BEFORE_PURGE = 10 * 1000; // in milliseconds
    
    private int imagePadding;
	
    private final Handler purgeHandler = new Handler();
    
    private Vector<ImageDownloaderTask> pendingTasks;
	private Vector<ImageDownloaderTask> activeTasks;

	/**
	 * The actual image cache.
	 */
    private final static HashMap<String, Drawable> sHardBitmapCache =
        new LinkedHashMap<String, Drawable>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {
        private static final long serialVersionUID = 6358937778377496568L;

		@Override
        protected boolean removeEldestEntry(Map.Entry<String, Drawable> eldest) {
            // The entry past HARD_CACHE_CAPACITY is moved to the soft cache, so it can still be
            // found until the GC reclaims it.
            if (size() > HARD_CACHE_CAPACITY) {
                // Entries push-out of hard reference cache are transferred to soft reference cache
                sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Drawable>(eldest.getValue()));
                return true;
            } else
                return false;
        }
    };

    /** Soft cache for bitmaps kicked out of hard cache */
    private final static ConcurrentHashMap<String, SoftReference<Drawable>> sSoftBitmapCache =
        new ConcurrentHashMap<String, SoftReference<Drawable>>(HARD_CACHE_CAPACITY / 2);

    private final Runnable purger = new Runnable() {
        public void run() {
            clearCache();
        }
    };
    
    /**
     * Creates an image loader.
     * 
     * @param imagePadding The padding between the icon and the text.
     */
    public FacebookImageLoader(int imagePadding){
    	this.imagePadding = imagePadding;
    	
		/* Initialize the monitor for the pending and active tasks */ 
		pendingTasks = new Vector<ImageDownloaderTask>();
		activeTasks = new Vector<ImageDownloaderTask>();
    }
    
    /**
     * Sets an image on the {@link TextView}.
     * @param imageView TextView to set the image upon.
     * @param drawable Drawable to set.
     */
	public void setImage(TextView imageView, Drawable drawable) {	
		imageView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		imageView.setCompoundDrawablePadding(imagePadding);
	}
	
	/**
	 * Loads and sets an image form the cache if exists or downloads
	 * if not.
	 * 
	 * @param imageView the imageview to set the image upon
	 * @param url Url of the image to display
	 */
	public void loadImage(TextView imageView, String url) {
		
		// Each load puts the purge off again, so both caches are cleared DELAY_BEFORE_PURGE ms
		// after the last load.
		resetPurgeTimer();
		
        Drawable bitmap = getDrawableFromCache(url);

        if (bitmap == null) {
        	Log.i(TAG, "forceDownload " + url);
            forceDownload(url, imageView);
        } else {
        	Log.i(TAG, "cancelPotentialDownload " + url);
            cancelPotentialDownload(url, imageView);
            setImage(imageView, bitmap);
        }
    }
	
    private static boolean cancelPotentialDownload(String url, TextView imageView) {
    	
        ImageDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.url;
            // Cancels the view's old download when it now shows a different URL, so a late result
            // can't overwrite this image.
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                bitmapDownloaderTask.cancel(true);
            } else {
                return false;
            }
        }
        
        return true;
    }
	
	/**
	 * Force download the image.
	 * @param url the url of the image.
	 * @param imageView the view to display the image upon.
	 */
	private void forceDownload(String url, TextView imageView) {
		
		/* State we support the null as URL */
		if (url == null) {
			setImage(imageView, null);
			return;
		}
		
		/* Mark the view with a placeholder that references the download task */
		ImageDownloaderTask task = new ImageDownloaderTask(imageView, url);
		DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
		// The placeholder holds the task, which is how a finished download finds out whether its
		// view still wants it.
		imageView.setCompoundDrawables(downloadedDrawable, null, null, null);
		
		/* Add the task to the pending queue */
		synchronized (pendingTasks) {
			// Newest requests go to the front, so the rows on screen now load before ones already
			// scrolled past.
			pendingTasks.add(0, task);
			if (pendingTasks.size() > MAX_PENDING) {
				while (pendingTasks.size() > MAX_PENDING) {
					pendingTasks.removeElementAt(pendingTasks.size() - 1);
				}
			}
		}
		
		/* Push the pending tasks into active queue */
		synchronized (activeTasks) {
			// Locks in the same order, active then pending, as onPostExecute, so the two paths
			// can't deadlock.
			synchronized (pendingTasks) {
				while (activeTasks.size() < MAX_ACTIVE && pendingTasks.size() > 0) {
					activeTasks.add(pendingTasks.remove(0));
					activeTasks.get(activeTasks.size() - 1).execute("");
				}
			}
		}
	}
	
    /**
     * @param url The URL of the image that will be retrieved from the cache.
     * @return The cached bitmap or null if it was not found.
     */
    private Drawable getDrawableFromCache(String url) {
        // First try the hard reference cache
        synchronized (sHardBitmapCache) {
            final Drawable bitmap = sHardBitmapCache.get(url);
            if (bitmap != null) {
                // Bitmap found in hard cache
                // Move element to first position, so that it is removed last
                sHardBitmapCache.remove(url);
                sHardBitmapCache.put(url, bitmap);
                return bitmap;
            }
        }

        // Then try the soft reference cache
        SoftReference<Drawable> bitmapReference = sSoftBitmapCache.get(url);
        if (bitmapReference != null) {
            final Drawable bitmap = bitmapReference.get();
            if (bitmap != null) {
                // Bitmap found in soft cache
                return bitmap;
            } else {
                // Soft reference has been Garbage Collected
                sSoftBitmapCache.remove(url);
            }
        }

        return null;
    }
    
    /**
     * @param imageView Any TextView possibly using bitmap download.
     * @return The bitmap downloading task associated with the TextView or null if there is no such
     *         task.
     */
    private static ImageDownloaderTask getBitmapDownloaderTask(TextView imageView) {
        if (imageView != null) {
            // Index 0 is the left compound drawable, where both the placeholder and the loaded
            // image go.
            Drawable drawable = imageView.getCompoundDrawables()[0];
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }
    
    class ImageDownloaderTask extends AsyncTask<String, Void, Drawable> {
        private String url;
        private final WeakReference<TextView> textViewReference;
        
        public ImageDownloaderTask(TextView textView, String url) {
        	this.url = url;
            textViewReference = new WeakReference<TextView>(textView);            
        }
        
        @Override
        public String toString() {
        	return getClass().getName() + "@" + Integer.toHexString(hashCode()) + ":" + url;
        }

        @Override
        protected Drawable doInBackground(String... params) {
            Drawable drawable = null;

            try {
            	// Any failure leaves the result null, and a null is neither cached nor stops the
            	// queue from moving on.
            	InputStream in = (InputStream) new URL(url).getContent();
            	try {
            		drawable = Drawable.createFromStream(in, "fb_image");
            	} finally {
            		in.close();
            	}
			} catch (Exception e) {
				e.printStackTrace();
			}
            
            return drawable;
        }

        /** A cancelled task gets no onPostExecute; it is finished the same way. */
        @Override
        protected void onCancelled(Drawable drawable) {
            onPostExecute(drawable);
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            if (isCancelled()) {
            	drawable = null;
            }
            
            addDrawableToCache(url, drawable);

            if (textViewReference != null) {
                TextView tv = textViewReference.get();
                ImageDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(tv);
                // Sets the image only if the view still points at this task; a recycled row gets
                // its newer download instead.
                if (this == bitmapDownloaderTask) {
                	setImage(tv, drawable);
                }
            }
            
    		// Frees this task's slot and starts waiting tasks, so the queue advances even when a
    		// download failed or was cancelled.
    		synchronized (activeTasks) {
    			synchronized (pendingTasks) {
    				Log.i(TAG, "done:" + toString());
    				activeTasks.remove(this);
    				while (activeTasks.size() < MAX_ACTIVE && pendingTasks.size() > 0) {
    					activeTasks.add(pendingTasks.remove(0));
    					activeTasks.get(activeTasks.size() - 1).execute("");
    				}
    			}
    		}
        }
    }
    
    /**
     * Adds the drawable to cache.
     * @param url URL of the image.
     * @param drawable Drawable displayed.
     */
    private void addDrawableToCache(String url, Drawable drawable) {
        if (drawable != null) {
            synchronized (sHardBitmapCache) {
                sHardBitmapCache.put(url, drawable);
            }
        }
    }
    
    /**
     * Clears the cache.
     */
    public void clearCache() {
        sHardBitmapCache.clear();
        sSoftBitmapCache.clear();
    }
    
    /**
     * Allow a new delay before the automatic cache clear is done.
     */
    private void resetPurgeTimer() {
        purgeHandler.removeCallbacks(purger);
        purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE);
    }
    
    /**
     * A fake drawable for the loading to display in the TextView.
     */
    static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<ImageDownloaderTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(ImageDownloaderTask bitmapDownloaderTask) {
            super(Color.TRANSPARENT);
            // Fixed bounds give the placeholder the size of the icon space it fills while loading.
            this.setBounds(new Rect(0, 0, 38, 33));
            bitmapDownloaderTaskReference = new WeakReference<ImageDownloaderTask>(bitmapDownloaderTask);
        }

        public ImageDownloaderTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }

}
