// Stand-in for the Bukkit API's EventPriority, written from the plugins' calls; not Bukkit's code.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, NORMAL, MONITOR
}
