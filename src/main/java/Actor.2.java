/**
 * Runs one tick of an actor's numeric state machine on a grid of 12-unit tiles. updatePlayer first
 * handles a screen exit and free movement, drains damage, caps fall speed and resets per-tick
 * flags. It then switches on state to set velocities, snap positions to tile edges and choose the
 * next state when an animation ends; many cases fall through into their neighbours. The switch
 * raises static flags (allowJump, allowAttack, topBlocked, bottomBlocked, wallHit) that the block
 * after it reads to start jumps, attacks, wall snaps and drops. Statics are shared by every Actor,
 * and several cases drive GameWorld.player, GameWorld.companion, GameWorld.focusActor or attacker
 * directly.
 */
public final class Actor {

    public int startX;
    public int startY;
    public int flags;
    /**
     * Starts at -1, like nextAction and state. Many cases read it to tell which state led here:
     * state 7 takes a different path after state 4, and state 29 acts on GameWorld.player only
     * after 104.
     */
    public int prevState = -1;
    /**
     * Queued follow-up state. Cases 7, 18/19, 48 and the 52 group enter it once their animation
     * finishes and then reset it to -1, which means nothing is queued.
     */
    public int nextAction = -1;
    public int state = -1;
    /**
     * Cases test frameIndex == 1 together with frameTick == 0 to fire one-off cues and to record
     * positions. Restarting an animation in place (cases 12 and 85) zeroes both fields.
     */
    public int frameIndex;
    public int frameTick;
    public int animTimer;
    /**
     * Each bound divided by 12 gives the tile column or row that is passed to
     * GameWorld.tileAtOrZero.
     */
    public int[] bounds;                           // collision bounds (x1, y1, x2, y2)
    public int[] prevBounds;
    public boolean animDone;
    public Animation anim;
    public Actor child;
    public Actor linked;
    /**
     * With 8.8 fixed point, 256 is one unit per tick, so the fall cap of 2560 is 10 units and a
     * launch of 1280 is 5.
     */
    public int velX;                               // velocity (8.8 fixed-point)
    public int velY;
    public int pushX;
    /**
     * Chosen per state before movement: 256, 512, 768, 1536 or 2304 in airborne cases. Every case
     * that freezes the actor sets it to zero.
     */
    public int pushY;
    public int posX;                               // world position
    public int posY;
    public int fallFrames;
    public boolean facingLeft;
    public int linkId;
    /**
     * Compared against 18 and 38 on attacker, 3 on child and 31 on linked to choose which reaction
     * or limits apply.
     */
    public int kind;
    public int cycle;
    public int cooldown;
    public int damageTaken;
    /**
     * Counts down in cases 28 and 76 and counts up in case 104, where it is compared with counter.
     */
    public int timer;
    public int health;
    /**
     * Set to 1 after the switch when wallHit and a direction key coincide. The grab checks in the
     * 4 and 9 groups need it non-zero on a later tick and clear it. Cases 12 and 85 also use it as
     * a repeat count.
     */
    public int counter;
    public int phase;
    private int auxValue;
    public static int frameCounter;
    public Actor target;
    /**
     * One shared actor for all instances. The 70 and 89-92 paths and cases 61/62 drive its state,
     * position and cycle without checking it for null.
     */
    public static Actor attacker;
    public static int spawnCount;

    // ── Tile collision state ───────────────────────────────────
    private int groundTile;
    /**
     * Tile codes near the actor. The floor tests look for values of 12 or more, and the
     * leading-side hit codes are compared with 19 to 23.
     */
    private int collisionCode;
    private int tileBelow;
    private int prevCode;
    /**
     * Hit codes for the left and right leading edges. Each case picks one with facingLeft; 20 and
     * 22 gate grabs and the drop into state 7.
     */
    private int leftHitCode, rightHitCode;
    private int leftLowerCode, rightLowerCode;
    /**
     * Values 1, 2 and 3 send the walking case into states 30, 31 and 32.
     */
    private int stepHeightLeft, stepHeightRight;

    public boolean canAct;
    /**
     * Used only as guards here: ladderTop blocks the grab checks, and ladderBottom or climbing
     * freezes states 42 and 45.
     */
    private boolean ladderTop;
    private boolean ladderBottom;
    private boolean climbing;

    public static int sharedCountdown;
    public static boolean hoverHint;
    private static int lastFloorY;
    private static int savedY;
    private static int maxFallTicks;                  // ticks spent at maximum fall speed
    /**
     * Incremented each tick in state 1. Case 1 needs more than 2 before it tests isColumnClear.
     */
    private static int walkTicks;
    /**
     * Cleared at the top of every tick, then raised by individual cases and read by the block
     * after the switch on that same tick.
     */
    private static boolean allowJump, allowAttack;
    /**
     * Same per-tick lifetime. topBlocked lets the post-switch code try tryEscape and
     * checkWallSnap; bottomBlocked lets a pressed key trigger startAction(1280).
     */
    private static boolean topBlocked, bottomBlocked;
    /**
     * wallHit is cleared at the top of the tick and ladderHit at the end, so neither carries over
     * to the next tick.
     */
    private static boolean wallHit, ladderHit;
    /**
     * Cleared at the end of every tick. Case 46 reads it to latch spawnFlag, and cases 65-69 read
     * it to avoid dropping the player.
     */
    private static boolean awaitingPick;
    /**
     * Direction latch for jumps: 0 reads the keys live, 1 forces rightward at 1280 and 2 forces
     * leftward at -1280. It is set when state 14 is entered from the jump block.
     */
    private static int contactTimer;
    /**
     * Case 41 uses these to defer a facing flip and a switch to state 42 until a suitable frame.
     */
    private static boolean turnPending, attackPending;
    /**
     * carried is latched when a key is pressed during state 44 and reset after that state's
     * animation resolves.
     */
    private static boolean spawnFlag, carried;

    /**
     * Target point for the throw in case 29. When both are 0 it falls back to a fixed horizontal
     * push instead.
     */
    public static int aimX, aimY;
    /**
     * When enabled, the end of every tick keeps posX within clampMinX..clampMaxX.
     */
    public static boolean clampEnabled;
    public static int clampMinX, clampMaxX;
    public static int forcedTop, forcedBottom;
    /**
     * Set to 25 when state 102 is entered from the nextAction queue.
     */
    public static int bonusCount;
    /**
     * While true, updatePlayer only moves the actor by keys and skips everything else.
     */
    public static boolean alert;
    private static int lastState;

    /**
     * Read after the switch. Either flag sends this actor into state 91 or 92, sets attacker's
     * state and ends the tick.
     */
    static boolean hasTarget;
    static boolean hasNearbyThreat;
    public static int inputBits;
    /**
     * Latch for the guest encounter: the post-switch block acts only while mode is 0 and sets it
     * to 1 after choosing state 59.
     */
    static byte mode;
    static int effectCounter;
    public static boolean isPlayer;
    static boolean ended;
    static int sceneTimer;
    static int fxSlot;
    static int dropX;
    static int activeCount;
    static boolean hasFired;
    /**
     * Thresholds in cases 70-72: above 26 gives state 72, below 13 gives 70, and anything else
     * gives 71. At 0 or below the sequence ends in state 75.
     */
    public static int charge;
    /**
     * Cleared whenever case 78 resolves a route choice.
     */
    static Actor[] routeNodes;
    /**
     * Copied into velX/velY when state 63's animation ends, and launchVelY>>8 also shifts posY.
     */
    private static int launchVelX;
    private static int launchVelY;
    /**
     * Drifts 13 per tick in cases 65-69 and 8 per tick in case 76, downward while tileDirty is
     * true. Its value divided by 10 picks the sub-state.
     */
    public static int attackCount;
    /**
     * Keys set it: true makes attackCount fall, false makes it rise.
     */
    public static boolean tileDirty;
    /**
     * Cases 93/94 follow this link from linked to the end of the chain to find the lowest bound.
     */
    Actor attachedTo = null;


    // ── Main dispatch ──────────────────────────────────────────

    private void updatePlayer() {
        // Runs before any physics, so no position or state changes on a tick that switches to
        // screen 15.
        if (GameWorld.cheatEnabled && GameWorld.isKeyPressed(1024)) {
            GameWorld.setScreen(15);
            return;
        }

        // free movement: keys move the actor directly, nothing else is updated
        if (alert) {
            velY = 0;
            velX = 0;
            // The checks form an if-else chain, so only one axis moves per tick, with priority
            // left, right, up, down, 20 units at a time.
            if (GameWorld.isKeyPressed(4112) || GameWorld.isKeyHeldNow(4112))
                posX -= 20;
            else if (GameWorld.isKeyPressed(8256) || GameWorld.isKeyHeldNow(8256))
                posX += 20;
            else if (GameWorld.isKeyPressed(16388) || GameWorld.isKeyHeldNow(16388))
                posY -= 20;
            else if (GameWorld.isKeyPressed(33024) || GameWorld.isKeyHeldNow(33024))
                posY += 20;
            return;
        }
        // Counts down to 0 and stops there.
        if (sharedCountdown > 0) sharedCountdown--;
        // Drains by 3 per tick and clamps at zero: 7 becomes 4, then 1, then 0.
        if (damageTaken > 0) {
            damageTaken -= 3;
            if (damageTaken < 0) damageTaken = 0;
        }
        // A non-positive cooldown forces state 38 every tick, so its value is zeroed here and
        // damageTaken is cleared along with it.
        if (cooldown <= 0) {
            damageTaken = 0;
            cooldown = 0;
            setState(38);
        }
        // Clamps fall speed at 10 units per tick. maxFallTicks counts consecutive ticks on which velY
        // was over the cap, and any slower tick resets it.
        if (velY > 2560) {
            velY = 2560;
            maxFallTicks++;
        } else {
            maxFallTicks = 0;
        }
        // Brings playback in line with musicMode: mode 1 with a song set calls playSongLoop(-1),
        // and mode 0 with no song calls resetPlayer.
        if (GameWorld.musicMode == 1 && GameWorld.currentSongIndex != -1) {
            GameWorld.playSongLoop(-1);
        } else if (GameWorld.musicMode == 0 && GameWorld.currentSongIndex == -1) {
            GameWorld.resetPlayer();
        }
        // The flag is true for states up to 23 and for 26, and false for the rest.
        updatePosition(state <= 23 || state == 26);
        // Per-tick flags must be cleared before the switch: cases only ever set them true, and the
        // block after the switch acts on them.
        allowJump = false;
        allowAttack = false;
        topBlocked = false;
        bottomBlocked = false;
        wallHit = false;
        if (lastState != state) lastState = state;
        // Runs before the switch, so the target == null tests in the cases see whatever it
        // changed.
        tryLatchOnto();
        switch (state) {
            case 1: { // walking
                walkTicks++;
                // Acts only while moving. The leading side's step height and hit code come from
                // whichever way the actor faces.
                if (velX != 0) {
                    int stepHeight = facingLeft ? stepHeightLeft : stepHeightRight;
                    int hitCode = facingLeft ? leftHitCode : rightHitCode;

                    // Hit codes 19 to 23 ahead: with no target, step height 1, 2 or 3 chooses states 30,
                    // 31 or 32, which later lift the actor 1, 2 or 3 tiles.
                    if (hitCode >= 19 && hitCode <= 23) {
                        if (stepHeight == 1 && target == null) {
                            velX = 0;
                            velY = 0;
                            setState(30);
                            break;
                        }
                        if (stepHeight == 2 && target == null) {
                            velX = 0;
                            velY = 0;
                            setState(31);
                            break;
                        }
                        if (stepHeight == 3 && target == null) {
                            velX = 0;
                            velY = 0;
                            setState(32);
                            break;
                        }

                        // With no step height match, after more than 2 walking ticks and a clear column,
                        // tryEscape is tried first; if it fails the actor rises in state 8 at velY
                        // -1536 (6 units per tick).
                        if (walkTicks > 2 && isColumnClear(velX < 0, 0)) {
                            if (tryEscape(0)) {
                                pushY = 0;
                                velY = 0;
                                velX = 0;
                                break;
                            }
                            setState(8);
                            velX = 0;
                            velY = -1536;
                            break;
                        }
                    }
                }
            }
            // fall through
            case 0: // idle
                // Walking falls through here, so states 0 and 1 both call updateHold and then the
                // input handling below.
                updateHold();
                // fall through
            case 11:
                // Only state 11 is halted here; states 0 and 1 arrive by fall-through and keep
                // their velX.
                if (state == 11) {
                    velX = 0;
                }
                // handleInput returning false means no new action started, so child is dropped and
                // startAction(0) resets the actor.
                if (!handleInput()) {
                    child = null;
                    allowJump = false;
                    startAction(0);
                }
                break;

            case 2:
                handleInput();
                break;

            case 88:
                // When the animation ends the state becomes 3 and control falls through, so state
                // 3's checks already run on this tick.
                if (isAnimDone()) {
                    velX = 0;
                    velY = 256;
                    pushY = 768;
                    setState(3);
                }
                // fall through
            case 3:
                // A held key enters state 5 unless groundTile is 20.
                if ((GameWorld.isKeyHeldNow(16388) || (facingLeft && GameWorld.isKeyHeldNow(8776))
                        || (!facingLeft && GameWorld.isKeyHeldNow(4242))) && groundTile != 20) {
                    setState(5);
                }
                // The leading hit code must stay 20 or 22 to remain in this state; any other value
                // calls startAction(0).
                if ((facingLeft ? leftHitCode : rightHitCode) != 20 && (facingLeft ? leftHitCode : rightHitCode) != 22)
                    startAction(0);
                if (tileBelow >= 12) handleInput();
                break;

            case 22:
                // Same offsets as cases 18 and 46. For example, facing left at posX 200 gives
                // pendingX 88; facing right gives 184.
                GameWorld.pendingX = facingLeft ? posX - 112 : posX - 16;
                GameWorld.pendingY = posY - 80;
                // fall through
            case 4:
            case 6:
            case 7:
            case 23:
            case 24:
            case 25:
            case 43:
            case 64:
                // These states share one airborne handler. wallHit arms the post-switch counter
                // latch, and topBlocked lets the post-switch code try tryEscape and checkWallSnap.
                wallHit = true;
                topBlocked = true;
                // State 25 steers from contactTimer (1 right, 2 left) or, when it is 0, from the
                // keys that are held.
                if (state == 25) {
                    collectInput();
                    if ((contactTimer == 0 && GameWorld.isKeyHeldNow(8256)) || contactTimer == 1) {
                        facingLeft = false;
                        velX = 1280;
                    } else if ((contactTimer == 0 && GameWorld.isKeyHeldNow(4112)) || contactTimer == 2) {
                        facingLeft = true;
                        velX = -1280;
                    }
                }
                // The reverse key flips facing on a trial basis so tryEscape(1) tests the other
                // side. If that fails, the flip is undone on the next line.
                if ((this.state == 23 || this.state == 24) && this.prevState != 5
                        && ((facingLeft && (GameWorld.isKeyPressed(8256) || GameWorld.isKeyHeldNow(8256)))
                        || (!facingLeft && (GameWorld.isKeyPressed(4112) || GameWorld.isKeyHeldNow(4112))))) {
                    facingLeft = !facingLeft;
                    if (tryEscape(1)) {
                        pushY = 0;
                        velY = 0;
                        velX = 0;
                        topBlocked = false;
                        break;
                    }
                    facingLeft = !facingLeft;
                }
                // Because && binds tighter than ||, this is true whenever tileBelow or prevCode is
                // 12 or more. The first term adds no further case.
                if (tileBelow >= 12 && collisionCode >= 12 && collisionCode != 23
                        || tileBelow >= 12 || prevCode >= 12) {
                    snapToFloor(false);
                    break;
                }
                // pushY depends on the state. State 6 also sets pushX to 256 against the
                // facing, or to 0 with velX stopped when velX points the other way.
                if (state == 25) {
                    pushY = 1536;
                } else if (state == 64) {
                    pushY = 512;
                } else if (state == 6) {
                    pushX = facingLeft ? 256 : -256;
                    if ((velX > 0 && facingLeft) || (velX < 0 && !facingLeft)) {
                        pushX = 0;
                        velX = 0;
                    }
                    pushY = 2304;
                } else {
                    pushY = 768;
                }
                // On a blocked leading side, position is updated again, then a grab is tried. It
                // needs wallHit, state 7 at frame 9 or later, a tile of 12+ beside the top row,
                // counter armed, no ladderTop and a hit code of 20 or 22.
                if (isLeadingSideBlocked()) {
                    updatePosition(true);
                    if (wallHit && (state != 7 || frameIndex >= 9)
                            && ((facingLeft && GameWorld.tileAtOrZero((bounds[0] - 1) / 12, bounds[1] / 12) >= 12)
                            || (!facingLeft && GameWorld.tileAtOrZero((bounds[2] + 1) / 12, bounds[1] / 12) >= 12))
                            && counter != 0 && !ladderTop
                            && ((!facingLeft ? rightHitCode == 20 : leftHitCode == 20)
                            || (!facingLeft ? rightHitCode == 22 : leftHitCode == 22))) {
                        // The grab consumes the latch. From states 4 or 7, the actor stops, takes
                        // posY from the bottom bound and enters state 5 snapped to the tile edge.
                        counter = 0;
                        if (state == 4 || state == 7) {
                            pushY = 0;
                            pushX = 0;
                            velY = 0;
                            velX = 0;
                            posY = bounds[3];
                            setState(5);
                            computeRects();
                            if (facingLeft)
                                posX = (bounds[0] / 12) * 12 + (posX - bounds[0]);
                            else
                                posX = (bounds[2] / 12) * 12 + 12 - (bounds[2] - posX);
                            break;
                        }
                    } else if (velX != 0) {
                        // Without a grab, horizontal speed drops to 2 units per tick in its
                        // current direction.
                        velX = velX > 0 ? 512 : -512;
                    }

                    // Skipped in state 7 and on the tick after state 4. Hit code 22 queues 7 and
                    // then 4; code 20 above the top row and at the bottom row enters 4 directly.
                    if (state != 4 && prevState != 4 && state != 7) {
                        if (!facingLeft ? rightHitCode == 22 : leftHitCode == 22) {
                            pushY = 0;
                            pushX = 0;
                            velY = 0;
                            velX = 0;
                            setState(7);
                            nextAction = 4;
                        } else if (!facingLeft
                                ? GameWorld.tileAtOrZero((bounds[2] + 1) / 12, bounds[1] / 12 - 1) == 20
                                && GameWorld.tileAtOrZero((bounds[2] + 1) / 12, bounds[3] / 12) == 20
                                : GameWorld.tileAtOrZero((bounds[0] - 1) / 12, bounds[1] / 12 - 1) == 20
                                && GameWorld.tileAtOrZero((bounds[0] - 1) / 12, bounds[3] / 12) == 20) {
                            pushY = 0;
                            pushX = 0;
                            velY = 0;
                            velX = 0;
                            setState(4);
                        }
                    }
                    // State 7 stays frozen until its animation ends, then moves to the queued
                    // state 4 or else lands in state 5 at the bottom bound.
                    if (state == 7) {
                        pushY = 0;
                        pushX = 0;
                        velY = 0;
                        velX = 0;
                        if (isAnimDone()) {
                            if (nextAction == 4) {
                                setState(nextAction);
                                nextAction = -1;
                            } else {
                                posY = bounds[3];
                                setState(5);
                                nextAction = -1;
                            }
                        }
                    }
                    computeRects();
                    // Moves the blocked edge onto a tile boundary while keeping posX's offset.
                    // Left: bounds[0] 30 and posX 36 give 24 + 6 = 30. Right: bounds[2] 50 and
                    // posX 44 give 48 + 12 - 6 = 54.
                    if (facingLeft)
                        posX = (bounds[0] / 12) * 12 + (posX - bounds[0]);
                    else
                        posX = (bounds[2] / 12) * 12 + 12 - (bounds[2] - posX);
                }
                if (state == 23 && isAnimDone()) {
                    setState(24);
                    break;
                }
                // Coming from state 7, descent starts at 1 unit and is capped at 5 per tick;
                // otherwise it is a fixed 5. When the lower leading code is no longer 20 or 22,
                // startAction(1280) takes over.
                if (state == 4) {
                    if (prevState == 7) {
                        pushY = 85;
                        if (velY == 0) velY = 256;
                        if (velY > 1280) velY = 1280;
                    } else {
                        velY = 1280;
                    }
                    if ((facingLeft ? leftLowerCode : rightLowerCode) != 20
                            && (facingLeft ? leftLowerCode : rightLowerCode) != 22) {
                        velX = 0;
                        pushX = 0;
                        startAction(1280);
                    }
                    // savedY records where this tick left the actor; topBlocked is dropped so no
                    // wall snap is tried on this tick.
                    savedY = posY;
                    topBlocked = false;
                }
                break;

            case 5:
                pushY = 0;
                pushX = 0;
                velY = 0;
                velX = 0;
                // The posY at frame 1 of state 5 becomes lastFloorY, which case 78 later restores.
                if (frameIndex == 1 && frameTick == 0) {
                    lastFloorY = posY;
                }
                // When the animation ends the actor turns around and launches at 8 units per tick.
                // On groundTile 20 the vertical speed is 0, so startAction(0) is used instead of
                // the jump state 9.
                if (isAnimDone()) {
                    facingLeft = !facingLeft;
                    velX = facingLeft ? -2048 : 2048;
                    velY = groundTile == 20 ? 0 : -1280;
                    if (velY == 0) {
                        startAction(0);
                    } else {
                        computeRects();
                        // + binds tighter than >>, so this is the midpoint of the two horizontal
                        // bounds.
                        posX = bounds[0] + bounds[2] >> 1;
                        posY = bounds[3];
                        setState(9);
                    }
                }
                break;

            case 8: { // rising arc
                pushY = 256;
                // The rise ends when the matching direction key and key 16388 are both released or
                // when velY reaches 0. The actor then freezes and goes through state 88, timed 36.
                if (((facingLeft ? !GameWorld.isKeyHeldNow(4112) : !GameWorld.isKeyHeldNow(8256)) && !GameWorld.isKeyHeldNow(16388)) || velY >= 0) {
                    topBlocked = false;
                    velX = 0;
                    velY = 0;
                    pushY = 0;
                    startActionTimed(88, 36);
                    break;
                }
                topBlocked = true;
                if (isAnimDone()) {
                    int found = 0;
                    // The probe starts 6 units beyond the leading edge, 6 below the top bound.
                    // nextCol is the column just behind it.
                    int row = (bounds[1] + 6) / 12;
                    int col, nextCol;
                    if (facingLeft) {
                        col = (bounds[0] - 6) / 12;
                        nextCol = col + 1;
                    } else {
                        col = (bounds[2] + 6) / 12;
                        nextCol = col - 1;
                    }
                    // row -= step subtracts 0 and then 1, so rows r and r-1 are tried. A match
                    // needs a code of 19+ with empty cells above it and in nextCol.
                    for (int step = 0; step < 2; step++) {
                        row -= step;
                        if (GameWorld.tileAtOrZero(col, row) >= 19
                                && GameWorld.tileAtOrZero(col, row - 1) <= 0
                                && GameWorld.tileAtOrZero(nextCol, row) <= 0
                                && GameWorld.tileAtOrZero(nextCol, row - 1) <= 0) {
                            found = 1;
                            break;
                        }
                    }
                    if (found != 0 && tryEscape(0)) {
                        pushY = 0;
                        velY = 0;
                        velX = 0;
                    }
                }
                break;
            }

            case 9:
            case 15:
            case 20:
            case 21:
            case 98:
            case 99:
                topBlocked = true;
                // State 15 uses pushY 1536, states 98 and 99 use 0, and the rest use 768.
                if (state == 15)
                    pushY = 1536;
                else if (state != 98 && state != 99)
                    pushY = 768;
                else
                    pushY = 0;
                // State 15 steers like state 25 and switches to state 16 once upward speed is
                // spent, that is when velY >= 0.
                if (state == 15) {
                    if ((contactTimer == 0 && GameWorld.isKeyHeldNow(8256)) || contactTimer == 1) {
                        facingLeft = false;
                        velX = 1280;
                    } else if ((contactTimer == 0 && GameWorld.isKeyHeldNow(4112)) || contactTimer == 2) {
                        facingLeft = true;
                        velX = -1280;
                    }
                    if (velY >= 0) {
                        setState(16);
                        pushY = 1536;
                    }
                } else if (frameIndex == 1 && frameTick == 0 && prevState != 51) {
                    if (state == 9)
                        velX = facingLeft ? -2048 : 2048;
                    else
                        velX = facingLeft ? -1280 : 1280;
                    if (state == 9)
                        velY = -1280;
                    else if (state != 98 && state != 99)
                        velY = -2048;
                }
                if (isLeadingSideBlocked()) {
                    // Same grab test as the airborne group, but it is skipped after state 45 and
                    // only hit code 20 counts.
                    if (wallHit && prevState != 45
                            && ((facingLeft && GameWorld.tileAtOrZero((bounds[0] - 1) / 12, bounds[1] / 12) >= 12)
                            || (!facingLeft && GameWorld.tileAtOrZero((bounds[2] + 1) / 12, bounds[1] / 12) >= 12))
                            && counter != 0 && !ladderTop
                            && (!facingLeft ? rightHitCode == 20 : leftHitCode == 20)) {
                        counter = 0;
                        pushY = 0;
                        pushX = 0;
                        velY = 0;
                        velX = 0;
                        // Puts posX one unit inside the edge tile. For example, bounds[0] 30 gives
                        // 25, and bounds[2] 50 gives 59. The queued state 5 runs after state 7
                        // finishes.
                        if (facingLeft)
                            posX = (bounds[0] / 12) * 12 + 1;
                        else
                            posX = (bounds[2] / 12) * 12 + 12 - 1;
                        setState(7);
                        nextAction = 5;
                        break;
                    }
                    if (state == 20)
                        velX = 0;
                }
                // Rising or level over a code of 20 or more ends the jump through startAction(0).
                if (groundTile >= 20 && velY <= 0)
                    startAction(0);
                // Snaps to the floor only while falling, using the same floor test as the airborne
                // group.
                if (velY > 0 && (tileBelow >= 12 && collisionCode >= 12 && collisionCode != 23
                        || tileBelow >= 12 || prevCode >= 12))
                    snapToFloor(false);
                // State 9 continues into state 6; the others go to 23 through startActionTimed
                // with 36. Position is then updated again on the same tick.
                if (isAnimDone() && state != 15) {
                    if (state == 9)
                        setState(6);
                    else
                        startActionTimed(23, 36);
                    updatePosition(true);
                }
                break;

            case 10: // hard landing
            case 13: // knockdown
                velX = 0;
                if (!isAnimDone()) break;
                if (state == 10)
                    setState(11);
                else
                    setState(0);
                break;

            case 12:
                allowJump = false;
                // Without canAct or a target this state cannot continue, so the actor resets.
                if (!canAct && target == null) {
                    allowJump = false;
                    startAction(0);
                    break;
                }
                if (state == 12)
                    velX = facingLeft ? -1280 : 1280;
                // Stops when blocked ahead, or when canClimbWall is true and key 12368 is not
                // held. The animation is restarted with timing 4 and no repeats left.
                if ((isLeadingSideBlocked() || (canClimbWall() && !GameWorld.isKeyHeldNow(12368))) && velX != 0) {
                    velX = 0;
                    startActionTimed(state, 4);
                    counter = 0;
                }
                if (isAnimDone()) {
                    // A positive counter replays state 12 from frame 0. Otherwise the actor
                    // returns to 11 or 0 and, when it returns to 0, resolveAction runs and
                    // groundTile above 12 switches it to 11.
                    if (counter > 0) {
                        counter--;
                        setState(12);
                        animDone = false;
                        frameIndex = 0;
                        frameTick = 0;
                    } else {
                        velX = 0;
                        setState(prevState == 11 ? 11 : 0);
                        if (state == 0) {
                            resolveAction();
                            if (groundTile > 12) setState(11);
                        }
                    }
                }
                break;

            case 14: {
                topBlocked = true;
                velX = 0;
                velY = 0;
                int dir = 0;

                // dir records the chosen side so the take-off can add a 5-unit nudge in that
                // direction.
                if ((contactTimer == 0 && GameWorld.isKeyHeldNow(8256)) || contactTimer == 1) {
                    facingLeft = false;
                    dir = 1;
                    velX = 1280;
                } else if ((contactTimer == 0 && GameWorld.isKeyHeldNow(4112)) || contactTimer == 2) {
                    facingLeft = true;
                    dir = -1;
                    velX = -1280;
                }
                // Coming straight from walking skips the wind-up. Take-off is at velY -3072 (12
                // units per tick), and posY rises 12 more unless resolveAction returns 99.
                if (isAnimDone() || prevState == 1) {
                    setState(15);
                    if (dir == -1) {
                        posX -= 5;
                        velX = -1280;
                    } else if (dir == 1) {
                        posX += 5;
                        velX = 1280;
                    }
                    velY = -3072;
                    pushY = 1536;
                    if (resolveAction() != 99) posY -= 12;
                }
                // When the jump has not launched, velY is still 0 from above, so on groundTile 20
                // or more the actor goes to state 25.
                if (groundTile < 20 || velY > 0) break;
                setState(25);
                velY = 0;
                pushY = 768;
                break;
            }

            case 16:
                topBlocked = true;
                pushY = 1536;
                if (isAnimDone()) {
                    // The 2-unit drop happens once, as state 25 begins.
                    setState(25);
                    posY += 2;
                    pushY = 1536;
                }
                break;

            case 17:
                // State 17 only adds topBlocked and then shares state 26's handling.
                topBlocked = true;
                // fall through
            case 26:
                consumeInput();
                updateHold();
                velX = 0;
                velY = 0;
                pushY = 0;
                // Pressing key 94324 ends the state early through handleInput; otherwise it ends
                // when the animation does.
                if (GameWorld.isKeyHeldNow(94324)) {
                    child = null;
                    handleInput();
                    break;
                }
                if (isAnimDone()) {
                    child = null;
                    setState(groundTile > 12 ? 11 : 0);
                }
                break;

            case 18:
                GameWorld.pendingX = facingLeft ? posX - 112 : posX - 16;
                GameWorld.pendingY = posY - 80;
                // fall through
            case 19:
                if (state == 19) velX = 0;
                velY = 0;
                if (isAnimDone()) {
                    // nextAction 45 is queued by the jump block after the switch. The actor moves
                    // one tile forward and up and starts state 45 at ±2048, -512.
                    if (nextAction == 45) {
                        posX += facingLeft ? -12 : 12;
                        posY -= 12;
                        velX = facingLeft ? -2048 : 2048;
                        velY = -512;
                        pushY = 128;
                        setState(nextAction);
                        nextAction = -1;
                    } else if (state == 18) {
                        setState(22);
                        pushY = 768;
                    } else {
                        setState(20);
                        velX = facingLeft ? -1280 : 1280;
                        velY = -2048;
                    }
                }
                break;

            case 27:
                velX = 0;
                if ((GameWorld.isKeyHeldNow(16388) || (facingLeft && GameWorld.isKeyHeldNow(4114))
                        || (!facingLeft && GameWorld.isKeyHeldNow(8264)))) {
                    setState(29);
                }
                bottomBlocked = true;
                break;

            case 28:
                // Prefix decrement: the state ends when timer reaches exactly 0, or when the tile
                // 6 units ahead and 6 below posY is under 12. posY then drops by the height of
                // bounds.
                if (--timer == 0 || GameWorld.tileAtOrZero((posX + (facingLeft ? -6 : 6)) / 12, (posY + 6) / 12) < 12) {
                    releaseChild();
                    posY += bounds[3] - bounds[1];
                    startAction(0);
                }
                // A held key releases the child and goes to state 29 regardless of the timer.
                if (GameWorld.isKeyHeldNow(16388) || (facingLeft && GameWorld.isKeyHeldNow(4114))
                        || (!facingLeft && GameWorld.isKeyHeldNow(8264))) {
                    releaseChild();
                    setState(29);
                }
                break;

            case 29:
                velX = 0;
                if (!isAnimDone()) break;
                // After state 104 this throws GameWorld.player rather than this actor. With no aim
                // point set, the player enters 18 at ±1024; otherwise both axes are set to cover
                // the gap in 14 ticks.
                if (prevState == 104) {
                    if (aimX == 0 && aimY == 0) {
                        GameWorld.player.setState(18);
                        GameWorld.player.velX = GameWorld.player.facingLeft ? -1024 : 1024;
                    } else {
                        // Worked example: a gap of 70 gives (70 << 8) / 14 = 1280, which is 5
                        // units per tick for 14 ticks.
                        GameWorld.player.velX = ((aimX - GameWorld.player.posX - (GameWorld.player.facingLeft ? 0 : 0)) << 8) / 14;
                        GameWorld.player.velY = ((aimY - GameWorld.player.posY - 0) << 8) / 14;
                        GameWorld.player.setState(47);
                    }
                } else {
                    // Otherwise the actor steps 6 units forward and returns to 11 or 0 depending
                    // on groundTile, timed 9.
                    posX += facingLeft ? -6 : 6;
                    startActionTimed(groundTile > 12 ? 11 : 0, 9);
                }
                break;

            case 30:
            case 31:
            case 32:
                if (isAnimDone()) {
                    if (target == null) {
                        // Without a target, state 30 rises 12, 31 rises 24 and 32 rises 36. With a
                        // target, posY is put one unit below its top bound. State 32 also moves 24
                        // forward, and the others move 12.
                        posY -= ((state - 30) + 1) * 12;
                    } else {
                        posY = target.bounds[1] + 1;
                    }
                    int offset = state == 32 ? 24 : 12;
                    posX += !facingLeft ? offset : -offset;
                    setState(0);
                }
                break;

            case 35:
            case 36:
            case 37: {
                // Horizontal speed halves every tick: 1024 becomes 512, then 256.
                velX /= 2;
                velY = 0;
                pushY = 0;
                // The child follows this actor unless it is kind 3 in state 5.
                if (child != null && (child.kind != 3 || child.state != 5)) {
                    child.facingLeft = facingLeft;
                    child.posX = posX;
                    child.posY = posY;
                }
                if (!canAct && target == null) startAction(0);
                // This tests the trailing side's hit code, the opposite of the other cases.
                int hitCode = facingLeft ? rightHitCode : leftHitCode;
                if (hitCode >= 19) velX = 0;
                if (!isAnimDone()) break;
                child = null;
                if (state == 36)
                    setState(11);
                else
                    handleInput();
                break;
            }

            case 38:
                // Frame 1 of state 38 clears cooldown and child and plays song 13 once.
                if (frameIndex == 1 && frameTick == 0) {
                    cooldown = 0;
                    child = null;
                    GameWorld.playSongOnce(13);
                }
                // velX is quartered each tick.
                velX >>= 2;
                velY = 0;
                pushY = 0;
                if (isAnimDone()) {
                    GameWorld.setScreen(12);
                }
                // Returns rather than breaks, so the post-switch threat, jump and clamp logic
                // never runs in state 38.
                return;

            case 39:
                velY = 0;
                velX = 0;
                // Key 61780 moves to state 40 unless ladderHit is set; with ladderHit set, the end
                // of the animation moves to state 48.
                if (!ladderHit && (GameWorld.isKeyPressed(61780) || GameWorld.isKeyHeldNow(61780))) {
                    setState(40);
                    break;
                }
                if (ladderHit && isAnimDone()) setState(48);
                break;

            case 40:
                velY = 0;
                velX = 0;
                if (!isAnimDone()) break;
                // Each cycle of state 40 ends in 41 if the key is held, or falls back to 39.
                if (GameWorld.isKeyHeldNow(61780))
                    setState(41);
                else
                    setState(39);
                break;

            case 41: {
                velY = 0;
                velX = 0;
                // The first branch only queues a turn on reverse keys, and clearInput then drops
                // them. Once key 81966 is pressed, or after state 50, an attack is queued and a
                // turn may be queued with it.
                if (prevState != 50 && (turnPending || !GameWorld.isKeyPressed(81966))) {
                    if (!attackPending && prevState != 50
                            && ((!facingLeft && GameWorld.isKeyPressed(4112)) || (facingLeft && GameWorld.isKeyPressed(8256)))) {
                        turnPending = true;
                        GameWorld.clearInput();
                    }
                } else {
                    attackPending = true;
                    if ((!facingLeft && GameWorld.isKeyPressed(2)) || (facingLeft && GameWorld.isKeyPressed(8))) {
                        turnPending = true;
                    }
                }
                // A queued attack fires on frame 8 or on frames 9-11 taken modulo the frame count.
                // For a 10-frame animation, frames 10 and 11 wrap to 0 and 1, so those frames also
                // fire.
                int frames = anim.frameCount(state);
                if (attackPending && (frameIndex == 8
                        || frameIndex == 9 % frames
                        || frameIndex == 10 % frames
                        || frameIndex == 11 % frames)) {
                    attackPending = false;
                    if (turnPending) {
                        turnPending = false;
                        facingLeft = !facingLeft;
                    }
                    setState(42);
                    // Both floor markers take posY as state 42 begins.
                    lastFloorY = posY;
                    savedY = posY;
                    GameWorld.clearInput();
                }
                // A turn that did not go with an attack is applied when the animation returns to
                // frame 0.
                if (turnPending && frameIndex == 0) {
                    turnPending = false;
                    facingLeft = !facingLeft;
                }
                break;
            }

            case 42:
                if (ladderBottom || climbing) {
                    pushY = 0;
                    velY = 0;
                    pushX = 0;
                    velX = 0;
                    computeRects();
                    // The side used for snapping is the reverse of the airborne case: a
                    // right-facing actor aligns its left bound.
                    if (!facingLeft) {
                        posX = (bounds[0] / 12) * 12 + (posX - bounds[0]);
                    } else {
                        posX = (bounds[2] / 12) * 12 + 12 - (bounds[2] - posX);
                    }
                }
                if (isAnimDone()) {
                    // The animation ends with the actor recentred on its bounds and set moving at
                    // ±768 horizontally and 512 vertically in state 43.
                    computeRects();
                    posX = (bounds[0] + bounds[2]) / 2;
                    posY = bounds[3];
                    velX = facingLeft ? -768 : 768;
                    velY = 512;
                    setState(43);
                }
                break;

            case 44: {
                if (GameWorld.isKeyPressed(65568))
                    carried = true;
                if (!isAnimDone()) break;

                // carried was latched while the animation played. If set, the actor joins
                // GameWorld.companion in state 51 and the companion enters 8. Otherwise it drops 65
                // units and falls at the 2560 cap in state 24.
                if (carried) {
                    velX = 0;
                    posX = GameWorld.companion.posX;
                    posY = GameWorld.companion.posY;
                    setState(51);
                    GameWorld.companion.setState(8);
                } else {
                    velX /= 2;
                    posX += 0;
                    posY += 65;
                    velY = 2560;
                    setState(24);
                }

                carried = false;
                break;
            }
            case 45: {
                // Samples the tile under the centre of the bottom bound.
                int tile = GameWorld.tileAtOrZero(((bounds[0] + bounds[2]) / 2) / 12, bounds[3] / 12);

                // Leaves unless the key is held or counter is 1, and the tile is 4, or 3 facing
                // left, or 5 facing right. Leaving uses startAction(-1024) with velX halved.
                if ((!GameWorld.isKeyHeldNow(16398) && counter != 1)
                        || (tile != 4 && (tile != 3 || !facingLeft) && (tile != 5 || facingLeft))) {
                    startAction(-1024);
                    velX /= 2;
                    counter = 0;
                    break;
                }
                // Counter 1 locks the facing; otherwise keys 2 and 8 steer.
                if (counter != 1) {
                    if (GameWorld.isKeyHeldNow(2))
                        facingLeft = true;
                    else if (GameWorld.isKeyHeldNow(8))
                        facingLeft = false;
                }
                pushY = 256;
                // canAct ends this state as a full stop in state 0. ladderBottom or climbing ends
                // it with the same exit as above.
                if (canAct) {
                    setState(0);
                    pushY = 0;
                    pushX = 0;
                    velY = 0;
                    velX = 0;
                    counter = 0;
                } else if (ladderBottom || climbing) {
                    startAction(-1024);
                    velX /= 2;
                    counter = 0;
                }
                break;
            }
            case 47:
                // Motion stops from frame 14, the same tick count that case 29 uses for the throw.
                if (frameIndex >= 14) {
                    velX = 0;
                    velY = 0;
                }
                if (isAnimDone()) setState(23);
                break;

            case 48:
                if (isAnimDone()) {
                    if (nextAction == 73) {
                        setState(nextAction);
                        nextAction = -1;
                    } else {
                        setState(49);
                    }
                }
                break;

            case 49:
            case 73:
                // Waits while GameWorld.companion is in state 6, 9 or 13 or while key 65568 is not
                // pressed.
                if (GameWorld.companion.state == 6 || GameWorld.companion.state == 9 || GameWorld.companion.state == 13
                        || !GameWorld.isKeyPressed(65568))
                    break;
                // If the companion is in any state other than 18, it is moved onto this actor and
                // put in 9, and this actor enters 50.
                if (GameWorld.companion.state != 18) {
                    setState(50);
                    GameWorld.companion.posX = posX;
                    GameWorld.companion.posY = posY;
                    GameWorld.companion.setState(9);
                    break;
                }
                // Worked example: a gap of 30 gives (30 << 8) / 3 = 2560, which closes the gap in
                // three ticks.
                GameWorld.companion.velX = ((posX - GameWorld.companion.posX) << 8) / 3;
                GameWorld.companion.setState(6);

                break;
            case 50:
                GameWorld.companion.facingLeft = facingLeft;
                velY = 0;
                velX = 0;
                if (!isAnimDone()) break;
                // The state after 50 depends on whether the companion has a linked actor.
                if (GameWorld.companion.linked == null)
                    setState(41);
                else
                    setState(39);
                break;
            case 51:
                if (isAnimDone()) {
                    // The actor jumps from a point 45 ahead and 26 below and covers the horizontal
                    // gap to the companion's linked actor in five ticks.
                    posX += facingLeft ? -45 : 45;
                    posY += 26;
                    velX = ((GameWorld.companion.linked.posX - posX) << 8) / 5;
                    velY = -768;
                    setState(21);
                    child = null;
                }
                break;
            case 52:
            case 53:
            case 54:
            case 55:
            case 102:
                pushX = 0;
                velX = 0;
                // One-off sounds: song 11 on frame 17 of state 102 and cue 9 on frame 1 of state
                // 52. The other states in this group only halt.
                if (state == 102 && frameIndex == 17 && frameTick == 0)
                    GameWorld.playSongOnce(11);
                if (state == 52 && frameIndex == 1 && frameTick == 0)
                    GameWorld.playSongDeferred(9, 1, false);
                // fall through
            case 89:
                allowAttack = false;
                clearAttackFlags();
                // State 89 has its own frame-1 cue; the states that fell through have already been
                // handled above.
                if (state == 89 && frameIndex == 1 && frameTick == 0)
                    GameWorld.playSongDeferred(9, 1, false);
                if (!isAnimDone()) break;
                // With sound off, a queued state 102 is dropped and handleInput runs instead.
                if (nextAction == 102 && !GameWorld.optionOn) nextAction = -1;
                if (nextAction != -1) {
                    GameWorld.playSongDeferred(9, 1, false);
                    setState(nextAction);
                    if (nextAction == 102) bonusCount = 25;
                    nextAction = -1;
                } else {
                    handleInput();
                }
                break;
            case 57: {
                // footX is the bottom corner on the side opposite the facing.
                int footY = bounds[3];
                int footX = bounds[0];
                if (facingLeft) footX = bounds[2];
                // If only the tile under that corner is 12 or more and the corner's own cell and
                // top-row cell are below 12, the actor shifts 3 units toward that corner.
                if (GameWorld.tileAtOrZero(footX / 12, footY / 12 + 1) >= 12
                        && GameWorld.tileAtOrZero(footX / 12, footY / 12) < 12
                        && GameWorld.tileAtOrZero(footX / 12, bounds[1] / 12) < 12) {
                    if (facingLeft) posX += 3;
                    else posX -= 3;
                }
                velX = 0;
                velY = 0;
                if (isAnimDone()) {
                    handleInput();
                }
                break;
            }
            case 59:
                if (isAnimDone()) {
                    setState(60);
                    // Entering state 60 releases the guest's child.
                    GameWorld.focusActor.releaseChild();
                }
                break;
            case 60:
                if (isAnimDone()) {
                    // The actor steps 35 forward and then turns around.
                    posX += facingLeft ? -35 : 35;
                    setState(0);
                    facingLeft = !facingLeft;
                }
                break;
            case 61:
                if (isAnimDone()) {
                    // Recentres horizontally. cycle values 101 and 100 are written to this actor
                    // and to attacker, as case 62 also does.
                    computeRects();
                    posX = (bounds[0] + bounds[2]) / 2;
                    setState(0);
                    cycle = 101;
                    attacker.cycle = 100;
                }
                break;
            case 62:
                pushY = 768;
                // Falls until posX,posY is on a code of 12 or more, then rounds posY down to the
                // tile's top. For example, 137 becomes 132.
                if (GameWorld.tileAtOrZero(posX / 12, posY / 12) >= 12) {
                    posY = (posY / 12) * 12;
                    pushY = 0;
                    velY = 0;
                    snapToFloor(false);
                    cycle = 101;
                    attacker.cycle = 100;
                }
                break;
            case 63:
                pushY = 0;
                velY = 0;
                pushX = 0;
                velX = 0;
                if (isAnimDone()) {
                    // Worked example: launchVelY -1024 gives a posY shift of -16 + (-4) = -20
                    // before state 64 begins.
                    posY += -16 + (launchVelY >> 8);
                    velY = launchVelY;
                    velX = launchVelX;
                    setState(64);
                }
                break;
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
                if (child != null) {
                    // The child rides 41 units above the actor.
                    child.posY = posY - 41;
                    child.posX = posX + (facingLeft ? 0 : 0);
                }
                if (GameWorld.isKeyPressed(4112)) {
                    tileDirty = true;
                } else if (GameWorld.isKeyPressed(8256)) {
                    tileDirty = false;
                }

                if (tileDirty) attackCount -= 13;
                else attackCount += 13;

                // q = attackCount / 10 truncates toward zero. q of -10 or less gives 67, above 10
                // gives 69, -9..-3 gives 66, -2..3 gives 68 and 4..10 gives 65. Starting from 0 at
                // +13 per tick, 0, 13, 26 and 39 stay in 68 and 52 moves to 65.
                if (attackCount / 10 > -17 && attackCount / 10 < 17) {
                    if (attackCount / 10 <= -10) {
                        setState(67);
                    } else if (attackCount / 10 > 10) {
                        setState(69);
                    } else if (attackCount / 10 <= -3 && attackCount / 10 > -10) {
                        setState(66);
                    } else if (attackCount / 10 <= 3 && attackCount / 10 > -3) {
                        setState(68);
                    } else if (attackCount / 10 <= 10 && attackCount / 10 > 3) {
                        setState(65);
                    }
                } else if (!awaitingPick) {
                    GameWorld.player.velX = 0;
                    GameWorld.player.velY = 0;
                    GameWorld.player.child = null;
                    GameWorld.player.setState(23);
                    break;
                }
                // fall through
            case 46:
                GameWorld.pendingX = facingLeft ? posX - 112 : posX - 16;
                GameWorld.pendingY = posY - 80;
                // spawnFlag latches on key 16398 only while awaitingPick is set, and awaitingPick
                // is cleared at the end of every tick.
                if (awaitingPick && (GameWorld.isKeyPressed(16398) || GameWorld.isKeyHeldNow(16398)))
                    spawnFlag = true;
                break;
            case 70:
            case 71:
            case 72:
                // Effect 32 is placed midway between this actor and attacker, 29 above attacker's
                // top bound.
                spawnEffect(32, (posX + attacker.posX) / 2, attacker.bounds[1] - 29);
                if (charge > 26) {
                    setState(72);
                    // Attacker kind 18 only changes state when it differs. Kind 38 is repositioned
                    // 17, 26 or 20 units ahead for states 72, 70 and 71.
                    if (attacker.kind == 18) {
                        if (attacker.state != 17) attacker.setState(17);
                    } else if (attacker.kind == 38) {
                        attacker.posX = posX + (facingLeft ? -17 : 17);
                        attacker.setState(15);
                    }
                } else if (charge < 13) {
                    setState(70);
                    if (attacker.kind == 18) {
                        if (attacker.state != 15) attacker.setState(15);
                    } else if (attacker.kind == 38) {
                        attacker.posX = posX + (facingLeft ? -26 : 26);
                        attacker.setState(13);
                    }
                } else {
                    setState(71);
                    if (attacker.kind == 18) {
                        if (attacker.state != 16) attacker.setState(16);
                    } else if (attacker.kind == 38) {
                        attacker.posX = posX + (facingLeft ? -20 : 20);
                        attacker.setState(14);
                    }
                }

                // A successful accumulate ends the sequence in state 52 with cue 9 and sets charge
                // to -1. Attacker kind 18 gets spawnCount -1, cooldown 0 and state 7; kind 38 gets
                // timer 15 and state 5.
                if (accumulate(65568, 40, 6, 2)) {
                    GameWorld.playSongDeferred(9, 1, false);
                    setState(52);
                    if (attacker.kind == 18) {
                        spawnCount = -1;
                        attacker.cooldown = 0;
                        attacker.setState(7);
                    } else if (attacker.kind == 38) {
                        attacker.timer = 15;
                        attacker.setState(5);
                    }
                    charge = -1;
                    child = null;
                    break;
                }

                // A spent charge ends in state 75 and drops the child.
                if (charge <= 0) {
                    setState(75);
                    if (attacker.kind == 18) {
                        if (attacker.state != 21) attacker.setState(21);
                    } else if (attacker.kind == 38) attacker.setState(11);

                    child = null;
                }
                break;
            case 76:
                velX = 0;
                velY = 0;
                // If either bottom corner column at posY holds 12 or more, posY rounds down to the
                // tile top. For example, 137 minus 137 % 12 gives 132.
                if (GameWorld.tileAtOrZero(bounds[0] / 12, posY / 12) >= 12 || GameWorld.tileAtOrZero(bounds[2] / 12, posY / 12) >= 12) {
                    pushY = 0;
                    velY = 0;
                    posY -= posY % 12;
                }
                if (child != null) {
                    child.posY = posY - 41;
                    child.posX = posX + (facingLeft ? 0 : 0);
                }

                if (GameWorld.isKeyPressed(4112)) {
                    tileDirty = true;
                } else if (GameWorld.isKeyPressed(8256)) {
                    tileDirty = false;
                }

                if (tileDirty) attackCount -= 8;
                else attackCount += 8;
                // While attackCount stays within ±159, timer counts down and at 0 sets flag 0 and
                // returns to idle. Beyond that range the player goes to state 77 with timer -8.
                if (attackCount / 10 > -16 && attackCount / 10 < 16) {
                    if (--timer <= 0) {
                        child = null;
                        GameWorld.startShake(0, true);
                        setState(0);
                    }
                    break;
                }
                GameWorld.player.velX = 0;
                GameWorld.player.velY = 0;
                GameWorld.player.setState(77);
                timer = -8;
                child = null;
                GameWorld.startShake(0, true);
                break;
            case 78: {
                int choice;
                // A result of 0 keeps waiting. Result 1 turns back and falls in state 62. Result 2
                // turns and restores lastFloorY in state 61. attacker follows in both cases when
                // present.
                if ((choice = checkRoute()) == 0) break;
                if (choice == 1) {
                    pushY = 768;
                    posY = bounds[3];
                    velX = facingLeft ? 256 : -256;
                    facingLeft = !facingLeft;
                    setState(62);
                    if (attacker != null) {
                        attacker.pushY = 768;
                        attacker.posY = attacker.bounds[3];
                        attacker.setState(11);
                    }
                    routeNodes = null;
                } else if (choice == 2) {
                    facingLeft = !facingLeft;
                    setState(61);
                    posY = lastFloorY;
                    if (attacker != null) {
                        attacker.setState(14);
                        attacker.posY = lastFloorY;
                    }
                    routeNodes = null;
                }
                break;
            }
            case 79:
            case 80:
                velY = 0;
                if (GameWorld.isKeyHeldNow(16388)) {
                    velY = -768;
                } else if (GameWorld.isKeyHeldNow(33024)) {
                    velY = 768;
                }
                // Vertical movement is limited to linked's bounds: upward stops at its top and
                // downward stops at its bottom.
                if (velY < 0 && bounds[1] < linked.bounds[1]
                        || velY > 0 && bounds[3] > linked.bounds[3]) {
                    velY = 0;
                }
                if (velY == 0) {
                    setState(79);
                } else {
                    setState(80);
                }
                // Key 10 leaves into state 21, facing left only if key 2 is pressed.
                if (GameWorld.isKeyPressed(10)) {
                    facingLeft = GameWorld.isKeyPressed(2);
                    setState(21);
                }
                break;
            case 81:
            case 82:
            case 83:
            case 84:
                updateSwing();
                break;
            case 85:
                velX = 0;
                if (GameWorld.isKeyPressed(65568)) {
                    counter = 1;
                    break;
                }
                if (isAnimDone()) {
                    if (counter == 1) {
                        setState(85);
                        frameIndex = 0;
                        frameTick = 0;
                    } else {
                        setState(0);
                        setTarget((Actor) null);
                    }
                    counter = 0;
                }
                break;
            case 86:
            case 87:
                velX = 0;
                if (isAnimDone()) {
                    setState(0);
                    setTarget((Actor) null);
                }
                break;
            case 91:
                if (tileBelow >= 12 && collisionCode >= 12 && collisionCode != 23
                        || tileBelow >= 12 || prevCode >= 12) {
                    pushY = 0;
                    velY = 0;
                }
                // fall through
            case 92:
                if (isAnimDone()) handleInput();
                break;
            case 93:
            case 94: {
                velY = 0;

                if (GameWorld.isKeyHeldNow(16388)) {
                    velY = -768;
                } else if (GameWorld.isKeyHeldNow(33024)) {
                    velY = 768;
                }

                // With nothing linked, the actor rises one tile, enters 23 and returns, which
                // skips the post-switch block.
                if (linked == null) {
                    cycle = 101;
                    posY -= 12;
                    setState(23);
                    return;
                }

                // The keys set GameWorld.player.posX, not this actor's, to the link's centre minus
                // or plus 5 for kind 31, or 8 for other kinds.
                int midX = (linked.bounds[0] + linked.bounds[2]) / 2;
                int extra = linked.kind == 31 ? 5 : 8;

                if (GameWorld.isKeyPressed(4112)) {
                    facingLeft = false;
                    GameWorld.player.posX = midX - extra;
                } else if (GameWorld.isKeyPressed(8256)) {
                    facingLeft = true;
                    GameWorld.player.posX = midX + extra;
                }

                if (linked.kind == 31) {
                    // Kind 31: the top limit is 20 below linked's top, and moving below its bottom
                    // exits through handleInput and clears the target.
                    if (velY < 0 && bounds[1] < linked.bounds[1] + 20) {
                        velY = 0;
                    } else if (velY > 0 && bounds[1] + (velY >> 8) > linked.bounds[3]) {
                        handleInput();
                        GameWorld.player.setTarget((Actor) null);
                        break;
                    }
                } else {
                    Actor cur = linked;
                    Actor last = null;

                    // walk to the end of the attached chain
                    while (cur.attachedTo != null) {
                        last = cur.attachedTo;
                        cur = cur.attachedTo;
                    }

                    if (linked != null) linked.computeRects();
                    if (last != null) last.computeRects();

                    // Timer 2 on linked swaps the roles of the limits: the top is linked's bottom
                    // and the exit is below last's bottom. Otherwise the top is last's bottom and
                    // passing linked's bottom returns to idle.
                    if (linked.timer == 2) {
                        if (velY < 0 && bounds[1] < linked.bounds[3]) {
                            velY = 0;
                        } else if (velY > 0 && bounds[1] + (velY >> 8) > last.bounds[3]) {
                            handleInput();
                            GameWorld.player.setTarget((Actor) null);
                            break;
                        }
                    } else {
                        if (velY < 0 && bounds[1] < last.bounds[3]) {
                            velY = 0;
                        } else if (velY > 0 && bounds[3] > linked.bounds[3]) {
                            setState(0);
                            GameWorld.player.setTarget((Actor) null);
                            break;
                        }
                    }
                }

                // When still, state 94 applies; on kind 31 the actor slides at 192 (0.75 units per
                // tick) and exits once that would pass the bottom.
                if (velY == 0) {
                    setState(94);
                    if (linked.kind == 31) {
                        velY = 192;
                        if (bounds[1] + (velY >> 8) > linked.bounds[3]) {
                            handleInput();
                            GameWorld.player.setTarget((Actor) null);
                            break;
                        }
                    }
                } else {
                    setState(93);
                }

                if (GameWorld.isKeyPressed(10)) {
                    facingLeft = GameWorld.isKeyPressed(2);
                    setState(21);
                }
                break;
            }
            case 95:
                // Sets the flag that the jump block after the switch reads on this tick.
                allowJump = true;
                break;
            case 96:
            case 97:
                velY = 0;
                velX = 0;
                if (GameWorld.isKeyPressed(16388)
                        || (facingLeft && GameWorld.isKeyPressed(16390))
                        || (!facingLeft && GameWorld.isKeyPressed(16396))) {
                    int nextAnim;
                    // Tests GameWorld.player's state, not this actor's, to pick 98 or 99.
                    if (GameWorld.player.state == 96) {
                        nextAnim = 98;
                    } else {
                        nextAnim = 99;
                    }

                    GameWorld.player.setState(nextAnim);
                    linked.timer = -5;

                    // Sets velocities to reach linked's own link in ten ticks, or to a flat ±4608
                    // (18 units per tick) when there is none. linked.timer is set to -5 and the
                    // link is dropped.
                    if (linked.linked != null) {
                        velX = (linked.linked.posX - linked.posX << 8) / 10;
                        velY = (linked.linked.posY - linked.posY << 8) / 10;
                    } else {
                        velX = facingLeft ? -4608 : 4608;
                        velY = 0;
                    }

                    linked = null;
                }
                break;
            case 101:
                pushX = 0;
                velX = 0;
                allowAttack = false;

                if (frameIndex == 1 && frameTick == 0)
                    GameWorld.playSongDeferred(9, 1, false);

                // allowAttack is raised after setState(11), so the post-switch attack check can
                // act on this same tick.
                if (isAnimDone()) {
                    allowAttack = true;
                    setState(11);
                }
                break;
            case 104:
                timer++;
                // A held key goes to state 29, which then throws the player because prevState is
                // 104.
                // Once timer passes counter, the actor drops 70 into state 23.
                if (GameWorld.isKeyHeldNow(16388)) {
                    setState(29);
                } else if (timer > counter) {
                    posY += 70;
                    setState(23);
                }

                spawnEffect(29, GameWorld.player.posX, GameWorld.player.posY - 20);
                // child is dereferenced without a null check. Leaving state 104 on this tick
                // releases it.
                child.posY = posY - 20;
                if (state != 104) releaseChild();
                break;
            case 105:
                break;
            case 106:
                if (isAnimDone()) setState(105);
                break;
            default:
                // Any state without a case waits for its animation and then resets unless
                // handleInput starts something.
                if (isAnimDone() && !handleInput()) startAction(0);
                break;
        } // end switch

        // Tile code 2 under or at the actor, or isDisabled, skips all of this and forces state 38.
        if (tileBelow != 2 && groundTile != 2 && !isDisabled()) {
            if (hasTarget) {
                setState(91);
                // Attacker kind 18 takes state 31 (or 32 below); other kinds take 17 (or 18). Both
                // branches return, so no jump or clamp runs.
                if (attacker.kind == 18)
                    attacker.setState(31);
                else
                    attacker.setState(17);
                return;
            }

            checkThreatClose();
            if (hasNearbyThreat) {
                setState(92);
                if (attacker.kind == 18)
                    attacker.setState(32);
                else
                    attacker.setState(18);
                return;
            }
            // Tile code 6 calls interact once every 30 ticks of GameWorld.stateTimer.
            if ((groundTile == 6 || tileBelow == 6 || collisionCode == 6) && GameWorld.stateTimer % 30 == 0)
                interact(42, 4, 0, this);
            // allowAttack comes from the switch on this same tick. Key 65568 starts state 52, or
            // 101 from state 11. A forward press with a threat ahead starts state 89 and puts
            // attacker in 16.
            if (allowAttack && !hoverHint) {
                if (GameWorld.isKeyPressed(65568)) {
                    velX = velY = pushY = 0;
                    if (state != 11) setState(52);
                    else setState(101);
                    spawnCount = 0;
                    nextAction = -1;
                } else if ((GameWorld.isKeyPressed(16388) || GameWorld.isKeyHeldNow(16388)) && isThreatAhead()) {
                    allowJump = false;
                    velX = velY = pushY = 0;
                    setState(89);
                    attacker.setState(16);
                    GameWorld.addScore(0);
                    attacker.child = null;
                    spawnCount = 0;
                    nextAction = -1;
                }
            }
            // Needs a guest in phase 1 and state 16, this actor not the player, a press toward the
            // guest's facing, posX inside the guest's bounds and isNotHidden.
            if (GameWorld.focusActor != null && GameWorld.focusActor.phase == 1 && !isPlayer && GameWorld.focusActor.state == 16
                    && (GameWorld.isKeyPressed(16388) || GameWorld.isKeyHeldNow(16388)
                    || (facingLeft && (GameWorld.isKeyPressed(2) || GameWorld.isKeyHeldNow(2)))
                    || (!facingLeft && (GameWorld.isKeyPressed(8) || GameWorld.isKeyHeldNow(8))))
                    && facingLeft == GameWorld.focusActor.facingLeft
                    && posX > GameWorld.focusActor.bounds[0] && posX < GameWorld.focusActor.bounds[2] && isNotHidden(GameWorld.player.state)) {
                // Only the first encounter acts. Guest counter 70 leads to state 59 and sets mode
                // to 1; any other value gives state 106 and resets focusActor.timer. The player is
                // placed 15 behind and 35 above the guest.
                if (mode == 0) {
                    if (GameWorld.focusActor.counter == 70) {
                        GameWorld.player.setState(59);
                        mode = 1;
                    } else {
                        GameWorld.player.setState(106);
                        GameWorld.focusActor.timer = 0;
                    }
                    GameWorld.player.velX = GameWorld.player.velY = GameWorld.player.pushY = 0;
                    GameWorld.player.posX = GameWorld.focusActor.posX + (GameWorld.player.facingLeft ? 15 : -15);
                    GameWorld.player.posY = GameWorld.focusActor.posY - 35;
                }
                // Suppresses the jump block so the encounter takes priority.
                allowJump = false;
            }
            if (allowJump) {
                // Tile code 4 at both top corners, or 3 (facing left) or 5 (facing right) at
                // either one, starts state 19 with 45 queued.
                if (GameWorld.isKeyHeldNow(16398)
                        && GameWorld.tileAtOrZero(bounds[0] / 12, bounds[1] / 12) == 4
                        && GameWorld.tileAtOrZero(bounds[2] / 12, bounds[1] / 12) == 4) {
                    if (GameWorld.isKeyPressed(2)) facingLeft = true;
                    else if (GameWorld.isKeyPressed(8)) facingLeft = false;
                    setState(19);
                    nextAction = 45;
                } else if ((GameWorld.isKeyHeldNow(16388) && facingLeft || GameWorld.isKeyHeldNow(2))
                        && (GameWorld.tileAtOrZero(bounds[0] / 12, bounds[1] / 12) == 3
                        || GameWorld.tileAtOrZero(bounds[2] / 12, bounds[1] / 12) == 3)) {
                    facingLeft = true;
                    setState(19);
                    nextAction = 45;
                } else if ((GameWorld.isKeyHeldNow(16388) && !facingLeft || GameWorld.isKeyHeldNow(8))
                        && (GameWorld.tileAtOrZero(bounds[0] / 12, bounds[1] / 12) == 5
                        || GameWorld.tileAtOrZero(bounds[2] / 12, bounds[1] / 12) == 5)) {
                    facingLeft = false;
                    setState(19);
                    nextAction = 45;
                } else if ((GameWorld.isKeyHeldNow(16388) || state == 95) && isColumnClear(facingLeft, 0)) {
                    if (tryEscape(0)) {
                        pushY = 0;
                        velY = 0;
                        velX = 0;
                    } else {
                        setState(8);
                        velX = 0;
                        velY = -1536;
                    }
                } else if ((GameWorld.isKeyPressed(16398) || GameWorld.isKeyHeldNow(16398) || isInputHeld(16398))
                        && state != 11 && state != 12 && (canAct || target != null)) {
                    // isPlayerAhead cancels the jump, clears input and plays song 25.
                    if (isPlayerAhead()) {
                        GameWorld.clearInput();
                        setState(0);
                        GameWorld.playSongOnce(25);
                    } else {
                        setState(14);
                        lastFloorY = posY;
                        GameWorld.playSongDeferred(19, 1, false);
                        // contactTimer is encoded as 0 for live keys, 1 for right and 2 for left.
                        // Direction keys override the current velX, and hasFallen forces 0 with no
                        // horizontal speed.
                        if (hasFallen()) {
                            contactTimer = 0;
                            GameWorld.clearKeys(28766);
                            velX = 0;
                        }
                        if (GameWorld.isKeyPressed(16388) || GameWorld.isKeyHeldNow(16388) || isInputHeld(16388)) {
                            if (velX > 0) contactTimer = 1;
                            else if (velX < 0) contactTimer = 2;
                            else contactTimer = 0;
                            GameWorld.clearKeys(16388);
                        }
                        if (GameWorld.isKeyPressed(2) || GameWorld.isKeyHeldNow(2) || isInputHeld(2)) {
                            GameWorld.clearKeys(2);
                            contactTimer = 2;
                            facingLeft = true;
                        }
                        if (GameWorld.isKeyPressed(8) || GameWorld.isKeyHeldNow(8) || isInputHeld(8)) {
                            GameWorld.clearKeys(8);
                            contactTimer = 1;
                            facingLeft = false;
                        }
                        // Horizontal speed is kept only when coming from walking. A code of 12 or
                        // more beside the top row on the moving side then cancels it together with
                        // any forced direction.
                        if (prevState != 1) velX = 0;
                        computeRects();
                        if ((velX < 0 && GameWorld.tileAtOrZero(bounds[0] / 12 - 1, bounds[1] / 12) >= 12)
                                || (velX > 0 && GameWorld.tileAtOrZero(bounds[2] / 12 + 1, bounds[1] / 12) >= 12)) {
                            velX = 0;
                            if (contactTimer > 0) contactTimer = 0;
                        }
                    }
                }
                consumeInput();
            }
            // topBlocked is used twice: tryEscape is tried before checkWallSnap, and each success
            // stops all motion.
            if (topBlocked && tryEscape(0)) {
                velX = velY = pushY = pushX = 0;
            }
            if (topBlocked && checkWallSnap()) {
                velX = velY = pushY = pushX = 0;
            }
            // Pressing key 33024 starts startAction(1280) and releases a kind 3 child. From state
            // 27 the actor is snapped to the far edge and moved one more unit outward. savedY then
            // records posY.
            if (bottomBlocked && GameWorld.isKeyPressed(33024)) {
                startAction(1280);
                if (child != null && child.kind == 3) releaseChild();
                if (prevState == 27) {
                    computeRects();
                    if (facingLeft) {
                        snapToRightEdge();
                        posX++;
                    } else {
                        snapToLeftEdge();
                        posX--;
                    }
                }
                savedY = posY;
            }
            if (wallHit && (GameWorld.isKeyHeldNow(16388) || GameWorld.isKeyPressed(16388)
                    || (facingLeft && (GameWorld.isKeyHeldNow(8264) || GameWorld.isKeyPressed(8264)))
                    || (!facingLeft && (GameWorld.isKeyHeldNow(4114) || GameWorld.isKeyPressed(4114))))) {
                // Arms the grab latch that the airborne cases need on a later tick.
                counter = 1;
            }
            // conveyor tiles push the actor sideways
            if ((tileBelow == 24 || tileBelow == 25 || tileBelow == 26 || tileBelow == 27)
                    && (velX == 0 && (state == 0 || state == 11) || state == 12)) {
                // Codes 24 and 25 push at +768 and codes 26 and 27 at -768, with velY 384. Because
                // && binds tighter than ||, state 12 gets pushed even while moving.
                velX = (tileBelow != 26 && tileBelow != 27) ? 768 : -768;
                velY = 384;
            }
            ladderHit = false;
            awaitingPick = false;
            if (clampEnabled) {
                // When clamping is on, posX is limited to clampMinX..clampMaxX; the early return
                // is the last step of the tick either way.
                if (posX < clampMinX) {
                    posX = clampMinX;
                    return;
                }
                if (posX > clampMaxX) {
                    posX = clampMaxX;
                }
            }
        } else {
            velY = 0;
            pushY = 0;
            setState(38);
        }
    }


}
