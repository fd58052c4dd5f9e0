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
         server.lobby();
         out.writeInt(7);
         out.writeInt(2);
         for (int i = 0; i < 2; i++) {
            out.writeInt(i);
            out.writeUTF(i == 0 ? "bob" : "ann");
         }
         out.writeInt(0);
         out.writeInt(9);
         for (int i = 0; i < 14; i++) {
            out.writeInt(300); out.writeInt(100); out.writeInt(300); out.writeFloat(0.05f); out.writeFloat(3f);
            out.writeInt(0); out.writeInt(3); out.writeInt(10); out.writeBoolean(false); out.writeInt(30);
         }
         for (int i = 0; i < 13; i++) {
            out.writeInt(500); out.writeInt(100); out.writeInt(0); out.writeInt(500); out.writeInt(3);
         }
         for (int i = 0; i < 8; i++) {
            out.writeFloat(0.2f);
         }
         out.writeInt(5); out.writeInt(5); out.writeInt(25); out.writeInt(25);
         out.flush();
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
