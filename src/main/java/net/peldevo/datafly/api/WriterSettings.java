/*
 * Holds an immutable set of options for one writer, copied from a Builder that starts from fixed
 * defaults. The builder rejects a null or blank writer id, and the codec and spill directory get
 * their fallbacks only when build() runs. Size options pass through SizeUnit and the coalesce
 * window through TimeUnit, so all stored values are plain bytes and milliseconds.
 */
package net.peldevo.datafly.api;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.peldevo.datafly.codec.Codec;
import net.peldevo.datafly.codec.Codecs;

public final class WriterSettings {

    private final String writerId;
    /**
     * Never null: resolved through Builder.getCodec, which falls back to the JSON codec.
     */
    private final Codec<?> codec;
    private final long coalesceWindowMs;
    private final int cacheSize;
    private final long maxHeapBytes;
    private final HeapFullBehavior heapFullBehavior;
    private final boolean emergencyCompression;
    private final double compressionThreshold;
    private final boolean spillEnabled;
    private final long maxSpillBytes;
    private final Path spillDir;

    private WriterSettings(Builder b) {
        this.writerId = b.writerId;
        this.codec = b.getCodec();
        this.coalesceWindowMs = b.coalesceWindowMs;
        this.cacheSize = b.cacheSize;
        this.maxHeapBytes = b.maxHeapBytes;
        this.heapFullBehavior = b.heapFullBehavior;
        this.emergencyCompression = b.emergencyCompression;
        this.compressionThreshold = b.compressionThreshold;
        this.spillEnabled = b.spillEnabled;
        this.maxSpillBytes = b.maxSpillBytes;
        // Without an explicit directory the temp dir is read at build time; for id "players" this
        // gives <tmpdir>/datafly-players.
        this.spillDir = b.spillDir != null ? b.spillDir
                : Path.of(System.getProperty("java.io.tmpdir"),
                "datafly-" + b.writerId);
    }

    public static Builder builder(String writerId) {
        return new Builder(writerId);
    }

    public String getWriterId() { return writerId; }
    public Codec<?> getCodec() { return codec; }
    public long getCoalesceWindowMs() { return coalesceWindowMs; }
    public int getCacheSize() { return cacheSize; }
    public long getMaxHeapBytes() { return maxHeapBytes; }
    public HeapFullBehavior getHeapFullBehavior() { return heapFullBehavior; }
    public boolean isEmergencyCompression() { return emergencyCompression; }
    public double getCompressionThreshold() { return compressionThreshold; }
    public boolean isSpillEnabled() { return spillEnabled; }
    public long getMaxSpillBytes() { return maxSpillBytes; }
    public Path getSpillDir() { return spillDir; }

    public static final class Builder {
        private final String writerId;
        private Codec<?> codec;
        private long coalesceWindowMs = 50;
        /**
         * 0 means Datafly builds no ReadCache for this writer.
         */
        private int cacheSize = 0;
        /**
         * 256 × 1024 × 1024 = 268,435,456 bytes.
         */
        private long maxHeapBytes = 256 * 1024 * 1024L;
        private HeapFullBehavior heapFullBehavior = HeapFullBehavior.SYNC;
        private boolean emergencyCompression = true;
        private double compressionThreshold = 0.85;
        private boolean spillEnabled = false;
        /**
         * The leading 8L keeps the product in long arithmetic; 8 × 1024³ = 8,589,934,592 exceeds
         * the int range.
         */
        private long maxSpillBytes = 8L * 1024 * 1024 * 1024;
        private Path spillDir = null;

        private Builder(String writerId) {
            // The id keys the writer registry and names the default spill directory, so null and
            // whitespace-only ids are refused.
            if (writerId == null || writerId.isBlank())
                throw new IllegalArgumentException("writerId must not be blank");
            this.writerId = writerId;
        }

        /**
         * Because the fallback is applied here, codec(null) restores the JSON default.
         */
        Codec<?> getCodec() {
            return codec != null ? codec
                    : Codecs.JSON();
        }

        public Builder codec(Codec<?> codec) {
            this.codec = codec;
            return this;
        }

        public Builder coalesceWindow(long duration, TimeUnit unit) {
            // TimeUnit.toMillis truncates, e.g. 1500 MICROSECONDS becomes 1 ms, and saturates at
            // Long.MAX_VALUE on overflow.
            this.coalesceWindowMs = unit.toMillis(duration);
            return this;
        }

        public Builder cacheSize(int n) {
            this.cacheSize = n;
            return this;
        }

        public Builder maxHeapSize(long value, SizeUnit unit) {
            // For example maxHeapSize(512, SizeUnit.MB) stores 536,870,912.
            this.maxHeapBytes = unit.toBytes(value);
            return this;
        }

        public Builder heapFullBehavior(HeapFullBehavior behavior) {
            this.heapFullBehavior = behavior;
            return this;
        }

        public Builder emergencyCompression(boolean enabled) {
            this.emergencyCompression = enabled;
            return this;
        }

        public Builder compressionThreshold(double threshold) {
            this.compressionThreshold = threshold;
            return this;
        }

        public Builder spillEnabled(boolean enabled) {
            this.spillEnabled = enabled;
            return this;
        }

        public Builder maxSpillSize(long value, SizeUnit unit) {
            // For example maxSpillSize(2, SizeUnit.GB) stores 2,147,483,648.
            this.maxSpillBytes = unit.toBytes(value);
            return this;
        }

        public Builder spillDir(Path dir) {
            this.spillDir = dir;
            return this;
        }

        public WriterSettings build() {
            // Copies the current values, so changing the builder afterwards does not affect
            // settings already built.
            return new WriterSettings(this);
        }
    }
}
