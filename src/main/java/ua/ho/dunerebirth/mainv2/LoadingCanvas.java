/*
 * Full-screen loading display: onValue stores a status text and a progress fraction and repaints,
 * and paint draws the centred status, the used heap bytes and a green bar whose width is progress
 * times the screen width, so 1.0 fills it.
 */
package ua.ho.dunerebirth.mainv2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.ValueListener;

public final class LoadingCanvas extends Canvas implements ValueListener {
	private String status = "Prepare...";
	private float progress;
	
	public LoadingCanvas(DuneRebirth game) {
		setFullScreenMode(true);
		this.repaint();
	}
	
	protected final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x00ff00);
		g.drawString(status, getWidth()/2 - g.getFont().stringWidth(status)/2, getHeight() - 40, 0);
		g.drawString("Used Memory:"+(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()), 0, 0, 0);
		g.fillRect(0, getHeight()-8, (int)(getWidth()*progress), 8);
		
	}
	
	public final void onValue(String status, float progress) {
		try {
			this.status = status;
			this.progress = progress;
			// Each update blocks the calling thread for 10 ms before the repaint is requested.
			Thread.sleep(10);
			this.repaint();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
