/**
 * The grid of sprites that SpriteState lives in: its cells, frame counts and counters.
 */
public final class SpriteWorld {
    /**
     * These fields are static, so every SpriteWorld shares them and the newest constructor's
     * gridIndex replaces the old one.
     */
    public static int stageLevel;
    public static int gridOriginX;
    public static int gridOriginY;
    public static int cellWidth = 64;
    public static int cellHeight = 64;
    public static int[][] gridIndex;

    public final SpriteState[] sprites;
    public final boolean[][] specialCells;
    public boolean fastMode;
    public int speedFactor = 2;
    /**
     * One counter for each of the seven slots applySpawnSlot may be given.
     */
    public final int[] spawnCounts = new int[7];
    public int dispatchCount;
    public int dispatchedLevels;

    // Frame counts: a row per state (0 is an empty cell, 8 the altMode row), a column per action.
    private final int[][] frameCounts = {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 2, 6, 7, 4, 5, 8, 0, 0, 0},
        {0, 2, 6, 7, 4, 5, 8, 0, 0, 0},
        {0, 2, 6, 7, 4, 5, 8, 0, 0, 0},
        {0, 2, 6, 7, 4, 5, 8, 0, 0, 0},
        {0, 2, 6, 7, 4, 0, 0, 0, 0, 0},
        {0, 2, 6, 7, 4, 0, 8, 4, 4, 0},
        {0, 2, 6, 7, 4, 0, 0, 0, 0, 0},
        {0, 2, 6, 7, 4, 0, 0, 0, 0, 4},
        {0, 2, 6, 7, 4, 0, 0, 0, 0, 0},
    };

    public SpriteWorld(int columns, int rows) {
        gridIndex = new int[rows][columns];
        sprites = new SpriteState[rows * columns];
        specialCells = new boolean[rows][columns];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                // Row-major numbering: with 3 columns, cell (x 2, y 1) maps to index 5.
                gridIndex[y][x] = y * columns + x;
                // Each sprite is created with a back reference to this world.
                sprites[gridIndex[y][x]] = new SpriteState(this, null);
            }
        }
    }

    static int randomState(boolean plainOnly) {
        // Plain states run from 1 to 4, all states from 1 to 9, both ends included.
        return RandomUtil.between(1, plainOnly ? 4 : 9);
    }

    static float approach(float value, float target, float step) {
        // Moves value toward target by step without passing it: approach(3, 0, 2) is 1 and
        // approach(-1, 0, 2) is 0.
        return value > target ? Math.max(value - step, target) : Math.min(value + step, target);
    }

    static int[][] frameCountsOf(SpriteWorld world) {
        return world.frameCounts;
    }

    static boolean hasAnimation(SpriteWorld world, int state, int typeIdx) {
        // Row is the state and column the action, so state 5 has no animation for action 5 or 6.
        return world.frameCounts[state][typeIdx] > 0;
    }

    static int animIndexOf(SpriteWorld world, int action) {
        return action;
    }

    static boolean isSpecialCell(SpriteWorld world, int x, int y) {
        // Takes x and y but reads [y][x], matching how the constructor lays out the grid.
        return world.specialCells[y][x];
    }

    static void applySpawnSlot(SpriteWorld world, int slot) {
        world.spawnCounts[slot]++;
    }

    static void handleDispatch(SpriteWorld world) {
        world.dispatchCount++;
    }

    static void handleDispatchLevel(SpriteWorld world, int level) {
        // Adds each fired sprite's level, so the total grows by the level, not by one.
        world.dispatchedLevels += level;
    }

    static boolean isFastMode(SpriteWorld world) {
        return world.fastMode;
    }

    static int speedFactorOf(SpriteWorld world) {
        return world.speedFactor;
    }
}
