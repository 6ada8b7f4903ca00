// Stand-in for Minecraft's NBT, not the game: a compound of named int, string and compound tags.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag {

    final Map<String, Object> tags = new LinkedHashMap<>();

    public void putInt(String key, int value) { tags.put(key, value); }

    public void putString(String key, String value) { tags.put(key, value); }

    /**
     * Only compounds here, where the game's put takes any Tag.
     */
    public void put(String key, CompoundTag value) { tags.put(key, value); }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag other && tags.equals(other.tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }
}
