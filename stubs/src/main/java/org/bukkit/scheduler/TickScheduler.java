// Stand-in for the Bukkit server's scheduler behind BukkitScheduler: sync tasks run on the main loop's ticks; not Bukkit's code.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import host.standin.bukkit.server.StandInServer;
import org.bukkit.plugin.Plugin;

public class TickScheduler implements BukkitScheduler {

    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile long currentTick;

    /**
     * Bukkit's scheduler throws IllegalPluginAccessException when a disabled plugin schedules a
     * task; this stub makes no such check and queues the task anyway.
     */
    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay) {
        BukkitTask task = new BukkitTask(ids.incrementAndGet(), plugin, runnable, currentTick + Math.max(1, delay));
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        return schedule(plugin, runnable, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        return schedule(plugin, runnable, delay);
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable runnable, long delay) {
        return runTaskLater(plugin, runnable, delay).getTaskId();
    }

    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(BukkitTask::cancel);
    }

    /** Runs one tick of the main loop: every sync task that is due, on the calling thread. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : tasks) {
            if (task.cancelled) {
                tasks.remove(task);
            } else if (task.due <= currentTick) {
                tasks.remove(task);
                try {
                    task.runnable.run();
                } catch (Throwable e) {
                    String owner = task.plugin == null ? "the server" : task.plugin.getName();
                    StandInServer.get().print("[console] ", "Task " + task.id + " of " + owner + " failed: " + e);
                    e.printStackTrace();
                }
            }
        }
    }
}
