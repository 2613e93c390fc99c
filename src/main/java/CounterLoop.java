/**
 * Background loop that raises the owner's count by one about every 10 ms while the count is below
 * the mouse x position, so it climbs toward that x but never falls. Between steps it returns once
 * the owner reports stopped.
 */
class CounterLoop
    implements Runnable
{

    final Display owner;

    CounterLoop(Display display)
    {
        owner = display;
    }

    @Override
    public void run()
    {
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
                if (Display.getCount(owner) < Display.getMouseX(owner))
                {
                    Display.setCount(owner, Display.getCount(owner) + 1);
                }
                try
                {
                    Thread.sleep(10L);
                }
                catch(InterruptedException e)
                {
                    // An interrupt does not end the loop; control goes on to the next stop check.
                    e.printStackTrace();
                    flag = true;
                    continue;
                }
                flag = true;
            }
        }
    }
}
