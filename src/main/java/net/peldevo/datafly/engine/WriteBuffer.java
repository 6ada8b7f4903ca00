package net.peldevo.datafly.engine;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import net.peldevo.datafly.api.HeapFullBehavior;
import net.peldevo.datafly.api.WriterSettings;
import net.peldevo.datafly.util.DataflyLogger;

/**
 * The in-memory write buffer. Holds serialized bytes per writer per path.
 * Manages emergency compression, spill-to-disk, and heap-full behavior.
 * Schedules drain requests to the drain queue when triggered by the coalescer.
 */
public final class WriteBuffer {

    private final WriterSettings      settings;
    private final EmergencyCompressor compressor;
    private final SpillManager        spillManager;
    private final DataflyLogger         logger;

    /** A single entry in the write buffer. */
    public static final class BufferEntry {
        /** Serialized bytes, possibly compressed if emergency active. */
        public volatile byte[]        data;
        /** Whether data was emergency-compressed. */
        public volatile boolean       compressed;
        /** Non-null when data was spilled to disk. */
        public volatile Path          spillPath;
        /** Wall clock time of first put call to this entry. */
        public final Instant          submittedAt;
        /** All futures waiting on this entry to complete. */
        public final List<CompletableFuture<Void>> pendingFutures = new ArrayList<>();

        BufferEntry(byte[] data, boolean compressed, Instant submittedAt) {
            this.data        = data;
            this.compressed  = compressed;
            this.submittedAt = submittedAt;
        }
    }

    /**
     * A task placed on the drain queue meaning "flush this path".
     * The drain thread reads the entry at flush time, so it always
     * writes the latest state for this path.
     */
    public static final class DrainTask {
        public final Path targetPath;

        DrainTask(Path targetPath) { this.targetPath = targetPath; }
    }

    /**
     * Sum of in-heap entry bytes; spilled entries add nothing, and compressed entries count their
     * compressed length.
     */
    private final AtomicLong heapUsed = new AtomicLong(0);

    /**
     * One entry per target path, so repeated puts to a path overwrite the pending bytes and
     * collect every caller's future on that entry.
     */
    private final ConcurrentHashMap<Path, BufferEntry> entries =
        new ConcurrentHashMap<>();

    private final ReentrantLock heapLock      = new ReentrantLock();
    /**
     * Pool threads blocked in put wait here; signalled whenever heap bytes are released.
     */
    private final Condition     heapFreed     = heapLock.newCondition();

    /** The drain queue — feeds into the single drain thread. */
    private final LinkedBlockingQueue<DrainTask> drainQueue =
        new LinkedBlockingQueue<>();

    /** The single drain thread. */
    private final Thread drainThread;

    /**
     * Constructs a WriteBuffer.
     *
     * @param settings     the writer configuration
     * @param compressor   the emergency compressor
     * @param spillManager the spill manager
     */
    public WriteBuffer(WriterSettings      settings,
                        EmergencyCompressor compressor,
                        SpillManager        spillManager) {
        this.settings     = settings;
        this.compressor   = compressor;
        this.spillManager = spillManager;
        this.logger       = new DataflyLogger(settings.getWriterId());

        // Daemon thread, so it never keeps the JVM alive; buffered data is only flushed at exit
        // through forceFlushAll.
        this.drainThread  = new Thread(this::drainLoop,
            "datafly-drain-" + settings.getWriterId());
        drainThread.setDaemon(true);
        drainThread.start();
    }

    /**
     * Puts serialized bytes into the buffer for the given path.
     * Blocks the calling pool thread if heap is full and behavior is SYNC.
     *
     * @param path       the resolved target path
     * @param serialized the serialized payload bytes
     * @return a future that completes when this entry is persisted
     */
    public CompletableFuture<Void> put(Path path, byte[] serialized) {

        // 1. Check emergency compression
        boolean shouldCompress = compressor.shouldCompress(
            settings, heapUsed.get());

        byte[] data;
        if (shouldCompress) {
            data = compressor.compress(serialized);
            logger.info("Emergency compression active for writer '{}', "
                + "heap at {} bytes",
                settings.getWriterId(), heapUsed.get());
        } else {
            data = serialized;
        }

        // Sizes are taken after compression; for example a 10,000-byte payload compressed to 2,000
        // bytes needs only 2,000 bytes of headroom.
        long entrySize = data.length;
        long max       = settings.getMaxHeapBytes();

        // 2. Handle heap full behavior
        if (settings.getHeapFullBehavior() == HeapFullBehavior.SYNC
                && max > 0) {
            heapLock.lock();
            try {
                // The check and the later add are not atomic, so several waiting threads can all
                // pass and together exceed max. A payload larger than max itself waits only until the
                // heap is empty, as no drain can free more.
                while (heapUsed.get() > 0 && heapUsed.get() + entrySize > max) {
                    // Timed wait so the heap check is repeated even
                    // if no signal arrives
                    long waitStart = System.currentTimeMillis();
                    try {
                        heapFreed.await(200, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // An interrupted caller stops waiting and proceeds, keeping the entry in
                        // heap even if over the limit.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    long waited = System.currentTimeMillis() - waitStart;
                    if (waited >= 200) {
                        logger.debug("Pool thread parked waiting for heap "
                            + "headroom for writer '{}'",
                            settings.getWriterId());
                    }
                }
            } finally {
                heapLock.unlock();
            }
        }

        // 3. Create future and attempt to fit in buffer
        CompletableFuture<Void> future = new CompletableFuture<>();

        Path spillPath = null;

        // Heap is checked again here, so a SYNC put that returned from waiting by interrupt can
        // still spill when over the limit.
        if (settings.isSpillEnabled() && max > 0
                && heapUsed.get() + entrySize > max) {
            try {
                spillPath = spillManager.spill(path, data);
            } catch (IOException e) {
                logger.warn("Spill failed for writer '{}', keeping in heap: {}",
                    settings.getWriterId(), e.getMessage());
            }
        }

        // The compute lambda below reads only effectively final locals.
        final Path    finalSpillPath = spillPath;
        final boolean finalSpilled   = finalSpillPath != null;

        // compute runs atomically per path, so replacing the old entry's bytes and adding the new
        // future cannot interleave with another put or a drain of the same path.
        entries.compute(path, (k, existing) -> {
            if (existing != null) {
                // The superseded payload is dropped: its spill file is deleted or its heap bytes
                // subtracted before the new bytes are counted.
                if (existing.spillPath != null) {
                    spillManager.cleanup(existing.spillPath);
                } else if (existing.data != null) {
                    heapUsed.addAndGet(-existing.data.length);
                }

                // submittedAt is left as is, so it keeps the time of the first put since the last
                // drain.
                existing.data      = finalSpilled ? null : data;
                existing.compressed = shouldCompress;
                existing.spillPath = finalSpillPath;
                existing.pendingFutures.add(future);
                if (!finalSpilled) {
                    heapUsed.addAndGet(entrySize);
                }
                return existing;
            } else {
                BufferEntry entry = new BufferEntry(
                    finalSpilled ? null : data,
                    shouldCompress,
                    Instant.now());
                entry.spillPath = finalSpillPath;
                entry.pendingFutures.add(future);
                if (!finalSpilled) {
                    heapUsed.addAndGet(entrySize);
                }
                return entry;
            }
        });

        return future;
    }

    /**
     * Removes a buffer entry for a path (delete or supersede case).
     * Releases any spill file and frees heap. Does not complete futures
     * — the caller is responsible for that.
     *
     * @param path the path to remove
     * @return the removed entry, or null if none was buffered
     */
    public BufferEntry cancelEntry(Path path) {
        BufferEntry entry = entries.remove(path);
        if (entry == null) return null;

        if (entry.spillPath != null) {
            spillManager.cleanup(entry.spillPath);
        } else if (entry.data != null) {
            heapUsed.addAndGet(-entry.data.length);
            signalHeapFreed();
        }
        return entry;
    }

    /**
     * Puts a drain task on the queue for the given path.
     * Called by the coalescer when it is ready to flush.
     *
     * @param path the resolved target path to flush
     */
    public void scheduleDrain(Path path) {
        drainQueue.offer(new DrainTask(path));
    }

    /**
     * Returns the buffer entry for a path if one exists — used to serve
     * read-through requests before disk is updated.
     */
    public BufferEntry getForRead(Path path) {
        return entries.get(path);
    }

    private void drainLoop() {
        // Runs for the buffer's lifetime; an interrupt ends it after draining entries never
        // scheduled.
        while (true) {
            try {
                DrainTask task = drainQueue.take();
                drainEntry(task.targetPath);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        drainAll();
    }

    // Removes a single buffer entry and writes it to disk.
    // On success: frees heap, signals blocked threads, completes futures.
    // On write failure: frees heap, completes futures exceptionally.
    private synchronized void drainEntry(Path path) {
        // Removing first means a put arriving during the write creates a fresh entry and a fresh
        // drain, instead of attaching its future to bytes already being written.
        BufferEntry entry = entries.remove(path);
        if (entry == null) return;

        // Spilled entries were never counted in heapUsed, so they free 0.
        long freed = entry.data != null ? entry.data.length : 0;

        // Read bytes — either from heap or recover from spill
        byte[] raw;
        if (entry.spillPath != null) {
            try {
                raw = spillManager.recover(entry.spillPath);
                // The spill file is deleted as soon as it is read, before the disk write; if that
                // write fails, the data is gone.
                spillManager.cleanup(entry.spillPath);
            } catch (IOException e) {
                logger.error("Failed to recover spill for path '{}': {}",
                    path, e.getMessage());
                // Recovery failure returns before any heap adjustment; spilled entries hold no
                // heap bytes anyway.
                completeExceptionally(entry, e);
                return;
            }
        } else {
            raw = entry.data;
        }

        // Decompress if emergency compression was active
        if (entry.compressed && raw != null) {
            // Compressed bytes were stored, so they must be restored before writing; the heap size
            // freed is still the compressed length.
            raw = compressor.decompress(raw);
        }

        if (raw == null) {
            completeExceptionally(entry,
                new IOException("No data for path: " + path));
            return;
        }

        // Write to disk
        try {
            AtomicFileWriter.write(path, raw);
            heapUsed.addAndGet(-freed);
            signalHeapFreed();
            completeAll(entry);
        } catch (IOException e) {
            // The write is atomic, so whatever stood at the path is still whole and stays there.
            logger.error("Failed to write '{}': {}", path, e.getMessage());

            heapUsed.addAndGet(-freed);
            signalHeapFreed();
            completeExceptionally(entry, e);
        }
    }

    private synchronized void drainAll() {
        // Iterates a concurrent key view; drainEntry removes each key, and keys already removed
        // are skipped through the null check.
        for (Path path : entries.keySet()) {
            drainEntry(path);
        }
    }

    private void completeAll(BufferEntry entry) {
        for (CompletableFuture<Void> f : entry.pendingFutures) {
            f.complete(null);
        }
    }

    private void completeExceptionally(BufferEntry entry, Throwable t) {
        for (CompletableFuture<Void> f : entry.pendingFutures) {
            f.completeExceptionally(t);
        }
    }

    private void signalHeapFreed() {
        heapLock.lock();
        try {
            heapFreed.signalAll();
        } finally {
            heapLock.unlock();
        }
    }

    /** Flushes all buffered entries synchronously. Used by flush and at shutdown. */
    public void forceFlushAll() {
        // The drain thread keeps running for later writes. drainAll shares drainEntry's monitor,
        // so it first waits for an entry the drain thread is writing, and each entry is written
        // once.
        drainAll();
    }

    public long heapUsed() { return heapUsed.get(); }

    /** Returns true if this path currently has an active buffer entry. */
    public boolean hasEntry(Path path) {
        return entries.containsKey(path);
    }

    /** Returns the in-heap byte size of each active buffer entry, 0 if spilled. */
    public Map<Path, Long> pendingEntrySizes() {
        Map<Path, Long> result = new HashMap<>();
        for (Map.Entry<Path, BufferEntry> e : entries.entrySet()) {
            long size = e.getValue().data != null
                ? e.getValue().data.length : 0;
            result.put(e.getKey(), size);
        }
        return result;
    }
}
