// Stand-in for the Bukkit API's ClickType, written from the plugins' calls; not Bukkit's code.
package org.bukkit.event.inventory;

/**
 * Four constants here; Bukkit defines more click types.
 */
public enum ClickType {
    LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT
}
