/*
 * Receives per-cell terrain, spice and per-player visibility values.
 */
package unnamed;

interface TileSink {
	
	public void setTerrain(int x, int y, byte value);

	public void setSpiceCell(int x, int y, boolean value);

	public void setSeen(int x, int y, int player, byte value);
}
