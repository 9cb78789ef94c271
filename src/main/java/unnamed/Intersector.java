package unnamed;

public final class Intersector {

    private Intersector() {
    }

    /** A new vector a - b. */
    public static Vec2 intersection(Vec2 a, Vec2 b) {
        return new Vec2(a.x - b.x, a.y - b.y);
    }
}
