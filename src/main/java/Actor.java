/*
 * Holds one game entity's position, velocity, bounds, finite-state-machine state and animation
 * counters, plus a large set of statics shared by every actor, drawn through the MIDP Graphics in
 * g. setState resets the frame counters whenever the state really changes, updateAnim advances
 * frameTick against the Animation's per-frame duration, and isAnimDone reports the wrap. The
 * movement helpers read the level on a 12-pixel tile grid through GameWorld.tileAtOrZero, treating
 * codes above 10 as occupied and 19 and up as grabbable edges. measureHeight caches the tile codes
 * around the bounds into fields that the wall-hold and ledge code read afterwards, so it must run
 * before them in a tick. alignFrame and kickUp move posX/posY onto bounds edges or tile centers
 * after a state change.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
    // --- Spawn / flags / state ---
    public int startX;
    public int startY;
    /**
     * Bit 0x40 freezes updateAnim and is cleared by every real setState; bit 0x100 is set on an
     * actor while another actor is attached to it through setAttached.
     */
    public int flags; // bit flags
    /**
     * Updated by setState on each real change, except when leaving state 24, so after 24 it still
     * holds the state that came before 24; tryHoldWall refuses to grab when it is 28.
     */
    public int prevState = -1;
    /**
     * -1 means no queued action; advanceSequence fills it with the next state of the combo
     * sequence.
     */
    public int nextAction = -1;
    public int state = -1; // FSM state
    public int frameIndex; // current frame idx
    /**
     * A negative value stops updateAnim and makes draw use the whole-state or single-frame
     * overloads instead of the per-frame one.
     */
    public int frameTick; // ticks spent on the current frame
    public int animTimer; // ticks since the state was entered
    // --- Bounding boxes ---
    public int[] bounds; // current bounds [x1,y1,x2,y2]
    public int[] prevBounds;
    public int[] boxCopy;
    public boolean stateChanged;
    /**
     * Set when updateAnim wraps past the last frame, cleared by setState; isAnimDone uses it to
     * pin the frame.
     */
    public boolean animDone;
    public Animation anim; // animation object
    public Actor child;
    /**
     * The actor this one is attached to; only setAttached should change it so the 0x100 flag on
     * the target stays in step.
     */
    public Actor attachedTo;
    // --- Movement ---
    public int velX;
    public int velY;
    public int pushX;
    public int pushY;
    public int posX; // world position (pixels)
    public int posY;
    public int fallFrames;
    public boolean facingLeft;
    public int targetY;
    public int kind; // actor kind
    public int layer;
    public int phase;
    public int health;
    public int maxHp;
    public int damageTaken;
    public boolean skipNextMove;
    public int cooldown;
    public int action;
    public int counter;
    public int homeY;
    public int attackTimer;
    public int attackCooldown;
    public int fallTicks;
    private int linkId;
    private int extraData;
    private int[] boundsCache;
    public static boolean debugEnabled;
    public static boolean paused;
    public static int frameCounter;
    private static int[] scratch = new int[4];
    public Actor partner;
    public static Actor attacker;
    public static Actor grabbedItem;
    /**
     * Progress index into the combo sequence walked by advanceSequence; a negative value disables
     * the combo and clears nextAction.
     */
    public static int spawnCount;
    // state / key pairs of the combo sequence
    static final int[] ANIM_FRAMES = {52, 53, 54, 55, 102, 65568, 65568, 65568, 65568};
    /**
     * Target centre points that alignFrame keeps under the bounds centre for masks 4 and 32.
     */
    private int anchorX;
    private int anchorY;
    // --- Tiles around the actor ---
    private int tileTop;
    private int tileUnderTop;
    private int tileAboveFeet;
    /**
     * Tile code under the feet as sampled by measureHeight; values of 10 and up count as ground,
     * and the slope branches key off its exact value.
     */
    private int collisionCode;
    private int tileUnderFeet;
    private int leftHitCode;
    private int rightHitCode;
    private int leftCount;
    private int rightCount;
    private int tileHeadLeft;
    private int tileHeadRight;
    private int tileTopLeftCorner;
    private int tileTopRightCorner;
    private int tileBottomLeft;
    private int tileBottomRight;
    private int prevTileBelow;
    private int stepHeightLeft;
    private int stepHeightRight;
    public boolean canAct;
    private boolean ladderTop;
    private boolean ladderBottom;
    private boolean climbing;
    private boolean dropAllowed;
    private boolean landing;
    private static int farTileA;
    private static int farTileB;
    private static int farTileC;
    private static int farTileD;
    private static int farTileE;
    private static int farTileF;
    private static int farTileG;
    private static int farTileH;
    public static final int[] animIndexTable;
    public static byte gravityDir;
    public static Graphics g; // current draw graphics
    private int cycle = 0;
    public static int sharedCountdown;
    public static boolean wasPaused;
    private static int lastFloorY;
    // setState, alignFrame and kickUp record posY here
    private static int savedY;
    private static int maxFallTicks;
    private static int walkTicks;
    private static boolean allowJump;
    private static boolean allowAttack;
    private static boolean topBlocked;
    private static boolean bottomBlocked;
    private static boolean wallHit;
    private static boolean ladderHit;
    private static boolean awaitingPick;
    private static int savedMode;
    private static boolean spawnFlag;
    private static boolean deathFlag;
    private static boolean attacking;
    private static boolean carried;
    public static int aimX;
    public static int aimY;
    public static boolean clampEnabled;
    public static int forcedLeft;
    public static int coinCount;
    public static int forcedTop;
    public static int forcedBottom;
    public static int bonusCount;
    public static boolean resetRequested;
    private static int savedJump;
    static boolean canPass;
    static boolean blocked;
    public static int inputBits;
    static byte blinkPhase;
    static int gravity;
    public static boolean isPlayer;
    static boolean carrying;
    static int missCount;
    static int comboCount;
    static int comboTimer;
    static int killCount;
    static int hitCount;
    static Actor hunter;
    private int boundLeft = 1365;
    private int boundTop = 1365;
    private int boundRight = 1365;
    private int boundBottom = 1365;
    private int boundMode = 0;
    static boolean autoPlay;
    static int[] obstacleBox;
    static Actor bait;
    static int launchX;
    static int launchY;
    static int launchAngle;
    static int activeCount;
    static final int[] attackOffsets;
    static boolean scripted;
    public static int speed;
    boolean chasing;
    boolean inRange;
    boolean alert;
    int distance;
    int keepDistance;
    int leashDistance;
    int attackRange;
    public static final int[] walkSpeeds;
    public static final int[] runSpeeds;
    public static final int[] dashSpeeds;
    public static final int[] accelSteps;
    public static final int[] fallSpeeds;
    public static final int[] decelSteps;
    private int countdown = 0;
    private boolean swooping = false;
    private boolean highSwoop = false;
    private boolean swoopReturning = false;
    private boolean swoopHit = false;
    private int swoopFrame = 0;
    private int swoopX = 0;
    private int swoopY = 0;
    private int swoopEndX = 0;
    private int swoopEndY = 0;
    private int swoopStepX = 0;
    private int swoopStepY = 0;
    public static int easeDivisor;
    static final int[] routeStartIds;
    static final int[] routeEndIds;
    static int[] routeIds;
    static int routeStep;
    static int phaseIndex;
    static Actor[] routeNodes;
    public static boolean recordScript;
    private static int scriptCount;
    private static int scriptIdx;
    public static int contactHitDelay;
    public static int forcedRight;
    boolean arrived = false;
    public static byte[] replayBuffer;
    public static int totalEvents;
    public static boolean recording;
    public static int replayIdx;
    public int viewDistance = 10;
    public int viewRange = 1;
    static boolean autoJump;
    Actor linked = null;
    Actor attachedFrom = null;
    static Actor lastSprite;
    Actor carriedActor = null;
    static boolean fastWarp;
    public static short[] eventBuf;
    public static int replayCount;
    public static byte[] savedStates;

    static {
        int[] directionKeys = {65568, 16388, 33024, 4112, 8256};
        animIndexTable = new int[]{0, 2, 1, 3, -1, -1, 6, 7, 8, 9, -1, -1, 11, -1, 12, 13, 15, -1, 16, 17, -1, -1,
                18, 19, 20, 22, 23, 24, 26, 27, 28, 29, -1, 31, 31, 32, -1, -1, 33, 34, -1, 35, 25, 21, 36, -1, 37,
                -1, 38, 39, 40, -1, 41};
        gravityDir = 0;
        resetRequested = false;
        canPass = false;
        blocked = false;
        blinkPhase = 0;
        carrying = false;
        missCount = 0;
        comboCount = 0;
        comboTimer = 0;
        killCount = 0;
        hitCount = 0;
        hunter = null;
        autoPlay = true;
        obstacleBox = null;
        bait = null;
        launchX = 0;
        launchY = 0;
        launchAngle = 0;
        activeCount = 0;
        attackOffsets = new int[]{14, -17, 14, -23, 14, -25, 14, -31, 14, -33};
        scripted = false;
        walkSpeeds = new int[]{700, 700, 700};
        runSpeeds = new int[]{1000, 1000, 1000};
        dashSpeeds = new int[]{1400, 1400, 1400};
        accelSteps = new int[]{120, 120, 120};
        fallSpeeds = new int[]{1000, 1000, 1000};
        decelSteps = new int[]{60, 60, 60};
        easeDivisor = 1;
        routeStartIds = new int[0];
        routeEndIds = new int[0];
        int[][] routes = {routeStartIds, routeEndIds};
        routeIds = new int[5];
        contactHitDelay = 20;
        replayBuffer = new byte[32];
        autoJump = false;
        lastSprite = null;
        fastWarp = false;
    }

    /**
     * Drops the bounding arrays and the child reference; afterwards any method that indexes bounds
     * would throw, so this belongs only at the end of the actor's life.
     */
    final void releaseRefs() {
        bounds = null;
        prevBounds = null;
        boxCopy = null;
        child = null;
        boundsCache = null;
    }

    /**
     * Clears the 0x100 flag on the previous target before flagging the new one, so at most one
     * target carries the flag from this actor; passing null just detaches, and re-attaching to the
     * same actor leaves its flag set.
     */
    final void setAttached(Actor other) {
        if (attachedTo != null) {
            attachedTo.flags &= ~0x100;
            attachedTo = null;
        }
        if (other != null) {
            attachedTo = other;
            other.flags |= 0x100;
        }
    }

    /**
     * Player kind 0 records posY for the listed states, and going from 28 to 23 moves posY down by
     * the current bounds height, so bounds must be non-null here.
     */
    final void setState(int newState) {
        if (kind == 0) {
            if (newState == 23 || newState == 24 || newState == 14 || newState == 6 || newState == 22
                    || newState == 63 || newState == 5) {
                savedY = posY;
            }
            if (newState == 23 && state == 28) {
                posY += bounds[3] - bounds[1];
            }
        }
        // Kind 2 stuck in state 26 ignores every request except 27.
        if (kind == 2 && state == 26 && newState != 27) {
            return;
        }
        // Asking for the current state is a no-op, so a running animation is not restarted; any
        // other value resets all three frame counters and unfreezes animation.
        if (newState != state) {
            if (state != 24) {
                prevState = state;
            }
            state = newState;
            frameIndex = 0;
            frameTick = 0;
            animTimer = 0;
            flags &= ~0x40;
            stateChanged = true;
            animDone = false;
        }
    }

    /**
     * updateAnim has already wrapped frameIndex to 0 when it sets animDone, so this pins the frame
     * to the last one; with 4 frames frameIndex becomes 3 and a finished one-shot animation holds
     * its final pose.
     */
    final boolean isAnimDone() {
        if (animDone) {
            frameIndex = anim.frameCount(state) - 1;
        }
        return animDone;
    }

    /**
     * The signs choose the drawing call: frameTick of zero or more draws one frame of the state
     * with the offsets, otherwise a non-negative state draws the state without offsets, otherwise
     * a non-negative frameIndex draws that frame index directly.
     */
    final void draw(int offsetX, int offsetY) {
        if (anim == null) {
            return;
        }
        int x = posX;
        int y = posY;
        if (frameTick >= 0) {
            anim.draw(g, state, frameIndex, x, y, flags, offsetX, offsetY);
            return;
        }
        if (state >= 0) {
            anim.draw(g, state, x, y, flags);
            return;
        }
        if (frameIndex >= 0) {
            anim.draw(g, frameIndex, x, y, flags, offsetX, offsetY);
        }
    }

    /**
     * Runs only while the 0x40 flag is clear, an Animation exists and frameTick is non-negative; a
     * frame duration of 0 holds the frame without advancing any counter.
     */
    final void updateAnim() {
        if ((flags & 0x40) == 0 && anim != null && frameTick >= 0) {
            int duration;
            if ((duration = anim.frameDuration(state, frameIndex)) == 0) {
                return;
            }
            frameTick++;
            animTimer++;
            // With a duration of 3, frameTick counts 1 and 2 and returns, and on 3 it resets and
            // advances, so each frame lasts exactly 3 calls.
            if (duration > frameTick) {
                return;
            }
            frameTick = 0;
            frameIndex++;
            // last frame reached: wrap around and flag the end
            if (frameIndex >= anim.frameCount(state)) {
                // resetWait runs before animDone is set, so animDone ends up true even if
                // that callback changed state through setState.
                frameIndex = 0;
                resetWait();
                animDone = true;
            }
            return;
        }
    }

    /**
     * True only for live, in-range actors of kind 18 or 38 that are within 50 of the player and in
     * one of their listed states; every other kind returns false.
     */
    public final boolean isThreatClose() {
        if (inRange && health > 0) {
            if (kind == 18) {
                if (GameWorld.distance(posX - GameWorld.player.posX, posY - GameWorld.player.posY) < 50
                        && (state == 26 || state == 7 || state == 0)) {
                    return true;
                }
            } else if (kind == 38
                    && GameWorld.distance(posX - GameWorld.player.posX, posY - GameWorld.player.posY) < 50
                    && (state == 9 || state == 10 || state == 18 || state == 0)) {
                return true;
            }
        }
        return false;
    }

    public Actor() {}

    /**
     * In anchorMask, bit 1 picks the order: when clear, the state is set and computeRects runs
     * before alignment; when set, alignment uses the current bounds and the state is applied
     * afterwards. Within each axis only the first matching bit in the if-chain applies, and bit 16
     * is applied on top of the vertical choice.
     */
    private void alignFrame(int stateCode, int anchorMask) {

        if (isPlayer && kind == 2 && stateCode == 17) {
            savedY = posY;
        }

        // Apply state first if bit 0 is not set
        if ((anchorMask & 1) == 0) {
            setState(stateCode);
            computeRects();
        }

        // Horizontal alignment
        if ((anchorMask & 2048) != 0) {
            // Sync X to bounds left edge
            posX = bounds[0];
        } else if ((anchorMask & 4096) != 0) {
            // Sync X to bounds right edge
            posX = bounds[2];
        } else if ((anchorMask & 4) != 0) {
            // Keep the horizontal center of the bounds at the anchor
            int centerX = (bounds[0] + bounds[2]) >> 1;
            // Shifts posX by the distance between the anchor and the bounds centre, so bounds
            // spanning 20 to 40 with anchorX 35 move posX by 5.
            posX += anchorX - centerX;
        } else if ((anchorMask & 8) != 0) {
            // Snap X to the middle of its tile
            posX -= posX % 12 - 6;
        }

        // Vertical alignment
        if ((anchorMask & 64) != 0) {
            // Sync Y to bounds top edge
            posY = bounds[1];
        } else if ((anchorMask & 128) != 0) {
            // Sync Y to bounds bottom edge
            posY = bounds[3];
        } else if ((anchorMask & 8192) != 0) {
            // Snap Y to tile row (floor)
            posY = bounds[3] / 12 * 12 - 1;
        } else if ((anchorMask & 16384) != 0) {
            // Snap Y to tile row (rounded)
            posY = (bounds[3] + 6) / 12 * 12 - 1;
        } else if ((anchorMask & 256) != 0) {
            posY = bounds[1] / 12 * 12 - 1;
        } else if ((anchorMask & 512) != 0) {
            posY = (bounds[1] / 12 + 1) * 12 - 1;
        } else if ((anchorMask & 32) != 0) {
            // Keep the vertical center of the bounds at the anchor
            int centerY = (bounds[1] + bounds[3]) >> 1;
            posY += anchorY - centerY;
        } else if ((anchorMask & 1024) != 0) {
            // Doubles the gap between posY and the top edge; posY 50 with top 40 becomes 60.
            posY += posY - bounds[1];
        }

        // Secondary Y grid snap
        if ((anchorMask & 16) != 0) {
            posY -= posY % 12 - 6;
        }

        // Apply state after alignment if bit 0 is set
        if ((anchorMask & 1) != 0) {
            setState(stateCode);
        }
    }

    /**
     * Picks the state from who is calling: the companion uses 17 and records posY + 6, the player
     * uses 25 from 15, 34 from 33 or 34, and 24 otherwise. Any other actor passes -1. Mask 32 sets
     * the state first and keeps the vertical centre at anchorY, then the actor is lowered 6 pixels
     * and given the new vertical velocity and a fixed pushY.
     */
    private void kickUp(int velocity) {
        int code = -1;

        if (this == GameWorld.companion) {
            code = 17;
            savedY = posY + 6;
        } else if (this == GameWorld.player) {
            switch (state) {
            case 15:
                code = 25;
                break;
            case 33:
            case 34:
                code = 34;
                break;
            default:
                code = 24;
                break;
            }
        }

        alignFrame(code, 32);
        posY += 6;
        velY = velocity;
        pushY = 768;
    }

    /**
     * Only tries the combo when no action is already queued.
     */
    private void tryNextAction() {
        if (nextAction != -1)
            return;
        if (advanceSequence(ANIM_FRAMES))
            return;
    }

    /**
     * Scans steps from spawnCount up to half - 2; a step fires when the current state equals
     * sequence[idx] and key sequence[idx + half] is held. It queues sequence[idx + 1], advances
     * spawnCount and clears child. For example, state 52 at spawnCount 0 with the key held queues
     * 53 and returns true. Completing the last step (spawnCount reaching 4) resets spawnCount to 0
     * and returns false, although nextAction is still set.
     */
    private boolean advanceSequence(int[] sequence) {
        if (spawnCount < 0) {
            nextAction = -1;
            return false;
        }

        int unusedIdx = 0;
        // first half: states, second half: keys to press
        int half = (sequence.length + 1) / 2;

        for (int idx = spawnCount; idx < half - 1; idx++) {
            if (state == sequence[idx]) {
                if (GameWorld.isKeyPressed(sequence[idx + half])) {
                    nextAction = sequence[idx + 1];
                    spawnCount++;

                    if (spawnCount >= half - 1) {
                        spawnCount = 0;
                        return false;
                    }

                    child = null;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * On overlap, the other actor is put 5 pixels plus half this actor's width to the side it is
     * already on, but only if it is not moving away; with a width of 20 it lands at posX - 15 or
     * posX + 15, and all its horizontal motion is zeroed.
     */
    public final void nudgeOther(boolean useCompanion) {
        Actor other = useCompanion ? GameWorld.companion : GameWorld.player;

        if (intersects(other.bounds, bounds)) {
            if (other.posX <= posX && other.velX >= 0) {
                other.posX = posX - 5 - (bounds[2] - bounds[0]) / 2;
                other.pushX = other.velX = 0;
            } else if (other.posX > posX && other.velX <= 0) {
                other.posX = posX + 5 + (bounds[2] - bounds[0]) / 2;
                other.pushX = other.velX = 0;
            }
        }
    }

    /**
     * Keeps the other actor at least near and at most far pixels away horizontally, with -1
     * disabling a limit; a position is corrected only while the other actor's velocity would widen
     * the violation. With near 30, this at 100 and the other at 80 moving right, the other is set
     * to 70.
     */
    private void clampOther(int near, int far) {
        Actor other = isPlayer ? GameWorld.companion : GameWorld.player;

        // A non-player actor drops the minimum-gap rule while the player's state passes
        // isSolidKind but not isSpecialKind.
        if (!isPlayer && isSolidKind(GameWorld.player.state)
                && !isSpecialKind(GameWorld.player.state)) {
            near = -1;
        }

        if (near != -1) {
            if (other.posX <= posX && posX - other.posX < near && other.velX > 0) {
                other.posX = posX - near;
                other.pushX = other.velX = 0;
            } else if (other.posX > posX && other.posX - posX < near
                    && other.velX < 0) {
                other.posX = posX + near;
                other.pushX = other.velX = 0;
            }
        }

        if (far != -1) {
            if (other.posX <= posX && posX - other.posX > far && other.velX < 0) {
                other.posX = posX - far;
                other.pushX = other.velX = 0;
            } else if (other.posX > posX && other.posX - posX > far
                    && other.velX > 0) {
                other.posX = posX + far;
                other.pushX = other.velX = 0;
            }
        }
    }

    /**
     * Probes the column 6 pixels beyond the leading bounds edge, at the row just under the top; if
     * that cell is below 19 it tries one row lower. The grab needs that cell to be 19 or more, the
     * cell above it and the column on the actor's side at rows -1..+2 all to be 10 or less, and
     * also the far column above when variant is not 0. For example, facing left with bounds[0] 30
     * gives col 2, posX 36 and a state of 19 for kind 2 or 27 otherwise.
     */
    private boolean tryHoldWall(int variant) {
        int col, row, tileHere, tileSide, colFacing, colBack;

        row = (bounds[1] - 6) / 12 + 1;

        if (facingLeft) {
            col = ((bounds[0] - 6) / 12);
            colFacing = col + 1;
            colBack = col - 1;
        } else {
            col = ((bounds[2] + 6) / 12);
            colFacing = col - 1;
            colBack = col + 1;
        }

        if (GameWorld.tileAtOrZero(col, row) < 19) {
            row += 1;
        }
        tileHere = GameWorld.tileAtOrZero(col, row);
        tileSide = GameWorld
                .tileAtOrZero(col + (facingLeft ? -1 : 1), row);

        if (variant == 0) {
            tileSide = 18;
        }

        if (tileHere < 19 || prevState == 28)
            return false;

        // Reject if any cells around the edge are blocked
        if (GameWorld.tileAtOrZero(col, row - 1) > 10)
            return false;
        if (GameWorld.tileAtOrZero(colFacing, row) > 10)
            return false;
        if (GameWorld.tileAtOrZero(colFacing, row - 1) > 10)
            return false;
        if (GameWorld.tileAtOrZero(colBack, row - 1) > 10 && variant != 0)
            return false;
        if (GameWorld.tileAtOrZero(colFacing, row + 1) > 10)
            return false;
        if (GameWorld.tileAtOrZero(colFacing, row + 2) > 10)
            return false;

        // Snap to edge position
        posX = facingLeft ? col * 12 + 12 : col * 12;

        if (tileHere < 19 && tileSide >= 19) {
            posX += facingLeft ? -12 : 12;
        }

        // Puts the feet on the last pixel of the row above the edge tile.
        posY = row * 12 - 1;

        if (kind == 2) {
            setState(19);
        } else {
            setState(27);
        }

        System.out.println("<---- CheckHoldWallEdge");
        return true;
    }

    /**
     * Tries the actor's own column first and then the neighbouring column on the side it faces, at
     * the row 6 pixels above the top of the bounds.
     */
    private boolean tryNearEdge() {
        int col, row, colLeft, colRight;
        col = posX / 12;
        row = (bounds[1] - 6) / 12 - 0;
        colLeft = col - 1;
        colRight = col + 1;

        if (tryEdgeAt(col, row))
            return true;
        else if (facingLeft && tryEdgeAt(colLeft, row))
            return true;
        else if (!facingLeft && tryEdgeAt(colRight, row))
            return true;

        return false;
    }

    /**
     * Holding key 2 rejects columns to the right of the actor's column, and holding key 8 rejects
     * columns to its left. The row moves up one if the cell above is already an edge tile (19 or
     * more). The left side is checked before the right. On success the actor is placed on the open
     * side at the tile edge, facing the tile.
     */
    private boolean tryEdgeAt(int col, int row) {
        if (GameWorld.isKeyPressed(2) || GameWorld.isKeyHeldNow(2)
                || isInputHeld(2)) {
            if (posX / 12 < col)
                return false;
        }

        if (GameWorld.isKeyPressed(8) || GameWorld.isKeyHeldNow(8)
                || isInputHeld(8)) {
            if (posX / 12 > col)
                return false;
        }

        int tile;

        if (GameWorld.tileAtOrZero(col, row - 1) >= 19)
            row -= 1;

        tile = GameWorld.tileAtOrZero(col, row);
        if (tile < 19) {
            return false;
        }

        int colLeft = col - 1;
        int colRight = col + 1;

        // Free space on the left of the edge
        if (GameWorld.tileAtOrZero(col, row - 1) <= 10
                && GameWorld.tileAtOrZero(colLeft, row) <= 10
                && GameWorld.tileAtOrZero(colLeft, row - 1) <= 10
                && GameWorld.tileAtOrZero(colLeft, row + 1) <= 10
                && GameWorld.tileAtOrZero(colLeft, row + 2) <= 10) {
            posX = col * 12;
            facingLeft = false;
            return true;
        }

        // Free space on the right of the edge
        if (GameWorld.tileAtOrZero(col, row - 1) <= 10
                && GameWorld.tileAtOrZero(colRight, row) <= 10
                && GameWorld.tileAtOrZero(colRight, row - 1) <= 10
                && GameWorld.tileAtOrZero(colRight, row + 1) <= 10
                && GameWorld.tileAtOrZero(colRight, row + 2) <= 10) {
            facingLeft = true;
            posX = col * 12 + 12;
            return true;
        }

        return false;
    }

    /**
     * Checks the player's state even when called on another actor; both mid-height side tiles must
     * be exactly 9.
     */
    private boolean tryWallGrab() {
        if (isSolidKind(GameWorld.player.state)) {
            if (tileHeadLeft == 9 && tileHeadRight == 9) {
                setState(82);

                return true;
            }
        }
        return false;
    }

    /**
     * Drives the hold cycle: 82 enters and becomes 81 when its animation ends, 81 is idle and 83
     * is moving, and 84 exits to state 0. Velocities are zeroed and rebuilt from held keys on
     * every call.
     */
    private void updateWallHold() {
        if (state == 82) {
            if (isAnimDone()) {
                computeRects();
                facingLeft = false;
                setState(81);
                posY = bounds[3];
            }
            return;
        }

        if (state == 83 || state == 81) {
            boolean move = false;

            velX = velY = 0;
            if (GameWorld.isKeyHeldNow(4112)) {
                facingLeft = true;
                // Side tiles of 12 or more block the move, tiles of 9 or more allow sliding at 768
                // per tick, and anything else releases the hold through kickUp.
                if (tileTopLeftCorner >= 12 || tileBottomLeft >= 12
                        || tileHeadLeft >= 12) {
                    velX = 0;
                } else if (tileTop >= 9 || collisionCode >= 9
                        || tileHeadLeft >= 9) {
                    velX = -768;
                } else {
                    move = true;
                }

            } else if (GameWorld.isKeyHeldNow(8256)) {
                facingLeft = false;

                if (tileTopRightCorner >= 12 || tileBottomRight >= 12
                        || tileHeadRight >= 12) {
                    velX = 0;
                } else if (tileTop >= 9 || collisionCode >= 9
                        || tileHeadRight >= 9) {
                    velX = 768;
                } else {
                    move = true;
                }
            }

            if (GameWorld.isKeyHeldNow(16388)) {
                // A top tile of 21 starts the exit and aligns posY with the top of the row the
                // head is in; a top tile of 9 climbs upward.
                if (tileTop == 21) {
                    setState(84);
                    posY = bounds[1] / 12 * 12;
                    return;
                } else if (tileTop == 9) {
                    velY = -768;
                } else if (tileTop < 12) {
                }
            } else if (GameWorld.isKeyHeldNow(33024)) {
                // When the feet touch ground (12 or more), or when neither side tile is 9 or more,
                // the hold is released instead of moving down.
                if (collisionCode >= 12) {
                    move = true;
                    velY = 0;
                } else if (tileHeadLeft >= 9 || tileHeadRight >= 9) {
                    velY = 768;
                } else {
                    move = true;
                }
            }
            if (move) {
                kickUp(0);
                return;
            }
            if (velX != 0 || velY != 0) {
                setState(83);
            } else {
                setState(81);
            }
            return;
        }

        if (state == 84) {
            if (isAnimDone()) {
                setState(0);
            }
            return;
        }
    }

    /**
     * Looks for a kind-42 object that overlaps the other actor (the companion when this is the
     * player) while that actor can act or has a partner. If the object is in phase 1 with a link
     * id, the other actor is teleported to the linked kind-42 object with its motion zeroed, and
     * the camera is placed 64 left of and 110 above it. The method returns true for any such
     * phase-1 object, even when the linked object is not found.
     */
    private boolean tryPairLink() {
        Actor other = isPlayer ? GameWorld.companion : GameWorld.player;

        for (int idx = 0; idx < GameWorld.drawCount; idx++) {
            Actor candidate = GameWorld.drawOrder[idx];

            switch (candidate.kind) {
            case 42:
                if (intersects(other.bounds, candidate.bounds)
                        && (other.canAct || other.partner != null)) {
                    if (candidate.linkId != -1) {
                        if (candidate.phase == 1) {
                            Actor linked;
                            linked = GameWorld.findObjectById(candidate.linkId);
                            if (linked != null && linked.kind == 42) {
                                candidate.phase = 0;
                                candidate.setState(0);
                                other.posX = linked.posX;
                                other.posY = linked.posY;
                                other.velX = other.velY = other.pushX = other.pushY = 0;

                                GameWorld.cameraX = other.posX - 64;
                                GameWorld.cameraY = other.posY - 110;
                            }
                            return true;
                        }
                    }
                }
                break;
            default:
                break;
            }
        }
        return false;
    }

    /**
     * Matches codes 12..17 and 28..33, the same codes measureHeight treats as full diagonals,
     * 45-degree slopes and shallow slopes; codes 24..27 are not included.
     */
    private boolean isLadderTile() {
        return (collisionCode >= 12 && collisionCode <= 17)
                || (collisionCode >= 28 && collisionCode <= 33);
    }

    /**
     * Both the tile at posX/posY and the tile under the horizontal centre at the bottom edge must
     * have code 2.
     */
    private boolean isOnSpecialTile() {
        if (GameWorld.tileAtOrZero(posX / 12, posY / 12) == 2) {
            if (GameWorld.tileAtOrZero(((bounds[2] + bounds[0]) >> 1) / 12,
                    bounds[3] / 12) == 2) {
                return true;
            }

        }

        return false;
    }

    /**
     * Returns how far the feet sit inside the ground tile after slope correction, starting from
     * checkWallSnap's result, and refreshes every cached tile field used by the hold and edge
     * code. The ground row is sampled one pixel below the bounds, in the column of posX.
     */
    private int measureHeight() {
        boolean isLadder;
        int height = 0;
        prevTileBelow = collisionCode;
        isLadder = false;

        if (this == GameWorld.player) {
            isLadder = isLadderTile();
        }

        computeRects();
        height = checkWallSnap();

        computeRects();

        int top = bounds[1];
        int bottom = bounds[3] + 1;

        canAct = false;
        // Starts as "moving"; the solid-ground branches below may clear or force it.
        landing = (velY != 0 || velX != 0);

        int col = posX / 12;

        tileTop = GameWorld.tileAtOrZero(col, top / 12);
        tileUnderTop = GameWorld.tileAtOrZero(col, top / 12 + 1);
        collisionCode = GameWorld.tileAtOrZero(col, bottom / 12);
        tileAboveFeet = GameWorld.tileAtOrZero(col, bottom / 12 - 1);
        tileUnderFeet = GameWorld.tileAtOrZero(col, bottom / 12 + 1);
        leftCount = GameWorld.tileAtOrZero(col - 1, bottom / 12);
        rightCount = GameWorld.tileAtOrZero(col + 1, bottom / 12);
        tileHeadLeft = GameWorld
                .tileAtOrZero(bounds[0] / 12, (bounds[1] + bounds[3]) / 2 / 12);
        tileHeadRight = GameWorld
                .tileAtOrZero(bounds[2] / 12, (bounds[1] + bounds[3]) / 2 / 12);

        tileTopLeftCorner = GameWorld.tileAtOrZero(bounds[0] / 12,
                bounds[1] / 12);
        tileTopRightCorner = GameWorld.tileAtOrZero(bounds[2] / 12,
                bounds[1] / 12);
        tileBottomLeft = GameWorld.tileAtOrZero(bounds[0] / 12, bounds[3] / 12);
        tileBottomRight = GameWorld.tileAtOrZero(bounds[2] / 12,
                bounds[3] / 12);

        // Player moved onto another slope tile: re-snap and measure again
        if (this == GameWorld.player) {
            // When the player stood on a slope code before this call and the code under the feet
            // has changed, it snaps to the grid row and measures again, so the returned height
            // belongs to the new tile.
            if (isLadder && collisionCode != prevTileBelow) {
                snapToGridRow();
                return measureHeight();
            }
        }

        // Kind 2 also samples rows 1..4 below the feet in both neighbouring columns into statics
        // that every kind-2 actor overwrites.
        if (kind == 2) {
            farTileA = GameWorld.tileAtOrZero(col - 1, bottom / 12 + 1);
            farTileB = GameWorld.tileAtOrZero(col + 1, bottom / 12 + 1);

            farTileC = GameWorld.tileAtOrZero(col - 1, bottom / 12 + 2);
            farTileD = GameWorld.tileAtOrZero(col + 1, bottom / 12 + 2);

            farTileE = GameWorld.tileAtOrZero(col - 1, bottom / 12 + 3);
            farTileF = GameWorld.tileAtOrZero(col + 1, bottom / 12 + 3);

            farTileG = GameWorld.tileAtOrZero(col - 1, bottom / 12 + 4);
            farTileH = GameWorld.tileAtOrZero(col + 1, bottom / 12 + 4);
        }

        if (collisionCode >= 10) {
            // This replaces the checkWallSnap value with the depth into the tile: bounds bottom 40
            // gives 41 % 12 = 5.
            height = bottom % 12;

            if (tileTop >= 12 && tileUnderTop >= 12) {
                landing = false;
            } else if (tileAboveFeet >= 10) {
                // Feet are one row deeper: measure from the tile above
                height += 12;
                tileUnderFeet = collisionCode;
                collisionCode = tileAboveFeet;
                dropAllowed = false;
            }

            canAct = true;

            // -------- 45° slopes ----------
            if ((collisionCode >= 14 && collisionCode <= 17)
                    || (collisionCode >= 24 && collisionCode <= 27)) {
                // The offset runs 0..5 across the tile, so codes 14/24 remove offset, 15/25 remove
                // 6 + offset, 16/26 remove 12 - offset, and 17/27 remove 6 - offset; at posX 30
                // the offset is 3, giving 3, 9, 9 and 3.
                int offset = posX % 12 >> 1;
                if (collisionCode == 14 || collisionCode == 24) {
                    height -= offset;
                } else if (collisionCode == 15 || collisionCode == 25) {
                    height -= 6 + offset;
                } else if (collisionCode == 16 || collisionCode == 26) {
                    height -= 6 - offset + 6;
                } else if (collisionCode == 17 || collisionCode == 27) {
                    height -= 6 - offset;
                }
                dropAllowed = false;
                landing = true;
            }
            // -------- full-tile diagonals ----------
            else if (collisionCode == 12)
            {
                // Full diagonals use the whole column offset: code 12 removes 0..11 and code 13
                // removes 12 down to 1.
                height -= (posX % 12);
                dropAllowed = false;
                landing = true;
            } else if (collisionCode == 13)
            {
                height -= (12 - posX % 12);
                dropAllowed = false;
                landing = true;
            }
            // -------- shallow slopes ----------
            else if ((collisionCode >= 28 && collisionCode <= 33)) {
                // The offset runs 0..3 in steps of 3 pixels; at posX 30 it is 2, so codes 28 to 33
                // remove 2, 6, 10, 10, 6 and 2.
                int offset = posX % 12 / 3;
                if (collisionCode == 28) {
                    height -= offset;
                }
                if (collisionCode == 29) {
                    height -= (offset + 4);
                } else if (collisionCode == 30) {
                    height -= (offset + 8);
                } else if (collisionCode == 31) {
                    height -= (12 - offset);
                } else if (collisionCode == 32) {
                    height -= (8 - offset);
                } else if (collisionCode == 33) {
                    height -= (4 - offset);
                }
                dropAllowed = false;
                landing = true;
            }
        }
        return height;
    }

    /**
     * canAct is set only when the tile in the posX column, one pixel below the bounds, has code 10
     * or more.
     */
    public final void refreshWalkFlag() {
        computeRects();
        int bottom = bounds[3] + 1;
        canAct = false;
        int col, tile;

        if ((tile = GameWorld.tileAtOrZero(col = posX / 12, bottom / 12)) >= 10) {
            canAct = true;
        }
    }
}
