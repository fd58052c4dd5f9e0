/*
 * Runs one session in name order. ann, a raw socket client, registers first, then the MIDlet
 * registers bob and reaches the game list. Bob creates a game and ann joins, they chat, choose
 * houses and start a match, and ann leaves so that bob wins, which the profile and rating screens
 * then show. The methods share static server, midlet and streams, and each starts on the screen
 * the previous one left. send and next speak ann's side of the protocol, and await polls screen
 * state that changes on other threads.
 */
package ua.ho.dunerebirth.mainv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.GameServer;

/** The MIDlet (bob) against the stand-in server on loopback, with a raw protocol client (ann) as the second player. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
   static GameServer server;
   static DuneRebirth midlet;
   static DataInputStream in;
   static DataOutputStream out;

   @AfterClass
   public static void stop() {
      server.stop();
   }

   @Test
   public void a_registrationThenLoginReachesTheGameListWithItsCounters() throws Exception {
      // Port 0 lets the server pick a free port, which is read back with getPort.
      server = GameServer.start(0);
      Socket socket = new Socket("127.0.0.1", server.getPort());
      in = new DataInputStream(socket.getInputStream());
      out = new DataOutputStream(socket.getOutputStream());
      send(1, 24, "ann", "pw");
      assertEquals(1000, in.readInt());
      // Emulator.start starts the MIDlet once per JVM, so this address applies only if no earlier
      // test class started it.
      midlet = Emulator.start("127.0.0.1:" + server.getPort());
      MainMenuScreen menu = Emulator.waitFor(MainMenuScreen.class);
      // DOWN and FIRE choose the second menu entry, and the reg command then submits the form as
      // bob.
      Emulator.key(menu, menu.getKeyCode(Canvas.DOWN));
      Emulator.key(menu, menu.getKeyCode(Canvas.FIRE));
      midlet.login.setString("bob");
      midlet.password.setString("pw");
      midlet.commandAction(midlet.reg, midlet.form);
      MainMenuCanvas list = Emulator.waitFor(MainMenuCanvas.class);
      // The list's three counters: two users online, no games, and no one playing.
      assertArrayEquals(new int[]{2, 0, 0}, new int[]{list.onlineCount, list.gameCount, list.playingCount});
   }

   @Test
   public void b_creatingAGameShowsTheLobbyWithTheMapsName() throws Exception {
      MainMenuCanvas list = Emulator.waitFor(MainMenuCanvas.class);
      // Key -6 and FIRE open the new game screen. There, RIGHT moves to map 1 and -7 creates the
      // game.
      Emulator.key(list, -6);
      Emulator.key(list, list.getKeyCode(Canvas.FIRE));
      NewGameCanvas newGame = Emulator.waitFor(NewGameCanvas.class);
      Emulator.key(newGame, newGame.getKeyCode(Canvas.RIGHT));
      Emulator.key(newGame, -7);
      LobbyScreen lobby = Emulator.waitFor(LobbyScreen.class);
      // The lobby's selected index is read by reflection and looked up in the MIDlet's map names.
      assertEquals("Дюны Арракиса", midlet.names[(Integer)field(lobby, "selected")]);
   }

   @Test
   public void c_aSecondClientJoinsAndBothLobbiesListTwoPlayers() throws Exception {
      // ann sends code 3 and 0 to join. next(5) skips other messages until a room message arrives.
      send(3, 0);
      List<Object> room = next(5);
      // Each player takes three fields starting at index 2, so the two names sit at 2 and 5.
      assertEquals(Arrays.asList("bob", "ann"), Arrays.asList(room.get(2), room.get(5)));
      LobbyScreen lobby = Emulator.waitFor(LobbyScreen.class);
      // Bob's lobby updates on its own thread, so its player names are polled.
      await(Arrays.asList("bob", "ann"), () -> Arrays.asList((String[])field(lobby, "playerNames")));
   }

   @Test
   public void d_aChatLineReachesTheOtherClient() throws Exception {
      LobbyScreen lobby = Emulator.waitFor(LobbyScreen.class);
      // GAME_D opens the chat from the lobby, and -7 there opens the text box.
      Emulator.key(lobby, lobby.getKeyCode(Canvas.GAME_D));
      ChatCanvas chat = Emulator.waitFor(ChatCanvas.class);
      Emulator.key(chat, -7);
      Emulator.waitFor(TextBox.class);
      midlet.chatMessage.setString("hello");
      midlet.commandAction(midlet.send, midlet.chatMessage);
      // ann receives code 8 with the sender prefixed by 0, then the text. Key -6 then leaves the
      // chat for the lobby.
      assertEquals(Arrays.asList(8, "0bob", "hello"), next(8));
      Emulator.key(Emulator.waitFor(ChatCanvas.class), -6);
      Emulator.waitFor(LobbyScreen.class);
   }

   @Test
   public void e_housesChosenAndBothReadyStartTheMatchOnBothClients() throws Exception {
      LobbyScreen lobby = Emulator.waitFor(LobbyScreen.class);
      // Key '3' picks house 2 for bob. ann picks house 1 with code 5, then bob's -7 and ann's code
      // 6 follow.
      Emulator.key(lobby, '3');
      send(5, 1);
      Emulator.key(lobby, -7);
      send(6);
      // Waits until ann reads a code 7 message, which has no fields.
      next(7);
      GameCanvas game = Emulator.waitFor(GameCanvas.class);
      assertEquals(2, game.world.getPlayer(0).race);
      assertEquals(1, game.world.getPlayer(1).race);
   }

   @Test
   public void f_theProfileShowsNameWinsAndScore() throws Exception {
      send(13); // ann leaves the match: bob wins
      StatsScreen stats = Emulator.waitFor(StatsScreen.class);
      // Three presses of -7 page through the statistics back to the game list.
      for (int page = 0; page < 3; page++) {
         Emulator.key(stats, -7);
      }
      MainMenuCanvas list = Emulator.waitFor(MainMenuCanvas.class); // its menu is still open, on its first row
      Emulator.key(list, list.getKeyCode(Canvas.DOWN));
      Emulator.key(list, list.getKeyCode(Canvas.FIRE));
      LoadScreen profile = Emulator.waitFor(LoadScreen.class);
      // Polls the profile's three text fields until they hold bob's name, his win count and his
      // score.
      await(Arrays.asList("bob", "Побед:1", "Очков:10"), () -> Arrays.asList(profile.topText, profile.upperText, profile.centerText));
   }

   @Test
   public void g_theBestPlayersScreenShowsItsThreeRows() throws Exception {
      // Key -6 leaves the profile. Back on the game list, DOWN and FIRE now reach the rating
      // screen.
      Emulator.key(Emulator.waitFor(LoadScreen.class), -6);
      MainMenuCanvas list = Emulator.waitFor(MainMenuCanvas.class);
      Emulator.key(list, list.getKeyCode(Canvas.DOWN));
      Emulator.key(list, list.getKeyCode(Canvas.FIRE));
      RatingScreen best = Emulator.waitFor(RatingScreen.class);
      // The rows are bob with 1 win and 10 points, ann with zeros, and a third row of "-" with
      // zeros.
      assertArrayEquals(new String[]{"bob", "ann", "-"}, best.names);
      assertArrayEquals(new String[]{"1", "0", "0"}, best.wins);
      assertArrayEquals(new String[]{"10", "0", "0"}, best.scores);
   }

   /** ann sends a message: ints and strings. */
   private static void send(Object... fields) throws Exception {
      // Strings go out with writeUTF and every other field with writeInt. The whole message is
      // flushed at once.
      for (Object f : fields) {
         if (f instanceof String) out.writeUTF((String)f); else out.writeInt((Integer)f);
      }
      out.flush();
   }

   /** ann reads messages until one of the given code comes; returns it (code, then its fields; a room's players from index 2, three fields each). */
   private static List<Object> next(int code) throws Exception {
      while (true) {
         List<Object> m = new ArrayList<Object>();
         int c = in.readInt();
         m.add(c);
         // Code 7 has no fields and is returned at once, whatever code was asked for.
         if (c == 7) return m;
         // Codes 16 and 17 always have three entries and code 8 has a fixed pair of strings. Every
         // other code starts with its own count.
         int n = c == 16 || c == 17 ? 3 : c == 8 ? 0 : in.readInt();
         // A room message carries one more int ahead of its list.
         if (c == 5) m.add(in.readInt());
         for (int i = 0; i < n; i++) {
            if (c == 16) m.add(in.readInt());
            if (c == 4) m.add(in.readUTF());
            // Each entry of 17 and 5 is a string and an int, then a boolean for 5 or an int for
            // 17. A room of two players therefore yields 2 + 6 fields, with the names at 2 and 5.
            if (c == 17 || c == 5) {
               m.add(in.readUTF());
               m.add(in.readInt());
               m.add(c == 5 ? (Object)in.readBoolean() : in.readInt());
            }
         }
         if (c == 8) {
            m.add(in.readUTF());
            m.add(in.readUTF());
         }
         // Any other message is dropped, and reading goes on.
         if (c == code) return m;
      }
   }

   /** Waits (5 s) until what a screen holds equals the expected value. */
   private static void await(Object expected, Callable<Object> actual) throws Exception {
      // Polls every 20 ms for up to 5 s, then asserts once so that a failure shows the last value.
      for (long end = System.currentTimeMillis() + 5000; !expected.equals(actual.call()) && System.currentTimeMillis() < end; ) {
         Thread.sleep(20);
      }
      assertEquals(expected, actual.call());
   }

   private static Object field(Object owner, String name) throws Exception {
      Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
   }
}
