/*
 * Draws the four-item start menu, moves a highlight with up and down keys, and hands the chosen
 * item to the game object on fire. A background thread started in onShow repaints continuously,
 * and onHide stops it and drops the highlight sprites. Until game.started is true, only a loading
 * label is drawn and keys are ignored. Item rows sit 20 px apart, counted up from the bottom edge.
 * The highlight is made of a cap sprite, repeated middle tiles, and the same cap drawn with
 * transform 2 at the right end.
 */
package ua.ho.dunerebirth.mainv2;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen extends MenuCanvas implements Runnable {
   private boolean running;
   private unnamed.Sprite beginImage;
   private unnamed.Sprite middleImage;
   private DuneRebirth game;
   private String[] menuItems;
   private String loadingLabel = "Загрузка";
   private int selectedIndex;
   /**
    * The constructor creates this thread but never starts it; onShow replaces it with a started
    * one. run exits as soon as this field points to a different thread.
    */
   private Thread thread;

   public MainMenuScreen(DuneRebirth game) {
      this.menuItems = new String[]{"Вход", "Регистрация", "Авторы", "Выход"};
      this.selectedIndex = 0;

      try {
         this.setFullScreenMode(true);
         this.game = game;
         this.thread = new Thread(this);
         this.running = true;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   protected final void paint(Graphics graphics) {
      try {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         graphics.setColor(255, 128, 0);
         int tileCount;
         if (this.game.started) {
            // Both sprites are null before onShow and after onHide. In that case neither the
            // highlight nor any item text is drawn.
            if (this.beginImage != null && this.middleImage != null) {
               // Uses integer division, so text 50 px wide with 8 px tiles gives 6 tiles (48 px),
               // and the highlight can be a little narrower than the text.
               tileCount = graphics.getFont().stringWidth(this.menuItems[this.selectedIndex]) / this.middleImage.getWidth();
               // The left cap sits 9 px left of the tile run, at the selected row's y of height -
               // 20 * (items - index). For index 0 of 4 that is height - 80.
               this.beginImage.draw(graphics, this.getWidth() / 2 - tileCount * this.middleImage.getWidth() / 2 - 9, this.getHeight() - 20 * (this.menuItems.length - this.selectedIndex), 0);

               int i;
               for(i = 0; i < tileCount; ++i) {
                  this.middleImage.draw(graphics, this.getWidth() / 2 - tileCount * this.middleImage.getWidth() / 2 + i * this.middleImage.getWidth(), this.getHeight() - 20 * (this.menuItems.length - this.selectedIndex), 0);
               }

               // right end of the highlight
               unnamed.Sprite end = this.beginImage;
               // This x is just past the last middle tile, where the right cap starts.
               i = this.getWidth() / 2 - tileCount * this.middleImage.getWidth() / 2 + tileCount * this.middleImage.getWidth();
               int endY = this.getHeight() - 20 * (this.menuItems.length - this.selectedIndex);
               int transform = 2;
               int y = endY;
               int x = i;
               unnamed.Sprite sprite = end;
               sprite.drawPart(graphics, null, x, y, 0, 0, sprite.getWidth(), sprite.getHeight(), 2);

               for(i = 0; i < this.menuItems.length; ++i) {
                  if (this.selectedIndex == i) {
                     // The selected item is drawn in black over the highlight; the other items
                     // stay in the menu orange.
                     graphics.setColor(0);
                  } else {
                     graphics.setColor(255, 128, 0);
                  }

                  graphics.drawString(this.menuItems[i], this.getWidth() / 2 - graphics.getFont().stringWidth(this.menuItems[i]) / 2, this.getHeight() - 20 * (this.menuItems.length - i), 0);
               }
            }

            graphics.setColor(128, 128, 128);
         } else {
            graphics.setColor(255, 128, 0);
            graphics.drawString(this.loadingLabel, this.getWidth() / 2 - graphics.getFont().stringWidth(this.loadingLabel) / 2, this.getHeight() - graphics.getFont().getHeight(), 0);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void keyPressed(int key) {
      if (!this.isShown()) {
         return;
      }

      if (!this.game.started) {
         return;
      }

      // Game actions 1, 6 and 8 are Canvas.UP, DOWN and FIRE. The index clamps at the first and
      // last item rather than wrapping.
      switch(this.getGameAction(key)) {
      case 1:
         --this.selectedIndex;
         if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
         }
         break;
      case 6:
         ++this.selectedIndex;
         if (this.selectedIndex == this.menuItems.length) {
            this.selectedIndex = this.menuItems.length - 1;
         }
         break;
      case 8:
         switch(this.selectedIndex) {
         case 0:
            this.game.showLogin();
            break;
         case 1:
            this.game.showRegister();
            break;
         case 2:
            this.game.avtor();
            break;
         case 3:
            this.game.exit();
            break;
         default:
            break;
         }
      }

   }

   /**
    * Repaints roughly every millisecond until onHide clears running, or a later onShow starts
    * another thread.
    */
   public final void run() {
      while(this.running && this.thread == Thread.currentThread()) {
         this.repaint();

         try {
            Thread.sleep(1L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * The sprites load before the thread starts. If either load throws, no thread is started and
    * paint keeps skipping the menu.
    */
   public final void onShow() {
      try {
         this.beginImage = new unnamed.Sprite("/data/interface/begin.png");
         this.middleImage = new unnamed.Sprite("/data/interface/middle.png");
         this.running = true;
         this.thread = new Thread(this);
         this.thread.start();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Clearing running ends the current run loop after its sleep. Nulling the sprites makes paint
    * skip the menu until the next onShow.
    */
   public final void onHide() {
      this.running = false;
      this.beginImage = null;
      this.middleImage = null;
      System.gc();
   }
}
