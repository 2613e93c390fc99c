/*
 * Builds a tiny sprite archive in memory and checks how sprites decode, draw, transform and
 * recolour. The archive has one pixel entry and one header entry describing a 6x4 canvas and two
 * frames. The tests check that IndexedSprite reads each frame, draws it through PixelCanvas with
 * index 0 left transparent and with clipping, and mirrors, resizes, halves and palette-shifts the
 * result. Sprite2 is checked for how it turns 24-bit pixels into pixels with alpha.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SpriteTest {

    static final int R = 0xff0000;
    static final int G = 0x00ff00;

    // canvas 6x4, palette {0, red, green}; frame 0: 2x2 by rows at (1, 0); frame 1: 3x2 by columns at (2, 1)
    static PackedResources spriteArchive() throws Exception {
        ByteBuffer2 pixels = Archives.buffer();
        pixels.writeShort(0);
        // The first four index bytes are frame 0 stored row by row. The last six are frame 1
        // stored column by column, so (1,0), (2,2) and (0,1) are its three columns.
        pixels.writeBytesRange(new byte[] {1, 1, 2, 2, 1, 0, 2, 2, 0, 1}, 10, 0);
        ByteBuffer2 header = Archives.buffer();
        header.writeShort(6);
        header.writeShort(4);
        // The palette count of 3 includes index 0, which has no colour written and reads back as
        // 0.
        header.writeByte(3);
        header.writeMedium(R);
        header.writeMedium(G);
        // Each row is offsetX, offsetY, width, height, and then 0 for row order or 1 for column
        // order, written as byte, byte, short, short, byte.
        int[][] frames = {{1, 0, 2, 2, 0}, {2, 1, 3, 2, 1}};
        for (int[] f : frames) {
            header.writeByte(f[0]);
            header.writeByte(f[1]);
            header.writeShort(f[2]);
            header.writeShort(f[3]);
            header.writeByte(f[4]);
        }
        // LinkedHashMap keeps insertion order, so the pixel entry goes into the archive before the
        // header entry.
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        entries.put("s", Arrays.copyOf(pixels.data, pixels.position));
        entries.put("", Arrays.copyOf(header.data, header.position));
        return new PackedResources(Archives.build(entries, Archives.PER_ENTRY));
    }

    @Test
    void indexedSpriteReadsFramesAndDrawsWithTransparencyAndClip() throws Exception {
        IndexedSprite first = new IndexedSprite(spriteArchive(), "s", 0);
        assertArrayEquals(new int[] {0, R, G}, first.palette);
        assertArrayEquals(new byte[] {1, 1, 2, 2}, first.indices);
        assertEquals(1, first.offsetX);

        IndexedSprite sprite = new IndexedSprite(spriteArchive(), "s", 1);
        // Frame 1's column-stored bytes come back in row order: rows 1,2,0 and 0,2,1.
        assertArrayEquals(new byte[] {1, 2, 0, 0, 2, 1}, sprite.indices);
        int[] canvas = new int[6 * 4];
        Arrays.fill(canvas, 7);
        PixelCanvas.setTarget(4, 6, canvas);
        sprite.draw(0, 0);
        // Frame 1 lands at offset (2,1). Row y=1 covers elements 8..10 (y*6+x) with indices 1,2,0,
        // giving R, G and an untouched 7 because index 0 is skipped. Row 2 covers elements 14..16
        // with indices 0,2,1.
        assertArrayEquals(new int[] {7, 7, 7, 7, 7, 7, 7, 7, R, G, 7, 7, 7, 7, 7, G, R, 7, 7, 7, 7, 7, 7, 7}, canvas);
        Arrays.fill(canvas, 7);
        PixelCanvas.setClip(2, 3, 6, 0);
        sprite.draw(0, 0);
        // Only G at element 9 (x=3, y=1) survives, so this clip excludes column 2 and row 2.
        assertArrayEquals(new int[] {7, 7, 7, 7, 7, 7, 7, 7, 7, G, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7}, canvas);
    }

    @Test
    void indexedSpriteTransforms() throws Exception {
        IndexedSprite sprite = new IndexedSprite(spriteArchive(), "s", 1);
        sprite.flipHorizontal();
        // Each row is reversed. offsetX is mirrored across the canvas: 6 - 3 - 2 = 1.
        assertArrayEquals(new byte[] {0, 2, 1, 1, 2, 0}, sprite.indices);
        assertEquals(1, sprite.offsetX);
        sprite.flipVertical();
        assertArrayEquals(new byte[] {1, 2, 0, 0, 2, 1}, sprite.indices);
        // Swapping the two rows restores the original order, and offsetY mirrors to 4 - 2 - 1 = 1.
        assertEquals(1, sprite.offsetY);
        sprite.resizeToCanvas();
        assertEquals(6, sprite.frameWidth);
        assertEquals(0, sprite.offsetX);
        // The frame grows to the full 6x4 canvas. Its rows go to elements 7..9 and 13..15 (x 1..3
        // in rows 1 and 2), and every other index is 0.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 0, 0, 0, 0, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0},
            sprite.indices);

        IndexedSprite half = new IndexedSprite(spriteArchive(), "s", 1);
        half.halveSize();
        assertEquals(3, half.frameWidth);
        assertEquals(2, half.frameHeight);
        assertArrayEquals(new byte[] {0, 2, 0, 0, 2, 1}, half.indices);

        half.palette[1] = 0x80f010;
        // Each channel gets its own shift and is clamped to 0..255. For 0x80f010, red becomes
        // 0x80+16=0x90, green 0xf0-300 clamps to 0, and blue 0x10+300 clamps to 0xff. Palette
        // entry 0 is shifted as well.
        half.shiftPalette(16, -300, 300);
        assertArrayEquals(new int[] {0x1000ff, 0x9000ff, 0x1000ff}, half.palette);
    }

    @Test
    void sprite2ReadsOpaquePixelsWithAlphaBit() {
        ByteBuffer2 data = Archives.buffer();
        data.writeMedium(0x123456);
        data.writeMedium(0xffffff);
        data.position = 0;
        Sprite2 solid = new Sprite2(2, 1, data);
        // Each nonzero 24-bit pixel gains alpha 0xff000000.
        assertArrayEquals(new int[] {0xff123456, 0xffffffff}, solid.pixels);
        assertEquals(0xff123456, solid.getPixel(0));
        assertTrue(solid.opaque);
        data.position = 0;
        // Only the first pixel is overwritten with 0; the second still reads 0xffffff. A zero
        // pixel keeps alpha 0 and clears opaque.
        data.writeMedium(0);
        data.position = 0;
        Sprite2 holed = new Sprite2(2, 1, data);
        assertEquals(0, holed.getPixel(0));
        assertFalse(holed.opaque);
    }
}
