/**
 * Holds a global switch and a shared Clock whose tick count Display.process advances by one on
 * each call.
 */
public class Game {
    public static boolean useBitmaps;
    public static final Clock clock = new Clock();

    static final class Clock {
        int ticks;
    }
}
