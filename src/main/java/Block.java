/*
 * Models one piece on a 3D grid of board cells, along with the weighted schedule used to spawn new
 * pieces. Blocks form a singly linked list through next, and update walks that list. Each fall
 * step moves a block through tryMove, which rewrites game.board and may crush or push other
 * blocks; finishMove then settles the block and may change its type. resolveMatches flood-fills
 * same-height neighbours through countConnected, then marks and scores groups of three or more.
 * Drawing maps grid x/y/z to isometric screen coordinates and replays each block's own elapsed
 * time on the shared block sprite.
 */
import javax.microedition.lcdui.Graphics;

public final class Block {

    static Game game;

    /**
     * Per wave, each row holds the block type at element 0 and candidate heights after it.
     * waveWeights holds matching thresholds, checked in order, and its last entry bounds the
     * random roll.
     */
    public static byte[][][] waveTypes;
    public static short[][] waveWeights;
    public static short[] waveLengths;
    public static int waveIndex;
    /**
     * A value of -1 means reload from waveLengths on the next spawn. A value of 222 is never
     * decremented, so that wave repeats indefinitely.
     */
    public static int waveCountdown;

    /**
     * State -1 is unplaced and skipped by draw. State 0 is settled and 1 is moving. State 2 is set
     * on a match or crush, and fall turns it into 3 on the next tick unless the type is 6. States
     * 2 and 3 are skipped by movement and matching.
     */
    public int state;
    public int type;
    /**
     * One step per axis; any nonzero value makes fall try to move the block on the next tick.
     */
    private byte moveX;
    private byte moveY;
    private byte moveZ;
    public int x;
    public int y;
    public int z;
    public int height;
    public boolean grounded;
    /**
     * Counts downward steps since the last settle; finishMove reads it and then resets it.
     */
    private byte fallSteps;
    public int animOffset;
    public int elapsed;
    public int animDuration;
    /**
     * Visited flag for the countConnected flood fill, cleared for every listed block by
     * resolveMatches.
     */
    private boolean pendingMatch;
    public boolean changed;
    public Block next;

    static {
        waveIndex = 0;
        waveCountdown = -1;
    }

    // Creates a block whose type and variant are picked at random from the current level's weighted tables.
    public static final Block spawn(Game owner) {
        // The countdown is loaded lazily, so a wave's length is read only when its first block
        // spawns.
        if (waveCountdown == -1) {
            waveCountdown = waveLengths[waveIndex];
        }
        // Example: with thresholds {40, 70, 100}, a roll of 55 fails 40 and passes 70, so row 1
        // supplies the type. One of that row's heights after element 0 is then picked at random.
        int roll = Util.random(waveWeights[waveIndex][waveWeights[waveIndex].length - 1]);
        int newType = -1;
        int newHeight = -1;
        for (int k = 0; k < waveWeights[waveIndex].length; k++) {
            if (roll >= waveWeights[waveIndex][k])
                continue;
            newType = waveTypes[waveIndex][k][0];
            int heightCount = waveTypes[waveIndex][k].length - 1;
            newHeight = waveTypes[waveIndex][k][Util.random(heightCount) + 1];
            break;
        }
        // A countdown loaded as 5 reaches 0 on the fifth spawn. It then resets to -1 and the next
        // wave starts, wrapping back to wave 0 after the last one.
        if (waveCountdown != 222) {
            waveCountdown -= 1;
            if (waveCountdown == 0) {
                waveCountdown = -1;
                waveIndex += 1;
                if (waveIndex == waveTypes.length)
                    waveIndex = 0;
            }
        }
        // Coordinates stay -1 until moveTo or place puts the block on the board.
        return new Block(owner, newType, newHeight, -1, -1, -1);
    }

    /**
     * game is static, so the owner passed to the most recent constructor is the one every block
     * uses. State -1 keeps the new block out of draw until it is placed.
     */
    public Block(Game owner, int blockType, int blockHeight, int cellX, int cellY, int cellZ) {
        game = owner;
        type = blockType;
        height = blockHeight;
        x = cellX;
        y = cellY;
        z = cellZ;
        grounded = true;
        initAnimation(0);
        state = -1;
        next = null;
    }

    // Applies this block's gravity and movement processing for one simulation tick.
    public final void update() {
        fall();
        // Recursing through next means one call on the list head steps every block in the chain.
        if (next != null)
            next.update();
    }

    /**
     * Unlinks the given block from somewhere after this one and decrements the game's count. It
     * never removes this block itself and does nothing if the block isn't found.
     */
    public final void detach(Block block) {
        if (next == null) {
            return;
        }
        if (next == block) {
            next = next.next;
            game.blockCount -= 1;
            return;
        }
        next.detach(block);
    }

    /**
     * Clears the links from the tail backwards, so that every block in the chain drops its next
     * reference.
     */
    public final void releaseChain() {
        if (next != null)
            next.releaseChain();
        next = null;
    }

    // Publishes this block into the board cell and seeds its settled movement state.
    public final void place() {
        game.board[x][y][z] = this;
        moveZ = 0;
        moveY = 0;
        moveX = 0;
        state = 0;
    }

    // Attempts to move this block to a target cell, optionally resolving a collision or start-fall state.
    public final boolean moveTo(int toX, int toY, int toZ) {
        Block target;
        // Type 3 is an immovable obstacle; moving onto it always fails.
        if ((target = game.board[toX][toY][toZ]) != null) {
            if (target.type == 3)
                return false;
            switch (type) {
                default:
                    break;
                case 0:
                    // A type 0 block entering a type 5 cell takes the cell and marks the old
                    // occupant as state 3. It then starts sliding +x when grounded, or -y
                    // otherwise.
                    if (target.type == 5) {
                        target.state = 3;
                        x = toX;
                        y = toY;
                        z = toZ;
                        place();
                        if (grounded) {
                            moveX = 1;
                        } else
                            moveY = -1;
                        state = 1;
                        return true;
                    }
                    // neighbor actually tries to push the target one cell in the slide direction.
                    // A non-null result means the push failed, so the move is refused.
                    if (target.neighbor(grounded ? 1 : 0, grounded ? 0 : -1, 0) != null)
                        return false;
                    break;
                case 2:
                case 4:
                    Block above;
                    // target.neighbor(0,0,1) lifts the target up a cell when the cell above it is
                    // free. If one block sits above it, that block is lifted instead; if two are
                    // stacked above, nothing can rise and the move fails.
                    if (((above = target.neighbor(0, 0, 1)) != null)
                            && (above.neighbor(0, 0, 1) != null)) {
                        target.settle();
                        return false;
                    }
                    // With the upper block raised, the second neighbor call lifts the target into
                    // the cell it vacated.
                    if (above != null) {
                        above.settle();
                        target.neighbor(0, 0, 1);
                    }
                    break;
            }
            // This block takes the target's cell, and both blocks settle and are marked changed.
            x = toX;
            y = toY;
            z = toZ;
            place();
            target.settle();
            settle();
        } else {
            x = toX;
            y = toY;
            z = toZ;
            place();
            if (grounded) {
                moveX = 1;
            } else
                moveY = -1;
            state = 1;
        }
        return true;
    }

    public final void removeFromBoard() {
        // Out-of-range coordinates, such as the -1 of an unplaced block, throw an exception here
        // that is ignored. The identity check leaves a cell alone if another block already
        // occupies it.
        try {
            if (game.board[x][y][z] == this)
                game.board[x][y][z] = null;
        } catch (Exception e) {
        }
    }

    // Selects the sequence offset and duration used by this block's current animation state.
    public final void initAnimation(int phase) {
        elapsed = 0;
        // Phase 0 selects an idle sequence with no duration. For example, type 1 at height 2 uses
        // sequence 20, and a non-grounded type 2 at height 2 uses 14.
        if (phase == 0) {
            animDuration = 0;
            switch (type) {
                default:
                    animOffset = -1;
                    break;
                case 3:
                    animOffset = 36;
                    break;
                case 0:
                    animOffset = height;
                    break;
                case 6:
                    animOffset = 37;
                    break;
                case 1:
                    animOffset = 18 + height;
                    break;
                case 2:
                    animOffset = (grounded ? 6 : 12) + height;
                    break;
                case 4:
                    animOffset = 30 + height;
                    break;
                case 5:
                    animOffset = 24 + height;
                    break;
            }
        } else if (phase == 1) {
            // Phase 1 is the match animation started by resolveMatches: 500 ms for type 3 and 350
            // ms otherwise.
            if (type == 3) {
                animOffset = 50;
                animDuration = 500;
            } else {
                animOffset = 38 + height;
                animDuration = 350;
            }
        } else {
            // Phase 2 is the crush animation that tryMove starts on a type 5 block.
            animOffset = 44 + height;
            animDuration = 300;
        }
    }

    public final void drawAt(Graphics g, int screenX, int screenY) {
        if (type != 7) {
            // The sprite is shared, so it is reset to this block's sequence and fast-forwarded by
            // this block's own elapsed time.
            game.blockSprite.setSequence(animOffset);
            game.blockSprite.advance(elapsed);
            // After a looping sequence wraps to frame 0, the sprite's leftover time replaces
            // elapsed, which keeps the counter small.
            if (game.blockSprite.getFrame() == 0)
                elapsed = game.blockSprite.getElapsed();
            game.blockSprite.draw(g, screenX, screenY);
            // Type 1 blocks get a blink overlay while they are not matched and the game's blink
            // timer is negative.
            if ((type == 1) && (state != 3) && (state != 2) && (game.blinkTimer < 0))
                game.blinkSprite.draw(g, screenX, screenY);
        } else
            game.explodeSprite.draw(g, screenX, screenY + 6);
    }

    public final void draw(Graphics g) {
        if (state == -1)
            return;
        // Example: x=2, y=1, z=0 gives screenX 4+18+9=31 and screenY 75-12+6=69. Each level up
        // moves the block 6 pixels higher on screen.
        int screenX = 4 + x * 9 + y * 9;
        int screenY = 75 - x * 6 + y * 6 - z * 6;
        drawAt(g, screenX, screenY);
    }

    /**
     * Unlike draw, paint also draws blocks that are still unplaced (state -1).
     */
    public final void paint(Graphics g) {
        int screenX = 4 + x * 9 + y * 9;
        int screenY = 75 - x * 6 + y * 6 - z * 6;
        drawAt(g, screenX, screenY);
    }

    /**
     * Returns true only while a timed animation (phase 1 or 2) is still running. A zero duration
     * always gives false.
     */
    public final boolean advance(long delta) {
        elapsed = (int) (elapsed + delta);
        if ((animDuration > 0) && (elapsed < animDuration))
            return true;
        return false;
    }

    // Processes this block's falling or movement step and settles, retypes, or hands off simulation state when contact/support changes.
    public final void fall() {
        if (state == 3)
            return;
        // A matched block stays at state 2 for one tick before becoming 3. Type 6 stays at state 2
        // instead.
        if (state == 2) {
            if (type != 6)
                state = 3;
            return;
        }
        if ((moveX != 0) || (moveY != 0) || (moveZ != 0))
            switch (type) {
                default:
                    break;
                case 0:
                case 5:
                case 1:
                    Block hit;
                    // For these types tryMove moves the block. If another block is hit, that block
                    // is pushed one step; if the push frees the cell, this block follows into it.
                    // Both blocks then settle.
                    if ((hit = tryMove(moveX, moveY, moveZ, true)) != null) {
                        if (hit.type != 3) {
                            if (hit.neighbor(moveX, moveY, moveZ) == null)
                                neighbor(moveX, moveY, moveZ);
                            hit.settle();
                        }
                        settle();
                    }
                    break;
                case 2:
                case 4:
                    Block blocker;
                    Block nextUp;
                    // This call already moves the block when the cell is free. A blocker equal to
                    // this block means the move was out of bounds.
                    boolean blocked = ((blocker = neighbor(moveX, moveY, moveZ)) != null) && (blocker != this);
                    if ((blocker != null) && (blocker.type == 3)) {
                        settle();
                        break;
                    }
                    int lifted = 0;
                    // Walks up the stack in front of the block, lifting each blocker one cell or
                    // settling it. The walk stops after three levels, when a lift succeeds, or
                    // when the move is impossible.
                    while ((blocker != null) && (lifted < 3)) {
                        if (blocker == this) {
                            blocker.settle();
                            break;
                        }
                        nextUp = blocker.neighbor(0, 0, 1);
                        blocker.settle();
                        blocker = nextUp;
                        lifted++;
                    }
                    // After the lift, the block retries: it raises the front block again, steps
                    // forward, and settles both.
                    if (blocked) {
                        Block front;
                        if ((front = neighbor(moveX, moveY, moveZ)) != null) {
                            front.neighbor(0, 0, 1);
                            neighbor(moveX, moveY, moveZ);
                            front.settle();
                        }
                        settle();
                    }
                    break;
                case 6:
                    // A moving type 6 block sets state 2 on whatever block it runs into.
                    if ((blocker = tryMove(moveX, moveY, moveZ, true)) != null)
                        blocker.state = 2;
                    break;
            }
        // Gravity: a block that is not type 3, above level 0, and over an empty cell gets moveZ
        // -1, so it falls on the next tick.
        if ((z <= 0) || (type == 3))
            return;
        if (game.board[x][y][z - 1] != null)
            return;
        moveZ = -1;
    }

    public final void settle() {
        finishMove(true);
    }

    // Clears temporary movement state for the block after movement, impact, or swap handling.
    public final void finishMove(boolean markChanged) {
        // Matched or finished blocks keep their state and are not touched.
        if ((state == 2) || (state == 3))
            return;
        moveZ = 0;
        moveY = 0;
        moveX = 0;
        if ((type == 2) || (type == 4)) {
            // A type 4 block passes its height to the block above it and turns a type 5 there into
            // type 0. At the top level, the z+1 index throws an exception and is ignored.
            if (type == 4)
                try {
                    if (game.board[x][y][z + 1] != null) {
                        game.board[x][y][z + 1].height = height;
                        if (game.board[x][y][z + 1].type == 5)
                            game.board[x][y][z + 1].type = 0;
                        game.board[x][y][z + 1].initAnimation(0);
                    }
                } catch (Exception e) {
                }
            // Both type 2 and type 4 become plain type 0 once they settle.
            type = 0;
            initAnimation(0);
        } else if (type == 0) {
            // A type 0 block becomes type 5 after falling two cells. It also does so after falling
            // one cell to level 0 when a block sits two cells above it.
            if ((state != 2) && ((fallSteps == 2) || ((fallSteps == 1) && (z == 0) && (game.board[x][y][z + 2] != null)))) {
                type = 5;
                initAnimation(0);
            }
        }
        fallSteps = 0;
        state = 0;
        // Setting scorePending makes the game run a match check on the changed blocks.
        if (markChanged) {
            game.scorePending = true;
            changed = true;
        }
    }

    public final String toString() {
        return x + "/" + y + "/" + z + " type: " + type + " state: " + state;
    }

    public final int resolveMatches() {
        int score = 0;
        int dropStep = 1;
        changed = false;
        // Flood-fills from this block, marking pendingMatch on every connected block of the same
        // height.
        int connected = countConnected(height, 0);
        for (Block block = game.blockList; block != null; block = block.next) {
            // Only a group of three or more is matched. The loop still clears pendingMatch on
            // every listed block, so the next fill starts fresh.
            if ((connected >= 3) && (block.pendingMatch)) {
                block.state = 2;
                block.initAnimation(1);
                switch (block.type) {
                    default:
                        break;
                    case 0:
                    case 3:
                        score += 30 * (block.z + 1);
                        break;
                    case 1:
                        score += 700 * (block.z + 1);
                        game.addPopup(4 + block.x * 9 + block.y * 9 + 8, 75 - block.x * 6
                                + block.y * 6 - 6 * block.z, 0, block.height + 2);
                        break;
                    // Type 5 blocks score 30, 60, 90 and so on, in list order.
                    case 5:
                        score += 30 * dropStep;
                        dropStep++;
                        break;
                }
            }
            block.pendingMatch = false;
        }
        // Example: four type 0 blocks at z=0 score 4×30=120, then ×(4−2)=240. A group of exactly
        // three gets no multiplier.
        if (connected > 3)
            score *= (connected - 2);
        return score;
    }

    public final int countConnected(int matchHeight, int count) {
        // The fill stops at blocks of another height, blocks already matched or visited, and types
        // 2, 3 and 4.
        if ((height != matchHeight) || (state == 2) || (state == 3) || (pendingMatch) || (type == 2)
                || (type == 4) || (type == 3))
            return count;
        count++;
        pendingMatch = true;
        changed = false;
        // d takes the values +1 and −1, covering all six face neighbours.
        for (int d = 1; d >= -1; d -= 2) {
            Block other;
            if ((other = game.blockAt(x + d, y, z)) != null)
                count = other.countConnected(matchHeight, count);
            if ((other = game.blockAt(x, y + d, z)) != null)
                count = other.countConnected(matchHeight, count);
            if ((other = game.blockAt(x, y, z + d)) != null)
                count = other.countConnected(matchHeight, count);
        }
        return count;
    }

    /**
     * Not a lookup: it tries to move this block by the offset. A type 0 block moving sideways may
     * crush a type 5 block.
     */
    public final Block neighbor(int dx, int dy, int dz) {
        return tryMove(dx, dy, dz, (type == 0) && (dz == 0));
    }

    // Moves this block by the given offset if the target cell is free; returns the blocking block,
    // or this block when the move is impossible.
    public final Block tryMove(int dx, int dy, int dz, boolean crush) {
        // Type 3 never moves, and getting itself back tells the caller the move is impossible.
        if (type == 3) {
            return this;
        }
        int toX = x + dx;
        int toY = y + dy;
        int toZ = z + dz;
        Block target = null;
        try {
            // The target cell must be empty, or hold a type 5 block that this block crushes while
            // at level 0. An out-of-range cell throws an exception and ends up returning this.
            if (((target = game.board[toX][toY][toZ]) == null) ||
                    ((target != null) && (target.type == 5) && (crush) && (z == 0))) {
                        if (target != null && target.type == 5) {
                            target.initAnimation(2);
                            target.state = 2;
                            game.removeBlock(target);
                            game.addMover(target);
                            if (game.mode != 1) {
                                // Outside mode 1, each crush lowers game.remaining, stopping at 0.
                                game.remaining += game.remaining == 0 ? 0 : -1;
                            }
                            game.dropCounter += 1;
                            // Successive crushes score 30, 60, 90 and so on, as dropCounter grows.
                            int points = 30 * game.dropCounter;
                            game.levelScore += points;
                            game.addPopup(4 + target.x * 9 + target.y * 9 + 8, 75 - target.x * 6 + target.y * 6 - 6 * target.z, points, 0);
                        }
                        // The old cell is cleared before the new one is written, so the block
                        // occupies exactly one cell.
                        game.board[x][y][z] = null;
                        x = toX;
                        y = toY;
                        z = toZ;
                        game.board[x][y][z] = this;
                        state = 1;
                        // Only downward steps count toward the type 5 conversion in finishMove.
                        if (dz == -1) {
                            fallSteps = (byte)(fallSteps + 1);
                        }
                        return null;
                    } else {
                        return target;
                    }
        } catch (Exception e) {
        }
        return this;
    }
}
