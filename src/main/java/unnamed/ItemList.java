/*
 * Wraps a Vector and copies its size into the public count field after every add, removeAt and
 * clear, so callers can read count directly.
 */
package unnamed;

import java.util.Vector;

/** A list that keeps its order; count is its size. */
public class ItemList {

    public int count;
    private final Vector items = new Vector();

    public void add(Object o) {
        items.addElement(o);
        count = items.size();
    }

    public Object get(int i) {
        return items.elementAt(i);
    }

    public void removeAt(int i) {
        items.removeElementAt(i);
        count = items.size();
    }

    public void clear() {
        items.removeAllElements();
        count = 0;
    }
}
