package unnamed;

/**
 * Tables indexed by level. Each levelLayouts row pairs with the same index in levelKinds and
 * levelCosts, so all three must stay equal length.
 */
public final class LevelData {

    public static int[][] levelLayouts = new int[][]{{4, 2, 1, 13, 3, 0, 7, 9, 8},
                                                    {4, 5, 2, 1, 16, 15, 0, 11, 9, 8},
                                                    {5, 4, 2, 1, 13, 3, 0, 6, 9, 8},
                                                    {4, 5, 2, 1, 13, 15, 0, 6, 7, 9, 8},
                                                    {4, 5, 2, 1, 16, 3, 0, 12, 9, 8}};
    public static int[] levelKinds =         new int[]{0,         2,         1,
                0,         3};
    public static int[] levelCosts =         new int[]{7000,      5000,      2000,
                7000,      1500};
}
