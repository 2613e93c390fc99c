/**
 * Draws its own RGB pixel array into PixelCanvas's shared target, treating a value of 0 as
 * transparent and clipping each pixel against the canvas clip box. Its own width and pixels shadow
 * the canvas statics, so the target is always reached through PixelCanvas. drawAlpha weights the
 * source by alpha out of 256, doing red and blue in one multiply and green in another. At 256 the
 * colour is copied with its top byte dropped; at 128 over black, red 0xff becomes 0x7f.
 */
public class Sprite extends PixelCanvas {
   public int[] pixels;
   public int width;
   public int height;

   public Sprite(int[] pixels, int width, int height) {
      this.pixels = pixels;
      this.width = width;
      this.height = height;
   }

   public void draw(int x, int y) {
      drawAlpha(x, y, 256);
   }

   public void drawAlpha(int x, int y, int alpha) {
      for (int row = 0; row < height; row++) {
         int targetY = y + row;
         if (targetY < clipTop || targetY >= clipBottom) {
            continue;
         }
         for (int col = 0; col < width; col++) {
            int targetX = x + col;
            int color = pixels[col + row * width];
            if (color == 0 || targetX < clipLeft || targetX >= clipRight) {
               continue;
            }
            int pos = targetX + targetY * PixelCanvas.width;
            int dest = PixelCanvas.pixels[pos];
            PixelCanvas.pixels[pos] = ((color & 16711935) * alpha + (dest & 16711935) * (256 - alpha) & -16711936)
               + ((color & 65280) * alpha + (dest & 65280) * (256 - alpha) & 16711680) >>> 8;
         }
      }
   }
}
