/*
 * Checks that pressing the keys 1 to 5 in the lobby sends each chosen house to the server.
 */
package ua.ho.dunerebirth.mainv2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LobbyScreenTest {
   @Test
   public void theKeysOneToFiveChooseTheHouses() throws Exception {
      ServerSide server = new ServerSide();
      server.midlet.createGame(9, 2);
      server.lobby();
      LobbyScreen lobby = Emulator.waitFor(LobbyScreen.class);
      for (int house = 0; house < 5; house++) {
         // Each key sends code 5 and then the house index, 0 for '1' up to 4 for '5'. The reads
         // block until the message arrives.
         Emulator.key(lobby, '1' + house);
         assertEquals(5, server.in.readInt());
         assertEquals(house, server.in.readInt());
      }
   }
}
