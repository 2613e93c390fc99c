/**
 * Runs a TimedTask once if it is not cancelled. With Settings2.flowFlag clear, it reschedules the
 * task at its current delay until the task cancels itself; with the flag set, each task runs at
 * most once.
 */
class TaskRunner implements Runnable {
    private final TimedTask task;

    TaskRunner(TimedTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (!task.isCancelled()) {
            task.runSafely();

            if (!Settings2.flowFlag) {
                // reschedule until the task cancels itself
                if (!task.isCancelled())
                    TimedTask.schedule(task, task.getDelay());
                return;
            }
        }
    }
}
