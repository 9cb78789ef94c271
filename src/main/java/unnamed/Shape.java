package unnamed;

/** The outline of a body, in pixels, centred on the body's position. */
public abstract class Shape {

    /** Axis-aligned bounds that hold the shape at every rotation. */
    public abstract Bounds collision();
}
