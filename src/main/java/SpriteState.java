/**
 * Per-sprite animation and movement state that a SpriteWorld drives each tick. spawn picks a
 * state, spawn slot and cell position; update then steps the animation, damps velocity toward zero
 * and, once stepTimer runs out, may start an ambient action. dispatch works in two calls: the
 * first starts action 1 and sets queued, and the second plays action 2 and notifies the world.
 * swapWithTile hands this sprite's data to a grid neighbour and empties itself. Frame limits come
 * from the owner's frameCountsOf table, with rows indexed by state (row 8 in alt mode) and columns
 * by animation index.
 */
public final class SpriteState {
    public float velocityX;
    public int action;
    public int frame;
    public int posY;
    public int posX;
    public int state;
    public int subFrame;
    public int level;
    public float stepTimer;
    public boolean paused;
    public boolean queued;
    public float idleTimer;
    public int direction;
    /**
     * The sprite looks up frame counts, animation availability and the sibling sprites array
     * through this owner.
     */
    private final SpriteWorld owner;
    public int actionCount;
    public float tickAccumulator;
    public boolean altMode;
    public boolean finished;
    public boolean active;
    public float velocityY;

    private SpriteState(SpriteWorld world) {
        this.owner = world;
    }

    public SpriteState(SpriteWorld world, SpriteStateMarker marker) {
        this(world);
    }


    // ============================================================
    // Query predicates
    // ============================================================

    public static boolean isSpecialActionOf(SpriteState state) {
        return state.isSpecialAction();
    }

    public static int levelFrameOf(SpriteState state) {
        return state.levelFrame();
    }

    private int levelFrame() {
        // The resting frame for a level: level 0 gives frame 0, and level n gives n+1, so level 3
        // gives frame 4.
        return level > 0 ? 2 + (level - 1) : 0;
    }

    /**
     * True only in alt mode for actions 2 and 9; these actions step subFrame instead of frame and
     * read their frame counts from row 8.
     */
    private boolean isSpecialAction() {
        if (altMode) {
            switch (action) {
                case 2:
                case 9:
                    return true;
            }
        }
        return false;
    }

    public final boolean isHoldAction() {
        return action == 1 || action == 4 || action == 2;
    }

    public final boolean isMoving() {
        return velocityX != 0.0f || velocityY != 0.0f;
    }

    /**
     * True while the sprite is busy: the idle timer is running, it is still moving, or it is in
     * action 1, 2 or 4. updateGroundState starts an ambient action only when this is false.
     */
    public final boolean isIdle() {
        return idleTimer > 0.0f || isMoving() || isHoldAction();
    }


    // ============================================================
    // Command / lifecycle methods
    // ============================================================

    public final void cancelQueued() {
        if (!queued) { return; }

        // Direction -1 makes action 1 start at frame 1 and play backward toward frame 0.
        startActionDirected(1, -1);
        queued = false;
    }

    /**
     * Copies every field except stepTimer, paused, finished, active, actionCount and owner, so the
     * target keeps its own timer and flags.
     */
    public final void copyFrom(SpriteState other) {
        state = other.state;
        direction = other.direction;
        tickAccumulator = other.tickAccumulator;
        subFrame = other.subFrame;
        level = other.level;
        idleTimer = other.idleTimer;
        posX = other.posX;
        posY = other.posY;
        velocityX = other.velocityX;
        velocityY = other.velocityY;
        altMode = other.altMode;
        frame = other.frame;
        queued = other.queued;
        action = other.action;
    }

    /**
     * Leaves posX, posY, direction, altMode, subFrame, tickAccumulator and stepTimer untouched;
     * state 0 marks the sprite as empty.
     */
    public final void reset() {
        queued = false;
        finished = false;
        idleTimer = 0.0f;
        level = 0;
        velocityY = 0.0f;
        velocityX = 0.0f;
        state = 0;
        action = 0;
        frame = 0;
        actionCount = 0;
    }

    public final void startAction(int action) {
        startActionDirected(action, 1);
    }

    public final void startActionDirected(int action, int direction) {
        this.action = action;
        this.direction = direction;
        // Clearing the accumulator stops leftover time from advancing the new action's first frame
        // early.
        tickAccumulator = 0.0f;

        if (altMode) {
            subFrame = 0;
        } else {
            frame = 0;
        }

        // Action 1 starts at frame 0 going forward or frame 1 going backward; action 3 starts at
        // 2; action 6 starts at 5; action 4 starts at 0 or, going backward, at the last frame of
        // column 4 for this state.
        switch (action) {
            case 1:
                this.frame = direction > 0 ? 0 : 1;
                return;
            case 3:
                this.frame = 2;
                return;
            case 4:
                this.frame = direction > 0 ? 0 : SpriteWorld.frameCountsOf(this.owner)[this.state][4] - 1;
                return;
            case 6:
                this.frame = 5;
                return;
            default:
                return;
        }
    }

    public final void spawn(int x, int y, int state, int level, boolean altMode) {
        reset();

        // State 0 means pick a random state, and state 8 means a random state in alt mode.
        if (state == 0) {
            state = SpriteWorld.randomState(level > 0);
        }
        if (state == 8) {
            state = SpriteWorld.randomState(true);
            altMode = true;
        }
        // State 9 is rerolled when it lands on a special cell.
        if (state == 9 && SpriteWorld.isSpecialCell(this.owner, x, y)) {
            state = SpriteWorld.randomState(true);
        }

        // The spawn slot is chosen from the final state: alt mode uses 5; level above 0 uses 1,
        // but only once stageLevel is at least 1; states up to 4 use 0; and states 5, 6, 7 and 9
        // use 2, 3, 4 and 6.
        if (altMode) {
            SpriteWorld.applySpawnSlot(this.owner, 5);
        } else if (level > 0) {
            if (SpriteWorld.stageLevel >= 1) {
                SpriteWorld.applySpawnSlot(this.owner, 1);
            }
        } else if (state <= 4) {
            SpriteWorld.applySpawnSlot(this.owner, 0);
        } else {
            switch (state) {
                case 5:
                    SpriteWorld.applySpawnSlot(this.owner, 2);
                    break;
                case 6:
                    SpriteWorld.applySpawnSlot(this.owner, 3);
                    break;
                case 7:
                    SpriteWorld.applySpawnSlot(this.owner, 4);
                    break;
                case 9:
                    SpriteWorld.applySpawnSlot(this.owner, 6);
                    break;
                default:
                    break;
            }
        }

        this.state = state;
        this.altMode = altMode;
        this.level = level;
        // Half a cell is added to the cell offset, so with origin 10, cellWidth 40 and x = 2 this
        // gives 10 + 20 + 80 = 110; the Y row stride also uses cellWidth.
        this.posX = SpriteWorld.gridOriginX + (SpriteWorld.cellWidth >> 1) + (SpriteWorld.cellWidth * x);
        this.posY = SpriteWorld.gridOriginY + (SpriteWorld.cellHeight >> 1) + (SpriteWorld.cellWidth * y);
        this.frame = levelFrame();
        resetStepTimer(true);
    }

    private void resetStepTimer(boolean immediate) {
        // Milliseconds become seconds: a fresh spawn waits 0 to 30 s, and later resets wait 10 to
        // 30 s, so 12500 gives 12.5.
        this.stepTimer = RandomUtil.between(immediate ? 0 : 10000, 30000) / 1000.0f;
    }

    /**
     * Unlike reset, this leaves state, level, velocity and subFrame alone.
     */
    public final void clearAction() {
        action = 0;
        actionCount = 0;
        frame = 0;
    }

    // ============================================================
    // Update methods
    // ============================================================

    public final void swapWithTile(int tileX, int tileY, int dx, int dy) {

        // The grid is indexed [row][column], so the neighbour is at column tileX+dx and row
        // tileY+dy.
        int neighborIndex = SpriteWorld.gridIndex[tileY + dy][tileX + dx];
        // The neighbour's position is read before copyFrom overwrites it.
        int savedX = owner.sprites[neighborIndex].posX;
        int savedY = owner.sprites[neighborIndex].posY;
        float offsetX = this.posX - savedX;
        float offsetY = this.posY - savedY;
        owner.sprites[neighborIndex].copyFrom(this);
        // Resetting after the copy leaves this cell empty but keeps its position.
        reset();
        owner.sprites[neighborIndex].posX = savedX;
        owner.sprites[neighborIndex].posY = savedY;
        // The neighbour keeps its own position and carries the gap as velocity, which update damps
        // back to zero; at 140 against 100, velocityX grows by 40.
        owner.sprites[neighborIndex].velocityX += offsetX;
        owner.sprites[neighborIndex].velocityY += offsetY;
    }

    public final void dispatch() {
        if (queued) {
            startAction(2);
            SpriteWorld.handleDispatch(this.owner);
            SpriteWorld.handleDispatchLevel(this.owner, this.level);

            if (!altMode) {
                // An alt-mode sprite is not marked finished; its action 2 completion instead
                // leaves alt mode through cancelQueued.
                finished = true;
            }
        } else {
            startActionDirected(1, 1);
            queued = true;
        }
    }

    /**
     * The animation steps before damping, so a movement stop seen this tick starts its follow-up
     * action, which advances from the next call.
     */
    public final void update(float deltaTime, float dampingStep) {
        stepAnimation(deltaTime);

        if (idleTimer > 0.0f) {
            idleTimer -= deltaTime;
        }
        // Velocity is frozen while action 2 plays.
        if (action != 2) {
            // Sampled before damping so that the stop reaction fires only on the call where both
            // axes reach zero.
            boolean wasMoving = velocityX != 0.0f || velocityY != 0.0f;
            if (velocityX != 0.0f) {
                velocityX = SpriteWorld.approach(velocityX, 0.0f, dampingStep);
            }
            if (velocityY != 0.0f) {
                velocityY = SpriteWorld.approach(velocityY, 0.0f, dampingStep);
            }
            if (wasMoving && velocityX == 0.0f && velocityY == 0.0f) {
                if (state == 6) {
                    startAction(7);
                } else if (altMode) {
                    startAction(9);
                }
            }
            // Action 4 never completes by itself in stepAnimation; it ends here once horizontal
            // velocity is zero.
            if (action == 4 && velocityX == 0.0f) {
                action = 0;
                frame = levelFrame();
            }
        }

        updateGroundState(deltaTime);
    }

    private void stepAnimation(float deltaTime) {
        if (action == 0) { return; }

        int typeIdx = SpriteWorld.animIndexOf(this.owner, this.action);
        // A missing animation makes the action complete on this call even if no tick elapsed.
        boolean completed = !SpriteWorld.hasAnimation(this.owner, this.state, typeIdx);

        if (accumulateTick(deltaTime)) {
            if (action == 1) {
                completed = true;
                // Action 1 completes when the frame leaves 0..1: forward 0→1→2 ends at frame 1,
                // and backward 1→0→-1 ends at the resting frame.
                if (frame >= 0 && frame < 2) {
                    completed = false;
                }
            } else if (action == 2) {
                if (altMode) {
                    completed = subFrame >= SpriteWorld.frameCountsOf(this.owner)[8][typeIdx];
                } else {
                    completed = frame >= SpriteWorld.frameCountsOf(this.owner)[this.state][typeIdx];
                }
            } else if (action == 4) {
                // Action 4 loops, wrapping past either end.
                if (frame >= SpriteWorld.frameCountsOf(this.owner)[this.state][typeIdx]) {
                    frame = 0;
                }
                if (frame < 0) {
                    frame = SpriteWorld.frameCountsOf(this.owner)[this.state][typeIdx] - 1;
                }
            } else if (action == 6) {
                int lastFrame = SpriteWorld.frameCountsOf(this.owner)[this.state][typeIdx] - 1;
                // Overshooting reflects: with last frame 7, frame 8 becomes 6 and the direction
                // reverses. Coming back below 5 completes.
                if (frame > lastFrame) {
                    frame = lastFrame - (frame - lastFrame);
                    direction = -direction;
                } else {
                    completed = frame < 5;
                }
            } else if (action == 3) {
                // Bounce the frame between 2 and the last frame; hitting the lower bound completes
                int lastFrame = SpriteWorld.frameCountsOf(this.owner)[this.state][typeIdx] - 1;
                // The loop repeats because one reflection can still leave the frame outside
                // 2..last when several steps elapsed at once.
                while (frame > lastFrame || frame < 2) {
                    if (frame > lastFrame) {
                        frame = lastFrame - (frame - lastFrame);
                        direction = -direction;
                    }
                    if (frame < 2) {
                        frame = 2 - (frame - 2);
                        direction = -direction;
                        completed = true;
                    }
                }
            } else if (action == 5) {
                completed = frame > 4;
            } else if (action == 8) {
                completed = frame >= SpriteWorld.frameCountsOf(this.owner)[this.state][typeIdx];
            } else if (action == 7) {
                completed = frame >= SpriteWorld.frameCountsOf(this.owner)[this.state][typeIdx];
            } else if (action == 9) {
                completed = subFrame >= SpriteWorld.frameCountsOf(this.owner)[8][typeIdx];
            }
        }

        if (completed) {
            // actionCount counts completions of the current action. Action 8 uses it to play
            // twice, because startAction does not clear it.
            actionCount++;
            if (action == 1) {
                frame = direction > 0 ? 1 : levelFrame();
            } else if (action == 2) {
                if (altMode) {
                    altMode = false;
                    // Returns before action is cleared; cancelQueued starts the reverse action 1
                    // when queued is set.
                    cancelQueued();
                    return;
                }
                // A non-alt action 2 empties the sprite entirely.
                reset();
            } else if (action == 6) {
                frame = 1;
            } else if (action == 5) {
                frame = levelFrame();
            } else if (action == 7) {
                frame = 0;
            } else if (action == 8) {
                if (actionCount < 2) {
                    startAction(action);
                    return;
                }
                frame = 0;
            } else if (action == 9) {
                subFrame = 0;
            } else if (action == 3) {
                frame = levelFrame();
            }
            action = 0;
            actionCount = 0;
        }
    }

    private void updateGroundState(float deltaTime) {
        // Ambient actions apply only to level-0 sprites outside action 3 and not in states 5, 7 or
        // 9.
        if (level > 0) { return; }
        if (action == 3) { return; }

        switch (state) {
            case 5:
            case 7:
            case 9:
                return;
        }

        stepTimer -= deltaTime;
        if (stepTimer < 0.0f) {
            // The timer is rerolled even when the sprite is busy, so a busy sprite skips this
            // round.
            resetStepTimer(false);
            if (!isIdle()) {
                // Only one ambient action is tried: state 6 uses 8, a queued sprite uses 6, and
                // others use 5. Each starts only if the state has that animation.
                if (state == 6) {
                    int typeIdx = SpriteWorld.animIndexOf(this.owner, 8);
                    if (SpriteWorld.hasAnimation(this.owner, this.state, typeIdx)) {
                        startAction(8);
                    }
                    return;
                }
                if (queued) {
                    int typeIdx = SpriteWorld.animIndexOf(this.owner, 6);
                    if (SpriteWorld.hasAnimation(this.owner, this.state, typeIdx)) {
                        startAction(6);
                    }
                    return;
                }
                int typeIdx = SpriteWorld.animIndexOf(this.owner, 5);
                if (SpriteWorld.hasAnimation(this.owner, this.state, typeIdx)) {
                    startAction(5);
                }
            }
        }
    }

    // Advances frame (or subFrame) by direction for each elapsed step; returns whether any step happened
    private boolean accumulateTick(float deltaTime) {
        // Fast mode shortens the step: with factor 2 it becomes 0.025 s, so a deltaTime of 0.06
        // gives two steps and carries 0.01 over.
        float stepDuration = 0.05f;
        if (SpriteWorld.isFastMode(this.owner)) {
            stepDuration /= SpriteWorld.speedFactorOf(this.owner);
        }

        boolean advanced = false;
        this.tickAccumulator += deltaTime;
        while (this.tickAccumulator >= stepDuration) {
            this.tickAccumulator -= stepDuration;
            if (isSpecialAction()) {
                this.subFrame += this.direction;
            } else {
                this.frame += this.direction;
            }
            advanced = true;
        }
        return advanced;
    }
}
