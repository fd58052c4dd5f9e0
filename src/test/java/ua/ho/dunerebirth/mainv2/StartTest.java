package ua.ho.dunerebirth.mainv2;

import org.junit.Test;

public class StartTest {
   @Test
   public void theMainMenuBecomesTheCurrentScreen() throws Exception {
      Emulator.start(null);
      Emulator.waitFor(MainMenuScreen.class);
   }
}
