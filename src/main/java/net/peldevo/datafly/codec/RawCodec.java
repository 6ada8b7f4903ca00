package net.peldevo.datafly.codec;

/**
 * Pass-through {@link Codec} that stores the byte array as-is.
 */
public final class RawCodec implements Codec<byte[]> {

	@Override
	public byte[] serialize(byte[] data) throws CodecException {
		// The caller's array is returned without copying, so later changes to it alter what gets
		// stored.
		return data;
	}

	@Override
	public byte[] deserialize(byte[] raw, Class<byte[]> type) throws CodecException {
		return raw;
	}

	@Override
	public String fileExtension() {
		return ".dat";
	}
}
