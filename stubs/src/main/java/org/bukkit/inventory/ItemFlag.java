// Stand-in for the Bukkit API's ItemFlag, written from the plugins' calls; not Bukkit's code.
package org.bukkit.inventory;

public enum ItemFlag {
}
