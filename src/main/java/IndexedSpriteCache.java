/*
 * Holds 256 sprite slots and a set of ids marked as changed; repeated updates of one id store it
 * only once.
 */
import java.util.HashSet;
import java.util.Set;

public class IndexedSpriteCache {
   public static IndexedSprite[] sprites = new IndexedSprite[256];
   static final Set<Integer> changed = new HashSet<Integer>();

   public static void update(int id) {
      changed.add(id);
   }
}
