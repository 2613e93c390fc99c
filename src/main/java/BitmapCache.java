/*
 * Collects the ids of bitmaps marked as changed; because it is a set, updating the same id twice
 * keeps one entry.
 */
import java.util.HashSet;
import java.util.Set;

public class BitmapCache {
   static final Set<Integer> changed = new HashSet<Integer>();

   public static void update(int id) {
      changed.add(id);
   }
}
