/*
 * Terrain layer of the map that holds, for each cell, a terrain tile index, a visibility flag, a
 * fog edge type, a minimap colour and an overlay colour, plus a list of spice cells. `setSize`
 * allocates all per-cell arrays and must run before any other call. `draw` copies the visible
 * rectangle of tile indexes into a shared buffer and paints 24-pixel tiles and spice sprites for
 * revealed cells; `drawHidden` refills that same buffer with edge types to paint fog edges.
 * `setSeen` changes visibility for the local player through `reveal`, which recomputes the edge
 * types around the cell.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SurfaceMap
        implements TileSink {

    /**
     * Colours picked by index: colorForTile uses indexes 0, 1 and 3, and setSpiceCell uses index
     * 2.
     */
    private int[] stateColors;
    /** Neighbour patterns looked up when picking the edge tile of a hidden cell. */
    public static final boolean[][] NEIGHBOR_PATTERNS;
    /**
     * The centre cell followed by its four orthogonal neighbours.
     */
    public static final int[][] OFFSETS4;
    /**
     * The centre cell followed by all eight neighbours, so reveal also updates the cell that
     * changed.
     */
    private static int[][] OFFSETS8;
    private Sprite surfaceTile;
    private Sprite spiceTile;
    private Sprite[] hiddenTiles;
    /**
     * Sized by the first draw call and reused by drawHidden, so draw must run first and later
     * views must not be larger.
     */
    private byte[] viewBuffer;
    private byte[] tiles;
    /**
     * Indexed [x][y], unlike the flat arrays, which use y * mapWidth + x.
     */
    private byte[][] revealed;
    /**
     * Holds one hiddenTiles index per cell, with 9 meaning no edge tile; after setSize every cell
     * is 0 until reveal changes it.
     */
    private byte[] tileTypes;
    public int[] tileColors;
    public int[] overlayColors;
    /**
     * Holds int[]{x, y} pairs; setSpiceCell keeps out duplicates.
     */
    private ObjectList spiceCells;
    private int mapWidth;
    private int mapHeight;

    public SurfaceMap() {
        this.stateColors = new int[]{-10855846, -14145496, -10998768, -16777216};
        try {
            this.surfaceTile = new Sprite("/data/surface/surface.png");
            this.spiceTile = new Sprite("/data/surface/spice.png");
            this.hiddenTiles = new Sprite[10];
            // The files hidden_1 to hidden_10 go to array slots 0 to 9.
            for (int i = 1; i < 11; ++i) {
                this.hiddenTiles[i - 1] = new Sprite(new StringBuffer().append("/data/surface/hidden_").append(i).append(".png").toString());
            }
            this.spiceCells = new ObjectList();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces every per-cell array, so all tiles, visibility, edge types and colours are reset.
     */
    public final void setSize(final int mapWidth, final int mapHeight) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.tiles = new byte[this.mapWidth * this.mapHeight];
        this.revealed = new byte[this.mapWidth][this.mapHeight];
        this.tileTypes = new byte[this.mapWidth * this.mapHeight];
        this.tileColors = new int[this.mapWidth * this.mapHeight];
        this.overlayColors = new int[this.mapWidth * this.mapHeight];
        // Starts at the same value that setSeen writes for a hidden cell.
        for (int i = 0; i < this.overlayColors.length; ++i) {
            this.overlayColors[i] = -16777216;
        }
    }

    /**
     * Tiles 0–39 and 55–58 map to index 0, 40–46 and 59–71 to index 1, and 47–54 to index 3; any
     * other value keeps -1, and the lookup throws ArrayIndexOutOfBoundsException.
     */
    private int colorForTile(final int tile) {
        int colorIndex = -1;
        if (tile >= 0 && tile <= 21) {
            colorIndex = 0;
        }
        if (tile >= 22 && tile <= 39) {
            colorIndex = 0;
        }
        if (tile >= 40 && tile <= 46) {
            colorIndex = 1;
        }
        if (tile >= 47 && tile <= 54) {
            colorIndex = 3;
        }
        if (tile >= 55 && tile <= 58) {
            colorIndex = 0;
        }
        if (tile >= 59 && tile <= 70) {
            colorIndex = 1;
        }
        if (tile == 71) {
            colorIndex = 1;
        }
        return this.stateColors[colorIndex];
    }

    public final void draw(final Graphics graphics, int startX, int startY, int viewWidth, int viewHeight) {
        if (this.viewBuffer == null) {
            this.viewBuffer = new byte[viewWidth * viewHeight];
        }
        // The view is clipped at the map edge; for example, mapWidth 64, startX 60 and viewWidth
        // 10 give 4 columns.
        if (startY + viewHeight > this.mapHeight) {
            viewHeight = this.mapHeight - startY;
        }
        if (startX + viewWidth > this.mapWidth) {
            viewWidth = this.mapWidth - startX;
        }
        for (int i = 0; i < viewHeight; ++i) {
            // The buffer's row stride is the clipped width, so the indexing below must use the
            // same viewWidth.
            System.arraycopy(this.tiles, this.mapWidth * (startY + i) + startX, this.viewBuffer, i * viewWidth, viewWidth);
        }
        // Tiles are 24 pixels square; the surface image holds one tile per 24 pixel row
        for (int j = 0; j < viewWidth; ++j) {
            for (int k = 0; k < viewHeight; ++k) {
                if (this.revealed[j + startX][k + startY] != 0) {
                    try {
                        // The tile index picks a source row in the surface strip; tile 5 starts at
                        // y 120, and the tile is drawn relative to the view.
                        this.surfaceTile.drawPart(graphics, null, j * 24, k * 24, 0, this.viewBuffer[viewWidth * k + j] * 24, 24, 24, 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        for (int l = 0; l < this.spiceCells.count; ++l) {
            final int[] cell = (int[]) this.spiceCells.get(l);
            if (this.revealed[cell[0]][cell[1]] != 0) {
                // Spice positions are map coordinates shifted by the view origin and moved 4
                // pixels up and left; visibility is checked with absolute coordinates.
                this.spiceTile.draw(graphics, cell[0] * 24 - startX * 24 - 4, cell[1] * 24 - startY * 24 - 4, 0);
            }
        }
    }

    /**
     * Uses the same clipping and shared buffer as draw, filled from the edge types instead of the
     * terrain tiles.
     */
    public final void drawHidden(final Graphics graphics, int startX, int startY, int viewWidth, int viewHeight) {
        if (startY + viewHeight > this.mapHeight) {
            viewHeight = this.mapHeight - startY;
        }
        if (startX + viewWidth > this.mapWidth) {
            viewWidth = this.mapWidth - startX;
        }
        for (int k = 0; k < viewHeight; ++k) {
            System.arraycopy(this.tileTypes, this.mapWidth * (startY + k) + startX, this.viewBuffer, k * viewWidth, viewWidth);
        }
        for (int l = 0; l < viewWidth; ++l) {
            for (int row = 0; row < viewHeight; ++row) {
                // Types 0 to 8 select a hidden_ image, and type 9 leaves the cell undrawn.
                if (this.viewBuffer[row * viewWidth + l] != 9) {
                    this.hiddenTiles[this.viewBuffer[row * viewWidth + l]].draw(graphics, l * 24, row * 24, 0);
                }
            }
        }
    }

    /**
     * Also refreshes the cell's minimap colour, so tile values must fall in colorForTile's ranges.
     */
    public final void setTile(final int x, final int y, final byte tile) {
        this.tiles[y * this.mapWidth + x] = tile;
        this.tileColors[y * this.mapWidth + x] = this.colorForTile(tile);
    }

    private void setTileType(final byte type, final int x, final int y) {
        // Coordinates outside the map are ignored.
        if (x >= 0 && x < this.revealed.length && y >= 0 && y < this.revealed[0].length) {
            this.tileTypes[y * this.mapWidth + x] = type;
        }
    }

    private void reveal(final int x, final int y, final byte state) {
        // Nothing happens when the state is unchanged, so repeated reports cost only the check.
        if (x >= 0 && x < this.revealed.length && y >= 0 && y < this.revealed[0].length && state != this.revealed[x][y]) {
            this.revealed[x][y] = state;
            // Recompute the edge tile of every cell around the changed one
            for (int i = 0; i < SurfaceMap.OFFSETS8.length; ++i) {
                final int nx = x + SurfaceMap.OFFSETS8[i][0];
                final int ny = y + SurfaceMap.OFFSETS8[i][1];
                if (ny >= 0 && ny < this.revealed[0].length && nx >= 0 && nx < this.revealed.length) {
                    int up;
                    int down;
                    // A cell in the top or bottom row treats both vertical neighbours as visible.
                    if (ny != 0 && ny != this.revealed[0].length - 1) {
                        final boolean upHidden = this.revealed[nx][ny - 1] == 0;
                        boolean downHidden = false;
                        if (this.revealed[nx][ny + 1] == 0) {
                            downHidden = true;
                        }
                        up = (upHidden ? 1 : 0);
                        down = (downHidden ? 1 : 0);
                    } else {
                        up = 0;
                        down = 0;
                    }
                    int right;
                    int left;
                    // Likewise, a cell in the first or last column treats both horizontal
                    // neighbours as visible.
                    if (nx != 0 && nx != this.revealed.length - 1) {
                        final boolean rightHidden = this.revealed[nx + 1][ny] == 0;
                        boolean leftHidden = false;
                        if (this.revealed[nx - 1][ny] == 0) {
                            leftHidden = true;
                        }
                        right = (rightHidden ? 1 : 0);
                        left = (leftHidden ? 1 : 0);
                    } else {
                        right = 0;
                        left = 0;
                    }
                    // The flags are passed in the order up, right, down, left; the cases cover
                    // results 0, 2, 4, 6 and 8 to 13, and any other result leaves the cell's edge
                    // type as it was.
                    switch (Searches.indexOfFlags(SurfaceMap.NEIGHBOR_PATTERNS, up != 0, right != 0, down != 0, left != 0)) {
                        case 0: {
                            this.setTileType((byte) 0, nx, ny);
                            break;
                        }
                        case 2: {
                            this.setTileType((byte) 7, nx, ny);
                            break;
                        }
                        case 4: {
                            this.setTileType((byte) 5, nx, ny);
                            break;
                        }
                        case 6: {
                            this.setTileType((byte) 3, nx, ny);
                            break;
                        }
                        case 8: {
                            this.setTileType((byte) 1, nx, ny);
                            break;
                        }
                        case 9: {
                            this.setTileType((byte) 9, nx, ny);
                            break;
                        }
                        case 10: {
                            this.setTileType((byte) 2, nx, ny);
                            break;
                        }
                        case 11: {
                            this.setTileType((byte) 4, nx, ny);
                            break;
                        }
                        case 12: {
                            this.setTileType((byte) 6, nx, ny);
                            break;
                        }
                        case 13: {
                            this.setTileType((byte) 8, nx, ny);
                            break;
                        }
                    }
                }
            }
        }
    }

    public final void setTerrain(final int x, final int y, final byte type) {
        if (type == 3 || type == 8) {
            // Terrain types 3 and 8 set the last tile of the surface strip; a strip 1728 pixels
            // high holds 72 tiles, giving index 71. The minimap colour is not updated here.
            this.tiles[y * this.mapWidth + x] = (byte) (this.surfaceTile.getHeight() / 24 - 1);
        }
    }

    public final void setSeen(final int x, final int y, final int owner, final byte visible) {
        // Only reports for the local player count, and visible values other than 0 and 1 are
        // ignored.
        if (owner == ua.ho.dunerebirth.mainv2.GameCanvas.playerId && visible == 1) {
            this.reveal(x, y, (byte) 1);
            // A seen cell clears its overlay to 0, while hiding restores the value set in setSize.
            this.overlayColors[y * this.mapWidth + x] = 0;
        }
        if (owner == ua.ho.dunerebirth.mainv2.GameCanvas.playerId && visible == 0) {
            this.reveal(x, y, (byte) 0);
            this.overlayColors[y * this.mapWidth + x] = -16777216;
        }
    }

    public final void setSpiceCell(final int x, final int y, final boolean spice) {
        if (spice) {
            // The first spice cell is added without the duplicate scan.
            if (this.spiceCells.count == 0) {
                this.spiceCells.add(new int[]{x, y});
                this.tileColors[y * this.mapWidth + x] = this.stateColors[2];
                return;
            }
            // A linear scan rejects a cell that is already listed.
            for (int i = 0; i < this.spiceCells.count; ++i) {
                final int[] cell = (int[]) this.spiceCells.get(i);
                if (cell[0] == x && cell[1] == y) {
                    return;
                }
            }
            this.spiceCells.add(new int[]{x, y});
            this.tileColors[y * this.mapWidth + x] = this.stateColors[2];
        } else {
            for (int j = 0; j < this.spiceCells.count; ++j) {
                final int[] cell = (int[]) this.spiceCells.get(j);
                if (cell[0] == x && cell[1] == y) {
                    // The entries after j are shifted down inside ObjectList's own array, and the
                    // cell's colour returns to its terrain colour.
                    System.arraycopy(this.spiceCells.items, j + 1, this.spiceCells.items, j, this.spiceCells.count - 1 - j);
                    this.spiceCells.count--;
                    this.tileColors[y * this.mapWidth + x] = this.colorForTile(this.tiles[y * this.mapWidth + x]);
                }
            }
        }
    }

    static {
        // Each four-entry row lists flags in the order reveal passes them, up, right, down and
        // left; the last two rows are empty.
        NEIGHBOR_PATTERNS = new boolean[][]{{true, true, true, true}, {true, false, true, true},
                {false, false, true, true}, {false, true, true, true}, {false, true, true, false},
                {true, true, true, false}, {true, true, false, false}, {true, true, false, true},
                {true, false, false, true}, {false, false, false, false}, {true, false, false, false},
                {false, true, false, false}, {false, false, true, false}, {false, false, false, true},
                {true, false, true, false}, {false, true, false, true}, new boolean[0], new boolean[0]};
        OFFSETS4 = new int[][]{{0, 0}, {-1, 0}, {0, -1}, {0, 1}, {1, 0}};
        OFFSETS8 = new int[][]{{0, 0}, {-1, 0}, {0, -1}, {0, 1}, {1, 0}, {-1, -1}, {1, 1}, {-1, 1}, {1, -1}};
    }
}
