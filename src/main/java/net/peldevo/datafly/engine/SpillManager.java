package net.peldevo.datafly.engine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

/**
 * Manages disk-spill directories for emergency overflow.
 * Writes data to an isolated directory on disk and
 * drains leftover spill files to their targets.
 */
public final class SpillManager {

	private final Path spillDir;
	private final long maxSpillBytes;
	private final AtomicLong spillBytes = new AtomicLong(0);
	private final AtomicLong spillCounter = new AtomicLong(0);

	/**
	 * Constructs a new SpillManager.
	 *
	 * @param spillDir      directory path where data is spilled to disk
	 * @param maxSpillBytes maximum allowed cumulative spill size in bytes, or 0 for unlimited
	 */
	public SpillManager(Path spillDir, long maxSpillBytes) {
		this.spillDir = spillDir;
		this.maxSpillBytes = maxSpillBytes;
	}

	/**
	 * Spills a payload to an isolated disk file along with a metadata index file.
	 *
	 * @param targetPath original target file path to write to
	 * @param data       serialized bytes to spill to disk
	 * @return path to the created spill file
	 * @throws IOException if a capacity-limit breach occurs or disk I/O fails
	 */
	public Path spill(Path targetPath, byte[] data) throws IOException {
		// The check and the later addition are separate steps, so concurrent spills can together
		// exceed the limit.
		if (maxSpillBytes > 0 && spillBytes.get() + data.length > maxSpillBytes) {
			throw new IOException("Spill directory capacity exceeded (" + maxSpillBytes + " bytes)");
		}
		Files.createDirectories(spillDir);

		// Ids restart at 1 for each instance, so a new manager can overwrite files left by an
		// earlier one if they were not drained first.
		long id = spillCounter.incrementAndGet();
		Path spillPath = spillDir.resolve(String.format("spool-%06d.dat", id));
		Path metaPath = spillDir.resolve(String.format("spool-%06d.meta", id));
		
		// Write serialized bytes as-is.
		Files.write(spillPath, data);
		// Keep a tiny metadata index next to each payload for crash recovery.
		Files.writeString(metaPath, targetPath.toAbsolutePath().toString(), StandardCharsets.UTF_8);
		// Usage is counted only after both files are written; a failed write leaves the counter
		// unchanged.
		spillBytes.addAndGet(data.length);
		return spillPath;
	}

	/**
	 * Recovers a spilled file back into memory.
	 *
	 * @param spillPath path of the spill file to recover
	 * @return raw bytes of the spill file
	 * @throws IOException if file reading fails
	 */
	public byte[] recover(Path spillPath) throws IOException {
		return Files.readAllBytes(spillPath);
	}

	/**
	 * Deletes a spill file and its associated metadata file from disk.
	 *
	 * @param spillPath path of the spill file to clean up
	 */
	public void cleanup(Path spillPath) {
		try {
			// The size is read before deletion so the counter can be reduced; if the file is
			// already gone, this throws and the counter stays unchanged.
			long size = Files.size(spillPath);
			Files.deleteIfExists(spillPath);
			spillBytes.addAndGet(-size);
		} catch (IOException ignored) {}

		Path metaPath = metaPathFor(spillPath);
		try {
			Files.deleteIfExists(metaPath);
		} catch (IOException ignored) {}
	}

	/**
	 * Drains all leftover spill files from the spill directory.
	 * Each spill file is written to its original destination before being removed from disk.
	 */
	public void drainLeftovers() {
		if (!Files.exists(spillDir)) return;
		try (var stream = Files.list(spillDir)) {
			stream
				.filter(p -> { String fileName = p.getFileName().toString(); return fileName.startsWith("spool-") && fileName.endsWith(".meta"); })
				.forEach(metaPath -> {
					// Relies on the file name containing ".meta" only as its suffix, which holds
					// for names made by spill.
					Path spillPath = spillDir.resolve(metaPath.getFileName().toString().replace(".meta", ".dat"));
					if (!Files.exists(spillPath)) {
						try {
							Files.deleteIfExists(metaPath);
						} catch (IOException ignored) {}
						return;
					}
					try {
						String targetStr = Files.readString(metaPath, StandardCharsets.UTF_8).strip();
						Path targetPath = Path.of(targetStr);
						byte[] data = Files.readAllBytes(spillPath);
						// The payload is written to the path recorded in the metadata, whatever
						// directory that is.
						AtomicFileWriter.write(targetPath, data);
						try {
							Files.deleteIfExists(spillPath);
						} catch (IOException ignored) {}
						try {
							Files.deleteIfExists(metaPath);
						} catch (IOException ignored) {}
					} catch (IOException ignored) {
						// Draining is best-effort; a spill whose write failed is kept for the next drain.
					}
				});
		} catch (IOException ignored) {}
		// Reset unconditionally: leftovers kept after a failed write were never counted by this manager.
		spillBytes.set(0);
	}

	/**
	 * Returns the current cumulative disk usage of spill files, in bytes.
	 *
	 * @return the number of spill bytes written to disk
	 */
	public long getSpillBytes() { return spillBytes.get(); }

	/**
	 * Returns the configured isolated spill directory.
	 *
	 * @return the file-system path of the spill directory
	 */
	public Path getSpillDir() { return spillDir; }

	/**
	 * Derives the path of the metadata file associated with a spill payload.
	 */
	private static Path metaPathFor(Path spillPath) {
		String name = spillPath.getFileName().toString();
		// For "spool-000001.dat" this yields "spool-000001.meta".
		String metaName = name.endsWith(".dat")
			? name.substring(0, name.length() - 4) + ".meta"
			: name + ".meta";
		return spillPath.resolveSibling(metaName);
	}
}
