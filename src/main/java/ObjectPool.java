/**
 * Hands out Settings2 entries from the front of an EntryList, detaching each one before returning
 * it, or returns null when the list is empty.
 */
final class ObjectPool {
    private final EntryList entries = new EntryList();

    public Settings2 pop() {
        Settings2 first = entries.peekFirst();
        if (first != null) {
            first.unlinkSecondary();
        }
        return first;
    }
}
