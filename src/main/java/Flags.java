/**
 * Two global boolean switches, both false until set.
 */
public class Flags {
    public static boolean loggedIn;
    public static boolean enabled;
}
