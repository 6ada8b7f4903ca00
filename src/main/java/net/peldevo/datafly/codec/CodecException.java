package net.peldevo.datafly.codec;

/**
 * Thrown by a {@link Codec} when data cannot be encoded or decoded.
 */
public class CodecException extends Exception {

	/**
	 * The underlying parse or encode failure is kept as the cause.
	 */
	public CodecException(String message, Throwable cause) {
		super(message, cause);
	}
}
