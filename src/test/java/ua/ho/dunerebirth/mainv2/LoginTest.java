/*
 * Checks that logging in with a wrong password leads to a message screen showing the expected
 * text. A raw socket first registers ann with a GameServer on a free port, then the MIDlet is
 * started against that address and tries ann's name with another password.
 */
package ua.ho.dunerebirth.mainv2;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import standin.GameServer;

public class LoginTest {
   @Test
   public void aWrongPasswordShowsTheMessage() throws Exception {
      GameServer server = GameServer.start(0);
      try {
         Socket socket = new Socket("127.0.0.1", server.getPort());
         DataOutputStream out = new DataOutputStream(socket.getOutputStream());
         // Code 1 and 24, then name and password. The 1000 reply has to arrive before the MIDlet
         // is started.
         out.writeInt(1);
         out.writeInt(24);
         out.writeUTF("ann");
         out.writeUTF("pw");
         out.flush();
         assertEquals(1000, new DataInputStream(socket.getInputStream()).readInt());
         // Emulator.start starts the MIDlet only once per JVM, so the address takes effect only if
         // no earlier test started it.
         DuneRebirth midlet = Emulator.start("127.0.0.1:" + server.getPort());
         MainMenuScreen menu = Emulator.waitFor(MainMenuScreen.class);
         Emulator.key(menu, menu.getKeyCode(Canvas.FIRE));
         midlet.login.setString("ann");
         midlet.password.setString("wrong");
         midlet.commandAction(midlet.log, midlet.form);
         MessageCanvas message = Emulator.waitFor(MessageCanvas.class);
         // The message screen can be current before its text is set, so the text is polled for up
         // to 5 s.
         for (int i = 0; i < 100 && !"Нет такого ника".equals(message.text); i++) {
            Thread.sleep(50);
         }
         assertEquals("Нет такого ника", message.text);
      } finally {
         server.stop();
      }
   }
}
