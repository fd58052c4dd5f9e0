package unnamed;

/**
 * Ownerless type 14 unit. Order 17 searches for a target and order 16 chases it. advance returns 1
 * once hp is negative or after 4 hits.
 */
public final class Chaser extends Unit
{
	private int hits;
	public Chaser()
	{
		super(14, null); 
		this.order.type = 17;
	}

	public final void onTileUpdate(Player p, boolean additive){}
	public final void onBoardChanged(Board board){}

	public final int advance(Board board, ObjectList units)
	{
		if(this.hp < 0 || this.hits == 4) return 1;
		// Each of cooldown and reload below 1 costs a tick to refill, so the unit acts only when
		// both are at least 1.
		if(this.cooldown < 1)
		{
			this.cooldown += Unit.COOLDOWN_STEP[this.type]; return 0;
		}
		if(this.reload < 1)
		{
			this.reload += Unit.RELOAD_STEP[this.type];	return 0;
		}
		switch(this.order.type)
		{
		case 16:
		{
			if(this.position.distanceSquared(this.target.position) > (Unit.RANGE[this.type] * Unit.RANGE[this.type]))
			{
				// Out of range, the order switches back to search, but the unit still takes this
				// tick's step.
				this.order.type = 17;
			}
			Board board1 = board;
			Chaser unit = this;
			if(unit.path == null || unit.path.isEmpty())
			{
				unit.path = Pathfinder.find(board1, unit.position.x, unit.position.y, unit.target.position.x, unit.target.position.y, unit.type);
				if(unit.path == null) unit.order.type = 17;
				break;
			}
			else
			{
				Step step = unit.path.nextStep();
				int code = board1.getTerrain(unit.position.x + step.x, unit.position.y + step.y);
				if(code != 0 && code != 7)
				{
					unit.order.type = 17;
					unit.path = null;
					break;
				}
				board1.setUnit(unit.position.x, unit.position.y, null);
				unit.position.x += step.x; unit.position.y += step.y;
				Entity other = board1.getUnit(unit.position.x, unit.position.y);
				if(other != null)
				{
					// Entering a non-Chaser's cell kills it with hp -101. Running into another
					// Chaser undoes the step.
					if(!(other instanceof Chaser))
					{
						unit.hits++;
						other.hp = -101.0F;
						unit.cooldown = 0;
						unit.order.type = 17;
						unit.target = null;						
					}
					else
					{
						unit.position.x -= step.x;
						unit.position.y -= step.y;
						board1.setUnit(unit.position.x, unit.position.y, unit);
						unit.path = null;
						unit.reload = 0;
						break;
					}
				}
				board1.setUnit(unit.position.x, unit.position.y, unit);
				unit.reload = 0;	
				break;			
			}
		}
		case 17:
		{
			Board board2 = board;
			Chaser unit = this;
			// Rings widen from 1 to RANGE, so the nearest square holding a kind 0, non-type-14
			// unit on terrain 0 or 7 wins.
			for(int i = 1; i <= Unit.RANGE[unit.type]; i++)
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
							if(found.kind == 0 && found != unit && found.type != 14)
							{
								unit.order.type = 16;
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
