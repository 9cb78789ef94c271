package unnamed;

/** One contact point and its unit normal. */
public class Panel {

    public Vec2 position;
    public Vec2 direction;

    public Panel(Vec2 position, Vec2 direction) {
        this.position = position;
        this.direction = direction;
    }
}
