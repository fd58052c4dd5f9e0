/*
 * Screen for choosing a map and a player count before a game starts. onShow reads every map file
 * listed in game.maps into a small preview sprite, and onHide drops those previews again. paint
 * draws the current map's name, preview, player count and create label. keyPressed moves focus
 * between the map row and the player-count row, changes the focused value with left and right, and
 * soft key -7 starts the game with the current choices.
 */
package ua.ho.dunerebirth.mainv2;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.Palette;
import unnamed.PixelSprite;

public final class NewGameCanvas extends MenuCanvas {
	/**
	 * Kept between 2 and game.players[mapIndex], and reset to 2 on any key handled while the map
	 * row has focus.
	 */
	private int playerCount = 2;
	private int mapIndex = 0;
	private DuneRebirth game;
	private Font font;
	private Palette palette;
	
	private String createLabel = "Создать";
	private PixelSprite[] mapPreviews;
	/**
	 * 0 means the map preview has focus and 1 means the player-count line does; UP and DOWN set it
	 * directly instead of stepping.
	 */
	private int focus;
	
	public NewGameCanvas(DuneRebirth dune) {
		this.font = dune.font;
		this.game = dune;
		palette = new Palette(GameCanvas.palette);
	}
	
	protected final void paint(Graphics g) {
		g.setFont(font);
		
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		g.setColor(255, 128, 0);
		if(focus == 0){
			g.drawRect(getWidth()/2 - 32 - 1, g.getFont().getHeight() + 6, 32 * 2 + 1, 32*2 + 1);
		}else{
			g.drawRect(0, getHeight()/2 - 2, g.getFont().stringWidth("Кол-во игроков:"+playerCount), g.getFont().getHeight());
		}
		g.drawString(game.names[mapIndex], getWidth()/2 - g.getFont().stringWidth(game.names[mapIndex])/2, 0, 0);
		// mapPreviews is built only in onShow, so onShow must have run before the first paint.
		mapPreviews[mapIndex].draw(g, palette, getWidth()/2 - 32, g.getFont().getHeight() + 7, 0);
		g.drawString("Кол-во игроков:"+playerCount, 1, getHeight()/2, 0);
		g.drawString(createLabel, getWidth() - g.getFont().stringWidth(createLabel)-2, getHeight()-g.getFont().getHeight()-1, 0);
	}

	public final void keyPressed(int key) {
		switch(key){
		// Key -7 is checked before any game action, so it starts the game immediately with the
		// current mapIndex and playerCount.
		case -7: game.createGame(mapIndex, playerCount); return;
		}
		
		int act;
		switch(act = getGameAction(key)){
		case Canvas.UP:
			focus = 0;
			break;
		case Canvas.DOWN:
			focus = 1;
			break;
		}
		
		if(focus == 1){
			switch(act){
			case Canvas.LEFT: 
				playerCount--; 
				if(playerCount < 2){
					playerCount = 2;
				}
				break;
			case Canvas.RIGHT: 
				playerCount++; 
				// Example: on a map whose players entry is 4, RIGHT at 4 gives 5, which is clamped
				// back to 4.
				if(playerCount > game.players[mapIndex]){
					playerCount = game.players[mapIndex];
				}
				break;
			}
		}
		
		if(focus == 0){
			switch(act){
			case Canvas.LEFT: 
				mapIndex--; 
				if(mapIndex < 0){
					mapIndex = 0;
				}
				break;
			case Canvas.RIGHT: 
				mapIndex++; 
				if(mapIndex > game.maps.length - 1){
					mapIndex = game.maps.length - 1;
				}
				break;
			}	
			// Runs for any key while the map row has focus, including UP, so a count chosen for
			// one map never carries over to another.
			playerCount = 2;
		}
		
		
		repaint();
	}
	
	public final void onShow(){
		mapPreviews = new PixelSprite[game.maps.length];
		for(int i=0; i<mapPreviews.length; i++){
			try {
				// Each map file holds a width and height int, then width times height tile ints
				// with x in the outer loop, then a point count and that many x,y int pairs.
				DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream(game.maps[i]));
				int lx = inputStream.readInt();
				int ly = inputStream.readInt();
				mapPreviews[i] = new PixelSprite(lx, ly);
				
				// tile ids are reduced to preview palette indices 0 and 1
				for(int x = 0; x<lx; x++){
					for(int y = 0; y<ly; y++){
						// Only the low byte of each tile int is kept; ids outside 0..71, including
						// negative bytes, set no pixel.
						byte id = (byte)inputStream.readInt();
						if(id >= 0 && id <= 21){	
							mapPreviews[i].setPixel(x, y, 0);
						}
						if(id >= 22 && id <= 39){	
							mapPreviews[i].setPixel(x, y, 0);
						}
						if(id >= 40 && id <= 46){	
							mapPreviews[i].setPixel(x, y, 1);
						}
						if(id >= 47 && id <= 54){	
							mapPreviews[i].setPixel(x, y, 1);
						}
						if(id >= 55 && id <= 58){	
							mapPreviews[i].setPixel(x, y, 0);
						}
						if(id >= 59 && id <= 70){	
							mapPreviews[i].setPixel(x, y, 1);
						}
						if(id == 71){
							mapPreviews[i].setPixel(x, y, 1);
						}
					}
				}
				
				
				
				int count = inputStream.readInt();
				for(int k= 0; k<count; k++){
					int x = inputStream.readInt();
					int y = inputStream.readInt();
					// The listed points are drawn with palette index 2 on top of the tile pixels.
					mapPreviews[i].setPixel(x, y, 2);
				}
				
				inputStream.close();
			} catch (IOException e) {
				// A read error is only printed and the loop moves on to the next map.
				e.printStackTrace();
			}
		}
	}
	
	public final void onHide(){
		// The previews are freed when the screen is left, and the next onShow rebuilds them.
		mapPreviews = null;
		System.gc();
	}
}
