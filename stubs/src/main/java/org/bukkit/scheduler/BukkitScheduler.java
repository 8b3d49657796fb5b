// Stand-in for the Bukkit API's BukkitScheduler, written from the plugins' and bStats' calls; not Bukkit's code.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable runnable);

    BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delay);

    int scheduleSyncDelayedTask(Plugin plugin, Runnable runnable, long delay);
}
