/**
 * Holds a 64 by 64 byte image for a ripple effect. render rewrites the given pixel array in place
 * from the filter's output, while the filter samples the copy kept as original. brightenAround
 * raises the filter's heights near the center so ripples spread from there.
 */
public class ImageCanvas {

    ImageFilter filter;
    private byte[] pixels;
    private byte[] original;
    private int width;
    private int height;

    public ImageCanvas(byte[] pixels) {
        setPixels(pixels);
    }

    /**
     * The array is used as given and later overwritten. It needs at least 64*64 entries, because
     * the size is fixed here whatever its length. A new filter is built so its buffers match that
     * size.
     */
    void setPixels(byte[] pixels) {
        this.pixels = pixels;
        original = new byte[pixels.length];
        System.arraycopy(pixels, 0, original, 0, pixels.length);

        height = 64;
        width = 64;
        filter = new ImageFilter(this);
    }

    void render() {
        boolean flowFlag = Settings2.flowFlag;
        try {
            filter.filter();
            for (int pos = 0; (flowFlag && pos == 0) || pos < width * height; pos++) {
                pixels[pos] = filter.output[pos];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds 512 to each height in a square of side 2*radius around (32,32) in the filter's current
     * map; with radius 3 that covers rows and columns 29 to 34.
     */
    void brightenAround() {
        boolean flowFlag = Settings2.flowFlag;
        for (int row = 32 - filter.radius; (flowFlag && row == 32 - filter.radius) || row < 32 + filter.radius; row++) {
            for (int col = 32 - filter.radius; (flowFlag && col == 32 - filter.radius) || col < 32 + filter.radius; col++) {
                if (row >= 0 && row < height && col >= 0 && col < width) {
                    filter.weights[filter.rowA + row * width + col] += 512;
                }
            }
        }
    }

    static int getWidth(ImageCanvas c) {
        return c.width;
    }

    static int getHeight(ImageCanvas c) {
        return c.height;
    }

    static byte[] getOriginal(ImageCanvas c) {
        return c.original;
    }
}
