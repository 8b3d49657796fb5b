// Stand-in for the Bukkit API's Material, written from the plugins' calls; not Bukkit's code.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, DIRT, COBBLESTONE, BEDROCK, CHEST, HOPPER, OAK_SIGN, IRON_INGOT, GOLD_INGOT, DIAMOND, EMERALD, BREAD,
    PAPER, BOOK, CLOCK, NAME_TAG, BARRIER, IRON_AXE, ARROW, PLAYER_HEAD;

    /**
     * Each single space becomes an underscore and other symbols stay, whereas Bukkit turns
     * whitespace runs into one underscore and drops non-word characters.
     */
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
        return ordinal() <= OAK_SIGN.ordinal() && this != AIR;
    }

    public boolean isEdible() {
        return this == BREAD;
    }

    public boolean isInteractable() {
        return this == CHEST || this == HOPPER || name().endsWith("SIGN");
    }

    public boolean isRecord() {
        return name().startsWith("MUSIC_DISC_");
    }

    public int getMaxStackSize() {
        String name = name();
        if (name.endsWith("_AXE")) {
            return 1;
        }
        return name.endsWith("SIGN") ? 16 : 64;
    }
}
