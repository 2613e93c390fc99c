/**
 * Holds a single global colour value, which Display uses as its background and as the dialog's
 * starting colour.
 */
public class Options {
    public static int chosenColor;
}
