/*
 * Moves an ownerless hunter that waits on reload and then move progress, scans outward for a
 * nearby kind 0 unit, then follows a pathfinder route cell by cell. Walking onto a unit that is
 * not a Chaser destroys it, while another Chaser blocks the step. The board's unit grid is updated
 * as it moves.
 */
package unnamed;

/**
 * Ownerless type 14 unit. Order 17 searches for a target and order 16 chases it. tick returns 1
 * once hp is negative or after 4 hits.
 */
public final class Chaser extends Unit
{
	/**
	 * Count of units destroyed by walking onto them; tick reports the Chaser finished once it
	 * reaches 4.
	 */
	private int hits;
	public Chaser()
	{
		super(14, null); 
		// Starting in the search order means the first full tick looks for a target.
		this.command.type = 17;
	}

	/**
	 * The Chaser has no map or drawing effect of its own, so both hooks do nothing.
	 */
	public final void changeMap(Player p, boolean additive){}
	public final void paint(Board board){}

	public final int tick(Board board, ObjectList units)
	{
		if(this.health < 0 || this.hits == 4) return 1;
		// Each tick adds to one progress value only, so a step needs reload to reach 1 and then
		// move to reach 1, over separate ticks.
		if(this.reloadProgress < 1)
		{
			this.reloadProgress += Unit.rechargeRate[this.subtype]; return 0;
		}
		if(this.moveProgress < 1)
		{
			this.moveProgress += Unit.speed[this.subtype];	return 0;
		}
		switch(this.command.type)
		{
		case 16:
		{
			if(this.position.distanceSquared(this.target.position) > (Unit.range[this.subtype] * Unit.range[this.subtype]))
			{
				// Losing range switches back to search, but the rest of this tick still takes a
				// step along the current path.
				this.command.type = 17;
			}
			Board board1 = board;
			Chaser unit = this;
			if(unit.path == null || unit.path.isComplete())
			{
				unit.path = Pathfinder.findPath(board1, unit.position.x, unit.position.y, unit.target.position.x, unit.target.position.y, unit.subtype);
				if(unit.path == null) unit.command.type = 17;
				break;
			}
			else
			{
				Step step = unit.path.nextStep();
				// Only terrain codes 0 and 7 are walkable; any other cell drops the path and
				// restarts the search.
				int code = board1.getTerrain(unit.position.x + step.dx, unit.position.y + step.dy);
				if(code != 0 && code != 7)
				{
					unit.command.type = 17;
					unit.path = null;
					break;
				}
				board1.setUnit(unit.position.x, unit.position.y, null);
				unit.position.x += step.dx; unit.position.y += step.dy;
				Entity other = board1.getUnit(unit.position.x, unit.position.y);
				if(other != null)
				{
					if(!(other instanceof Chaser))
					{
						unit.hits++;
						// The victim's cell is taken over, since the Chaser is written back there
						// after this block.
						other.health = -101.0F;
						unit.reloadProgress = 0;
						unit.command.type = 17;
						unit.target = null;						
					}
					else
					{
						unit.position.x -= step.dx;
						unit.position.y -= step.dy;
						board1.setUnit(unit.position.x, unit.position.y, unit);
						unit.path = null;
						unit.moveProgress = 0;
						break;
					}
				}
				board1.setUnit(unit.position.x, unit.position.y, unit);
				unit.moveProgress = 0;	
				break;			
			}
		}
		case 17:
		{
			Board board2 = board;
			Chaser unit = this;
			// Rings grow from radius 1 up to the subtype's range, so a target in a smaller square
			// is found first. With range 2 the scan covers 3x3 cells and then 5x5.
			for(int i = 1; i <= Unit.range[unit.subtype]; i++)
			{
				for(int a = -i; a < i + 1; a++)
				{
					for(int b = -i; b < i + 1; b++)
					{
						Entity found;
						if((board2.getTerrain(a + unit.position.x, b + unit.position.y) == 0 ||
								board2.getTerrain(a + unit.position.x, b + unit.position.y) == 7)
								&& (found = board2.getUnit(a + unit.position.x, b + unit.position.y)) != null)
						{
							// Other Chasers, the Chaser itself and entities not of kind 0 are
							// ignored.
							if(found.type == 0 && found != unit && found.subtype != 14)
							{
								unit.command.type = 16;
								unit.target = found;
								unit.path = null;
								return 0;
							}
						}
					}
				}
			
			}
			break;
		}
		}
		return 0;
	}
}
