/**
 * Bitmap that holds one int per pixel, width times height of them, which getPixel returns
 * unchanged; setPixels swaps in another array.
 */
public class PixelBitmap extends Bitmap {
   public int[] pixels;

   public PixelBitmap(int width, int height) {
      super(width, height);
      pixels = new int[width * height];
   }

   @Override
   public int getPixel(int index) {
      return pixels[index];
   }

   public void setPixels(int[] pixels) {
      this.pixels = pixels;
   }
}
