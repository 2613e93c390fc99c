public class PageDecoder
{
    private static final int[] ids =
    {
    };
    private static byte[] byteBuffer = new byte[16384];
    private static int[] intBuffer = new int[16384];

    public static void decodeAll() {
        boolean setting = Settings2.flowFlag;

        try {
            if (Options2.disabled) {
                return;
            }
            int[] ids;
            int i = (ids = PageDecoder.ids).length;
            // when the flag is set, every loop runs its first pass before checking its bound
            boolean skipCheck = setting;
            for (int j = 0; skipCheck || j < i; ++j) {
                skipCheck = false;
                int nId = ids[j];
                if (Game.useBitmaps) {
                    final Bitmap image = Bitmap.get(nId);
                    final Sprite2 sprite;
                    if (image instanceof Sprite2) {
                        sprite = (Sprite2)image;
                        final int state = sprite.width * sprite.height - 1;
                        final int shift = sprite.width * Game.clock.ticks * 2;
                        final int[] pixels = sprite.pixels;
                        final int[] tmp1 = PageDecoder.intBuffer;
                        boolean first = setting;
                        for (int k = 0; first || k <= state; ++k) {
                            first = false;
                            tmp1[k] = pixels[k - shift & state];
                        }
                        sprite.setPixels(tmp1);
                        PageDecoder.intBuffer = pixels;
                        BitmapCache.update(nId);
                        if (!setting) {
                            continue;
                        }
                    }
                    if (image instanceof PixelBitmap) {
                        final PixelBitmap sprite2 = (PixelBitmap)image;
                        final int mask = sprite2.width * sprite2.height - 1;
                        final int shift = sprite2.width * Game.clock.ticks * 2;
                        final int[] srcPixels = sprite2.pixels;
                        final int[] dstPixels = PageDecoder.intBuffer;
                        boolean first = setting;
                        for (int k = 0; first || k <= mask; ++k) {
                            first = false;
                            dstPixels[k] = srcPixels[k - shift & mask];
                        }
                        sprite2.setPixels(dstPixels);
                        PageDecoder.intBuffer = srcPixels;
                        BitmapCache.update(nId);
                        if (!setting) {
                            continue;
                        }
                    }
                    if (!(image instanceof IndexedBitmap) && !(image instanceof IndexedBitmapAlt)) {
                        continue;
                    }
                    final IndexedBitmap sprite3 = (IndexedBitmap)image;
                    final int mask = sprite3.width * sprite3.height - 1;
                    final int shift = sprite3.width * Game.clock.ticks * 2;
                    final byte[] srcIndices = sprite3.getIndices();
                    final byte[] dstIndices = PageDecoder.byteBuffer;
                    boolean first = setting;
                    for (int k = 0; first || k <= mask; ++k) {
                        first = false;
                        dstIndices[k] = srcIndices[k - shift & mask];
                    }
                    sprite3.setIndices(dstIndices);
                    PageDecoder.byteBuffer = srcIndices;
                    BitmapCache.update(nId);
                    if (!setting) {
                        continue;
                    }
                }
                final IndexedSprite indexedsprite = IndexedSpriteCache.sprites[nId];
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
                IndexedSpriteCache.update(nId);
            }
        }
        catch (Exception exception) {
            return;
        }
    }

    public PageDecoder() {
        super();
    }
}
