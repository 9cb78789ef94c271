/*
 * Holds the contact groups built by one getPanelGroups call. add is package-private, so only this
 * package fills the list.
 */
package unnamed;

import java.util.Vector;

/** The current contacts of a world. */
public class PanelList {

    private final Vector groups = new Vector();

    public int size() {
        return groups.size();
    }

    public PanelGroup get(int i) {
        return (PanelGroup) groups.elementAt(i);
    }

    void add(PanelGroup group) {
        groups.addElement(group);
    }
}
