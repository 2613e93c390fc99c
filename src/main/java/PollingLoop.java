/**
 * Background loop that calls the owner's render with the current mouse position about every 50 ms.
 * Between calls it checks whether the owner has stopped and returns if so.
 */
class PollingLoop
    implements Runnable
{

    final Display owner;

    PollingLoop(Display display)
    {
        owner = display;
    }

    @Override
    public void run()
    {
        // Starting the flag as !Settings2.flag decides whether the first pass is a stop check or a
        // render.
        for(boolean flag = ! Settings2.flag;;)
        {
            if (flag)
            {
                if (Display.isStopped(owner))
                {
                    return;
                }
                flag = false;
            } else
            {
                owner.render(Display.getMouseX(owner), Display.getMouseY(owner));
                try
                {
                    Thread.sleep(50L);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                    flag = true;
                    continue;
                }
                flag = true;
            }
        }
    }
}
