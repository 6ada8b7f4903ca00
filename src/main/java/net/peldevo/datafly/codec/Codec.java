package net.peldevo.datafly.codec;

/**
 * Encodes and decodes objects to/from byte arrays for storage.
 *
 * @param <T> the type of data this codec handles
 */
public interface Codec<T> {
	/**
	 * Implementations throw CodecException on failure rather than returning null or partial bytes.
	 */
	byte[] serialize(T data) throws CodecException;
	T deserialize(byte[] raw, Class<T> type) throws CodecException;
	String fileExtension();
}
