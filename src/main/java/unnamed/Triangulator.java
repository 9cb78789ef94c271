package unnamed;

/**
 * Picks the edges of a polygon whose projection on an axis overlaps a range of that axis (the
 * range spanned by the slices added).
 */
public class Triangulator {

    private final Vec2 axis;
    private Vec2[] polygon = new Vec2[0];
    private boolean closed;
    private float low = Float.MAX_VALUE;
    private float high = -Float.MAX_VALUE;

    public Triangulator(Vec2 axis) {
        this.axis = new Vec2(axis);
    }

    public void setPolygon(boolean closed, Vec2[] vertices) {
        this.closed = closed;
        this.polygon = vertices;
    }

    public void addSlice(int index, boolean inclusive, float at) {
        low = Math.min(low, at);
        high = Math.max(high, at);
    }

    /** Rows {k, 0} for each edge k to k + 1 that reaches into the range. */
    public int[][] getSlices() {
        int n = polygon.length;
        int edges = closed ? n : n - 1;
        int[] hits = new int[Math.max(edges, 0)];
        int m = 0;
        for (int k = 0; k < edges; k++) {
            float p1 = polygon[k].dot(axis);
            float p2 = polygon[(k + 1) % n].dot(axis);
            if (Math.max(p1, p2) >= low && Math.min(p1, p2) <= high) {
                hits[m++] = k;
            }
        }
        int[][] rows = new int[m][2];
        for (int i = 0; i < m; i++) {
            rows[i][0] = hits[i];
        }
        return rows;
    }
}
