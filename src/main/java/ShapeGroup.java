/**
 * A fixed set of segments moved together (a bin outline).
 */
public final class ShapeGroup {

    private Angles[] shapes;

    public ShapeGroup(Angles[] shapes) {
        this.shapes = shapes;
    }

    public final Angles[] getShapes() {
        return shapes;
    }

    // moves every segment by (dx, dy), keeping its vector
    public final void translate(long dx, long dy) {
        for (int i = 0; i < shapes.length; ++i) {
            long[] start = shapes[i].getStart();
            shapes[i].moveTo(start[0] + dx, start[1] + dy);
        }
    }
}
