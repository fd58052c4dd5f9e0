/*
 * Advances the game world one tick at a time and keeps the board grids, the unit and mover lists
 * and each player's records in step. tick first tops up harvesters and updates players, rebuilds
 * the cellTypes colour map, then ticks every unit and applies its result code, and finally ticks
 * movers. registerUnit and removeUnit are the paths by which entities enter and leave the lists,
 * the board's unit grid and their owner's registry. Buildings and projectiles call back in through
 * handle and onEvent, since the constructor installs this engine as their static hook. setBoard
 * must run before tick or any board call.
 */
package unnamed;

import ua.ho.dunerebirth.mainv2.GameCanvas;

/**
 * Runs one game tick at a time over three lists: units for board entities, movers for kind 3
 * entities, and players.
 */
public final class GameEngine implements EventListener, EventHandler
{
	private ObjectList units;
	public ObjectList movers;
	private ObjectList players;
	private Board board;
	private Unit activeUnit;
	private Building pendingStructure;
	private View view;
	/**
	 * Per-cell colour map in row-major order, index y*width+x, rebuilt from the visibility array
	 * each tick.
	 */
	public int[] cellTypes;
	public GameCanvas canvas;
	public static int offsetX;
	public static int offsetY;
	/**
	 * Number of diagonal cells that superweapon kind 1 tries to fill.
	 */
	public static int diagonalReach;
	/**
	 * Row of spawnTable used by superweapon kind 3.
	 */
	public static int waveIndex;
	/**
	 * Each row lists the unit subtypes dropped by one kind 3 strike, one mover per entry; rows
	 * hold 3 to 5 entries.
	 */
	private static int[][] spawnTable = {
        {7,  0,  8},
        {0,  0,  0,  0},
        {7,  6,  3,  4},
        {0,  8,  8,  3},
        {3,  4, 12, 13,  7},
    };
	public boolean running;
	/**
	 * Counted down on every tick; once it is 0 or less, running is cleared and the canvas shows
	 * its turn text.
	 */
	public int frozenTicks;
	
	public GameEngine(View view)
	{
		super();
		this.frozenTicks = 0;
		// These hooks are static, so the most recently built engine receives every building and
		// projectile callback.
		Building.eventHandler = this;
		Unit.projectiles = this;
		this.view = view;
		Entity.createdCount = 0;
		Player.playerCount = 0;
		this.units = new ObjectList();
		this.movers = new ObjectList();
		this.players = new ObjectList();
	}

	public final void setBoard(Board board)
	{
		this.board = board;
		// Sized so that tick can copy the visibility array into it; that copy needs visibility to
		// be no longer than width*height.
		this.cellTypes = new int[board.getHeight() * board.getWidth()];
	}

	public final Board getBoard()
	{
		return this.board;
	}

	public final int getPlayerCount()
	{
		return this.players.size();
	}

	public final void addPlayer(Player player)
	{
		this.players.add(player);
	}

	public final int unitCount()
	{
		return this.units.size();
	}

	public final void tick()
	{
		if(this.frozenTicks <= 0)
		{
			this.running = false;
			canvas.statusText = canvas.statusTurn;
		}
		this.frozenTicks--;
		int a = 0;
		int b = 0; 
		Unit harvester;
		Mover mover;
		Building found;
		try
		{
			while(a < players.size())
			{
				Player player = (Player)this.players.get(a);
				// A player with at least one building of subtype 3 but no harvester gets a new one
				// at its first such building, carried by a mover to the cell two right and one
				// down from that building's corner.
				if(player.getHarvesterCount() == 0 && player.unitCounts[3] > 0)
				{
					for(b = 0; b < player.buildingList.size(); b++)
					{
						found = ((Building)player.buildingList.get(b));
						if(found.subtype == 3)
						{
							mover = new Mover(player);
							mover.consequent = true;
							harvester = new Unit(2, player);
							harvester.refinery = found;
							harvester.carried = true;
							mover.target = harvester;
							mover.setPosition(new Point(-1, -1));
							Order order = new Order();
							order.type = 1;
							order.target = new Point(found.position.x + 2, found.position.y + 1);
							mover.assignOrder(order); 
							this.registerUnit(mover);
							this.registerUnit(harvester);
							break;
						}
					}
				}
				player.updateTurn();
			    a++;
			}
			
			// The copy resets the map each tick before units overlay it, so cells of removed units
			// don't linger.
			System.arraycopy(GameCanvas.visibility, 0, this.cellTypes, 0, GameCanvas.visibility.length);
	
			b = 0;
			Entity trap;
			while(b < units.size())
			{
				Entity unit = (Entity)this.units.get(b);
				unit.selected = false;
				if(unit.type != 2)
				{
					if(unit.type == 0 && unit.subtype == 14)
					{
						// Chasers mark their cell with -1 instead of an owner colour, as they have
						// no owner.
						this.cellTypes[this.board.width * unit.position.y + unit.position.x] = -1;
					}
					else
					{
						for(int i = 0; i < unit.width; i++)
						{
							// Carried units are skipped so they paint no cells.
							if(unit.type == Entity.TYPE_UNIT && ((Unit)unit).carried)
							{
								break;
							}
							for(int j = 0; j < unit.height; j++)
							{
								this.cellTypes[this.board.width * (unit.position.y + j) + unit.position.x + i] = GameCanvas.colorTable[unit.owner.race];
							}
						}
					}
				}
				int rt = unit.tick(this.board, this.units);
				// A kind 0 unit holding command 6 is turned into a subtype 0 building at its own
				// position if the board allows it; otherwise its command is reset to 0.
				if(unit.getCommand().type == 6 && unit.type == 0)
				{
					this.activeUnit = (Unit)unit;
					if(this.board.canSpawn(0, unit.getPosition().x, unit.getPosition().y, this.activeUnit.id, this.activeUnit.owner))
					{
						this.pendingStructure = new Building(0, unit.owner);
						this.pendingStructure.setPosition(new Point(unit.getPosition().x, unit.getPosition().y));
						removeUnit(unit);
						this.registerUnit(this.pendingStructure);
					}
					else
					{
						this.activeUnit.getCommand().type = 0;
					}
				}
				switch(rt)
				{
				case 1:
				case 2:
					if(unit.getType() == 2 && unit.getSubtype() == 5)
					{
						Projectile proj = (Projectile)unit;
						// A subtype 5 projectile that ends spawns 49 subtype 4 projectiles from
						// its target cell, one aimed at each cell of the 7x7 square around it.
						for(int i = proj.target.x - 3; i <= proj.target.x + 3; i++)
						{
							for(int j = proj.target.y - 3; j <= proj.target.y + 3; j++)
							{
								registerUnit(new Projectile(4, proj.target.x, proj.target.y, i, j, 0, 120, proj.shooter));
							}
						}
					}
					// Type 8 projectiles call changeMap for every enemy kind 0 unit in the 7x7
					// square around the target.
					if(unit.getType() == 2 && unit.getSubtype() == 8)
					{
						Projectile proj = (Projectile)unit;
						for(int i = proj.target.x - 3; i <= proj.target.x + 3; i++)
						{
							for(int j = proj.target.y - 3; j <= proj.target.y + 3; j++)
							{
								trap = this.board.getUnit(i, j);	 
								if(trap != null && trap.type == 0 && trap.owner != proj.shooter.owner)
								{
									((Unit)trap).changeMap(proj.shooter.owner, true);
								}
							}
						}
					}
					this.view.onEvent(unit, rt);
					removeUnit(unit);
					// A removed building frees its footprint terrain back to 1. If it held an
					// order, it also takes back the cost and the 2000 spice capacity that handle added on
					// completion.
					if(unit.getType() == 1)
					{
						for(int i = 0; i < Building.alternateFootprints[unit.subtype][0]; i++)
						{
							for(int j = 0; j < Building.alternateFootprints[unit.subtype][1]; j++)
							{
								this.board.setTerrain(unit.position.x + i, unit.position.y + j, (byte) 1);
							}
						}
						if(unit.command.type != 0)
						{
							if(unit.getSubtype() == 3 || unit.getSubtype() == 5)
							{
								unit.owner.spiceCapacity -= 2000;
							}
							unit.owner.power -= (Building.energyDeltas[unit.getSubtype()]);
						}
					}
					break;
				case 4:
					// Result 4 takes the unit off the list and counts it as lost for its owner,
					// without the board clearing that removeUnit does.
					this.units.remove(unit);
					Player owner = this.getPlayer(unit.getOwner().id);
					if(owner != null)
					{
						owner.unitsLost++;
						owner.unregister(unit);
					}
					this.view.onEvent(unit, rt);
					break;
					
				}
				// A unit removed above leaves the next one at index b.
				if(this.units.get(b) == unit)
					b++;
			}
			b = 0;
			while(b < this.movers.size())
			{
				mover = (Mover)this.movers.get(b);
				mover.selected = false;
				int d = mover.tick(this.board, this.units);
				// A mover that returns 1 from advance has finished and is removed, and the next one
				// takes its index.
				if(d == 1)
				{
					this.removeUnit(mover);
				}
				else
				{
					b++;
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public final boolean trySpawn(Building target, int x, int y, Player owner)
	{
		// Passing -1 as the id means no existing entity is excluded from the placement check.
		if(board.canSpawn(target.getSubtype(), x, y, -1, owner))
		{
			target.setPosition(new Point(x, y));
			if(target.subtype != 1)
			{
				registerUnit(target);
			}
			else
			{
				// Subtype 1 is not registered as an entity; it paves the 2x2 area instead. Each
				// free cell of terrain 1 or 3 becomes 3, and each cell that was 1 adds 0.09 to
				// pavingProgress, so four fresh cells give 0.36. The call returns true even if
				// nothing was paved.
				for(int i = 0; i < 2; i++)
				{
					for(int j = 0; j < 2; j++)
					{
						if((board.getTerrain(x + i, y + j) == 1 || board.getTerrain(x + i, y + j) == 3)
								&& board.getUnit(x + i, y + j) == null)
						{
							if(board.getTerrain(x + i, y + j) != 3)
							{
								target.pavingProgress += 0.09F;
							}
							board.setTerrain(x + i, y + j, (byte) 3);
						}
					}
				}
			}
		 return true;
		}
		else
		{
			return false;
		}
	}

	public final void registerUnit(Entity unit)
	{
		// kind 3 entities are kept in the movers list
		if(unit.type == 3)
		{
			// Movers never enter the board's unit grid and are registered with their owner right
			// away.
			this.movers.add(unit);
			unit.owner.register(unit);
			return;
		}
		else
		{
			this.units.add(unit);
		}
		if(unit.getType() != 2)
		{
			for(int a = unit.position.x; a < (unit.position.x + unit.width); a++)
			{
				for(int b = unit.position.y; b < (unit.position.y + unit.height); b++)
				{
					// This break leaves only the inner loop, but it happens on every row, so a
					// carried unit writes no cells.
					if(unit.type == Entity.TYPE_UNIT && ((Unit)unit).carried)
					{
						break;
					}
					board.setUnit(a, b, unit);
				}
			}
		}
		switch(unit.getType())
		{
		case 0:
			Unit o = (Unit) unit;
			if(o.subtype != 14 && !o.carried)
			{
				// A kind 0 unit flags a square of side 2*range+1 centred on itself with its
				// owner's id, so range 2 flags 5x5 cells.
				for(int a = unit.position.x - Unit.range[unit.subtype]; a < unit.position.x + Unit.range[unit.subtype] + 1; a++)
				{
					for(int b = unit.position.y - Unit.range[unit.subtype]; b < unit.position.y + Unit.range[unit.subtype] + 1; b++)
					{
						board.setFlag(a, b, unit.owner.id);
					}
				}
			}
			break;
		case 1:
			// Buildings flag their footprint plus a one-cell margin.
			for(int a = unit.position.x - 1; a < (unit.position.x + unit.width + 1); a++)
			{
				for(int b = unit.position.y - 1; b < (unit.position.y + unit.height + 1); b++)
				{
						board.setFlag(a, b, unit.owner.id);
				}
			}
			if(unit.getSubtype() == 8)
			{
				// joins neighbouring type 8 buildings by choosing a sprite variant
				int maxYIndex = board.height;
				int maxXIndex = board.width;
				Entity found;
				// Only the neighbouring type 8 buildings get a new facing here. Each is recomputed
				// from its own four sides, and on a border row or column the inward side counts as
				// joined and the outward side as not, without looking.
				for(int i = 0; i < SurfaceMap.OFFSETS4.length; i++)
				{
					int xi = unit.getPosition().x + SurfaceMap.OFFSETS4[i][0];
					int yi = unit.getPosition().y + SurfaceMap.OFFSETS4[i][1];
					found = this.unitAt(xi, yi);
					if(found != null && found.type == 1 && found.subtype == 8)
					{
						boolean north, south, east, west;
						if(yi == 0 || yi == maxYIndex - 1)
						 {
					            north = yi != 0;
					            south = yi != maxYIndex - 1;
					        }
						 else
						{
					            north = unitAt(xi, yi - 1) != null && unitAt(xi, yi - 1).type == 1 && unitAt(xi, yi - 1).subtype == 8;
					            south = unitAt(xi, yi + 1) != null && unitAt(xi, yi + 1).type == 1 && unitAt(xi, yi + 1).subtype == 8;
					 }
						    
						 if(xi == 0 || xi == maxXIndex - 1)
						 {
							 east = xi != maxXIndex - 1;
							 west = xi != 0;
						 }
						 else
						 {
							 east = unitAt(xi + 1, yi) != null && unitAt(xi + 1, yi).type == 1 && unitAt(xi + 1, yi).subtype == 8;
							 west = unitAt(xi - 1, yi) != null && unitAt(xi - 1, yi).type == 1 && unitAt(xi - 1, yi).subtype == 8;
						 }	 
						int pat;
						pat = Searches.indexOfFlags(SurfaceMap.NEIGHBOR_PATTERNS, north, east, south, west);
				       if(pat < 10)
						        {
						           found.facing = (byte)pat;
						        }
						else
						{
							// Pattern indexes 10 and 12 share facing 10, and 11 and 13 share
							// facing 11; any other value leaves the facing as it was.
							switch(pat)
							{
							case 10:
							case 12:
								found.facing = 10;
								break;
							case 11:
							case 13:
								found.facing = 11;
								break;	
							}
						}
					}
				}
			}
			if(unit.getSubtype() == 3)
			{
				// Two cells beside a subtype 3 building are set to terrain 5; the harvester drop
				// cell at offset (2, 1) is one of them.
				this.board.setTerrain(unit.position.x + 2, unit.position.y, (byte) 5);
				this.board.setTerrain(unit.position.x + 2, unit.position.y + 1, (byte) 5);
			}
			break;
		}
		// Chasers are built with a null owner and projectiles are not registered, so both are
		// skipped.
		if(unit.getType() != 2 && !(unit instanceof Chaser))
		{
			Player owner = this.getPlayer(unit.getOwner().id);
			owner.register(unit);
		}
	}

	public final Entity findUnit(int id, boolean exhaustive)
	{
		if(id < 0)
		{
			 return null;
		}
		// The exhaustive search matches ids in units and then movers; otherwise id is used as an
		// index into units.
		if(exhaustive)
		{
			if(id < 0)
			{
				return null;
			}
			// search by id through both lists
			for(int a = 0; a < units.size(); a++)
			{
				Entity unit = (Entity)this.units.get(a);
				if(unit.id == id)
				{
					return unit;
				}
			}
			for(int a = 0; a < movers.size(); a++)
			{
				Entity unit = (Entity)this.movers.get(a);
				if(unit.id == id)
				{
					return unit;
				}
			}
			return null;
		}
		else
		{
			return (Entity)this.units.get(id);
		}
	}

	public final Entity unitAt(int i, int j)
	{
		return this.board.getUnit(i, j);
	}

	   private void removeUnit(Entity unit)
       {
		// Health is set to -1 so holders of a reference can see the entity is gone.
		unit.health = -1.0F;
	    if(unit.type == 3)
        { 
	    	this.movers.remove(unit);
	        Player p = this.getPlayer(unit.getOwner().id);
	        p.unregister(unit);
	        return;
        }
      else
      {
	  		this.units.remove(unit);
      }
	  if(unit.getType() != 2)
      { 
	  		// Every footprint cell is cleared, even for a carried unit that never wrote to the
	  		// board.
	  		for(int a = 0; a < unit.width; a++)
	  		{
	            for(int b = 0; b < unit.height; b++)
	            {
	            	this.board.setUnit(unit.position.x + a, unit.position.y + b, null);
	            }
	        }
	        if(!(unit.getOwner() == null))
	        {
	            unit.getOwner().unregister(unit);
	        }
     }
   }

	public final Player getPlayer(int index)
	{
		// A player's id must equal its position in players.
		return ((Player)this.players.get(index));
	}

	public final void handle(int op, Building e, Entity target)
	{
		switch(op)
		{
			case 1:
				// Operation 1 completes a building: it claims its footprint, adds its energy delta
				// to power and counts it under its subtype.
				for(int a = e.position.x; a < (e.position.x + e.width); a++)
				{
					for(int b = e.position.y; b < (e.position.y + e.height); b++)
					{
						board.setUnit(a, b, e);
					}
				}
				e.owner.power += (Building.energyDeltas[e.subtype]);
				e.owner.unitCounts[e.subtype]++;
				switch(e.getSubtype())
				{
				// A new subtype 3 building gets a free harvester dropped by a mover, as in tick,
				// and adds 2000 spice capacity.
				case 3:
					Mover mover = new Mover(e.owner);
					mover.consequent = true;
					Unit harvester = new Unit(2, e.owner);
					harvester.refinery = e;
					harvester.carried = true;
					mover.target = harvester;
					mover.setPosition(new Point(-1, -1));
					Order order = new Order();
					order.type = 1;
					order.target = new Point(e.position.x + 2, e.position.y + 1);
					mover.assignOrder(order); 
					this.registerUnit(mover);
					this.registerUnit(harvester);
					e.owner.spiceCapacity += 2000;
					break;
				case 5:
				e.owner.spiceCapacity += 2000;
					break;
				case 6:
					// Subtype 6 flags a 21x21 square, ten cells each way around its corner cell.
					for(int i = e.position.x - 10; i < (e.position.x + 10 + 1); i++)
					{
						for(int j = e.position.y - 10; j < (e.position.y + 10 + 1); j++)
						{
							board.setFlag(i, j, e.owner.id);
						}
					}
					break;
				}
				return;
			// Operations 3 and 4 both register the given entity; any other op does nothing.
			case 3:
				if(target.owner.id == 0)
				{
				System.out.println("final");	
				}
				registerUnit(target);
				return;
			case 4:
				registerUnit(target);
				return;
		}
	}

	public final void onEvent(int type, Projectile proj)
	{
		registerUnit(proj);
	}

	public final void palaceStrike(int x, int y, Player source)
	{
		System.out.println(source);	
		Building found = null;
		// Nothing happens until the player's rounds reach the race's charge count and it owns a
		// subtype 9 building; rounds then reset to 0 after any kind.
		if(source.rounds < LevelData.superweaponCharges[source.race]
				|| source.unitCounts[9] <= 0) return;
			switch(LevelData.superweaponKinds[source.race])
			{
			case 0:
				for(int i = 0; i < source.buildingList.size(); i++)
				{
					found = ((Building)source.buildingList.get(i));
					if(found.subtype == 9)
					{
						System.out.println("found");
						break;
					}
				}
				// Kind 0 fires a subtype 5 projectile from the first subtype 9 building to the
				// offset-adjusted point; when it ends, tick spreads its 7x7 burst.
				registerUnit(new Projectile(5, found.position.x, found.position.y, x + offsetX, y + offsetY, Unit.directionIndex(found.position.x, found.position.y, x + offsetX, y + offsetY), 150, found));
				break;
			case 1:
				// Kind 1 places subtype 10 units on the diagonal from (x, y) without the offset,
				// skipping occupied cells, terrain 5 and cells out of bounds.
				for(int i = 0; i < diagonalReach; i++)
				{
					if(board.getUnit(x + i, y + i) == null && 
					board.getTerrain(x + i, y + i) != 5 && board.inBounds(x + i, y + i))
					{
						Unit u = new Unit(10, source);
						u.setPosition(new Point(x + i, y + i));
						u.paint(board);
						registerUnit(u);
					}
				}
				break;
			case 2:
				for(int i = 0; i < source.buildingList.size(); i++)
				{
					found = ((Building)source.buildingList.get(i));
					if(found.subtype == 9)
					{
						break;
					}
				}
				// Kind 2 fires a subtype 8 projectile; when it ends, tick calls changeMap on enemy
				// units around its target.
				registerUnit(new Projectile(8, found.position.x, found.position.y, x + offsetX, y + offsetY, Unit.directionIndex(found.position.x, found.position.y, x + offsetX, y + offsetY), 0, found));
				break;	
			case 3:
				
				// Kind 3 drops one carried unit per entry of the chosen row along the row of cells
				// from x to the right, so row 4 sends subtypes 3, 4, 12, 13 and 7 to x through
				// x+4.
				for(int i = 0; i < spawnTable[GameEngine.waveIndex].length; i++)
				{
					Mover mover = new Mover(source);
					mover.consequent = true;
					Unit unit = new Unit(spawnTable[GameEngine.waveIndex][i], source);
					unit.carried = true;
					mover.target = unit;
					mover.setPosition(new Point(-1, -1));
					Order order = new Order();
					order.type = 1;
					order.target = new Point(x + i, y);
					mover.assignOrder(order); 
					this.registerUnit(mover);
					this.registerUnit(unit);
				}
				break;
			default:
				break;
			}
			source.rounds = 0; 
	}
}
