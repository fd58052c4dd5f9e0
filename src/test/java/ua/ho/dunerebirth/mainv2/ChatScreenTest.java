package ua.ho.dunerebirth.mainv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

public class ChatScreenTest {
   @Test
   public void aLongLineWrapsAndEveryPartKeepsTheColourPrefix() throws Exception {
      ServerSide server = new ServerSide();
      String text = "the spice must flow and the worms must be fed before the harvest season on the deep desert ends";
      server.out.writeInt(8);
      server.out.writeUTF("3bob");
      server.out.writeUTF(text);
      server.out.flush();
      MainMenuCanvas list = Emulator.waitFor(MainMenuCanvas.class);
      Emulator.key(list, -7);
      ChatCanvas chat = Emulator.waitFor(ChatCanvas.class);
      Field field = ChatCanvas.class.getDeclaredField("systemMessages");
      field.setAccessible(true);
      Vector lines = (Vector)field.get(chat);
      assertTrue(lines.size() > 1);
      StringBuffer joined = new StringBuffer();
      for (int i = 0; i < lines.size(); i++) {
         String line = (String)lines.elementAt(i);
         assertTrue(line, line.startsWith("3"));
         joined.append(i == 0 ? "" : " ").append(line.substring(1));
      }
      assertEquals("bob: " + text, joined.toString());
   }
}
