/*
 * Checks the static drawing routines of PixelCanvas and PixelCanvas2 on small pixel buffers,
 * comparing whole images through grid strings and single pixels by value. Each test attaches an
 * array first, because both canvases keep their target and clip in static state that carries from
 * call to call.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CanvasTest {

    static final int W = 0xffffff;

    // one character a pixel: '.' for 0, '#' for white, 'o' for any other colour
    static String grid(int[] pixels, int width) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < pixels.length; i++) {
            out.append(pixels[i] == 0 ? '.' : pixels[i] == W ? '#' : 'o');
            // A '|' separates rows and is left off after the last pixel.
            if (i % width == width - 1) {
                out.append(i == pixels.length - 1 ? "" : "|");
            }
        }
        return out.toString();
    }

    @Test
    void pixelCanvasFillsBlendsAndClips() {
        int[] p = new int[8 * 6];
        PixelCanvas.setTarget(6, 8, p);
        // Argument order is height, y, x, colour and width: rows -1 to 1 are clipped to 0 and 1,
        // and columns 6 to 10 to 6 and 7.
        PixelCanvas.fillRect(3, -1, 6, W, 5);
        assertEquals("......##|......##|........|........|........|........", grid(p, 8));
        // The expected grid shows that this clip leaves rows 1 to 4 and columns 1 to 6 drawable,
        // so the 10x10 fill covers only that area.
        PixelCanvas.setClip(5, 1, 7, 1);
        PixelCanvas.fillRectCopy(10, 0, 0, 0x10, 10);
        assertEquals("......##|.oooooo#|.oooooo.|.oooooo.|.oooooo.|........", grid(p, 8));
        // Clearing zeroes the pixels but keeps the clip, which is why the next rectangle border
        // and lines stay inside rows 1 to 4.
        PixelCanvas.clearPixels();
        PixelCanvas.drawRectBorder(1, 6, 4, W, 1);
        assertEquals("........|.######.|.#....#.|.#....#.|.######.|........", grid(p, 8));
        // Row 0 is outside the clip, so this horizontal line draws nothing, and the vertical line
        // from -2 of length 20 only fills column 3 in rows 2 and 3.
        PixelCanvas.drawHLine(0, W, 8, 0);
        PixelCanvas.drawVLine(-2, W, 20, 3);
        assertEquals("........|.######.|.#.#..#.|.#.#..#.|.######.|........", grid(p, 8));

        // Setting the target again restores a full-size clip, so the following fill covers every
        // pixel.
        PixelCanvas.setTarget(6, 8, p);
        PixelCanvas.clearPixels();
        PixelCanvas.fillRect(6, 0, 0, 0x204060, 8);
        // At alpha 128, red over 0x204060 gives (255 + 32) / 2 = 143 = 0x8f in red, half the green
        // and half the blue; column 3 of the row is outside the rectangle.
        PixelCanvas.blendRect(0xff0000, 1, 2, 1, 128, 1);
        assertEquals(0x8f2030, p[9]);
        assertEquals(0x204060, p[11]);
        // Alpha 256 copies the colour onto the border, and the inner pixel (5, 3) keeps the
        // background.
        PixelCanvas.blendRectBorder(2, 3, 256, W, 3, 4);
        assertEquals(W, p[4 + 2 * 8]);
        assertEquals(W, p[6 + 3 * 8]);
        assertEquals(0x204060, p[5 + 3 * 8]);
        // The gradient runs from red in row 4 to blue in row 5; at alpha 0 the second call leaves
        // its column unchanged.
        PixelCanvas.blendGradientRect(0, 4, 1, 2, 0xff0000, 0x0000ff, 256);
        assertEquals(0xff0000, p[4 * 8]);
        assertEquals(0x7f007f, p[5 * 8]);
        PixelCanvas.blendGradientRect(1, 4, 1, 2, 0xff0000, 0x0000ff, 0);
        assertEquals(0x204060, p[1 + 4 * 8]);
    }

    @Test
    void pixelCanvas2DrawsShapesInsideItsClip() {
        int[] p = new int[11 * 11];
        // The buffer is 11 by 11, so pixel (x, y) is at index x + y * 11.
        PixelCanvas2.attachBuffer(p, 11, 11);
        PixelCanvas2.fillCircle(5, 5, 3, W);
        String disc = "...........|...........|....###....|...#####...|..#######..|..#######..|"
            + "..#######..|...#####...|....###....|...........|...........";
        assertEquals(disc, grid(p, 11));
        PixelCanvas2.clear();
        // getClip shows that the requested bounds are clamped to the buffer: the left edge -4
        // becomes 0 and the bottom 40 becomes 11.
        PixelCanvas2.setClip2(-4, 0, 6, 40);
        int[] clip = new int[4];
        PixelCanvas2.getClip(clip);
        assertArrayEquals(new int[] {0, 0, 6, 11}, clip);
        PixelCanvas2.fillCircle(5, 5, 3, W);
        assertEquals("...........|...........|....##.....|...###.....|..####.....|..####.....|"
            + "..####.....|...###.....|....##.....|...........|...........", grid(p, 11));
        // After intersecting, the clip starts at (2, 2), so a radius-0 circle colours (2, 2) but
        // not (1, 1), which is index 12.
        PixelCanvas2.intersectClip(2, 2, 20, 20);
        PixelCanvas2.fillCircle(2, 2, 0, 0x10);
        PixelCanvas2.fillCircle(1, 1, 0, 0x10);
        assertEquals(0x10, p[2 + 2 * 11]);
        assertEquals(0, p[12]);
        // Edge arrays of length 2 are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PixelCanvas2.setEdges(new int[2], new int[2]));
        // Restores the full clip for the following blend and line checks.
        PixelCanvas2.setClipBounds(new int[] {0, 0, 11, 11});

        PixelCanvas2.clear();
        PixelCanvas2.blendCircle(5, 5, 3, W, 128);
        assertEquals(disc.replace('#', 'o'), grid(p, 11));
        // Pixel 60 is the centre (5, 5): white at alpha 128 over black gives 255 * 128 / 256,
        // rounded down to 0x7f, in each channel.
        assertEquals(0x7f7f7f, p[60]);
        PixelCanvas2.blendCircle(5, 5, 3, 0x10, 0);
        assertEquals(0x7f7f7f, p[60]);

        PixelCanvas2.clear();
        // Endpoints are drawn inclusively and either direction works, as the right-to-left lines
        // from (9, 6) and (5, 0) show.
        PixelCanvas2.drawLine(1, 1, 9, 4, W);
        PixelCanvas2.drawLine(9, 6, 2, 9, 0x10);
        PixelCanvas2.drawLine(10, 8, 10, 10, W);
        PixelCanvas2.drawLine(5, 0, 3, 0, W);
        assertEquals("...###.....|.##........|...##......|.....###...|........##.|...........|"
            + "........oo.|......oo...|....oo....#|..oo......#|..........#", grid(p, 11));
    }

    @Test
    void pixelCanvas2FillsAndBlendsRectangles() {
        int[] p = new int[6 * 5];
        PixelCanvas2.attachBuffer(p, 6, 5);
        // Row y + i starts at x plus the i-th offset and runs for the i-th length, so row 2 has
        // length 0 and row 3 covers columns 3 and 4.
        PixelCanvas2.drawSpans(1, 1, W, new int[] {0, 1, 2}, new int[] {3, 0, 2});
        assertEquals("......|.###..|......|...##.|......", grid(p, 6));
        PixelCanvas2.clear();
        PixelCanvas2.drawRect(0, 0, 6, 5, W);
        // The width 9 is clipped at the buffer's right edge, so this fill also overwrites the
        // border pixel at column 5.
        PixelCanvas2.fillRect2(2, 2, 9, 1, 0x10);
        assertEquals("######|#....#|#.oooo|#....#|######", grid(p, 6));

        // Only pixel 0 lies inside the buffer; the expected red is 0xfe rather than 0xff, which
        // matches each half-weight share being rounded down to 127 before the two are added.
        PixelCanvas2.fillBlendRect(-1, -1, 2, 2, 0xff0000, 128);
        assertEquals(0xfe7f7f, p[0]);
        assertEquals(W, p[1]);
        // Four rows step from red towards blue, and the last row stops three quarters of the way:
        // 0x3f red, 0xbf blue.
        PixelCanvas2.fillGradientRect(1, 1, 1, 4, 0xff0000, 0x0000ff);
        assertEquals(0xff0000, p[7]);
        assertEquals(0x3f00bf, p[25]);
        PixelCanvas2.clear();
        // Only the border is blended: 255 * 64 / 256 gives 0x3f, and the inner pixel 7, which is
        // (1, 1), stays 0.
        PixelCanvas2.drawBlendRect(0, 0, 3, 3, 0xff00ff, 64);
        assertEquals(0x3f003f, p[0]);
        assertEquals(0x3f003f, p[6]);
        assertEquals(0, p[7]);
    }
}
