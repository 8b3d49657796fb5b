// Stand-in for the Bukkit API's Listener, written from the plugins' calls; not Bukkit's code.
package org.bukkit.event;

public interface Listener {
}
