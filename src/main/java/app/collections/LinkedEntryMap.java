package app.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Doubly linked list of entries searched linearly by key; head and tail are null when empty.
 */
public class LinkedEntryMap implements Iterable<Map.Entry> {

    public LinkedNode head;
    public LinkedNode tail;
    // live iterators, notified when a node is removed
    public final WeakHashMap lookup;
    public int size;

    {
        lookup = new WeakHashMap();
        size = 0;
    }

    /**
     * Calls equals on each stored key, so stored keys must be non-null. Returns null when the key
     * is absent.
     */
    public LinkedNode findNode(Object key) {
        LinkedNode current = head;
        while (current != null && !current.key.equals(key)) {
            current = current.next;
        }
        return current;
    }

    public Object removeNode(Object key) {
        LinkedNode target = findNode(key);
        if (target == null) return null;
        size--;
        // Listeners run before unlinking, while target's prev and next links are still intact.
        if (!lookup.isEmpty()) {
            Set listeners = lookup.keySet();
            for (Iterator it = listeners.iterator(); it.hasNext(); ) {
                ((RemovalListener) it.next()).onNodeRemoved(target);
            }
        }
        LinkedNode prev = target.prev;
        if (prev != null) {
            prev.next = target.next;
        } else head = target.next;
        LinkedNode next = target.next;
        if (next != null) {
            next.prev = prev;
        } else tail = prev;
        // Clearing the links detaches the node. A missing key also returns null, the same as a
        // stored null value.
        target.next = null;
        target.prev = null;
        return target.value;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof LinkedEntryMap)) return false;
        LinkedEntryMap other = (LinkedEntryMap) o;
        // Entries are matched in iteration order, so the same entries in a different order are
        // unequal.
        if (size != other.size) return false;
        Iterator i = iterator();
        Iterator j = other.iterator();
        while (i.hasNext() && j.hasNext()) {
            Map.Entry i2 = (Map.Entry) i.next();
            Object j2 = j.next();
            if (i2 == null && j2 != null) return false;
            if (i2 != null && !i2.equals(j2)) return false;
        }
        return !i.hasNext() && !j.hasNext();
    }

    @Override
    public final int hashCode() {
        // A sum of entry hashes, which order does not change.
        int result = 0;
        Iterator i = iterator();
        while (i.hasNext()) result += ((Map.Entry) i.next()).hashCode();
        return result;
    }

    @Override
    public final Iterator iterator() {
        // Each iterator is registered weakly so removals reach it, and it drops out once
        // unreachable.
        EntryIterator it = new EntryIterator(head, tail, 0);
        lookup.put(it, Boolean.FALSE);
        return it;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("[");
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            sb.append(((Map.Entry) iterator.next()).toString());
            if (iterator.hasNext()) sb.append(", ");
        }
        sb.append("]");
        return sb.toString();
    }
}
