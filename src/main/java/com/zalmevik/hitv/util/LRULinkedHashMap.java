/*
 * A map bounded to maxCapacity entries. Access ordering moves each read or written key to the end,
 * and removeEldestEntry drops the front entry once the size exceeds the limit. With capacity 2,
 * putting A and B, reading A, then putting C removes B.
 */
package com.zalmevik.hitv.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LRULinkedHashMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private static final float DEFAULT_LOAD_FACTOR = 0.75f;

	private final Lock lock = new ReentrantLock();

	private final int maxCapacity;

	public LRULinkedHashMap(int maxCapacity) {
		super(maxCapacity, DEFAULT_LOAD_FACTOR, true);
		this.maxCapacity = maxCapacity;
	}

	@Override
	public V get(Object key) {
		// Reads are locked too, because in access order a get relinks the entry and so changes the
		// map's structure.
		try {
			lock.lock();
			return super.get(key);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public V put(K key, V value) {
		try {
			lock.lock();
			return super.put(key, value);
		} finally {
			lock.unlock();
		}
	}

	@Override
   	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
   	    return size() > maxCapacity;
   	}

}
