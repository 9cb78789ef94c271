package unnamed;

/** A convex polygon given by its points relative to the body's position. */
public class PolygonShape extends Shape {

    public final Vec2[] points;
    /** The centroid of the given points. */
    public final Vec2 origin;
    private final Bounds bounds;

    public PolygonShape(Vec2[] input) {
        points = new Vec2[input.length];
        float cx = 0f;
        float cy = 0f;
        float r = 0f;
        for (int i = 0; i < input.length; i++) {
            points[i] = new Vec2(input[i]);
            cx += input[i].x;
            cy += input[i].y;
            r = Math.max(r, (float) Math.sqrt(input[i].x * input[i].x + input[i].y * input[i].y));
        }
        origin = new Vec2(cx / input.length, cy / input.length);
        bounds = new Bounds(r, r);
    }

    public Bounds collision() {
        return bounds;
    }

    /** New vectors: the points turned about (0, 0) by angle (radians) and moved by pos. */
    public Vec2[] vertices(Vec2 pos, float angle) {
        float[] xy = new float[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            xy[2 * i] = points[i].x;
            xy[2 * i + 1] = points[i].y;
        }
        return place(xy, pos, angle);
    }

    static Vec2[] place(float[] xy, Vec2 pos, float angle) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        Vec2[] out = new Vec2[xy.length / 2];
        for (int i = 0; i < out.length; i++) {
            float x = xy[2 * i];
            float y = xy[2 * i + 1];
            out[i] = new Vec2(pos.x + x * c - y * s, pos.y + x * s + y * c);
        }
        return out;
    }
}
