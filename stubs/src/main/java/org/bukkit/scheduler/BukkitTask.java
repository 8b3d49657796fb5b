// Stand-in for the Bukkit API's BukkitTask, written from the plugins' calls; not Bukkit's code.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * A class here; Bukkit's is an interface.
 */
public class BukkitTask {

    final int id;
    final Plugin plugin;
    final Runnable runnable;
    final long due;
    volatile boolean cancelled;

    BukkitTask(int id, Plugin plugin, Runnable runnable, long due) {
        this.id = id;
        this.plugin = plugin;
        this.runnable = runnable;
        this.due = due;
    }

    public int getTaskId() {
        return id;
    }

    public void cancel() {
        cancelled = true;
    }
}
