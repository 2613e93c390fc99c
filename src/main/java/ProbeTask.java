/**
 * A periodic task that calls its Display's process. When the owner stops running, it cancels
 * itself but still makes one more call if Settings2.flowFlag is set.
 */
class ProbeTask extends TimedTask {
    final Display owner;

    ProbeTask(Display p, int i) {
        super(i);
        owner = p;
    }

    @Override
    public void execute() {
        if (!Display.isRunning(owner)) {
            super.cancel();
            if (!Settings2.flowFlag)
                return;
        }

        owner.process(0, "");
    }
}
