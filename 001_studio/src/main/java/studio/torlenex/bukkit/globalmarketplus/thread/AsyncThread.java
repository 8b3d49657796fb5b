/*
 * Runs two polling threads. The updater thread repeats market, mailbox and GUI upkeep and pauses
 * while no player is online. The task thread runs one-off work queued by the static helpers, plus
 * a repeating MySQL query when MySQL storage is configured. Each pass runs every due task in its
 * queue, then sleeps for the rest of the configured delay. startThreads must run before any
 * helper, because registerTasks and the queue helpers dereference the two static threads. The
 * run-or-queue helpers consult AsyncTaskType to choose between running inline and deferring the
 * work.
 */
package studio.torlenex.bukkit.globalmarketplus.thread;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.database2.DatabaseBackup;
import studio.torlenex.bukkit.globalmarketplus.database2.DatabaseRollBack;
import studio.torlenex.bukkit.globalmarketplus.listener.InventoryListener;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.MysqlDatabase;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.ModuleSwitch;
import studio.torlenex.bukkit.globalmarketplus.nms.ReloadManager;

public class AsyncThread extends Thread {

    /**
     * Both references are replaced on every startThreads call; the old threads are only told to
     * stop.
     */
    private static AsyncThread updaterThread = null;
    private static AsyncThread taskThread = null;
    
    private boolean running = false;
    /**
     * Written by any thread that queues work and read by this thread on each pass, hence the
     * synchronized list.
     */
    private final List<AsyncTask> queue = Collections.synchronizedList(new LinkedList<>());
    /**
     * The period of one pass. For example, 0.5 gives a 500 ms cycle.
     */
    private final double delaySeconds;
    /**
     * When true, no task runs at all while the server is empty, including tasks that do not
     * require players.
     */
    private final boolean waitForPlayers;
    
    /**
     * running is set before start(), so the loop is entered on the first check.
     */
    public AsyncThread(double delaySeconds, boolean waitForPlayers) {
        this.delaySeconds = delaySeconds;
        this.waitForPlayers = waitForPlayers;
        running = true;
    }
    
    @Override
    public void run() {
        // Clearing running ends the loop only after the current pass and its sleep finish.
        while (running) {
            try {
                long start = System.currentTimeMillis();
                // The full delay is slept here, so an empty server is polled once per period.
                if (waitForPlayers && Bukkit.getOnlinePlayers().isEmpty()) {
                    sleep((long) (delaySeconds * 1000));
                } else {
                    // During a reload, backup or rollback the pass is skipped but the sleep still
                    // happens. Tasks run from a copy of the queue, so removals and tasks added by
                    // other threads during the pass don't disturb the iteration.
                    if (!ReloadManager.isReloading() && !DatabaseBackup.isBackingUp() && !DatabaseRollBack.isRunning()) {
                        // Drop tasks that reached their run limit; skip player-bound tasks while nobody is online
                        new LinkedList<>(queue).stream().filter(task -> {
                            // -1 means no run limit. A task queued with limit 1 is removed on the
                            // first pass after its count reaches 1.
                            if (task.getMaxExecutions() != -1 && task.getExecutionCount() >= task.getMaxExecutions()) {
                                queue.remove(task);
                                return false;
                            } else {
                                return !task.requiresOnlinePlayers() || !Bukkit.getOnlinePlayers().isEmpty();
                            }
                        }).forEach(AsyncTask::execute);
                    }
                    // The time the tasks took is subtracted from the delay: with 500 ms and 120 ms
                    // of work, it sleeps 380 ms. When the tasks overrun the delay, the next pass
                    // starts immediately.
                    long waitTime = (long) (delaySeconds * 1000) - (System.currentTimeMillis() - start);
                    if (waitTime >= 0) {
                        sleep(waitTime);
                    }
                }
            } catch (Exception ex) {
                // Any exception, including an interrupt during sleep, is printed and the loop
                // continues.
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Flags any running threads to stop, builds new ones from the current delays, and registers
     * the tasks before starting them. Tasks queued on the previous task thread are not carried
     * over.
     */
    public static void startThreads() {
        if (updaterThread != null && updaterThread.running) {
            updaterThread.running = false;
        }
        updaterThread = new AsyncThread(
                ConfigFile.CONFIG.getProtectedConfig().getDouble("Async-Thread-Settings.Updater-Thread-Delay"),
                true);
        
        if (taskThread != null && taskThread.running) {
            taskThread.running = false;
        }
        taskThread = new AsyncThread(
                ConfigFile.CONFIG.getProtectedConfig().getDouble("Async-Thread-Settings.Task-Thread-Delay"),
                false);
        
        // Must come after both constructors, since it adds straight into the new threads' queues.
        registerTasks();
        
        Messages.sendConsoleFormattedMessage("AsyncThreadStarted", MessageUtil.getDefaultPlaceholders());
        
        updaterThread.start();
        taskThread.start();
    }
    
    /**
     * Every task registered here repeats without limit; it adds the market, mailbox and
     * merchant-head upkeep to the updater thread and the MySQL query to the task thread.
     */
    public static void registerTasks() {
        updaterThread.queue.add(new AsyncTask(InventoryListener::tickExpiredGUIs, -1, 0, true));
        updaterThread.queue.add(new AsyncTask(() -> {
            if (ModuleSwitch.GLOBALMARKET.isEnabled()) {
                GlobalMarket.getGlobalMarket().checkMerchandises();
                if (ReloadManager.isMySQLFor(DatabaseType.GLOBALMARKET) &&
                        ConfigFile.CONFIG.getProtectedConfig().getBoolean("MySQL-Storage.Auto-Refresh.Enabled")) {
                    Bukkit.getOnlinePlayers().stream().forEach(Merchant::getMerchant);
                }
            }
            if (ModuleSwitch.GLOBALMARKET.isEnabled() ||
                    ModuleSwitch.MAILBOX.isEnabled()) {
                Mailbox.checkAllMails();
            }
        }, -1, 0, true));
        // Head updates are only scheduled when the merchant config enables them.
        if (ConfigFile.MERCHANT.getProtectedConfig().getBoolean("Load-Head-Textures-From-GUIs")) {
            updaterThread.queue.add(new AsyncTask(InventoryListener::updateMerchantHeads, -1, 0, true));
        }
        
        ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
        // In multi-storage mode the query runs only if some database type is set to "mysql". It
        // then uses the display name of the first such type, in enum order, as the database named
        // in the query.
        if (ReloadManager.isMySQLMultiStorageEnabled()) {
            if (Arrays.stream(DatabaseType.values())
                    .anyMatch(t -> config.getString("MySQL-Storage.Multi-Storage.Databases." + t.getDisplayName()).equalsIgnoreCase("mysql"))) {
                String database = Arrays.stream(DatabaseType.values()).map(DatabaseType::getDisplayName)
                        .filter(name -> config.getString("MySQL-Storage.Multi-Storage.Databases." + name).equalsIgnoreCase("mysql"))
                        .findFirst().get();
                taskThread.queue.add(new AsyncTask(() -> {
                    MysqlDatabase.getInstance().executeQuery("SHOW TABLES FROM " + database);
                }, -1, config.getInt("MySQL-Storage.Wait-Timeout"), false));
            }
        } else if (config.getBoolean("MySQL-Storage.Enabled")) {
            // Single-storage mode queries the database named in MySQL-Storage.Database instead.
            // Both variants take their third task argument from MySQL-Storage.Wait-Timeout.
            taskThread.queue.add(new AsyncTask(() -> {
                MysqlDatabase.getInstance().executeQuery("SHOW TABLES FROM " + config.getString("MySQL-Storage.Database"));
            }, -1, config.getInt("MySQL-Storage.Wait-Timeout"), false));
        }
    }
    
    /**
     * Queued for one execution on the task thread's next pass, so it may wait up to one full
     * delay.
     */
    public static void queueAsync(Runnable runnable) {
        taskThread.queue.add(new AsyncTask(runnable, 1, 0));
    }
    
    /**
     * When the command is configured as async, the work is deferred to the task thread; otherwise
     * it runs immediately on the caller's thread.
     */
    public static void runCommandAsync(String[] command, Runnable runnable) {
        if (AsyncTaskType.isAsyncCommand(command)) {
            taskThread.queue.add(new AsyncTask(runnable, 1, 0));
        } else {
            runnable.run();
        }
    }
    
    public static void runEventAsync(Event event, Runnable runnable) {
        if (AsyncTaskType.isAsyncEvent(event)) {
            taskThread.queue.add(new AsyncTask(runnable, 1, 0));
        } else {
            runnable.run();
        }
    }
    
    public static void runEventNameAsync(String eventName, Runnable runnable) {
        if (AsyncTaskType.isAsyncEvent(eventName)) {
            taskThread.queue.add(new AsyncTask(runnable, 1, 0));
        } else {
            runnable.run();
        }
    }
    
    /**
     * When the command is configured as async, the runnable is handed to the Bukkit scheduler's
     * runTask, so it runs later on the main server thread. Otherwise it runs inline on the
     * caller's thread.
     */
    public static void runCommandOnMain(String[] command, Runnable runnable) {
        if (AsyncTaskType.isAsyncCommand(command)) {
            Bukkit.getScheduler().runTask(Main.getInstance(), runnable);
        } else {
            runnable.run();
        }
    }
    
    public static void runEventOnMain(Event event, Runnable runnable) {
        if (AsyncTaskType.isAsyncEvent(event)) {
            Bukkit.getScheduler().runTask(Main.getInstance(), runnable);
        } else {
            runnable.run();
        }
    }
    
    public static void runEventNameOnMain(String eventName, Runnable runnable) {
        if (AsyncTaskType.isAsyncEvent(eventName)) {
            Bukkit.getScheduler().runTask(Main.getInstance(), runnable);
        } else {
            runnable.run();
        }
    }

    public static AsyncThread getUpdaterThread() {
        return updaterThread;
    }

    public static AsyncThread getTaskThread() {
        return taskThread;
    }
    
    public boolean isRunning() {
        return running;
    }

    /**
     * Setting false stops the loop after the current pass, in the same way startThreads does.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Returns the live queue itself, so anything added to it is run by this thread.
     */
    public List<AsyncTask> getTasks() {
        return queue;
    }

    public double getDelaySeconds() {
        return delaySeconds;
    }

    public boolean isWaitForPlayers() {
        return waitForPlayers;
    }
    
}
