/*
 * Abstract image that draws a transformed sub-rectangle through a palette and reports its width
 * and height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Drawable {
	public abstract void drawPart(Graphics g, Palette pal, int x, int y, int srcX, int srcY, int w, int h, int transform);

	public abstract int getWidth();

	public abstract int getHeight();
}
