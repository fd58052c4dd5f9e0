/*
 * Models a building as a per-tick state machine keyed on its command type: 0 builds itself up, 1
 * idles (subtype 7 scans for enemy units), 2 repairs, 3 grows a Unit in occupant, 4 fires at
 * target, 5 grows a Mover in carrier, and 7 finishes a handed-over unit. produce, repair and
 * repairUnit switch the state from outside, and tick advances it while spending the owner's
 * resources. Milestones go to the shared static eventHandler: code 1 for a finished building, 3
 * for a released unit or mover, and 4 for a fired projectile.
 */
package unnamed;

public final class Building extends Entity
{
	public static EventHandler eventHandler;
	
	public Unit occupant;
	public Mover carrier;
	
	/**
	 * Every table is indexed by subtype 0 to 12. buildTimes doubles as a building's full health,
	 * since construction and repair stop when health reaches it.
	 */
	public static int buildTimes[] = {600, 10, 400, 900, 800, 300, 1000, 500, 140, 2000, 900, 500, 600};
	public static int costs[] =      {0,   0,   300, 400, 400, 150, 400,  550, 50,  1000, 600, 300, 500};
	/**
	 * Width and height per subtype, copied into the entity by the constructor.
	 */
	private static int footprints[][]= {{2, 2}, {2, 2}, {2, 2}, {2, 2}, {3, 2}, {2, 2}, {2, 2}, {1, 1}, {1, 1}, {3, 3}, {2, 2}, {2, 2}, {3, 2}};
	public static int energyDeltas[] = {0,   0,   120, -35, -50, -10, -30,  -20, 0,  -80, -40, -15, -20};
	public static int alternateFootprints[][]= {{2, 2}, {2, 2}, {2, 2}, {3, 2}, {3, 2}, {2, 2}, {2, 2}, {1, 1}, {1, 1}, {3, 3}, {2, 2}, {2, 2}, {3, 2}};
	public static int ageRequired[] =     {0,   0,   0,   1,  2,  2,  2,   4,  3,  5,  4,  2,  4};
	public static int scores[] =     {0,   5,   40,  50, 50, 20, 50,  25, 15, 90, 50, 30, 50};
	public static int sight[] = new int[13]; // filled from the match start message
	
	public float pavingProgress = 0.0f;
	
	/**
	 * Starts full so a new turret can fire on its first attack tick. tick adds 0.02 per tick after
	 * a shot, so about 50 ticks pass between shots.
	 */
	private float cooldown = 1f;
	/**
	 * Reused for each candidate tile in the subtype 7 scan.
	 */
	private Point pFind = new Point(-1,-1);
	
	/**
	 * Starts with health 1 and command type 0, so the first ticks run construction; position stays
	 * at the Entity default until it is set elsewhere.
	 */
	public Building (int whatType, Player who)
	{
		super(Entity.TYPE_BUILDING, who);
		this.getCommand().type = 0;
		this.width = Building.footprints[whatType][0];
		this.height = Building.footprints[whatType][1];
		this.subtype = whatType;
		this.health = 1;
	}

	public final int tick(Board theBoard, ObjectList<Projectile> theMissiles)
	{			
		// Cooldown refills before the death check, whatever the state.
		if(this.cooldown < 1f)
			cooldown += 0.02f;
		
		if(this.health <= 0)
		{
			return Entity.ACTION_DIE;
		}
		
		Order o = this.getCommand();
		switch(o.type)
		{
			case 0: // under construction
				// Subtype 1 never builds up: on its first construction tick it writes terrain 3
				// over its 2x2 footprint and asks to be removed.
				if(subtype == 1) // becomes terrain and is removed
				{
					theBoard.setTerrain(position.x, position.y, (byte)3);
					theBoard.setTerrain(position.x + 1, position.y, (byte)3);
					theBoard.setTerrain(position.x, position.y + 1, (byte)3);
					theBoard.setTerrain(position.x + 1, position.y + 1, (byte)3);
					return Entity.ACTION_REMOVE_SELF_RESTART;
				}
				else
				{
					// The subtype's cost is spread over construction at 5 health per tick and
					// truncated to an int. For subtype 2, 300 / 400 * 5 = 3.75 gives 3 per tick,
					// so 80 ticks cost 240; zero-cost subtypes pay nothing.
					int costPerTick = (int)(Building.costs[this.subtype] > 0 ? ((float)Building.costs[subtype] / Building.buildTimes[this.subtype]) * 5f : 0);
					// Construction stalls on any tick where no more than 1 resource would remain
					// after paying.
					if(owner.resources - costPerTick > 1)
					{
						owner.resources -= costPerTick;	
						this.health += 5;
						if(this.health >= Building.buildTimes[this.subtype])
						{
							if(this.subtype == 4)
								this.owner.waiting ++;
							if(this.subtype == 12)
								this.owner.freeRepairPads ++;
							// Clamps health so that a finished building's health equals its build
							// time exactly.
							this.health = Building.buildTimes[this.subtype];
							this.getCommand().type = 1;
							Building.eventHandler.handle(1, this, null);
						}
					}
				}
				break;
			case 1: // idle
				if(this.subtype == 7)
				{
					Board b = theBoard; Building self = this;
					if(this.owner.power <= 0) break;
					byte range = 7;
					int tempDist = 1000;
					// Scans x and y from position - 7 up to position + 6. It keeps the nearest
					// unit that has no owner or whose owner's race differs, ranked by
					// distanceSquaredMinus.
					for(int x = self.position.x - range; x < self.position.x + range; x++)
					{
						for(int y = self.position.y - range; y < self.position.y + range; y++)
						{
							Entity e = null;
							if((e = b.getUnit(x, y)) != null && 
									e.getType() == Entity.TYPE_UNIT && 
									(e.owner == null || e.owner.race != self.owner.race))
							{
								pFind.x = x;
								pFind.y = y;
								
								int distT = self.position.distanceSquaredMinus(pFind, 10);
								
								if(distT < tempDist)
								{
									tempDist = distT;
									self.target = b.getUnit(x, y);
								}
							}
						}
					}
					// Switches to attack even when the scan found nothing. Case 4 returns to idle
					// if target is null, dead, friendly, carried or out of range, so the scan
					// repeats.
					self.command.type = 4;
				}
				
				break;
			case 2: // repairing
					// Each repair tick turns 1 resource into 2 health. The building goes idle once
					// health reaches its build time or the owner has no resources left.
					if(health >= Building.buildTimes[this.subtype])
					{
						this.getCommand().type = 1;
						break;
					}
					if(this.owner.resources > 0)
					{
						this.health += 2;
						this.owner.resources -= 1;
						break;
					}
					else
					{
						this.getCommand().type = 1;
						break;
					}
			case 3: // producing a unit
				// Production advances only while the owner's power is positive, except for unit subtype 1.
				if(this.owner.power > 0 || this.occupant.subtype == 1)
				{
					if(this.occupant.health < Unit.buildTimes[this.occupant.subtype])
					{
						// Paying cost / buildTime per health point means a unit climbing from 0 to
						// its build time pays its full cost. A tick that cannot afford this makes
						// no progress.
						float costPerTick = (float)Unit.costs[this.occupant.getSubtype()] / Unit.buildTimes[this.occupant.getSubtype()];
						
						if(owner.resources - costPerTick >= 0)
						{
							owner.resources -= costPerTick;		
							this.occupant.health++;
						}
						else
							break;
					}
					// Health rises by exactly 1 from 0, so equality with the build time is reached
					// exactly.
					if(this.occupant.health == Unit.buildTimes[this.occupant.subtype])
					{
						for(int i = 1; i <= 1; i++)
						{
							// Tries the square one tile larger than the footprint on each side
							// (for a 2x2 building at (10,10), x and y 9 to 12). The unit goes on
							// the first tile that canBuild accepts and that holds no unit.
							for(int x = (this.position.x - i); x <= (this.position.x + i + this.width - 1); x++)
							{
								for(int y = (this.position.y - i); y <= (this.position.y + i + this.height - 1); y++)
								{
									if(theBoard.canBuild(x, y, this.occupant.subtype) && theBoard.getUnit(x, y) == null)
									{
										try 
										{
											occupant.setPosition(new Point(x,y));
											// Raising owner.waiting here balances the decrement
											// made in produce. occupant is then cleared so a new
											// unit can be started.
											this.owner.waiting ++;
											Building.eventHandler.handle(3, this, this.occupant);
											this.getCommand().type = 1;
											occupant = null;// deassign worker
										} 
										catch (Exception e) 
										{
											e.printStackTrace();
										}
										return ACTION_NONE;
									}
								}
							}
						}
						
						// With no free tile, the closest carrier is sent to the building, the unit
						// is given a free target tile, and the state moves to 6. With no carrier
						// the state stays 3, and placement is retried next tick without further
						// cost.
						if(this.owner.carriers.count != 0)
						{
							if(this.assignHelp())
							{
								seekFreeTile(this.occupant, theBoard);
								this.command.type = 6;
							}
						}
					}
				}
				break;
			case 4: // attacking the target
				// Needs positive power, a live target owned by someone else that is not being
				// carried, and a full cooldown; the case 1 scan picks only TYPE_UNIT entities.
				if(this.owner.power <= 0) break;
				
				if(target == null)
				{
					this.getCommand().type = 1;
					break;
				}
				if(target.health <= 0)
				{
					target = null;
					this.getCommand().type = 1;
					break;
				}
				if(target.owner == this.owner)
				{
					target = null;
					this.getCommand().type = 1;
					break;
				}
				if(cooldown < 1f) break;
				if(((Unit)target).carried)
				{
					target = null;
					this.getCommand().type = 1;
					break;
				}
				// Fires only within squared distance 100, that is 10 tiles; a target out of range
				// is dropped rather than chased.
				if(this.position.distanceSquared(target.getPosition()) <= 100)
				{
					this.facing =(byte) Entity.directionIndex(this.position.x, this.position.y, target.position.x, target.position.y);
					
					Projectile m = new Projectile(0, position.x, position.y, target.position.x, target.position.y, facing, 40, this);
					Building.eventHandler.handle(4, this, m);
					this.cooldown = 0f;
					if(this.target.health <= 0)
					{
						this.target = null;
						this.getCommand().type = 1;
					}
				}
				else
				{
					target = null;
					this.getCommand().type = 1;
					break;
				}
				break;
			case 5: // producing a mover
				if(this.owner.power <= 0) break;
				
				// A mover costs 5 resources per tick for 5 health, so 140 ticks and 700 resources
				// bring it to 700.
				if(carrier.health < 700)
				{
					float costPerTick = 5f;
					
					if(owner.resources - costPerTick >= 0)
					{
						owner.resources -= costPerTick;		
						carrier.health += 5f;
					}
					else
						break;
				}
				else
					break;
				if(carrier.health == 700f)
				{
					// Searches squares one and then two tiles around the building; the y range
					// spans only position.y ± i whatever the height. A tile is accepted when it is
					// in bounds and is either empty or holds an entity whose type is not 3.
					for(int i = 1; i <= 2; i++)
					{
						for(int x = (this.position.x - i); x <= (this.position.x + i + this.width - 1); x++)
						{
							for(int y = (this.position.y - i); y <= (this.position.y + i); y++)
							{
								if(theBoard.inBounds(x, y) && (theBoard.getUnit(x, y) == null || theBoard.getUnit(x, y).getType() != 3))
								{
									try 
									{
										carrier.setPosition(new Point(x,y));
										carrier.command.type = 0;
										carrier.setCommand(carrier.command);
										Building.eventHandler.handle(3, this, carrier);
										this.getCommand().type = 1;
										carrier = null;// deassign worker
									} 
									catch (Exception e) 
									{
										e.printStackTrace();
									}
									return ACTION_NONE;
								}
							}
						}
					}
				}
				break;
			case 7: // finishing an assigned worker
				// Costs 1 resource for 2 health per tick; unlike case 3, power is not checked.
				if(this.occupant.health < Unit.buildTimes[this.occupant.subtype])
				{
					float costPerTick = 1;
					
					if(owner.resources - costPerTick >= 0)
					{
						owner.resources -= costPerTick;		
						this.occupant.health += 2;
					}	
				}
				else
				{					
					if(this.owner.carriers.count != 0)
					{
						if(this.assignHelp())
						{
							seekFreeTile(this.occupant, theBoard);
							this.command.type = 6;
							// Gives back the freeRepairPads decrement taken in repairUnit.
							this.owner.freeRepairPads ++;
						}
					}
				}
				break;
		}
	
		
		return ACTION_NONE;
	}
	
	/**
	 * Takes over an existing unit. freeRepairPads stays lowered until case 7 finds a helper.
	 */
	public final void repairUnit(Unit u)
	{
		this.owner.freeRepairPads --;
		this.occupant = u;
		this.command.type = 7;
	}
	
	public final void produce(int aType)
	{
		// An aType of -1 requests a Mover. This is allowed only when none is in progress and the
		// owner has fewer carriers than 5 per subtype 10 building, so two such buildings allow 10.
		if(aType == -1)
		{
			if(this.carrier == null && this.owner.carriers.count < this.owner.buildingCounts[10] * 5)
			{
				this.carrier = new Mover(owner);
				this.carrier.health = 0;
				this.owner.wonderCount += 1;
				this.getCommand().type = 5;
			}
		}
		else
		{
			// A unit is started only when none is in progress and the owner's units, less
			// kindCounts[2], number under 45.
			if(this.occupant == null && (this.owner.unitList.count - this.owner.kindCounts[2] ) < 45)
			{
				this.occupant = new Unit(aType, owner);
				this.occupant.health = 0;
				this.owner.waiting --;
				this.getCommand().type = 3;
			}
		}
	}
	
	public final void repair()
	{
		// Ignored during construction and unit production; any other state, including 5 and 7, is
		// replaced by repair.
		if(this.getCommand().type != 0 && this.getCommand().type != 3)
			this.getCommand().type = 2;
	}

	protected final void takeHit(Projectile m) 
	{
		// The health check credits the kill once, on the hit that takes health to 0 or below;
		// later hits change nothing.
		if(this.health > 0)
		{
			this.health -= m.damage;
			if(this.type == Entity.TYPE_BUILDING)
			{
				if(m.shooter != null) if(this.health <= 0)
	 			{
					m.shooter.owner.buildingsDestroyed += 1;
					this.owner.buildingsLost ++;
	 			}
			}
		}
	}
	
	private boolean assignHelp()
	{
		// Hands the closest carrier a new order of type 1 aimed at position + (1,1); returns false
		// when the owner has none.
		Mover m = this.owner.findClosestCarrier(this.position);
		if(m != null)
		{
			Order order = new Order();
			order.type = 1;
			order.target = new Point(this.position.x + 1, this.position.y + 1);
			m.setCommand(order);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private void seekFreeTile(Unit u, Board theBoard)
	{
		// The unit is placed on the building's own tile first, and the search squares are centred
		// there.
		u.setPosition(new Point(this.position.x, this.position.y));
		// Squares grow from i = 0 to 10, and each match overwrites the target. The last match in
		// the widest square therefore wins, scanning x and y from position - 10 to position + 9.
		for(int i = 0; i < 11; i++)
		{
			for(int x = u.position.x - i; x < u.position.x + i; x++)
			{
				for(int y = u.position.y - i; y < u.position.y + i; y++)
				{
					if(theBoard.canBuild(x, y, u.subtype) && theBoard.getUnit(x, y) == null)
					{
						u.command.target.x = x;
						u.command.target.y = y;
						u.command.type = 0;
					}
				}
			}
		}
	}

	/**
	 * Subtype 6 marks a 21 by 21 square centred on its position with the owner's id. Other
	 * subtypes mark their footprint plus a one-tile border, which is 4 by 4 for a 2x2 building.
	 */
	public final void paint(Board b)
	{
		if(this.subtype == 6)
		{
			int range = 10;
			for(int i = this.position.x - range; i < this.position.x + range + 1; i++)
			{
				for(int j = this.position.y - range; j < this.position.y + range + 1; j++)
				{
					b.setFlag(i, j, owner.id);
				}
			}
			return;
		}
		for(int i = this.position.x -1; i < this.position.x + this.width + 1; i++)
		{
			for(int j = this.position.y -1; j < this.position.y + this.height + 1; j++)
			{
				b.setFlag(i, j, owner.id);
			}
		}
	}
}
