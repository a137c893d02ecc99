/*
 * Serves as a FileFilter during a directory listing: it accepts every non-null file while summing
 * their lengths and indexing them by last-modified time in a TreeMap, which iterates oldest first.
 */
package com.zalmevik.hitv.cache;

import com.zalmevik.hitv.logging.HiLog;

import java.io.File;
import java.io.FileFilter;
import java.util.TreeMap;

/**
 * 统计缓存图片的总大小，并按最后修改时间记录文件
 */
public class ImageCacheFilter implements FileFilter {

	private TreeMap<Long, File> tm;

	private long imageCacheSize;

	public ImageCacheFilter() {
		HiLog.i("****!!!!!!Create TreeMap!!!");
		tm = new TreeMap<Long, File>();
	}

	@Override
	public boolean accept(File pathname) {
		boolean isAccept = false;
		
		if (pathname != null) {
			HiLog.i("-------"+pathname.getName()+"       length:"+pathname.length());
			imageCacheSize += pathname.length();
			// Files with the same timestamp share a key, so only the last one stays in the map,
			// though every length is still added to the total.
			tm.put(pathname.lastModified(), pathname);
			isAccept = true;
		}
		return isAccept;
	}

	public void cleanTreeMap() {
		tm.clear();
		tm = null;
	}

	public long getImageCacheSize() {
		return imageCacheSize;
	}
	public TreeMap<Long, File> getTm() {
		return tm;
	}

	public void setImageCacheSize(long imageCacheSize) {
		this.imageCacheSize = imageCacheSize;
	}

	public void setTm(TreeMap<Long, File> tm) {
		this.tm = tm;
	}

}
