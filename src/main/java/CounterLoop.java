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
        boolean flag = Settings2.flag;
        for(boolean flag1 = ! flag;;)
        {
            if (flag1)
            {
                if (Display.isStopped(owner))
                {
                    return;
                }
                flag1 = false;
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
                    e.printStackTrace();
                    flag1 = true;
                    continue;
                }
                flag1 = true;
            }
        }
    }
}
