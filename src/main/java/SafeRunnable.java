/**
 * Wraps a Runnable so that any Exception or Error it throws is discarded and run returns normally.
 */
class SafeRunnable implements Runnable {
    private final Runnable runnable;

    SafeRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } catch (Exception e) {
        } catch (Throwable e) { }
    }
}
