/*
 * Base class for units and buildings: each instance takes the next id from a static counter and
 * starts off the board at (-10,-10) with an order of type 0. Subclasses supply tick, paint and
 * takeHit, and tick returns one of the ACTION codes so the caller knows whether to keep, remove or
 * kill the entity. directionIndex turns the vector between two tiles into one of 8 facings.
 */
package unnamed;

public abstract class Entity 
{
	/**
	 * Incremented by every constructor call, so ids are unique and follow creation order.
	 */
	public static int createdCount = 0;
	
	public static final int ACTION_NONE = 0;
	public static final int ACTION_DIE = 2;
	public static final int ACTION_REMOVE_SELF_RESTART = 1; // used for build ups
	
	public final static int TYPE_UNIT = 0;
	public final static int TYPE_BUILDING = 1;
	
	public boolean selected = false;
	
	public int id;
	public byte facing;
	public int type;
	public int subtype;
	public Entity target;
	
	public Point position;
	public Order command;
	public Player owner;
	public float health;
	public int width;
	public int height;
	
	public Entity(int type, Player owner)
	{
		System.out.println("Create" + Entity.createdCount + " " + type);
		this.id = Entity.createdCount;
		Entity.createdCount ++;
		this.owner = owner;
		this.type = type;
		position = new Point(-10, -10); // construction is decentralized from position setting
		this.command = new Order();
		this.command.type = 0;
	}

	public abstract int tick(Board board, ObjectList<Projectile> units);
	public abstract void paint(Board b);
	
	public final Order getCommand()
	{
		return this.command;
	}
	
	public void setCommand(Order o)
	{
		this.command = o;
	}
	
	public final void setPosition(Point p)
	{
		this.position = p;
	}
	
	public final Point getPosition()
	{
		return this.position;
	}
	
	public final int getType()
	{
		return this.type;
	}
	
	/**
	 * For units the health target is Unit.buildTimes. Any other type gives -1.
	 */
	public final int getBuildTime()
	{
		if(this.type == Entity.TYPE_UNIT)
		{
			return Unit.buildTimes[this.subtype];
		}
		else if(this.type == Entity.TYPE_BUILDING)
		{
			return Building.buildTimes[this.subtype];
		}
		return -1;
	}
	
	public final int getSubtype()
	{
		return this.subtype;
	}
	
	public final Player getOwner()
	{
		return this.owner;
	}
	
	/**
	 * Linear search returning the index of the first row equal to (i, j), or -1 when none matches.
	 */
	protected static int indexOfPair(int[][] a, int i, int j)
	{
		for(int k = 0; k < a.length; k++)
		{
			if(a[k][0] == i && a[k][1] == j) return k;
		}
		return -1;
	}
	
	// angle against the vertical, split into 16 sectors of 22.5 degrees, mapped to 8 facings
	public static int directionIndex(int x1, int y1, int x2, int y2)
	{
		float tOffset = 0f;
		try
		{
			
			int vY1 = y1 + 100;
			int vX1 = x1;
		
			// The angle comes from the dot product with the reference vector (0, 100). From (0,0)
			// to (3,-3) the cosine is -300 / 424.3, about -0.707, so the angle is 135, tOffset is
			// 6, and the 5 to 7 branch returns 1.
			double numerator = (vX1 - x1) * (x2 - x1) + (vY1 - y1) * (y2 - y1);
			double denominator = Math.sqrt((double)((vX1 - x1) * (vX1 - x1) + (vY1 - y1) * (vY1 - y1)) * ((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1)));
			float angle = (float)Math.toDegrees(MathUtil.arcCos(numerator / denominator));
		
			if(x2 > x1 && y2 < y1)
				tOffset = angle / 22.5f;
			if(x2 < x1 && y2 < y1)
				tOffset = (360 - angle) / 22.5f;
			if(x2 > x1 && y2 > y1)
				tOffset = (180 - angle) / 22.5f;
			if(x2 < x1 && y2 > y1)
				tOffset = (180 + angle) / 22.5f;
					
			// For two equal points the angle is NaN, no quadrant test matches, tOffset 0 becomes
			// 16, and the result is 0.
			if(tOffset <= 0)
				tOffset += 16;
			if(tOffset > 16)
				tOffset -= 16;
			
			// Straight-line targets skip the sector mapping: +y gives 4, -y 0, +x 2 and -x 6.
			if(x2 == x1 && y2 > y1)
				return 4;
			
		
			if(x2 == x1 && y2 < y1)
				return 0;
			if(x2 > x1 && y2 == y1)
				return 2;
			if(x2 < x1 && y2 == y1)
				return 6;
		
			if((tOffset >= 0 && tOffset <= 1) || (tOffset > 15 && tOffset <= 16))
				return 0;
			else if(tOffset > 1 && tOffset <= 3)
				return 1;
			else if(tOffset > 3 && tOffset <= 5)
				return 2;
			else if(tOffset > 5 && tOffset <= 7)
				return (x2 > x1 && y2 < y1 ? 1 : 3);
			else if(tOffset > 7 && tOffset <= 9)
				return ((x1 > x2 || x1 < x2) && y1 > y2 ?  0 : 4);
			else if(tOffset > 9 && tOffset <= 11)
				return (x2 < x1 && y2 < y1 ? 7 : 5);
			else if(tOffset > 11 && tOffset <= 13)
				return 6;
			else if(tOffset > 13 && tOffset <= 15)
				return 7;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return (int)(tOffset / 8);
	}
	
	protected abstract void takeHit(Projectile m);
}
