package net.peldevo.datafly.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.peldevo.datafly.codec.Codec;
import net.peldevo.datafly.codec.CodecException;
import net.peldevo.datafly.engine.EmergencyCompressor;
import net.peldevo.datafly.engine.IOScheduler;
import net.peldevo.datafly.engine.KeyLock;
import net.peldevo.datafly.engine.ReadCache;
import net.peldevo.datafly.engine.WriteBuffer;
import net.peldevo.datafly.engine.WriteCoalescer;
import net.peldevo.datafly.util.DataflyLogger;

/**
 * Per-writer front end. Writes pass through serialize, then buffer, then coalesce, then disk.
 * Reads check the pending buffer, then the cache, then disk. Every operation runs on IOScheduler
 * and takes the per-path KeyLock.
 */
public final class DataWriter {

    private final WriterSettings     settings;
    private final WriteBuffer        buffer;
    private final WriteCoalescer     coalescer;
    private final ReadCache          cache;
    private final KeyLock            keyLock;
    private final EmergencyCompressor compressor;
    private final DataflyLogger      logger;

    public DataWriter(WriterSettings settings, WriteBuffer buffer,
                      WriteCoalescer coalescer, ReadCache cache,
                      KeyLock keyLock, EmergencyCompressor compressor) {
        this.settings   = settings;
        this.buffer     = buffer;
        this.coalescer  = coalescer;
        this.cache      = cache;
        this.keyLock    = keyLock;
        this.compressor = compressor;
        this.logger     = new DataflyLogger(settings.getWriterId());
    }

    // ── Write ─────────────────────────────────────────────────────────────────

    /**
     * Serializes {@code value} and writes it asynchronously to {@code path}.
     * The write is buffered in RAM and flushed to disk after the coalesce window.
     *
     * @return a {@link DataTask} — call {@code .onError()} to handle failures or {@code .await()} to block
     */
    @SuppressWarnings("unchecked")
    public DataTask<Void> write(Path path, Object value) {
        CompletableFuture<Void> diskFuture = new CompletableFuture<>();

        IOScheduler.submitVoid(() -> {
            try {
                Codec<Object> codec = (Codec<Object>) settings.getCodec();
                // Serialization happens before the lock is taken, so slow codecs do not block
                // other operations on the same path.
                byte[] serialized = codec.serialize(value);

                keyLock.lockWrite(path);
                try {
                    CompletableFuture<Void> entryFuture = buffer.put(path, serialized);
                    // The cache is updated only after the buffered entry completes successfully,
                    // so a failed write never leaves unpersisted bytes in the cache.
                    entryFuture.whenComplete((r, ex) -> {
                        if (ex != null) {
                            diskFuture.completeExceptionally(ex);
                        } else {
                            if (cache != null) cache.put(path, serialized, false);
                            diskFuture.complete(null);
                        }
                    });
                } finally {
                    keyLock.unlockWrite(path);
                }

                // Scheduled outside the lock. Repeated writes to the same path within the coalesce
                // window re-arm one drain rather than producing several.
                coalescer.schedule(path, () -> buffer.scheduleDrain(path));

            } catch (Exception e) {
                diskFuture.completeExceptionally(e);
            }
        });

        return new DataTask<>(diskFuture);
    }

    // ── Read ──────────────────────────────────────────────────────────────────

    /**
     * Reads and deserializes the file at {@code path} asynchronously.
     * Checks buffer → cache → disk in that order.
     *
     * @return a {@link DataTask} — call {@code .await()} to block, or {@code .then()} to chain
     */
    public <T> DataTask<T> read(Path path, Class<T> type) {
        CompletableFuture<T> resultFuture = new CompletableFuture<>();

        IOScheduler.submitVoid(() -> {
            keyLock.lockRead(path);
            try {
                T result = readObject(path, type);
                resultFuture.complete(result);
            } catch (Exception e) {
                resultFuture.completeExceptionally(e);
            } finally {
                keyLock.unlockRead(path);
            }
        });

        return new DataTask<>(resultFuture);
    }

    // ── Delete ────────────────────────────────────────────────────────────────

    /**
     * Cancels any buffered write for {@code path} and deletes the file from disk.
     *
     * @return a {@link DataTask} completing when the file is removed
     */
    public DataTask<Void> delete(Path path) {
        CompletableFuture<Void> future = new CompletableFuture<>();

        IOScheduler.submitVoid(() -> {
            // The pending coalesced drain is cancelled first, so it cannot fire after the file is
            // deleted and recreate it.
            coalescer.cancel(path);

            keyLock.lockWrite(path);
            try {
                WriteBuffer.BufferEntry dropped = buffer.cancelEntry(path);
                // The dropped bytes never reach disk, so every task waiting on them ends cancelled.
                if (dropped != null) dropped.pendingFutures.forEach(f -> f.cancel(false));
                Files.deleteIfExists(path);
                // The cache is invalidated under the write lock, so a concurrent read cannot
                // repopulate it from the file that was just deleted.
                if (cache != null) cache.invalidate(path);
                future.complete(null);
            } catch (IOException e) {
                future.completeExceptionally(e);
            } finally {
                keyLock.unlockWrite(path);
            }
        });

        return new DataTask<>(future);
    }

    // ── Batch ─────────────────────────────────────────────────────────────────

    /**
     * Writes all entries in {@code entries} asynchronously.
     *
     * @return a {@link DataTask} completing when all write futures have completed
     */
    public DataTask<Void> writeAll(Map<Path, Object> entries) {
        // Each entry is submitted as an independent write. There is no atomicity across entries,
        // and the combined task fails if any single write fails.
        @SuppressWarnings("unchecked")
        CompletableFuture<?>[] futures = entries.entrySet().stream()
                .map(e -> write(e.getKey(), e.getValue()).toFuture())
                .toArray(CompletableFuture[]::new);
        return new DataTask<>(CompletableFuture.allOf(futures));
    }

    // ── Update ────────────────────────────────────────────────────────────────

    /**
     * Reads the file at {@code path}, passes the deserialized object to
     * {@code mutator} for modification, then writes the result back.
     * The write lock for {@code path} is held while {@code mutator} runs.
     *
     * @return a {@link DataTask} containing the modified object
     */
    @SuppressWarnings("unchecked")
    public <T> DataTask<T> update(Path path, Class<T> type,
                                   ThrowingConsumer<T> mutator) {
        CompletableFuture<T> resultFuture = new CompletableFuture<>();

        IOScheduler.submitVoid(() -> {
            Codec<Object> codec = (Codec<Object>) settings.getCodec();

            // The whole read-modify-write runs under one write lock, so concurrent updates to the
            // same path do not lose changes.
            keyLock.lockWrite(path);
            try {
                T obj = readObject(path, type);
                // A missing file is treated as an error here. Use computeIfAbsent to create the
                // object instead.
                if (obj == null)
                    throw new IOException("File does not exist: " + path);

                // The mutator runs on an I/O thread while holding the write lock. Long or blocking
                // mutators stall every other operation on this path.
                mutator.accept(obj);

                byte[] serialized = codec.serialize(obj);
                CompletableFuture<Void> entryFuture = buffer.put(path, serialized);
                entryFuture.whenComplete((r, ex) -> {
                    if (ex != null) {
                        resultFuture.completeExceptionally(ex);
                    } else {
                        if (cache != null) cache.put(path, serialized, false);
                        resultFuture.complete(obj);
                    }
                });

                coalescer.schedule(path, () -> buffer.scheduleDrain(path));

            } catch (Exception e) {
                resultFuture.completeExceptionally(e);
            } finally {
                keyLock.unlockWrite(path);
            }
        });

        return new DataTask<>(resultFuture);
    }

    // ── Compute if absent ─────────────────────────────────────────────────────

    /**
     * If the file at {@code path} exists, reads it and applies {@code mutator}.
     * If it does not exist, creates a new object via {@code factory},
     * applies {@code mutator}, and writes the result.
     *
     * @return a {@link DataTask} containing the existing or newly created object
     */
    @SuppressWarnings("unchecked")
    public <T> DataTask<T> computeIfAbsent(Path path,
                                            Class<T> type,
                                            Supplier<T> factory,
                                            ThrowingConsumer<T> mutator) {
        CompletableFuture<T> resultFuture = new CompletableFuture<>();

        IOScheduler.submitVoid(() -> {
            Codec<Object> codec = (Codec<Object>) settings.getCodec();

            keyLock.lockWrite(path);
            try {
                T existing = readObject(path, type);
                // The factory is called only when nothing exists in the buffer, the cache or on
                // disk. The mutator runs in both cases, and the result is always written back.
                T obj      = (existing != null) ? existing : factory.get();

                mutator.accept(obj);

                byte[] serialized = codec.serialize(obj);
                CompletableFuture<Void> entryFuture = buffer.put(path, serialized);
                entryFuture.whenComplete((r, ex) -> {
                    if (ex != null) {
                        resultFuture.completeExceptionally(ex);
                    } else {
                        if (cache != null) cache.put(path, serialized, false);
                        resultFuture.complete(obj);
                    }
                });

                coalescer.schedule(path, () -> buffer.scheduleDrain(path));

            } catch (Exception e) {
                resultFuture.completeExceptionally(e);
            } finally {
                keyLock.unlockWrite(path);
            }
        });

        return new DataTask<>(resultFuture);
    }

    // ── Flush ─────────────────────────────────────────────────────────────────

    /**
     * Immediately flushes all buffered writes to disk, bypassing coalesce windows.
     * Also called on shutdown. Call manually for critical saves
     * before the coalesce window fires.
     */
    public void flush() {
        // The coalescer is flushed before the buffer, so pending drains are pushed into the buffer
        // before the buffer writes everything out.
        coalescer.forceFlushAll();
        buffer.forceFlushAll();
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    public WriterSettings      getSettings()   { return settings; }
    public WriteBuffer         getBuffer()     { return buffer; }
    public WriteCoalescer      getCoalescer()  { return coalescer; }
    public ReadCache           getCache()      { return cache; }

    // ── Internal ──────────────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private <T> T readObject(Path path, Class<T> type) throws Exception {
        Codec<T> codec = (Codec<T>) settings.getCodec();

        // 1. Pending buffer write
        WriteBuffer.BufferEntry pending = buffer.getForRead(path);
        if (pending != null) {
            byte[] raw = pending.spillPath != null ? null : pending.data;
            boolean compressed = pending.compressed;
            // If the spill file was removed by a concurrent drain, this throws and fails the read.
            // It does not fall through to the cache or disk.
            if (pending.spillPath != null) raw = Files.readAllBytes(pending.spillPath);
            if (raw != null) {
                if (compressed) raw = compressor.decompress(raw);
                return codec.deserialize(raw, type);
            }
        }

        // 2. Read cache
        if (cache != null) {
            byte[] cached = cache.get(path);
            if (cached != null) {
                // Cached bytes may be stored compressed, and are decompressed before decoding.
                byte[] raw = cache.isCompressed(path) ? compressor.decompress(cached) : cached;
                return codec.deserialize(raw, type);
            }
        }

        // 3. Disk
        if (!Files.exists(path)) return null;

        byte[] raw = Files.readAllBytes(path);
        T result;
        try {
            result = codec.deserialize(raw, type);
        } catch (CodecException e) {
            // Keeps the unreadable file under a timestamped name, for example
            // "a.json.corrupt.1700000000000". A later read then sees no file, instead of failing
            // forever on the same bytes.
            Path corruptPath = path.resolveSibling(
                    path.getFileName() + ".corrupt." + System.currentTimeMillis());
            try {
                Files.move(path, corruptPath, StandardCopyOption.REPLACE_EXISTING);
                logger.error("Corrupt file detected at '{}', renamed to '{}'", path, corruptPath);
            } catch (IOException moveFailed) {
                logger.error("Corrupt file detected at '{}', could not rename it: {}", path, moveFailed.getMessage());
            }
            throw e;
        }

        // Only bytes that decoded successfully are cached, and they are stored uncompressed.
        if (cache != null) cache.put(path, raw, false);
        return result;
    }
}
