// Stand-in for the Bukkit API's Enchantment, written from the plugins' calls; not Bukkit's code.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class Enchantment {

    private static final Map<String, Enchantment> BY_NAME = new LinkedHashMap<>();

    private final String name;

    private Enchantment(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    /**
     * No instance is ever created here, so this is always empty, unlike Bukkit.
     */
    public static Enchantment[] values() {
        return BY_NAME.values().toArray(new Enchantment[0]);
    }

    public static Enchantment getByName(String name) {
        return BY_NAME.get(name);
    }

    public String getName() {
        return name;
    }

    public NamespacedKey getKey() {
        return new NamespacedKey(name.toLowerCase());
    }
}
