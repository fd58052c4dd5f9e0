/*
 * An integer grid cell with squared-distance helpers that avoid square roots.
 */
package unnamed;

public final class Point {

    int x, y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int distanceSquared(Point other) {
        return (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y);
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    /**
     * Subtracts delta squared, so the result is at most 0 when other lies within delta; (0,0) to
     * (3,4) with delta 5 gives 0.
     */
    public final int distanceSquaredMinus(Point other, int delta) {
        return (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) - delta * delta;
    }
}
