// Stand-in for the Bukkit API's GameMode, written from the plugins' calls; not Bukkit's code.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE
}
