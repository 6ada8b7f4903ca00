package net.peldevo.datafly.lifecycle;

import java.nio.file.Path;
import java.util.Map;

import net.peldevo.datafly.Datafly;
import net.peldevo.datafly.api.DataWriter;
import net.peldevo.datafly.engine.IOScheduler;
import net.peldevo.datafly.util.DataflyLogger;

/**
 * Executed by the JVM shutdown hook. Drains all write coalescers,
 * flushes all write buffers to disk, awaits pool quiescence,
 * logs any pending writes that could not be flushed within the timeout,
 * and clears the writers' caches.
 */
public final class ShutdownDrainTask implements Runnable {

    private static final DataflyLogger LOGGER =
        new DataflyLogger("shutdown");

    @Override
    public void run() {
        LOGGER.info("Datafly shutdown initiated — flushing all writers");

        // Step 1 — Drain all write coalescers (fires any pending timers)
        for (DataWriter writer : Datafly.allWriters()) {
            // Errors are caught per writer so one failing writer does not stop flushing the
            // others.
            try {
                writer.getCoalescer().forceFlushAll();
            } catch (Exception e) {
                LOGGER.error("Error during coalescer flush for writer '{}': {}",
                    writer.getSettings().getWriterId(), e.getMessage());
            }
        }

        // Step 2 — Flush all write buffers to disk
        for (DataWriter writer : Datafly.allWriters()) {
            try {
                writer.getBuffer().forceFlushAll();
            } catch (Exception e) {
                LOGGER.error("Error during buffer flush for writer '{}': {}",
                    writer.getSettings().getWriterId(), e.getMessage());
            }
        }

        // Step 3 — Await IOScheduler quiescence
        IOScheduler.awaitQuiescence(10_000);

        // Step 4 — Log any anomalies
        for (DataWriter writer : Datafly.allWriters()) {
            Map<Path, Long> remaining =
                writer.getBuffer().pendingEntrySizes();
            if (!remaining.isEmpty()) {
                for (Map.Entry<Path, Long> entry
                        : remaining.entrySet()) {
                    LOGGER.warn("Unflushed write dropped on shutdown — "
                        + "writer='{}' path='{}' size={} bytes",
                        writer.getSettings().getWriterId(),
                        entry.getKey(), entry.getValue());
                }
            }
        }

        // Step 5 — Clear file cache
        for (DataWriter writer : Datafly.allWriters()) {
            try {
                if (writer.getCache() != null) {
                    writer.getCache().clear();
                }
            } catch (Exception e) {
                LOGGER.error("Error clearing cache for writer '{}': {}",
                    writer.getSettings().getWriterId(), e.getMessage());
            }
        }

        LOGGER.info("Datafly shutdown complete");
    }
}
