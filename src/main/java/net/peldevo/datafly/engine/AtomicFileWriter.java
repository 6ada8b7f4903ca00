package net.peldevo.datafly.engine;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * Replaces a file's contents atomically: the bytes go to a temporary file beside the target,
 * which is then moved over it, so a reader sees either the old file or the whole new one.
 */
public final class AtomicFileWriter {

	private AtomicFileWriter() {}

	/**
	 * Writes {@code data} to {@code target}, creating the target's folder if missing.
	 *
	 * @throws IOException if the folder, the temporary file or the move fails
	 */
	public static void write(Path target, byte[] data) throws IOException {
		// Made absolute first, so that a bare file name still has a parent folder to create.
		Path dir = target.toAbsolutePath().getParent();
		Files.createDirectories(dir);
		// The temporary file sits in the target's own folder, so the move stays on one file
		// system, which ATOMIC_MOVE needs.
		Path tmp = Files.createTempFile(dir, target.getFileName().toString(), ".tmp");
		try {
			try (FileChannel channel = FileChannel.open(tmp, StandardOpenOption.WRITE)) {
				ByteBuffer buf = ByteBuffer.wrap(data);
				while (buf.hasRemaining()) channel.write(buf);
				// Forced to the device before the move, so a crash cannot leave an empty target.
				channel.force(true);
			}
			Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			// On any failure the temporary file is removed and whatever stood at the target is
			// left as it was.
			Files.deleteIfExists(tmp);
			throw e;
		}
	}
}
