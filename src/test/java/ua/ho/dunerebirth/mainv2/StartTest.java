/*
 * Starts the MIDlet against a loopback port where nothing listens. The tests check that the main
 * menu appears, and that picking the second menu entry shows a message canvas that reaches the
 * expected text and stays the current screen. JUnit runs the tests in name order.
 */
package ua.ho.dunerebirth.mainv2;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The MIDlet pointed at a loopback port where no server listens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
   /**
    * Binding port 0 lets the system pick a free port, and the try block closes it before the
    * address is returned.
    */
   private static String nowhere() throws Exception {
      try (ServerSocket socket = new ServerSocket(0)) {
         return "127.0.0.1:" + socket.getLocalPort();
      }
   }

   @Test
   public void a_theMainMenuBecomesTheCurrentScreen() throws Exception {
      Emulator.start(nowhere());
      Emulator.waitFor(MainMenuScreen.class);
   }

   @Test
   public void b_registrationWithNoServerSaysSoInsteadOfShowingTheForm() throws Exception {
      Emulator.start(nowhere());
      MainMenuScreen menu = Emulator.waitFor(MainMenuScreen.class);
      Emulator.key(menu, menu.getKeyCode(Canvas.DOWN));
      Emulator.key(menu, menu.getKeyCode(Canvas.FIRE));
      MessageCanvas message = Emulator.waitFor(MessageCanvas.class);
      // The text changes once the connect attempt fails, so this polls up to 100 times at 50 ms,
      // about 5 s.
      for (int i = 0; i < 100 && !"Невозможно подключиться..".equals(message.text); i++) {
         Thread.sleep(50);
      }
      assertEquals("Невозможно подключиться..", message.text);
      // The half-second pause checks that no later screen replaces the message.
      Thread.sleep(500);
      assertEquals(message, Emulator.current());
   }
}
