/*
 * Shows a multiplayer lobby: a header taken from game.names, one row per player with a house icon,
 * the name and an "x" when ready, plus key labels along the bottom. setPlayers swaps in the roster
 * under a lock that paint also holds, so a paint never mixes old and new arrays. onShow loads the
 * five house icons and onHide drops them. paint draws nothing until the icons exist. Keys '1' to
 * '5' pick a house, key code -7 sends ready once, -6 leaves the room, and game action 12 opens
 * chat.
 */
package ua.ho.dunerebirth.mainv2;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.Sprite;

public final class LobbyScreen
  extends MenuCanvas
{
  private Object lock = new Object();
  private DuneRebirth game;
  private String waitingText = "\u0416\u0434\u0451\u043c \u0438\u0433\u0440\u043e\u043a\u043e\u0432";
  private String readyText = "\u0413\u043e\u0442\u043e\u0432";
  private String chatText = "#:\u0427\u0430\u0442";
  private String exitText = "\u0412\u044b\u0439\u0442\u0438";
  
  private String[] houseNames = { "hark", "ord", "atr", "sard", "merc" };
  private String[] playerNames;
  private int[] iconIndexes;
  private int selected;
  private Sprite[] iconImages;
  private boolean[] readyFlags;
  public boolean readySent;
  private Font font;
  public int selectedSlot;
  
  public LobbyScreen(DuneRebirth game)
  {
    this.font = game.font;
    this.game = game;
  }
  
  protected final void paint(Graphics g)
  {
    synchronized (this.lock)
    {
      // The length test reduces to readyFlags.length == playerNames.length. With 4 names and 4
      // flags the screen paints; any mismatch leaves the previous screen contents in place.
      if ((this.iconImages != null) && (this.iconIndexes.length - 
        this.playerNames.length + this.readyFlags.length == this.iconIndexes.length))
      {
        g.setFont(this.font);
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        g.setColor(255, 128, 0);
        // After the right-hand key sets readySent, the ready label becomes the waiting label and the
        // exit label is hidden.
        if (this.readySent) {
          g.drawString(this.waitingText, getWidth() - g.getFont().stringWidth(this.waitingText), 
            getHeight() - g.getFont().getHeight() - 2, 0);
        } else {
          g.drawString(this.readyText, getWidth() - g.getFont().stringWidth(this.readyText), 
            getHeight() - g.getFont().getHeight() - 2, 0);
        }
        g.drawString(this.chatText, getWidth() - g.getFont().stringWidth(this.chatText), 
          getHeight() - (g.getFont().getHeight() << 1) - 3, 0);
        if (!this.readySent) {
          g.drawString(this.exitText, 0, getHeight() - g.getFont().getHeight() - 2, 0);
        }
        g.drawString(this.game.names[this.selected], 
          getWidth() / 2 - g.getFont().stringWidth(this.game.names[this.selected]) / 2, 2, 0);
        // The loop stops at the first null name, so the roster arrays may be padded with nulls.
        // Rows are 24 px apart starting at y=20, so the third player (i=2) is drawn at y=68.
        for (int i = 0; (i < this.playerNames.length) && (this.playerNames[i] != null); i++)
        {
          try
          {
            // If the icon draw throws, for example because the index is outside 0..4 or that icon
            // failed to load, the row's name is skipped and "S" plus the index is printed; the
            // ready mark is still drawn.
            this.iconImages[this.iconIndexes[i]].draw(g, 0, 20 + i * 24, 0);
            g.drawString(this.playerNames[i], 37, 20 + i * 24, 0);
          }
          catch (Exception e)
          {
            System.out.println("S" + this.iconIndexes[i]);
          }
          if (this.readyFlags[i]) {
            g.drawString("x", getWidth() - 14, 20 + i * 24, 0);
          }
        }
      }
    }
  }
  
  /**
   * The arrays are stored as given, not copied, and no repaint is requested here.
   */
  public final void setPlayers(String[] names, int[] icons, int selected, boolean[] ready, String username)
  {
    synchronized (this.lock)
    {
      this.readyFlags = ready;
      this.playerNames = names;
      for (int i = 0; (i < names.length) && (!username.equals(names[i])); i++) {}
      this.iconIndexes = icons;
      
      this.selected = selected;
    }
  }
  
  public final void keyPressed(int code)
  {
    switch (code)
    {
    case -6: 
      this.game.leaveRoom();
      break;
    case 49: 
    case 50: 
    case 51: 
    case 52: 
    case 53: 
      if (!this.readySent)
      {
        // Subtracting 49 ('1') maps keys '1'..'5' to slots 0..4, which is the same order as
        // houseNames. Changing the house is ignored once ready has been sent.
        this.selectedSlot = (code - 49);
        this.game.selectHouse(code - 49);
      }
      break;
    case -7: 
      if (!this.readySent)
      {
        // The flag is set before sendReady so that repeated presses do nothing; nothing in this
        // class clears it again.
        this.readySent = true;
        this.game.sendReady();
        repaint();
      }
      break;
    }
    // This second switch runs for every key, so a code handled above that also maps to game action
    // 12 (Canvas.GAME_D) opens chat as well.
    switch (getGameAction(code))
    {
    case 12: 
      this.game.showChat(this);
    }
  }
  
  public final void onShow()
  {
    this.iconImages = new Sprite[5];
    for (int i = 0; i < this.iconImages.length; i++) {
      try
      {
        // An icon that fails to load stays null and only a stack trace is printed; paint then
        // catches the resulting error for that row.
        this.iconImages[i] = new Sprite("/data/interface/" + this.houseNames[i] + ".png");
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    repaint();
  }
  
  public final void onHide()
  {
    this.iconImages = null;
  }
}
