package unnamed;

/** A box of width w and height h centred on its body. */
public class Point2 extends Shape {

    public final float width;
    public final float height;
    private final Bounds bounds;

    public Point2(float width, float height) {
        this.width = width;
        this.height = height;
        float r = (float) Math.sqrt(width * width + height * height) / 2f;
        bounds = new Bounds(r, r);
    }

    public Bounds collision() {
        return bounds;
    }

    /** The four corners in outline order, turned by angle (radians) and moved to pos. */
    public Vec2[] vertices(Vec2 pos, float angle) {
        float hw = width / 2f;
        float hh = height / 2f;
        return PolygonShape.place(new float[] {-hw, -hh, hw, -hh, hw, hh, -hw, hh}, pos, angle);
    }
}
