/*
 * Drives Datafly end to end through writers built by Datafly.registerWriter, checking files on
 * disk and the writer's buffer and cache after each step. Each test gets its own writer id from a
 * shared counter, because the registry hands back the first writer registered under an id and
 * ignores later settings. Writes reach the buffer off the calling thread, so tests poll with
 * waitFor until an entry is buffered before acting on it. They then force the state they assert
 * with flush, await or a read.
 */
package net.peldevo.datafly;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.peldevo.datafly.api.DataTask;
import net.peldevo.datafly.api.DataWriter;
import net.peldevo.datafly.api.HeapFullBehavior;
import net.peldevo.datafly.api.SizeUnit;
import net.peldevo.datafly.api.WriterSettings;
import net.peldevo.datafly.codec.Codec;
import net.peldevo.datafly.codec.CodecException;
import net.peldevo.datafly.codec.Codecs;
import net.peldevo.datafly.engine.SpillManager;
import net.peldevo.datafly.lifecycle.LifecycleManager;
import net.peldevo.datafly.lifecycle.ShutdownDrainTask;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of ../shared/JOBS.md, through the writers that Datafly.registerWriter builds. */
public class JobsTest {

    /**
     * Records serialize by component in declaration order, as in
     * {"name":"last","pos":{"x":2,"y":3}} for a Home.
     */
    record Pos(int x, int y) {}
    record Home(String name, Pos pos) {}
    /**
     * Mutable with field initializers, so update and computeIfAbsent callbacks can change a loaded
     * instance in place; the expected JSON lists level before log.
     */
    static final class Stats { int level; List<String> log = new ArrayList<>(); }

    /**
     * Static because JUnit makes a new test instance per test, and ids must stay unique across all
     * tests in the JVM.
     */
    private static final AtomicInteger IDS = new AtomicInteger();

    /**
     * A fresh folder per test; every target and spill folder lives under it, so tests never see
     * each other's files.
     */
    @TempDir Path dir;

    /**
     * The 20 ms window lets drains happen soon after a write. Pointing spill at the temp folder
     * keeps spill files out of the default java.io.tmpdir/datafly-<id> location.
     */
    private WriterSettings.Builder settings() {
        return WriterSettings.builder("job-" + IDS.incrementAndGet())
                .coalesceWindow(20, TimeUnit.MILLISECONDS).spillDir(dir.resolve("spill"));
    }

    /**
     * A second call with an id already registered returns the first writer unchanged, so the
     * settings passed here must carry a fresh id.
     */
    private static DataWriter writer(WriterSettings.Builder settings) {
        return Datafly.registerWriter(settings.build());
    }

    /** Polls for up to 10 s; only a stalled job fails it. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 10_000_000_000 ns is 10 s. The condition is checked first, and the deadline assertion
        // runs only while it is still false. Polls are 5 ms apart, so a condition that becomes
        // true just before the deadline still passes.
        for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(5))
            assertTrue(System.nanoTime() < end, "not reached within 10 s");
    }

    private static String text(Path p) throws IOException { return Files.readString(p); }

    @Test
    void modLoadAndSetupInitializesLifecycle() {
        // Setup is posted twice to check that a repeated common-setup event leaves the lifecycle
        // initialized rather than failing.
        new Datafly();
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLCommonSetupEvent());
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLCommonSetupEvent());
        assertTrue(LifecycleManager.isInitialized());
    }

    @Test
    void registryKeepsOneWriterPerId() {
        WriterSettings first = settings().build();
        DataWriter w = Datafly.registerWriter(first);
        // Re-registering the id with cacheSize 9 returns the same object. The next assertion shows
        // the settings are not merged: cache size stays at the default 0.
        assertSame(w, Datafly.registerWriter(WriterSettings.builder(first.getWriterId()).cacheSize(9).build()));
        assertSame(w, Datafly.getWriter(first.getWriterId()));
        assertEquals(0, w.getSettings().getCacheSize());
        assertTrue(Datafly.allWriters().contains(w));
        // An unknown id throws instead of returning null.
        assertThrows(IllegalStateException.class, () -> Datafly.getWriter("never-registered"));
    }

    @Test
    void settingsKeepValuesAndDefaults() {
        // Defaults checked here: heap budget 256L << 20 = 268,435,456 bytes and spill cap 8L << 30
        // bytes. The spill folder is derived from the id under java.io.tmpdir.
        WriterSettings d = WriterSettings.builder("defaults").build();
        assertSame(Codecs.JSON(), d.getCodec());
        assertEquals(50, d.getCoalesceWindowMs());
        assertEquals(0, d.getCacheSize());
        assertEquals(256L << 20, d.getMaxHeapBytes());
        assertEquals(HeapFullBehavior.SYNC, d.getHeapFullBehavior());
        assertTrue(d.isEmergencyCompression());
        assertEquals(0.85, d.getCompressionThreshold());
        assertFalse(d.isSpillEnabled());
        assertEquals(8L << 30, d.getMaxSpillBytes());
        assertEquals(Path.of(System.getProperty("java.io.tmpdir"), "datafly-defaults"), d.getSpillDir());

        // Every option is set away from its default to show each is kept. The units are binary: 2
        // s becomes 2000 ms, 3 MB becomes 3L << 20 = 3,145,728 bytes and 2 KB becomes 2048 bytes.
        WriterSettings s = WriterSettings.builder("kept").codec(Codecs.YAML()).coalesceWindow(2, TimeUnit.SECONDS)
                .cacheSize(8).maxHeapSize(3, SizeUnit.MB).heapFullBehavior(HeapFullBehavior.UNLIMITED)
                .emergencyCompression(false).compressionThreshold(0.5).spillEnabled(true)
                .maxSpillSize(2, SizeUnit.KB).spillDir(dir).build();
        assertSame(Codecs.YAML(), s.getCodec());
        assertEquals(2000, s.getCoalesceWindowMs());
        assertEquals(8, s.getCacheSize());
        assertEquals(3L << 20, s.getMaxHeapBytes());
        assertEquals(HeapFullBehavior.UNLIMITED, s.getHeapFullBehavior());
        assertFalse(s.isEmergencyCompression());
        assertEquals(0.5, s.getCompressionThreshold());
        assertTrue(s.isSpillEnabled());
        assertEquals(2048, s.getMaxSpillBytes());
        assertEquals(dir, s.getSpillDir());

        // A whitespace-only id is rejected by builder() itself, before build is called.
        assertThrows(IllegalArgumentException.class, () -> WriterSettings.builder(" \t"));
    }

    @Test
    void writeCoalescesToOneDiskWriteOfTheLastValue() throws Exception {
        // The 500 ms window keeps the first write buffered long enough for the second to supersede
        // it.
        DataWriter w = writer(settings().coalesceWindow(500, TimeUnit.MILLISECONDS));
        Path p = dir.resolve("a/b/home.json");
        DataTask<Void> first = w.write(p, new Home("first", new Pos(1, 1)));
        // Captures the file text at the moment the first task completes; a separate drain of the
        // first value would show "first" here.
        CompletableFuture<String> onDiskWhenFirstDone = first.toFuture().thenApply(v -> {
            try { return text(p); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
        });
        // Waiting until the first entry is buffered makes the second write replace a buffered
        // entry rather than race the first put.
        waitFor(() -> w.getBuffer().hasEntry(p));
        DataTask<Void> last = w.write(p, new Home("last", new Pos(2, 3)));
        // Reads see the buffered value, so this loop ends once the second write has superseded the
        // first in the buffer.
        waitFor(() -> "last".equals(w.read(p, Home.class).await(5000).name()));
        String expected = "{\"name\":\"last\",\"pos\":{\"x\":2,\"y\":3}}";
        // The superseded task completes only when the drain writes the newest value, so both tasks
        // share a single disk write.
        assertEquals(expected, onDiskWhenFirstDone.get(10, TimeUnit.SECONDS), "one drain wrote the last value");
        last.await(10_000);
        assertEquals(expected, text(p));
        // Only the target remains, so the temporary file used for the atomic replace was moved,
        // not left behind.
        try (Stream<Path> files = Files.list(p.getParent())) {
            assertEquals(List.of(p), files.toList(), "no temporary file is left beside the target");
        }

        // RAW expects a byte[]; a String makes serialization throw ClassCastException, which await
        // rethrows wrapped in a RuntimeException.
        DataWriter raw = writer(settings().codec(Codecs.RAW()));
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> raw.write(dir.resolve("r.bin"), "not bytes").await(5000));
        assertInstanceOf(ClassCastException.class, e.getCause(), "an unchecked failure fails the task");
    }

    @Test
    void readSeesBufferThenCacheThenDiskAndMovesCorruptFilesAside() throws Exception {
        // The one-minute window keeps writes buffered until flush, and cache size 4 enables the
        // read cache.
        DataWriter w = writer(settings().cacheSize(4).coalesceWindow(1, TimeUnit.MINUTES));
        // A missing file reads as null, not as an error.
        assertNull(w.read(dir.resolve("missing.json"), Home.class).await(5000));

        Path pending = dir.resolve("pending.json");
        w.write(pending, new Home("pending", new Pos(1, 2)));
        waitFor(() -> w.getBuffer().hasEntry(pending));
        // Served from the buffer while the file does not exist yet, as the next line checks.
        assertEquals(new Home("pending", new Pos(1, 2)), w.read(pending, Home.class).await(5000));
        assertFalse(Files.exists(pending));
        w.flush();

        // Changes the file behind the writer's back. The read still returns "pending", so the
        // cache filled by the flush is consulted before disk.
        Files.writeString(pending, "{\"name\":\"changed on disk\"}");
        assertEquals("pending", w.read(pending, Home.class).await(5000).name(), "served from the cache");

        Path bad = dir.resolve("bad.json");
        // Malformed JSON fails the read with a CodecException cause. The file is renamed to
        // bad.json.corrupt.<digits>, so the next read finds nothing and returns null.
        Files.writeString(bad, "{\"name\": [unclosed");
        RuntimeException e = assertThrows(RuntimeException.class, () -> w.read(bad, Home.class).await(5000));
        assertInstanceOf(CodecException.class, e.getCause());
        assertFalse(Files.exists(bad));
        try (Stream<Path> files = Files.list(dir)) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().matches("bad\\.json\\.corrupt\\.\\d+")));
        }
        assertNull(w.read(bad, Home.class).await(5000));
    }

    @Test
    void deleteDropsPendingWriteFileAndCacheEntry() throws Exception {
        DataWriter w = writer(settings().cacheSize(4).coalesceWindow(1, TimeUnit.MINUTES));
        Path p = dir.resolve("gone.json");
        Files.writeString(p, "{\"name\":\"old\"}");
        // This read puts the old value into the cache, so delete must clear a cache entry as well
        // as a buffered write and a file.
        assertEquals("old", w.read(p, Home.class).await(5000).name(), "read into the cache");
        DataTask<Void> dropped = w.write(p, new Home("pending", new Pos(0, 0)));
        waitFor(() -> w.getBuffer().hasEntry(p));

        // Delete cancels the buffered write, so its task fails with CancellationException. It also
        // removes the file and the cache entry.
        w.delete(p).await(5000);
        assertThrows(CancellationException.class, () -> dropped.await(5000));
        assertFalse(Files.exists(p));
        assertNull(w.getCache().get(p));
        assertNull(w.read(p, Home.class).await(5000));
        // A flush after delete must not resurrect the cancelled entry.
        w.flush();
        assertFalse(Files.exists(p), "the dropped write is not drained later");
    }

    @Test
    void writeAllWritesEveryEntryAndFailsIfOneFails() throws Exception {
        DataWriter w = writer(settings());
        Map<Path, Object> batch = new LinkedHashMap<>();
        // Entry i holds Pos(i, -i), so entry 1 is expected as {"x":1,"y":-1}.
        for (int i = 0; i < 3; i++) batch.put(dir.resolve("batch/" + i + ".json"), new Pos(i, -i));
        w.writeAll(batch).await(10_000);
        for (int i = 0; i < 3; i++)
            assertEquals("{\"x\":" + i + ",\"y\":" + -i + "}", text(dir.resolve("batch/" + i + ".json")));

        // blocker is a regular file, so blocker/3.json cannot get its folder, and the whole batch
        // task fails even though the other entries could be written.
        Files.writeString(dir.resolve("blocker"), "a file where a folder should be");
        batch.put(dir.resolve("blocker/3.json"), new Pos(3, 3));
        assertThrows(RuntimeException.class, () -> w.writeAll(batch).await(10_000));

        // A non-empty folder named taken.json at the target makes the replace fail; the folder and
        // its child must survive.
        Path kept = Files.createDirectories(dir.resolve("taken.json/kept"));
        assertThrows(RuntimeException.class, () -> w.write(dir.resolve("taken.json"), new Pos(4, 4)).await(10_000));
        assertTrue(Files.isDirectory(kept), "a failed write leaves what stood at its target");
    }

    @Test
    void updateMutatesAndWritesBackAndFailsOnMissingFile() throws Exception {
        DataWriter w = writer(settings());
        Path p = dir.resolve("stats.json");
        Stats start = new Stats();
        start.level = 4;
        w.write(p, start).await(10_000);

        // update loads the stored Stats, runs the mutator and writes it back, returning the
        // mutated object: level 4 becomes 5 and the log gains one line.
        Stats updated = w.update(p, Stats.class, s -> { s.level++; s.log.add("levelled"); }).await(10_000);
        assertEquals(5, updated.level);
        assertEquals("{\"level\":5,\"log\":[\"levelled\"]}", text(p));

        // Updating a missing file fails with an IOException cause and creates no file.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> w.update(dir.resolve("none.json"), Stats.class, s -> s.level++).await(10_000));
        assertInstanceOf(IOException.class, e.getCause());
        assertFalse(Files.exists(dir.resolve("none.json")));
    }

    @Test
    void computeIfAbsentUsesExistingObjectOrFactory() throws Exception {
        DataWriter w = writer(settings());
        Path p = dir.resolve("made.json");
        // With no file, the factory builds a fresh Stats, the mutator adds "made", and the result
        // is saved.
        Stats made = w.computeIfAbsent(p, Stats.class, Stats::new, s -> s.log.add("made")).await(10_000);
        assertEquals(List.of("made"), made.log);
        // Now the file exists, so calling the factory would fail the test; the mutator appends to
        // the list loaded from disk.
        Stats again = w.computeIfAbsent(p, Stats.class, () -> fail("factory called for an existing file"),
                s -> s.log.add("again")).await(10_000);
        assertEquals(List.of("made", "again"), again.log);
        assertEquals("{\"level\":0,\"log\":[\"made\",\"again\"]}", text(p));
    }

    @Test
    void flushWritesEverythingPendingAndWriterKeepsWorking() throws Exception {
        // With a 1 s window, nothing drains on its own before flush.
        DataWriter w = writer(settings().coalesceWindow(1, TimeUnit.SECONDS));
        Path a = dir.resolve("a.json");
        Path b = dir.resolve("b.json");
        DataTask<Void> pendingA = w.write(a, new Pos(1, 1));
        DataTask<Void> pendingB = w.write(b, new Pos(2, 2));
        waitFor(() -> w.getBuffer().hasEntry(a) && w.getBuffer().hasEntry(b));
        w.flush();
        assertEquals("{\"x\":1,\"y\":1}", text(a));
        assertEquals("{\"x\":2,\"y\":2}", text(b));
        // Both tasks are already done when flush returns, so flush finishes pending writes before
        // returning rather than just scheduling them.
        assertTrue(pendingA.isDone() && pendingB.isDone());

        // The writer keeps accepting work after a flush; the update's no-op mutator reads x = 3
        // back from disk.
        w.write(a, new Pos(3, 3)).await(10_000);
        assertEquals("{\"x\":3,\"y\":3}", text(a));
        assertEquals(3, w.update(a, Pos.class, pos -> {}).await(10_000).x());
    }

    @Test
    void taskContinuationsFollowTheServerThreadAndPassFailuresDown() throws Exception {
        DataWriter w = writer(settings());
        Path p = dir.resolve("task.json");
        List<String> seen = new CopyOnWriteArrayList<>();
        MinecraftServer server = new MinecraftServer();
        // Making a server current sends continuations to its thread, named "Server thread" here.
        // isMainThread is true inside the callback but false on the test thread.
        ServerLifecycleHooks.handleServerAboutToStart(server);
        try {
            DataTask<Void> write = w.write(p, new Pos(7, 8));
            write.then(() -> seen.add(Thread.currentThread().getName() + " " + write.isMainThread())).await(10_000);
            assertFalse(write.isMainThread());
        } finally {
            // Once the server is stopped, continuations no longer run on it; the read's callback
            // below records "7 false".
            ServerLifecycleHooks.handleServerStopped(server);
        }
        DataTask<Pos> read = w.read(p, Pos.class);
        read.then(pos -> seen.add(pos.x() + " " + read.isMainThread())).await(10_000);
        // Both continuations ran exactly once, in order, with the thread facts each saw.
        assertEquals(List.of("Server thread true", "7 false"), seen);
        assertTrue(read.isDone());
        assertEquals(new Pos(7, 8), read.toFuture().get());

        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // The update fails on a missing file, so then is skipped and onError receives the
        // IOException exactly once. await still rethrows, and seen keeps its two entries.
        DataTask<Void> chain = w.update(dir.resolve("missing.json"), Pos.class, pos -> {})
                .then(pos -> seen.add("not reached"))
                .onError(errors::add);
        assertThrows(RuntimeException.class, chain::await);
        assertEquals(1, errors.size());
        assertInstanceOf(IOException.class, errors.get(0));
        assertEquals(2, seen.size());

        // A task over a future that never completes times out after 50 ms; await wraps the
        // TimeoutException in a RuntimeException.
        RuntimeException timeout = assertThrows(RuntimeException.class,
                () -> new DataTask<>(new CompletableFuture<>()).await(50));
        assertInstanceOf(java.util.concurrent.TimeoutException.class, timeout.getCause());
    }

    /**
     * Builds a writer per codec and awaits both the write and the read, so the file is on disk
     * when the read runs.
     */
    private <T> T roundTrip(Codec<?> codec, String name, Object value, Class<T> type) {
        DataWriter w = writer(settings().codec(codec));
        Path p = dir.resolve(name);
        w.write(p, value).await(10_000);
        return w.read(p, type).await(10_000);
    }

    @Test
    @SuppressWarnings("unchecked")
    void everyCodecWritesItsFormatAndReadsItBack() throws Exception {
        Home home = new Home("base", new Pos(5, -2));
        assertEquals(home, roundTrip(Codecs.JSON(), "h.json", home, Home.class));
        assertEquals(home, roundTrip(Codecs.JSON_PRETTY(), "pretty.json", home, Home.class));
        // JSON_PRETTY indents by two spaces per level.
        assertTrue(text(dir.resolve("pretty.json")).contains("\n  \"pos\": {\n    \"x\": 5"));

        // TOML writes the nested record as a [pos] table.
        assertEquals(home, roundTrip(Codecs.TOML(), "h.toml", home, Home.class));
        assertTrue(text(dir.resolve("h.toml")).contains("[pos]"));
        // Read back into a Map, the integers arrive as doubles 5.0 and -2.0, so an exact Map
        // comparison needs those values.
        Map<String, Object> table = roundTrip(Codecs.TOML(), "m.toml", home, Map.class);
        assertEquals(Map.of("x", 5.0, "y", -2.0), table.get("pos"));

        Map<String, Object> yaml = Map.of("a", 1, "b", List.of("x", "y"), "c", Map.of("d", true));
        assertEquals(yaml, roundTrip(Codecs.YAML(), "m.yml", yaml, Map.class));
        // YAML writes lists in block style, one "- " item per line.
        assertTrue(text(dir.resolve("m.yml")).contains("b:\n- x\n- y\n"));

        CompoundTag pos = new CompoundTag();
        pos.putInt("x", 5);
        pos.putInt("y", -2);
        CompoundTag tag = new CompoundTag();
        tag.putString("name", "base");
        tag.put("pos", pos);
        assertEquals(tag, roundTrip(Codecs.NBT(), "h.dat", tag, CompoundTag.class));
        assertEquals(10, Files.readAllBytes(dir.resolve("h.dat"))[0]);

        byte[] raw = {0, 1, 2, (byte) 0xFF};
        // RAW passes bytes through unchanged, including 0xFF.
        assertArrayEquals(raw, roundTrip(Codecs.RAW(), "r.bin", raw, byte[].class));
        assertArrayEquals(raw, Files.readAllBytes(dir.resolve("r.bin")));
    }

    @Test
    void heapPressureCompressesHeldEntriesAndWritesThemPlain() throws Exception {
        // The budget is 1000 bytes with threshold 0.5, so compression starts at 500 bytes used.
        // Each value serializes to 602 bytes: 600 characters plus two quotes.
        DataWriter w = writer(settings().coalesceWindow(1, TimeUnit.MINUTES)
                .maxHeapSize(1000, SizeUnit.BYTES).compressionThreshold(0.5));
        String big = "x".repeat(600);
        Path plain = dir.resolve("plain.json");
        Path packed = dir.resolve("packed.json");
        w.write(plain, big);
        waitFor(() -> w.getBuffer().hasEntry(plain));
        w.write(packed, big);
        waitFor(() -> w.getBuffer().hasEntry(packed));

        // The first entry is stored plain. After it, 602 bytes are used, which is at least 500, so
        // the second is compressed and total use stays under 1000.
        assertFalse(w.getBuffer().getForRead(plain).compressed);
        assertTrue(w.getBuffer().getForRead(packed).compressed);
        assertTrue(w.getBuffer().heapUsed() < 1000);
        // Reads decompress transparently, and the flushed file holds plain JSON with the heap back
        // at 0.
        assertEquals(big, w.read(packed, String.class).await(5000));
        w.flush();
        assertEquals("\"" + big + "\"", text(packed));
        assertEquals(0, w.getBuffer().heapUsed());
    }

    @Test
    void spillPastHeapBudgetUntilTheSpillCap() throws Exception {
        Path spill = dir.resolve("spill");
        // Heap 100 bytes, spill cap 200. The 82-byte "a" value fits in heap. The 82-byte "b" value
        // would take heap use to 164, so it spills. The 302-byte "c" value is over the spill cap
        // and stays in heap, which UNLIMITED allows.
        DataWriter w = writer(settings().coalesceWindow(1, TimeUnit.MINUTES).emergencyCompression(false)
                .heapFullBehavior(HeapFullBehavior.UNLIMITED).maxHeapSize(100, SizeUnit.BYTES)
                .spillEnabled(true).maxSpillSize(200, SizeUnit.BYTES));
        Path inHeap = dir.resolve("heap.json");
        Path spilled = dir.resolve("spilled.json");
        Path overCap = dir.resolve("overcap.json");
        w.write(inHeap, "a".repeat(80));
        waitFor(() -> w.getBuffer().hasEntry(inHeap));
        w.write(spilled, "b".repeat(80));
        waitFor(() -> w.getBuffer().hasEntry(spilled));
        w.write(overCap, "c".repeat(300));
        waitFor(() -> w.getBuffer().hasEntry(overCap));

        assertNull(w.getBuffer().getForRead(inHeap).spillPath);
        assertTrue(Files.exists(w.getBuffer().getForRead(spilled).spillPath));
        assertNull(w.getBuffer().getForRead(overCap).spillPath, "past the spill cap it stays in heap");
        assertEquals("b".repeat(80), w.read(spilled, String.class).await(5000));

        w.flush();
        assertEquals("\"" + "b".repeat(80) + "\"", text(spilled));
        assertEquals("\"" + "c".repeat(300) + "\"", text(overCap));
        // After flush every spilled entry has reached its target and the spill folder is empty.
        try (Stream<Path> files = Files.list(spill)) {
            assertEquals(0, files.count());
        }
    }

    @Test
    void spillLeftoversAreWrittenWhenTheWriterIsBuilt() throws Exception {
        Path spill = dir.resolve("crashed-spill");
        // Writes spill files as an earlier run would have left them, without any writer.
        SpillManager earlierRun = new SpillManager(spill, 0);
        earlierRun.spill(dir.resolve("saved/one.json"), "{\"x\":1}".getBytes(StandardCharsets.UTF_8));
        earlierRun.spill(dir.resolve("saved/two.json"), "{\"x\":2}".getBytes(StandardCharsets.UTF_8));

        // Building the writer alone writes the leftovers to their targets and empties the spill
        // folder.
        writer(settings().spillDir(spill));
        assertEquals("{\"x\":1}", text(dir.resolve("saved/one.json")));
        assertEquals("{\"x\":2}", text(dir.resolve("saved/two.json")));
        try (Stream<Path> files = Files.list(spill)) {
            assertEquals(0, files.count());
        }
    }

    @Test
    void shutdownDrainWritesPendingAndClearsCaches() throws Exception {
        DataWriter w = writer(settings().cacheSize(4).coalesceWindow(1, TimeUnit.MINUTES));
        Path cached = dir.resolve("cached.json");
        w.write(cached, new Pos(1, 1));
        waitFor(() -> w.getBuffer().hasEntry(cached));
        w.flush();
        // The cache fills after the flush, so it is polled for.
        waitFor(() -> w.getCache().get(cached) != null);
        Path pending = dir.resolve("pending.json");
        DataTask<Void> task = w.write(pending, new Pos(4, 2));
        waitFor(() -> w.getBuffer().hasEntry(pending));

        // Runs the shutdown task directly. It must write pending entries, complete their tasks and
        // clear the cache of each registered writer.
        new ShutdownDrainTask().run();
        assertEquals("{\"x\":4,\"y\":2}", text(pending));
        assertTrue(task.isDone());
        assertNull(w.getCache().get(cached));
    }
}
