/*
 * Sets up the mod so that common setup starts the lifecycle manager, and keeps a process-wide
 * registry of data writers keyed by writer id. A writer is assembled from its settings on first
 * registration: compressor, spill manager, write buffer, coalescer, optional read cache and key
 * lock are built and handed to the writer. Shutdown flushes every registered writer and then
 * empties the registry.
 */
package net.peldevo.datafly;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import net.peldevo.datafly.api.DataWriter;
import net.peldevo.datafly.api.WriterSettings;
import net.peldevo.datafly.engine.EmergencyCompressor;
import net.peldevo.datafly.engine.KeyLock;
import net.peldevo.datafly.engine.ReadCache;
import net.peldevo.datafly.engine.SpillManager;
import net.peldevo.datafly.engine.WriteBuffer;
import net.peldevo.datafly.engine.WriteCoalescer;
import net.peldevo.datafly.lifecycle.LifecycleManager;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("datafly")
public final class Datafly {

    public static final String MODID = "datafly";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    /**
     * Concurrent because writers may be registered and looked up from several threads; keyed by
     * WriterSettings.getWriterId().
     */
    private static final ConcurrentHashMap<String, DataWriter> writers = new ConcurrentHashMap<>();

    public Datafly() {
        FMLJavaModLoadingContext.get()
                .getModEventBus()
                .addListener(this::onCommonSetup);
    }

    private void onCommonSetup(final FMLCommonSetupEvent event) {
        LifecycleManager.initialize();
        LOGGER.info("Datafly I/O scheduler initialized");
    }

    // ── Public API ────────────────────────────────────────────────────────────

    public static DataWriter registerWriter(WriterSettings settings) {
        // A second registration with an id already present returns the existing writer and ignores
        // the new settings; buildWriter runs once per stored id.
        return writers.computeIfAbsent(settings.getWriterId(), id -> buildWriter(settings));
    }

    public static DataWriter getWriter(String writerId) {
        DataWriter w = writers.get(writerId);
        // Unknown ids fail fast instead of returning null.
        if (w == null) throw new IllegalStateException("No writer registered with id: " + writerId);
        return w;
    }

    public static Collection<DataWriter> allWriters() {
        // Live view of the map, so later registrations and the clear in shutdown show through it.
        return writers.values();
    }

    // ── Shutdown (framework-internal) ─────────────────────────────────────────

    static void shutdown() {
        for (DataWriter w : writers.values()) {
            w.flush();
        }
        // After clearing, getWriter throws for every id until it is registered again.
        writers.clear();
    }

    // ── Writer factory ────────────────────────────────────────────────────────

    private static DataWriter buildWriter(WriterSettings s) {
        EmergencyCompressor compressor = new EmergencyCompressor();
        SpillManager spillManager = new SpillManager(s.getSpillDir(), s.getMaxSpillBytes());
        // Called before the buffer receives the spill manager, so it runs before any write of this
        // writer reaches it.
        spillManager.drainLeftovers();

        WriteBuffer buffer = new WriteBuffer(s, compressor, spillManager);
        WriteCoalescer coalescer = new WriteCoalescer(s);
        // A cache size of 0 or below yields no cache; DataWriter checks the cache for null on
        // every path.
        ReadCache cache = s.getCacheSize() > 0 ? new ReadCache(s.getCacheSize()) : null;
        KeyLock keyLock = new KeyLock();

        return new DataWriter(s, buffer, coalescer, cache, keyLock, compressor);
    }
}
