/*
 * Keeps a cell cursor over a tile map and draws the selection overlay and side panel for one team
 * on a J2ME Graphics. The move methods step the cursor one 24-pixel cell at a time: they shift
 * pixelX/pixelY inside the view until the next cell would leave it, then shift scrollX/scrollY
 * instead. In mode 5 the up and down moves walk a four-row menu instead. setMode fills menuList
 * from the first selected entity's subtype, and setSelection fills units from a caller's list.
 * render reads all this state each frame and can itself change mode when selected entities die,
 * belong to another owner, or have no menu.
 */
package ua.ho.dunerebirth.mainv2;

import javax.microedition.lcdui.Graphics;
import unnamed.Building;
import unnamed.Entity;
import unnamed.LevelData;
import unnamed.Mover;
import unnamed.ObjectList;
import unnamed.Player;
import unnamed.Sprite;
import unnamed.Unit;

/**
 * mode must stay within 0 to 6, because render indexes modeCursors by it. Modes 0 to 4 and 6 move
 * the map cursor, mode 5 moves through the menu, mode 2 draws a selection frame, and modes 1, 4
 * and 6 draw the selection panel.
 */
public final class MapView
{
    // cursor image index for each mode, -1 draws no cursor
    private static int[] modeCursors = new int[] {
        0, 1, 0, -1, 0, -1, 0
    };
    /**
     * Holds the same entries as unitModeIcons. In this class it is read only for the length
     * printed when a unit icon fails to draw.
     */
    public static final int buildMenus[][] = {
        {
            1, 2, 3, 6, 11, 5, 4, 7, 8, 12, 
            10, 9
        }, null, null, null, {
            5, 4, 2, 1, 3, 0
        }, null, null, null, null, null, {
            1
        }, {
            8, 9
        }, 
        null
    };
    // menu entries offered for each type id of the selected entity
    public static final int unitModeIcons[][] = {
        {
            1, 2, 3, 6, 11, 5, 4, 7, 8, 12, 
            10, 9
        }, null, null, null, {
            5, 4, 2, 1, 3, 0
        }, null, null, null, null, null, {
            1
        }, {
            8, 9
        }, 
        null
    };
    /**
     * Loaded into cursorSet in this order. Entries 0 and 1 are the map cursors chosen through
     * modeCursors, and entry 2 is the backdrop drawn behind the mode 5 menu.
     */
    private static String cursorPaths[] = {
        "/data/cursors/cursor.png", "/data/cursors/move.png", "/data/cursors/menu.png"
    };
    /**
     * The order of this array is the index into buildingIcons.images, which render reads by type id.
     * The numbers in the file names do not follow that order.
     */
    private static String buildingIconPaths[] = {
        "/data/icons/icon_1_0.png", "/data/icons/icon_1_10.png", "/data/icons/icon_1_1.png", "/data/icons/icon_1_2.png", "/data/icons/icon_1_4.png", "/data/icons/icon_1_9.png", "/data/icons/icon_1_7.png", "/data/icons/icon_1_6.png", "/data/icons/icon_1_11.png", "/data/icons/icon_1_8.png", 
        "/data/icons/icon_1_12.png", "/data/icons/icon_1_5.png", "/data/icons/icon_1_13.png"
    };
    /**
     * Indexed by the subtype of type 0 entities in the panel, and by the menu entries of
     * selections other than types 0 and 10.
     */
    private static String unitIconPaths[] = {
        "/data/icons/icon_0_3.png", "/data/icons/icon_0_1.png", "/data/icons/icon_0_2.png", "/data/icons/icon_0_0.png", "/data/icons/icon_0_4.png", "/data/icons/icon_0_5.png", "/data/icons/icon_0_8.png", "/data/icons/icon_0_7.png", "/data/icons/icon_0_6.png", "/data/icons/icon_0_12.png", 
        "/data/icons/icon_0_9.png", "/data/icons/icon_0_11.png", "/data/icons/icon_0_13.png", "/data/icons/icon_0_10.png", "/data/icons/icon_0_14.png", "/data/icons/icon_0_15.png", "/data/icons/icon_0_16.png"
    };
    /**
     * Indexed by the values of LevelData.superweaponKinds when the type 9 building's level icon is
     * drawn.
     */
    private static String deathIconPaths[] = {
        "/data/icons/icon_deathhand.png", "/data/icons/icon_0_9.png", "/data/icons/icon_deathhand.png", "/data/icons/icon_air.png"
    };
    /**
     * Drawn for type 10 menu rows, for type 3 entities, and while a building runs command type 5.
     */
    private Sprite airIcon;
    /**
     * Backing list for the type 10 menu. Each entry into mode 5 with a type 10 selection appends
     * one 0 to it. It is emptied only when a later setMode to another mode clears menuList while
     * menuList still points here.
     */
    private ObjectList ownedItems;
    /**
     * Only its width and height are read: they set the height of a menu row and the size of the
     * highlight frame.
     */
    private Sprite repairIcon;
    /**
     * Cursor cells run from 0 to mapColumns - 1 and from 0 to mapRows - 1.
     */
    private int mapColumns;
    private int mapRows;
    /**
     * Cursor cell in map coordinates, not view coordinates.
     */
    int cursorX;
    int cursorY;
    /**
     * Corner cell stored when mode 2 is entered; render draws the frame from it to the cursor.
     */
    int selectionStartX;
    int selectionStartY;
    /**
     * View size in pixels, used to decide when a move scrolls instead of moving the cursor.
     */
    int viewWidth;
    int viewHeight;
    /**
     * Map cell shown at the view's top-left corner.
     */
    int scrollX;
    int scrollY;
    /**
     * Cursor offset in pixels inside the view, always a multiple of 24. The move methods keep it
     * equal to (cursorX - scrollX) * 24 because each step changes either the pixel offset or the
     * scroll, never both.
     */
    int pixelX;
    int pixelY;
    int mode;
    /**
     * Visible menu row, 0 to 3, framed by the highlight. It is kept equal to listCursor - listTop.
     */
    private int highlightRow;
    /**
     * Index in menuList of the highlighted entry.
     */
    private int listCursor;
    /**
     * Index in menuList of the first visible row.
     */
    private int listTop;
    /**
     * Current selection. Entry 0 decides which menu mode 5 shows, so mode 5 needs at least one
     * entry.
     */
    ObjectList units;
    /**
     * Integer entries, each an icon index, listing what the menu shows.
     */
    private ObjectList menuList;
    private ImageLoader cursorSet;
    public ImageLoader unitIcons;
    public ImageLoader buildingIcons;
    private ImageLoader deathIcons;
    private Player team;

    /**
     * Assignments run in order inside one try. An exception from any image load is printed and
     * skips every later step, leaving the later ImageLoader and Sprite fields null.
     */
    public MapView(int width, int height, int columns, int rows, Player player)
    {
        try
        {
            team = player;
            ownedItems = new ObjectList();
            units = new ObjectList();
            menuList = new ObjectList();
            viewWidth = width;
            viewHeight = height;
            mapColumns = columns;
            mapRows = rows;
            cursorSet = new ImageLoader(cursorPaths);
            cursorSet.loadImages();
            buildingIcons = new ImageLoader(buildingIconPaths);
            unitIcons = new ImageLoader(unitIconPaths);
            deathIcons = new ImageLoader(deathIconPaths);
            unitIcons.loadImages();
            buildingIcons.loadImages();
            deathIcons.loadImages();
            repairIcon = new Sprite("/data/icons/icon_repair.png");
            airIcon = new Sprite("/data/icons/icon_air.png");
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Corrects only negative scroll. Resetting pixelX to cursorX * 24 restores pixelX = (cursorX -
     * scrollX) * 24 for a scroll of 0.
     */
    public final void clampScroll()
    {
        if(scrollX < 0)
        {
            scrollX = 0;
            pixelX = cursorX * 24;
        }
        if(scrollY < 0)
        {
            scrollY = 0;
            pixelY = cursorY * 24;
        }
    }

    public final void moveLeft()
    {
        // Only the map modes move; mode 5 and any other value leave the cursor alone.
        switch(mode)
        {
        default:
            break;

        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 6:
            if(cursorX > 0)
            {
                // At the view's left edge the map scrolls instead. For example, pixelX 0, scrollX
                // 3 and cursorX 3 become scrollX 2 and cursorX 2, with pixelX still 0.
                if(pixelX - 24 < 0)
                    scrollX--;
                else
                    pixelX -= 24;
                cursorX--;
            }
            break;
        }
    }

    public final void moveRight()
    {
        switch(mode)
        {
        default:
            break;

        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 6:
            if(cursorX < mapColumns - 1)
            {
                // pixelX + 48 is the right edge of the next cell. With viewWidth 176, pixelX 120
                // gives 168, so the cursor moves to 144. At pixelX 144 it gives 192, which is past
                // 176, so scrollX grows instead.
                if(pixelX + 48 > viewWidth)
                    scrollX++;
                else
                    pixelX += 24;
                cursorX++;
            }
            break;
        }
    }

    public final void moveUp()
    {
        switch(mode)
        {
        default:
            break;

        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 6:
            if(cursorY > 0)
            {
                // Same edge rule as moveLeft, applied to rows.
                if(pixelY - 24 < 0)
                    scrollY--;
                else
                    pixelY -= 24;
                cursorY--;
            }
            break;

        case 5:
            // A highlight already on the top visible row scrolls the list up; otherwise the
            // highlight moves up one row.
            if(listCursor == listTop)
                listTop--;
            else
                highlightRow--;
            listCursor--;
            // wrap around to the end of the menu
            if(listCursor < 0)
            {
                // Shows the last four entries with the highlight on the bottom row. With 6 entries
                // this gives listCursor 5, listTop 2 and highlightRow 3. With 4 or fewer, listTop
                // can go negative, and render then starts drawing from 0.
                listCursor = menuList.size() - 1;
                listTop = menuList.size() - 4;
                if(menuList.size() <= 4)
                {
                    highlightRow = menuList.size() - 1;
                    listCursor = menuList.size() - 1;
                } else
                {
                    highlightRow = 3;
                }
            }
            break;
        }
    }

    public final void moveDown()
    {
        switch(mode)
        {
        default:
            break;

        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 6:
            if(cursorY < mapRows - 1)
            {
                // Same lookahead rule as moveRight, applied to rows against viewHeight.
                if(pixelY + 48 > viewHeight)
                    scrollY++;
                else
                    pixelY += 24;
                cursorY++;
            }
            break;

        case 5:
            // An empty menu has nothing to move through, so nothing changes.
            if(menuList.size() == 0)
                break;
            // A highlight on the fourth visible row scrolls the list down. With 6 entries,
            // stepping from listCursor 3 with listTop 0 gives listTop 1 and listCursor 4. Stepping
            // from listCursor 5 passes the end, so the list wraps to 0.
            if(listCursor == (4 + listTop) - 1)
                listTop++;
            else
                highlightRow++;
            listCursor++;
            // wrap around to the start of the menu
            if(listCursor >= menuList.size())
            {
                highlightRow = 0;
                listCursor = 0;
                listTop = 0;
            }
            break;
        }
    }

    public final void setMode(int m)
    {
        mode = m;
        if(m == 2)
        {
            // Captures the corner where the mode 2 frame starts.
            selectionStartX = cursorX;
            selectionStartY = cursorY;
        }
        // Entering mode 5 reads getUnitAt(0), so a selection must already be set. The menu source
        // depends on that entity's subtype, and a subtype matching none of these checks keeps the
        // previous menuList.
        if(m == 5)
        {
            listTop = 0;
            // Type 0 offers only the entries whose Building.ageRequired value is at or
            // below the team's techLevel.
            if(getUnitAt(0).getSubtype() == 0)
            {
                menuList = new ObjectList();
                for(int index = 0; index < unitModeIcons[getUnitAt(0).getSubtype()].length; index++)
                    if(Building.ageRequired[unitModeIcons[0][index]] <= team.techLevel)
                        menuList.add(new Integer(unitModeIcons[0][index]));

            }
            if(getUnitAt(0).getSubtype() == 4)
            {
                // With no unitCounts[6] the type 4 menu is refused: the mode falls back to 0 and
                // the method returns before the row and cursor reset below.
                if(team.unitCounts[6] == 0)
                {
                    mode = 0;
                    return;
                }
                // menuList refers to the team's own list here and for type 11. Leaving mode 5
                // clears only the menu's own lists, not these.
                menuList = team.factoryKinds;
            }
            if(getUnitAt(0).getSubtype() == 11)
                menuList = team.barracksKinds;
            // Each call appends one more 0, so repeated entries into mode 5 without leaving it
            // grow the list.
            if(getUnitAt(0).getSubtype() == 10)
            {
                ownedItems.add(new Integer(0));
                menuList = ownedItems;
            }
        } else
        if(menuList != team.factoryKinds && menuList != team.barracksKinds)
        {
            menuList.clear();
        }
        // Every mode change, refused ones aside, restarts the highlight at the first entry and the
        // top row.
        highlightRow = 0;
        listCursor = 0;
    }

    /**
     * Casts without a check, so units must hold only Entity objects.
     */
    public final Entity getUnitAt(int i)
    {
        return (Entity)units.get(i);
    }

    public final void render(Graphics g)
    {
        // Draw order is menu, then selection panel, then frame, then cursor. Later drawing lies on
        // top of earlier drawing.
        if(mode == 5)
        {
            // A selection with no menu switches to mode 4, so the panel block below draws in this
            // same call.
            if(unitModeIcons[getUnitAt(0).getSubtype()] == null)
            {
                mode = 4;
            } else
            {
                // Centres cursor image 2 in the view. Menu rows sit 4 pixels right of its left
                // edge and 5 pixels below its top.
                int iconX = viewWidth / 2 - cursorSet.images[2].getWidth() / 2;
                int iconY = viewHeight / 2 - cursorSet.images[2].getHeight() / 2;
                g.drawImage(cursorSet.images[2], iconX, iconY, 0);
                // Draws at most four entries starting at listTop. For example, 6 entries with
                // listTop 2 draw entries 2 to 5 in rows 0 to 3. A menu of 4 or fewer entries is
                // drawn whole from index 0.
                int end = 4 + listTop;
                int start = listTop;
                int row = 0;
                if(4 >= menuList.size() - listTop + 1)
                    end = menuList.size() - 1;
                if(4 >= menuList.size())
                {
                    end = menuList.size();
                    start = 0;
                }
                for(int idx = start; idx < end; idx++)
                {
                    Integer item = (Integer)menuList.get(idx);
                    // Type 10 rows always show the air icon, type 0 rows index buildingIcons, and
                    // every other type indexes unitIcons.
                    if(getUnitAt(0).getSubtype() == 10)
                    {
                        airIcon.draw(g, iconX + 4, iconY + 5 + repairIcon.getHeight() * row, 0);
                    } else
                    if(getUnitAt(0).getSubtype() == 0)
                    {
                        g.drawImage(buildingIcons.images[item.intValue()], iconX + 4, iconY + 5 + repairIcon.getHeight() * row, 0);
                    } else
                    {
                        // A unit icon that fails to draw prints its index and a length; the row
                        // still advances.
                        try
                        {
                            g.drawImage(unitIcons.images[item.intValue()], iconX + 4, iconY + 5 + repairIcon.getHeight() * row, 0);
                        }
                        catch(Exception x)
                        {
                            System.out.println("Integer: " + item.intValue() + " LEngth:" + buildMenus[4].length);
                        }
                    }
                    row++;
                }

                g.setColor(0xff00);
                // Green frame around the highlighted row, starting one pixel above the icon.
                g.drawRect(iconX + 4, iconY + 4 + highlightRow * repairIcon.getHeight(), repairIcon.getWidth(), repairIcon.getHeight());
            }
        }
        if(mode == 1 || mode == 4 || mode == 6)
        {
            for(int unitIndex = 0; unitIndex < units.size(); unitIndex++)
            {
                Entity currentUnit = (Entity)units.get(unitIndex);
                // A dead entity is removed and the index is stepped back so the next entry is not
                // skipped. An emptied selection returns to mode 0, so this frame draws the mode 0
                // cursor.
                if(currentUnit.health <= 0.0F)
                {
                    units.remove(currentUnit);
                    unitIndex--;
                    if(units.size() == 0)
                        mode = 0;
                } else
                {
                    // Any entity owned by another player gets a red frame and switches to mode 6.
                    // From mode 1 this also changes the cursor image from 1 to 0.
                    if(currentUnit.getOwner() != team)
                    {
                        g.setColor(0xff0000);
                        mode = 6;
                    } else
                    {
                        g.setColor(0xff00);
                    }
                    // Outlines every cell the entity covers. The minus 1 keeps the frame inside
                    // its last cell.
                    g.drawRect((currentUnit.getPosition().getX() - scrollX) * 24, (currentUnit.getPosition().getY() - scrollY) * 24, 24 * currentUnit.width - 1, 24 * currentUnit.height - 1);
                    if(currentUnit.getType() == 1)
                    {
                        g.drawImage(buildingIcons.images[currentUnit.getSubtype()], viewWidth - buildingIcons.images[0].getWidth(), 20, 0);
                    }
                    if(currentUnit.getType() == 0)
                    {
                        // Type 0 icons stack down the right edge, 30 pixels per selection index.
                        g.drawImage(unitIcons.images[currentUnit.getSubtype()], viewWidth - unitIcons.images[0].getWidth(), 20 + unitIndex * 30, 0);
                    }
                    if(currentUnit.getType() == 3)
                    {
                        airIcon.draw(g, viewWidth - unitIcons.images[0].getWidth(), 20, 0);
                        Mover mover = (Mover)currentUnit;
                        if(mover.target != null)
                            g.drawImage(unitIcons.images[mover.target.subtype], viewWidth - unitIcons.images[0].getWidth(), 54, 0);
                    }
                    // Health as a share of getBuildTime, scaled to 32 pixels. For example, 60 of
                    // 100 gives 19 pixels in green, 40 gives 12 in yellow, and 20 gives 6 in red.
                    int slotWidth = (int)(currentUnit.health / currentUnit.getBuildTime() * 32F);
                    if(slotWidth > 18)
                        g.setColor(0xff00);
                    else
                    if(slotWidth <= 18 && slotWidth > 7)
                        g.setColor(0xffff00);
                    else
                    if(slotWidth <= 7)
                        g.setColor(0xff0000);
                    g.fillRect(viewWidth - unitIcons.images[0].getWidth(), 20 + 2 + unitIcons.images[0].getHeight() + unitIndex * 30, slotWidth, 3);
                    if(currentUnit.getType() == 1)
                    {
                        Building building = (Building)currentUnit;
                        // Commands 3, 6 and 7 show the occupant's icon and its health against
                        // Unit.buildTimes for its subtype. Commands 3, 6 and 7 read occupant, and
                        // command 5 reads carrier, so these must be set while those commands run.
                        if(building.getCommand().type == 3 || building.getCommand().type == 6 || building.getCommand().type == 7)
                        {
                            int progress = (int)(building.occupant.health / Unit.buildTimes[building.occupant.getSubtype()] * 32F);
                            g.setColor(0, 0, 255);
                            g.drawImage(unitIcons.images[building.occupant.getSubtype()], viewWidth - unitIcons.images[0].getWidth(), 26 + unitIcons.images[0].getHeight(), 0);
                            g.fillRect(viewWidth - unitIcons.images[0].getWidth(), 26 + unitIcons.images[0].getHeight() + 26, progress, 3);
                        }
                        if(building.getCommand().type == 5)
                        {
                            // Progress out of a fixed 700. A carrier health of 350 gives 16
                            // pixels.
                            int airProgress = (int)(building.carrier.health / 700F * 32F);
                            g.setColor(0, 0, 255);
                            airIcon.draw(g, viewWidth - unitIcons.images[0].getWidth(), 26 + unitIcons.images[0].getHeight(), 0);
                            g.fillRect(viewWidth - unitIcons.images[0].getWidth(), 26 + unitIcons.images[0].getHeight() + 26, airProgress, 3);
                        }
                        if(building.getSubtype() == 9)
                        {
                            // Owner's rounds against the charge for its race. For example, 5 of 20
                            // gives 8 pixels.
                            int levelProgress = (int)((float)building.owner.rounds / LevelData.superweaponCharges[building.owner.race] * 32F);
                            g.setColor(0, 0, 255);
                            g.drawImage(deathIcons.images[LevelData.superweaponKinds[building.owner.race]], viewWidth - deathIcons.images[0].getWidth(), 26 + deathIcons.images[0].getHeight(), 0);
                            g.fillRect(viewWidth - deathIcons.images[0].getWidth(), 26 + deathIcons.images[0].getHeight() + 26, levelProgress, 3);
                        }
                    }
                    if(currentUnit.getType() == 0 && currentUnit.getSubtype() == 2)
                    {
                        Unit gatherer = (Unit)currentUnit;
                        // Harvest out of a fixed 800, drawn 4 pixels below the health bar. A
                        // harvest of 400 gives 16 pixels.
                        int spiceProgress = (int)(gatherer.harvest / 800F * 32F);
                        g.setColor(222, 148, 0);
                        g.fillRect(viewWidth - unitIcons.images[0].getWidth(), 26 + unitIcons.images[0].getHeight() + unitIndex * 30, spiceProgress, 3);
                    }
                    if(currentUnit.getType() == 1 && (currentUnit.getSubtype() == 3 || currentUnit.getSubtype() == 5))
                    {
                        Building refinery = (Building)currentUnit;
                        // Owner's resources against its spiceCapacity. For example, 300 of 1000
                        // gives 9 pixels.
                        int spiceProgress = (int)((float)refinery.getOwner().resources / refinery.getOwner().spiceCapacity * 32F);
                        g.setColor(222, 148, 0);
                        g.fillRect(viewWidth - unitIcons.images[0].getWidth(), 26 + unitIcons.images[0].getHeight() + unitIndex * 30, spiceProgress, 3);
                    }
                    if(currentUnit.getType() == 1 && currentUnit.getSubtype() == 2)
                    {
                        Building windtrap = (Building)currentUnit;
                        // The fill is the owner's power balance against the output of all its
                        // type 2 buildings. With 2 of them at 120 each, a balance of 120 gives 16
                        // pixels.
                        int powerProgress = (int)(windtrap.getOwner().power / ((float)windtrap.getOwner().unitCounts[2] * Building.energyDeltas[2]) * 32F);
                        g.setColor(0, 0, 255);
                        g.fillRect(viewWidth - unitIcons.images[0].getWidth(), 26 + unitIcons.images[0].getHeight() + unitIndex * 30, powerProgress, 3);
                    }
                }
            }

        }
        if(mode == 2)
        {
            // selection frame from the start cell to the cursor
            int originalColor = g.getColor();
            // The color is restored afterwards so the cursor drawing below keeps the color in
            // force before the frame.
            g.setColor(0xffffff);
            // Each edge runs from the start cell's top-left pixel toward the cursor cell's far
            // pixel, (cell - scroll) * 24 + 23.
            g.drawLine((selectionStartX - scrollX) * 24, (selectionStartY - scrollY) * 24, (selectionStartX - scrollX) * 24, (cursorY - scrollY) * 24 + 23);
            g.drawLine((selectionStartX - scrollX) * 24, (selectionStartY - scrollY) * 24, (cursorX - scrollX) * 24 + 23, (selectionStartY - scrollY) * 24);
            g.drawLine((cursorX - scrollX) * 24 + 23, (selectionStartY - scrollY) * 24, (cursorX - scrollX) * 24 + 23, (cursorY - scrollY) * 24 + 23);
            g.drawLine((selectionStartX - scrollX) * 24, (cursorY - scrollY) * 24 + 23, (cursorX - scrollX) * 24 + 23, (cursorY - scrollY) * 24 + 23);
            g.setColor(originalColor);
        }
        // Drawn last so it sits over the menu and the panel. Its position comes from cursorX -
        // scrollX rather than from pixelX.
        if(modeCursors[mode] != -1)
            g.drawImage(cursorSet.images[modeCursors[mode]], cursorX * 24 - scrollX * 24, cursorY * 24 - scrollY * 24, 0);
    }

    public final void setSelection(ObjectList unitList)
    {
        // Replaces the selection with the given entries and then empties the caller's list. The
        // mode is left unchanged.
        units.clear();
        for(int i = 0; i < unitList.size(); i++)
            units.add(unitList.get(i));

        unitList.clear();
    }

    public final void reset()
    {
        // Clears the selection and returns to mode 0. menuList is left as it is.
        mode = 0;
        units.clear();
    }
}
