package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Drawable {
	/**
	 * Subclasses draw a region of a frame using the given palette.
	 */
	public abstract void paint(Graphics g, Palette pal, int srcX, int srcY, int x, int y, int w, int h, int order);

	public abstract int getFrameWidth();

	public abstract int getFrameHeight();
}
