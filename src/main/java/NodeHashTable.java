/**
 * Maps long keys to nodes with 1024 buckets, each a sentinel heading a circular doubly linked
 * list, and picks the bucket from the key's low ten bits. Lookup walks one bucket's ring from the
 * sentinel until it comes back to it, and insertion unlinks the node from any list it is in before
 * joining the new bucket. Keys are never checked for duplicates, so a later node with the same key
 * sits behind the earlier one and lookups find the earlier one first.
 */
final class NodeHashTable {
   private final int size;
   private final Node[] buckets;
   private static final String[] strings = new String[]{
      decode(""),
      decode(""),
      decode(""),
      decode("")
   };

   // Strings are stored XOR-masked with a five-byte repeating key.
   private static String decode(String value) {
      char[] chars = value.toCharArray();

      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 124;
               break;
            case 1:
               key = 85;
               break;
            case 2:
               key = 11;
               break;
            case 3:
               key = 103;
               break;
            default:
               key = 104;
               break;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      return new String(chars).intern();
   }

   public NodeHashTable() {
      // Must stay a power of two, because the bucket index is key & (size - 1).
      this.size = 1024;
      this.buckets = new Node[this.size];
      int index = 0;

      while(true) {
         try {
            if (index >= this.size) {
               return;
            }
         } catch (RuntimeException e) {
            throw e;
         }

         Node sentinel = this.buckets[index] = new Node();
         // A sentinel pointing to itself marks an empty bucket, so walks need no null checks.
         sentinel.next = sentinel;
         sentinel.previous = sentinel;
         index++;
      }
   }

   public Node findNode(long key) {
      boolean flag = Settings2.controlFlag;
      // Masking keeps the index in 0..1023 even for negative keys; key 1030 lands in bucket 6.
      Node head = this.buckets[(int)(key & (this.size - 1))];
      Node node = head.next;
      boolean check = !flag;

      while(true) {
         if (check && node == head) {
            return null;
         }

         if (node.key == key) {
            return node;
         }

         node = node.next;
         check = true;
      }
   }

   public void addNode(Node node, long key) {
      try {
         try {
            if (node.previous != null) {
               // Removes the node from its old list first so it never sits in two rings.
               node.unlink();
            }
         } catch (RuntimeException e) {
            throw e;
         }

         Node head = this.buckets[(int)(key & (this.size - 1))];
         // Links the node just before the sentinel, at the tail of the ring.
         node.previous = head.previous;
         node.next = head;
         node.previous.next = node;
         node.next.previous = node;
         node.key = key;
      } catch (RuntimeException e) {
         Logger.reportError(
            new StringBuilder(strings[3])
               .append(node)
               .append(strings[2])
               .append(key)
               .append(strings[1])
               .append(7)
               .append(strings[0])
               .append(e.toString())
               .toString()
         );
         // The failure is logged with the node and key, then replaced by a RuntimeException with
         // no cause.
         throw new RuntimeException();
      }
   }
}
