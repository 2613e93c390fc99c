/**
 * Global switches plus a second pair of list links, separate from Node's, so one object can sit in
 * a Node list and an EntryList at once. unlinkSecondary returns at once for an entry whose
 * previousEntry is null, so calling it on an unlinked entry does nothing.
 */
public class Settings2 extends Node {
    public static boolean flowFlag;
    public static boolean controlFlag;
    public static boolean altMode;
    public static boolean flag;
    public static boolean enabled;
    Settings2 previousEntry;
    Settings2 nextEntry;

    public void unlinkSecondary() {
        if (previousEntry == null) {
            return;
        }
        previousEntry.nextEntry = nextEntry;
        nextEntry.previousEntry = previousEntry;
        previousEntry = null;
        nextEntry = null;
    }
}
