/**
 * Three global boolean switches, all false until set.
 */
public class Options2 {
    public static boolean showHints;
    public static boolean showTips;
    public static boolean disabled;
}
