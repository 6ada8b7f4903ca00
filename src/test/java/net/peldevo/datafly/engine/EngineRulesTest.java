/*
 * Builds the buffer, coalescer, cache, lock, compressor and spill manager by hand, outside any
 * registry, so each test can order calls exactly and inspect sizes, files and thread states
 * between them. It reuses JobsTest.waitFor for the 10 s polling.
 */
package net.peldevo.datafly.engine;

import static net.peldevo.datafly.JobsTest.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.peldevo.datafly.api.SizeUnit;
import net.peldevo.datafly.api.WriterSettings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the jobs, where a fault would break one. */
class EngineRulesTest {

    @TempDir Path dir;

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    /**
     * Emergency compression is off so heap use equals raw byte lengths; spill goes under the temp
     * folder with cap 0.
     */
    private WriteBuffer buffer(WriterSettings.Builder settings) {
        return new WriteBuffer(settings.emergencyCompression(false).build(), new EmergencyCompressor(),
                new SpillManager(dir.resolve("spill"), 0));
    }

    @Test
    void bufferSupersedesEntriesAndAccountsHeap() throws Exception {
        WriteBuffer buffer = buffer(WriterSettings.builder("rules-supersede"));
        Path p = dir.resolve("p.txt");
        Path q = dir.resolve("q.txt");
        // The second put for p replaces the first. Pending sizes are 6 ("second") and 1, so the
        // heap shows 7, not 11 + 6 + 1.
        CompletableFuture<Void> first = buffer.put(p, bytes("first value"));
        CompletableFuture<Void> second = buffer.put(p, bytes("second"));
        buffer.put(q, bytes("q"));
        assertEquals(Map.of(p, 6L, q, 1L), buffer.pendingEntrySizes());
        assertEquals(7, buffer.heapUsed());

        // Cancelling q frees its one byte and q is never written.
        buffer.cancelEntry(q);
        assertEquals(6, buffer.heapUsed());
        // Draining p completes both futures normally, the superseded one included, and writes only
        // "second".
        buffer.scheduleDrain(p);
        second.get(10, TimeUnit.SECONDS);
        assertTrue(first.isDone() && !first.isCompletedExceptionally());
        assertEquals("second", Files.readString(p));
        assertEquals(0, buffer.heapUsed());
        assertFalse(buffer.hasEntry(p) || Files.exists(q));
    }

    @Test
    void syncPutWaitsUntilADrainFreesRoom() throws Exception {
        // With a 10-byte budget, the first 8 bytes fit, but a second 8 would make 16. The putter
        // therefore waits, in a timed wait.
        WriteBuffer buffer = buffer(WriterSettings.builder("rules-sync").maxHeapSize(10, SizeUnit.BYTES));
        Path a = dir.resolve("a.txt");
        Path b = dir.resolve("b.txt");
        buffer.put(a, bytes("12345678"));
        Thread putter = new Thread(() -> buffer.put(b, bytes("abcdefgh")));
        putter.start();
        waitFor(() -> putter.getState() == Thread.State.TIMED_WAITING);
        assertFalse(buffer.hasEntry(b));

        // The drain frees 8 bytes, so the waiting put proceeds and heap use ends at 8.
        buffer.scheduleDrain(a);
        putter.join(10_000);
        assertTrue(buffer.hasEntry(b));
        assertEquals("12345678", Files.readString(a));
        assertEquals(8, buffer.heapUsed());

        // "more than ten bytes" is 19 bytes, more than the whole budget, so no drain could make
        // room. With spill enabled, the put must not wait and the entry goes to disk.
        WriteBuffer spilling = buffer(WriterSettings.builder("rules-sync-oversized").maxHeapSize(10, SizeUnit.BYTES)
                .spillEnabled(true));
        Path big = dir.resolve("big.txt");
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> spilling.put(big, bytes("more than ten bytes")));
        assertNotNull(spilling.getForRead(big).spillPath, "a payload past the whole budget spills");
    }

    @Test
    void coalescerRunsOnlyTheLatestActionOnceAndNotCancelledOnes() {
        // The one-minute window means nothing runs by itself; only forceFlushAll runs actions.
        WriteCoalescer coalescer = new WriteCoalescer(
                WriterSettings.builder("rules-coalescer").coalesceWindow(1, TimeUnit.MINUTES).build());
        List<String> ran = new CopyOnWriteArrayList<>();
        coalescer.schedule(dir.resolve("p"), () -> ran.add("first"));
        // Rescheduling p replaces "first", and cancel removes q. The second forceFlushAll finds
        // nothing left, so "re-armed" runs once.
        coalescer.schedule(dir.resolve("p"), () -> ran.add("re-armed"));
        coalescer.schedule(dir.resolve("q"), () -> ran.add("cancelled"));
        coalescer.cancel(dir.resolve("q"));
        coalescer.forceFlushAll();
        coalescer.forceFlushAll();
        assertEquals(List.of("re-armed"), ran);
    }

    @Test
    void readCacheEvictsLeastRecentlyUsed() {
        // Capacity 2: reading a makes b least recently used, so putting c evicts b. The compressed
        // flag is kept per entry.
        ReadCache cache = new ReadCache(2);
        Path a = dir.resolve("a");
        Path b = dir.resolve("b");
        Path c = dir.resolve("c");
        cache.put(a, new byte[] {1}, false);
        cache.put(b, new byte[] {2}, false);
        cache.get(a);
        cache.put(c, new byte[] {3}, true);
        assertNull(cache.get(b));
        assertArrayEquals(new byte[] {1}, cache.get(a));
        assertTrue(cache.isCompressed(c));
    }

    @Test
    void keyLockHoldsReadersOfAPathBehindItsWriter() throws Exception {
        KeyLock lock = new KeyLock();
        AtomicBoolean read = new AtomicBoolean();
        // A fresh dir.resolve call is used each time, so the lock matches paths by equality, not
        // identity. The reader shows WAITING, an untimed wait, until unlockWrite.
        lock.lockWrite(dir.resolve("x"));
        Thread reader = new Thread(() -> {
            lock.lockRead(dir.resolve("x"));
            read.set(true);
            lock.unlockRead(dir.resolve("x"));
        });
        reader.start();
        waitFor(() -> reader.getState() == Thread.State.WAITING);
        assertFalse(read.get());
        lock.unlockWrite(dir.resolve("x"));
        reader.join(10_000);
        assertTrue(read.get());
    }

    @Test
    void compressorThresholdsAndGzipRoundTrip() {
        EmergencyCompressor compressor = new EmergencyCompressor();
        // 0.8 × 1000 = 800, so 799 bytes used stays plain and 800 compresses.
        WriterSettings s = WriterSettings.builder("rules-compress").maxHeapSize(1000, SizeUnit.BYTES)
                .compressionThreshold(0.8).build();
        assertFalse(compressor.shouldCompress(s, 799));
        assertTrue(compressor.shouldCompress(s, 800));
        // Disabled compression never triggers, even at 1L << 40 bytes, and a zero budget does not
        // trigger at 0 used.
        assertFalse(compressor.shouldCompress(WriterSettings.builder("off").emergencyCompression(false).build(), 1L << 40));
        assertFalse(compressor.shouldCompress(WriterSettings.builder("zero").maxHeapSize(0, SizeUnit.BYTES).build(), 0));

        // 600 bytes of repeated "abc" shrink under gzip. Decompressing bytes that are not gzip
        // throws an unchecked exception.
        byte[] raw = bytes("abc".repeat(200));
        byte[] packed = compressor.compress(raw);
        assertTrue(packed.length < raw.length);
        assertArrayEquals(raw, compressor.decompress(packed));
        assertThrows(RuntimeException.class, () -> compressor.decompress(raw));
    }

    @Test
    void spillCountsAgainstItsCapAndDrainSkipsOrphans() throws Exception {
        Path spillDir = dir.resolve("spill");
        // Cap 10: after a 6-byte spill, a further 5 would make 11, so that spill throws. The meta
        // file holds the target's absolute path.
        SpillManager spill = new SpillManager(spillDir, 10);
        Path target = dir.resolve("target.txt");
        Path file = spill.spill(target, bytes("123456"));
        assertEquals(6, spill.getSpillBytes());
        assertEquals(target.toAbsolutePath().toString(), Files.readString(spillDir.resolve("spool-000001.meta")));
        assertThrows(IOException.class, () -> spill.spill(target, bytes("12345")));
        // cleanup removes the data and meta files and returns the byte count to 0.
        spill.cleanup(file);
        assertEquals(0, spill.getSpillBytes());
        try (var files = Files.list(spillDir)) {
            assertEquals(0, files.count());
        }

        // A meta file with no data file is an orphan: the drain deletes it without writing the
        // target. notes.txt lacks the spool naming, so it is left alone.
        Files.writeString(spillDir.resolve("spool-000009.meta"), target.toString());
        Files.writeString(spillDir.resolve("notes.txt"), "not a spill file");
        Files.writeString(dir.resolve("blocker"), "a file where a folder should be");
        // Numbering continues at 000002 after cleanup. blocker is a file, so this write fails
        // during the drain and both spill files are kept.
        Path unwritable = spill.spill(dir.resolve("blocker/t.txt"), bytes("kept"));
        spill.drainLeftovers();
        assertTrue(Files.exists(unwritable) && Files.exists(spillDir.resolve("spool-000002.meta")),
                "a leftover whose write failed is kept");
        assertFalse(Files.exists(spillDir.resolve("spool-000009.meta")) || Files.exists(target));
        assertTrue(Files.exists(spillDir.resolve("notes.txt")));
    }

    @Test
    void sizeUnitsConvertInLongArithmetic() {
        assertEquals(7, SizeUnit.BYTES.toBytes(7));
        // 5 × 1024³ = 5,368,709,120, beyond int range, so the conversion must use long arithmetic.
        assertEquals(5L * 1024 * 1024 * 1024, SizeUnit.GB.toBytes(5));
    }
}
