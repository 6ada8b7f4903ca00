package net.peldevo.datafly.engine;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.peldevo.datafly.api.WriterSettings;

/**
 * Per-writer cooldown coalescer. Collects write intents and holds them
 * for the configured coalesce window, resetting the timer on each new
 * intent for the same path. When the window closes without new intents,
 * the action fires.
 */
public final class WriteCoalescer {

    private final long windowMs;

    private static final class PendingFlush {
        final ScheduledFuture<?> future;
        final Runnable action;
        PendingFlush(ScheduledFuture<?> future, Runnable action) {
            this.future = future; this.action = action;
        }
    }

    private final ScheduledExecutorService scheduler;

    private final ConcurrentHashMap<Path, PendingFlush> pending =
        new ConcurrentHashMap<>();

    /**
     * Constructs a WriteCoalescer.
     *
     * @param settings the writer's configuration
     */
    public WriteCoalescer(WriterSettings settings) {
        this.windowMs = settings.getCoalesceWindowMs();
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r,
                "datafly-coalescer-" + settings.getWriterId());
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Schedules or reschedules a flush for the given path.
     * The action is called once the cooldown window expires with no
     * new intents for this path.
     *
     * @param path        the resolved target path
     * @param drainAction called when the cooldown expires
     */
    public void schedule(Path path, Runnable drainAction) {
        pending.compute(path, (k, existing) -> {
            if (existing != null) {
                // cancel(false) lets a flush that is already running finish; only a flush that has
                // not started is dropped, which resets the window.
                existing.future.cancel(false);
            }
            Runnable wrapped = () -> {
                // Removes its own mapping before running the action, so a schedule call made during
                // the drain starts a new window that stays tracked.
                pending.computeIfPresent(path, (key, flush) -> flush.action == drainAction ? null : flush);
                drainAction.run();
            };
            ScheduledFuture<?> future = scheduler.schedule(
                wrapped, windowMs, TimeUnit.MILLISECONDS);
            // The raw action is stored, unwrapped, so forceFlushAll can run it directly after
            // clearing the map itself.
            return new PendingFlush(future, drainAction);
        });
    }

    /**
     * Cancels any pending flush for the given path.
     *
     * @param path the path to cancel
     */
    public void cancel(Path path) {
        PendingFlush flush = pending.remove(path);
        if (flush != null) {
            flush.future.cancel(false);
        }
    }

    /** Runs all pending flushes that have not started yet immediately. Used at shutdown. */
    public void forceFlushAll() {
        // Snapshot then clear, so timers that fire later find no mapping, and intents added after
        // this point are not run here.
        Map<Path, PendingFlush> snapshot = new HashMap<>(pending);
        pending.clear();
        for (PendingFlush flush : snapshot.values()) {
            // Runs the action only if the cancel succeeded, so no flush runs twice; flushes
            // already started are left to finish on the scheduler.
            boolean cancelled = flush.future.cancel(false);
            if (cancelled) {
                flush.action.run();
            }
        }
    }

    /** Flushes pending work and shuts down the internal scheduler. */
    public void shutdown() {
        forceFlushAll();
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            scheduler.shutdownNow();
        }
    }
}
