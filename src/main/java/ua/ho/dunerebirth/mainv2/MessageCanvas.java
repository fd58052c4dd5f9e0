/*
 * Full-screen canvas that shows the public text field in red, centred at the top over black, and
 * repaints each time it is shown.
 */
package ua.ho.dunerebirth.mainv2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MessageCanvas extends Canvas {
	public String text;
	
	public MessageCanvas() {
		setFullScreenMode(true);
	}
	
	protected final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xff0000);
		// text must be set before the canvas is shown, because a null string makes these calls
		// throw.
		g.drawString(text, getWidth()/2 - g.getFont().stringWidth(text)/2, 0, 0);
		
		final float maxValue = 0.0F;
		g.fillRect(0, 0, (int)(getWidth()/100.0F*maxValue), 16);
	}
	
	public final void showNotify(){
		this.repaint();
	}
}
