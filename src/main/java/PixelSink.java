/**
 * Drawing target for a pixel-array rectangle or a single pixel.
 */
public interface PixelSink
{

    public abstract void drawPixels(int x, int y, int width, int height, int pixels[], int offset, int scanSize);

    public abstract void setPixel(int x, int y, int color);
}
