// Stand-in for the Bukkit API's NamespacedKey, written from the plugins' calls; not Bukkit's code.
package org.bukkit;

public class NamespacedKey {

    private final String key;

    public NamespacedKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
