/*
 * Mirrors the game's pixel-based bodies into a JBox2D world at 30 pixels per metre. add builds the
 * simulated body from the game body's current state. step syncs crane-held and released bodies
 * into the simulation, advances it one fixed sub-step and copies the results back. removeBody
 * destroys the simulated body once its last listing goes. Every listed body must have its sim,
 * because step dereferences it without a check.
 */
package unnamed;

import org.jbox2d.collision.WorldManifold;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.Contact;

/**
 * The game's bodies in pixels, simulated by JBox2D in metres. step() advances one sub-step of
 * 12.5 ms and copies each body's position and angle back. A marked body hangs on the crane at
 * x = GameCanvas.centerX + Gfx.scrollOffset and takes no part until it is unmarked; then it falls
 * with the velocity it was given.
 */
public class PhysicsWorld {

    /** Pixels per metre. */
    static final float SCALE = 30f;
    /**
     * Fixed sub-step in seconds: 12.5 ms, so 80 steps make one simulated second.
     */
    static final float STEP = 0.0125f;

    public ObjectList bodies = new ObjectList();
    private final World world;
    private final int iterations;

    public PhysicsWorld(Vec2 gravity, int iterations, WorldConfig config) {
        // Gravity goes to JBox2D unscaled, so it is in metres per second squared, not pixels.
        world = new World(new org.jbox2d.common.Vec2(gravity.x, gravity.y));
        this.iterations = iterations;
    }

    public void setGravity(float x, float y) {
        world.setGravity(new org.jbox2d.common.Vec2(x, y));
    }

    /** Appends b; a body added again is listed again, and keeps its simulated body. */
    public void add(Body b) {
        // An existing sim is kept, so a body added again is not duplicated inside JBox2D.
        if (b.sim == null) {
            b.sim = create(b);
        }
        bodies.add(b);
    }

    /** Removes the first listing of b; the simulated body goes with its last listing. */
    public void removeBody(Body b) {
        // remove drops only the first listing, and the sim is destroyed only when no listing is
        // left; a body listed twice stays simulated after one removal.
        if (bodies.remove(b) && !bodies.contains(b) && b.sim != null) {
            world.destroyBody(b.sim);
            b.sim = null;
        }
    }

    private org.jbox2d.dynamics.Body create(Body b) {
        BodyDef def = new BodyDef();
        def.type = b.isStatic ? BodyType.STATIC : BodyType.DYNAMIC;
        def.position.set(b.position.x / SCALE, b.position.y / SCALE);
        def.angle = b.angle;
        // A crane-held body starts inactive, so it neither collides nor falls until step activates
        // it.
        def.active = !b.marked;
        def.linearVelocity.set(b.velocity.x / SCALE, b.velocity.y / SCALE);
        org.jbox2d.dynamics.Body sim = world.createBody(def);
        FixtureDef fd = new FixtureDef();
        fd.shape = toSim(b.shape);
        fd.friction = b.friction;
        fd.restitution = 0.05f;
        if (!b.isStatic) {
            float area = area(b.shape);
            // Density is mass over area in square metres, so JBox2D ends up with the body's mass;
            // a zero mass or area falls back to density 1. Example: mass 2 on a 60x30 px box gives
            // an area of 2 m², so the density is 1.
            fd.density = b.mass > 0f && area > 0f ? b.mass / area : 1f;
        }
        sim.createFixture(fd);
        return sim;
    }

    public void clear() {
        while (bodies.size() > 0) {
            // Removes from the end each time until the list is empty; each removal destroys the
            // sim when its last listing goes.
            removeBody(bodies.get(bodies.size() - 1));
        }
    }

    public void step() {
        int n = bodies.size();
        for (int i = 0; i < n; i++) {
            Body b = bodies.get(i);
            if (b.marked) {
                // Follows the crane horizontally only; y and angle stay as the game set them.
                b.position.x = GameCanvas.centerX + Gfx.scrollOffset;
                // Kept inactive and placed by setTransform on every step, so the simulation never
                // moves or pushes it.
                b.sim.setActive(false);
                b.sim.setTransform(new org.jbox2d.common.Vec2(b.position.x / SCALE, b.position.y / SCALE), b.angle);
            } else if (!b.isStatic && !b.sim.isActive()) {
                b.sim.setTransform(new org.jbox2d.common.Vec2(b.position.x / SCALE, b.position.y / SCALE), b.angle);
                b.sim.setLinearVelocity(new org.jbox2d.common.Vec2(b.velocity.x / SCALE, b.velocity.y / SCALE));
                b.sim.setActive(true);
            }
        }
        // Uses twice as many velocity iterations as position iterations; for example, iterations 5
        // gives 10 and 5.
        world.step(STEP, iterations * 2, iterations);
        for (int i = 0; i < n; i++) {
            Body b = bodies.get(i);
            // Static and marked bodies keep their game-side values. The others take the simulated
            // position, angle and velocity scaled back to pixels; for example, a position of 4 m
            // becomes 120 px.
            if (!b.isStatic && !b.marked) {
                org.jbox2d.common.Vec2 p = b.sim.getPosition();
                b.position.x = p.x * SCALE;
                b.position.y = p.y * SCALE;
                b.angle = b.sim.getAngle();
                org.jbox2d.common.Vec2 v = b.sim.getLinearVelocity();
                b.velocity.x = v.x * SCALE;
                b.velocity.y = v.y * SCALE;
            }
        }
    }

    /** The contact points of the bodies that touch now, in pixels. */
    public PanelList getPanelGroups() {
        PanelList list = new PanelList();
        WorldManifold wm = new WorldManifold();
        for (Contact c = world.getContactList(); c != null; c = c.getNext()) {
            int count = c.getManifold().pointCount;
            // Skips contacts whose shapes are not touching, even though their boxes overlap, and
            // contacts with no manifold points.
            if (!c.isTouching() || count == 0) {
                continue;
            }
            c.getWorldManifold(wm);
            Panel[] panels = new Panel[count];
            for (int i = 0; i < count; i++) {
                // Points are scaled to pixels; the normal is a unit direction, so it is copied
                // unscaled.
                panels[i] = new Panel(new Vec2(wm.points[i].x * SCALE, wm.points[i].y * SCALE),
                        new Vec2(wm.normal.x, wm.normal.y));
            }
            list.add(new PanelGroup(panels, count));
        }
        return list;
    }

    private static org.jbox2d.collision.shapes.Shape toSim(Shape s) {
        if (s instanceof CircleShape) {
            org.jbox2d.collision.shapes.CircleShape c = new org.jbox2d.collision.shapes.CircleShape();
            c.m_radius = ((CircleShape) s).radius / SCALE;
            return c;
        }
        org.jbox2d.collision.shapes.PolygonShape p = new org.jbox2d.collision.shapes.PolygonShape();
        if (s instanceof Point2) {
            // Treated as a box of width by height pixels centred on the body; setAsBox takes half
            // extents in metres.
            p.setAsBox(((Point2) s).width / 2f / SCALE, ((Point2) s).height / 2f / SCALE);
        } else {
            // Any other shape is treated as a polygon whose local points are scaled to metres.
            Vec2[] pts = ((PolygonShape) s).points;
            org.jbox2d.common.Vec2[] v = new org.jbox2d.common.Vec2[pts.length];
            for (int i = 0; i < pts.length; i++) {
                v[i] = new org.jbox2d.common.Vec2(pts[i].x / SCALE, pts[i].y / SCALE);
            }
            p.set(v, v.length);
        }
        return p;
    }

    /** Square metres. */
    private static float area(Shape s) {
        if (s instanceof CircleShape) {
            float r = ((CircleShape) s).radius / SCALE;
            return (float) Math.PI * r * r;
        }
        if (s instanceof Point2) {
            return ((Point2) s).width * ((Point2) s).height / (SCALE * SCALE);
        }
        Vec2[] p = ((PolygonShape) s).points;
        float a = 0f;
        for (int i = 0; i < p.length; i++) {
            Vec2 q = p[(i + 1) % p.length];
            // Shoelace sum over the edges. Example: a 30 px square gives 1800, halved to 900 px²,
            // which is 1 m².
            a += p[i].x * q.y - q.x * p[i].y;
        }
        return Math.abs(a) / 2f / (SCALE * SCALE);
    }
}
