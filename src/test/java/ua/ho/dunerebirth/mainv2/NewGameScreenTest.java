/*
 * Checks that the new game screen keeps the player count within its range and that the game
 * request carries the chosen map and count.
 */
package ua.ho.dunerebirth.mainv2;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NewGameScreenTest {
   @Test
   public void theCountStaysBetweenTwoAndTheMapsLimitAndTheChosenMapAndCountAreSent() throws Exception {
      ServerSide server = new ServerSide();
      MainMenuCanvas list = Emulator.waitFor(MainMenuCanvas.class);
      // Key -6 and then FIRE on the game list open the new game screen.
      Emulator.key(list, -6);
      Emulator.key(list, list.getKeyCode(Canvas.FIRE));
      NewGameCanvas screen = Emulator.waitFor(NewGameCanvas.class);
      Emulator.key(screen, screen.getKeyCode(Canvas.RIGHT)); // map 1, three players at most
      Emulator.key(screen, screen.getKeyCode(Canvas.DOWN));
      // Four LEFT push the count to its floor of 2 and four RIGHT to the map's cap of 3. One more
      // LEFT leaves 2, so the request sent is map 1 with 2 players.
      for (int i = 0; i < 4; i++) {
         Emulator.key(screen, screen.getKeyCode(Canvas.LEFT));
      }
      for (int i = 0; i < 4; i++) {
         Emulator.key(screen, screen.getKeyCode(Canvas.RIGHT));
      }
      Emulator.key(screen, screen.getKeyCode(Canvas.LEFT));
      Emulator.key(screen, -7);
      assertArrayEquals(new int[]{1, 2}, server.lobby());
   }
}
