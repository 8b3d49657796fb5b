/*
 * Holds a Runnable with delay and period values and counts both calls to execute and runs of the
 * Runnable. Each execute call counts as one tick, and with a positive period the Runnable runs
 * only on ticks whose count is a multiple of the period.
 */
package studio.torlenex.bukkit.globalmarketplus.thread;

public class AsyncTask {
    
    private final Runnable task;
    private final long delay;
    private final long period;
    private final boolean async;
    private long runCount = 0;
    private long tickCount = 0;
    
    public AsyncTask(Runnable task, long delay, long period) {
        this.task = task;
        this.delay = delay;
        this.period = period;
        this.async = false;
    }
    
    public AsyncTask(Runnable task, long delay, long period, boolean async) {
        this.task = task;
        this.delay = delay;
        this.period = period;
        this.async = async;
    }
    
    public void execute() {
        if (delay != -1 || period > 0) tickCount++;
        // With period 3 the Runnable runs on the third, sixth and ninth calls; with period 0 or
        // less it runs on every call.
        if (period > 0 && tickCount % period != 0) return;
        task.run();
        runCount++;
    }

    public Runnable getTask() {
        return task;
    }

    public long getMaxExecutions() {
        return delay;
    }

    public long getPeriod() {
        return period;
    }

    public boolean requiresOnlinePlayers() {
        return async;
    }

    public long getExecutionCount() {
        return runCount;
    }

    public long getTickCount() {
        return tickCount;
    }
}
