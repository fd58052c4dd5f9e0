package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Frames of equal size cut from a Drawable, numbered row by row. nextFrame steps through the
 * frame sequence once every delay calls.
 */
public class SpriteSheet {
	private Drawable image;
	private int frameWidth;
	private int frameHeight;
	private int columns;
	private int column;
	private int row;
	private byte[] sequence;
	private int index;
	private int delay;
	private int ticks;
	private int x;
	private int y;

	public SpriteSheet(Drawable image, int frameWidth, int frameHeight) {
		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		columns = image.getWidth() / frameWidth;
		sequence = new byte[columns * (image.getHeight() / frameHeight)];
		for (int i = 0; i < sequence.length; i++) {
			sequence[i] = (byte) i;
		}
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final void setFrameColumn(int column) {
		this.column = column;
	}

	public final void setFrameRow(int row) {
		this.row = row;
	}

	/**
	 * Restarts at the first entry of the new sequence.
	 */
	public final void setFrameSequence(byte[] sequence) {
		this.sequence = sequence;
		index = 0;
		column = sequence[0] % columns;
		row = sequence[0] / columns;
	}

	public final void setDelay(int delay) {
		this.delay = delay;
	}

	/**
	 * Wraps from the last entry of the sequence to the first.
	 */
	public final void nextFrame() {
		if (++ticks < delay) {
			return;
		}
		ticks = 0;
		index = (index + 1) % sequence.length;
		column = sequence[index] % columns;
		row = sequence[index] / columns;
	}

	/** Position in the frame sequence. */
	public final int getFrame() {
		return index;
	}

	public final int getFrameCount() {
		return sequence.length;
	}

	public final int getWidth() {
		return frameWidth;
	}

	public final int getHeight() {
		return frameHeight;
	}

	public final void paint(Graphics g, Palette palette) {
		image.drawPart(g, palette, x, y, column * frameWidth, row * frameHeight, frameWidth, frameHeight, 0);
	}
}
