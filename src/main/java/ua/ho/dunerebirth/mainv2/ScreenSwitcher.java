/*
 * Thread that swaps the displayed screen: it calls onShow on the new screen if it is a MenuCanvas,
 * then onHide on the current screen if it is one, then makes the new screen current.
 */
package ua.ho.dunerebirth.mainv2;

import javax.microedition.lcdui.Displayable;

final class ScreenSwitcher extends Thread {
	private final Displayable target;
	private final DuneRebirth game;
	
	ScreenSwitcher(DuneRebirth game, Displayable display){
		this.game = game;
		this.target = display;
	}

	public final void run() {
		try{
			if(target instanceof MenuCanvas){
				MenuCanvas menu = (MenuCanvas)target;
				menu.onShow();
			}
			Displayable current = DuneRebirth.getDisplay(game).getCurrent();
			if(current instanceof MenuCanvas){
				MenuCanvas previous = (MenuCanvas)current;
				previous.onHide();				
			}
			DuneRebirth.getDisplay(game).setCurrent(target);
		}catch(Exception e){
			e.printStackTrace();
		}
	}



}
