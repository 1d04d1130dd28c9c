/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, OAK_PLANKS, OAK_LOG, GLASS, IRON_INGOT, GOLD_INGOT, REDSTONE, DIAMOND, COPPER_INGOT, AMETHYST_SHARD, NOTE_BLOCK, JUKEBOX, PISTON, TNT, SAND, PLAYER_HEAD, PLAYER_WALL_HEAD;

    public boolean isAir() { return this == AIR; }
    /** Accepts "stone", "STONE" and "minecraft:stone". */
    public static Material matchMaterial(String name) {
        String plain = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_');
        try { return valueOf(plain); } catch (IllegalArgumentException unknown) { return null; }
    }
}
