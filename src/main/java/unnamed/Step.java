package unnamed;

/**
 * One step of a path: the change in x and y.
 */
public final class Step {

    int dx, dy;

    public Step(int dx, int dy) {
        this.dx = dx;
        this.dy = dy;
    }
}
