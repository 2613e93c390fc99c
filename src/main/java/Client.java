/**
 * Holds one global switch, smoothAnimations, which is false until it is set.
 */
public class Client {
    public static boolean smoothAnimations;
}
