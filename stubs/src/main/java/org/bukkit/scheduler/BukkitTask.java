// Stand-in for the Bukkit API's BukkitTask, written from the plugins' calls; not Bukkit's code.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitTask {

    final int id;
    final JavaPlugin plugin;
    final Runnable runnable;
    final long period;
    volatile long due;
    volatile boolean cancelled;

    BukkitTask(int id, JavaPlugin plugin, Runnable runnable, long due, long period) {
        this.id = id;
        this.plugin = plugin;
        this.runnable = runnable;
        this.due = due;
        this.period = period;
    }

    public int getTaskId() {
        return id;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
