/*
 * Base for painted views: update repaints by delegating to paint, and startThread runs a task on a
 * new thread at the given priority.
 */
import java.awt.Graphics;

public abstract class Renderer
{

    public void update(Graphics g)
    {
        paint(g);
    }

    public abstract void paint(Graphics g);

    public void startThread(Runnable task, int priority)
    {
        Thread thread = new Thread(task);
        // A daemon thread does not keep the VM alive once all non-daemon threads end.
        thread.setDaemon(true);
        thread.setPriority(priority);
        thread.start();
    }
}
