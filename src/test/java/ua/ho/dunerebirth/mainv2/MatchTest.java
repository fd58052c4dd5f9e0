/*
 * Plays whole matches against the MIDlet: one static ServerSide acts as the server, the test
 * presses keys on GameCanvas, and then it checks the world model and the commands bob sends. Each
 * test calls start to create a game, fill the lobby and begin the match. It trades turns with
 * endTurn, sendTurn or turn, and the @After method end goes back to the game list so the next
 * start can create a new game on the same session.
 */
package ua.ho.dunerebirth.mainv2;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import unnamed.Building;
import unnamed.Entity;
import unnamed.Player;
import unnamed.Point;
import unnamed.Unit;

/** Matches of bob (player 0, this client) and ann on map 9; the test plays the server and relays bob's turns. */
public class MatchTest {
   private static ServerSide server;
   private GameCanvas game;

   /** Starts a match with bob's unit at (x, y) and ann's at (25, 25); the tables make all building quick. */
   private void start(int x, int y) throws Exception {
      // Made once and reused by every test, because end leaves the client on the game list, ready
      // for the next createGame.
      if (server == null) {
         server = new ServerSide();
      }
      server.midlet.createGame(9, 2);
      // Waits for the message screen that createGame brings up before the lobby messages are sent.
      Emulator.waitFor(MessageCanvas.class);
      server.lobby();
      server.startMatch(x, y);
      game = Emulator.waitFor(GameCanvas.class);
      // The canvas can be current before running is set. Keys are sent only after that.
      waitUntil(() -> game.running);
   }

   /** Ends bob's turn with key 7 and reads what he sends; returns his count of commands followed by the commands. */
   private byte[] endTurn() throws Exception {
      // GAME_C ends the turn. The client then sends code 4, an int the test skips, bob's command
      // count, and a length-prefixed block of command bytes.
      key(Canvas.GAME_C);
      DataInputStream in = server.in;
      assertEquals(4, in.readInt());
      in.readInt();
      // Bob's part is rebuilt as his count followed by the raw command bytes, the layout that
      // sendTurn relays inside a turn.
      ByteArrayOutputStream bob = new ByteArrayOutputStream();
      new DataOutputStream(bob).writeInt(in.readInt());
      byte[] commands = new byte[in.readInt()];
      in.readFully(commands);
      bob.write(commands);
      return bob.toByteArray();
   }

   /** Answers as the server with the turn of the players' commands given, with worms at the cell given. */
   private void sendTurn(byte[] commands, int... worm) throws Exception {
      DataOutputStream out = server.out;
      // Code 6, four fixed ints, the byte length of the commands, 2, and then the commands. Fixed
      // fields and the worm flag follow them.
      out.writeInt(6);
      out.writeInt(0); out.writeInt(0); out.writeInt(3); out.writeInt(0);
      out.writeInt(commands.length);
      out.writeInt(2);
      out.write(commands);
      out.writeInt(0); out.writeInt(0); out.writeBoolean(false); out.writeInt(100); out.writeBoolean(false);
      out.writeBoolean(worm.length > 0);
      // With a cell given, the same x, y pair is written three times. With none, only the false
      // flag is sent.
      for (int i = 0; i < 3 && worm.length > 0; i++) {
         out.writeInt(worm[0]);
         out.writeInt(worm[1]);
      }
      out.flush();
   }

   /** Ends bob's turn, relays it with none of ann's as the server, with worms at the cell given; returns his commands. */
   private DataInputStream turn(int... worm) throws Exception {
      // The turn goes out as code 10 followed by sendTurn's message, with a zero command count for
      // ann appended after bob's part.
      byte[] bob = endTurn();
      ByteArrayOutputStream all = new ByteArrayOutputStream();
      all.write(bob);
      new DataOutputStream(all).writeInt(0);
      server.out.writeInt(10);
      sendTurn(all.toByteArray(), worm);
      // The client has to reply 11 once it has taken the turn.
      assertEquals(11, server.in.readInt());
      // Skips the 4-byte count, so the caller reads bob's command fields directly. For a turn with
      // no commands, available() is 0.
      return new DataInputStream(new ByteArrayInputStream(bob, 4, bob.length - 4));
   }

   private void key(int action) throws Exception {
      Emulator.key(game, game.getKeyCode(action));
   }

   private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
      // Polls every 20 ms and fails after 20 s.
      long end = System.currentTimeMillis() + 20000;
      while (!condition.getAsBoolean()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
   }

   /** Ends the match if it still runs and steps through the statistics back to the game list. */
   @After
   public void end() throws Exception {
      // Code 12 ends a match that is still running. A test that already reached the statistics
      // sends nothing.
      if (!(Emulator.current() instanceof StatsScreen)) {
         server.out.writeInt(12);
         server.out.flush();
      }
      StatsScreen stats = Emulator.waitFor(StatsScreen.class);
      // Three presses of -7 page through the statistics back to the game list.
      for (int page = 0; page < 3; page++) {
         Emulator.key(stats, -7);
      }
      Emulator.waitFor(MainMenuCanvas.class);
   }

   @Test
   public void theStartBuildsTheBoardAUnitEachAndRunsTheTimer() throws Exception {
      start(3, 3);
      assertEquals(32, game.world.getBoard().getWidth());
      assertEquals(2, game.world.unitCount());
      for (int i = 0; i < 2; i++) {
         Entity unit = game.world.findUnit(i, false);
         assertEquals(1, unit.getSubtype());
         assertSame(game.world.getPlayer(i), unit.getOwner());
         assertSame(unit, game.world.unitAt(unit.getPosition().getX(), unit.getPosition().getY()));
      }
      assertEquals(1, game.world.getBoard().getFlag(5, 5, 0)); // revealed around bob's unit
      assertEquals(0, game.world.getBoard().getFlag(10, 10, 0));
      assertEquals(3, game.getViewport().cursorX); // the view starts on bob's unit
      assertEquals(3, game.getViewport().cursorY);
      assertEquals("bob", game.world.getPlayer(0).name);
      // Waits until the timer has dropped below 29, which shows it is counting.
      waitUntil(() -> game.timeLeft < 29);
      DataInputStream commands = turn();
      // No keys were pressed, so bob's turn carries no commands.
      assertEquals(0, commands.available());
      waitUntil(() -> !game.world.running);
      // After the turn's ticks, the status shows the turn text and the game is still active.
      assertEquals(game.statusTurn, game.statusText);
      assertTrue(game.gameActive);
   }

   @Test
   public void aDragSelectedUnitMovesInTheTurnsTicks() throws Exception {
      start(3, 3);
      Entity unit = game.world.unitAt(3, 3);
      // The cursor starts on the unit at (3, 3). GAME_A, LEFT, UP and FIRE drag a selection from
      // (2, 2) that takes in the unit, after which the view is in mode 1 with the unit first.
      key(Canvas.GAME_A);
      key(Canvas.LEFT);
      key(Canvas.UP);
      key(Canvas.FIRE);
      assertEquals(1, game.getViewport().mode);
      assertSame(unit, game.getViewport().getUnitAt(0));
      // From (2, 2), three RIGHT and two DOWN move the cursor to (5, 4), and FIRE orders that cell
      // as the target.
      for (int i = 0; i < 3; i++) {
         key(Canvas.RIGHT);
      }
      key(Canvas.DOWN);
      key(Canvas.DOWN);
      key(Canvas.FIRE);
      DataInputStream commands = turn();
      // Fields as sent: 1, the unit's id, 1, then the target x 5 and y 4.
      assertEquals(1, commands.readInt());
      assertEquals(unit.id, commands.readInt());
      assertEquals(1, commands.readInt());
      assertEquals(5, commands.readInt());
      assertEquals(4, commands.readInt());
      waitUntil(() -> !game.world.running);
      // The move ends within the one turn's ticks and leaves the unit's command type at 0.
      assertSame(unit, game.world.unitAt(5, 4));
      assertEquals(0, unit.getCommand().type);
   }

   @Test
   public void aTurnThatComesWithoutA10StillStartsTheNextCountFromNothing() throws Exception {
      start(3, 3);
      key(Canvas.FIRE);
      key(Canvas.FIRE); // deploy: one command
      ByteArrayOutputStream all = new ByteArrayOutputStream();
      // Bob's turn is relayed with a zero count for ann, but no code 10 goes ahead of it.
      all.write(endTurn());
      new DataOutputStream(all).writeInt(0);
      sendTurn(all.toByteArray()); // as after a reconnect, no 10 comes first
      assertEquals(11, server.in.readInt());
      waitUntil(() -> !game.world.running);
      // Bob's next endTurn reports 0 commands, so the deploy sent in the earlier turn is not
      // counted again.
      assertEquals(0, new DataInputStream(new ByteArrayInputStream(endTurn())).readInt());
   }

   @Test
   public void theYardsMenuPlacesABuildingThatBuildsUp() throws Exception {
      start(3, 3);
      key(Canvas.FIRE);
      key(Canvas.FIRE); // on its own cell: deploy
      turn();
      waitUntil(() -> !game.world.running);
      // After the deploy turn, the cell (3, 3) holds a building of subtype 0.
      Building yard = (Building) game.world.unitAt(3, 3);
      assertEquals(0, yard.getSubtype());
      // FIRE twice on the yard opens its production menu. There, two DOWN and FIRE choose the
      // third entry.
      key(Canvas.FIRE);
      key(Canvas.FIRE);
      ProductionMenu menu = Emulator.waitFor(ProductionMenu.class);
      Emulator.key(menu, menu.getKeyCode(Canvas.DOWN));
      Emulator.key(menu, menu.getKeyCode(Canvas.DOWN));
      Emulator.key(menu, menu.getKeyCode(Canvas.FIRE)); // the windtrap
      Emulator.waitFor(GameCanvas.class);
      // Mode 3 places the chosen building. Two RIGHT move the cursor from (3, 3) to (5, 3), the
      // cell the command carries.
      assertEquals(3, game.getViewport().mode);
      key(Canvas.RIGHT);
      key(Canvas.RIGHT);
      key(Canvas.FIRE);
      // Placing it takes Building.scores[2] off the 100 battle points the match started with.
      assertEquals(100 - Building.scores[2], game.battlePoints);
      DataInputStream commands = turn();
      // Fields as sent: 3, 0, the building kind 2, then x 5 and y 3.
      assertEquals(3, commands.readInt());
      assertEquals(0, commands.readInt());
      assertEquals(2, commands.readInt());
      assertEquals(5, commands.readInt());
      assertEquals(3, commands.readInt());
      waitUntil(() -> !game.world.running);
      Entity windtrap = game.world.unitAt(6, 4);
      assertEquals(2, windtrap.getSubtype());
      assertEquals(1, windtrap.getCommand().type);
      // Once built, the windtrap sets bob's power to its energy delta and raises his tech level to
      // 1.
      assertEquals(Building.energyDeltas[2], game.world.getPlayer(0).power);
      assertEquals(1, game.world.getPlayer(0).techLevel);
   }

   /** A finished building of bob's, completed as the engine completes one. */
   private Building built(int type, int x, int y) {
      Building building = new Building(type, game.world.getPlayer(0));
      building.setPosition(new Point(x, y));
      game.world.registerUnit(building);
      // Command type 1 set before handle(1, ...) is what makes the building count as complete
      // here.
      building.getCommand().type = 1;
      game.world.handle(1, building, null);
      return building;
   }

   @Test
   public void theBarracksMenuProducesATrooper() throws Exception {
      start(3, 3);
      // A windtrap at (5, 3) and a barracks at (5, 6) are added directly, with no turns or menus.
      built(2, 5, 3);
      Building barracks = built(11, 5, 6);
      turn(); // the turn's ticks count the new level and what it offers
      waitUntil(() -> !game.world.running);
      // Two RIGHT and three DOWN move the cursor from (3, 3) to (5, 6), the barracks' cell.
      key(Canvas.RIGHT);
      key(Canvas.RIGHT);
      for (int i = 0; i < 3; i++) {
         key(Canvas.DOWN);
      }
      key(Canvas.FIRE);
      Player bob = game.world.getPlayer(0);
      int kinds = bob.barracksKinds.size();
      MapView view = game.getViewport();
      view.setMode(5); // the map's own menu of the barracks' kinds, drawn and left
      view.render(game.graphics);
      view.setMode(4);
      // Drawing mode 5 must not change the list of kinds that the barracks offers.
      assertEquals(kinds, bob.barracksKinds.size());
      key(Canvas.FIRE);
      ProductionMenu menu = Emulator.waitFor(ProductionMenu.class);
      Emulator.key(menu, menu.getKeyCode(Canvas.DOWN));
      Emulator.key(menu, menu.getKeyCode(Canvas.FIRE)); // the first trooper kind offered
      Emulator.waitFor(GameCanvas.class);
      // Read before the turn, so the trooper's cost can be checked: 100 less afterwards.
      int resources = bob.resources;
      DataInputStream commands = turn();
      // Fields as sent: 4, the barracks' id, 0, then the kind, which must be the first one
      // offered.
      assertEquals(4, commands.readInt());
      assertEquals(barracks.id, commands.readInt());
      assertEquals(0, commands.readInt());
      int kind = commands.readInt();
      assertEquals(kind, ((Integer) bob.barracksKinds.get(0)).intValue());
      waitUntil(() -> !game.world.running);
      // The trooper is bob's second unit. It stands within a squared distance of 8 from the
      // barracks' position, for example (7, 8) from (5, 6) gives 4 + 4 = 8.
      assertEquals(2, bob.unitList.size());
      Unit trooper = (Unit) bob.unitList.get(1);
      assertEquals(kind, trooper.getSubtype());
      assertSame(trooper, game.world.unitAt(trooper.getPosition().getX(), trooper.getPosition().getY()));
      assertTrue(barracks.getPosition().distanceSquared(trooper.getPosition()) <= 8);
      assertEquals(resources - 100, bob.resources);
      assertEquals(1, barracks.getCommand().type);
   }

   @Test
   public void bobLosingHisLastUnitLeavesForTheStatistics() throws Exception {
      start(12, 12); // on sand
      turn(13, 12); // a worm beside him
      // Having lost his last unit, the client sends 13 and then shows the statistics.
      assertEquals(13, server.in.readInt());
      Emulator.waitFor(StatsScreen.class);
      assertEquals(14, game.world.unitAt(12, 12).getSubtype()); // the worm took his cell
      assertEquals(0, game.world.getPlayer(0).unitList.size());
   }

   @Test
   public void aNewMatchKeepsNoOrdersOrMenuOfTheLastOne() throws Exception {
      start(3, 3);
      built(2, 5, 3);
      key(Canvas.FIRE);
      key(Canvas.RIGHT);
      key(Canvas.RIGHT);
      key(Canvas.FIRE); // a move, not yet sent
      key(Canvas.FIRE);
      key(Canvas.FIRE);
      Emulator.waitFor(ProductionMenu.class); // the windtrap's menu, still open as the match ends
      // Ends this match inside the test, with the menu still open, so the @After call ends the
      // second match started next.
      end();
      start(3, 3);
      // The new match must begin with no buffered commands and with drawing switched on.
      assertEquals(0, game.commandBuffer.size());
      assertTrue(game.renderEnabled);
   }

   @Test(timeout = 60000)
   public void aPingIsAnsweredAlsoAfterAnOrderThatCouldNotBeApplied() throws Exception {
      start(3, 3);
      server.midlet.chatMessage.setString("hi"); // typed, not sent
      ByteArrayOutputStream all = new ByteArrayOutputStream();
      all.write(endTurn());
      DataOutputStream ann = new DataOutputStream(all);
      // ann's part holds one command.
      ann.writeInt(1);
      ann.writeInt(1); ann.writeInt(99); ann.writeInt(1); ann.writeInt(5); ann.writeInt(5); // a move of no unit
      server.out.writeInt(10);
      sendTurn(all.toByteArray());
      DataInputStream in = server.in;
      // Expected order: code 7 with bob's name and the report text, then the usual 11.
      assertEquals(7, in.readInt()); // reported as chat
      assertEquals("bob", in.readUTF());
      assertEquals("[SE]move(ID=99,null)", in.readUTF());
      assertEquals(11, in.readInt());
      // The client must answer code 9 with 8 even after the failed order. A missing reply leaves
      // the read blocked until the 60 s timeout.
      server.out.writeInt(9);
      server.out.flush();
      assertEquals(8, in.readInt());
   }

   @Test(timeout = 60000)
   public void aClientWaitingInSilenceReconnectsAfter25Seconds() throws Exception {
      start(3, 3);
      // The turn is ended and answered with a bare 10 and no turn, so the client waits in silence.
      endTurn();
      server.out.writeInt(10);
      server.out.flush();
      long sent = System.currentTimeMillis();
      // Blocks until the client connects again. At least 25 s must pass before it does.
      server.accept();
      assertTrue(System.currentTimeMillis() - sent >= 25000);
      // On reconnecting, the client sends 10 and 0, then bob's name and password.
      assertEquals(10, server.in.readInt());
      assertEquals(0, server.in.readInt());
      assertEquals("bob", server.in.readUTF());
      assertEquals("pw", server.in.readUTF());
      assertEquals(game.statusReconnecting, game.statusText);
   }
}
