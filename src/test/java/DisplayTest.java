/*
 * Drives the display window through Swing from start to stop. The test opens it, moves the pointer
 * and checks the recorded position and that the game clock ticks. It then clicks the window to
 * bring up a colour chooser, confirms one colour and cancels another, and finally stops the
 * display and checks that ticking and repainting halt. The helpers find components by type and
 * button text, poll for the chooser dialog and set its colour on the event thread. The steps must
 * run in this order because each relies on the state the previous one left.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

class DisplayTest {

    /**
     * Depth-first search that returns the first component of the given type, or null if none
     * matches. When text is non-null, the match also compares the component's button text, so a
     * non-null text only suits button types.
     */
    private static <T> T find(Container root, Class<T> type, String text) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Checks every 50 ms, for up to 100 rounds (about five seconds), for any showing JDialog, and
     * fails the test if none appears.
     */
    private static JDialog waitForDialog() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no colour chooser");
    }

    /**
     * The click lands 5 pixels inside the client area's top-left corner. It is posted with
     * invokeLater because the modal chooser would otherwise block this thread until it closed.
     */
    private static void choose(MainWindow window, int rgb, String button) throws Exception {
        Insets insets = window.getInsets();
        EventQueue.invokeLater(() -> window.dispatchEvent(new MouseEvent(window, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, insets.left + 5, insets.top + 5, 1, false)));
        JDialog dialog = waitForDialog();
        // invokeAndWait sets the colour and presses the button on the event thread, and the colour
        // is stored before the caller's assertions run.
        EventQueue.invokeAndWait(() -> {
            find(dialog.getContentPane(), JColorChooser.class, null).setColor(rgb);
            find(dialog.getContentPane(), AbstractButton.class, button).doClick();
        });
    }

    @Test
    void windowFollowsPointerTicksTakesColourAndStops() throws Exception {
        Display display = new Display();
        display.open(200, 150);
        MainWindow window = null;
        // The display creates its own frame, so the test picks the showing MainWindow out of all
        // frames.
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof MainWindow && frame.isShowing()) {
                window = (MainWindow) frame;
            }
        }
        Insets insets = window.getInsets();
        // The pointer position is offset by the insets, so the display should report 60 through
        // getCount and 40 through getMouseY.
        window.dispatchEvent(new MouseEvent(window, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0,
                insets.left + 60, insets.top + 40, 0, false));
        // The tick count is sampled before a 1.5 second pause so the later assertion shows the
        // clock advanced on its own.
        int ticks = Game.clock.ticks;
        Thread.sleep(1500);
        assertEquals(60, Display.getCount(display));
        assertEquals(40, Display.getMouseY(display));
        assertTrue(Game.clock.ticks > ticks);

        // Pressing OK must store the colour and, after a short wait, paint it at pixel 10; the
        // alpha byte is masked off.
        choose(window, 0x336699, "OK");
        Thread.sleep(300);
        assertEquals(0x336699, Options.chosenColor & 0xffffff);
        assertEquals(0x336699, display.pixels[10] & 0xffffff);
        choose(window, 0x00ff00, "Cancel");
        assertEquals(0x336699, Options.chosenColor & 0xffffff);

        // After stop, the tick count stays fixed over half a second, and the red put in
        // Options.chosenColor never reaches pixel 10.
        display.stop();
        Thread.sleep(300);
        ticks = Game.clock.ticks;
        Options.chosenColor = 0xff0000;
        Thread.sleep(500);
        assertEquals(ticks, Game.clock.ticks);
        assertEquals(0x336699, display.pixels[10] & 0xffffff);
        window.dispose();
    }
}
