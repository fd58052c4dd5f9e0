/*
 * Linear searches that return the index of the first row whose leading entries match the given
 * values, or -1 when none does.
 */
package unnamed;

import java.util.Random;

public final class Searches {

    static {
        new Random();
    }

    /**
     * Each row needs at least two entries.
     */
    public static int indexOfPair(int[][] container, int elem1, int elem2) {
        for(int i = 0; i < container.length; i++) {
        	if(container[i][0] == elem1 && container[i][1] == elem2)
        		return i;
        }
        return -1;
    }

    /**
     * Each row needs at least four flags.
     */
    public static int indexOfFlags(boolean[][] flags, boolean a, boolean b, boolean c, boolean d) {
        for(int i = 0; i < flags.length; i++) {
            if(flags[i][0] == a && flags[i][1] == b && flags[i][2] == c && flags[i][3] == d)
                return i;
        }
        return -1;
    }
}
