// Stand-in for the Bukkit API's TNTPrimed, written from the plugins' calls; not Bukkit's code.
package org.bukkit.entity;

/**
 * Extends nothing here; Bukkit's TNTPrimed extends Explosive, an Entity.
 */
public interface TNTPrimed {

    Entity getSource();
}
