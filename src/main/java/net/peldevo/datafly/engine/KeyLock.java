package net.peldevo.datafly.engine;

import java.nio.file.Path;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Stripe-based read-write lock for a given file path.
 * Provides path-level concurrency control to prevent
 * simultaneous writes to the same file from multiple writer threads.
 */
public final class KeyLock {

	/**
	 * Distinct paths can share a stripe, so unrelated files may block each other; a fixed count
	 * bounds memory regardless of how many paths exist.
	 */
	private static final int STRIPES = 32;
	private final ReadWriteLock[] locks;

	public KeyLock() {
		this.locks = new ReadWriteLock[STRIPES];
		for (int i = 0; i < STRIPES; i++) {
			locks[i] = new ReentrantReadWriteLock();
		}
	}

	/**
	 * Resolves the read-write lock for the given file path.
	 *
	 * @param path the path to locate the stripe for
	 * @return the {@link ReadWriteLock} corresponding to the path stripe
	 */
	private ReadWriteLock lockFor(Path path) {
		// Taking the remainder before abs keeps the index within 0..31 even for Integer.MIN_VALUE
		// hash codes.
		int idx = Math.abs(path.hashCode() % STRIPES);
		return locks[idx];
	}

	/**
	 * Acquires a read lock for the given file path.
	 *
	 * @param path the file path whose lock to acquire
	 */
	public void lockRead(Path path) {
		// Equal paths must hash equally, so callers should pass paths in a consistent normalized
		// form or they may get different stripes.
		lockFor(path).readLock().lock();
	}

	/**
	 * Releases a read lock for the given file path.
	 *
	 * @param path the file path whose lock to release
	 */
	public void unlockRead(Path path) {
		lockFor(path).readLock().unlock();
	}

	/**
	 * Acquires a write lock for the given file path.
	 *
	 * @param path the file path whose lock to acquire
	 */
	public void lockWrite(Path path) {
		lockFor(path).writeLock().lock();
	}

	/**
	 * Releases a write lock for the given file path.
	 *
	 * @param path the file path whose lock to release
	 */
	public void unlockWrite(Path path) {
		// The calling thread must hold the write lock on the same stripe, or
		// ReentrantReadWriteLock throws IllegalMonitorStateException.
		lockFor(path).writeLock().unlock();
	}
}
