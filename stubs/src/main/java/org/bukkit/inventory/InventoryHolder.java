// Stand-in for the Bukkit API's InventoryHolder, written from the plugins' calls; not Bukkit's code.
package org.bukkit.inventory;

/**
 * Declares nothing here; Bukkit's InventoryHolder declares getInventory().
 */
public interface InventoryHolder {
}
