package ua.ho.dunerebirth.mainv2;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet once a JVM under headless MicroEmulator and drives its screens. */
final class Emulator {
   private static DuneRebirth midlet;

   /** The MIDlet, started (startApp run) under headless MicroEmulator; a server address, if given, is set first. */
   static synchronized DuneRebirth start(String server) throws Exception {
      if (midlet == null) {
         if (server != null) {
            System.setProperty("dunerebirth.server", server);
         }
         Thread host = new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
               DuneRebirth.class.getName()}));
         host.setDaemon(true);
         host.start();
         long end = System.currentTimeMillis() + 20000;
         while (!(MIDletBridge.getCurrentMIDlet() instanceof DuneRebirth && ((DuneRebirth)MIDletBridge.getCurrentMIDlet()).started)) {
            if (System.currentTimeMillis() > end) {
               throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
         }
         midlet = (DuneRebirth)MIDletBridge.getCurrentMIDlet();
      }
      return midlet;
   }

   static Displayable current() {
      return Display.getDisplay(midlet).getCurrent();
   }

   /** Waits until the current screen is of the given class, and returns it. */
   static <T> T waitFor(Class<T> screen) throws InterruptedException {
      long end = System.currentTimeMillis() + 15000;
      while (!screen.isInstance(current())) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("expected " + screen.getSimpleName() + " but the screen is " + current());
         }
         Thread.sleep(20);
      }
      return screen.cast(current());
   }

   /** Presses and releases a key on a screen, as the device does. */
   static void key(Displayable screen, int code) throws Exception {
      for (String event : new String[]{"keyPressed", "keyReleased"}) {
         Method handler = method(screen.getClass(), event);
         handler.setAccessible(true);
         handler.invoke(screen, code);
      }
      Thread.sleep(50);
   }

   private static Method method(Class<?> type, String name) throws NoSuchMethodException {
      for (Class<?> c = type; c != null; c = c.getSuperclass()) {
         try {
            return c.getDeclaredMethod(name, int.class);
         } catch (NoSuchMethodException e) {
            // declared higher up
         }
      }
      throw new NoSuchMethodException(name);
   }
}
