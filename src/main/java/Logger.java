/*
 * Static helpers that name a .display folder in the user's home directory and print messages to
 * standard error.
 */
import java.io.File;

public class Logger {

    public static String getDirectory() {
        return System.getProperty("user.home") + File.separator + ".display";
    }

    public static void report(String message) {
        System.err.println(message);
    }

    public static void reportError(String message) {
        System.err.println(message);
    }
}
