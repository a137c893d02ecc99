/*
 * Keeps decoded bitmaps in memory keyed by their URL, holding each one through a soft reference so
 * the garbage collector can reclaim it under memory pressure. getInstance creates one shared
 * instance, and entries live in an LRULinkedHashMap created with the chosen capacity. When a
 * bitmap is collected, its reference is enqueued on referenceQueue. cleanCache drains that queue
 * before each insert and on clearCache to drop the stale map entries.
 */
package com.zalmevik.hitv.cache;

import android.graphics.Bitmap;

import com.zalmevik.hitv.logging.HiLog;
import com.zalmevik.hitv.util.LRULinkedHashMap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * 图片缓存控制器
 * 
 */
public class ImageCache {
	/**
	 * 内存中保存的图片个数
	 */
	private int maxCapacity = 50;
	private static ImageCache cache = null;

	/**
	 * 图片缓存的容器
	 */
	private LRULinkedHashMap<String, ImageRef> imageRefs;

	/**
	 * 垃圾回收存放器
	 */
	private ReferenceQueue<Bitmap> referenceQueue;

	private ImageCache(int maxCapacity) {
		this.maxCapacity = maxCapacity;
		imageRefs = new LRULinkedHashMap<String, ImageRef>(this.maxCapacity);
		referenceQueue = new ReferenceQueue<Bitmap>();
	}

	/**
	 * 清除缓存的队列
	 */
	private void cleanCache() {
		try{
			ImageRef ref = null;
			while ((ref = (ImageRef) referenceQueue.poll()) != null) {
				// The entry is removed only when the map still holds this exact reference; if the
				// URL was cached again with a newer ImageRef, the newer entry is kept.
				if (imageRefs.get(ref._key) == ref) {
					imageRefs.remove(ref._key);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			HiLog.e("error on cleaning referenceQueue");
		}
		
	}

	/**
	 * 获取缓存对象
	 * 
	 * @return 图片缓存对象
	 */
	public static ImageCache getInstance(int capacity) {
		// The capacity only matters on the first call, and later calls return the existing cache
		// whatever value they pass.
		if (cache == null) {
			synchronized (ImageCache.class) {
				if (cache == null) {
					cache = new ImageCache(capacity);
				}
			}
		}
		return cache;
	}

	/**
	 * Carries its URL so that a reference pulled from the queue can find its own map entry.
	 */
	private class ImageRef extends SoftReference<Bitmap> {
		private String _key = "";

		public ImageRef(String key, Bitmap bitmap,
				ReferenceQueue<Bitmap> referenceQueue) {
			super(bitmap, referenceQueue);
			this._key = key;
		}
	}

	
	public void addDownloadingTask(String str) {
		
	}

	/**
	 * 加入缓存
	 * 
	 * @param bitmap
	 * @param url
	 */
	public void cacheImage(Bitmap bitmap, String url) {
		// Null or empty URLs and null bitmaps are ignored, and caching the same URL again replaces
		// the earlier entry.
		if (url != null && !url.equals("") && bitmap !=null) {
			cleanCache();
			ImageRef ref = new ImageRef(url, bitmap, referenceQueue);
			HiLog.i("prepare to cache:"+url+":size:"+imageRefs.size());
			imageRefs.put(url, ref);
			HiLog.i("after to cache size:"+imageRefs.size());
		}
	}

	/**
	 * 清除缓存中图片
	 */
	public void clearCache() {
		cleanCache();
		imageRefs.clear();
		System.gc();
		System.runFinalization();
	}
	
	public boolean validateTask(String url) {
		return false;
	}

	/**
	 * 从缓存中获取图片
	 * 
	 * @param url
	 * @return
	 */
	public Bitmap getImage(String url) {
		Bitmap bitmap = null;
		if (url != null && !url.equals("")) {
			HiLog.i("image url is____"+url);
			ImageRef temp = imageRefs.get(url);
			ImageRef ref = temp;
			if (ref != null) {
				// get() returns null once the collector has cleared the bitmap, and the dead entry
				// is then removed from the map.
				bitmap = ref.get();
				if(bitmap != null)
				{
					HiLog.i("image is not null "+url);
				}
				else
				{
					imageRefs.remove(url);
					HiLog.i("image is null "+url);
				}
				
			}
			HiLog.i("the data to return is "+bitmap );
			HiLog.i("current data count is "+imageRefs.size() );
			
		}
		return bitmap;
	}

	public void removeDownloadingTask(String url) {
		
	}

}
