/*
 * Pairs an order type with a target cell; type 1 is a move.
 */
package unnamed;

public final class Order {

    public int type;
    public Point target;
}
