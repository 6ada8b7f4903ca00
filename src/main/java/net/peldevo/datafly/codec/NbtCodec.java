/*
 * Writes a CompoundTag to bytes and reads it back through NbtIo, wrapping in-memory data streams
 * so whole byte arrays stand in for files.
 */
package net.peldevo.datafly.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * NBT {@link Codec} using Minecraft's {@link NbtIo}.
 */
public final class NbtCodec implements Codec<CompoundTag> {

	@Override
	public byte[] serialize(CompoundTag data) throws CodecException {
		try {
			var baos = new ByteArrayOutputStream();
			// The buffer grows as NbtIo writes, and toByteArray copies its contents only after the
			// write returns.
			NbtIo.m_128941_(data, new DataOutputStream(baos));
			return baos.toByteArray();
		} catch (IOException e) {
			throw new CodecException("NBT serialization failed", e);
		}
	}

	@Override
	public CompoundTag deserialize(byte[] raw, Class<CompoundTag> type) throws CodecException {
		try {
			// The type argument is not consulted; an IOException from reading becomes a
			// CodecException.
			return NbtIo.m_128928_(new DataInputStream(new ByteArrayInputStream(raw)));
		} catch (IOException e) {
			throw new CodecException("NBT deserialization failed", e);
		}
	}

	@Override
	public String fileExtension() {
		return ".dat";
	}
}
