package net.peldevo.datafly.engine;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import net.peldevo.datafly.util.DataflyLogger;

/**
 * Async I/O scheduler backed by a work-stealing {@link ForkJoinPool}.
 */
public final class IOScheduler {

	private static final DataflyLogger LOGGER = new DataflyLogger("scheduler");

	// Work-stealing pool sized to half the available processors, at least 2
	private static final ForkJoinPool POOL = new ForkJoinPool(
		Math.max(2, Runtime.getRuntime().availableProcessors() / 2),
		ForkJoinPool.defaultForkJoinWorkerThreadFactory,
		(thread, ex) -> LOGGER.error("Uncaught exception on pool thread '{}': {}", thread.getName(), ex.getMessage()),
		true // asyncMode — FIFO scheduling of submitted tasks
	);

	private IOScheduler() {}

	/**
	 * Submits a blocking {@link Callable} to the underlying {@link ForkJoinPool}
	 * and returns a {@link CompletableFuture} for the result.
	 *
	 * @param task checked-exception-capable callable to execute on the pool
	 * @param <T>  return type of the callable
	 * @return a future that completes with the task result
	 */
	public static <T> CompletableFuture<T> submit(Callable<T> task) {
		// Checked exceptions are wrapped in CompletionException so the future completes
		// exceptionally with the original cause.
		return CompletableFuture.supplyAsync(() -> {
			try {
				return task.call();
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		}, POOL);
	}

	/**
	 * Submits a void {@link Runnable} to the {@link ForkJoinPool}.
	 *
	 * @param task the task to execute on the pool
	 * @return a future that completes when the task finishes
	 */
	public static CompletableFuture<Void> submitVoid(Runnable task) {
		return CompletableFuture.runAsync(task, POOL);
	}

	/**
	 * Returns the backing {@link ForkJoinPool}.
	 *
	 * @return the scheduler pool
	 */
	public static ForkJoinPool pool() {
		return POOL;
	}

	/**
	 * Blocks until the pool is quiescent or the timeout elapses.
	 *
	 * @param timeoutMs maximum milliseconds to wait
	 */
	public static void awaitQuiescence(long timeoutMs) {
		// Returns after the timeout even if tasks are still running; no result reports which case
		// happened.
		POOL.awaitQuiescence(timeoutMs, TimeUnit.MILLISECONDS);
	}
}
