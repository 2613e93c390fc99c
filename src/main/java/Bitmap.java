/*
 * Base for images that have a size and an opacity flag, with pixels read one at a time by flat
 * index through getPixel. A static map looks bitmaps up by integer id.
 */
import java.util.HashMap;
import java.util.Map;

public abstract class Bitmap {
   /**
    * get returns null for an id that has no entry here.
    */
   private static final Map<Integer, Bitmap> textures = new HashMap<Integer, Bitmap>();
   public int width;
   public int height;
   public boolean opaque = true;

   public Bitmap(int width, int height) {
      this.width = width;
      this.height = height;
   }

   public abstract int getPixel(int index);

   public static Bitmap get(int id) {
      return textures.get(id);
   }
}
