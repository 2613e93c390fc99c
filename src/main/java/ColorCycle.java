/**
 * Produces a slowly drifting color. currentColor keeps a start color and a random target in static
 * fields and blends between them over time. Once a blend completes, the target becomes the new
 * start and another target is picked. The blended RGB is converted to HSL and packed into a 16-bit
 * value, which update stores in the public color field for readers.
 */
public class ColorCycle {

    private static int fromColor = -1;
    /**
     * -1 marks that a new random target must be picked; randomColor never returns it because its
     * result is always nonnegative.
     */
    private static int toColor = -1;
    private static long epoch = 0;
    private static long blendStart = 0;
    public static int color;

    public static void update() {
        color = currentColor();
    }

    /**
     * Every channel gets a base of 0 to 16, and one or two channels (never none, never all three)
     * get 196 to 228 more, so the result is a vivid color whose channels are at most 244.
     */
    private static int randomColor() {
        int r = (int)(Math.random() * 17D);
        int g = (int) (Math.random() * 17D);
        int b = (int) (Math.random() * 17D);
        int mask = (int) (Math.random() * 8D);

        if (mask == 0) {
            mask |= 1 << (int) (Math.random() * 3D);
        } else if (mask == 7) {
            mask &= ~(1 << (int) (Math.random() * 3D));
        }
        if ((mask & 1) != 0) r += 196 + (int) (Math.random() * 33D);
        if ((mask & 2) != 0) g += 196 + (int) (Math.random() * 33D);
        if ((mask & 4) != 0) b += 196 + (int) (Math.random() * 33D);

        return r << 16 | g << 8 | b;
    }

    /**
     * Mixes two packed RGB colors by amount 0 to 255. Red and blue are scaled in one multiply
     * through the 0xff00ff mask and green in another, keeping the high byte of each product, so
     * this divides by 256. For example, 0 to 0xff0000 at 128 gives 0x7f0000.
     */
    private static int blend(int from, int to, int amount) {
        if (amount <= 0) return from;
        if (amount >= 255) return to;

        int inverse = 255 - amount;
        return ((((to & 0xff00ff) * amount & ~0xff00ff) |
                ((to & 0xff00) * amount & 0xff0000)) >>> 8) +
               ((((from & 0xff00) * inverse & 0xff0000) |
                ((from & 0xff00ff) * inverse & ~0xff00ff)) >>> 8);
    }

    private static int currentColor() {
        long now = System.currentTimeMillis();
        if (epoch == 0) epoch = now;
        int phase = -1;

        long ticks = (now - epoch) / 5L;
        if (phase == -1) {
            phase = (int) (ticks % 2000L);
            if (phase > 1000) phase = 2000 - phase;
        }
        if (phase < 0) phase = 0;
        else if (phase > 1000) phase = 1000;

        if (blendStart == 0 || toColor == -1) {
            blendStart = now;
            toColor = randomColor();
        }
        if (fromColor == -1) {
            fromColor = 0x32cd32;
        }

        // Transition from one color to the next over 4000ms
        long elapsed = now - blendStart;
        // Progress runs from 0 to 255 over the blend; elapsed 2000 gives 100 * 255 / 200 = 127,
        // about halfway.
        int progress = (int)(elapsed / 20L * 255L / 200L);
        int blended = blend(fromColor, toColor, progress);

        // The target becomes the start, and the -1 makes the next call pick a new target and
        // restart blendStart.
        if (progress >= 255) {
            fromColor = toColor;
            toColor = -1;
        }
        return encodeHsl(blended);
    }

    public static int encodeHsl(int rgb) {
        boolean flowFlag = Settings2.flowFlag;
        // Dividing by 256 rather than 255 keeps every channel below 1.
        double r = (rgb >> 16 & 0xff) / 256D;
        double g = (rgb >> 8 & 0xff) / 256D;
        double b = (rgb       & 0xff) / 256D;
        double min = r;

        if (g < min) min = g;
        if (b < min) min = b;

        double max = r;

        if (g > max) max = g;
        if (b > max) max = b;

        double hueFrac = 0D;
        double sat    = 0D;
        double light  = (min + max) / 2D;
        if (min != max) {
            if (light < 0.5D) sat = (max - min) / (max + min);
            if (light >= 0.5D) sat = (max - min) / (2D - max - min);
            // Red's sector starts at 0, green's at 2 and blue's at 4, plus an offset from the
            // other two channels; with the flag clear, ties go first to red, then to green.
            if (r      == max) hueFrac = (g - b) / (max - min);
            if (g == max && (flowFlag || r != max)) hueFrac = 2D + (b - r) / (max - min);
            if (b == max && (flowFlag || (r != max && g != max))) hueFrac = 4D + (r - g) / (max - min);
        }
        // Sixths of the hue circle become a fraction, and a negative red-sector hue wraps into 0
        // to 1.
        hueFrac /= 6D;
        if (hueFrac < 0D) hueFrac += 1D;

        int hueInt = (int)(hueFrac * 256D);
        int satInt = (int)(sat * 256D);
        int lightInt = (int)(light * 256D);
        if (satInt < 0) satInt = 0;
        if (satInt > 255) satInt = 255;
        if (lightInt < 0) lightInt = 0;
        if (lightInt > 255) lightInt = 255;

        int val;
        if (light > 0.5D) {
            val = (int)((1D - light) * sat * 512D);
            if (flowFlag) val = (int)(light * sat * 512D);
        } else {
            val = (int)(light * sat * 512D);
        }
        if (val < 1) val = 1;

        int range = (int)(hueFrac * val);
        return packHsl(hueInt, satInt, lightInt);
    }

    /**
     * Each lightness threshold passed above 179 halves the saturation, so at 250 it is divided by
     * 16. Hue/4 is packed into 6 bits, sat/32 into 3 and light/2 into 7; hue 128, sat 255 and
     * light 100 give 32768 + 896 + 50 = 33714.
     */
    private static int packHsl(int hue, int sat, int light) {
        if (light > 179) sat /= 2;
        if (light > 192) sat /= 2;
        if (light > 217) sat /= 2;
        if (light > 243) sat /= 2;
        return (hue / 4 << 10) + (sat / 32 << 7) + light / 2;
    }
}
