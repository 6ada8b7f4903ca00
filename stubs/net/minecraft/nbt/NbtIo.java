// Stand-in for Minecraft's NBT, not the game: writes and reads the binary NBT layout of a root
// compound (tag id, name, payload; a compound's entries end with tag id 0).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

public final class NbtIo {

    private static final byte END = 0;
    private static final byte INT = 3;
    private static final byte STRING = 8;
    private static final byte COMPOUND = 10;

    private NbtIo() {}

    /** Writes {@code tag} as an unnamed root compound. */
    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(COMPOUND);
        out.writeUTF("");
        writeCompound(tag, out);
    }

    /** Reads a root compound; a stream of another layout, or cut short, throws IOException. */
    public static CompoundTag m_128928_(DataInput in) throws IOException {
        if (in.readByte() != COMPOUND) throw new IOException("Root tag is not a compound");
        in.readUTF();
        return readCompound(in);
    }

    private static void writeCompound(CompoundTag tag, DataOutput out) throws IOException {
        for (Map.Entry<String, Object> e : tag.tags.entrySet()) {
            Object value = e.getValue();
            out.writeByte(value instanceof Integer ? INT : value instanceof String ? STRING : COMPOUND);
            out.writeUTF(e.getKey());
            if (value instanceof Integer i) out.writeInt(i);
            else if (value instanceof String s) out.writeUTF(s);
            else writeCompound((CompoundTag) value, out);
        }
        out.writeByte(END);
    }

    private static CompoundTag readCompound(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (byte type = in.readByte(); type != END; type = in.readByte()) {
            String key = in.readUTF();
            switch (type) {
                case INT -> tag.putInt(key, in.readInt());
                case STRING -> tag.putString(key, in.readUTF());
                case COMPOUND -> tag.put(key, readCompound(in));
                // Only int, string and compound tags are known here; the game's reader handles
                // every tag type, so this throws where the game would not.
                default -> throw new IOException("Unknown tag type " + type);
            }
        }
        return tag;
    }
}
