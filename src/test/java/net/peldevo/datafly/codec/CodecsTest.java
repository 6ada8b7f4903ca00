/*
 * Feeds truncated or malformed bytes to the NBT, TOML and YAML codecs and expects a checked
 * CodecException from each.
 */
package net.peldevo.datafly.codec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** Undecodable input must surface as CodecException, which is what moves a corrupt file aside. */
class CodecsTest {

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    @Test
    void undecodableBytesThrowCodecException() throws Exception {
        CompoundTag tag = new CompoundTag();
        tag.putString("name", "base");
        byte[] nbt = Codecs.NBT().serialize(tag);
        // The NBT bytes are cut two short of the end, so a decode that succeeded would have read
        // past the data.
        assertThrows(CodecException.class, () -> Codecs.NBT().deserialize(Arrays.copyOf(nbt, nbt.length - 2), CompoundTag.class));
        // "a = = 1" has a doubled equals sign, and the YAML flow list "[1, 2" is never closed.
        assertThrows(CodecException.class, () -> Codecs.TOML().deserialize(bytes("a = = 1"), Object.class));
        assertThrows(CodecException.class, () -> Codecs.YAML().deserialize(bytes("a: [1, 2"), Object.class));
    }
}
