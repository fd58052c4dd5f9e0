/*
 * Checks how the chat screen wraps incoming lines, by reading its systemMessages vector, and then
 * checks that a chat send over a closed connection returns to the chat and does not block later
 * sends. The two methods run in name order and share the static server, so b_ uses the session a_
 * opened and starts from the chat screen a_ left.
 */
package ua.ho.dunerebirth.mainv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatScreenTest {
   private static ServerSide server;

   @Test
   public void a_aLongLineWrapsAndEveryPartKeepsTheColourPrefix() throws Exception {
      server = new ServerSide();
      String text = "the spice must flow and the worms must be fed before the harvest season on the deep desert ends";
      // A code 8 message with a sender that has a leading colour digit, then the text; the checks
      // below expect the digit to prefix every shown line and the rest to read as "bob: " plus the
      // text.
      server.out.writeInt(8);
      server.out.writeUTF("3bob");
      server.out.writeUTF(text);
      server.out.flush();
      MainMenuCanvas list = Emulator.waitFor(MainMenuCanvas.class);
      // Key -7 on the game list brings up the chat screen.
      Emulator.key(list, -7);
      ChatCanvas chat = Emulator.waitFor(ChatCanvas.class);
      // Read by reflection; the Vector is the live list, so the second half can watch it grow.
      Field field = ChatCanvas.class.getDeclaredField("systemMessages");
      field.setAccessible(true);
      Vector lines = (Vector)field.get(chat);
      assertTrue(lines.size() > 1);
      StringBuffer joined = new StringBuffer();
      for (int i = 0; i < lines.size(); i++) {
         String line = (String)lines.elementAt(i);
         // Each wrapped part keeps the colour digit. Dropping it and joining the parts with single
         // spaces must give back the whole line, which holds only if the wrapper breaks at spaces
         // and loses no words.
         assertTrue(line, line.startsWith("3"));
         joined.append(i == 0 ? "" : " ").append(line.substring(1));
      }
      assertEquals("bob: " + text, joined.toString());
      // a first word wider than the screen is cut into parts, none lost
      int first = lines.size();
      String word = "harvesters-harvesters-harvesters-harvesters-harvesters-harvesters";
      server.out.writeInt(8);
      server.out.writeUTF("3" + word);
      server.out.writeUTF("hi");
      server.out.flush();
      // Polls up to 100 times at 50 ms, about 5 s, until lines beyond the first count appear.
      for (int i = 0; i < 100 && lines.size() == first; i++) {
         Thread.sleep(50);
      }
      StringBuffer parts = new StringBuffer();
      for (int i = first; i < lines.size(); i++) {
         String line = (String)lines.elementAt(i);
         assertTrue(line, line.length() > 1 && line.startsWith("3"));
         // Joined with no separator, so every character of the long word, the colon and the text
         // must be found in some part, in order.
         parts.append(line.substring(1));
      }
      assertEquals(word + ": hi", parts.toString());
   }

   /**
    * A send that hangs in either createGame call fails the test at 30 s.
    */
   @Test(timeout = 30000)
   public void b_aSendThatFailsGoesBackToTheChatAndHoldsUpNoLaterSend() throws Exception {
      // The connection field is reached by reflection so its socket can be closed under the
      // running MIDlet.
      Field connection = DuneRebirth.class.getDeclaredField("connection");
      connection.setAccessible(true);
      ((ServerConnection)connection.get(server.midlet)).socket.close(); // the link is lost
      server.midlet.editMessage();
      Emulator.waitFor(TextBox.class);
      server.midlet.chatMessage.setString("hi");
      // Sends the typed line over the closed socket. The test only requires that the chat screen
      // comes back.
      server.midlet.commandAction(server.midlet.send, server.midlet.chatMessage);
      Emulator.waitFor(ChatCanvas.class);
      server.midlet.createGame(9, 2); // fails as well
      // This second call must return as well, so a failed send may not block the next one.
      server.midlet.createGame(9, 2);
   }
}
