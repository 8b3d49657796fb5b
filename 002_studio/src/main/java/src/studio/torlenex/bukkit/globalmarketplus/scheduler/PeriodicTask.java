package studio.torlenex.bukkit.globalmarketplus.scheduler;

public class PeriodicTask {
    
    private final Runnable task;
    private final long delay;
    private final long period;
    private final boolean async;
    private long runCount = 0;
    private long tickCount = 0;
    
    public PeriodicTask(Runnable task, long delay, long period) {
        this.task = task;
        this.delay = delay;
        this.period = period;
        this.async = false;
    }
    
    public PeriodicTask(Runnable task, long delay, long period, boolean async) {
        this.task = task;
        this.delay = delay;
        this.period = period;
        this.async = async;
    }
    
    public void run() {
        if (delay != -1 || period > 0) tickCount++;
        if (period > 0 && tickCount % period != 0) return;
        task.run();
        runCount++;
    }

    public Runnable getTask() {
        return task;
    }

    public long getDelay() {
        return delay;
    }

    public long getPeriod() {
        return period;
    }

    public boolean isAsync() {
        return async;
    }

    public long getRunCount() {
        return runCount;
    }

    public long getTickCount() {
        return tickCount;
    }
}
