/**
 * Creates a Surface of the requested width and height.
 */
public interface SurfaceFactory
{

    public abstract Surface createSurface(int width, int height);
}
