/**
 * Runnable that, when run, calls Display.reset on its owning display.
 */
class ResetTask
    implements Runnable
{

    final Display owner;

    ResetTask(Display display)
    {
        owner = display;
    }

    @Override
    public void run()
    {
        Display.reset(owner);
    }
}
