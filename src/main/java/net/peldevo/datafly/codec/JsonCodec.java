/*
 * Turns objects into UTF-8 JSON bytes and back through one Gson built in the constructor, compact
 * by default or indented when prettyPrint is true.
 */
package net.peldevo.datafly.codec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;

/**
 * JSON {@link Codec} backed by Gson.
 */
public final class JsonCodec implements Codec<Object> {

	private final Gson gson;

	public JsonCodec(boolean prettyPrint) {
		GsonBuilder builder = new GsonBuilder();
		if (prettyPrint) {
			builder.setPrettyPrinting();
		}
		this.gson = builder.create();
	}

	public JsonCodec() {
		this(false);
	}

	@Override
	public byte[] serialize(Object data) throws CodecException {
		try {
			// Any exception raised while writing, runtime ones included, comes out as a
			// CodecException.
			return gson.toJson(data).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new CodecException("JSON serialization failed", e);
		}
	}

	@Override
	public Object deserialize(byte[] raw, Class<Object> type) throws CodecException {
		try {
			// Only JsonSyntaxException is wrapped here; other exceptions from Gson reach the
			// caller unchanged.
			return gson.fromJson(new String(raw, StandardCharsets.UTF_8), type);
		} catch (JsonSyntaxException e) {
			throw new CodecException("JSON deserialization failed", e);
		}
	}

	@Override
	public String fileExtension() {
		return ".json";
	}
}
