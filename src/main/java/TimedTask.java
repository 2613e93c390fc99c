/*
 * Runs delayed tasks on one shared scheduler thread, so tasks run one after another. schedule
 * wraps each task in TaskRunner, which handles cancellation and repeats, and then in SafeRunnable,
 * which discards anything thrown.
 */
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses implement execute. cancel only stops future runs and does not interrupt a run already
 * in progress.
 */
public abstract class TimedTask {
    private int delay;
    /**
     * Volatile, so a cancel made on another thread is seen by the scheduler thread.
     */
    private volatile boolean cancelled;
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    public static void schedule(TimedTask task) {
        schedule(task, task.getDelay());
    }

    /**
     * The delay is in milliseconds. Because TaskRunner reads getDelay on each repeat, a setDelay
     * call changes the next interval.
     */
    public static void schedule(TimedTask task, long timedelay) {
        schedule(new TaskRunner(task), timedelay, TimeUnit.MILLISECONDS);
    }

    public static void schedule(Runnable task, long timedelay, TimeUnit timeunit) {
        executor.schedule(new SafeRunnable(task), timedelay, timeunit);
    }

    public TimedTask(int delay) {
        this.delay = delay;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Every Throwable is swallowed, so TaskRunner still reaches its reschedule step.
     */
    public void runSafely() {
        try {
            execute();
        } catch (Throwable e) { }
    }

    public abstract void execute();
}
