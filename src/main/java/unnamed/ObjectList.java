package unnamed;

import java.util.Vector;

/** The bodies of a world in the order they were added. */
public class ObjectList {

    private final Vector items = new Vector();

    public int size() {
        return items.size();
    }

    public Body get(int i) {
        return (Body) items.elementAt(i);
    }

    void add(Body b) {
        items.addElement(b);
    }

    boolean remove(Body b) {
        return items.removeElement(b);
    }

    boolean contains(Body b) {
        return items.contains(b);
    }
}
