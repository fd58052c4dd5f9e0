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
   final DataInputStream in;
   final DataOutputStream out;

   /** Starts the MIDlet against a loopback port and logs in from the main menu; the game list is then shown. */
   ServerSide() throws Exception {
      ServerSocket port = new ServerSocket(0);
      midlet = Emulator.start("127.0.0.1:" + port.getLocalPort());
      MainMenuScreen menu = Emulator.waitFor(MainMenuScreen.class);
      Emulator.key(menu, menu.getKeyCode(Canvas.FIRE));
      Socket socket = port.accept();
      in = new DataInputStream(socket.getInputStream());
      out = new DataOutputStream(socket.getOutputStream());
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
}
