/**
 * Doubly linked list node with a long key; unlink splices it out of its neighbours and then clears
 * its own links.
 */
public class Node {
    long key;
    Node previous;
    Node next;

    public void unlink() {
        previous.next = next;
        next.previous = previous;
        previous = null;
        next = null;
    }
}
