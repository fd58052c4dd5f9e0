package ua.ho.dunerebirth.mainv2;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;

/** The server's end of the MIDlet's connection, played by the test over loopback. */
final class ServerSide {
   final DuneRebirth midlet;
   final ServerSocket port = new ServerSocket(0);
   DataInputStream in;
   DataOutputStream out;

   /** Starts the MIDlet against a loopback port and logs in from the main menu; the game list is then shown. */
   ServerSide() throws Exception {
      midlet = Emulator.start("127.0.0.1:" + port.getLocalPort());
      MainMenuScreen menu = Emulator.waitFor(MainMenuScreen.class);
      Emulator.key(menu, menu.getKeyCode(Canvas.FIRE));
      accept();
      midlet.login.setString("bob");
      midlet.password.setString("pw");
      midlet.commandAction(midlet.log, midlet.form);
      assertEquals(0, in.readInt());
      assertEquals(24, in.readInt());
      assertEquals("bob", in.readUTF());
      assertEquals("pw", in.readUTF());
      out.writeInt(1000);
      out.flush();
      assertEquals(16, in.readInt());
      Emulator.waitFor(MessageCanvas.class);
      out.writeInt(4);
      out.writeInt(0);
      out.flush();
      Emulator.waitFor(MainMenuCanvas.class);
   }

   /** Takes the client's next connection as the one to talk on. */
   void accept() throws Exception {
      Socket socket = port.accept();
      in = new DataInputStream(socket.getInputStream());
      out = new DataOutputStream(socket.getOutputStream());
   }

   /** Reads the new-game request (2) and answers with a lobby of this one player; returns {map, count}. */
   int[] lobby() throws Exception {
      assertEquals(2, in.readInt());
      int[] request = {in.readInt(), in.readInt()};
      out.writeInt(5);
      out.writeInt(1);
      out.writeInt(request[0]);
      out.writeUTF("bob");
      out.writeInt(0);
      out.writeBoolean(false);
      out.flush();
      Emulator.waitFor(LobbyScreen.class);
      return request;
   }

   /** Sends the match start (7) for bob (player 0) and ann on map 9, bob's unit at (x, y), ann's at (25, 25); all building is quick. */
   void startMatch(int x, int y) throws Exception {
      out.writeInt(7);
      out.writeInt(2);
      out.writeInt(0);
      out.writeUTF("bob");
      out.writeInt(1);
      out.writeUTF("ann");
      out.writeInt(0);
      out.writeInt(9);
      for (int i = 0; i < 14; i++) {
         out.writeInt(20); out.writeInt(100); out.writeInt(20); out.writeFloat(0.1f); out.writeFloat(3f);
         out.writeInt(0); out.writeInt(3); out.writeInt(10); out.writeBoolean(false); out.writeInt(30);
      }
      for (int i = 0; i < 13; i++) {
         out.writeInt(20); out.writeInt(100); out.writeInt(unnamed.Building.energyDeltas[i]); out.writeInt(20); out.writeInt(10);
      }
      for (int i = 0; i < 8; i++) {
         out.writeFloat(0.2f);
      }
      out.writeInt(x); out.writeInt(y); out.writeInt(25); out.writeInt(25);
      out.flush();
   }
}
