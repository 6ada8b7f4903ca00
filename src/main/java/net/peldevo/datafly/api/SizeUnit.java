package net.peldevo.datafly.api;

/** Unit used when specifying byte sizes in {@link WriterSettings.Builder}. */
public enum SizeUnit {

    BYTES(1L),
    KB(1024L),
    MB(1024L * 1024),
    GB(1024L * 1024 * 1024);

    private final long bytesPerUnit;

    SizeUnit(long bytesPerUnit) {
        this.bytesPerUnit = bytesPerUnit;
    }

    /**
     * Overflow is not checked. For example, GB.toBytes(9_000_000_000L) wraps around to a negative
     * value.
     */
    public long toBytes(long value) {
        return value * bytesPerUnit;
    }
}
