/*
 * AWT frame that hosts a Renderer. It sizes itself so the client area matches the requested width
 * and height, places itself on screen, and forwards paint and update to the renderer. Its
 * getGraphics shifts the drawing origin past the window decorations.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;

final class MainWindow extends Frame
{

    private final Renderer renderer;
    Toolkit toolkit;
    Dimension screenSize;
    int screenWidth;
    int screenHeight;

    // The title is kept XOR-scrambled and decoded once when the class loads.
    private static final String TITLE = decode("");

    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length)
        {
            chars[i] ^= keyAt(i);
            i++;
        }
        return new String(chars).intern();
    }

    private static int keyAt(int index)
    {
        switch (index % 5)
        {
            case 0:
                return 109;
            case 1:
                return 35;
            case 2:
                return 103;
            case 3:
                return 9;
            default:
                return 16;
        }
    }

    public MainWindow(Renderer renderer, int width, int height, boolean undecorated, boolean resizable)
    {
        toolkit = Toolkit.getDefaultToolkit();
        screenSize = toolkit.getScreenSize();
        screenWidth = (int)screenSize.getWidth();
        screenHeight = (int)screenSize.getHeight();
        this.renderer = renderer;
        setTitle(TITLE);
        setUndecorated(undecorated);
        setResizable(resizable);
        // addNotify creates the native peer, so getInsets returns the real border sizes used
        // below.
        addNotify();
        Insets insets = getInsets();
        // Outer size is client size plus borders; for example, a width of 800 with 4-pixel side
        // insets gives 808.
        setSize(width + insets.left + insets.right, height + insets.top + insets.bottom);
        int y = 70;
        // The frame is centred horizontally: a 1920-pixel screen and an 800-pixel width give x =
        // 560. Vertically it sits at 70, or at 0 when undecorated or when the platform check
        // matches.
        int x = (screenWidth - width) / 2;
        int centeredY = (screenHeight - height) / 2;
        if (centeredY - screenHeight == Display.getPlatform())
        {
            y = 0;
        } else
        {
            if (undecorated)
            {
                y = 0;
            }
        }
        setLocation(x, y);
        if (resizable)
        {
            // Resizable windows cannot shrink below 940 by 500.
            Dimension dimension = new Dimension(940, 500);
            setMinimumSize(dimension);
        }
        setVisible(true);
        requestFocus();
        toFront();
        setBackground(Color.BLACK);
    }

    @Override
    public Graphics getGraphics()
    {
        Graphics g = super.getGraphics();
        Insets insets = getInsets();
        // Drawing starts inside the borders, with four more pixels on the left when
        // Display.borderless is 0.
        g.translate(insets.left + (Display.borderless == 0 ? 4 : 0), insets.top);
        return g;
    }

    @Override
    public void update(Graphics g)
    {
        renderer.update(g);
    }

    @Override
    public void paint(Graphics g)
    {
        renderer.paint(g);
    }

    public int getClientWidth()
    {
        Insets insets = getInsets();
        // Client width is outer width minus the side insets, so 808 outer with 4-pixel insets
        // gives 800.
        return getWidth() - (insets.left + insets.right);
    }

    public int getClientHeight()
    {
        Insets insets = getInsets();
        return getHeight() - (insets.top + insets.bottom);
    }
}
