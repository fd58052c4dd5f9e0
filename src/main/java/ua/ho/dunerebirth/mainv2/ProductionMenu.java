/*
 * Production screen for a single building. The constructor loads every icon, sprite and palette up
 * front. setBuilding fills items, keyPressed moves a four-row scrolling window over them and acts
 * on FIRE, and paint draws the visible icons, the details of the highlighted entry and the owner's
 * unit and carrier counts. selected indexes items, scrollOffset is the first row shown and
 * cursorRow is the highlighted row inside the window. Each FIRE choice sets items to null.
 */
package ua.ho.dunerebirth.mainv2;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.Building;
import unnamed.ObjectList;
import unnamed.Palette;
import unnamed.PixelSprite;
import unnamed.Sprite;
import unnamed.Unit;

/**
 * Production screen for one building. Row 0 of the list is always repair; the other rows are what
 * that building can make. It is filled by setBuilding, and paint draws nothing while building or items is
 * null.
 */
public final class ProductionMenu extends Canvas {
	private DuneRebirth game;
	private int width;
	/**
	 * width and height are read once in the constructor, so the layout keeps the size the canvas
	 * had at construction.
	 */
	private int height;
	/**
	 * Index of the first item shown in the four-row icon window.
	 */
	int scrollOffset;
	/**
	 * Index into items of the highlighted entry; 0 is the repair row.
	 */
	int selected;
	/**
	 * Row of the highlight inside the visible window, from 0 to 3; paint places the green cursor
	 * box with it.
	 */
	int cursorRow;
	private ObjectList items;
	/**
	 * paint reads icon images from it for every non-repair row of a yard, factory or barracks.
	 */
	MapView mapView;
	private Building building;
	/**
	 * rows are indexed by building kind and list ids in menu order. The yard row holds building
	 * ids, which are checked against Building.ageRequired.
	 */
	private static int[][] buildOrder = {
		{ 1, 2, 3, 6, 11, 5, 4, 7, 8, 12, 10, 9 }, //yard
		null, //concrete
		null, //windtrap
		null, //refinery
		{ 5, 4, 2, 1, 3, 0 }, //factory
		null, //silo
		null, //avanpost
		null, //remtur
		null, //wall
		null, //dworez
		{ 1 }, //airfactory
		{ 8, 9}, //barraks
		null, //remontfactory1
	};

	private Palette menuPalette;
	private PixelSprite baseIconsMenuSprite;
	private PixelSprite baseMenuSprite;
	private PixelSprite baseUnitMenuSprite;
	/**
	 * Has 16 slots, but the constructor fills only the 13 indices that baseImageNames lists.
	 */
	private PixelSprite[] baseSprites = new PixelSprite[16];
	/**
	 * Indexed by unit id; slot 14 stays null because its name is null, and a sprite that fails to
	 * load is also left null.
	 */
	private PixelSprite[] unitSprites = new PixelSprite[18];
	private PixelSprite carryallSprite;
	
	private Sprite airIcon;

	private Palette basePalette;
	private Palette unitPalette;

	private Sprite repairIcon;
	
	/**
	 * Indexed by building id, in the same order as baseImageNames and the building ids in
	 * buildOrder.
	 */
	private String[] baseNames = {
		"Сбор.площадка",	//yard
		"Плиты",	//concrete
		"Ветряк",	//windtrap
		"Спайс-завод",	//refinery
		"Завод",	//factory
		"Хранилище",	//silo
		"Радар",	//radar
		"Р.Башня",	//rturret
		"Стена",	//wall
		"Дворец",	//palace
		"Аэродром",	//airfactory
		"Бараки",	//barraks,
		"Рем.завод"
	};

	/**
	 * Indexed by unit id, matching unitImageNames and the Unit cost, power and time tables.
	 */
	private String[] unitNames = {
		"Тяж.Танк",		//heavytank
		"MCV",	//mcv
		"Харвестер",		//harvester
		"Р.Танк",		//rocket
		"Квад",		//qued
		"Трайк",		//trike
		"Звук.Танк",		//sonic
		"Девастатор",		//devastator
		"Тяж.Пехота",		//heavy
		"Пехотинец",		//engineer
		"Фримены",		//freeman
		"Девиатор",		//deviator
		"Тяж.Р.Танк",
        "Танк",
        null,
        "Ларс",
        "Тяж.Квад",
        "Тяж.Харвестер"
	};

	/**
	 * File base names under /data/icons/sbases/, indexed by building id.
	 */
	private String[] baseImageNames = {
		"yard",
		"concrete",
		"windtrap",
		"refinery",
		"factory",
		"silo",
		"avanpost",
		"rturret",
		"wall",
		"palace",
		"airfactory",
		"barraks",
		"repair"
	};

	private String[] unitImageNames = {
		"htank",
		"mcv",
		"harvester",
		"rtank",
		"quad",
		"trike",
		"sonic",
		"devastator",
		"troopers",
		"troopers",
		"troopers",
		"deviator",
		"rhtank",
		"tank",
        null,
        "lars",
        "hquad",
        "aharvester"
	};
	
	public ProductionMenu(DuneRebirth game) {
		// A load error here is only printed, and every sprite after the failing one in this block
		// stays unassigned.
		try {
			
			setFullScreenMode(true);
			Font font1 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
			width = getWidth();
			height = getHeight();
			
			items = new ObjectList();
			carryallSprite = new PixelSprite("/data/icons/sunits/carryall.simg");
			airIcon = new Sprite("/data/icons/icon_air.png");
			Sprite exitIcon = new Sprite("/data/icons/exit.png");
			repairIcon = new Sprite("/data/icons/icon_repair.png");
			baseIconsMenuSprite = new PixelSprite("/data/icons/smenu/baseIconsMenu.png.simg");
			baseMenuSprite = new PixelSprite("/data/icons/smenu/baseMenu.png.simg");
			baseUnitMenuSprite = new PixelSprite("/data/icons/smenu/baseMenuUnit.png.simg");
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.game = game;
		menuPalette = new Palette("/data/icons/smenu/pal.bin");
		basePalette = new Palette("/data/icons/sbases/pal.bin");
		unitPalette = new Palette("/data/icons/sunits/pal.bin");
		
		for(int i = 0; i<baseImageNames.length; i++){
			baseSprites[i] = new PixelSprite("/data/icons/sbases/"+baseImageNames[i]+".png.simg");					
		}
		
		for(int i = 0; i<unitImageNames.length; i++){
			// Entries with a null name are skipped, and any load exception is swallowed, leaving
			// that slot null.
			if(unitImageNames[i] != null){
				try {
					unitSprites[i] = new PixelSprite("/data/icons/sunits/"+unitImageNames[i]+".simg");
				} catch (Exception e) {}
			}
		}
		
	}

	protected final void paint(Graphics g) {
		if(building == null || items == null)
			return;

		g.setFont(game.font);
		
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		
		// units are counted without the harvesters, kindCounts[2], against a cap of 45. The carrier cap is
		// buildingCounts[10] times 5.
		g.drawString("Ю:"+(building.owner.unitList.size()-building.owner.kindCounts[2])+"/45", 20, 0, 0);
		g.drawString("Н:"+building.owner.carriers.size()+"/"+(building.owner.buildingCounts[10]*5), getWidth()-g.getFont().stringWidth("Н:"+building.owner.carriers.size()+"/"+(building.owner.buildingCounts[10]*5))-20, 0, 0);
		
		int imgX = 0;
		// The icon column starts 55 px above the vertical centre, and each row is one repairIcon
		// height tall.
		int imgY = height/2-55;
		
		// The detail panel sits 107 px from the right edge.
		int textX = width - 107;
		int textY = height/2-92;
		
		// Four icon rows are visible at a time, so end defaults to scrollOffset plus 4.
		int imgDisplCount = 4;
		
		int end = imgDisplCount+scrollOffset;
		int start = scrollOffset;
		
		int icoy = 0;
		
		baseIconsMenuSprite.draw(g, menuPalette, 0, imgY-4, 0);
		
		// the unit frame is used only when a unit row is selected, the building is not a yard, and
		// unitModeIcons has an entry for it.
		if(building.subtype == 0 || selected == 0 || MapView.unitModeIcons[building.subtype] == null){
			baseMenuSprite.draw(g, menuPalette, textX, textY, 0);
		}else{
			baseUnitMenuSprite.draw(g, menuPalette, textX, textY, 0);
		}
		
		
		if(imgDisplCount >= items.size()-scrollOffset+1){
			end = items.size()-1;
		}
		
		// When the whole list fits in four rows, it is drawn from index 0 whatever scrollOffset
		// holds.
		if(imgDisplCount >= items.size()){
			start = 0;
			end = items.size();
		}
		
		for(int i=start	; i<end; i++){
			Integer id = (Integer)items.get(i);
			// -100 is the repair entry that setBuilding adds first.
			if(id.intValue() == -100){
				repairIcon.draw(g, 0+7, imgY+5+icoy*repairIcon.getHeight(), 0);
			}else if(building.getSubtype() == 10){
				airIcon.draw(g, 0+7, imgY+5+icoy*repairIcon.getHeight(), 0);
			} else if(building.getSubtype() == 0){	
				g.drawImage(mapView.buildingIcons.images[id.intValue()],imgX + 7, imgY+5+icoy*repairIcon.getHeight(), 0);	
			}else{
				try{
					g.drawImage(mapView.unitIcons.images[id.intValue()],imgX + 7, imgY+5+icoy*repairIcon.getHeight(), 0);
				} catch (Exception e) {
					// A failed unit icon lookup only logs the id, and that row's slot is left
					// blank.
					System.out.println("Integer: "+ id.intValue() + " LEngth:" + MapView.buildMenus[4].length); 
				}
			}	
			// icoy counts the rows drawn so far, so the first visible item sits at the top of the
			// window whatever start is.
			icoy++;
		}
		
		
		// For the repair row, the panel shows the building's own sprite and the Building cost,
		// energy delta and build time for its subtype.
		if(this.selected == 0){
			baseSprites[building.subtype].draw(g, basePalette, width-96-5, textY+5, 0);
			g.setColor(0xffffff);
			g.drawString("Ремонт", width-g.getFont().stringWidth("Ремонт")-7, textY+66, 0);
			g.drawString(""+Building.costs[building.subtype], width-7-g.getFont().stringWidth(""+Building.costs[building.subtype]), textY+28+66, 0);
			g.drawString(""+Building.energyDeltas[building.subtype], width-7-g.getFont().stringWidth(""+Building.energyDeltas[building.subtype]), textY+28+66+38, 0);
			g.drawString(""+Building.buildTimes[building.subtype], width-12-g.getFont().stringWidth(""+Building.buildTimes[building.subtype]), textY+28+66+72, 0);

		}else{
			Integer id = (Integer)items.get(selected);
			// The detail data depends on the building kind: yard ids index the Building tables,
			// factory and barracks ids index the Unit tables, and an airfield shows fixed carrier
			// text. Any other kind draws no details.
			switch(building.subtype){
			case 0: 
				baseSprites[id.intValue()].draw(g, basePalette, width-96-5, textY+5, 0);
				g.setColor(0xffffff);
				g.drawString(baseNames[id.intValue()], width-g.getFont().stringWidth(baseNames[id.intValue()])-7, textY+66, 0);
				g.drawString(""+Building.costs[id.intValue()], width-7-g.getFont().stringWidth(""+Building.costs[id.intValue()]), textY+28+66, 0);
				g.drawString(""+Building.energyDeltas[id.intValue()], width-7-g.getFont().stringWidth(""+Building.energyDeltas[id.intValue()]), textY+28+66+38, 0);
				g.drawString(""+Building.buildTimes[id.intValue()], width-12-g.getFont().stringWidth(""+Building.buildTimes[id.intValue()]), textY+28+66+72, 0);
				break;
			case 11:
			case 4:
				unitSprites[id.intValue()].draw(g, unitPalette, width-96-5, textY+5, 0);
				g.setColor(0xffffff);
				g.drawString(unitNames[id.intValue()], width-g.getFont().stringWidth(unitNames[id.intValue()])-7, textY+66, 0);
				g.drawString(""+Unit.costs[id.intValue()], width-7-g.getFont().stringWidth(""+Unit.costs[id.intValue()]), textY+28+66, 0);
				g.drawString(""+Unit.powers[id.intValue()], width-7-g.getFont().stringWidth(""+Unit.powers[id.intValue()]), textY+28+66+38, 0);
				g.drawString(""+Unit.buildTimes[id.intValue()], width-12-g.getFont().stringWidth(""+Unit.buildTimes[id.intValue()]), textY+28+66+72, 0);
				break;
			case 10:
				carryallSprite.draw(g, unitPalette, width-96-5, textY+5, 0);
				g.setColor(0xffffff);
				g.drawString("Носитель", width-g.getFont().stringWidth("Носитель")-7, textY+66, 0);
				g.drawString("700", width-7-g.getFont().stringWidth("1000"), textY+28+66, 0);
				g.drawString("0", width-7-g.getFont().stringWidth("0"), textY+28+66+38, 0);
				g.drawString("700", width-12-g.getFont().stringWidth("1000"), textY+28+66+72, 0);
				break;
			}
		
		}

		g.setColor(0x00ff00);
		// The cursor box is placed by cursorRow, not selected, so it follows the position inside
		// the window.
		g.drawRect(imgX+7, imgY+4+cursorRow*repairIcon.getHeight(), repairIcon.getWidth(), repairIcon.getHeight());
		
		g.setColor(0xffffff);
		g.drawString("Выход", 0, height - g.getFont().getHeight()-2, 0);	
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * rebuilds the list with entry 0 always -100 (repair). selected, scrollOffset and cursorRow
	 * keep their old values. building is assigned last, after items is ready.
	 */
	public final void setBuilding(Building building) {
		items = new ObjectList();
		items.addFirst(new Integer(-100), 0);
		switch(building.subtype){
		case 0:
			// The loop length comes from the building's own row and the ids from buildOrder[0];
			// this case only runs for subtype 0, so both refer to the yard row.
			for(int i=0; i<buildOrder[building.getSubtype()].length; i++){
				// A building id whose ageRequired is above the owner's techLevel is left out of
				// the list.
				if(Building.ageRequired[buildOrder[0][i]] <= building.owner.techLevel){
					items.add(new Integer(buildOrder[0][i]));
				}
			}
			break;
		case 4:
			// Factory and barracks entries are copied from the owner's factoryKinds and
			// barracksKinds lists, not from buildOrder; paint later casts each entry to Integer.
			for(int i=0; i<building.owner.factoryKinds.size(); i++){
				items.add(building.owner.factoryKinds.get(i));
			}
			break;
		case 11:
			for(int i=0; i<building.owner.barracksKinds.size(); i++){
				items.add(building.owner.barracksKinds.get(i));
			}
			break;
		case 10:
			// An airfield gets a single entry, -1, which paint shows with the carrier details.
			items.add(new Integer(-1));
			break;
		}
		
		this.building = building;
	}

	public final void keyPressed(int key) {
		int act;
		switch(key){
		// Soft key -6 returns to the map, but the game-action switch below still runs for the same
		// key.
		case -6: game.backToMap(); break;
		}
		
		switch(act = getGameAction(key)){
		case Canvas.UP:
			// Moving up from the top visible row scrolls the window instead of moving the cursor.
			if(this.selected == this.scrollOffset){
				scrollOffset--;
			}else{
				cursorRow--;
			}
			selected--;
			// Wrap example: with 6 items, UP at 0 gives selected 5, scrollOffset 2 and cursorRow
			// 3, so the last four rows are shown. With 3 items, selected and cursorRow become 2
			// and scrollOffset becomes -1; paint then draws from 0 because all the items fit.
			if(selected < 0){
				selected = items.size()-1;
				scrollOffset = items.size()-4;
				if(items.size() <= 4){
					cursorRow = items.size()-1;
					selected = items.size()-1;
				}else{
					this.cursorRow = 3;
				}
			}
			
			break;
		case Canvas.DOWN:
			if(items.size() != 0){
				// On the bottom visible row, scrollOffset plus 3, the cursor stays put and the
				// window scrolls.
				if(this.selected == 4+this.scrollOffset-1){
					this.scrollOffset++;
				}else{
					cursorRow++;
				}
				selected++;
				// Moving past the last item wraps to the top and resets the window.
				if(selected >= items.size()){
					cursorRow = 0;
					selected = 0;
					this.scrollOffset = 0;
				}
			}
			
			break;
		case Canvas.FIRE:
			// row 0 repairs: the building is set to repair and passed to
			// sendUnitSelectCommand, then the map is shown.
			if(selected == 0){
				building.repair();
				game.game.sendUnitSelectCommand(building);
				game.backToMap();
				// items is cleared after every choice, so paint draws nothing until the next
				// setBuilding.
				items = null;
					
					
			}else{
				Integer id = (Integer)items.get(selected);
				
				if(building.subtype == 0){
					
					// Yard choices go to game.buildBase, and this method does not return to the
					// map itself.
					game.buildBase(id);
					items = null;
							
				}else{
				
					// For other kinds, the id and the building go to sendUnitCommand before
					// returning to the map; for an airfield the id is -1.
					items = null;
					game.game.sendUnitCommand(id.intValue(), building);		
					game.backToMap();
				}
			}
			break;
		}
		// repaint also runs after a FIRE choice, when items is already null, so nothing is drawn.
		repaint();
	}

}
