/**
 * Bitmap that stores one byte per pixel; getPixel masks with 255, so a stored byte of -1 reads
 * back as 255, and setIndices replaces the array without checking its length.
 */
public class IndexedBitmap extends Bitmap {
   private byte[] indices;

   public IndexedBitmap(int width, int height) {
      super(width, height);
      indices = new byte[width * height];
   }

   @Override
   public int getPixel(int index) {
      return indices[index] & 255;
   }

   public byte[] getIndices() {
      return indices;
   }

   public void setIndices(byte[] indices) {
      this.indices = indices;
   }
}
