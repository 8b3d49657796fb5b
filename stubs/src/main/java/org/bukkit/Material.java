// Stand-in for the Bukkit API's Material, written from the plugins' calls; not Bukkit's code.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, COBBLESTONE, BEDROCK, SAND, GLASS, OAK_LOG, OAK_PLANKS, TNT, CHEST, ENDER_CHEST,
    HOPPER, OAK_SIGN, OAK_WALL_SIGN, COAL, IRON_INGOT, GOLD_INGOT, DIAMOND, EMERALD, APPLE, BREAD, PAPER, BOOK,
    CLOCK, COMPASS, NAME_TAG, BARRIER, BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, IRON_AXE, IRON_SWORD,
    DIAMOND_SWORD, DIAMOND_PICKAXE, BOW, ARROW, SNOWBALL, EGG, ENDER_PEARL, PLAYER_HEAD;

    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        return getMaterial(key);
    }

    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) {
                return material;
            }
        }
        return null;
    }

    public boolean isBlock() {
        return ordinal() <= OAK_WALL_SIGN.ordinal() && this != AIR;
    }

    public boolean isEdible() {
        return this == APPLE || this == BREAD;
    }

    public boolean isInteractable() {
        return this == CHEST || this == ENDER_CHEST || this == HOPPER || name().endsWith("SIGN");
    }

    public boolean isRecord() {
        return name().startsWith("MUSIC_DISC_");
    }

    public int getMaxStackSize() {
        String name = name();
        if (name.endsWith("_AXE") || name.endsWith("_SWORD") || name.endsWith("_PICKAXE") || this == BOW) {
            return 1;
        }
        return name.endsWith("SIGN") || this == SNOWBALL || this == EGG || this == ENDER_PEARL ? 16 : 64;
    }
}
