/*
 * Runs the game engine without a display on a 24x24 board: rock on the left half, sand on the
 * right, a spice strip at y=9 and two players. The test object is the engine's View, counting
 * every event in deaths, and the board's tile sink. Helpers register units, set orders, deploy a
 * yard and build buildings; the tests then tick and check cells, owners and player counters.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import ua.ho.dunerebirth.mainv2.GameCanvas;

/** The engine as a match joins it: a GameEngine over a Board, its events going to a View. */
public class EngineTest implements View, TileSink {
	GameEngine engine;
	Board board;
	Player p0, p1;
	int deaths;

	/**
	 * Every event code is counted, so tests can only assert a lower bound on deaths.
	 */
	public void onEvent(Entity source, int code) { deaths++; }
	public void setTerrain(int x, int y, byte value) {}
	public void setSpiceCell(int x, int y, boolean value) {}
	public void setSeen(int x, int y, int player, byte value) {}

	@Before
	public void setUp() {
		engine = new GameEngine(this);
		board = new Board(24, 24);
		engine.setBoard(board);
		board.allocateFlags(2);
		board.listener = this;
		for (int x = 0; x < 24; x++)
			for (int y = 0; y < 24; y++)
				board.setTerrain(x, y, (byte) (x < 12 ? 1 : 0)); // rock on the left, sand on the right
		for (int x = 14; x < 17; x++) board.setSpice(x, 9, (short) 800); // spice
		p0 = new Player(0);
		p1 = new Player(1);
		engine.addPlayer(p0);
		engine.addPlayer(p1);
		// The static visibility array gets one cell per board cell, 24*24.
		GameCanvas.visibility = new int[24 * 24];
		engine.running = true;
		engine.frozenTicks = Integer.MAX_VALUE; // one long turn
	}

	void ticks(int n) { for (int i = 0; i < n; i++) engine.tick(); }

	/**
	 * A registered unit is found on the board at its position, as deployMakesYardOnRockOnly
	 * checks.
	 */
	Unit unit(int kind, Player p, int x, int y) {
		Unit u = new Unit(kind, p);
		u.setPosition(new Point(x, y));
		engine.registerUnit(u);
		return u;
	}

	/**
	 * The tests use type 1 to move and type 6 to deploy.
	 */
	void order(Entity e, int type, int x, int y) {
		Order o = new Order();
		o.type = type;
		o.target = new Point(x, y);
		e.setCommand(o);
	}

	/**
	 * Placement must succeed. The loop waits, for at most 1000 ticks so a stalled build fails the
	 * assert instead of hanging, until the command type leaves 0, and then expects 1.
	 */
	Building build(int type, int x, int y) {
		Building b = new Building(type, p0);
		assertTrue("place " + type, engine.trySpawn(b, x, y, p0));
		for (int i = 0; i < 1000 && b.getCommand().type == 0; i++) engine.tick();
		assertEquals(1, b.getCommand().type);
		ticks(1); // the owner's level is counted at the next tick
		return b;
	}

	/**
	 * A kind-1 unit on rock at (2,2) deploys; two ticks later a Building holds (2,2), and after
	 * 200 more its command type is 1.
	 */
	Building yard() {
		Unit mcv = unit(1, p0, 2, 2);
		order(mcv, 6, 0, 0);
		ticks(2);
		Entity e = board.getUnit(2, 2);
		assertTrue(e instanceof Building);
		ticks(200);
		assertEquals(1, e.getCommand().type);
		return (Building) e;
	}

	@Test
	public void deployMakesYardOnRockOnly() {
		Unit onSand = unit(1, p0, 15, 15);
		order(onSand, 6, 0, 0);
		Building y = yard();
		assertEquals(0, y.getSubtype());
		// The yard also covers (3,3), so it spans at least 2x2 from (2,2).
		assertEquals(y, board.getUnit(3, 3));
		assertEquals(onSand, board.getUnit(15, 15));
		// The deploy order on sand is dropped: the unit stays and its command type falls back to
		// 0.
		assertEquals(0, onSand.getCommand().type);
	}

	@Test
	public void builtBuildingsUnlockLevelsAndProduce() {
		yard();
		build(2, 5, 2);
		assertEquals(1, p0.techLevel);
		build(3, 2, 5);
		assertEquals(2, p0.techLevel);
		Building barracks = build(11, 5, 5);
		barracks.produce(9);
		ticks(200);
		Unit trooper = (Unit) p0.unitList.get(p0.unitList.size() - 1);
		assertEquals(9, trooper.getSubtype());
		assertEquals(trooper, board.getUnit(trooper.position.x, trooper.position.y));
		// A squared distance of at most 8 keeps the trooper within two cells on each axis, e.g.
		// dx=2, dy=2 gives 8.
		assertTrue(barracks.position.distanceSquared(trooper.position) <= 8);
	}

	@Test
	public void unitWalksAroundObstacle() {
		// Tile 4 forms a wall at x=10 from y=6 to 13, across the straight path from (8,10) to
		// (13,10).
		for (int y = 6; y < 14; y++) board.setTerrain(10, y, (byte) 4);
		Unit quad = unit(4, p0, 8, 10);
		order(quad, 1, 13, 10);
		ticks(600);
		assertEquals(13, quad.position.x);
		assertEquals(10, quad.position.y);
		assertEquals(quad, board.getUnit(13, 10));
		Pathfinder toTheWall = Pathfinder.findPath(board, 8, 10, 10, 10, 4);
		toTheWall.nextStep();
		toTheWall.nextStep(); // the wall cell itself ends the path
		assertTrue(toTheWall.isComplete());
	}

	@Test
	public void aMoveOntoAWormInRangeWalksUpToIt() {
		Chaser worm = new Chaser();
		worm.setPosition(new Point(12, 10)); // on the sand
		engine.registerUnit(worm);
		Unit quad = unit(4, p0, 10, 10);
		order(quad, 1, 12, 10);
		ticks(100);
		// The quad stops at (11,10), next to the worm's cell.
		assertEquals(quad, board.getUnit(11, 10));
	}

	@Test
	public void aRectangleCutAtTheBoardsEdgeHoldsOnlyItsOwnCells() {
		Unit quad = unit(4, p0, 3, 3);
		// Cell (3,3) is the last of the 16 in a 4x4 rectangle: 3*4+3=15.
		assertEquals(quad, board.getUnitsIn(0, 0, 4, 4)[15]);
		// Columns 22 to 25 run past the board's edge at 24; no unit is there, so every slot is
		// null.
		for (Entity e : board.getUnitsIn(22, 0, 4, 4)) assertNull(e);
	}

	@Test
	public void harvesterFillsAndDelivers() {
		yard();
		build(2, 5, 2);
		Building refinery = build(3, 5, 5);
		int before = p0.resources;
		ticks(3000);
		assertTrue(p0.resources > before);
		assertTrue(p0.spiceHarvested > 0);
		assertTrue(board.getSpice(14, 9) < 800);
		assertEquals(refinery, ((Unit) p0.unitList.get(0)).refinery);
	}

	@Test
	public void shellKillsAndCountsIt() {
		Unit tank = unit(0, p0, 14, 10);
		Unit victim = unit(1, p1, 16, 10);
		ticks(20);
		// buildTimes also serves as full health, so 20 ticks are enough for a hit.
		assertTrue(victim.health < Unit.buildTimes[1]);
		ticks(600);
		assertEquals(0, p1.unitList.size());
		assertNull(board.getUnit(16, 10));
		assertEquals(1, p0.unitsDestroyed);
		assertEquals(1, p1.unitsLost);
		assertTrue(deaths >= 1);
	}

	@Test
	public void deviatorShellTakesUnitOverWhenEnabled() {
		Projectile.poison = true;
		unit(11, p0, 14, 12);
		Unit victim = unit(1, p1, 16, 12);
		ticks(20);
		// The static flag is cleared before any assert, so a failed check cannot leave it set for
		// other tests.
		Projectile.poison = false;
		assertEquals(p0, victim.owner);
		assertTrue(p0.unitList.size() == 2 && victim.health > 0);
	}
}
