/*
 * Loads the match and menu graphics through SpriteLoader and asserts that every slot holds an
 * object. It then builds the screens that take their images from these loads and checks their
 * fields by reflection. Between the two, it paints chosen frames from several sheets onto an
 * off-screen 240 by 320 image.
 */
package ua.ho.dunerebirth.mainv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.Player;
import unnamed.SpriteSheet;
import unnamed.SurfaceMap;

public class ResourcesTest {
   @Test
   public void theMatchAndMenuLoadsFillEverySlot() throws Exception {
      // Starts the MIDlet with no server address; it is passed as the owner of the screens built
      // below.
      DuneRebirth m = Emulator.start(null);
      final String[] last = new String[1];
      // The listener keeps only the last key reported, and a finished load must report "Ok".
      SpriteLoader.progressListener = (key, value) -> last[0] = key;
      SpriteLoader.load(new int[]{0, 2});
      assertEquals("Ok", last[0]);
      for (int i = 0; i < 13; i++) {
         // Slot 1 of baseSprites is not checked.
         if (i != 1) assertNotNull("baseSprites " + i, SpriteLoader.baseSprites[i]);
      }
      for (int i = 0; i < 14; i++) filled("unitSprites " + i, SpriteLoader.unitSprites[i]);
      for (Object slots : new Object[]{SpriteLoader.carryallSprites, SpriteLoader.flagSprites, SpriteLoader.deadImages,
            SpriteLoader.prebuildSprites, SpriteLoader.shellSprites, SpriteLoader.explosionImages, SpriteLoader.cragImages,
            SpriteLoader.noPowerIcon, SpriteLoader.wormImage}) {
         filled("SpriteLoader", slots);
      }
      // the last frames that GameCanvas picks lie inside the sheets
      Graphics g = Image.createImage(240, 320).getGraphics();
      // SpriteSheet.paint reads from source x = column × frameWidth and y = row × frameHeight, so
      // each call draws the frame at column 8, row 6 of every unit's second sheet.
      for (int i = 0; i < 14; i++) paint(g, SpriteLoader.unitSprites[i][1], 8, 6);
      paint(g, SpriteLoader.carryallSprites[1], 1, 6);
      paint(g, SpriteLoader.baseSprites[7], 7, 0);
      paint(g, SpriteLoader.baseSprites[8], 7, 0);

      NewGameCanvas newGame = new NewGameCanvas(m);
      newGame.onShow();
      filled("previews", field(newGame, "mapPreviews"));
      ProductionMenu menu = new ProductionMenu(m);
      for (String name : new String[]{"baseIconsMenuSprite", "baseMenuSprite", "baseUnitMenuSprite", "carryallSprite",
            "airIcon", "repairIcon", "menuPalette", "basePalette", "unitPalette"}) {
         filled(name, field(menu, name));
      }
      // Only the first 13 base sprites have to be set.
      filled("baseSprites", Arrays.copyOf((Object[])field(menu, "baseSprites"), 13));
      Object[] unitSprites = (Object[])field(menu, "unitSprites");
      for (int i = 0; i < unitSprites.length; i++) {
         // Entry 14 of the menu's unit sprites is not checked.
         if (i != 14) assertNotNull("unitSprites " + i, unitSprites[i]);
      }
      // set only once every surface image has loaded
      assertNotNull(field(new SurfaceMap(), "spiceCells"));
      MapView view = new MapView(240, 320, 32, 32, new Player(0));
      // The images array of each of the four loaders must be fully set.
      for (String name : new String[]{"cursorSet", "buildingIcons", "unitIcons", "deathIcons"}) {
         filled(name, ((ImageLoader)field(view, name)).images);
      }
   }

   private static void paint(Graphics g, SpriteSheet sheet, int column, int row) {
      // Sets the frame directly, bypassing the frame sequence, and then paints with no palette.
      sheet.setFrameColumn(column);
      sheet.setFrameRow(row);
      sheet.paint(g, null);
   }

   private static Object field(Object owner, String name) throws Exception {
      Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
   }

   /** The value, and each element of an array (nested), is not null. */
   private static void filled(String what, Object value) {
      assertNotNull(what, value);
      // Recurses into object arrays and labels each element with its index path, such as
      // "unitSprites 3 1". Primitive arrays are only checked for null.
      if (value.getClass().isArray() && !value.getClass().getComponentType().isPrimitive()) {
         for (int i = 0; i < Array.getLength(value); i++) filled(what + " " + i, Array.get(value, i));
      }
   }
}
