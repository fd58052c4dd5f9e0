/*
 * Plays two whole matches against the scripted server side. Each match creates a game, gets a
 * one-player lobby and the match start, then ends with 12. Three presses of key -7 then lead from
 * the stats screen back to the game list, so the second round shows that the list still works
 * after a match.
 */
package ua.ho.dunerebirth.mainv2;

import static org.junit.Assert.assertSame;

import java.io.DataOutputStream;

import org.junit.Test;

public class StatsScreenTest {
   @Test
   public void theThreePagesStepOnToTheGameListAfterEachMatch() throws Exception {
      ServerSide server = new ServerSide();
      DataOutputStream out = server.out;
      for (int match = 0; match < 2; match++) {
         server.midlet.createGame(9, 2);
         Emulator.waitFor(MessageCanvas.class);
         server.lobby();
         server.startMatch(5, 5);
         GameCanvas game = Emulator.waitFor(GameCanvas.class);
         assertSame(game.mapRenderer, game.world.getBoard().listener); // the map read is the one drawn
         out.writeInt(12);
         out.flush();
         StatsScreen stats = Emulator.waitFor(StatsScreen.class);
         for (int page = 0; page < 3; page++) {
            Emulator.key(stats, -7);
         }
         Emulator.waitFor(MainMenuCanvas.class);
      }
   }
}
