/*
 * Moves one carrier across the board, lifting units at one cell and setting them down at another.
 * tick advances the current move. On arrival it either lifts a unit, a building occupant or a
 * waiting unit into target, or drops the carried unit and sets the owner's flag around it. Further
 * legs are queued through assignOrder. assignOrder ignores orders while a move is underway, so
 * tick resets command.type to 0 before issuing the next leg.
 */
package unnamed;

public final class Mover extends Entity {

    /**
     * The unit being carried, or null when empty; a non-null value at arrival makes the arrival a
     * delivery.
     */
    public Unit target;
    /**
     * Straight-line length of the current move, set by assignOrder from the squared distance to
     * the order's target.
     */
    private float distance;
    /**
     * How far along distance the carrier has come; position itself only changes on arrival.
     */
    public float progress;
    /**
     * Angle between the +y direction and the path, negated when the target has a larger x.
     */
    public float heading;
    /**
     * When true, arriving empty-handed makes tick return 1, and each delivery is followed by a
     * move off the board.
     */
    boolean consequent = false;

    /**
     * Entity category 3 with a one-by-one footprint; the target starts at (-1, -1) so
     * command.target is set before any order arrives.
     */
    public Mover(Player player) {
        super(3, player);
        command.target = new Point(-1, -1);
        width = 1;
        height = 1;
        health = 1000.0f;
    }

    /**
     * Returns 1 only on a consequent arrival with nothing carried, otherwise 0; command type 0 is
     * idle, type 1 is a move, and other types do nothing here.
     */
    public final int tick(Board board, ObjectList alUnits) {
        switch (command.type) {
            case 0:
                // An idle carrier holding a unit near death heads one cell diagonally past a
                // subtype-12 building whose command type is 1. Only the first such building
                // counts: its move sets command.type to 1, so assignOrder drops the orders for the
                // rest.
                if (target != null && target.nearDeath && owner.freeRepairPads > 0) {
                    for (int i = 0; i < owner.buildingList.count; i++) {
                        Building building = (Building) owner.buildingList.get(i);
                        if (building.subtype == 12 && building.command.type == 1) {
                            Order order = new Order();
                            order.type = 1;
                            order.target = new Point(building.position.x + 1,
                                    building.position.y + 1);
                            assignOrder(order);
                        }
                    }
                }
                break;
            // Speed eases near the end: 0.3 per tick while 3 or more remain, 0.2 under 3, 0.1
            // under 2. For a move of 5, seven steps reach 2.1, five 0.2 steps reach 3.1, then 0.1
            // steps finish.
            case 1:
                /* moving, still not arrived */
                if (distance - progress < 3.0f) {
                    if (distance - progress < 2.0f) {
                        progress += 0.1f;
                    } else {
                        progress += 0.2f;
                    }
                } else {
                    progress += 0.3f;
                }
                if (progress >= distance) {
                    /* arrived at location */
                    position.x = command.target.x;
                    position.y = command.target.y;
                    // Reset before any follow-up order, because assignOrder ignores orders while
                    // command.type is 1.
                    command.type = 0;
                    /* picking up a unit */
                    if (target == null) {
                        // Arriving empty: the entity on this cell decides what is lifted.
                        Entity unit = board.getUnit(command.target.x,
                                command.target.y);
                        Unit unitt;
                        // An own type-0 entity that is not subtype 1 and not already carried is
                        // taken off the board.
                        if (unit != null && unit.type == 0
                                && unit.owner == owner && unit.subtype != 1
                                && !((unitt = (Unit) unit).carried)) {
                            target = unitt;
                            target.carried = true;
                            target.moveProgress = 1.0f;
                            board.setUnit(target.position.x, target.position.y, null);
                        }
                        Building b;
                        if (unit != null && unit.type == 1
                                && unit.owner == owner) {
                            b = (Building) unit;
                            // An own building with an occupant and command type 6 hands the
                            // occupant over, and the carrier heads for the occupant's own command
                            // target. The building returns to command type 1, and buildings other
                            // than subtype 12 also raise handler action 3.
                            if (b.occupant != null && b.command.type == 6) {
                                target = b.occupant;
                                target.carried = true;
                                Order o = new Order();
                                o.type = 1;
                                o.target = new Point(target.command.target.x,
                                        target.command.target.y);
                                assignOrder(o);
                                b.occupant = null;
                                if (b.subtype != 12) {
                                    Building.eventHandler.handle(3, b, target);
                                }
                                b.command.type = 1;
                            }
                        }
                        if (unit != null && unit.type == 0) {
                            // A type-0 entity of any owner with command type 12 is lifted and
                            // carried to its own command target.
                            if (unit.command.type == 12) {
                                target = (Unit) unit;
                                target.command.type = 0;
                                target.carried = true;
                                board.setUnit(target.position.x, target.position.y, null);
                                Order order2 = new Order();
                                order2.target = new Point(0, 0);
                                order2.target.x = target.command.target.x;
                                order2.target.y = target.command.target.y;
                                order2.type = 1;
                                assignOrder(order2);
                            }
                        }
                        // Returns 1 after an empty-handed arrival, whether or not anything was
                        // lifted.
                        if (consequent) {
                            return 1;
                        }
                    } /* delivering a unit */ else if (board.getUnit(position.x,
                            position.y) == null) {
                        // Delivery on an empty cell: the unit is placed here, and the owner's flag
                        // is set over a square reaching Unit.range cells each way; a range of 2
                        // marks a 5 by 5 square.
                        target.carried = false;
                        target.command.type = 0;
                        target.position.x = position.x;
                        target.position.y = position.y;
                        board.setUnit(position.x, position.y, target);
                        target.moveProgress = 1.0f;
                        for (int x2 = target.position.x - Unit.range[target.subtype]; x2 < target.position.x
                                + Unit.range[target.subtype] + 1; x2++) {
                            for (int y2 = target.position.y - Unit.range[target.subtype]; y2 < target.position.y
                                    + Unit.range[target.subtype] + 1; y2++) {
                                board.setFlag(x2, y2, owner.id);
                            }
                        }
                        target = null;
                        /* head for the nearest corner just outside the board */
                        if (consequent) {
                            // x becomes -1 or width + 1, and y becomes -1 or height + 1, by which
                            // half the carrier is in; on a 64-wide board, x 40 gives 65 and x 32
                            // gives -1.
                            Order order = new Order();
                            int x = -1;
                            int y = -1;
                            if (position.x > board.width / 2) {
                                x = board.width + 1;
                            }
                            if (position.y > board.height / 2) {
                                y = board.height + 1;
                            }
                            order.target = new Point(x, y);
                            order.type = 1;
                            assignOrder(order);
                        }
                    } else {
                        Entity wp;
                        // The cell is taken: a subtype-12 building in bounds receives the carried
                        // unit through repairUnit, and the carrier goes idle.
                        if ((wp = board.getUnit(position.x, position.y)).type == 1
                                && wp.subtype == 12 && board.inBounds(position.x,
                                position.y)) {
                            Building building;
                            (building = (Building) wp).repairUnit(target);
                            target = null;
                            command.type = 0;
                        } else {
                            Board m = board;
                            // Otherwise searches ever wider squares for a buildable empty cell.
                            // Diameter 0 scans nothing, and each pass covers offsets from -d to d
                            // - 1. break leaves only the innermost loop, but the first hit sets
                            // command.type to 1, so assignOrder drops every later candidate.
                            for (int diameter = 0; diameter < 5; diameter++) {
                                for (int i = position.x - diameter; i < position.x
                                        + diameter; i++) {
                                    for (int j = position.y - diameter; j < position.y
                                            + diameter; j++) {
                                        if (m.canBuild(i, j, subtype) && m.getUnit(i,
                                                j) == null) {
                                            Order newOrder = new Order();
                                            newOrder.target = new Point(i, j);
                                            newOrder.type = 1;
                                            this.assignOrder(newOrder);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Clears progress for the next leg; distance is replaced by the next move
                    // order.
                    this.progress = 0;
                }
                break;
            default:
        }
        return 0;
    }

    /**
     * Orders given through Entity.setCommand go through assignOrder, so a move sets its distance
     * and heading.
     */
    public final void setCommand(Order order) {
        assignOrder(order);
    }

    /**
     * Any order is dropped while a move is underway. A move also sets distance, facing and
     * heading. heading comes from arcCos of the normalised dot product of the path with the vector
     * (0, 100); from (0,0) to (0,5) that is arcCos(1).
     */
    public final void assignOrder(Order order) {
        if (this.command.type == 1) {
            return;
        }
        if (order.type == 1 /* MOVE */) {
            distance = (float) Math.sqrt(position.distanceSquared(order.target));
            /* get unit's geographic bearing to face */
            facing = (byte) (Unit.directionIndex(position.x, position.y,
                    order.target.x, order.target.y));
            // position.x - position.x is always 0, so the reference vector is (0, 100) and only
            // the offset to the target matters.
            heading = (float) MathUtil.arcCos(((position.x - position.x) * (order.target.x - position.x) + (100
                    + position.y - position.y) * (order.target.y - position.y)) / (Math.sqrt((double)((position.x - position.x)
                    * (position.x - position.x) + (100
                    + position.y - position.y) * (100 + position.y - position.y))
                    * ((order.target.x - position.x) * (order.target.x - position.x)
                    + (order.target.y - position.y) * (order.target.y - position.y)))));
            if (position.x < order.target.x) {
                heading = -heading;
            }
        }
        this.command = order;
    }

	@Override
	public final void paint(Board mainBoard) {
	}

	@Override
	protected final void takeHit(Projectile other) {
	}
}
