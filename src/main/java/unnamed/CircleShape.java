package unnamed;

/** A circle of the given radius centred on its body. */
public class CircleShape extends Shape {

    public final float radius;
    private final Bounds bounds;

    public CircleShape(float radius) {
        this.radius = radius;
        bounds = new Bounds(radius, radius);
    }

    public Bounds collision() {
        return bounds;
    }

    /** Whether this circle at (x, y) overlaps the other circle at (ox, oy). */
    public boolean overlaps(float x, float y, CircleShape other, float ox, float oy) {
        float dx = x - ox;
        float dy = y - oy;
        float r = radius + other.radius;
        return dx * dx + dy * dy <= r * r;
    }
}
