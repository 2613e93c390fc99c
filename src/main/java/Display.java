/*
 * Opens a window that shows a solid user-chosen colour, a bar along the bottom whose length is the
 * display's count, and a small square at a given point. main registers and selects one Display,
 * loads saved state and opens a 640x480 window. open runs a reset task, starts two background
 * loops and a timed probe, tracks the mouse, shows a colour dialog on each click and saves state
 * when the window closes. render draws into an int array backed by a BufferedImage and then blits
 * it through paint. Static accessors expose each instance's running, stopped, mouse and count
 * fields to other classes in the package.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JColorChooser;

public class Display extends Renderer
{

    public static int version;
    public static int mode;
    public static int timeout;
    public static int alpha = -1;
    public static boolean fastMode;
    public static boolean soundOn;
    public static boolean locked;
    public static boolean muted;
    public static boolean visible;
    public static boolean debug;
    public static boolean compact;
    public static boolean large;
    public static boolean hostOverride;
    public static int borderless;
    private static int platform;
    private static boolean colorFilterEnabled;
    /**
     * main appends each Display it creates here, and getIndex reports an instance's one-based
     * position in this list.
     */
    public static final List<Display> history = new ArrayList<Display>();
    public static final Log log = Log.instance;
    private static Display selected;

    private boolean running;
    private boolean stopped;
    private int mouseX;
    private int mouseY;
    private int count;
    private MainWindow window;
    private BufferedImage frame;
    /**
     * Shares storage with frame's int data buffer, so PixelCanvas writes land in the image without
     * a copy; it is replaced whenever frame is reallocated.
     */
    int[] pixels;

    public static void main(String[] args)
    {
        Display display = new Display();
        history.add(display);
        select(display);
        StateLoader.load();
        display.open(640, 480);
    }

    void open(int width, int height)
    {
        window = new MainWindow(this, width, height, false, false);
        // The reset task runs on the calling thread and finishes before either daemon loop is
        // started.
        new ResetTask(this).run();
        startThread(new PollingLoop(this), Thread.NORM_PRIORITY);
        startThread(new CounterLoop(this), Thread.NORM_PRIORITY);
        TimedTask.schedule(new ProbeTask(this, 100));
        MouseAdapter mouse = new MouseAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent event)
            {
                // Subtracting the insets turns window coordinates into coordinates inside the
                // border, which is the space that render's client width and height describe.
                Insets insets = window.getInsets();
                mouseX = event.getX() - insets.left;
                mouseY = event.getY() - insets.top;
            }

            @Override
            public void mouseClicked(MouseEvent event)
            {
                chooseColor();
            }
        };
        window.addMouseListener(mouse);
        window.addMouseMotionListener(mouse);
        window.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent event)
            {
                // State is saved after stop and before System.exit, because exit ends the VM and
                // no later step would run.
                stop();
                new StateSaver().run();
                System.exit(0);
            }
        });
    }

    void chooseColor()
    {
        // The dialog is modal, so setVisible blocks until it closes; the OK button goes to the
        // chooser listener and the cancel button to the ignoring listener.
        JColorChooser chooser = new JColorChooser(new Color(Options.chosenColor));
        JColorChooser.createDialog(window, "", true, chooser, new ColorChooserListener(this, chooser),
                new IgnoreActionListener(this)).setVisible(true);
    }

    void stop()
    {
        running = false;
        stopped = true;
    }

    void render(int x, int y)
    {
        int width = window.getClientWidth();
        int height = window.getClientHeight();
        // The image is reallocated only when the client size changes, for example on a resize from
        // 640x480 to 800x600; otherwise the same pixels are overwritten in place.
        if (frame == null || frame.getWidth() != width || frame.getHeight() != height)
        {
            frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            pixels = ((DataBufferInt)frame.getRaster().getDataBuffer()).getData();
        }
        // mark is the RGB complement of the background, for example 0x204060 gives 0xdfbf9f, so
        // the bar and the cursor square contrast with it.
        int mark = ~Options.chosenColor & 0xffffff;
        PixelCanvas.setTarget(height, width, pixels);
        // fillRect takes height, y, x, colour and width: this call clears the whole frame, the
        // next draws a 10-pixel-high bar of length count at the bottom edge, and the last draws a
        // 5x5 square centred on (x, y).
        PixelCanvas.fillRect(height, 0, 0, Options.chosenColor, width);
        PixelCanvas.fillRect(10, height - 10, 0, mark, count);
        PixelCanvas.fillRect(5, y - 2, x - 2, mark, 5);
        Graphics g = window.getGraphics();
        // getGraphics can return null, for example before the window is displayable, and then the
        // blit is skipped.
        if (g != null)
        {
            paint(g);
            g.dispose();
        }
    }

    @Override
    public void paint(Graphics g)
    {
        if (frame != null)
        {
            g.drawImage(frame, 0, 0, null);
        }
    }

    public void process(int type, String message)
    {
        // Both arguments are ignored; each call only advances the shared clock by one tick.
        Game.clock.ticks++;
    }

    public int getIndex()
    {
        // indexOf gives -1 for a Display that is not in history, so the result is 0 for it and 1
        // for the first entry.
        return history.indexOf(this) + 1;
    }

    public static Display current()
    {
        return selected;
    }

    public static void select(Display display)
    {
        selected = display;
    }

    public static int getPlatform()
    {
        return platform;
    }

    public static boolean isColorFilterEnabled()
    {
        return colorFilterEnabled;
    }

    static boolean isRunning(Display display)
    {
        return display.running;
    }

    static boolean isStopped(Display display)
    {
        return display.stopped;
    }

    static int getMouseX(Display display)
    {
        return display.mouseX;
    }

    static int getMouseY(Display display)
    {
        return display.mouseY;
    }

    static int getCount(Display display)
    {
        return display.count;
    }

    static void setCount(Display display, int count)
    {
        display.count = count;
    }

    /**
     * Puts the display back into its running state with count 0; stop clears running and sets
     * stopped.
     */
    static void reset(Display display)
    {
        display.running = true;
        display.stopped = false;
        display.count = 0;
    }
}
