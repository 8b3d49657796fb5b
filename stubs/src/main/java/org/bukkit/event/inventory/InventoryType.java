// Stand-in for the Bukkit API's InventoryType, written from the plugins' calls; not Bukkit's code.
package org.bukkit.event.inventory;

/**
 * Three constants here; Bukkit defines many more inventory types.
 */
public enum InventoryType {
    CHEST, PLAYER, CRAFTING
}
