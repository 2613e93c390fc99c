/**
 * Holds one palette-indexed sprite frame read from an archive and draws it into PixelCanvas's
 * shared pixel buffer. The constructor reads the palette and per-frame records from one archive
 * entry and index bytes from another. It steps past earlier frames' data to reach the requested
 * frame. indices is a frameWidth×frameHeight block placed at offsetX/offsetY inside a
 * canvasWidth×canvasHeight area; halveSize, resizeToCanvas and the flips rewrite the bytes and
 * offsets but keep that layout. draw clips against the canvas clip bounds and passes the visible
 * part to drawIndexed, which maps each nonzero byte through palette.
 */
public final class IndexedSprite extends PixelCanvas {
   /**
    * One byte per pixel in row-major order, frameWidth per row; 0 is transparent and other values
    * index palette as unsigned bytes.
    */
   public byte[] indices;
   /**
    * RGB colours; the constructor leaves entry 0 as 0, and drawIndexed never draws index 0.
    */
   public final int[] palette;
   public int frameWidth;
   public int frameHeight;
   /**
    * Top-left of the frame inside the canvas area, so a frame can be smaller than its canvas.
    */
   public int offsetX;
   public int offsetY;
   public int canvasWidth;
   private int canvasHeight;
   /**
    * Built once at class load; entry 0 is appended to the sprite name to name the pixel entry, and
    * entry 1 names the header entry.
    */
   private static final String[] stringTable;

   static {
      String[] table = new String[2];
      table[0] = decode("");
      table[1] = decode("");
      stringTable = table;
   }

   // Each character is XORed with a repeating five-value key
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      int index = 0;
      while (index < chars.length) {
         int key;
         switch (index % 5) {
            case 0:
               key = 106;
               break;
            case 1:
               key = 37;
               break;
            case 2:
               key = 31;
               break;
            case 3:
               key = 114;
               break;
            default:
               key = 23;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
         ++index;
      }
      // Interned so equal decoded names share one String instance.
      return new String(chars).intern();
   }

   public IndexedSprite(PackedResources archive, String name, int frameIndex) {
      super();
      boolean flag = Settings2.altMode;
      ByteBuffer2 pixelData = new ByteBuffer2(archive.readEntry(new StringBuilder(String.valueOf(name)).append(stringTable[0]).toString()));
      ByteBuffer2 header = new ByteBuffer2(archive.readEntry(stringTable[1]));
      // The pixel entry's first two bytes give where in the header entry this sprite's canvas
      // size, palette and frame records begin.
      header.position = pixelData.readUnsignedShort();
      canvasWidth = header.readUnsignedShort();
      canvasHeight = header.readUnsignedShort();
      // The count includes slot 0, so count-1 three-byte colours follow and fill slots 1 to
      // count-1.
      int count = header.readUnsignedByte();
      palette = new int[count];
      int index = 0;
      int state;
      // When Settings2.altMode is set, this loop and the ones below run their body once before the
      // first bound check.
      if (flag) {
         state = 0;
      } else {
         state = 1;
      }
      label135: while (true) {
         if (state != 0) {
            if (index >= count - 1) {
               int skipped = 0;
               int skipState;
               if (flag) {
                  skipState = 0;
               } else {
                  skipState = 1;
               }
               label129: while (true) {
                  if (skipState != 0) {
                     if (skipped >= frameIndex) {
                        // This is the requested frame: offsets are one byte each, sizes two bytes
                        // each, then one storage-mode byte.
                        offsetX = header.readUnsignedByte();
                        offsetY = header.readUnsignedByte();
                        frameWidth = header.readUnsignedShort();
                        frameHeight = header.readUnsignedShort();
                        int storageMode = header.readUnsignedByte();
                        int pixelCount = frameWidth * frameHeight;
                        indices = new byte[pixelCount];
                        // Mode 0 stores pixels row by row, mode 1 column by column
                        if (storageMode == 0) {
                           int pixel = 0;
                           int pixelState;
                           if (flag) {
                              pixelState = 0;
                           } else {
                              pixelState = 1;
                           }
                           while (true) {
                              if (pixelState != 0) {
                                 if (pixel >= pixelCount) {
                                    break label135;
                                 }

                                 pixelState = 0;
                                 continue;
                              }

                              indices[pixel] = pixelData.readByte();
                              ++pixel;
                              pixelState = 1;
                           }
                        }

                        // Column-major bytes go back into the row-major array at column +
                        // row*frameWidth; e.g. with width 3, the third byte read is column 0, row
                        // 2 and lands at index 6.
                        if (storageMode == 1) {
                           int column = 0;
                           int columnState;
                           if (flag) {
                              columnState = 0;
                           } else {
                              columnState = 1;
                           }

                           label106:
                           while (true) {
                              if (columnState == 0) {
                                 int row = 0;
                                 int rowState;
                                 if (flag) {
                                    rowState = 0;
                                 } else {
                                    rowState = 1;
                                 }
                                 while (true) {
                                    if (rowState != 0) {
                                       if (row >= frameHeight) {
                                          ++column;
                                          columnState = 1;
                                          continue label106;
                                       }
                                       rowState = 0;
                                       continue;
                                    }
                                    indices[column + row * frameWidth] = pixelData.readByte();
                                    ++row;
                                    rowState = 1;
                                 }
                              }
                              if (column >= frameWidth) {
                                 break label135;
                              }
                              columnState = 0;
                           }
                        }
                        // Any other mode leaves indices all zero, so the frame draws nothing.
                        break label135;
                     }
                     skipState = 0;
                     continue;
                  }

                  // Skip the header and pixel data of a preceding frame
                  header.position += 2;
                  // A skipped record has two offset bytes, width and height shorts and a mode
                  // byte; its width*height pixel bytes are stepped over in the pixel entry.
                  pixelData.position += header.readUnsignedShort() * header.readUnsignedShort();
                  header.position++;
                  ++skipped;
                  skipState = 1;
                  continue label129;
               }
            }

            state = 0;
            continue;
         }
         
         // Writing from slot 1 leaves slot 0 at 0.
         palette[index + 1] = header.readMedium();
         ++index;
         state = 1;
         continue;
      }
   }

   /**
    * Halves the canvas and puts each frame pixel at half its canvas coordinates, so a 2×2 block
    * collapses to one byte and the last write wins. The frame then covers the whole halved canvas.
    * Example: canvas 10×8 with offsets (3,2) puts frame pixel (0,0) at (1,1) of a 5×4 array.
    */
   public void halveSize() {
      canvasWidth /= 2;
      canvasHeight /= 2;
      byte[] resized = new byte[canvasWidth * canvasHeight];
      int src = 0;

      for(int row = 0; row < frameHeight; ++row) {
         for(int col = 0; col < frameWidth; ++col) {
            resized[(col + offsetX >> 1) + (row + offsetY >> 1) * canvasWidth] = indices[src++];
         }
      }

      indices = resized;
      frameWidth = canvasWidth;
      frameHeight = canvasHeight;
      offsetX = 0;
      offsetY = 0;
   }

   /**
    * Pads the frame to the full canvas with zero (transparent) bytes so offsets become 0; does
    * nothing when the frame already matches the canvas.
    */
   public void resizeToCanvas() {
      if (frameWidth != canvasWidth || frameHeight != canvasHeight) {
         byte[] resized = new byte[canvasWidth * canvasHeight];
         int src = 0;

         for(int row = 0; row < frameHeight; ++row) {
            for(int col = 0; col < frameWidth; ++col) {
               resized[col + offsetX + (row + offsetY) * canvasWidth] = indices[src++];
            }
         }

         indices = resized;
         frameWidth = canvasWidth;
         frameHeight = canvasHeight;
         offsetX = 0;
         offsetY = 0;
      }
   }

   /**
    * Reverses each row and mirrors offsetX within the canvas; e.g. canvas 20 wide, frame 8 wide at
    * offset 2 moves to offset 10.
    */
   public void flipHorizontal() {
      byte[] flipped = new byte[frameWidth * frameHeight];
      int dst = 0;

      for(int row = 0; row < frameHeight; ++row) {
         for(int col = frameWidth - 1; col >= 0; --col) {
            flipped[dst++] = indices[col + row * frameWidth];
         }
      }

      indices = flipped;
      offsetX = canvasWidth - frameWidth - offsetX;
   }

   /**
    * Reverses the row order and mirrors offsetY within the canvas height in the same way.
    */
   public void flipVertical() {
      byte[] flipped = new byte[frameWidth * frameHeight];
      int dst = 0;

      for(int row = frameHeight - 1; row >= 0; --row) {
         for(int col = 0; col < frameWidth; ++col) {
            flipped[dst++] = indices[col + row * frameWidth];
         }
      }

      indices = flipped;
      offsetY = canvasHeight - frameHeight - offsetY;
   }

   /**
    * Adds per-channel deltas to every palette entry and clamps each channel to 0..255; entry 0 is
    * shifted too but still never drawn.
    */
   public void shiftPalette(int dr, int dg, int db) {
      for(int index = 0; index < palette.length; ++index) {
         int red = (palette[index] >> 16 & 0xFF) + dr;
         if (red < 0) {
            red = 0;
         } else if (red > 255) {
            red = 255;
         }

         int green = (palette[index] >> 8 & 0xFF) + dg;
         if (green < 0) {
            green = 0;
         } else if (green > 255) {
            green = 255;
         }

         int blue = (palette[index] & 0xFF) + db;
         if (blue < 0) {
            blue = 0;
         } else if (blue > 255) {
            blue = 255;
         }

         palette[index] = (red << 16) + (green << 8) + blue;
      }

   }

   /**
    * dx and dy are canvas positions and the frame's offsets are added to them. Each clipped edge
    * moves src and pos past the trimmed part and widens the per-row skips so that every row
    * resumes at the right place.
    */
   public void draw(int dx, int dy) {
      int px = dx + offsetX;
      int py = dy + offsetY;
      int pos = px + py * width;
      int src = 0;
      int rows = frameHeight;
      int cols = frameWidth;
      int rowSkip = width - cols;
      int srcSkip = 0;
      // Example: py 5 with clipTop 8 drops 3 rows and starts src 3*cols bytes into indices.
      if (py < clipTop) {
         int over = clipTop - py;
         rows -= over;
         py = clipTop;
         src += over * cols;
         pos += over * width;
      }

      if (py + rows > clipBottom) {
         rows -= py + rows - clipBottom;
      }

      if (px < clipLeft) {
         int over = clipLeft - px;
         cols -= over;
         px = clipLeft;
         src += over;
         pos += over;
         // srcSkip counts each source row's unread bytes; rowSkip is the buffer stride minus the
         // columns written.
         srcSkip += over;
         rowSkip += over;
      }

      if (px + cols > clipRight) {
         int over = px + cols - clipRight;
         cols -= over;
         srcSkip += over;
         rowSkip += over;
      }

      // A fully clipped frame leaves a zero or negative count and draws nothing.
      if (cols > 0 && rows > 0) {
         drawIndexed(rows, pixels, indices, rowSkip, pos, cols, src, palette, srcSkip);
      }
   }

   // Palette index 0 is transparent; rows are unrolled four pixels at a time
   private void drawIndexed(int rows, int[] pixels, byte[] indices, int dstSkip, int dst, int cols, int src, int[] palette, int srcSkip) {
      // Counters run up from negative to 0: cols>>2 groups of four, then cols&3 single pixels;
      // e.g. cols 10 gives two groups and two singles.
      int unrolled = -(cols >> 2);
      int remainder = -(cols & 3);

      for(int row = -rows; row < 0; ++row) {
         for(int col = unrolled; col < 0; ++col) {
            byte pixel = indices[src++];
            if (pixel != 0) {
               // Masking with 255 turns the signed byte into a palette index from 0 to 255.
               pixels[dst++] = palette[pixel & 255];
            } else {
               ++dst;
            }

            byte pixel1 = indices[src++];
            if (pixel1 != 0) {
               pixels[dst++] = palette[pixel1 & 255];
            } else {
               ++dst;
            }

            byte pixel2 = indices[src++];
            if (pixel2 != 0) {
               pixels[dst++] = palette[pixel2 & 255];
            } else {
               ++dst;
            }

            byte pixel3 = indices[src++];
            if (pixel3 != 0) {
               pixels[dst++] = palette[pixel3 & 255];
            } else {
               ++dst;
            }
         }

         for(int col = remainder; col < 0; ++col) {
            byte pixel = indices[src++];
            if (pixel != 0) {
               pixels[dst++] = palette[pixel & 255];
            } else {
               ++dst;
            }
         }

         // Jump to the next row in both arrays, past the clipped columns.
         dst += dstSkip;
         src += srcSkip;
      }

   }
}
