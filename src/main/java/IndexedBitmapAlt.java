/**
 * IndexedBitmap subtype that adds nothing beyond the same constructor.
 */
public class IndexedBitmapAlt extends IndexedBitmap {

   public IndexedBitmapAlt(int width, int height) {
      super(width, height);
   }
}
