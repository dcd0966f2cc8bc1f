/*
 * These tests drive SpriteState through the cells of a 3 x 3 SpriteWorld and check its state,
 * action, frame, position and velocity against the world's counters and frame table. Most tests
 * start from the spawned helper, which fills cell (0, 0), and step time with updatesUntilDone or
 * direct update calls of 0.05 s. The second argument of update is the amount each velocity moves
 * toward zero per update, as the damping and swap tests show. SpriteWorld.gridIndex and stageLevel
 * are static and shared by every test, so a test that changes stageLevel puts it back.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SpriteStateTest {
    /**
     * JUnit Jupiter builds a new test instance for each test method by default, so each test gets
     * fresh sprites and counters; the static gridIndex is rebuilt with the same 3 x 3 layout each
     * time.
     */
    private final SpriteWorld world = new SpriteWorld(3, 3);

    // Spawns cell (0, 0) and holds off its ambient action unless a test asks for one.
    private SpriteState spawned(int state, int level, boolean altMode) {
        SpriteState sprite = world.sprites[SpriteWorld.gridIndex[0][0]];
        sprite.spawn(0, 0, state, level, altMode);
        // A step timer of 100 s is far longer than any test runs, so no ambient action starts by
        // itself; the ambient test sets it to 0.01 to force one.
        sprite.stepTimer = 100.0f;
        return sprite;
    }

    // Updates in 0.05 s steps until the action ends, and returns how many updates that took.
    private static int updatesUntilDone(SpriteState sprite) {
        int updates = 0;
        // The 100-update cap makes an action that never ends fail an assertion with 100 instead of
        // hanging the test run.
        while (sprite.action != 0 && updates < 100) {
            sprite.update(0.05f, 1.0f);
            updates++;
        }
        return updates;
    }

    @Test
    void spawnPlacesASpriteOnItsCell() {
        SpriteState sprite = world.sprites[SpriteWorld.gridIndex[1][2]];
        sprite.spawn(2, 1, 3, 0, false);
        assertEquals(3, sprite.state);
        assertFalse(sprite.altMode);
        // Positions are cell centres with the origin at 0: 2 * 64 + 64 / 2 = 160 and 1 * 64 + 32 =
        // 96.
        assertEquals(160, sprite.posX);
        assertEquals(96, sprite.posY);
        assertEquals(0, sprite.frame);
        assertEquals(1, world.spawnCounts[0]);
        assertTrue(sprite.stepTimer >= 0.0f && sprite.stepTimer <= 30.0f);

        // A requested state of 0 is replaced by a random state from 1 to 9.
        sprite.spawn(2, 1, 0, 0, false);
        assertTrue(sprite.state >= 1 && sprite.state <= 9);
    }

    @Test
    void spawnStateRules() {
        // Spawning state 8 gives an altMode sprite with a plain state from 1 to 4 and counts spawn
        // slot 5.
        SpriteState sprite = spawned(8, 0, false);
        assertTrue(sprite.altMode);
        assertTrue(sprite.state >= 1 && sprite.state <= 4);
        assertEquals(1, world.spawnCounts[5]);

        // State 9 on a special cell turns into a plain state, while at (1, 0), which is not
        // special, it stays 9 and counts slot 6.
        world.specialCells[0][0] = true;
        sprite = spawned(9, 0, false);
        assertTrue(sprite.state >= 1 && sprite.state <= 4);
        world.sprites[1].spawn(1, 0, 9, 0, false);
        assertEquals(9, world.sprites[1].state);
        assertEquals(1, world.spawnCounts[6]);

        sprite = spawned(0, 3, false);
        assertTrue(sprite.state >= 1 && sprite.state <= 4);
        // A level of 3 shows as frame 4, the same value levelFrameOf gives later.
        assertEquals(4, sprite.frame);
        assertEquals(0, world.spawnCounts[1]);
        SpriteWorld.stageLevel = 1;
        // The finally block restores the static stageLevel even if the spawn throws, so later
        // tests still see level 0.
        try {
            spawned(2, 1, false);
        } finally {
            SpriteWorld.stageLevel = 0;
        }
        assertEquals(1, world.spawnCounts[1]);
    }

    @Test
    void startActionSetsEachFirstFrame() {
        SpriteState sprite = spawned(1, 0, false);
        // Each row is {action, direction, expected first frame}; backwards play starts on the last
        // frame, e.g. action 4 has 4 frames in state 1's row, so direction -1 starts at frame 3.
        int[][] firstFrames = {{1, 1, 0}, {1, -1, 1}, {3, 1, 2}, {4, 1, 0}, {4, -1, 3}, {5, 1, 0}, {6, 1, 5}};
        for (int[] c : firstFrames) {
            sprite.frame = 9;
            sprite.startActionDirected(c[0], c[1]);
            assertEquals(c[0], sprite.action);
            assertEquals(c[1], sprite.direction);
            assertEquals(c[2], sprite.frame, "action " + c[0] + " direction " + c[1]);
        }
        // startAction without a direction plays forwards.
        sprite.startAction(2);
        assertEquals(1, sprite.direction);
        assertEquals(0, sprite.frame);

        sprite.altMode = true;
        sprite.frame = 3;
        sprite.subFrame = 4;
        // In altMode, starting action 9 resets subFrame but leaves the frame where it was.
        sprite.startAction(9);
        assertEquals(0, sprite.subFrame);
        assertEquals(3, sprite.frame);
    }

    @Test
    void dispatchArmsThenFires() {
        SpriteState sprite = spawned(2, 3, false);
        // The first dispatch only arms the sprite (action 1, queued); the second fires it,
        // counting one dispatch and adding the sprite's level 3 to dispatchedLevels.
        sprite.dispatch();
        assertEquals(1, sprite.action);
        assertTrue(sprite.queued);
        assertEquals(0, world.dispatchCount);

        sprite.dispatch();
        assertEquals(2, sprite.action);
        assertTrue(sprite.finished);
        assertEquals(1, world.dispatchCount);
        assertEquals(3, world.dispatchedLevels);

        // Cancelling a fired sprite returns it to action 1 played backwards from frame 1; once
        // another action such as 3 is running, cancelQueued leaves it alone.
        sprite.cancelQueued();
        assertEquals(1, sprite.action);
        assertEquals(-1, sprite.direction);
        assertEquals(1, sprite.frame);
        assertFalse(sprite.queued);
        sprite.startAction(3);
        sprite.cancelQueued();
        assertEquals(3, sprite.action);
    }

    @Test
    void altModeFireLeavesAltModeAndPlaysActionOneBackwards() {
        SpriteState sprite = spawned(8, 0, false);
        int state = sprite.state;
        sprite.dispatch();
        sprite.dispatch();
        assertFalse(sprite.finished);
        // Six updates cover the 6 frames of action 2, after which the altMode sprite leaves
        // altMode instead of emptying and plays action 1 backwards for 2 more updates, keeping its
        // state.
        for (int i = 0; i < 6; i++) {
            sprite.update(0.05f, 1.0f);
        }
        assertFalse(sprite.altMode);
        assertFalse(sprite.queued);
        assertEquals(1, sprite.action);
        assertEquals(-1, sprite.direction);
        assertEquals(2, updatesUntilDone(sprite));
        assertEquals(state, sprite.state);
        assertEquals(0, sprite.frame);
    }

    @Test
    void updateEndsAFiredSpriteEmpty() {
        SpriteState sprite = spawned(1, 0, false);
        sprite.dispatch();
        sprite.dispatch();
        // Action 2 has 6 frames in state 1's row, so the fired sprite empties to state 0 after 6
        // updates.
        assertEquals(6, updatesUntilDone(sprite));
        assertEquals(0, sprite.state);
        assertFalse(sprite.queued);
    }

    @Test
    void howEachActionEnds() {
        SpriteState sprite = spawned(1, 2, false);
        // Each row is {action, updates until it ends, frame it ends on}, all for a state 1 sprite
        // at level 2.
        int[][] ends = {{1, 2, 1}, {3, 9, 3}, {5, 5, 3}, {6, 5, 1}};
        for (int[] c : ends) {
            sprite.startAction(c[0]);
            assertEquals(c[1], updatesUntilDone(sprite), "updates of action " + c[0]);
            assertEquals(c[2], sprite.frame, "frame after action " + c[0]);
            assertEquals(0, sprite.actionCount);
        }

        sprite = spawned(6, 0, false);
        // State 6 is the only plain row with frames for action 8.
        sprite.startAction(8);
        assertEquals(8, updatesUntilDone(sprite));
        assertEquals(0, sprite.frame);
    }

    @Test
    void fastModeShortensTheStep() {
        SpriteState sprite = spawned(1, 0, false);
        sprite.startAction(5);
        world.fastMode = true;
        // With fastMode on, a single update already moves action 5 to frame 2.
        sprite.update(0.05f, 1.0f);
        assertEquals(2, sprite.frame);
    }

    @Test
    void dampingStartsTheFollowUpAction() {
        SpriteState sprite = spawned(6, 0, false);
        sprite.velocityX = 3.0f;
        sprite.velocityY = -1.0f;
        // A damping of 2.0 takes 3 to 1 and -1 to 0 in one update, the clamped step
        // SpriteWorld.approach computes; the follow-up action starts on the next update.
        sprite.update(0.05f, 2.0f);
        assertEquals(1.0f, sprite.velocityX);
        assertEquals(0.0f, sprite.velocityY);
        assertEquals(0, sprite.action);
        sprite.update(0.05f, 2.0f);
        assertEquals(7, sprite.action);
        assertEquals(4, updatesUntilDone(sprite));

        sprite = spawned(8, 0, false);
        sprite.velocityY = 1.0f;
        sprite.update(0.05f, 2.0f);
        // For an altMode sprite the follow-up is action 9, the only action its row 8 animates
        // besides 1 to 4.
        assertEquals(9, sprite.action);
    }

    @Test
    void holdActionFourLoopsUntilHorizontalVelocityStops() {
        SpriteState sprite = spawned(1, 1, false);
        sprite.startAction(4);
        sprite.velocityX = 5.0f;
        // With damping 1.0, velocityX falls 5, 4, 3, 2, 1 over these updates, so action 4 is still
        // looping; the fifth update reaches 0 and ends it.
        for (int i = 0; i < 4; i++) {
            sprite.update(0.05f, 1.0f);
        }
        assertEquals(4, sprite.action);
        assertEquals(0, sprite.frame);
        sprite.update(0.05f, 1.0f);
        assertEquals(0, sprite.action);
        assertEquals(2, sprite.frame);
    }

    @Test
    void ambientActionWhenTheStepTimerRunsOut() {
        // Each row is {state, level, expected ambient action}; state 5 gets none because its frame
        // row is 0 for actions 5 and 6.
        int[][] ambient = {{1, 0, 5}, {6, 0, 8}, {5, 0, 0}};
        for (int[] c : ambient) {
            SpriteState sprite = spawned(c[0], c[1], false);
            sprite.stepTimer = 0.01f;
            sprite.update(0.05f, 1.0f);
            assertEquals(c[2], sprite.action, "state " + c[0]);
        }
        SpriteState sprite = spawned(2, 0, false);
        // A queued sprite gets action 6 as its ambient action, and the timer is rearmed with 10 to
        // 30 s.
        sprite.queued = true;
        sprite.stepTimer = 0.01f;
        sprite.update(0.05f, 1.0f);
        assertEquals(6, sprite.action);
        assertTrue(sprite.stepTimer >= 10.0f && sprite.stepTimer <= 30.0f);

        sprite = spawned(2, 0, false);
        // A moving sprite starts no ambient action, though its timer is still rearmed.
        sprite.velocityX = 5.0f;
        sprite.stepTimer = 0.01f;
        sprite.update(0.05f, 1.0f);
        assertEquals(0, sprite.action);
        assertTrue(sprite.stepTimer >= 10.0f);
    }

    @Test
    void swapWithTileMovesTheSpriteIntoItsNeighbour() {
        SpriteState neighbour = spawned(2, 0, false);
        SpriteState sprite = world.sprites[SpriteWorld.gridIndex[1][0]];
        sprite.spawn(0, 1, 3, 2, true);
        sprite.queued = true;
        // Arguments are the cell (0, 1) and the offset (0, -1) toward the neighbour at (0, 0),
        // which takes over the mover's state, level, altMode and queued flag, while the mover is
        // left empty at its own centre.
        sprite.swapWithTile(0, 1, 0, -1);

        assertEquals(3, neighbour.state);
        assertEquals(2, neighbour.level);
        assertTrue(neighbour.altMode);
        assertTrue(neighbour.queued);
        assertEquals(32, neighbour.posY);
        // The neighbour starts one cell height away in velocity, 64, so with damping 16 four
        // updates bring it to rest, after which the altMode sprite starts action 9.
        assertEquals(64.0f, neighbour.velocityY);
        assertEquals(0, sprite.state);
        assertFalse(sprite.queued);
        assertEquals(96, sprite.posY);

        for (int i = 0; i < 4; i++) {
            neighbour.update(0.05f, 16.0f);
        }
        assertFalse(neighbour.isMoving());
        assertEquals(9, neighbour.action);
    }

    @Test
    void statusQueries() {
        SpriteState sprite = spawned(1, 3, false);
        assertFalse(sprite.isIdle());
        assertEquals(4, SpriteState.levelFrameOf(sprite));
        sprite.level = 0;
        assertEquals(0, SpriteState.levelFrameOf(sprite));

        sprite.idleTimer = 1.0f;
        assertTrue(sprite.isIdle());
        sprite.idleTimer = 0.0f;
        sprite.velocityY = 1.0f;
        assertTrue(sprite.isMoving());
        // A moving sprite counts as idle even with idleTimer at 0.
        assertTrue(sprite.isIdle());
        sprite.velocityY = 0.0f;

        // Only actions 1, 2 and 4 are hold actions, and only 2 and 9 are special, and those only
        // in altMode.
        for (int action = 0; action <= 9; action++) {
            sprite.action = action;
            assertEquals(action == 1 || action == 2 || action == 4, sprite.isHoldAction());
            assertEquals(sprite.isHoldAction(), sprite.isIdle());
            assertFalse(SpriteState.isSpecialActionOf(sprite));
            sprite.altMode = true;
            assertEquals(action == 2 || action == 9, SpriteState.isSpecialActionOf(sprite));
            sprite.altMode = false;
        }

        sprite.startAction(6);
        sprite.actionCount = 1;
        // clearAction resets the action, frame and actionCount together.
        sprite.clearAction();
        assertEquals(0, sprite.action);
        assertEquals(0, sprite.frame);
        assertEquals(0, sprite.actionCount);
    }
}
