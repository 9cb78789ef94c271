package unnamed;

/** A static body: the floor, platforms, stars and the net. */
public class NetBody extends Body {

    public NetBody(String name, Shape shape) {
        super(name, shape, 0f);
        isStatic = true;
    }
}
