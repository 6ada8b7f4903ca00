package net.peldevo.datafly.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.peldevo.datafly.api.WriterSettings;

/**
 * GZIP-based emergency compressor for heap-pressure scenarios.
 */
public final class EmergencyCompressor {

	/**
	 * Compresses raw bytes using GZIP at the fastest compression level.
	 *
	 * @param raw the uncompressed data
	 * @return gzip-compressed bytes
	 * @throws RuntimeException if the compression operation fails
	 */
	public byte[] compress(byte[] raw) {
		// Sized to the input, which is an upper bound for typical compressible data and avoids
		// early regrowth.
		var baos = new ByteArrayOutputStream(raw.length);
		// The anonymous subclass sets the protected deflater's level; BEST_SPEED favours low CPU
		// time over ratio under heap pressure.
		try (var gzip = new GZIPOutputStream(baos) {{ def.setLevel(Deflater.BEST_SPEED); }}) {
			gzip.write(raw);
		} catch (IOException e) {
			throw new RuntimeException("Emergency compression failed", e);
		}
		// Read only after try-with-resources closes the stream, because close writes the GZIP
		// trailer.
		return baos.toByteArray();
	}

	/**
	 * Decompresses GZIP-compressed bytes back to the original raw form.
	 *
	 * @param compressed the gzip-compressed data
	 * @return decompressed raw bytes
	 * @throws RuntimeException if decompression fails (e.g., corrupt stream)
	 */
	public byte[] decompress(byte[] compressed) {
		try (var gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
			return gzip.readAllBytes();
		} catch (IOException e) {
			throw new RuntimeException("Emergency decompression failed", e);
		}
	}

	/**
	 * Determines whether emergency compression should be applied based on
	 * current heap usage and the provided {@link WriterSettings}.
	 *
	 * @param settings        writer settings (resource management config)
	 * @param currentHeapUsed current JVM heap in use, in bytes
	 * @return {@code true} if heap usage meets or exceeds the threshold fraction
	 *         of {@link WriterSettings#getMaxHeapBytes()}
	 */
	public boolean shouldCompress(WriterSettings settings, long currentHeapUsed) {
		if (!settings.isEmergencyCompression()) return false;
		long max = settings.getMaxHeapBytes();
		// A zero or negative limit disables compression instead of matching every heap size.
		if (max <= 0) return false;
		// Example: a max of 1000 bytes with threshold 0.8 triggers at 800 bytes used; the product
		// is truncated toward zero.
		return currentHeapUsed >= (long) (max * settings.getCompressionThreshold());
	}
}
