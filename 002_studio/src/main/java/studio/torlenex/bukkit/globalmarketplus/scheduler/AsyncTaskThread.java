/*
 * Runs plugin background work on two looping threads: an updater thread that only idles while no
 * players are online, and a task thread, each with its own delay from the config. Callers add
 * PeriodicTask entries to a thread's queue. Each pass copies the queue, runs the due tasks, drops
 * those that reached their run limit and sleeps out the rest of the period. startThreads replaces
 * both threads and fills their queues through registerTasks, and executeAsync starts them on
 * demand. The executeSync helpers send work through Scheduler when the caller is one of these
 * worker threads.
 */
package studio.torlenex.bukkit.globalmarketplus.scheduler;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.database.StorageType;
import studio.torlenex.bukkit.globalmarketplus.database.migration.DatabaseRollBack;
import studio.torlenex.bukkit.globalmarketplus.database.migration.IntegrityChecker;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.MySqlDatabase;
import studio.torlenex.bukkit.globalmarketplus.listener.InventoryGuiListener;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.reload.PluginModule;
import studio.torlenex.bukkit.globalmarketplus.reload.ReloadManager;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;

/**
 *  Use to execute tasks in GlobalMarketPlus
 */
public class AsyncTaskThread extends Thread {
    
    /**
     * Current worker instances; startThreads swaps in new ones, and executeSync compares the
     * calling thread against both.
     */
    private static AsyncTaskThread updaterThread = null;
    private static AsyncTaskThread taskThread = null;
    /**
     * Read by the loop on every pass and written from other threads through startThreads or
     * setRunning, hence volatile; setting it false ends the loop after the current pass and sleep.
     */
    private volatile boolean running = false;
    /**
     * Shared between the worker and any thread adding work; every access in this class locks on
     * the list itself, and other code reaching it through getQueue must do the same.
     */
    private final List<PeriodicTask> queue = new LinkedList();
    /**
     * Target length of one pass in seconds; fractions are allowed, so 0.5 gives a 500 ms period.
     */
    private final double delaySeconds;
    /**
     * When true, the loop does nothing but sleep while no players are online.
     */
    private final boolean waitForPlayers;

    public AsyncTaskThread(double delaySeconds, boolean waitForPlayers) {
        super("GlobalMarketPlus-Pool");
        this.delaySeconds = delaySeconds;
        this.waitForPlayers = waitForPlayers;
    }
    
    @Override
    public void run() {
        running = true;
        // Scratch lists owned by this thread and reused each pass; tasks run from the copy so the
        // queue lock is not held while they execute, and other threads can keep adding work
        // meanwhile.
        List<PeriodicTask> clone = new LinkedList();
        List<PeriodicTask> clears = new LinkedList();
        while(running) {
            try {
                long currentTime = System.currentTimeMillis();
                if (waitForPlayers && Bukkit.getOnlinePlayers().isEmpty()) {
                    sleep((long) (delaySeconds * 1000));
                    continue;
                }
                // No tasks run while a reload, integrity check or rollback is in progress, but the
                // loop still sleeps normally.
                if (!ReloadManager.isReloading() && !IntegrityChecker.isChecking() && !DatabaseRollBack.isRollingBack()) {
                    clone.clear();
                    synchronized (queue) {
                        clone.addAll(queue);
                    }
                    clone
                            .stream()
                            .filter(task -> {
                                // A delay of -1 means no run limit; otherwise the task is
                                // collected for removal once getRunCount() reaches getDelay() and
                                // is not run again.
                                if (task.getDelay() != -1 && task.getRunCount() >= task.getDelay()) {
                                    clears.add(task);
                                    return false;
                                }
                                // Tasks reporting isAsync are skipped, not removed, while the
                                // server has no players, and are tried again on the next pass.
                                if (task.isAsync() && Bukkit.getOnlinePlayers().isEmpty()) {
                                    return false;
                                }
                                return true;
                            })
                            .forEach(PeriodicTask::run);
                    // Removal happens after the pass, one task at a time under the queue lock, so
                    // tasks added during the pass are kept.
                    if (!clears.isEmpty()) {
                        clears
                                .stream()
                                .forEach(task -> {
                                    synchronized (queue) {
                                        queue.remove(task);
                                    }
                                });
                        clears.clear();
                    }
                }
                // Sleeps only the rest of the period: with a 2.0 second delay and a 300 ms pass it
                // sleeps 1700 ms. An overrun gives a negative value, which Thread.sleep would
                // reject, so the next pass starts at once.
                long delayTime = (long) (delaySeconds * 1000) - (System.currentTimeMillis() - currentTime);
                if (delayTime >= 0) {
                    sleep(delayTime);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
    
    /**
     * Holds the class lock, the same one executeAsync takes before calling it, so two callers
     * cannot build two pairs of threads. Old threads are only flagged to stop and finish their
     * current pass; their queued tasks are not moved, so the new threads begin with just what
     * registerTasks adds.
     */
    public static synchronized void startThreads() {
        if (updaterThread != null && updaterThread.running) {
            updaterThread.running = false;
        }
        updaterThread = new AsyncTaskThread(ConfigFile.CONFIG.getProtectedConfig().getDouble("Async-Thread-Settings.Updater-Thread-Delay"), true);
        if (taskThread != null && taskThread.running) {
            taskThread.running = false;
        }
        taskThread = new AsyncTaskThread(ConfigFile.CONFIG.getProtectedConfig().getDouble("Async-Thread-Settings.Task-Thread-Delay"), false);
        
        registerTasks();
        
        MessageSender.sendMessage("AsyncThreadStarted", MessageManager.getPlaceholders());
        // Flagged as running before start(), so an executeAsync call right after this returns sees
        // a live thread and does not restart them.
        updaterThread.running = true;
        taskThread.running = true;
        updaterThread.start();
        taskThread.start();
    }
    
    /**
     * Needs updaterThread and taskThread already assigned; startThreads calls it between creating
     * and starting the threads, so the queues are filled before the first pass.
     */
    public static void registerTasks() {
        synchronized(updaterThread.queue) {
            // Updater tasks use -1, so they repeat on every pass of the updater thread.
            updaterThread.queue.add(new PeriodicTask(() -> {
                InventoryGuiListener.closeExpiredGuis();
            }, -1, 0, true));
            updaterThread.queue.add(new PeriodicTask(() -> {
                if (PluginModule.GLOBALMARKET.isEnabled()) {
                    GlobalMarket.getGlobalMarket().checkMerchandises();
                    if (ReloadManager.isMySQLStorage(StorageType.GLOBALMARKET) && ConfigFile.CONFIG.getProtectedConfig().getBoolean("MySQL-Storage.Auto-Refresh.Enabled")) {
                        // With MySQL global market storage and auto-refresh on, calls
                        // Merchant.getMerchant for every online player on each pass.
                        Bukkit.getOnlinePlayers().stream().forEach(Merchant::getMerchant);
                    }
                }
                if (PluginModule.GLOBALMARKET.isEnabled() || PluginModule.MAILBOX.isEnabled()) {
                    Mailbox.checkAllMails();
                }
            }, -1, 0, true));
            if (ConfigFile.MERCHANT.getProtectedConfig().getBoolean("Load-Head-Textures-From-GUIs")) {
                updaterThread.queue.add(new PeriodicTask(() -> {
                    InventoryGuiListener.updateMerchantHeads();
                }, -1, 0, true));
            }
        }
        ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
        synchronized(taskThread.queue) {
            if (ReloadManager.isMultiStorage()) {
                // In multi-storage mode a keep-alive query is added only if at least one storage
                // type is mapped to mysql; the get() below cannot fail because this anyMatch found
                // one. The query uses the display name of the first such type.
                if (Arrays.stream(StorageType.values()).anyMatch(s -> config.getString("MySQL-Storage.Multi-Storage.Databases." + s.getDisplayName()).equalsIgnoreCase("mysql"))) {
                    String name = Arrays.stream(StorageType.values()).map(s -> s.getDisplayName()).filter(s -> config.getString("MySQL-Storage.Multi-Storage.Databases." + s).equalsIgnoreCase("mysql")).findFirst().get();
                    taskThread.queue.add(new PeriodicTask(() -> {
                        MySqlDatabase.getInstance().executeQuery("SHOW TABLES FROM " + name).close();
                    }, -1, config.getLong("MySQL-Storage.Wait-Timeout"), false));
                }
            } else if (config.getBoolean("MySQL-Storage.Enabled")) {
                // Single-storage keep-alive against the configured database; the result set is
                // closed at once without being read.
                taskThread.queue.add(new PeriodicTask(() -> {
                    MySqlDatabase.getInstance().executeQuery("SHOW TABLES FROM " + config.getString("MySQL-Storage.Database")).close();
                }, -1, config.getLong("MySQL-Storage.Wait-Timeout"), false));
            }
        }
    }
    
    public static void executeAsync(Runnable runnable) {
        synchronized (AsyncTaskThread.class) {
            // Starts both threads lazily when the task thread is missing or stopped, but only
            // while the plugin reports itself active.
            if ((taskThread == null || !taskThread.running) && Main.getInstance().isActive()) {
                startThreads();
            }
        }
        synchronized(taskThread.queue) {
            // Run limit 1: the task is removed on the first pass that finds getRunCount() at 1.
            taskThread.queue.add(new PeriodicTask(runnable, 1, 0));
        }
    }
    
    /**
     * Queues the work on the task thread when AsyncSettings marks these command arguments as
     * async; otherwise runs it on the caller's thread before returning.
     */
    public static void executeAsyncCommand(String[] args, Runnable run) {
        if (AsyncSettings.isAsyncCommand(args)) {
            executeAsync(run);
        } else {
            run.run();
        }
    }
    
    /**
     * Same choice as for commands, decided by AsyncSettings for the event object.
     */
    public static void executeAsyncEvent(Event event, Runnable run) {
        if (AsyncSettings.isAsyncEvent(event)) {
            executeAsync(run);
        } else {
            run.run();
        }
    }
    
    public static void executeAsyncEventName(String eventName, Runnable run) {
        if (AsyncSettings.isAsyncEvent(eventName)) {
            executeAsync(run);
        } else {
            run.run();
        }
    }
    
    /**
     * Runs inline unless called from one of the two worker threads; then the runnable goes to
     * Scheduler.runTaskLater with zero delay and this method returns before it runs.
     */
    public static void executeSync(Runnable runnable) {
        if (!Thread.currentThread().equals(taskThread) && !Thread.currentThread().equals(updaterThread)) {
            runnable.run();
        } else {
            Scheduler.runTaskLater(runnable, 0);
        }
    }
    
    /**
     * Uses the same AsyncSettings check as executeAsyncCommand, so work whose command was sent to
     * the task thread is deferred through Scheduler, and work that ran inline stays inline.
     */
    public static void executeSyncCommand(String[] args, Runnable run) {
        if (AsyncSettings.isAsyncCommand(args)) {
            Scheduler.runTaskLater(run, 0);
        } else {
            run.run();
        }
    }
    
    public static void executeSyncEvent(Event event, Runnable run) {
        if (AsyncSettings.isAsyncEvent(event)) {
            Scheduler.runTaskLater(run, 0);
        } else {
            run.run();
        }
    }
    
    public static void executeSyncEventName(String eventName, Runnable run) {
        if (AsyncSettings.isAsyncEvent(eventName)) {
            Scheduler.runTaskLater(run, 0);
        } else {
            run.run();
        }
    }
    
    public static AsyncTaskThread getUpdaterThread() {
        return updaterThread;
    }

    public static AsyncTaskThread getTaskThread() {
        return taskThread;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Returns the live list, not a copy; lock on it before changing it.
     */
    public List getQueue() {
        return queue;
    }

    public double getDelaySeconds() {
        return delaySeconds;
    }

    public boolean isWaitForPlayers() {
        return waitForPlayers;
    }
}
