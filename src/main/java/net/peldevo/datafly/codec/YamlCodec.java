package net.peldevo.datafly.codec;

import java.nio.charset.StandardCharsets;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * YAML {@link Codec} backed by SnakeYAML.
 *
 * <p>Creates a fresh {@link Yaml} instance per call rather than caching a static one.
 */
public final class YamlCodec implements Codec<Object> {

	private static Yaml createYaml() {
		DumperOptions opts = new DumperOptions();
		// Block style writes nested maps and lists on separate indented lines instead of inline
		// brackets.
		opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		opts.setPrettyFlow(true);
		return new Yaml(opts);
	}

	private static Yaml createLoader() {
		// SafeConstructor restricts loading to standard YAML types, so documents cannot request
		// arbitrary classes.
		return new Yaml(new SafeConstructor(new LoaderOptions()));
	}

	@Override
	public byte[] serialize(Object data) throws CodecException {
		try {
			return createYaml().dump(data).getBytes(StandardCharsets.UTF_8);
		} catch (YAMLException e) {
			throw new CodecException("YAML serialization failed", e);
		}
	}

	@Override
	public Object deserialize(byte[] raw, Class<Object> type) throws CodecException {
		try {
			// A fresh loader per call avoids sharing a Yaml instance across threads.
			// load, not loadAs: a root tag of the caller's class is one SafeConstructor cannot build.
			return type.cast(createLoader().load(new String(raw, StandardCharsets.UTF_8)));
		} catch (YAMLException e) {
			throw new CodecException("YAML deserialization failed", e);
		}
	}

	@Override
	public String fileExtension() {
		return ".yml";
	}
}
