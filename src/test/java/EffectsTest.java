/*
 * Checks four rendering effects in isolation. A ripple canvas writes into a byte array owned by
 * the caller, and an HSL encoder feeds a cycling colour. Spot animations step through frames and
 * build scaled, rotated models, and texture animation has nothing to animate. spotAnimation fills
 * the shared static caches Model.loaded and GraphicEffect.cache with one model and one three-frame
 * effect. The smooth-animation test turns Client.smoothAnimations on and restores it in finally,
 * so the other tests see the default.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class EffectsTest {

    @Test
    void rippleReachesTheCallersPixelsFrameAfterFrame() {
        // Each value is the column XORed with the row of a 64 by 64 grid, so the pixels vary and
        // any change by the ripple shows up.
        byte[] image = new byte[64 * 64];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i % 64 ^ i / 64);
        }
        byte[] pixels = image.clone();
        ImageCanvas canvas = new ImageCanvas(pixels);
        // With no disturbance the first render leaves the pixels unchanged. brightenAround then
        // starts a ripple that changes the same array on each later render, while pixel 0 keeps
        // its value.
        canvas.render();
        assertArrayEquals(image, pixels);
        canvas.brightenAround();
        canvas.render();
        byte[] second = pixels.clone();
        assertFalse(Arrays.equals(image, second));
        canvas.render();
        assertFalse(Arrays.equals(second, pixels));
        assertEquals(image[0], pixels[0]);
    }

    @Test
    void colourCycleEncodesHueSaturationAndLightness() {
        // Hue goes from bit 10 up, scaled to 0-63; saturation sits in bits 7-9, scaled to 0-7;
        // lightness takes the low seven bits. For example, pure blue has hue 2/3, giving 42, full
        // saturation 7 and mid lightness 63, while white encodes as lightness 127 alone.
        assertEquals((21 << 10) + (4 << 7) + 63, ColorCycle.encodeHsl(0x32cd32));
        assertEquals((42 << 10) + (7 << 7) + 63, ColorCycle.encodeHsl(0x0000ff));
        assertEquals(127, ColorCycle.encodeHsl(0xffffff));
        assertEquals((53 << 10) + (7 << 7) + 63, ColorCycle.encodeHsl(0xff00ff));
        // After update, color is expected to equal the encoding of 0x32cd32.
        ColorCycle.update();
        assertEquals(ColorCycle.encodeHsl(0x32cd32), ColorCycle.color);
    }

    private static AnimFrame spotAnimation(int scale, int rotation) {
        // The model has a single vertex at (10, 20, 30) under id 7. The effect's sequence shows
        // frames 100, 101 and 102 for 2, 3 and 4 ticks. The AnimFrame is built only after both
        // caches are filled.
        Model source = new Model(0, new Model[0]);
        source.verticesX = new int[] {10};
        source.verticesY = new int[] {20};
        source.verticesZ = new int[] {30};
        Model.loaded.put(7, source);
        AnimationSequence sequence = new AnimationSequence();
        sequence.frameCount = 3;
        sequence.frameIds = new int[] {100, 101, 102};
        sequence.frameDelays = new int[] {2, 3, 4};
        GraphicEffect effect = new GraphicEffect();
        effect.animation = sequence;
        effect.modelId = 7;
        effect.scaleHorizontal = scale;
        effect.rotation = rotation;
        effect.ambient = 6;
        GraphicEffect.cache = new GraphicEffect[] {effect};
        return new AnimFrame(0, 10, 5, 0, 0, 0, 0);
    }

    @Test
    void spotAnimationStepsFramesAndBuildsScaledRotatedModels() {
        AnimFrame frame = spotAnimation(256, 90);
        // 15 equals the constructor arguments 10 plus 5.
        assertEquals(15, frame.totalTime);
        Model model = frame.buildImage();
        assertEquals(100, model.frame);
        // Scale 256 doubles the horizontal axes and rotation 90 maps (x, z) = (10, 30) to (30,
        // -10), giving (60, -20); y keeps 20. At scale 128, which leaves sizes unchanged, rotation
        // 180 gives (-10, -30) and rotation 270 gives (-30, 10).
        assertArrayEquals(new int[] {60}, model.verticesX);
        assertArrayEquals(new int[] {20}, model.verticesY);
        assertArrayEquals(new int[] {-20}, model.verticesZ);
        // The effect's ambient of 6 appears as 70 in the model.
        assertEquals(70, model.lightAmbient);
        assertEquals(850, model.lightContrast);
        assertTrue(model.skeletonPrepared);
        // Frame 100 is still shown after its 2 ticks and gives way to 101 one tick later. The
        // further 9 ticks cover 101 and 102 (3 + 4) and go beyond them, so the animation finishes
        // and builds with frame -1.
        frame.advance(2);
        assertEquals(100, frame.buildImage().frame);
        frame.advance(1);
        assertEquals(101, frame.buildImage().frame);
        frame.advance(4 + 5);
        assertTrue(frame.finished);
        assertEquals(-1, frame.buildImage().frame);

        Model half = spotAnimation(128, 180).buildImage();
        assertArrayEquals(new int[] {-10, -30}, new int[] {half.verticesX[0], half.verticesZ[0]});
        Model threeQuarters = spotAnimation(128, 270).buildImage();
        assertArrayEquals(new int[] {-30, 10}, new int[] {threeQuarters.verticesX[0], threeQuarters.verticesZ[0]});
        AnimFrame unloaded = spotAnimation(128, 0);
        // With Model.loaded emptied, the source model can't be found and buildImage returns null.
        Model.loaded.clear();
        assertNull(unloaded.buildImage());
    }

    @Test
    void smoothSpotAnimationBlendsTowardsTheNextFrame() {
        // In smooth mode the model also carries the next frame and the current frame's length for
        // blending. After the last frame, the next frame wraps back to 100.
        Client.smoothAnimations = true;
        try {
            AnimFrame frame = spotAnimation(128, 0);
            Model model = frame.buildImage();
            assertEquals(100, model.frame);
            assertEquals(101, model.nextFrame);
            assertEquals(2, model.frameLength);
            frame.advance(3 + 4 + 1);
            model = frame.buildImage();
            assertEquals(102, model.frame);
            assertEquals(100, model.nextFrame);
            assertEquals(1, model.frameElapsed);
        } finally {
            Client.smoothAnimations = false;
        }
    }

    @Test
    void textureAnimationHasNoIdsToAnimate() {
        // decodeAll finds no texture ids, so neither change set gains entries.
        BitmapCache.changed.clear();
        PageDecoder.decodeAll();
        assertTrue(BitmapCache.changed.isEmpty());
        assertTrue(IndexedSpriteCache.changed.isEmpty());
    }
}
