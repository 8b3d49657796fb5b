/*
 * Schedules a Runnable through the Bukkit scheduler, on the next tick when delay is 0 or after
 * delay ticks otherwise. If that scheduler throws UnsupportedOperationException, the task goes
 * instead to a region scheduler looked up by reflection, chosen by ThreadType. REGION uses the
 * player's world and block coordinates, and every other type uses the global region scheduler. If
 * the reflective route also fails, the stack trace is printed and the runnable runs at once on the
 * calling thread.
 */
package studio.torlenex.bukkit.globalmarketplus.reload;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.Main;

public class AsyncRunner {

    /**
     * Uses DEFAULT, which takes the global region path in the fallback.
     */
    public static void runTask(Runnable runnable, long delay) {
        runTask(ThreadType.DEFAULT, runnable, delay);
    }

    /**
     * Passes no player, so a REGION task that reaches the fallback cannot resolve a location and
     * ends up run directly by the last catch.
     */
    public static void runTask(ThreadType threadType, Runnable runnable, long delay) {
        runTask(threadType, runnable, delay, null);
    }

    public static void runTask(ThreadType threadType, Runnable runnable, long delay, Player player) {
        try {
            // Delay is counted in server ticks: 0 picks runTask, while 20, for example, picks
            // runTaskLater with a 20-tick wait.
            if (delay == 0) {
                Bukkit.getScheduler().runTask(Main.getInstance(), runnable);
            } else {
                Bukkit.getScheduler().runTaskLater(Main.getInstance(), runnable, delay);
            }
        } catch (UnsupportedOperationException ex) {
            // The Bukkit scheduler is unsupported here; fall back to the region schedulers looked up by reflection
            Consumer consumer = scheduledTask -> runnable.run();
            // The region schedulers take a Consumer of the scheduled task instead of a Runnable,
            // so the consumer ignores its argument and only runs the runnable.
            try {
                switch (threadType) {
                    case GLOBAL_REGION:
                        Object globalRegionScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
                        if (delay == 0) {
                            globalRegionScheduler.getClass().getMethod("run", org.bukkit.plugin.Plugin.class, java.util.function.Consumer.class).invoke(globalRegionScheduler, Main.getInstance(), consumer);
                        } else {
                            globalRegionScheduler.getClass().getMethod("runDelayed", org.bukkit.plugin.Plugin.class, java.util.function.Consumer.class, long.class).invoke(globalRegionScheduler, Main.getInstance(), consumer, delay);
                        }
                        break;
                    // Schedules on the region that owns the player's current block X and Z, so a
                    // non-null player is required here.
                    case REGION:
                        Object regionScheduler = Bukkit.class.getMethod("getRegionScheduler").invoke(null);
                        if (delay == 0) {
                            regionScheduler.getClass().getMethod("run", org.bukkit.plugin.Plugin.class, org.bukkit.World.class, int.class, int.class, java.util.function.Consumer.class).invoke(regionScheduler, Main.getInstance(), player.getWorld(), player.getLocation().getBlockX(), player.getLocation().getBlockZ(), consumer);
                        } else {
                            regionScheduler.getClass().getMethod("runDelayed", org.bukkit.plugin.Plugin.class, org.bukkit.World.class, int.class, int.class, java.util.function.Consumer.class, long.class).invoke(regionScheduler, Main.getInstance(), player.getWorld(), player.getLocation().getBlockX(), player.getLocation().getBlockZ(), consumer, delay);
                        }
                        break;
                    // DEFAULT behaves exactly like GLOBAL_REGION.
                    default:
                        Object globalRegionScheduler2 = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
                        if (delay == 0) {
                            globalRegionScheduler2.getClass().getMethod("run", org.bukkit.plugin.Plugin.class, java.util.function.Consumer.class).invoke(globalRegionScheduler2, Main.getInstance(), consumer);
                        } else {
                            globalRegionScheduler2.getClass().getMethod("runDelayed", org.bukkit.plugin.Plugin.class, java.util.function.Consumer.class, long.class).invoke(globalRegionScheduler2, Main.getInstance(), consumer, delay);
                        }
                }
            } catch (Exception e) {
                // Any reflective failure lands here, including a missing method or a null player
                // for REGION. The runnable then runs synchronously on the current thread and the
                // delay is ignored.
                e.printStackTrace();
                runnable.run();
            }
        }
    }
}
