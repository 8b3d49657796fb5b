// Stand-in for the Bukkit API's BukkitScheduler, written from the plugins' calls; not Bukkit's code.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import host.standin.bukkit.server.StandInServer;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile long currentTick;

    private BukkitTask schedule(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(ids.incrementAndGet(), plugin, runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(JavaPlugin plugin, Runnable runnable) {
        return schedule(plugin, runnable, 0, 0);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable runnable, long delay) {
        return schedule(plugin, runnable, delay, 0);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        return schedule(plugin, runnable, delay, Math.max(1, period));
    }

    public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable runnable, long delay) {
        return runTaskLater(plugin, runnable, delay).getTaskId();
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable runnable) {
        BukkitTask task = new BukkitTask(ids.incrementAndGet(), plugin, runnable, currentTick, 0);
        Thread thread = new Thread(runnable, "async-task-" + task.id);
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(BukkitTask::cancel);
    }

    /** Runs one tick of the main loop: every sync task that is due, on the calling thread. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : tasks) {
            if (task.cancelled) {
                tasks.remove(task);
            } else if (task.due <= currentTick) {
                if (task.period > 0) {
                    task.due = currentTick + task.period;
                } else {
                    tasks.remove(task);
                }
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
