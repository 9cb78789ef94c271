package unnamed;

/** A rigid body of the game, in pixels; PhysicsWorld moves it. */
public class Body {

    public final String name;
    public final Shape shape;
    public final float mass;
    public Vec2 position = new Vec2();
    /** Radians. */
    public float angle;
    /** The body's code: a star's code, or the code that removes a static body. */
    public int style;
    /** A star's kind (3, 4 or 5). */
    public int kind;
    /** Hangs on the crane: it neither falls nor is pushed. */
    public boolean marked;
    public float friction = 0.5f;
    public boolean isStatic;

    /** Pixels per second. */
    final Vec2 velocity = new Vec2();
    /** The simulated body, made when the body is added to a world. */
    org.jbox2d.dynamics.Body sim;

    public Body(String name, Shape shape, float mass) {
        this.name = name;
        this.shape = shape;
        this.mass = mass;
    }

    public void setPosition(float x, float y) {
        position.x = x;
        position.y = y;
    }

    public void setVelocity(Vec2 v) {
        velocity.set(v);
    }

    /** Changes the velocity by f pixels per second. */
    public void applyForce(Vec2 f) {
        velocity.add(f);
        if (sim != null && sim.isActive()) {
            org.jbox2d.common.Vec2 v = sim.getLinearVelocity();
            sim.setLinearVelocity(new org.jbox2d.common.Vec2(v.x + f.x / PhysicsWorld.SCALE, v.y + f.y / PhysicsWorld.SCALE));
        }
    }
}
