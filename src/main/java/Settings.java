/**
 * Groups a style reference with thirteen int fields and one byte field; it has no methods.
 */
public final class Settings {

    public Style style;
    
    int width;

    int height;

    int depth;

    int padding;

    public int opacity;

    int fillColor;

    int borderColor;

    byte flags;

    int x;

    int y;

    int left;

    int top;

    public int right;

    int bottom;
}
