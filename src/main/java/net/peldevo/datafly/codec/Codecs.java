/*
 * Hands out one shared instance of each codec, created on the first call to its accessor: each
 * nested holder class is initialized only when first touched, and class initialization runs once
 * even if threads race to it.
 */
package net.peldevo.datafly.codec;

/**
 * Singleton accessors for {@link Codec} implementations.
 */
public final class Codecs {

	private Codecs() {}

	private static final class JsonHolder {
		static final JsonCodec INSTANCE = new JsonCodec();
	}

	private static final class JsonPrettyHolder {
		static final JsonCodec INSTANCE = new JsonCodec(true);
	}

	private static final class NbtHolder {
		static final NbtCodec INSTANCE = new NbtCodec();
	}

	private static final class TomlHolder {
		static final TomlCodec INSTANCE = new TomlCodec();
	}

	private static final class YamlHolder {
		static final YamlCodec INSTANCE = new YamlCodec();
	}

	private static final class RawHolder {
		static final RawCodec INSTANCE = new RawCodec();
	}

	/**
	 * Repeated calls return the same object, so every caller shares one codec; JSON and
	 * JSON_PRETTY are two separate instances.
	 */
	public static JsonCodec JSON()        { return JsonHolder.INSTANCE; }
	public static JsonCodec JSON_PRETTY() { return JsonPrettyHolder.INSTANCE; }
	public static NbtCodec NBT()          { return NbtHolder.INSTANCE; }
	public static TomlCodec TOML()        { return TomlHolder.INSTANCE; }
	public static YamlCodec YAML()        { return YamlHolder.INSTANCE; }
	public static RawCodec RAW()          { return RawHolder.INSTANCE; }
}
