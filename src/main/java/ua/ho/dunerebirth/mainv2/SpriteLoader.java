/*
 * Loads all game graphics into public static arrays in a single call to load(int[] houses) and
 * reports progress through progressListener. Progress is reported as fractions 0, 0.25, 0.4, 0.5
 * and 0.75, then "Ok" at 2.0. Per-player art (units, carryall, wreck images and flags) is loaded
 * once per entry in houses and passed through recolor, which swaps three exact palette colors for
 * that house's colors. Shared art (bases, prebuild frames, shells, explosions, crags, the worm and
 * the no-power icon) is loaded once. unload releases only part of the loaded set.
 */
package ua.ho.dunerebirth.mainv2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ValueListener;
import unnamed.Sprite;
import unnamed.SpriteSheet;

public final class SpriteLoader
{
  /**
   * Rows are indexed by house number, so house values must be 0..4. Row 0 of each table equals the
   * color recolor searches for, which matches recolor returning house 0 unchanged.
   */
  private static int[][] baseColors = { { 189, 0, 0 }, { 0, 189, 0 }, { 0, 74, 222 }, { 74, 0, 148 }, { 148, 74, 0 } };
  
  private static int[][] highlightColors = { { 255, 189, 0 }, { 255, 222, 0 }, { 0, 255, 255 }, { 148, 0, 222 }, 
    { 222, 148, 0 } };
  
  private static int[][] shadowColors = { { 32, 0, 0 }, { 32, 32, 0 }, { 0, 0, 32 }, { 32, 0, 32 }, { 32, 32, 0 } };
  
  /**
   * Indexed as [unit type][position in the houses array], not by house number. load fills rows
   * 0..13 of the 15 allocated rows.
   */
  public static SpriteSheet[][] unitSprites;
  
  /**
   * load leaves slot 1 null.
   */
  public static SpriteSheet[] baseSprites;
  
  public static SpriteSheet[] prebuildSprites;
  
  public static SpriteSheet[] flagSprites;
  
  public static SpriteSheet[] shellSprites;
  
  public static Sprite[] cragImages;
  
  public static Sprite[] explosionImages;
  
  public static Sprite[][] deadImages;
  
  public static Sprite noPowerIcon;
  
  public static Sprite wormImage;
  public static SpriteSheet[] carryallSprites;
  static
  {
    String[] soundFiles = { "atr_yes.amr", "atr_go.amr", "hark_yes.amr", "hark_go.amr", "sard_yes.amr" };
  }
  /**
   * Must be set before load is called, because load reports to it before allocating anything.
   */
  static ValueListener progressListener;
  
  /**
   * houses holds one house number (0..4) per player. Every per-player array is sized by
   * houses.length and filled in that same order.
   */
  public static void load(int[] houses)
  {
    try
    {
      // An OutOfMemoryError is reported as "OutOfMemory" at 0 and ends the load. Any other
      // exception, such as an IOException from a missing resource, only prints a trace. In both
      // cases the arrays are left partly filled and "Ok" is never reported.
      try
      {
        progressListener.onValue("Creating objects", 0.0F);
        carryallSprites = new SpriteSheet[houses.length];
        cragImages = new Sprite[4];
        unitSprites = new SpriteSheet[15][houses.length];
        baseSprites = new SpriteSheet[13];
        
        shellSprites = new SpriteSheet[9];
        flagSprites = new SpriteSheet[houses.length];
        
        prebuildSprites = new SpriteSheet[4];
        explosionImages = new Sprite[4];
        deadImages = new Sprite[2][houses.length];
        
        progressListener.onValue("Load images: units", 0.25F);
        // Each per-player image is decoded again for every player, because recolor builds a new
        // image from the pixels of the one it is given.
        for (int i = 0; i < houses.length; i++)
        {
          unitSprites[0][i] = new SpriteSheet(recolor(Image.createImage("/data/units/htank.png"), houses[i]), 24, 24);
          
          unitSprites[1][i] = new SpriteSheet(recolor(Image.createImage("/data/units/mcv.png"), houses[i]), 24, 24);
          
          unitSprites[2][i] = new SpriteSheet(recolor(Image.createImage("/data/units/harvester.png"), houses[i]), 39, 39);
          
          unitSprites[3][i] = new SpriteSheet(recolor(Image.createImage("/data/units/rtank.png"), houses[i]), 20, 20);
          unitSprites[4][i] = new SpriteSheet(recolor(Image.createImage("/data/units/quad.png"), houses[i]), 16, 16);
          unitSprites[5][i] = new SpriteSheet(recolor(Image.createImage("/data/units/trike.png"), houses[i]), 14, 15);
          unitSprites[6][i] = new SpriteSheet(recolor(Image.createImage("/data/units/stank.png"), houses[i]), 20, 20);
          unitSprites[7][i] = new SpriteSheet(recolor(Image.createImage("/data/units/devastator.png"), houses[i]), 24, 24);
          unitSprites[8][i] = new SpriteSheet(recolor(Image.createImage("/data/units/troopers.png"), houses[i]), 16, 16);
          
          unitSprites[9][i] = new SpriteSheet(recolor(Image.createImage("/data/units/trooper.png"), houses[i]), 8, 8);
          
          unitSprites[10][i] = new SpriteSheet(recolor(Image.createImage("/data/units/hrtank.png"), houses[i]), 24, 24);
          unitSprites[11][i] = new SpriteSheet(recolor(Image.createImage("/data/units/tank.png"), houses[i]), 22, 22);
          
          unitSprites[12][i] = new SpriteSheet(recolor(Image.createImage("/data/units/lars.png"), houses[i]), 20, 21);
          unitSprites[13][i] = new SpriteSheet(recolor(Image.createImage("/data/units/hquad.png"), houses[i]), 24, 24);
          
          carryallSprites[i] = new SpriteSheet(recolor(Image.createImage("/data/units/carryall.png"), houses[i]), 
            31, 32);
          
          deadImages[0][i] = recolor(Image.createImage("/data/effects/dead1.png"), houses[i]);
          
          deadImages[1][i] = recolor(Image.createImage("/data/effects/dead2.png"), houses[i]);
          
          flagSprites[i] = new SpriteSheet(recolor(Image.createImage("/data/bases/flag.png"), houses[i]), 14, 14);
          // Of all the sprite sheets loaded here, only the flags get a delay set.
          flagSprites[i].setDelay(15);
        }
        wormImage = new Sprite("/data/units/worm.png");
        
        progressListener.onValue("Load images: bases", 0.4F);
        baseSprites[0] = new SpriteSheet(new Sprite("/data/bases/base.png"), 48, 48);
        baseSprites[2] = new SpriteSheet(new Sprite("/data/bases/vetr.png"), 48, 48);
        baseSprites[3] = new SpriteSheet(new Sprite("/data/bases/elev.png"), 72, 48);
        baseSprites[4] = new SpriteSheet(new Sprite("/data/bases/heavyf.png"), 72, 48);
        baseSprites[5] = new SpriteSheet(new Sprite("/data/bases/silo.png"), 48, 48);
        baseSprites[6] = new SpriteSheet(new Sprite("/data/bases/avanpost.png"), 48, 48);
        baseSprites[7] = new SpriteSheet(new Sprite("/data/bases/rturret.png"), 24, 24);
        baseSprites[8] = new SpriteSheet(new Sprite("/data/bases/wall.png"), 24, 24);
        baseSprites[9] = new SpriteSheet(new Sprite("/data/bases/palace.png"), 72, 72);
        baseSprites[10] = new SpriteSheet(new Sprite("/data/bases/air.png"), 48, 48);
        baseSprites[11] = new SpriteSheet(new Sprite("/data/bases/bar.png"), 48, 48);
        baseSprites[12] = new SpriteSheet(new Sprite("/data/bases/repair.png"), 72, 48);
        
        prebuildSprites[0] = new SpriteSheet(new Sprite("/data/bases/prebuild2x2.png"), 48, 48);
        prebuildSprites[1] = new SpriteSheet(new Sprite("/data/bases/prebuild3x2.png"), 72, 48);
        prebuildSprites[2] = new SpriteSheet(new Sprite("/data/bases/prebuild1x1.png"), 24, 24);
        prebuildSprites[3] = new SpriteSheet(new Sprite("/data/bases/prebuild3x3.png"), 72, 72);
        
        progressListener.onValue("Load images: effects", 0.5F);
        shellSprites[0] = new SpriteSheet(new Sprite("/data/effects/shell_0.png"), 16, 16);
        shellSprites[1] = new SpriteSheet(new Sprite("/data/effects/shell_1.png"), 4, 4);
        shellSprites[2] = new SpriteSheet(new Sprite("/data/effects/shell_2.png"), 8, 8);
        // Slot numbers do not follow the file numbers: slot 3 uses shell_5, slot 6 uses shell_3,
        // and slots 5 and 8 each load their own copy of shell_6.
        shellSprites[3] = new SpriteSheet(new Sprite("/data/effects/shell_5.png"), 16, 16);
        shellSprites[4] = new SpriteSheet(new Sprite("/data/effects/shell_4.png"), 8, 8);
        shellSprites[5] = new SpriteSheet(new Sprite("/data/effects/shell_6.png"), 24, 24);
        shellSprites[6] = new SpriteSheet(new Sprite("/data/effects/shell_3.png"), 6, 7);
        shellSprites[7] = new SpriteSheet(new Sprite("/data/effects/shell_7.png"), 16, 16);
        shellSprites[8] = new SpriteSheet(new Sprite("/data/effects/shell_6.png"), 24, 24);
        
        explosionImages[0] = new Sprite("/data/effects/expl_0.png");
        explosionImages[1] = new Sprite("/data/effects/expl_1.png");
        explosionImages[2] = new Sprite("/data/effects/expl_2.png");
        explosionImages[3] = new Sprite("/data/effects/expl_3.png");
        
        progressListener.onValue("Load images: effects", 0.75F);
        cragImages[0] = new Sprite("/data/effects/crags0.png");
        cragImages[1] = new Sprite("/data/effects/crags1.png");
        cragImages[2] = new Sprite("/data/effects/crags2.png");
        cragImages[3] = new Sprite("/data/effects/crags3.png");
        noPowerIcon = new Sprite("/data/icons/icon_nopower.png");
        
        // The final call passes 2.0, which is larger than every earlier fraction.
        progressListener.onValue("Ok", 2.0F);
      }
      catch (OutOfMemoryError e)
      {
        progressListener.onValue("OutOfMemory", 0.0F);
        return;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Clears only these five arrays. Carryall, crag, explosion, wreck, worm and no-power images stay
   * referenced until load replaces them.
   */
  public static void unload()
  {
    prebuildSprites = null;
    flagSprites = null;
    shellSprites = null;
    unitSprites = null;
    baseSprites = null;
  }
  
  // Replaces the default house palette (red tones) with the colors of the given house
  private static Sprite recolor(Image img, int house)
  {
    // House 0 already uses the source palette, so the image is wrapped without touching any
    // pixels.
    if (house == 0) {
      return new Sprite(img);
    }
    // A 1x1 scratch Graphics is used only to split each ARGB value into components. setColor(int)
    // ignores the alpha byte, so pixels are matched by RGB alone and every replaced pixel becomes
    // fully opaque.
    Graphics g = Image.createImage(1, 1).getGraphics();
    int[] clr = new int[img.getWidth() * img.getHeight()];
    img.getRGB(clr, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
    for (int i = 0; i < clr.length; i++)
    {
      g.setColor(clr[i]);
      int r = g.getRedComponent();
      int gr = g.getGreenComponent();
      int b = g.getBlueComponent();
      // All three tests use the components read before any replacement, so a pixel changed here
      // cannot match a later test. Example: for house 2, 0xFFBD0000 (189,0,0) becomes 0xFF004ADE
      // (0,74,222).
      if ((r == 189) && (gr == 0) && (b == 0))
      {
        int[] p = baseColors[house];
        clr[i] = (0xFF000000 | p[0] << 16 | p[1] << 8 | p[2]);
      }
      if ((r == 255) && (gr == 189) && (b == 0))
      {
        int[] p = highlightColors[house];
        clr[i] = (0xFF000000 | p[0] << 16 | p[1] << 8 | p[2]);
      }
      if ((r == 32) && (gr == 0) && (b == 0))
      {
        int[] p = shadowColors[house];
        clr[i] = (0xFF000000 | p[0] << 16 | p[1] << 8 | p[2]);
      }
    }
    // Passing true keeps each pixel's alpha, so transparent areas of the source stay transparent.
    Image b = Image.createRGBImage(clr, img.getWidth(), img.getHeight(), true);
    
    return new Sprite(b);
  }
    
}
