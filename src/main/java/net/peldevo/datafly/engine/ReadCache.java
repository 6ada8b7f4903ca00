package net.peldevo.datafly.engine;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Bounded read-time cache with O(1) LRU eviction.
 * Stores bytes keyed by path and supports concurrent invalidation.
 */
public final class ReadCache {

	private static final class Entry {
		final byte[] data;
		/**
		 * Records whether data holds GZIP output so readers know to decompress it.
		 */
		final boolean compressed;

		Entry(byte[] data, boolean compressed) {
			this.data = data;
			this.compressed = compressed;
		}
	}

	private final int maxSize;
	private final LinkedHashMap<Path, Entry> map;
	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Constructs an LRU read cache with the specified size.
	 *
	 * @param maxSize the maximum number of entries in the cache
	 */
	public ReadCache(int maxSize) {
		this.maxSize = maxSize;
		// The initial capacity equals maxSize; eviction relies on removeEldestEntry, not on
		// capacity.
		this.map = new LinkedHashMap<>(maxSize, 0.75f, true /* access-order => LRU */) {
			@Override protected boolean removeEldestEntry(Map.Entry<Path, ReadCache.Entry> eldest) {
				// Runs after each insert and drops the least recently used entry once the count
				// goes over maxSize; a maxSize of 0 or less keeps nothing.
				return size() > ReadCache.this.maxSize;
			}
		};
	}

	/**
	 * Retrieves raw data from the cache, if present.
	 *
	 * @param path the cache key
	 * @return the raw data bytes, or {@code null} if not found
	 */
	public byte[] get(Path path) {
		// access-order lookups reorder the map, so they need exclusive access
		lock.writeLock().lock();
		try {
			Entry e = map.get(path);
			// The stored array itself is returned, so callers must not modify it.
			return e != null ? e.data : null;
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns whether the cached entry for the given path is compressed.
	 *
	 * @param path the cache key
	 * @return {@code true} if present and compressed, {@code false} otherwise
	 */
	public boolean isCompressed(Path path) {
		// A write lock is needed here too, since this lookup also reorders the access-ordered map.
		lock.writeLock().lock();
		try {
			Entry e = map.get(path);
			return e != null && e.compressed;
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Inserts or replaces an entry in the cache.
	 *
	 * @param path       the cache key
	 * @param data       the bytes to store
	 * @param compressed whether the stored data is compressed
	 */
	public void put(Path path, byte[] data, boolean compressed) {
		lock.writeLock().lock();
		try {
			// A replaced entry moves to most recently used.
			map.put(path, new Entry(data, compressed));
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Removes an entry from the cache.
	 *
	 * @param path the cache key to remove
	 */
	public void invalidate(Path path) {
		lock.writeLock().lock();
		try {
			map.remove(path);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Clears all entries from the cache.
	 */
	public void clear() {
		lock.writeLock().lock();
		try {
			map.clear();
		} finally {
			lock.writeLock().unlock();
		}
	}
}
