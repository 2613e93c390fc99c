/**
 * Area with a width and height that supplies a PixelSink to draw on.
 */
public interface Surface
{

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract PixelSink getRenderer();
}
