/*
 * Converts objects to UTF-8 TOML bytes and back, using Gson as the bridge in both directions.
 * Serializing turns the object into JSON, reads that back as a Map, copies the Map into nested
 * CommentedConfigs and writes them with TomlWriter. Deserializing parses the TOML into a config,
 * turns its value map into JSON and lets Gson build the requested type.
 */
package net.peldevo.datafly.codec;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlWriter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSerializer;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * TOML {@link Codec} backed by Night Config.
 *
 * <p>Serialization goes through Gson to convert the object
 * into a {@code Map}, which is then placed into a {@link CommentedConfig}
 * before being written as TOML.
 */
public final class TomlCodec implements Codec<Object> {

	// Nested tables are configs; they are written as their value maps, not field by field.
	private static final Gson GSON = new GsonBuilder().registerTypeHierarchyAdapter(UnmodifiableConfig.class,
			(JsonSerializer<UnmodifiableConfig>) (config, t, context) -> context.serialize(config.valueMap())).create();

	@Override
	public byte[] serialize(Object data) throws CodecException {
		try {
			// The JSON round trip reduces any object to maps, lists, strings, booleans and
			// numbers; Gson reads every JSON number here as a Double, so a field holding 3 reaches
			// the config as 3.0.
			String json = GSON.toJson(data);
			@SuppressWarnings("unchecked")
			Map<String, Object> map = GSON.fromJson(json, Map.class);
			CommentedConfig config = CommentedConfig.inMemory();
			fillConfig(config, map);
			StringWriter sw = new StringWriter();
			new TomlWriter().write(config, sw);
			return sw.toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new CodecException("TOML serialization failed", e);
		}
	}

	@SuppressWarnings("unchecked")
	private void fillConfig(CommentedConfig config, Map<String, Object> map) {
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			Object val = entry.getValue();
			if (val instanceof Map) {
				CommentedConfig sub = CommentedConfig.inMemory();
				fillConfig(sub, (Map<String, Object>) val);
				config.set(entry.getKey(), sub);
			} else {
				config.set(entry.getKey(), val);
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object deserialize(byte[] raw, Class<Object> type) throws CodecException {
		try {
			String toml = new String(raw, StandardCharsets.UTF_8);
			CommentedConfig config = TomlFormat.instance()
					.createParser().parse(new StringReader(toml));
			Map<String, Object> map = config.valueMap();
			String json = GSON.toJson(map);
			// Only ParsingException is wrapped; a Gson failure while building the type reaches the
			// caller unchanged.
			return GSON.fromJson(json, type);
		} catch (ParsingException e) {
			throw new CodecException("TOML deserialization failed", e);
		}
	}

	@Override
	public String fileExtension() {
		return ".toml";
	}
}
