/*
 * Builds a small font archive with a few known glyphs and draws text with BitmapFont and GlyphFont
 * onto small shared canvases. The tests check measured widths and heights, glyph pixels, inline
 * images, underline and strike lines, wave offsets, shadows under a clip, and colour blending.
 * Glyphs and images land in the pixels array, while PixelCanvas2 draws the lines into lines; both
 * are attached before each test. Results are compared as text grids built by CanvasTest.grid, 14
 * pixels per row.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FontTest {

    static final int W = CanvasTest.W;
    /**
     * Both buffers hold 10 rows of 14 pixels.
     */
    int[] pixels = new int[14 * 10];
    int[] lines = new int[14 * 10];

    // 'A' 3x4 solid; 'B' 2x3 stored by columns; 'C' 3x7 with an empty left column and one pixel
    // on the right; 'I' 2x4 and 'i' 1x4 solid; every other glyph is empty
    static PackedResources fontArchive() throws Exception {
        // The f entry starts with a short and the index with an int and a byte. After that, each
        // of the 256 character codes adds to the index two zero bytes, a width short, a height
        // short and a type byte, and adds its mask bytes to f in the same order.
        ByteBuffer2 metrics = Archives.buffer();
        ByteBuffer2 index = Archives.buffer();
        metrics.writeShort(0);
        index.writeInt(0);
        index.writeByte(0);
        for (int c = 0; c < 256; c++) {
            byte[] mask = new byte[0];
            int width = 0;
            int type = 0;
            if (c == 'A' || c == 'I' || c == 'i') {
                width = c == 'A' ? 3 : c == 'I' ? 2 : 1;
                mask = new byte[width * 4];
                Arrays.fill(mask, (byte) 1);
            } else if (c == 'B') {
                width = 2;
                type = 1;
                mask = new byte[] {1, 0, 1, 1, 1, 0};
            } else if (c == 'C') {
                width = 3;
                mask = new byte[21];
                for (int row = 0; row < 7; row++) {
                    mask[row * 3 + 1] = 1;
                }
                mask[3 * 3 + 2] = 1;
            }
            index.writeByte(0);
            index.writeByte(0);
            index.writeShort(width);
            // Height is mask length over width: 12/3 = 4 for A, 6/2 = 3 for B and 21/3 = 7 for C.
            // Empty glyphs get 0, which avoids dividing by zero.
            index.writeShort(width == 0 ? 0 : mask.length / width);
            index.writeByte(type);
            metrics.writeBytesRange(mask, mask.length, 0);
        }
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        entries.put("f", Arrays.copyOf(metrics.data, metrics.position));
        // The glyph data is stored under the name the font constructors receive, "f", and the
        // index under the empty name.
        entries.put("", Arrays.copyOf(index.data, index.position));
        return new PackedResources(Archives.build(entries, Archives.PER_ENTRY));
    }

    @BeforeEach
    void canvas() {
        PixelCanvas.setTarget(10, 14, pixels);
        PixelCanvas2.attachBuffer(lines, 14, 10);
    }

    /**
     * Returns rows from through to - 1. Each row takes 15 characters, 14 pixels plus a separator,
     * and the last separator is dropped.
     */
    static String rows(int[] pixels, int from, int to) {
        String grid = CanvasTest.grid(pixels, 14);
        return grid.substring(from * 15, to * 15 - 1);
    }

    /**
     * Rows 2 to 5 after drawing AB at x 1 with baseline 9: the solid 3 by 4 A, then the three-row
     * B.
     */
    static final String AB = "..###..##.....|..###...#.....|..###..#......|..###.........";

    @Test
    void bitmapFontDrawsMeasuresAndStyles() throws Exception {
        BitmapFont font = new BitmapFont(false, "f", fontArchive());
        // The line height of 7 matches the tallest glyph, C, and a space advances 3, or 4 when the
        // first constructor argument is true.
        assertEquals(7, font.lineHeight);
        assertEquals(9, font.measureWidth("AB"));
        assertEquals(3, font.advance('C'));
        assertEquals(0, font.xOffsets['C']);
        assertEquals(3, font.advance(' '));
        assertEquals(4, new BitmapFont(true, "f", fontArchive()).advance(' '));
        font.resetStyle(W, -1);
        font.drawText("AB", 1, 9);
        assertEquals(AB, rows(pixels, 2, 6));

        PixelCanvas.clearPixels();
        // Sprite 0 is a 2 by 2 image with one transparent pixel, inserted by the <img=0> tag, and
        // it counts towards the measured width of 6.
        font.setSprites(new Sprite[] {new Sprite(new int[] {0x10, 0x10, 0x10, 0}, 2, 2)});
        assertEquals(6, font.measureWidth("B<img=0>"));
        // With these colours set, drawText is expected to put the underline and strike lines in
        // rows 6 and 9 of lines.
        BitmapFont.underlineColour = 0x20;
        BitmapFont.strikeColour = 0x30;
        font.drawText("B<img=0>", 0, 9);
        assertEquals(".##...........|..#...........|.#............", rows(pixels, 2, 5));
        assertEquals("....oo........|....o.........", rows(pixels, 7, 9));
        assertEquals("oooo..........", rows(lines, 6, 7));
        assertEquals("oooo..........", rows(lines, 9, 10));


        PixelCanvas.clearPixels();
        // Colour 0xff0000 at alpha 128 over black gives 0x7f0000. The wave offsets 0 and 2 shift B
        // two rows down, so its top pixel is empty at row 2 and appears at row 4.
        font.setColours(-1, 0xff0000, 128);
        font.drawTextWaved("AB", 1, 9, null, new int[] {0, 2});
        assertEquals(0x7f0000, pixels[2 + 2 * 14]);
        assertEquals(0x7f0000, pixels[7 + 4 * 14]);
        assertEquals(0, pixels[7 + 2 * 14]);
        // a character above 255 draws as a space, as in drawText
        PixelCanvas.clearPixels();
        font.drawTextWaved("A B", 0, 9, null, new int[] {0, 1, 2});
        int[] spaced = pixels.clone();
        PixelCanvas.clearPixels();
        font.drawTextWaved("A\u0100B", 0, 9, null, new int[] {0, 1, 2});
        assertEquals(CanvasTest.grid(spaced, 14), CanvasTest.grid(pixels, 14));

        PixelCanvas.clearPixels();
        font.drawCentredColoured("AB", 5, 9, W, -1);
        assertEquals(AB, rows(pixels, 2, 6));

        PixelCanvas.clearPixels();
        // Only columns 3 to 5 survive the clip. The shadow in colour 0x40 shows one pixel to the
        // right of A and one row below it.
        PixelCanvas.setClip(10, 3, 14, 0);
        font.drawColoured("A", 1, 9, W, 0x40);
        assertEquals("...##.........|...##o........|...##o........|...##o........|...ooo........",
            rows(pixels, 2, 7));
    }

    @Test
    void glyphFontDrawsMeasuresAndStyles() throws Exception {
        GlyphFont font = new GlyphFont(false, "f", fontArchive());
        assertEquals(7, font.lineHeight);
        assertEquals(9, font.measureWidth("AB"));
        // measureHeight takes the tallest glyph in the string: 4 for AB and 7 for CA.
        assertEquals(4, font.measureHeight("AB"));
        assertEquals(7, font.measureHeight("CA"));
        assertEquals(3, font.getAdvance(' '));
        assertEquals(4, new GlyphFont(true, "f", fontArchive()).getAdvance(' '));
        font.setDefaults(W, -1);
        font.drawText("AB", 1, 9);
        assertEquals(AB, rows(pixels, 2, 6));

        PixelCanvas.clearPixels();
        Sprite sprite = new Sprite(new int[] {0x10, 0x10, 0x10, 0, 0x10, 0}, 2, 3);
        font.setSprites(new Sprite[] {sprite});
        assertEquals(6, font.measureWidth("B<img=0>"));
        GlyphFont.underlineColor = 0x20;
        GlyphFont.strikeColor = 0x30;
        // A fills columns 1 to 3, the three-row image sits at columns 5 and 6, and B follows at
        // column 8. The underline and strike rows are broken exactly under the image.
        font.drawTagged("A<img=0>B", 0, 9, false);
        assertEquals(".###....##....|.###.....#....|.###....#.....|.###..........|.....oo.......|.....o........"
            + "|.....o........|..............", rows(pixels, 2, 10));
        assertEquals("ooooo..oooo...", rows(lines, 6, 7));
        assertEquals("ooooo..oooo...", rows(lines, 9, 10));

        PixelCanvas.clearPixels();
        // With alpha 128 the red blends to 0x7f0000, and the offset of 2 again drops B two rows
        // below A.
        font.resetColors(0xff0000, -1, 128);
        font.drawOffsetText("AB", 1, 9, null, new int[] {0, 2});
        assertEquals("..ooo.........|..ooo.........|..ooo..oo.....|..ooo...o.....|.......o......", rows(pixels, 2, 7));
        assertEquals(0x7f0000, pixels[2 + 2 * 14]);
        PixelCanvas.clearPixels();
        font.drawOffsetText("A B", 0, 9, null, new int[] {0, 1, 2});
        int[] spaced = pixels.clone();
        PixelCanvas.clearPixels();
        font.drawOffsetText("A\u0100B", 0, 9, null, new int[] {0, 1, 2});
        assertEquals(CanvasTest.grid(spaced, 14), CanvasTest.grid(pixels, 14));

        PixelCanvas.clearPixels();
        PixelCanvas.setClip(10, 3, 14, 0);
        font.setDefaults(W, 0x40);
        font.drawTagged("A", 1, 9, true);
        assertEquals("...##.........|...##o........|...##o........|...##o........|...ooo........",
            rows(pixels, 2, 7));

        // drawColoredText must give the same pixels as drawText of BiA, with the two extra strings
        // placed before the first.
        PixelCanvas.resetClip();
        PixelCanvas.clearPixels();
        font.drawColoredText("A", 0, 9, "B", "i");
        int[] colored = pixels.clone();
        PixelCanvas.clearPixels();
        font.drawText("BiA", 0, 9);
        assertEquals(CanvasTest.grid(pixels, 14), CanvasTest.grid(colored, 14));
    }
}
