/**
 * Keeps Settings2 entries in a circular doubly linked list through their previousEntry and
 * nextEntry links, anchored by a sentinel head that points to itself when the list is empty.
 * addLast unlinks an entry before splicing it in before head, so an entry is never in two lists,
 * and peekFirst returns null rather than the sentinel.
 */
final class EntryList {
    private final Settings2 head = new Settings2();

    EntryList() {
        head.previousEntry = head;
        head.nextEntry = head;
    }

    public void addLast(Settings2 entry) {
        entry.unlinkSecondary();
        entry.previousEntry = head.previousEntry;
        entry.nextEntry = head;
        entry.previousEntry.nextEntry = entry;
        head.previousEntry = entry;
    }

    public Settings2 peekFirst() {
        Settings2 first = head.nextEntry;
        return first == head ? null : first;
    }
}
