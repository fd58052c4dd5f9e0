/*
 * Holds a table of ints, read from a resource as a count followed by that many big-endian ints, or
 * taken from an array.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Palette {
	int[] values;
	private int length;

	public Palette(String path) {
		// If a read fails, the trace is printed and values may stay null or be only partly filled.
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));

		try {
			length = in.readInt();
			values = new int[length];

			for (int i = 0; i < length; i++) {
				values[i] = in.readInt();
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Palette(int[] values) {
		this.values = values;
		length = values.length;
	}
}
