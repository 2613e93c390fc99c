/**
 * Scrolls the image data of each id in ids by two rows per game tick, copying through a shared
 * scratch array and then swapping that array with the image's own. When Game.useBitmaps is set,
 * the image comes from Bitmap.get, is handled according to its pixel or index type, and
 * BitmapCache.update is called. Otherwise the IndexedSpriteCache entry is scrolled and
 * IndexedSpriteCache.update is called. The two static buffers are reused across calls, so
 * scrolling itself allocates no arrays.
 */
public class PageDecoder
{
    /**
     * Image ids scrolled on each decodeAll pass, in this order.
     */
    private static final int[] ids =
    {
    };
    /**
     * Scratch arrays for index and pixel data. Each scroll hands one to the image and keeps the
     * image's old array in its place, so after the first pass their length follows the images.
     */
    private static byte[] byteBuffer = new byte[16384];
    private static int[] intBuffer = new int[16384];

    public static void decodeAll() {
        boolean setting = Settings2.flowFlag;

        try {
            // Skips the whole pass when Options2.disabled is set.
            if (Options2.disabled) {
                return;
            }
            // when the flag is set, every loop runs its first pass before checking its bound
            boolean skipCheck = setting;
            for (int j = 0; skipCheck || j < ids.length; ++j) {
                skipCheck = false;
                int id = ids[j];
                if (Game.useBitmaps) {
                    final Bitmap image = Bitmap.get(id);
                    final Sprite2 sprite;
                    if (image instanceof Sprite2) {
                        sprite = (Sprite2)image;
                        // The mask wraps indices correctly only when width*height is a power of
                        // two; 64x64 gives 4096 and a mask of 4095.
                        final int mask = sprite.width * sprite.height - 1;
                        // The shift is two rows per tick: width 64 at tick 3 gives 384, so
                        // destination k reads source k-384 wrapped by the mask, and k=0 reads
                        // index 3712.
                        final int shift = sprite.width * Game.clock.ticks * 2;
                        final int[] srcPixels = sprite.pixels;
                        final int[] dstPixels = PageDecoder.intBuffer;
                        boolean first = setting;
                        for (int k = 0; first || k <= mask; ++k) {
                            first = false;
                            dstPixels[k] = srcPixels[k - shift & mask];
                        }
                        sprite.setPixels(dstPixels);
                        // The bitmap now owns the scratch array, and its old pixels become the
                        // scratch for the next image.
                        PageDecoder.intBuffer = srcPixels;
                        BitmapCache.update(id);
                        // Without the flag, each image takes only the first branch that matches
                        // its type.
                        if (!setting) {
                            continue;
                        }
                    }
                    if (image instanceof PixelBitmap) {
                        final PixelBitmap bitmap = (PixelBitmap)image;
                        final int mask = bitmap.width * bitmap.height - 1;
                        final int shift = bitmap.width * Game.clock.ticks * 2;
                        final int[] srcPixels = bitmap.pixels;
                        final int[] dstPixels = PageDecoder.intBuffer;
                        boolean first = setting;
                        for (int k = 0; first || k <= mask; ++k) {
                            first = false;
                            dstPixels[k] = srcPixels[k - shift & mask];
                        }
                        bitmap.setPixels(dstPixels);
                        PageDecoder.intBuffer = srcPixels;
                        BitmapCache.update(id);
                        if (!setting) {
                            continue;
                        }
                    }
                    // Images of any other type are left unchanged.
                    if (!(image instanceof IndexedBitmap) && !(image instanceof IndexedBitmapAlt)) {
                        continue;
                    }
                    final IndexedBitmap indexed = (IndexedBitmap)image;
                    final int mask = indexed.width * indexed.height - 1;
                    final int shift = indexed.width * Game.clock.ticks * 2;
                    final byte[] srcIndices = indexed.getIndices();
                    final byte[] dstIndices = PageDecoder.byteBuffer;
                    boolean first = setting;
                    for (int k = 0; first || k <= mask; ++k) {
                        first = false;
                        dstIndices[k] = srcIndices[k - shift & mask];
                    }
                    indexed.setIndices(dstIndices);
                    PageDecoder.byteBuffer = srcIndices;
                    BitmapCache.update(id);
                    if (!setting) {
                        continue;
                    }
                }
                // Without bitmaps, the frame size of the cached indexed sprite sets the wrap and
                // the shift instead.
                final IndexedSprite indexedsprite = IndexedSpriteCache.sprites[id];
                final int mask = indexedsprite.frameWidth * indexedsprite.frameHeight - 1;
                final int shift = indexedsprite.frameWidth * Game.clock.ticks * 2;
                final byte[] indices = indexedsprite.indices;
                final byte[] buffer = PageDecoder.byteBuffer;
                boolean first = setting;
                for (int k = 0; first || k <= mask; ++k) {
                    first = false;
                    buffer[k] = indices[k - shift & mask];
                }
                indexedsprite.indices = buffer;
                PageDecoder.byteBuffer = indices;
                IndexedSpriteCache.update(id);
            }
        }
        catch (Exception exception) {
            // Any exception, such as a scratch array shorter than width*height, ends the whole
            // pass and leaves later ids unscrolled for this call.
            return;
        }
    }

    public PageDecoder() {
        super();
    }
}
