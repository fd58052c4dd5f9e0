package unnamed;

/**
 * Tables indexed by race. Each unitKinds row pairs with the same index in superweaponKinds and
 * superweaponCharges, so all three must stay equal length.
 */
public final class LevelData {

    public static int[][] unitKinds = new int[][]{{4, 2, 1, 13, 3, 0, 7, 9, 8},
                                                    {4, 5, 2, 1, 16, 15, 0, 11, 9, 8},
                                                    {5, 4, 2, 1, 13, 3, 0, 6, 9, 8},
                                                    {4, 5, 2, 1, 13, 15, 0, 6, 7, 9, 8},
                                                    {4, 5, 2, 1, 16, 3, 0, 12, 9, 8}};
    public static int[] superweaponKinds =         new int[]{0,         2,         1,
                0,         3};
    public static int[] superweaponCharges =         new int[]{7000,      5000,      2000,
                7000,      1500};
}
