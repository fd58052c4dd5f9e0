/*
 * Game unit whose per-kind stats come from static tables of 17 entries indexed by subtype. Each
 * tick recharges reloading, waits out the current cell step, then runs a state machine keyed on
 * the command type: harvesting and unloading for subtype 2, moving, chasing and attacking for the
 * others. Movement goes through advance, which plans with Pathfinder and moves one cell per step,
 * updating board occupancy and owner flags. Ownership changes through changeMap and, after a
 * delay, commitOwnerChange. The static scratchPoint and projectiles fields are shared by all
 * units.
 */
package unnamed;

public class Unit extends Entity {
	static {
		Runtime.getRuntime();
	}

	/**
	 * Also the starting health given in the constructor and the base of the near-death threshold
	 * in tick.
	 */
	public static int[] buildTimes = new int[] { 300, 150, 300, 100, 130, 100, 110,
			450, 110, 45, 220, 120, 300, 200, 2000, 150, 160 };

	public static int[] costs = new int[] { 600, 900, 300, 450, 200, 150, 600,
			800, 200, 100, 0, 750, 700, 300, 0, 400, 250 };
	/**
	 * Reach in cells, always compared squared with distanceSquared; a range of 3 allows squared
	 * distance up to 9. It also sizes the flag square and the pickTarget scan.
	 */
	public static int[] range = new int[] { 3, 2, 2, 7, 2, 2, 6, 4, 3, 3, 3, 5,
			7, 3, 7, 6, 3 };
	/**
	 * Per-tick gain of moveProgress on plain terrain; one cell step waits until progress reaches
	 * 1, so .05 takes about 20 ticks per cell.
	 */
	public static float[] speed = new float[] { .06f, .03f, .025f, .07f, .09f,
			.13f, .05f, .03f, .06f, .07f, .08f, .08f, .06f, .06f, .05f, .065f,
			.1f };
	/**
	 * Added to reloadProgress each tick while it is below 1; .009 takes about 112 ticks to climb
	 * from 0 back to 1.
	 */
	public static float[] rechargeRate = new float[] { .009f, 0f, 0f, .005f,
			.05f, .07f, .008f, .009f, .03f, .04f, .03f, .005f, .009f, .01f,
			.002f, .0075f, .009f };
	/**
	 * A value of -1 means the kind cannot shoot: pickTarget returns at once and fire resets the
	 * command. Type 7 never targets buildings, and a type 7 hit can convert the unit in takeHit.
	 */
	public static int[] projectileType = new int[] { 2, -1, -1, 0, 1, 1, 3, 4,
			6, 6, 6, 7, 2, 2, -1, 0, 1 };
	/**
	 * Passed into each Projectile; subtype 12 uses kind 3's projectile and damage when the target
	 * is beyond squared distance 9.
	 */
	public static int[] damage = new int[] { 45, 0, 0, 90,
			10, 8, 60, 50, 8, 8, 15, 2, 23, 38, 0, 130, 20 };
	/**
	 * facing is the index of a step's (dx, dy) pair in this table.
	 */
	public static int[][] directions = {
			// N NE E SE S SW W NW
			{ 0, -1 }, { 1, -1 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 },
			{ -1, 0 }, { -1, -1 } };
	public static int[] animFrames = new int[] { 4, 3, 3, 4, 2, 2, 5, 5, 0, 0,
			0, 5, 5, 3, 0, 3, 3 };
	/**
	 * When true, tick takes one forced shot as soon as reloadProgress passes .02 while it is still
	 * recharging.
	 */
	public static boolean[] autoFire = new boolean[] { true, false, false,
			true, true, false, false, true, true, true, false, false,
			true, false, false, false, false };

	/**
	 * Kinds with 0 are never flagged nearDeath.
	 */
	public static int[] maxLevel = new int[] { 2, 2, 2, 2, 1, 1, 2, 2, 0, 0, 0,
			2, 2, 2, 4, 2, 1 };

	/**
	 * Tech level from which Player offers a kind, and its menu: unitClass 0 the barracks, 1 the
	 * factory. Level 7 is never reached.
	 */
	public static int[] ageRequired = new int[] { 4, 4, 3, 4, 3, 3, 5, 6, 2, 2, 7,
			5, 5, 4, 7, 5, 3 };
	public static int[] unitClass = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0,
			1, 1, 1, 1, 1, 1 };

	/**
	 * armor, sight, reload and flying are filled for kinds 0 to 13 from the match start message.
	 * powers is the production menu's power column, 0 for every unit.
	 */
	public static int[] armor = new int[17], sight = new int[17], reload = new int[17], powers = new int[17];
	public static boolean[] flying = new boolean[17];

	/**
	 * Set by the forced autoFire shot and cleared only when a regular shot resets reloadProgress,
	 * so at most one forced shot is taken per reload cycle.
	 */
	private boolean reloading;
	/**
	 * Receives every new Projectile through onEvent with code 0.
	 */
	public static EventListener projectiles;

	/**
	 * Shared by all units and overwritten by findTarget and pickTarget; its contents mean
	 * something only right after they are set.
	 */
	private static Point scratchPoint = new Point(0, 0);

	/**
	 * Cleared when a type 1 command is set, when the path completes, or when the next cell is
	 * blocked; advance then plans a new one.
	 */
	Pathfinder path;
	boolean nearDeath;

	/**
	 * Together with ticksUntilMove, set by changeMap when not clean; tick counts down and commits
	 * the change when the count reaches 0.
	 */
	private Player pendingOwner;
	private int ticksUntilMove;
	/**
	 * The shooter that last hit this unit while it had no target or was targeting a building;
	 * states 14 and 15 switch target to it.
	 */
	private Entity bonusTarget;
	/**
	 * Cell being aimed at; fire moves it to the target's current position once that cell is empty.
	 */
	private Point targetPoint;
	/**
	 * Owned subtype 3 building used by harvesters; the unload cell is its position plus (2, 1).
	 */
	public Building refinery;

	/**
	 * Cell left by the last step; advance replans if the next step would lead straight back into
	 * it.
	 */
	public Point lastPosition;
	private Point retreatPoint;
	private Step step;
	/**
	 * Set to 0 right after a step and treated as ready at 1 or more; while below 1, tick only adds
	 * to it.
	 */
	public float moveProgress;
	public float reloadProgress;

	/**
	 * Spice carried, changed in steps of 2; reaching 800 sends the harvester back to its refinery.
	 */
	public int harvest;

	/**
	 * Current progress gain per tick, rescaled by the terrain of each cell entered.
	 */
	private float moveStep;
	public boolean carried = false;

	/**
	 * Set on every owner change so that a subtype 2 unit finds a refinery of its new owner on the
	 * next tick.
	 */
	private boolean dirty;

	/**
	 * Counts the kind for its owner when there is one. Both progress values start at 1, so the
	 * unit can move and fire on its first tick.
	 */
	public Unit(int kind, Player o) {
		super(0, o);

		if (o != null) {
			o.kindCounts[kind]++;
		}

		new Point(-1, -1);
		targetPoint = new Point(-1, -1);
		getCommand().type = 0;
		getCommand().target = new Point(-1, -1);
		health = buildTimes[kind];
		lastPosition = null;
		reloadProgress = 1.0f;
		moveProgress = 1f;
		this.subtype = kind;
		path = null;
		this.width = 1;
		this.height = 1;
		moveStep = speed[subtype];
	}

	/**
	 * Returns 4 at health -100 or below, 2 at health 0 or below, and 0 otherwise. A dead unit does
	 * nothing else on that tick.
	 */
	public int tick(Board board, ObjectList units) {
		if (subtype == 2) {
			if (dirty) {
				findTarget();
				dirty = false;
			}
		}

		// Checked before the health <= 0 case so that the stronger death code wins.
		if (health <= -100) {
			return 4;
		}

		if (health <= 0) {
			return 2;
		}

		// Integer division: a build time of 300 gives near death at health 33 or less.
		if (health <= buildTimes[subtype] / 9 && maxLevel[subtype] != 0) {
			nearDeath = true;
		} else {
			nearDeath = false;
		}

		// Recharge runs even while carried or between cell steps.
		if (reloadProgress < 1.0f) {

			if (reloadProgress > .02f && autoFire[subtype] && !reloading) {
				reloading = true;
				fire(board, true);
			}

			reloadProgress += rechargeRate[subtype];
		}

		// Carried units skip commands, movement and the pending owner countdown.
		if (carried) {
			return 0;
		}

		// Commands are evaluated only when the unit stands ready on a whole cell.
		if (moveProgress < 1f) {
			moveProgress += moveStep;
			return 0;
		}

		// Any exception from the state machine is printed and swallowed, so the owner countdown
		// below still runs.
		try {
			// Only states 4 and 15 go on to the target check after the switch
			command: {
				// Each case either ends the tick with break command or, for states 4 and 15, falls
				// to the shared fire check after the switch.
				switch (getCommand().type) {
				case 0:
					step = null;
					// subtype 2 harvests and delivers to buildings of subtype 3
					if (subtype == 2) {
						if (board.getSpice(position.x, position.y) != 0
								&& harvest < 800) {
							getCommand().type = 5;
							break command;
						}
					}
					if (subtype == 2) {
						if (harvest >= 800) {
							getCommand().type = 1;
							if (refinery == null || refinery.health <= 0) {
								findTarget();
							}
							if (refinery == null) {
								getCommand().type = 0;
							} else {
								getCommand().target = new Point(refinery.position.x + 2,
										refinery.position.y + 1);
							}
						}
						if (refinery == null) {
							findTarget();
						} else {
							if (position.x == refinery.position.x + 2
									&& position.y == refinery.position.y + 1) {
								getCommand().type = 7;
								break command;
							}
						}

						if (harvest < 800) {
							seekSpice(board);
							break command;
						}
					}

					// Other kinds, and harvesters that fall through, look for an enemy within
					// range and go into fire-check state 4 if they find one.
					pickTarget(board, 0);
					if (target != null) {
						getCommand().type = 4;
					}

					break command;
				// Unloads 2 per tick until empty, then seeks spice again. If the refinery is gone,
				// it finds another or goes idle.
				case 7:
					if (refinery != null && refinery.health > 0) {
						if (harvest > 0) {
							// Resources are credited only below the spice capacity, but the harvest drains
							// either way.
							if (owner.resources < owner.spiceCapacity) {
								// A harvest of 800 takes 400 ticks to unload.
								owner.resources += 2;
								owner.spiceHarvested += 2;
							}

							harvest -= 2;
						} else {
							seekSpice(board);
						}
					} else {
						findTarget();

						if (refinery == null) {
							getCommand().type = 0;
						} else {
							getCommand().type = 1;
							getCommand().target = new Point(refinery.position.x + 2,
									refinery.position.y + 1);
						}
					}

					break command;
				case 1:
					Entity e = null;
					// For a harvester, a move ordered onto its own owner's subtype 3 building
					// adopts that building as its refinery and redirects the move to the unload
					// cell.
					if (subtype == 2) {
						e = board.getUnit(getCommand().target.x, getCommand().target.y);
						if (e != null) {
							if (e.type == Entity.TYPE_BUILDING
									&& e.subtype == 3 && e.owner == owner) {
								refinery = ((Building) e);
								getCommand().target = new Point(refinery.position.x + 2,
										refinery.position.y + 1);
							}
						}
					}

					// Within range and onto an entity of another race, the move becomes attack
					// state 11.
					if ((position.distanceSquared(getCommand().target)) <= (range[subtype] * range[subtype])
							&& board.getUnit(getCommand().target.x,
									getCommand().target.y) != null) {
						e = board.getUnit(getCommand().target.x, getCommand().target.y);
						if (e != this && e.owner != null && owner.race != e.owner.race) {
							target = e;
							targetPoint.x = getCommand().target.x;
							targetPoint.y = getCommand().target.y;
							getCommand().type = 11;
						}
					}

					advance(board);
					break command;
				// Like state 1, but entities with no owner may also be engaged, and a remembered
				// attacker overrides the target.
				case 14:
					if ((position.distanceSquared(getCommand().target)) <= (range[subtype] * range[subtype])
							&& board.getUnit(getCommand().target.x,
									getCommand().target.y) != null) {
						e = board.getUnit(getCommand().target.x, getCommand().target.y);
						if (e != this) {
							if (e.owner == null || owner.race != e.owner.race) {

								target = e;
								targetPoint.x = getCommand().target.x;
								targetPoint.y = getCommand().target.y;
								getCommand().type = 15;
							}
						}
					}
					advance(board);
					if (bonusTarget != null) {
						target = bonusTarget;
						getCommand().type = 15;
						new Point(getCommand().target.x, getCommand().target.y);
					}
					break command;
				// While attacking a building, switches to the remembered attacker once; the shared
				// fire check follows.
				case 15:
					if (bonusTarget != null && target != null
							&& target.type == Entity.TYPE_BUILDING) {
						target = bonusTarget;
						new Point(getCommand().target.x, getCommand().target.y);
						bonusTarget = null;
					}
					break;
				case 5:
					// A harvester cannot shoot, so this finds nothing for it. Each tick takes 2
					// spice from the current cell, so 800 is reached after 400 ticks on rich
					// ground.
					pickTarget(board, 0);
					if (target != null) {
						getCommand().type = 4;
						break command;
					}

					if (board.getSpice(position.x, position.y) != 0) {
						board.setSpice(position.x, position.y,
								(short) (board.getSpice(position.x, position.y) - 2));
						harvest += 2;
					} else {
						seekSpice(board);
					}

					if (harvest >= 800) {
						// seekSpice falls back to this spot when no free cell is near the current
						// position.
						retreatPoint = new Point(position.x, position.y);
						getCommand().type = 2;
						if (refinery == null || refinery.health <= 0) {
							findTarget();
							if (refinery == null) {
								getCommand().type = 0;
								break command;
							}
						}
						getCommand().target = new Point(refinery.position.x + 2,
								refinery.position.y + 1);
					}

					break command;
				case 4:
					break;
				case 11:
					// A dead target ends the attack. A unit target that has left range is chased
					// with a move to its cell, and buildings are always fired at.
					if (target.health <= 0) {

						getCommand().type = 0;
					} else {
						if (target.position.distanceSquared(position) > (range[subtype] * range[subtype])
								&& target.type == Entity.TYPE_UNIT) {
							getCommand().target = new Point(target.position.x,
									target.position.y);
							getCommand().type = 1;
						} else {
							fire(board, false);
						}
					}

					break command;
				// Walking to spice or back to the refinery; arrival in advance sets the unit idle,
				// and state 0 decides what comes next.
				case 2:
				case 3:
					advance(board);
					break command;
				case 17:
					// Scans 5 cells beyond range and switches to state 16 when something is found.
					if (target == null) {
						pickTarget(board, 5);
						if (target != null) {
							getCommand().type = 16;
						}
					}

					break command;
				case 16:
					// A target that leaves range is dropped, and the unit goes back to scanning in
					// state 17.
					if (position.distanceSquared(target.position) > (range[subtype] * range[subtype])) {
						target = null;
						getCommand().type = 17;
					} else {
						advance(board);
					}
					break command;
				default:
					break command;
				}
				// Fires only at a live target of another owner whose aim cell is in range;
				// otherwise the unit goes idle.
				if ((target != null && target.owner != owner && !(target.health <= 0) && targetPoint != null && targetPoint
						.distanceSquared(position) <= range[subtype] * range[subtype])) {
					fire(board, false);
				} else {
					getCommand().type = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only by units that are alive and not carried.
		if (pendingOwner != null) {
			ticksUntilMove--;
			if (ticksUntilMove == 0) {
				commitOwnerChange();
			}
		}

		return 0;
	}

	/**
	 * A new move drops the old path so that advance plans toward the new target. A type 6 order is
	 * kept only for subtype 1; for other kinds the passed order's type is rewritten to 0 after it
	 * reaches the superclass.
	 */
	public final void setCommand(Order command) {
		super.setCommand(command);
		if (command.type == 1) {
			path = null;
		}
		if (command.type == 6 && subtype != 1) {
			command.type = 0;
		}
	}

	/**
	 * The loop stops at the first owned subtype 3 building whose command is nonzero. It becomes
	 * refinery only if its squared distance is under 100000.
	 */
	private void findTarget() {
		refinery = null;
		for (int i = 0; i < owner.buildingList.count; i++) {
			Entity e = (Entity) owner.buildingList.get(i);
			// Skips entities whose type is not 1, whose subtype is not 3, whose command type is 0,
			// or which have another owner.
			if (e.getType() != 1 || e.getSubtype() != 3
					|| e.getCommand().type == 0
					|| e.getOwner() != owner) {
				continue;
			}

			scratchPoint.x = e.position.x;
			scratchPoint.y = e.position.y;
			int ds = position.distanceSquared(scratchPoint);

			if (ds < 100000) {
				refinery = (Building) e;
				return;
			}
			break;
		}
	}

	private void seekSpice(Board board) {
		Point harvestPoint;
		// Searches within 20 of the unit, then around retreatPoint; if neither finds spice, the
		// command is left unchanged.
		if ((harvestPoint = board.findNearestSpice(position, 20, true)) == null) {
			harvestPoint = board.findNearestSpice(retreatPoint, 20, true);
		}

		if (harvestPoint != null) {
			getCommand().target = harvestPoint;
			getCommand().type = 3;
		}
	}

	/**
	 * force skips the checks for a missing target and for reload progress, and a forced shot
	 * leaves reloadProgress as it is.
	 */
	private void fire(Board board, boolean force) {
		if (!force && (target == null || reloadProgress < 1.0f)) {
			return;
		}

		// Targets of the same race are dropped and the unit goes idle; a target with no owner
		// passes.
		if (target.owner != null && target.owner.race == owner.race) {
			getCommand().type = 0;
			target = null;
			return;
		}
		if (target.getType() == 0) {
			if (((Unit) target).carried) {
				getCommand().type = 0;
				target = null;
				return;
			}
		}

		// Kinds without a weapon go idle; type 7 drops building targets but keeps its command.
		if (projectileType[subtype] == -1) {
			getCommand().type = 0;
			return;
		} else if (target.type == Entity.TYPE_BUILDING
				&& projectileType[subtype] == 7) {
			target = null;
			return;
		}

		// Re-aims at the target's current cell once the old aim cell is empty.
		if (board.getUnit(targetPoint.x, targetPoint.y) == null) {
			targetPoint.x = target.position.x;
			targetPoint.y = target.position.y;

		}

		if (position.distanceSquared(targetPoint) <= (range[subtype] * range[subtype])) {
			facing = (byte) Entity.directionIndex(position.x,
					position.y, targetPoint.x, targetPoint.y);
			Projectile p;
			if (subtype == 12) {

				// Subtype 12 uses its own projectile only within squared distance 9, for example
				// at offset (2, 2), which gives 8.
				if (position.distanceSquared(targetPoint) <= 9) {
					p = new Projectile(projectileType[subtype],
							position.x, position.y, targetPoint.x,
							targetPoint.y, facing, damage[subtype],
							this);
				} else {
					p = new Projectile(projectileType[3], position.x,
							position.y, targetPoint.x, targetPoint.y,
							facing, damage[3], this);
				}
			} else {
				p = new Projectile(projectileType[subtype],
						position.x, position.y, targetPoint.x,
						targetPoint.y, facing, damage[subtype],
						this);
			}
			projectiles.onEvent(0, p);

			// Only regular shots restart the reload and allow the next forced shot.
			if (!force) {
				reloadProgress = 0;
				reloading = false;
			}
		}

	}

	/**
	 * Moves only for command types 1 to 3, 9 and 14.
	 */
	private void advance(Board board) {
		if (!((getCommand().type > 0 && getCommand().type <= 3)
				|| getCommand().type == 9 || getCommand().type == 14)) {
			return;
		}

		// Counts occupied cells in the 3 by 3 block, the unit's own cell included, so 9 means it
		// is fully boxed in.
		int blocked = 0;
		for (int x = position.x - 1; x <= position.x + 1; x++) {
			for (int y = position.y - 1; y <= position.y + 1; y++) {
				if (board.getUnit(x, y) != null) {
					blocked++;
				}
			}
		}

		if (blocked == 9) {
			getCommand().type = 0;
			return;
		}

		// A finished path ends the move if the unit stands on the target; otherwise it is
		// replanned from here.
		if (path != null && path.isComplete()) {
			if (position.x == getCommand().target.x
					&& position.y == getCommand().target.y
					&& moveProgress >= 1f) {
				getCommand().type = 0;
				path = null;
				moveProgress = 1f;
				return;
			}
			path = null;
		}

		if (path == null) {
			path = Pathfinder.findPath(board, position.x, position.y,
					getCommand().target.x, getCommand().target.y, subtype);
			// An unreachable target makes the unit idle.
			if (path == null) {
				getCommand().type = 0;
				moveProgress = 1f;
				path = null;
				return;
			}
		}

		step = path.nextStep();
		// Avoid stepping straight back to the previous cell
		if (lastPosition != null
				&& (lastPosition.x == position.x + step.dx && lastPosition.y == position.y
						+ step.dy)) {
			path = Pathfinder.findPath(board, position.x, position.y,
					getCommand().target.x, getCommand().target.y, subtype);
			// If replanning fails, the command is kept and moveProgress is still ready, so the
			// move is retried on the next tick.
			if (path == null) {
				return;
			}
			step = path.nextStep();
		}

		// A blocked next cell drops the path and waits a tick. If that blocked cell is the target
		// itself, the move ends.
		if (board.getUnit(step.dx + position.x, step.dy + position.y) != null
				|| !board.canBuild(step.dx + position.x, step.dy + position.y,
						this.subtype)) {
			path = null;
			if (getCommand().target.x == position.x + step.dx
					&& getCommand().target.y == position.y + step.dy) {
				getCommand().type = 0;
			}

			moveProgress = 1f;
			return;
		}

		facing = (byte) indexOfPair(directions, step.dx, step.dy);

		// Occupancy moves on the board before position changes, so the old cell is freed and the
		// new one claimed.
		lastPosition = new Point(position.x, position.y);
		board.setUnit(position.x, position.y, null);
		board.setUnit(position.x + step.dx, position.y + step.dy, this);
		position.x += step.dx;
		position.y += step.dy;
		// movement speed depends on the terrain entered
		byte blockType = board.getTerrain(position.x, position.y);
		// Terrain 4, 6 and 7 divide the speed by 1.5, so .06 becomes .04, or 25 ticks per cell;
		// terrain 3 multiplies it by 1.5. Any other terrain keeps the previous moveStep.
		if (blockType == 4) {
			moveStep = speed[subtype] / 1.5f;
		}

		if (blockType == 7 || blockType == 6) {
			moveStep = speed[subtype] / 1.5f;
		}

		if (blockType == 0 || blockType == 1 || blockType == 5) {
			moveStep = speed[subtype];
		}

		if (blockType == 3) {
			moveStep = speed[subtype] * 1.5f;
		}

		moveProgress = 0;

		// Flags a square of side 2 * range - 1 centred on the unit; a range of 3 covers offsets -2
		// to 2.
		for (int x = position.x - range[subtype] + 1; x < position.x
				+ range[subtype]; x++) {
			for (int y = position.y - range[subtype] + 1; y < position.y
					+ range[subtype]; y++) {
				board.setFlag(x, y, owner.id);
			}
		}
	}

	protected final void takeHit(Projectile proj) {
		// Only live units react. Any pending owner change is committed first, so a new conversion
		// starts its delay afresh.
		if (health > 0) {
			commitOwnerChange();

			// Type 7 hits convert the unit to the shooter's owner when poison is on, except for
			// subtypes 14 and 10.
			if (proj.subtype == 7 && subtype != 14 && subtype != 10) {
				if (Projectile.poison) {
					changeMap(proj.shooter.owner, false);
				}
			}

			// A shooter that is not a building is remembered when this unit is idle or aiming at a
			// building.
			if ((proj.shooter.type != Entity.TYPE_BUILDING
					&& (target == null || target.type == Entity.TYPE_BUILDING))) {
				bonusTarget = proj.shooter;
			}

			health -= proj.damage;

			// Credits the kill to the shooter's owner and the loss to this unit's owner.
			if (health <= 0 && proj.shooter != null) {
				proj.shooter.owner.unitsDestroyed++;
				if (owner != null) {
					owner.unitsLost++;
				}
			}
		}

	}

	/**
	 * Scans a square reaching range plus cover cells in each direction, for example 17 by 17 for
	 * range 3 and cover 5. It keeps the entity with the smallest distanceSquaredMinus below 1000,
	 * skipping same-race entities and, for type 7, buildings. If nothing qualifies, target and
	 * targetPoint keep their old values.
	 */
	private void pickTarget(Board board, int cover) {
		int nearestDistance = 1000;

		if (projectileType[subtype] == -1) {
			return;
		}

		for (int x = position.x - range[subtype] - cover; x < position.x
				+ range[subtype] + cover + 1; x++) {
			for (int y = position.y - range[subtype] - cover; y < position.y
					+ range[subtype] + cover + 1; y++) {
				Entity en = board.getUnit(x, y);
				if (en != null
						&& !(en.type == Entity.TYPE_BUILDING && projectileType[subtype] == 7)) {
					if (en.owner == null || en.owner.race != owner.race) {
						scratchPoint.x = x;
						scratchPoint.y = y;
						int d = position.distanceSquaredMinus(scratchPoint,
								range[subtype] + cover);

						if (d < nearestDistance) {
							nearestDistance = d;
							targetPoint.x = x;
							targetPoint.y = y;
							target = (Entity) en;
						}
					}
				}
			}
		}

	}

	/**
	 * The owner switches immediately. When not clean, pendingOwner is the new owner, so the later
	 * commit re-registers with that same player.
	 */
	public void changeMap(Player newOwner, boolean clean) {
		owner.unregister(this);
		owner = newOwner;
		owner.register(this);
		dirty = true;

		if (!clean) {
			pendingOwner = owner;
			// The delay comes from Projectile.conversionDelay and is counted down in tick.
			ticksUntilMove = Projectile.conversionDelay;
		} else {
			pendingOwner = null;
		}
	}

	private void commitOwnerChange() {
		// Does nothing unless changeMap left a pending owner.
		if (pendingOwner != null) {
			owner.unregister(this);
			pendingOwner.register(this);
			owner = pendingOwner;
			pendingOwner = null;
			dirty = true;
		}
	}

	/**
	 * Re-marks the same flag square that advance marks after each step, without moving.
	 */
	public void paint(Board b) {
		for (int x = position.x - range[subtype] + 1; x < position.x
				+ range[subtype]; x++) {
			for (int y = position.y - range[subtype] + 1; y < position.y
					+ range[subtype]; y++) {
				b.setFlag(x, y, owner.id);
			}
		}
	}
}
