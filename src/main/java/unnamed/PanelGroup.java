package unnamed;

/** The contact points between two touching bodies. */
public class PanelGroup {

    public Panel[] panels;
    public int count;

    public PanelGroup(Panel[] panels, int count) {
        this.panels = panels;
        this.count = count;
    }
}
