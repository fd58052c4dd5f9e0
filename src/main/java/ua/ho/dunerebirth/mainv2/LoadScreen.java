/*
 * Paints a full-screen black page with orange text, then hands control back to the game list when
 * key code -6 is pressed. While showLoading is true it shows only the centered loading label.
 * Otherwise it shows the three caller-set strings: topText at the top, upperText just above the
 * middle and centerText at the middle. The back label is always drawn in the bottom-left corner.
 */
package ua.ho.dunerebirth.mainv2;

import javax.microedition.lcdui.Graphics;

public final class LoadScreen
  extends MenuCanvas
{
  private final DuneRebirth game;
  private String loadingText = "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435 \u0434\u0430\u043d\u043d\u044b\u0445";
  private String backText = "\u041d\u0430\u0437\u0430\u0434";
  
  public String topText;
  
  public String centerText;
  
  public String upperText;
  boolean showLoading = true;
  
  public LoadScreen(DuneRebirth game)
  {
    this.game = game;
  }
  
  public final void onShow() {}
  
  public final void onHide() {}
  
  protected final void paint(Graphics g)
  {
    g.setFont(this.game.font);
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    
    g.setColor(255, 128, 0);
    // With showLoading false, callers must set topText, upperText and centerText first, because
    // each one is measured with stringWidth before it is drawn.
    if (this.showLoading)
    {
      g.drawString(this.loadingText, getWidth() / 2 - g.getFont().stringWidth(this.loadingText) / 2, 
        getHeight() / 2 + 3, 0);
    }
    else
    {
      g.drawString(this.topText, getWidth() / 2 - g.getFont().stringWidth(this.topText) / 2, 0, 0);
      // Placing upperText one font height above the midline makes it end just above centerText,
      // which starts three pixels below the midline.
      g.drawString(this.upperText, getWidth() / 2 - g.getFont().stringWidth(this.upperText) / 2, 
        getHeight() / 2 - g.getFont().getHeight(), 0);
      g.drawString(this.centerText, getWidth() / 2 - g.getFont().stringWidth(this.centerText) / 2, 
        getHeight() / 2 + 3, 0);
    }
    g.drawString(this.backText, 0, getHeight() - g.getFont().getHeight(), 0);
  }
  
  public final void keyPressed(int code)
  {
    if (code == -6) {
      this.game.gameList();
    }
  }
}
