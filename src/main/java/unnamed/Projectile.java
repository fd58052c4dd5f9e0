/*
 * Simulates a shot that travels in a straight line from origin to target at a speed set by its
 * kind. The constructor adjusts damage for wind and fixes heading. Each tick advances travelled;
 * on reaching the target the shot hits what is there and returns 2. Some kinds are stopped early
 * by terrain or buildings on the way.
 */
package unnamed;

public final class Projectile extends Entity {
    public static boolean poison = false;
    public static int conversionDelay = 0;

    public Point origin;
    public Point target;
    public int totalDistance;
    public float travelled;
    public float heading;
    public int damage;
    public Entity shooter;

    public final static float[] speedTable = new float[]{0.2f, 0.25f, 0.2f,
        0.3f, 0.2f, 0.3f, 0.4f, 0.3f, 0.5f};

    /**
     * Shared by every projectile and read only when one is constructed.
     */
    public static int windX;
    public static int windY;
    public int shiftX = 0;
    public int shiftY = 0;

    public Projectile(int kind, int startX, int startY, int endX, int endY,
            int facing, int damage, Entity shooter) {
        super(2, null);
        this.shooter = shooter;
        this.facing = (byte) (facing);
        this.subtype = kind;
        /* wind above 32 shifts the damage of kind-0 shots fired by category 0 */
        if (this.subtype == 0 && this.shooter.type == 0) {
            if (windX > 32) {
                shiftX = -(windX - 32);
                damage += shiftX;
            } else {
                damage -= shiftX;
            }
            if (windY > 32) {
                shiftY = -(windY - 32);
                damage += shiftY;
            } else {
                damage -= shiftY;
            }
            if (damage < 0) {
                damage = 10;
            }
        }
        origin = new Point(startX, startY);
        target = new Point(endX, endY);
        totalDistance = (int) Math.sqrt(origin.distanceSquared(target));
        travelled = 0;
        this.damage = damage;
        // Same angle convention as Mover: measured from the (0, 100) vector and negated when the
        // target has a larger x. That sign makes the path formulas in tick move right toward such
        // targets.
        heading = (float) MathUtil.arcCos((0 * (target.x - origin.x) + (startY + 100 - origin.y) * (target.y - origin.y))
                / (Math.sqrt((double)(0 + (startY + 100 - origin.y)
                * (startY + 100 - origin.y))
                * ((target.x - origin.x) * (target.x - origin.x) + (target.y - origin.y) * (target.y - origin.y)))));
        if (origin.x < target.x) {
            heading = -heading;
        }
    }

    protected final void takeHit(Projectile p) {
    }

    public final void paint(Board board) {
    }

    public final int tick(Board board, ObjectList alUnits) {
        // subtype indexes speedTable, so it must be 0 to 8; kind 1, at 0.25, covers a distance of
        // 5 in 20 ticks.
        travelled += speedTable[subtype];
        // totalDistance is truncated to an int, so a path of 5.9 lands once 5 is travelled.
        if (totalDistance <= travelled) {
            health = -1;
            Entity entity = board.getUnit(target.x, target.y);
            if (entity != null) {
                entity.takeHit(this);
            }
            // Kinds 0 and 4, unless fired by a category-1 entity, also splash half damage onto the
            // surrounding cells. The direct-hit entity is skipped so it is not struck twice.
            if ((subtype == 0 || subtype == 4) && shooter.type != 1) {
                damage /= 2;
                for (int xx = -1; xx < 2; xx++) {
                    for (int yy = -1; yy < 2; yy++) {
                        Entity entity2 = board.getUnit(target.x + xx,
                                target.y + yy);
                        if (entity2 != null && entity2 != entity) {
                            entity2.takeHit(this);
                        }
                    }
                }
            }
            return 2;
        } else if (subtype == 0 || subtype == 6 || subtype == 7 || subtype == 5 || subtype == 8) {
            return 0;
        } else {
            // Current point on the path from heading; the int casts pick the cell.
            float xx = (float) (origin.x - Math.sin(heading) * travelled);
            float yy = (float) (origin.y + Math.cos(heading) * travelled);
            Entity entity = board.getUnit((int) xx, (int) yy);
            if (entity != null && entity != shooter) {
                /* block */
                byte et = board.getTerrain((int) xx, (int) yy);
                if (et == 4) {
                    target.x = (int) xx;
                    target.y = (int) yy;
                    return 2;
                }
                if (entity.type == 1) {
                    entity.takeHit(this);
                    if (subtype != 3) {
                        target.x = (int) xx;
                        target.y = (int) yy;
                        return 2;
                    }
                }
            }
        }
        return 0;
    }
}
