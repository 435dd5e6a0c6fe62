import javax.microedition.lcdui.Graphics;

public final class Block {

    static Game game;

    public static byte[][][] frameTypes;
    public static short[][] levelColumns;
    public static short[] levelTimes;
    public static int levelIndex;
    public static int levelCountdown;

    public int type;
    public int type2;
    private byte fallDelay;
    private byte moveY;
    private byte moveZ;
    public int x;
    public int y;
    public int z;
    public int height;
    public boolean grounded;
    private byte fallSteps;
    public int animOffset;
    public int elapsed;
    public int animDuration;
    private boolean pendingMatch;
    public boolean changed;
    public Block next;

    static {
        levelIndex = 0;
        levelCountdown = -1;
    }

    // Creates a block whose type and variant are picked at random from the current level's weighted tables.
    public static final Block spawn(Game paramGame) {
        if (levelCountdown == -1) {
            levelCountdown = levelTimes[levelIndex];
        }
        int i = Util.random(levelColumns[levelIndex][(levelColumns[levelIndex].length - 1)]);
        int j = -1;
        int m = -1;
        for (int k = 0; k < levelColumns[levelIndex].length; k++) {
            if (i >= levelColumns[levelIndex][k])
                continue;
            j = frameTypes[levelIndex][k][0];
            int l = frameTypes[levelIndex][k].length - 1;
            m = frameTypes[levelIndex][k][(Util.random(l) + 1)];
            break;
        }
        if (levelCountdown != 222) {
            levelCountdown -= 1;
            if (levelCountdown == 0) {
                levelCountdown = -1;
                levelIndex += 1;
                if (levelIndex == frameTypes.length)
                    levelIndex = 0;
            }
        }
        Block localBlock = new Block(paramGame, j, m, -1, -1, -1);
        return localBlock;
    }

    public Block(Game paramGame, int paramType2, int paramHeight, int paramX, int paramY, int paramZ) {
        game = paramGame;
        type2 = paramType2;
        height = paramHeight;
        x = paramX;
        y = paramY;
        z = paramZ;
        grounded = true;
        initAnimation(0);
        type = (-1);
        next = null;
    }

    // Applies this block's gravity and movement processing for one simulation tick.
    public final void update() {
        fall();
        if (next != null)
            next.update();
    }

    public final void detach(Block paramBlock) {
        if (next == null) {
            return;
        }
        if (next == paramBlock) {
            next = next.next;
            game.blockCount -= 1;
            return;
        }
        next.detach(paramBlock);
    }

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
        fallDelay = 0;
        type = 0;
    }

    // Attempts to move this block to a target cell, optionally resolving a collision or start-fall state.
    public final boolean moveTo(int paramX, int paramY, int paramZ) {
        Block localBlock;
        if ((localBlock = game.board[paramX][paramY][paramZ]) != null) {
            if (localBlock.type2 == 3)
                return false;
            switch (type2) {
                default:
                    break;
                case 0:
                    if (localBlock.type2 == 5) {
                        localBlock.type = 3;
                        x = paramX;
                        y = paramY;
                        z = paramZ;
                        place();
                        if (grounded) {
                            fallDelay = 1;
                        } else
                            moveY = (-1);
                        type = 1;
                        return true;
                    }
                    if (localBlock.neighbor(grounded ? 1 : 0, grounded ? 0 : -1, 0) != null)
                        return false;
                    break;
                case 2:
                case 4:
                    Block localBlock2;
                    if (((localBlock2 = localBlock.neighbor(0, 0, 1)) != null)
                            && (localBlock2.neighbor(0, 0, 1) != null)) {
                        localBlock.settle();
                        return false;
                    }
                    if (localBlock2 != null) {
                        localBlock2.settle();
                        localBlock.neighbor(0, 0, 1);
                    }
                    break;
            }
            x = paramX;
            y = paramY;
            z = paramZ;
            place();
            localBlock.settle();
            settle();
        } else {
            x = paramX;
            y = paramY;
            z = paramZ;
            place();
            if (grounded) {
                fallDelay = 1;
            } else
                moveY = (-1);
            type = 1;
        }
        return true;
    }

    public final void removeFromBoard() {
        try {
            if (game.board[x][y][z] == this)
                game.board[x][y][z] = null;
        } catch (Exception localException) {
        }
    }

    // Selects the sequence offset and duration used by this block's current animation state.
    public final void initAnimation(int paramInt) {
        elapsed = 0;
        if (paramInt == 0) {
            animDuration = 0;
            switch (type2) {
                default:
                    animOffset = -1;
                    break;
                case 3:
                    animOffset = 36;
                    break;
                case 0:
                    animOffset = (0 + height);
                    break;
                case 6:
                    animOffset = 37;
                    break;
                case 1:
                    animOffset = (18 + height);
                    break;
                case 2:
                    animOffset = ((grounded ? 6 : 12) + height);
                    break;
                case 4:
                    animOffset = (30 + height);
                    break;
                case 5:
                    animOffset = (24 + height);
                    break;
            }
        } else if (paramInt == 1) {
            if (type2 == 3) {
                animOffset = 50;
                animDuration = 500;
            } else {
                animOffset = (38 + height);
                animDuration = 350;
            }
        } else {
            animOffset = (44 + height);
            animDuration = 300;
        }
    }

    public final void drawAt(Graphics paramGraphics, int paramX, int paramY) {
        if (type2 != 7) {
            game.headerSprite.setSequence(animOffset);
            game.headerSprite.advance(elapsed);
            if (game.headerSprite.getFrame() == 0)
                elapsed = game.headerSprite.getElapsed();
            game.headerSprite.draw(paramGraphics, paramX, paramY);
            if ((type2 == 1) && (type != 3) && (type != 2) && (game.blinkTimer < 0))
                game.blinkSprite.draw(paramGraphics, paramX, paramY);
        } else
            game.explodeSprite.draw(paramGraphics, paramX, paramY + 6);
    }

    public final void draw(Graphics paramGraphics) {
        if (type == -1)
            return;
        int i = 4 + x * 9 + y * 9;
        int j = 75 - x * 6 + y * 6 - z * 6;
        drawAt(paramGraphics, i, j);
    }

    public final void paint(Graphics paramGraphics) {
        int i = 4 + x * 9 + y * 9;
        int j = 75 - x * 6 + y * 6 - z * 6;
        drawAt(paramGraphics, i, j);
    }

    public final boolean advance(long paramLong) {
        elapsed = (int) (elapsed + paramLong);
        if ((animDuration > 0) && (elapsed < animDuration))
            return true;
        return false;
    }

    // Processes this block's falling or movement step and settles, retypes, or hands off simulation state when contact/support changes.
    public final void fall() {
        if (type == 3)
            return;
        if (type == 2) {
            if (type2 != 6)
                type = 3;
            return;
        }
        if ((fallDelay != 0) || (moveY != 0) || (moveZ != 0))
            switch (type2) {
                default:
                    break;
                case 0:
                case 5:
                case 1:
                    Block localBlock2;
                    if ((localBlock2 = tryMove(fallDelay, moveY, moveZ, true)) != null) {
                        if (localBlock2.type2 != 3) {
                            if (localBlock2.neighbor(fallDelay, moveY, moveZ) == null)
                                neighbor(fallDelay, moveY, moveZ);
                            localBlock2.settle();
                        }
                        settle();
                    }
                    break;
                case 2:
                case 4:
                    Block localBlock4;
                    Block localBlock3;
                    boolean bool2 = ((localBlock4 = neighbor(fallDelay, moveY, moveZ)) != null) && (localBlock4 != this);
                    if ((localBlock4 != null) && (localBlock4.type2 == 3)) {
                        settle();
                        break;
                    }
                    int k = 0;
                    while ((localBlock4 != null) && (k < 3)) {
                        if (localBlock4 == this) {
                            localBlock4.settle();
                            break;
                        }
                        localBlock3 = localBlock4.neighbor(0, 0, 1);
                        localBlock4.settle();
                        localBlock4 = localBlock3;
                        k++;
                    }
                    if (bool2) {
                        Block localBlock5;
                        if ((localBlock5 = neighbor(fallDelay, moveY, moveZ)) != null) {
                            localBlock5.neighbor(0, 0, 1);
                            neighbor(fallDelay, moveY, moveZ);
                            localBlock5.settle();
                        }
                        settle();
                    }
                    break;
                case 6:
                    if ((localBlock4 = tryMove(fallDelay, moveY, moveZ, true)) != null)
                        localBlock4.type = 2;
                    break;
            }
        if ((z <= 0) || (type2 == 3))
            return;
        if (game.board[x][y][(z - 1)] != null)
            return;
        moveZ = (-1);
    }

    public final void settle() {
        finishMove(true);
    }

    // Clears temporary movement state for the block after movement, impact, or swap handling.
    public final void finishMove(boolean paramBoolean) {
        if ((type == 2) || (type == 3))
            return;
        moveZ = 0;
        moveY = 0;
        fallDelay = 0;
        if ((type2 == 2) || (type2 == 4)) {
            if (type2 == 4)
                try {
                    if (game.board[x][y][(z + 1)] != null) {
                        game.board[x][y][(z + 1)].height = height;
                        if (game.board[x][y][(z + 1)].type2 == 5)
                            game.board[x][y][(z + 1)].type2 = 0;
                        game.board[x][y][(z + 1)].initAnimation(0);
                    }
                } catch (Exception localException) {
                }
            type2 = 0;
            initAnimation(0);
        } else if (type2 == 0) {
            if ((type != 2) && ((fallSteps == 2) || ((fallSteps == 1) && (z == 0) && (game.board[x][y][(z + 2)] != null)))) {
                type2 = 5;
                initAnimation(0);
            }
        }
        fallSteps = 0;
        type = 0;
        if (paramBoolean) {
            game.scorePending = true;
            changed = true;
        }
    }

    public final String toString() {
        return x + "/" + y + "/" + z + " type: " + type2 + " state: " + type;
    }

    public final int resolveMatches() {
        int j = 0;
        int k = 1;
        changed = false;
        int i = countConnected(height, 0);
        for (Block localBlock = game.blockList; localBlock != null; localBlock = localBlock.next) {
            if ((i >= 3) && (localBlock.pendingMatch)) {
                localBlock.type = 2;
                localBlock.initAnimation(1);
                switch (localBlock.type2) {
                    default:
                        break;
                    case 0:
                    case 3:
                        j += 30 * (localBlock.z + 1);
                        break;
                    case 1:
                        j += 700 * (localBlock.z + 1);
                        game.addPopup(4 + localBlock.x * 9 + localBlock.y * 9 + 8, 75 - localBlock.x * 6
                                + localBlock.y * 6 - 6 * localBlock.z, 0, localBlock.height + 2);
                        break;
                    case 5:
                        j += 30 * k;
                        k++;
                        break;
                }
            }
            localBlock.pendingMatch = false;
        }
        if (i > 3)
            j *= (i - 2);
        return j;
    }

    public final int countConnected(int paramInt1, int paramInt2) {
        if ((height != paramInt1) || (type == 2) || (type == 3) || (pendingMatch) || (type2 == 2)
                || (type2 == 4) || (type2 == 3))
            return paramInt2;
        paramInt2++;
        pendingMatch = true;
        changed = false;
        for (int i = 1; i >= -1; i -= 2) {
            Block localBlock;
            if ((localBlock = game.blockAt(x + i, y, z)) != null)
                paramInt2 = localBlock.countConnected(paramInt1, paramInt2);
            if ((localBlock = game.blockAt(x, y + i, z)) != null)
                paramInt2 = localBlock.countConnected(paramInt1, paramInt2);
            if ((localBlock = game.blockAt(x, y, z + i)) != null)
                paramInt2 = localBlock.countConnected(paramInt1, paramInt2);
        }
        return paramInt2;
    }

    public final Block neighbor(int paramInt1, int paramInt2, int paramInt3) {
        return tryMove(paramInt1, paramInt2, paramInt3, (type2 == 0) && (paramInt3 == 0));
    }

    // Moves this block by the given offset if the target cell is free; returns the blocking block,
    // or this block when the move is impossible.
    public final Block tryMove(int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean) {
        if (type2 == 3) {
            return this;
        }
        int i = x + paramInt1;
        int j = y + paramInt2;
        int k = z + paramInt3;
        Object localObject = null;
        try {
            if (((localObject = game.board[i][j][k]) == null) ||
                    ((localObject != null) && (((Block)localObject).type2 == 5) && (paramBoolean) && (z == 0))) {
                        if (localObject != null && ((Block)localObject).type2 == 5) {
                            ((Block)localObject).initAnimation(2);
                            ((Block)localObject).type = 2;
                            game.removeBlock(((Block)localObject));
                            game.addMover(((Block)localObject));
                            if (game.mode != 1) {
                                game.remaining += game.remaining == 0 ? 0 : -1;
                            }
                            game.dropCounter += 1;
                            int n = 30 * game.dropCounter;
                            game.levelScore += n;
                            game.addPopup(4 + ((Block)localObject).x * 9 + ((Block)localObject).y * 9 + 8, 75 - ((Block)localObject).x * 6 + ((Block)localObject).y * 6 - 6 * ((Block)localObject).z, n, 0);
                        }
                        game.board[x][y][z] = null;
                        x = i;
                        y = j;
                        z = k;
                        game.board[x][y][z] = this;
                        type = 1;
                        if (paramInt3 == -1) {
                            fallSteps = (byte)(fallSteps + 1);
                        }
                        return null;
                    } else {
                        return (Block)localObject;
                    }
        } catch (Exception localException) {
        }
        return this;
    }
}
