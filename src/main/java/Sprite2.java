/**
 * Builds a width by height image whose int pixels are read as consecutive three-byte colours from
 * a ByteBuffer2. Colour zero stays transparent and marks the image as not opaque, while any other
 * colour gets a full alpha byte. The pixel array can be read directly or swapped out after
 * construction.
 */
public final class Sprite2 extends Bitmap {
   public int[] pixels;
   private static final String prefix = decode("");

   // Strings are stored XOR-masked with a five-byte repeating key.
   private static String decode(String value) {
      char[] chars = value.toCharArray();

      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 38;
               break;
            case 1:
               key = 126;
               break;
            case 2:
               key = 84;
               break;
            case 3:
               key = 84;
               break;
            default:
               key = 87;
               break;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      return new String(chars).intern();
   }

   public Sprite2(int width, int height, ByteBuffer2 buffer) {
      super(width, height);
      boolean flag = Settings2.controlFlag;
      int size = width * height;
      this.pixels = new int[size];
      int index = 0;
      boolean check = !flag;

      while(true) {
         if (check && index == size) {
            return;
         }

         int pixel = buffer.readMedium();
         if (pixel != 0) {
            // Sets the top byte to 0xFF, so colour 0x123456 becomes fully opaque 0xFF123456.
            pixel |= -16777216;
            if (flag) {
               opaque = false;
            }
         } else {
            // Black, value zero, is kept as a transparent pixel and clears the inherited opaque
            // flag.
            opaque = false;
         }

         this.pixels[index++] = pixel;
         check = true;
      }
   }

   @Override
   public int getPixel(int index) {
      return this.pixels[index];
   }

   @Override
   public String toString() {
      return new StringBuilder(prefix).append(super.toString()).toString();
   }

   public void setPixels(int[] pixels) {
      this.pixels = pixels;
   }

   public int[] getPixels() {
      return this.pixels;
   }
}
