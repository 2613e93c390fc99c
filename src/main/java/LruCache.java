/**
 * Least-recently-used cache of entries keyed by a long hash.
 */
public final class LruCache {

    /**
     * Number of free slots the cache starts with; clear restores remaining to this value.
     */
    private final int capacity;
    /**
     * Free slots left: put takes one per insertion until it reaches zero, after which each put
     * evicts before inserting and the count stays at zero.
     */
    private int remaining;
    /**
     * Hash-keyed lookup that get searches and put adds to.
     */
    private final NodeHashTable store;
    /**
     * Recency order: get and put add entries with addLast, and eviction and clear take them from
     * the front with peekFirst.
     */
    private final EntryList lruList;
    /**
     * Compared by identity with the evicted head in put; a match makes put evict the next head as
     * well.
     */
    private final Settings2 sentinel = new Settings2();

    public LruCache(int capacity) {
        this.lruList = new EntryList();
        this.capacity = capacity;
        this.remaining = capacity;
        this.store = new NodeHashTable();
    }

    /**
     * Returns null on a miss without touching the recency list; on a hit the entry is appended
     * again so it moves away from the eviction end. The catch rethrows the same exception
     * unchanged.
     */
    public Settings2 get(long hash) {
        Settings2 entry = (Settings2) store.findNode(hash);
        try {
            if (entry != null) {
                lruList.addLast(entry);
            }
            return entry;
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * When no slot is free, the front entry is detached through unlink and unlinkSecondary before
     * the new entry is stored, so one leaves for each one that comes in. Any RuntimeException is
     * logged together with the entry, the hash and the constant 2, then replaced.
     */
    public void put(Settings2 entry, long hash) {
        try {
            if (remaining == 0) {
                // Cache is full: evict the least recently used entry
                Settings2 head = lruList.peekFirst();
                head.unlink();
                head.unlinkSecondary();
                // When the detached head is the sentinel, a second entry is detached so that a
                // real entry is removed.
                if (head == sentinel) {
                    Settings2 next = lruList.peekFirst();
                    next.unlink();
                    next.unlinkSecondary();
                    if (Settings2.controlFlag) {
                        remaining--;
                    }
                }
            } else {
                remaining--;
            }

            // The entry is stored under its hash first and then appended, so it becomes the most
            // recent entry.
            store.addNode(entry, hash);
            lruList.addLast(entry);
        } catch (RuntimeException e) {
            // Report the failure with its arguments, then rethrow
            Logger.report(
                new StringBuilder(strings[0])
                    .append(entry)
                    .append(strings[2])
                    .append(hash)
                    .append(strings[1])
                    .append(2)
                    .append(strings[3])
                    .append(e.toString())
                    .toString());
            // The new exception has no message or cause; the original survives only in the logged
            // text.
            throw new RuntimeException();
        }
    }

    /**
     * Decoded once at class load; put uses them in the order 0, 2, 1, 3 when building its report.
     */
    private static final String[] strings = {decode(""), decode(""), decode(""), decode("")};

    /**
     * Each character is XORed with a key picked by its index mod 5, for example index 7 uses the
     * case 2 key. Running the result through again restores the input, and the output is interned.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Entries are taken from the front until peekFirst returns null; with the flag set, which is
     * read once before the loop, only the first entry is removed.
     */
    public void clear() {
        Settings2 entry;
        boolean flag = Settings2.controlFlag;

        while ((entry = lruList.peekFirst()) != null) {
            entry.unlink();
            entry.unlinkSecondary();
            if (flag) {
                break;
            }
        }

        // The slot count is reset even when the loop stopped early.
        remaining = this.capacity;
    }
}
