package unnamed;

/** The broad-phase settings a physics world is built with. */
public class WorldConfig {

    public final int cells;
    public final int depth;

    public WorldConfig(int cells, int depth) {
        this.cells = cells;
        this.depth = depth;
    }
}
