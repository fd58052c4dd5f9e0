/*
 * Keeps an index into an array of int frames that advance and retreat step by one. The frames
 * array is held as given and read by current.
 */
package unnamed;

/** Cycles through a list of frames, wrapping around at both ends.
 */
public final class FrameCycler {
	private int[][] frames;
	private int index = 0;

	public FrameCycler(int[][] frames) {
		this.frames = frames;
	}

	public final void advance() {
		index++;

		if (index == frames.length) {
			index = 0;
		}
	}

	public final int[] current() {
		try {
			return frames[index];
		} catch (Exception e) {
			System.out.println("ASDF" + index);
			e.printStackTrace();
			return null;
		}
	}

	public final void retreat() {
		index--;

		if (index < 0) {
			index = frames.length - 1;
		}
	}

	/**
	 * No range check is made here, so a later current call with an index outside the array prints
	 * it and returns null.
	 */
	public final void setIndex(int index) {
		this.index = index;
	}
}
