/**
 * Does with SpriteWorld and SpriteState what a game's screen does: spawns a 3 x 3 grid, selects
 * and fires one sprite, moves another into the emptied cell, and prints the grid as time goes on.
 */
public class Example {
    public static void main(String[] args) {
        SpriteWorld world = new SpriteWorld(3, 3);
        // specialCells is indexed [y][x], so this marks the bottom-right cell, the one that gets
        // state 9.
        world.specialCells[2][2] = true;
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                // 1 + 3 * y + x numbers the cells 1 to 9 row by row, so each sprite starts in a
                // different state; e.g. cell (2, 1) gets state 6.
                world.sprites[SpriteWorld.gridIndex[y][x]].spawn(x, y, 1 + 3 * y + x, 0, false);
            }
        }
        print(world, "spawned");

        SpriteState selected = world.sprites[SpriteWorld.gridIndex[0][0]];
        // The first dispatch only arms the sprite; the second, two steps on, fires it.
        selected.dispatch();
        print(world, "selected (0, 0)");
        selected.dispatch();
        print(world, "fired (0, 0)");
        for (int step = 1; step <= 20; step++) {
            update(world);
            print(world, "update " + step);
        }

        // The sprite at (1, 0) moves by offset (-1, 0) into the cell emptied by the fired sprite.
        world.sprites[SpriteWorld.gridIndex[0][1]].swapWithTile(1, 0, -1, 0);
        print(world, "moved (1, 0) into (0, 0)");
        SpriteState moved = world.sprites[SpriteWorld.gridIndex[0][0]];
        // No step limit: the loop runs until the moved sprite has both stopped and finished its
        // action.
        for (int step = 1; moved.isMoving() || moved.action != 0; step++) {
            update(world);
            print(world, "update " + step);
        }
    }

    static void update(SpriteWorld world) {
        for (SpriteState sprite : world.sprites) {
            // Each update is 0.05 s, and 16 is how far each velocity moves toward zero per update.
            sprite.update(0.05f, 16.0f);
        }
    }

    static void print(SpriteWorld world, String title) {
        System.out.println("-- " + title + ": dispatchCount " + world.dispatchCount
                + ", spawnCounts " + java.util.Arrays.toString(world.spawnCounts));
        for (int[] row : SpriteWorld.gridIndex) {
            StringBuilder line = new StringBuilder();
            for (int index : row) {
                SpriteState s = world.sprites[index];
                // Each cell shows state, a star when altMode is set, action, frame, position and
                // velocity.
                line.append(String.format("  s%d%s a%d f%d (%3d,%3d) v(%3.0f,%3.0f)", s.state, s.altMode ? "*" : " ",
                        s.action, s.frame, s.posX, s.posY, s.velocityX, s.velocityY));
            }
            System.out.println(line);
        }
    }
}
