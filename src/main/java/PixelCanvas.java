/**
 * Keeps one shared int pixel buffer and its clip rectangle as static state and draws solid and
 * alpha-blended rectangles, lines, outlines and vertical gradients into it. setTarget installs the
 * buffer and its size and resets the clip to the whole area. Every drawing routine clips against
 * that clip before writing. Pixels are 0xRRGGBB ints in row-major order, so (x, y) is at x +
 * y*width. Subclasses such as IndexedSprite draw through the same fields.
 */
public class PixelCanvas extends Settings2 {
   public static int[] pixels;
   public static int width;
   public static int height;
   public static int clipTop;
   public static int clipBottom;
   public static int clipLeft;
   public static int clipRight;
   /**
    * Copy of clipRight, refreshed whenever the clip is set.
    */
   public static int rightEdge;
   /**
    * Half of clipRight and clipBottom, not the middle of the clip rectangle when its left or top
    * is nonzero.
    */
   public static int centerX;
   public static int centerY;

   /**
    * Parameters come height first, then width; the clip becomes the full buffer.
    */
   public static void setTarget(int newHeight, int newWidth, int[] newPixels) {
      pixels = newPixels;
      width = newWidth;
      height = newHeight;
      setClip(newHeight, 0, newWidth, 0);
   }

   public static void resetClip() {
      clipLeft = 0;
      clipTop = 0;
      clipRight = width;
      clipBottom = height;
      rightEdge = clipRight;
      centerX = clipRight / 2;
      centerY = clipBottom / 2;
   }

   /**
    * Clamps each edge to the buffer but does not check that left < right or top < bottom.
    */
   public static void setClip(int bottom, int left, int right, int top) {
      if (left < 0) {
         left = 0;
      }

      if (top < 0) {
         top = 0;
      }

      if (right > width) {
         right = width;
      }

      if (bottom > height) {
         bottom = height;
      }

      clipLeft = left;
      clipTop = top;
      clipRight = right;
      clipBottom = bottom;
      rightEdge = clipRight;
      centerX = clipRight / 2;
      centerY = clipBottom / 2;
   }

   /**
    * Zeroes width*height entries; any exception, such as from a null or too short buffer, is
    * caught and ignored.
    */
   public static void clearPixels() {
      try {
         int size = width * height;

         for(int index = 0; index < size; ++index) {
            pixels[index] = 0;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Blends a vertical gradient from colorA at the top toward colorB over the rectangle, with
    * opacity alpha out of 256. fraction is a 16-bit fixed-point position down the unclipped height
    * and grows by 65536/rectHeight per row, so rectHeight must be nonzero. Example: height 4 gives
    * step 16384, and row 2 gets weights 128 and 128, an even mix.
    */
   public static void blendGradientRect(int x, int y, int rectWidth, int rectHeight, int colorA, int colorB, int alpha) {
      boolean flag = Settings2.altMode;
      int fraction = 0;
      int step = 65536 / rectHeight;
      if (x < clipLeft) {
         rectWidth -= clipLeft - x;
         x = clipLeft;
      }

      if (y < clipTop) {
         // Clipping the top advances fraction, so visible rows keep the colours they would have
         // unclipped.
         fraction += (clipTop - y) * step;
         rectHeight -= clipTop - y;
         y = clipTop;
      }

      if (x + rectWidth > clipRight) {
         rectWidth = clipRight - x;
      }

      if (y + rectHeight > clipBottom) {
         rectHeight = clipBottom - y;
      }

      int rowSkip = width - rectWidth;
      int invAlpha = 256 - alpha;
      int pos = x + y * width;
      int rowCounter = -rectHeight;
      int rowState;
      if (flag) {
         rowState = 0;
      } else {
         rowState = 1;
      }
      while (true) {
         if (rowState != 0) {
            if (rowCounter >= 0) {
               return;
            }

            rowState = 0;
            continue;
         }

         // Vertical gradient weight between the two colours for this row
         int weightA = 65536 - fraction >> 8;
         int weightB = fraction >> 8;
         // Red and blue are weighted together under mask 0xFF00FF and green alone under 0xFF00, so
         // the channels cannot carry into one another; the shift by 8 removes the 8-bit weight.
         int mixed = ((colorA & 16711935) * weightA + (colorB & 16711935) * weightB & -16711936)
            + ((colorA & 65280) * weightA + (colorB & 65280) * weightB & 16711680) >>> 8;
         // The row colour is scaled by alpha once per row; each pixel then adds its own value
         // scaled by 256-alpha.
         int scaledMix = ((mixed & 16711935) * alpha >> 8 & 16711935) + ((mixed & 65280) * alpha >> 8 & 65280);
         int colCounter = -rectWidth;
         int colState;
         if (flag) {
            colState = 0;
         } else {
            colState = 1;
         }
         while (true) {
            if (colState != 0) {
               if (colCounter >= 0) {
                  pos += rowSkip;
                  fraction += step;
                  ++rowCounter;
                  rowState = 1;
                  break;
               }

               colState = 0;
               continue;
            }

            int dest = pixels[pos];
            pixels[pos++] = scaledMix + (((dest & 16711935) * invAlpha >> 8 & 16711935) + ((dest & 65280) * invAlpha >> 8 & 65280));
            ++colCounter;
            colState = 1;
         }
      }
   }

   /**
    * Each channel becomes (color*alpha + dest*(256-alpha))>>8, so alpha runs 0 to 256; e.g.
    * 0xFF0000 at alpha 128 over black gives 0x7F0000.
    */
   public static void blendRect(int color, int y, int rectWidth, int rectHeight, int alpha, int x) {
      boolean flag = Settings2.altMode;
      if (x < clipLeft) {
         rectWidth -= clipLeft - x;
         x = clipLeft;
      }

      if (y < clipTop) {
         rectHeight -= clipTop - y;
         y = clipTop;
      }

      if (x + rectWidth > clipRight) {
         rectWidth = clipRight - x;
      }

      if (y + rectHeight > clipBottom) {
         rectHeight = clipBottom - y;
      }

      int invAlpha = 256 - alpha;
      int redScaled = (color >> 16 & 0xFF) * alpha;
      int greenScaled = (color >> 8 & 0xFF) * alpha;
      int blueScaled = (color & 0xFF) * alpha;
      int rowSkip = width - rectWidth;
      int pos = x + y * width;
      int row = 0;
      int rowState;
      if (flag) {
         rowState = 0;
      } else {
         rowState = 1;
      }
      while (true) {
         if (rowState != 0) {
            if (row >= rectHeight) {
               return;
            }

            rowState = 0;
            continue;
         }

         int colCounter = -rectWidth;
         int colState;
         if (flag) {
            colState = 0;
         } else {
            colState = 1;
         }
         while (true) {
            if (colState != 0) {
               if (colCounter >= 0) {
                  pos += rowSkip;
                  ++row;
                  rowState = 1;
                  break;
               }

               colState = 0;
               continue;
            }

            int blended = (redScaled + (pixels[pos] >> 16 & 0xFF) * invAlpha >> 8 << 16)
               + (greenScaled + (pixels[pos] >> 8 & 0xFF) * invAlpha >> 8 << 8)
               + (blueScaled + (pixels[pos] & 0xFF) * invAlpha >> 8);
            pixels[pos++] = blended;
            ++colCounter;
            colState = 1;
         }
      }
   }

   /**
    * Parameters are height, y, x, color, width. A rectangle wholly outside the clip ends with a
    * zero or negative size, so the loops write nothing.
    */
   public static void fillRect(int rectHeight, int y, int x, int color, int rectWidth) {
      if (x < clipLeft) {
         rectWidth -= clipLeft - x;
         x = clipLeft;
      }

      if (y < clipTop) {
         rectHeight -= clipTop - y;
         y = clipTop;
      }

      if (x + rectWidth > clipRight) {
         rectWidth = clipRight - x;
      }

      if (y + rectHeight > clipBottom) {
         rectHeight = clipBottom - y;
      }

      int rowSkip = width - rectWidth;
      int pos = x + y * width;

      for(int row = -rectHeight; row < 0; ++row) {
         for(int col = -rectWidth; col < 0; ++col) {
            pixels[pos++] = color;
         }

         pos += rowSkip;
      }
   }

   /**
    * Corner pixels are written twice, which is harmless for solid colour.
    */
   public static void drawRectBorder(int x, int rectWidth, int rectHeight, int color, int y) {
      drawHLine(y, color, rectWidth, x);
      drawHLine(y + rectHeight - 1, color, rectWidth, x);
      drawVLine(y, color, rectHeight, x);
      drawVLine(y, color, rectHeight, x + rectWidth - 1);
   }

   /**
    * The sides skip the top and bottom rows so corners are blended once; heights under 3 draw only
    * the two horizontal lines, and height 1 blends its row twice.
    */
   public static void blendRectBorder(int y, int rectHeight, int alpha, int color, int rectWidth, int x) {
      blendHLine(color, rectWidth, y, alpha, x);
      blendHLine(color, rectWidth, y + rectHeight - 1, alpha, x);
      if (rectHeight >= 3) {
         blendVLine(color, x, alpha, y + 1, rectHeight - 2);
         blendVLine(color, x + rectWidth - 1, alpha, y + 1, rectHeight - 2);
      }
   }

   /**
    * Draws only when y is inside the clip; x and the width are clipped to its sides.
    */
   public static void drawHLine(int y, int color, int rectWidth, int x) {
      if (y >= clipTop && y < clipBottom) {
         if (x < clipLeft) {
            rectWidth -= clipLeft - x;
            x = clipLeft;
         }

         if (x + rectWidth > clipRight) {
            rectWidth = clipRight - x;
         }

         int pos = x + y * width;

         for(int k = 0; k < rectWidth; ++k) {
            pixels[pos + k] = color;
         }
      }

   }

   /**
    * Same clip rules as drawHLine, with the per-channel alpha blend used by blendRect.
    */
   private static void blendHLine(int color, int rectWidth, int y, int alpha, int x) {
      if (y >= clipTop && y < clipBottom) {
         if (x < clipLeft) {
            rectWidth -= clipLeft - x;
            x = clipLeft;
         }

         if (x + rectWidth > clipRight) {
            rectWidth = clipRight - x;
         }

         int invAlpha = 256 - alpha;
         int redScaled = (color >> 16 & 0xFF) * alpha;
         int greenScaled = (color >> 8 & 0xFF) * alpha;
         int blueScaled = (color & 0xFF) * alpha;
         int pos = x + y * width;

         for(int k = 0; k < rectWidth; ++k) {
            int blended = (redScaled + (pixels[pos] >> 16 & 0xFF) * invAlpha >> 8 << 16)
               + (greenScaled + (pixels[pos] >> 8 & 0xFF) * invAlpha >> 8 << 8)
               + (blueScaled + (pixels[pos] & 0xFF) * invAlpha >> 8);
            pixels[pos++] = blended;
         }
      }

   }

   /**
    * Draws only when x is inside the clip; steps down by width per pixel.
    */
   public static void drawVLine(int y, int color, int rectHeight, int x) {
      if (x >= clipLeft && x < clipRight) {
         if (y < clipTop) {
            rectHeight -= clipTop - y;
            y = clipTop;
         }

         if (y + rectHeight > clipBottom) {
            rectHeight = clipBottom - y;
         }

         int pos = x + y * width;

         for(int k = 0; k < rectHeight; ++k) {
            pixels[pos + k * width] = color;
         }
      }

   }

   /**
    * Same clip rules as drawVLine, with the same blend as blendRect.
    */
   private static void blendVLine(int color, int x, int alpha, int y, int rectHeight) {
      if (x >= clipLeft && x < clipRight) {
         if (y < clipTop) {
            rectHeight -= clipTop - y;
            y = clipTop;
         }

         if (y + rectHeight > clipBottom) {
            rectHeight = clipBottom - y;
         }

         int invAlpha = 256 - alpha;
         int redScaled = (color >> 16 & 0xFF) * alpha;
         int greenScaled = (color >> 8 & 0xFF) * alpha;
         int blueScaled = (color & 0xFF) * alpha;
         int pos = x + y * width;

         for(int k = 0; k < rectHeight; ++k) {
            int blended = (redScaled + (pixels[pos] >> 16 & 0xFF) * invAlpha >> 8 << 16)
               + (greenScaled + (pixels[pos] >> 8 & 0xFF) * invAlpha >> 8 << 8)
               + (blueScaled + (pixels[pos] & 0xFF) * invAlpha >> 8);
            pixels[pos] = blended;
            pos += width;
         }
      }

   }

   /**
    * Same clipping and solid fill as fillRect, with the same parameter order.
    */
   public static void fillRectCopy(int rectHeight, int y, int x, int color, int rectWidth) {
      if (x < clipLeft) {
         rectWidth -= clipLeft - x;
         x = clipLeft;
      }

      if (y < clipTop) {
         rectHeight -= clipTop - y;
         y = clipTop;
      }

      if (x + rectWidth > clipRight) {
         rectWidth = clipRight - x;
      }

      if (y + rectHeight > clipBottom) {
         rectHeight = clipBottom - y;
      }

      int rowSkip = width - rectWidth;
      int pos = x + y * width;

      for(int row = -rectHeight; row < 0; ++row) {
         for(int col = -rectWidth; col < 0; ++col) {
            pixels[pos++] = color;
         }

         pos += rowSkip;
      }

   }

   PixelCanvas() {
   }
}
