/*
 * Loads images into ImageViews off the calling thread, with a disk cache in front of a
 * caller-supplied loader. setBitmap tags the view with the key and queues a BitmapWorker on a
 * fixed-size thread pool. The worker checks the tag and reads a fresh cached file; otherwise it
 * fetches through the BitmapLoader, stores the bytes and decodes them. onPostExecute runs on the
 * thread that called setBitmap. It shows the bitmap only if the view still carries the same key,
 * so a reused view never shows an image meant for an earlier key.
 */
package com.pelvatix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BitmapManager {
	
	private ThreadPoolExecutor executor;
	private LinkedBlockingQueue<Runnable> taskqueue = new LinkedBlockingQueue<Runnable>();
	private FileCache filecache;
	private static final int THREAD_KEEP_ALIVE = 5000;
	private long cacheDurationMillis;
	private static BitmapManager bitmapManager;
	
	/**
	 * Makes a new instance when none exists or the old pool was shut down; threadPriority takes
	 * effect only when a new instance is made.
	 */
	public static synchronized BitmapManager getInstance(Context context, int threadPriority) {
		if(bitmapManager ==null || bitmapManager.executor ==null || bitmapManager.executor!=null && bitmapManager.executor.isShutdown()){
			bitmapManager = new BitmapManager(context,threadPriority);
		}
		return bitmapManager;
	}
	
    public BitmapManager(Context context) {
    	// Defaults are three threads, a cache lifetime of 24*60*60*1000 = 86,400,000 ms (one day),
    	// and minimum-priority threads.
    	this(context,3,24*60*60*1000L,new BitmapManagerThreadFactory(Thread.MIN_PRIORITY) );
    }
    
    public BitmapManager(Context context,int threadPriority) {
    	this(context,3,24*60*60*1000L,new BitmapManagerThreadFactory(threadPriority) );
    }
    
    public BitmapManager(Context context,int maxThreads,long cacheDurationMillis) {
    	this(context,maxThreads,cacheDurationMillis,new BitmapManagerThreadFactory(Thread.MIN_PRIORITY) );
    }
    
    public BitmapManager(Context context,int maxThreads,long cacheDurationMillis,ThreadFactory threadfactory) {
    	// Core and maximum size are equal and the queue is unbounded, so at most maxThreads images
    	// load at once and later requests wait in order.
    	this.executor = new ThreadPoolExecutor(maxThreads,maxThreads,THREAD_KEEP_ALIVE,
    			TimeUnit.MILLISECONDS,taskqueue,threadfactory);
    	this.filecache = new FileCache(context.getApplicationContext());
    	this.cacheDurationMillis = cacheDurationMillis;
    	
    	// allowCoreThreadTimeOut exists from API 9. With it, idle threads end after
    	// THREAD_KEEP_ALIVE (5000 ms); on older versions the core threads stay alive.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
    		this.executor.allowCoreThreadTimeOut(true);
    	}
    }
    
	public void setBitmap(ImageView view, BitmapLoader bitmapLoader, String key) {
		setBitmap(view, bitmapLoader, key,getAnimFadeIn());
	}
	
	public void setBitmap(ImageView view, BitmapLoader bitmapLoader, String key,Animation loadAnimation) {
		setBitmap(view,bitmapLoader,key,loadAnimation,-1,-1);
	}
	
	public void setBitmap(ImageView view, BitmapLoader bitmapLoader, String key,
			Animation loadAnimation, int width, int height) {
		// The tag is set before queueing, so a worker started for an earlier key sees the change
		// and skips or discards its result.
		view.setTag(key);
		// After shutdownNow no worker is queued, but the tag still changes, so an in-flight worker
		// for the old key drops its image.
		if (!executor.isShutdown()) {
			BitmapWorker worker = new BitmapWorker(view,bitmapLoader,key,loadAnimation,width,height);
			worker.execute(executor);
		}
	}
	
	class BitmapWorker extends AsyncWorker {
		
		private String key;
		private Animation loadAnimation;
		/**
		 * Weak, so a queued job does not keep a discarded view and its context in memory.
		 */
		private WeakReference<ImageView> viewref;
		private BitmapLoader bitmapLoader;
		/**
		 * Volatile because it is written on a pool thread and read in onPostExecute on the handler
		 * thread.
		 */
		private volatile Bitmap bitmap;
		private int width;
		private int height;
		
		public BitmapWorker(ImageView imageView, BitmapLoader bitmapLoader, String key,
				Animation loadAnimation, int width, int height) {
			this.loadAnimation = loadAnimation;
			this.viewref = new WeakReference<ImageView>(imageView);
			this.key = key;
			this.bitmapLoader = bitmapLoader;
			this.width = width;
			this.height = height;
		}
		
		@Override
		public boolean equals(Object o) {
			BitmapWorker x = (BitmapWorker) o;
			return this.key.equals(x.key);
		}
		
		protected void doInBackground() throws Exception {
			ImageView imageView = this.viewref.get();
			if (imageView!=null) {
				String key = (String) imageView.getTag();
				// Checks the view's current tag before any I/O, so a view rebound to another key
				// costs no download.
				if (this.key.equals(key)) { 
					if (!tryFileCache(key)) {
						InputStream stream = this.bitmapLoader.load(key);
						if (stream!=null) {
							// The stream goes into the file cache first and the bitmap is decoded
							// from that file, so a later request within the cache lifetime skips
							// the loader.
							String path = filecache.put(key,stream);
							stream.close();
							bitmap = decodeBitmap(path);
						}
					}
				}
			}
		}

		private boolean tryFileCache(String key) {
			boolean loaded = false;
			File file = filecache.getFilePath(key);
			// A file is fresh when modified within cacheDurationMillis; with the one-day default,
			// a file written 25 hours ago is fetched again.
			long timeago = System.currentTimeMillis() - cacheDurationMillis;
			if (file.exists() && file.lastModified()>=timeago) {
				// A decode failure is swallowed and reported as a miss, so the loader is tried
				// instead.
				try {
					bitmap = decodeBitmap(file.getAbsolutePath());
					// Images served from the cache appear without the fade-in animation.
					loadAnimation = null;
					loaded = true;
				} catch (Exception ex) {
					
				}
				
			}
			return loaded;
		}

		private Bitmap decodeBitmap(String path) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			// -1 in either dimension means decode at full size. Otherwise a bounds-only pass reads
			// the image size for calculateInSampleSize before the real decode.
			if (width !=-1 && height !=-1) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				// Calculate inSampleSize
				options.inSampleSize = calculateInSampleSize(options, width, height);
				// Decode bitmap with inSampleSize set
				options.inJustDecodeBounds = false;
			}
			return BitmapFactory.decodeFile(path, options);
		}

		@Override
		public void onPostExecute() {
			// Bitmaps narrower than 2 pixels are never shown.
			if (bitmap!=null && bitmap.getWidth() >=2) {
				ImageView imageView = viewref.get();
				// If the view was collected or retagged meanwhile, the bitmap is recycled at once
				// to free its memory.
				if (imageView == null) {
					bitmap.recycle();
					bitmap = null;
				} else {
					String newkey = (String) imageView.getTag();
					if (!key.equals(newkey)) {
						bitmap.recycle();
						bitmap = null;
					} else {
						// Subclasses override onSetImageBitmap to change how the image is applied.
						onSetImageBitmap(imageView,bitmap);
						bitmap = null;
						if (loadAnimation!=null) {
							imageView.setAnimation(loadAnimation);
							loadAnimation.start();
						}
						onPostLoad(bitmap,viewref,key,loadAnimation);
					}
				}
			};
		}
		
	}

	/**
	 * Interrupts running workers and drops queued ones; the next getInstance call then builds a
	 * fresh manager.
	 */
	public synchronized void shutdownNow() {
		this.executor.shutdownNow();
	}
	
	public void onSetImageBitmap(ImageView imageView, Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
	}
	
	public void onPostLoad(Bitmap bitmap, WeakReference<ImageView> viewref, String key,
			Animation loadAnimation) {}
	
	/**
	 * Each call returns a new 300 ms fade from transparent to opaque, because an Animation keeps
	 * its own running state.
	 */
	static Animation getAnimFadeIn() {
		AlphaAnimation anim = new AlphaAnimation(0.0f,1.0f);
		anim.setDuration(300L);
		return anim;
	}
	
	static class BitmapManagerThreadFactory implements ThreadFactory {

		private int priority;
		public BitmapManagerThreadFactory(int priority) {
			this.priority = priority;
		}
		
		/**
		 * Gives every pool thread the fixed priority; the default constructors use
		 * Thread.MIN_PRIORITY.
		 */
		public Thread newThread(Runnable runnable) {
			 Thread thread = new Thread(runnable);
			 thread.setPriority(priority);
			 return thread;
		}
		
	}

	/**
	 * Reads outWidth and outHeight, so it must follow a bounds-only decode. It returns 1 when the
	 * image fits; otherwise it returns the shorter side divided by its requested size, rounded.
	 * For 2000x1000 with 500x500 requested, 1000/500 gives 2.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}
		return inSampleSize;
	}
	
}
