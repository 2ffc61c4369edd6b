/**
 * Runs one character's per-frame behaviour as a state machine on `state`, using GameWorld key
 * queries and tile lookups (tiles are 12 units square, and values of 12 or more block in most
 * checks). update drives the main flow: clamping, global key handling, a large switch over states
 * that call handleIdle, handleInputTurn and handleNoInput, and a final ground check. Aiming uses
 * states 32–36, with the angle in aimAngle; computeLanding traces the shot's curve, and state 37
 * spawns the static bait, which updateProjectile moves along the same curve. computeLimits sets
 * the speed caps for the free-movement state 28, and updateTrap runs a timed trap cycle for kind 15.
 * Aim, shot and trap data live in static fields, so all instances share one aim, one shot and one
 * trap flag.
 */
public final class Actor {
    public int startX;
    public int startY;
    public int flags;
    /**
     * Both start at -1; update turns any state of zero or below into 0 before anything else reads
     * it.
     */
    public int prevState = -1;
    public int state = -1;
    public int frameIndex;
    public int frameTick;
    public int animTimer;
    /**
     * Read as left, top, right, bottom: [0] and [2] are the horizontal edges, [1] is compared
     * against forcedTop, and [3]+1 probes the row under the feet.
     */
    public int[] bounds;
    public int[] prevBounds;
    public boolean stateChanged;
    public boolean animDone;
    public Animation anim;
    public Actor linked;
    public int velX;
    public int velY;
    public int pushX;
    public int pushY;
    public int posX;
    public int posY;
    public int fallFrames;
    public boolean facingLeft;
    public int attackType;
    public int kind;
    public int phase;
    public int cooldown;
    public int timer;
    public int idleTicks;
    public int homeY;
    public int counter;
    public int cycle;
    private int extraData;
    public static int frameCounter;
    public Actor partner;
    private int fallTicks;
    private int tileBelow;
    private int collisionCode;
    private int prevCode;
    private int leftHitCode;
    private int rightHitCode;
    private int stepHeightLeft;
    private int stepHeightRight;
    public boolean canAct;
    public static final int[] animIndexTable;
    /**
     * Height recorded before a fall; states 16 and 17 compare the landing posY against it to
     * decide whether the drop was fatal.
     */
    private static int savedY;
    /**
     * When set, update keeps posX and posY inside the forced limits. A limit of zero or less is
     * ignored.
     */
    public static boolean clampEnabled;
    public static int forcedLeft;
    public static int coinfCount;
    public static int forcedTop;
    public static int forcedBottom;
    public static boolean alert;
    static boolean hasTarget;
    static boolean hasNearbyThreat;
    public static int inputBits;
    static int effectCounter;
    public static boolean isPlayer;
    static boolean ended;
    static int aimAngle;
    static int aimOriginX;
    static int aimOriginY;
    static int landingX;
    static int landingY;
    static Actor hunter;
    /**
     * Speed caps used as velocities by state 28. computeLimits resets them to 1365 each frame and
     * lowers them near walls, ceilings and floors.
     */
    private int hitboxWidthA = 1365;
    private int hitboxWidthB = 1365;
    private int hitboxHeightA = 1365;
    private int hitboxHeightB = 1365;
    private int hitboxPad = 0;
    /**
     * Cleared by computeLimits when a blocking tile lies below the actor, which stops downward
     * input in state 28.
     */
    static boolean canPass;
    /**
     * Rectangle of the first active object of kind 49 or 52, found by findTarget; null when there
     * is none. computeLanding treats it as solid.
     */
    static int[] obstacleBox;
    /**
     * The one in-flight projectile, shared by all actors; updateProjectile clears it when it stops
     * or hits a tile.
     */
    static Actor bait;
    /**
     * These three hold the launch x, the launch y and the aimAngle captured when bait is
     * fired. updateProjectile rebuilds the arc from them.
     */
    static int launchX;
    static int launchY;
    static int launchAngle;
    /**
     * Pairs of (dx, dy) for aim steps 0–4, indexed by (state - 32) * 2. dx is mirrored when facing
     * left.
     */
    static final int[] attackOffsets;
    static boolean hasFired;
    /**
     * Shared meter for accumulate, kept within 0 and the max passed in.
     */
    public static int charge;
    static boolean attackDone;
    static boolean resetFlag;

    /**
     * The order matters. The debug exit and the alert free-move both return before physics runs.
     * Clamping runs before the cooldown check, and the global key branch can pre-empt the state
     * switch. The ground check at the end can still override the state the switch chose.
     */
    private void update() {
        if (GameWorld.cheatEnabled && GameWorld.isKeyPressed(1024)) {
            GameWorld.setScreen(15);
            return;
        }
        // In alert mode the actor moves 20 units per key with velocities zeroed, so physics adds
        // nothing. Only the first matching key acts each frame.
        if (alert) {
            this.velY = 0;
            this.velX = 0;
            if (GameWorld.isKeyPressed(4112) || GameWorld.isKeyHeldNow(4112)) {
                this.posX -= 20;
                return;
            }
            if (GameWorld.isKeyPressed(8256) || GameWorld.isKeyHeldNow(8256)) {
                this.posX += 20;
                return;
            }
            if (GameWorld.isKeyPressed(16388) || GameWorld.isKeyHeldNow(16388)) {
                this.posY -= 20;
                return;
            } else {
                if (GameWorld.isKeyPressed(33024) || GameWorld.isKeyHeldNow(33024)) {
                    this.posY += 20;
                    return;
                }
                return;
            }
        }
        if (this.state <= 0) {
            this.state = 0;
        }
        Math.abs(this.posY - GameWorld.player.posY);
        if (effectCounter != this.state) {
            effectCounter = this.state;
        }
        // The true argument is passed only for states 0–17.
        updatePosition(this.state <= 17);
        // The else-if chain applies at most one limit per frame. The top limit shifts posY by how
        // far the top edge overshoots: with forcedTop 100, bounds[1] 90 and posY 130, posY becomes
        // 140.
        if (clampEnabled) {
            if (forcedLeft > 0 && this.posX < forcedLeft) {
                this.posX = forcedLeft;
            } else if (coinfCount > 0 && this.posX > coinfCount) {
                this.posX = coinfCount;
            } else if (forcedTop > 0 && this.bounds[1] < forcedTop) {
                this.posY = (forcedTop + this.posY) - this.bounds[1];
            } else if (forcedBottom > 0 && this.posY > forcedBottom) {
                this.posY = forcedBottom;
            }
        }
        // Cooldown at or below zero forces state 5, which the switch below turns into screen 12
        // once its animation ends.
        if (this.cooldown <= 0) {
            this.cooldown = 0;
            setState(5);
            return;
        }
        // This branch is skipped while `ended` is set by lockInput and in the listed states. It
        // always returns after playSongOnce(25), so the state switch does not run this frame.
        if (GameWorld.isKeyPressed(16398) && !ended && this.state != 2 && this.state != 40 && this.state != 41 && this.state != 22 && this.state != 30 && this.state != 31) {
            if (GameWorld.isKeyPressed(2)) {
                this.facingLeft = true;
            } else if (GameWorld.isKeyPressed(8)) {
                this.facingLeft = false;
            }
            if (isBlockedAhead()) {
                setState(10);
            } else {
                if (this.state == 10 || this.state == 12) {
                    getLedgeInfo();
                }
                // A long fall (fallTicks over 12) gives state 2. Otherwise state 28 is entered
                // only when the columns just outside both side edges, on the top-edge row, are
                // non-blocking.
                if (this.fallTicks > 12) {
                    setState(2);
                } else if (GameWorld.tileAtOrZero((this.bounds[0] - 1) / 12, this.bounds[1] / 12) < 12 && GameWorld.tileAtOrZero((this.bounds[2] + 1) / 12, this.bounds[1] / 12) < 12) {
                    this.velX = 0;
                    setState(28);
                    lockInput(0);
                }
            }
            GameWorld.playSongOnce(25);
            return;
        }
        switch (this.state) {
            // Returns to idle through startIdle when handleIdle reports no support.
            case 2:
                this.velX = 0;
                if (!handleIdle()) {
                    startIdle(0);
                    break;
                }
                break;
            case 3:
            case 4:
                unlockInput();
                // State 3 finishes into 10 and state 4 into 2.
                if (isAnimDone()) {
                    if (this.state != 4) {
                        setState(10);
                        break;
                    } else {
                        setState(2);
                        break;
                    }
                }
                break;
            case 5:
                if (isAnimDone()) {
                    GameWorld.setScreen(12);
                    break;
                }
                break;
            case 10:
            case 27:
                handleIdle();
                break;
            case 11:
                this.velX = 0;
                this.pushX = 0;
                this.velY = 0;
                this.pushY = 0;
                if (isAnimDone()) {
                    setState(10);
                    unlockInput();
                    break;
                }
                break;
            case 12:
                // Uses the side the actor faces to choose the step height and the wall code read
                // during collision.
                if (this.velX != 0) {
                    int stepHeight = this.facingLeft ? this.stepHeightLeft : this.stepHeightRight;
                    int hitCode = this.facingLeft ? this.leftHitCode : this.rightHitCode;
                    // a step of one to three tiles in front starts the matching climb
                    if (hitCode >= 19) {
                        // Slope heights 1, 2 and 3 map to the climb states 23, 24 and 25, and only
                        // without a partner.
                        if (stepHeight == 1 && this.partner == null) {
                            this.velX = 0;
                            this.velY = 0;
                            setState(23);
                            break;
                        }
                        if (stepHeight == 2 && this.partner == null) {
                            this.velX = 0;
                            this.velY = 0;
                            setState(24);
                            break;
                        }
                        if (stepHeight == 3 && this.partner == null) {
                            this.velX = 0;
                            this.velY = 0;
                            setState(25);
                            break;
                        }
                    }
                }
                handleIdle();
                break;
            case 14:
                this.velY = 0;
                this.velX = 0;
                // After the wind-up animation, the jump starts with the launch velocity that state
                // 15 reapplies on its frame 1.
                if (isAnimDone()) {
                    setState(15);
                    this.velX = facingLeft ? -1280 : 1280;
                    this.velY = -2048;
                    break;
                }
                break;
            case 15:
                // A constant pushY of 768 is applied on every airborne frame of this state.
                this.pushY = 768;
                if (this.frameIndex == 1 && this.frameTick == 0 && this.state != 13) {
                    this.velX = facingLeft ? -1280 : 1280;
                    this.velY = -2048;
                }
                if (isLeadingSideBlocked() && this.state == 13) {
                    this.velX = this.velX > 0 ? 512 : -512;
                }
                if (this.fallTicks >= 20 && this.velY < 0) {
                    startIdle(0);
                }
                // The second group alone already covers collisionCode or prevCode of 12 or more,
                // so landing snaps whenever either is blocking while moving down.
                if (this.velY > 0 && ((this.collisionCode >= 12 && this.tileBelow >= 12 && this.tileBelow != 23) || (this.collisionCode >= 12 || this.prevCode >= 12))) {
                    snapToFloor(false);
                }
                // When the jump animation ends without landing, the actor switches to the fall
                // animation (17, 36) and moves once more this frame.
                if (isAnimDone()) {
                    startAnimation(17, 36);
                    updatePosition(true);
                    break;
                }
                break;
            case 16:
            case 17:
                if (this.collisionCode >= 12 || this.prevCode >= 12) {
                    // A drop of more than 72 units (six tiles) is fatal. For example, savedY 100
                    // and posY 180 give 80, which leads to state 5.
                    if (this.posY - savedY > 72) {
                        setState(5);
                        break;
                    } else {
                        snapToFloor(false);
                        break;
                    }
                } else {
                    this.pushY = 768;
                    // A safe landing spot stops all motion while the fall animation plays on.
                    if (isLandingSafe(0)) {
                        this.pushY = 0;
                        this.velY = 0;
                        this.velX = 0;
                    }
                    if (this.state != 16 && isAnimDone()) {
                        setState(16);
                        break;
                    }
                }
                break;
            case 19:
                if (this.prevState != 21) {
                    setState(20);
                    break;
                }
                break;
            case 20:
                if (isAnimDone()) {
                    // The actor steps 6 units forward, then resumes animation 2 after a long fall
                    // or 10 otherwise.
                    this.posX += !this.facingLeft ? 6 : -6;
                    startAnimation(this.fallTicks > 12 ? 2 : 10, 9);
                }
                break;
            case 22:
            case 41:
                this.velX = 0;
                if (isAnimDone()) {
                    if (this.state != 22) {
                        setState(10);
                        break;
                    } else {
                        setState(2);
                        break;
                    }
                }
                break;
            case 23:
            case 24:
            case 25:
                if (isAnimDone()) {
                    if (this.partner == null) {
                        // The climb height is (state - 22) tiles: 12 units for 23, 24 for 24, 36
                        // for 25. With a partner, the actor lands one unit below the partner's top
                        // edge instead.
                        this.posY -= (this.state - 23 + 1) * 12;
                    } else {
                        this.posY = this.partner.bounds[1] + 1;
                    }
                    // After climbing, the actor moves forward half its own width so it stands on
                    // the ledge.
                    this.posX += !this.facingLeft ? (this.bounds[2] - this.bounds[0]) / 2 : (-(this.bounds[2] - this.bounds[0])) / 2;
                    startAnimation(10, 9);
                    break;
                }
                break;
            case 26:
                this.velY = 0;
                this.velX = 0;
                break;
            case 28:
                computeLimits();
                // In this mode the player is pinned to the companion while player state is 73, and
                // the screen switches when the player's cooldown runs out or the player enters
                // state 38.
                if (GameWorld.player.state == 73) {
                    GameWorld.player.posX = GameWorld.companion.posX + 0;
                    GameWorld.player.posY = GameWorld.companion.posY + 0;
                    if (GameWorld.player.cooldown <= 0) {
                        GameWorld.setScreen(12);
                        break;
                    }
                } else if (GameWorld.player.state == 38) {
                    GameWorld.setScreen(12);
                    break;
                }
                this.velX = 0;
                this.velY = 0;
                // Each direction key adds ±1 to a counter, and the diagonal masks add to both.
                // Opposite keys cancel, and only the sign is used.
                int dirX = 0;
                int dirY = 0;
                if (GameWorld.isKeyPressed(1)) {
                    setState(10);
                    unlockInput();
                }
                if (GameWorld.isKeyHeldNow(4112)) {
                    dirX++;
                }
                if (GameWorld.isKeyHeldNow(8256)) {
                    dirX--;
                }
                if (GameWorld.isKeyHeldNow(16388)) {
                    dirY++;
                }
                if (GameWorld.isKeyHeldNow(33024)) {
                    dirY--;
                }
                if (GameWorld.isKeyHeldNow(128)) {
                    dirX++;
                    dirY--;
                }
                if (GameWorld.isKeyHeldNow(512)) {
                    dirX--;
                    dirY--;
                }
                if (GameWorld.isKeyHeldNow(2)) {
                    dirX++;
                    dirY++;
                }
                if (GameWorld.isKeyHeldNow(8)) {
                    dirX--;
                    dirY++;
                }
                // A positive dirX means moving left. The speed is the cap computeLimits derived
                // for that side.
                if (dirX > 0) {
                    this.facingLeft = true;
                    this.velX = -this.hitboxWidthA;
                } else if (dirX < 0) {
                    this.facingLeft = false;
                    this.velX = this.hitboxWidthB;
                }
                if (dirY > 0) {
                    this.velY = -this.hitboxHeightA;
                } else if (dirY < 0 && canPass) {
                    this.velY = this.hitboxHeightB;
                    if (this.hitboxHeightB == 0) {
                        this.velX = 0;
                        setState(29);
                        break;
                    }
                }
                // With no vertical input, hitboxPad pushes the actor up out of a blocking tile.
                // Otherwise the actor sinks at the floor cap, limited to 512.
                if (this.velY == 0) {
                    if (this.hitboxPad != 0) {
                        this.velY = -this.hitboxPad;
                        break;
                    } else {
                        this.velY = this.hitboxHeightB > 512 ? 512 : this.hitboxHeightB;
                        break;
                    }
                }
                break;
            case 29:
                // Falls at a fixed 1365 until support or a partner is found.
                this.velY = 1365;
                if (this.canAct || this.partner != null) {
                    setState(10);
                    unlockInput();
                    GameWorld.clearInput();
                    break;
                }
                break;
            case 30:
            case 31:
                this.velX = 0;
                if (isAnimDone()) {
                    setState(0);
                    setAttached(null);
                    unlockInput();
                    break;
                }
                break;
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                if (GameWorld.isKeyPressed(1)) {
                    setState(10);
                    unlockInput();
                } else if (GameWorld.isKeyPressed(65568)) {
                    setState(37);
                } else {
                    if (GameWorld.isKeyHeldNow(16398) || ((GameWorld.isKeyHeldNow(8256) && !GameWorld.companion.facingLeft) || (GameWorld.isKeyHeldNow(4112) && GameWorld.companion.facingLeft))) {
                        // aimAngle moves in steps of 2 between -44 and 44. step = (aimAngle +
                        // 45) / 18 maps it to states 32–36: -44 gives 0, 0 gives 2, 44 gives 4.
                        // The clamps only guard the ends.
                        if (aimAngle < 44) {
                            aimAngle += 2;
                            int step = (aimAngle + 45) / 18;
                            if (step < 0) {
                                step = 0;
                            }
                            if (step > 4) {
                                step = 4;
                            }
                            setState(32 + step);
                            // The launch point is recomputed from the new aim step's offset pair,
                            // with x mirrored when facing left.
                            int i = (this.state - 32) << 1;
                            aimOriginX = this.posX + (attackOffsets[i] * (this.facingLeft ? -1 : 1));
                            aimOriginY = this.posY + attackOffsets[i + 1];
                        }
                    } else if ((GameWorld.isKeyHeldNow(33664) || ((GameWorld.isKeyHeldNow(8256) && GameWorld.companion.facingLeft) || (GameWorld.isKeyHeldNow(4112) && !GameWorld.companion.facingLeft))) && aimAngle > -44) {
                        aimAngle -= 2;
                        int step = (aimAngle + 45) / 18;
                        if (step < 0) {
                            step = 0;
                        }
                        if (step > 4) {
                            step = 4;
                        }
                        setState(32 + step);
                        int i2 = (this.state - 32) << 1;
                        aimOriginX = this.posX + (attackOffsets[i2] * (this.facingLeft ? -1 : 1));
                        aimOriginY = this.posY + attackOffsets[i2 + 1];
                    }
                }
                // The predicted landing is refreshed every aiming frame, whether or not the angle
                // changed.
                computeLanding();
                break;
            case 37:
                // On animation frame 2 the shot is created. It moves 10 units per frame forward,
                // and its launch point and angle are copied into the static snapshot that
                // updateProjectile uses.
                if (this.frameIndex == 2) {
                    bait = new Actor();
                    bait.kind = -1;
                    bait.anim = this.anim;
                    bait.setState(38);
                    bait.posX = aimOriginX;
                    bait.posY = aimOriginY;
                    bait.velX = !this.facingLeft ? 10 : -10;
                    launchX = aimOriginX;
                    launchY = aimOriginY;
                    launchAngle = aimAngle;
                }
                if (isAnimDone()) {
                    setState(10);
                    unlockInput();
                    break;
                }
                break;
            case 40:
                updatePosition(true);
                // Walking needs support (canAct or a partner). Without it the actor drops to idle.
                if (this.canAct || this.partner != null) {
                    if (this.state == 40) {
                        this.velX = this.facingLeft ? -1280 : 1280;
                    }
                    // An obstacle ahead stops the walk and restarts the current state's animation
                    // in mode 4, with counter cleared so no further steps repeat.
                    if ((isLeadingSideBlocked() || canClimbWall() && !GameWorld.isKeyHeldNow(12368)) && this.velX != 0) {
                        this.velX = 0;
                        startAnimation(this.state, 4);
                        this.counter = 0;
                    }
                    if (isAnimDone()) {
                        // counter holds extra walk steps. Each one restarts state 40 from frame 0
                        // with animDone and frameTick cleared.
                        if (this.counter > 0) {
                            this.counter--;
                            setState(40);
                            this.animDone = false;
                            this.frameIndex = 0;
                            this.frameTick = 0;
                            break;
                        } else {
                            this.velX = 0;
                            // When the walk ends, the actor returns to 2 if it started from 2,
                            // else to 10. A long fall measured by getLedgeInfo still turns 10 into
                            // 2.
                            setState(this.prevState == 2 ? 2 : 10);
                            if (this.state == 10) {
                                getLedgeInfo();
                                if (this.fallTicks > 12) {
                                    setState(2);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    startIdle(0);
                    break;
                }
                break;
            case 42:
                this.velX = 0;
                this.pushX = 0;
                this.velY = 0;
                this.pushY = 0;
                if (isAnimDone()) {
                    setState(43);
                    break;
                }
                break;
            case 43:
            case 45:
                // Holding any of the three listed keys ends the interaction through state 44 and
                // lets hunter re-plan.
                if (!GameWorld.isKeyPressed(65568) && !GameWorld.isKeyPressed(33024) && !GameWorld.isKeyPressed(1)) {
                    if (GameWorld.isKeyHeldNow(4112)) {
                        // Pressing away from the current facing turns the actor (state 46) and
                        // sets hunter to phase 4, with a timer taken from sequence 46.
                        if (!facingLeft) {
                            this.velX = 0;
                            this.facingLeft = true;
                            setState(46);
                            hunter.phase = 4;
                            hunter.timer = GameWorld.companion.anim.findSequence(46);
                            break;
                        } else if (!this.canAct && this.partner == null) {
                            startIdle(0);
                            hunter.planTarget();
                            unlockInput();
                            hunter = null;
                            break;
                        } else {
                            int edgeX = this.bounds[0] - 5;
                            // If the next column has no floor or is blocked at foot level, the
                            // actor moves only to its tile edge, at 256 per unit of gap. For
                            // example, bounds[0] 29 gives 29 % 12 = 5 and velX -1280.
                            if (GameWorld.tileAtOrZero(edgeX / 12, (this.bounds[3] + 1) / 12) < 12 || GameWorld.tileAtOrZero(edgeX / 12, this.bounds[3] / 12) >= 12) {
                                this.velX = -(256 * (this.bounds[0] % 12));
                            } else {
                                this.velX = -1365;
                            }
                            setState(45);
                            break;
                        }
                    } else if (GameWorld.isKeyHeldNow(8256)) {
                        if (facingLeft) {
                            this.velX = 0;
                            this.facingLeft = false;
                            setState(46);
                            hunter.phase = 4;
                            hunter.timer = GameWorld.companion.anim.findSequence(46);
                            break;
                        } else if (!this.canAct && this.partner == null) {
                            startIdle(0);
                            hunter.planTarget();
                            unlockInput();
                            hunter = null;
                            break;
                        } else {
                            int edgeX = this.bounds[2] + 5;
                            if (GameWorld.tileAtOrZero(edgeX / 12, (this.bounds[3] + 1) / 12) < 12 || GameWorld.tileAtOrZero(edgeX / 12, this.bounds[3] / 12) >= 12) {
                                // Moves to the right tile edge: with bounds[2] 29, (12 - 5 - 1) =
                                // 6 gives velX 1536.
                                this.velX = 256 * ((12 - (this.bounds[2] % 12)) - 1);
                            } else {
                                this.velX = 1365;
                            }
                            setState(45);
                            break;
                        }
                    } else {
                        this.velX = 0;
                        setState(43);
                        break;
                    }
                } else {
                    this.velX = 0;
                    setState(44);
                    hunter.planTarget();
                    break;
                }
            case 44:
                if (isAnimDone()) {
                    setState(10);
                    unlockInput();
                    hunter = null;
                    break;
                }
                break;
            case 46:
                this.velX = 0;
                if (isAnimDone()) {
                    setState(43);
                    break;
                }
                break;
            // Any other state returns to 10 once its animation ends.
            default:
                if (isAnimDone()) {
                    setState(10);
                    break;
                }
                break;
        }
        // The frame ends here unless collisionCode 2, fallTicks 2 or isGrounded holds. If any of
        // them does, vertical motion is cleared and state 5 is forced, overriding the switch.
        if (this.collisionCode != 2 && this.fallTicks != 2 && !isGrounded()) {
            // While a code of 6 is seen below or on the actor, interact(42, 9, 0, this) fires once
            // every 30 frames.
            if ((this.fallTicks == 6 || this.collisionCode == 6 || this.tileBelow == 6) && GameWorld.stateTimer % 30 == 0) {
                interact(42, 9, 0, this);
            }
            return;
        }
        this.velY = 0;
        this.pushY = 0;
        setState(5);
    }

    /**
     * A false result tells the state-2 caller to drop into startIdle. Checks run in a fixed order:
     * global freeze flags, the state-2 walk start, the aim key, then movement keys.
     */
    private boolean handleIdle() {
        // attackDone or resetFlag freezes the actor, releases any child and still reports support.
        if (attackDone || resetFlag) {
            releaseChild();
            this.pushX = 0;
            this.velX = 0;
            this.pushY = 0;
            this.velY = 0;
            return true;
        }
        if (this.state == 2) {
            // Pressing toward the current facing starts walking at 768, or at 1280 when
            // levelIndex is 4 or more. The speed is zero when blocked. Pressing the other way
            // only turns.
            if (GameWorld.isKeyHeldNow(4112)) {
                if (this.facingLeft) {
                    setState(40);
                    this.velX = isLeadingSideBlocked() || canClimbWall() ? 0 : GameWorld.levelIndex < 4 ? -768 : -1280;
                } else {
                    this.facingLeft = true;
                }
            } else if (GameWorld.isKeyHeldNow(8256)) {
                if (!this.facingLeft) {
                    setState(40);
                    this.velX = isLeadingSideBlocked() || canClimbWall() ? 0 : GameWorld.levelIndex < 4 ? 768 : 1280;
                } else {
                    this.facingLeft = false;
                }
            }
            // Without key 16388, state 2 stops here and only reports whether the actor has
            // support.
            if (!GameWorld.isKeyHeldNow(16388)) {
                if (this.canAct || this.partner != null) {
                    return true;
                }
                return false;
            }
        }
        // Aiming needs the middle column, one row above the top edge, to be at most 12. Aim starts
        // at step 2 (state 34) with aimAngle 0, and then the landing prediction is computed.
        if (GameWorld.isKeyPressed(1) && GameWorld.tileAtOrZero((this.bounds[0] + this.bounds[2]) / 2 / 12, (this.bounds[1] / 12) - 1) <= 12) {
            GameWorld.playSongOnce(25);
            this.pushX = 0;
            this.velX = 0;
            this.pushY = 0;
            this.velY = 0;
            setState(34);
            lockInput(1);
            aimAngle = 0;
            int i = (this.state - 32) << 1;
            aimOriginX = this.posX + (attackOffsets[i] * (this.facingLeft ? -1 : 1));
            aimOriginY = this.posY + attackOffsets[i + 1];
            computeLanding();
            return true;
        }
        // Pressing the facing direction moves through handleNoInput. Pressing the other direction
        // turns first and then handles support.
        if (GameWorld.isKeyHeldNow(8256)) {
            if (!this.facingLeft) {
                return handleNoInput();
            }
            this.facingLeft = false;
            return handleInputTurn();
        }
        if (GameWorld.isKeyHeldNow(4112)) {
            if (this.facingLeft) {
                return handleNoInput();
            }
            this.facingLeft = true;
            return handleInputTurn();
        }
        return handleInputTurn();
    }

    /**
     * Stops all motion. With support, it picks state 41 (from 2 with headroom and key 16388), 22
     * (key 33024) or 10. Without support it goes idle and returns false.
     */
    private boolean handleInputTurn() {
        this.velX = 0;
        this.velY = 0;
        if (this.canAct || this.partner != null) {
            if (this.state == 2) {
                if (GameWorld.tileAtOrZero((this.bounds[0] + this.bounds[2]) / 2 / 12, (this.bounds[1] / 12) - 1) <= 12 && GameWorld.isKeyHeldNow(16388)) {
                    setState(41);
                    GameWorld.clearInput();
                }
            } else if (GameWorld.isKeyHeldNow(33024)) {
                setState(22);
            } else if (this.state != 10) {
                setState(10);
            }
            return true;
        }
        startIdle(0);
        return false;
    }

    /**
     * Starts the state-12 walk, with horizontal speed chosen from the tile codes and a vertical
     * component that follows the slope. Unsupported actors go idle and return false.
     */
    private boolean handleNoInput() {
        this.velY = 0;
        if (!this.canAct) {
            clearStance();
        }
        if (this.canAct || this.partner != null) {
            // A tile of 10 or more at posX on the top-edge row cancels the walk in favour of state
            // 22.
            if (GameWorld.tileAtOrZero(this.posX / 12, this.bounds[1] / 12) >= 10) {
                setState(22);
                return false;
            }
            setState(12);
            // On codes 24–27, moving in the slope's direction is slow (±256) and the other way is
            // fast (±1536).
            if (this.collisionCode == 25 || this.collisionCode == 24 || this.collisionCode == 26 || this.collisionCode == 27) {
                if (this.facingLeft) {
                    if (this.collisionCode == 25 || this.collisionCode == 24) {
                        this.velX = -256;
                    } else {
                        this.velX = -1536;
                    }
                } else if (this.collisionCode == 26 || this.collisionCode == 27) {
                    this.velX = 256;
                } else {
                    this.velX = 1536;
                }
            } else if (this.facingLeft) {
                // Wall codes 18–23 ahead slow the walk from 1280 to 512.
                this.velX = (this.leftHitCode < 18 || this.leftHitCode > 23) ? -1280 : -512;
            } else {
                this.velX = (this.rightHitCode < 18 || this.rightHitCode > 23) ? 1280 : 512;
            }
            // follow the slope of the tile underfoot
            if (this.collisionCode == 14 || this.collisionCode == 15 || this.collisionCode == 24 || this.collisionCode == 25) {
                this.velY = this.velX >> 1;
            } else if (this.collisionCode == 17 || this.collisionCode == 16 || this.collisionCode == 27 || this.collisionCode == 26) {
                this.velY = (-this.velX) >> 1;
            } else if (this.collisionCode == 12) {
                this.velY = this.velX;
            } else if (this.collisionCode == 13) {
                this.velY = -this.velX;
            } else if (this.collisionCode == 28 || this.collisionCode == 29 || this.collisionCode == 30) {
                this.velY = this.velX / 3;
            } else if (this.collisionCode == 33 || this.collisionCode == 32 || this.collisionCode == 31) {
                this.velY = (-this.velX) / 3;
            }
            // Only downward slope motion is kept. For example, velX 1280 on code 17 gives velY
            // -640, which is reset to 0, while code 14 keeps +640.
            if (this.velY < 0) {
                this.velY = 0;
                return true;
            }
            return true;
        }
        startIdle(0);
        return false;
    }

    /**
     * Lists the states counted as idle: 0, 10, 12, 26 and 27.
     */
    private static boolean isIdleState(int state) {
        switch (state) {
            case 0:
            case 10:
            case 12:
            case 26:
            case 27:
                return true;
            default:
                return false;
        }
    }

    /**
     * Recomputes the state-28 speed caps from the surrounding tiles on every call, so earlier
     * values never persist.
     */
    private void computeLimits() {
        this.hitboxWidthA = 1365;
        this.hitboxWidthB = 1365;
        this.hitboxHeightA = 1365;
        this.hitboxHeightB = 1365;
        this.hitboxPad = 0;
        int leftX = this.bounds[0];
        int rightX = this.bounds[2];
        int feetY = this.bounds[1];
        int groundY = this.posY;
        boolean leftFree = true;
        boolean rightFree = true;
        // Scans every row from the top edge down to posY in the columns just outside each side.
        // Any blocking tile marks that side as not free.
        for (int row = feetY / 12; row <= groundY / 12; row++) {
            if (GameWorld.tileAtOrZero((leftX / 12) - 1, row) >= 12) {
                leftFree = false;
            }
            if (GameWorld.tileAtOrZero((rightX / 12) + 1, row) >= 12) {
                rightFree = false;
            }
        }
        // Tile value 8 also blocks the sides and the head, even though it is below 12.
        boolean headFree = GameWorld.tileAtOrZero(leftX / 12, (feetY / 12) - 0) < 12 && GameWorld.tileAtOrZero(rightX / 12, (feetY / 12) - 0) < 12;
        boolean leftWallFree = leftFree && GameWorld.tileAtOrZero((leftX / 12) - 1, feetY / 12) != 8 && GameWorld.tileAtOrZero((leftX / 12) - 1, groundY / 12) != 8;
        boolean rightWallFree = rightFree && GameWorld.tileAtOrZero((rightX / 12) + 1, feetY / 12) != 8 && GameWorld.tileAtOrZero((rightX / 12) + 1, groundY / 12) != 8;
        boolean ceilingOk = headFree && GameWorld.tileAtOrZero(leftX / 12, (feetY / 12) - 0) != 8 && GameWorld.tileAtOrZero(rightX / 12, (feetY / 12) - 0) != 8;
        // The floor counts as open only if both of the two rows below the bottom edge at posX are
        // under 10.
        boolean floorOk = GameWorld.tileAtOrZero(this.posX / 12, ((this.bounds[3] + 1) / 12) + 1) < 10 && GameWorld.tileAtOrZero(this.posX / 12, ((this.bounds[3] + 1) / 12) + 2) < 10;
        if (!leftWallFree) {
            // Near a wall the cap is 256 × two-thirds of the gap to the tile edge. With leftX 20,
            // the gap is 8 and 8*2/3 = 5, giving 1280. The largest gap, 11, gives 1792, which the
            // clamp cuts to 1365.
            this.hitboxWidthA = 256 * ((leftX % 12) * 2 / 3);
            if (this.hitboxWidthA > 1365) {
                this.hitboxWidthA = 1365;
            }
        }
        if (!rightWallFree) {
            this.hitboxWidthB = 256 * ((11 - (rightX % 12)) * 2 / 3);
            if (this.hitboxWidthB > 1365) {
                this.hitboxWidthB = 1365;
            }
        }
        if (!ceilingOk) {
            this.hitboxHeightA = 0;
        }
        // While the player is in state 73, upward speed is capped at 512.
        if (GameWorld.player.state == 73 && this.hitboxHeightA > 512) {
            this.hitboxHeightA = 512;
        }
        if (!floorOk) {
            // The floor cap is 256 times the rows left in the current tile. It is 0 when groundY %
            // 12 is 11, which sends state 28 into state 29 on downward input.
            this.hitboxHeightB = 256 * (11 - (groundY % 12));
            if (this.hitboxHeightB > 1365) {
                this.hitboxHeightB = 1365;
            }
        }
        canPass = true;
        // A blocking tile under either edge disables descent. With headroom it also sets an upward
        // push of up to 256*(groundY % 12 + 1), for example 1024 when the remainder is 3.
        if (GameWorld.tileAtOrZero(leftX / 12, (groundY / 12) + 1) >= 12 || GameWorld.tileAtOrZero(rightX / 12, (groundY / 12) + 1) >= 12) {
            if (ceilingOk) {
                this.hitboxPad = 1365;
                if (this.hitboxPad > (256 * ((groundY % 12) + 1))) {
                    this.hitboxPad = 256 * ((groundY % 12) + 1);
                }
            }
            canPass = false;
        }
    }

    /**
     * Sets `ended`, which blocks the key-16398 branch of update, and moves hudScoreBox to state 15
     * + i.
     */
    static final void lockInput(int i) {
        ended = true;
        GameWorld.hudScoreBox.setState(15 + i);
    }

    /**
     * Clears `ended` and returns hudScoreBox to state 14.
     */
    static final void unlockInput() {
        ended = false;
        GameWorld.hudScoreBox.setState(14);
    }

    /**
     * obstacleBox stays null when no such object is active.
     */
    final void findTarget() {
        obstacleBox = null;
        for (int i = 0; i < GameWorld.objectCount; i++) {
            if (GameWorld.objects[i] != null && (GameWorld.objects[i].kind == 49 || GameWorld.objects[i].kind == 52)) {
                if (GameWorld.objects[i].isActive()) {
                    obstacleBox = GameWorld.objects[i].computeRects();
                    return;
                }
            }
        }
    }

    /**
     * Steps one unit at a time from the launch x toward the facing side. The height offset is
     * (dx*2*cos/sin) halved with rounding away from zero. The walk stops on leaving the 128-wide
     * camera window, on a blocking tile or inside obstacleBox.
     */
    final void computeLanding() {
        findTarget();
        int dir = !this.facingLeft ? 1 : -1;
        int probe = aimOriginX;
        // walk along the aim curve until it leaves the screen or hits something solid
        while (true) {
            int rise = (((probe - aimOriginX) * 2) * GameWorld.cosineOf(aimAngle)) / GameWorld.sineOf(aimAngle);
            int half = (dir * rise) >= 0 ? ((dir * rise) + 1) / 2 : ((dir * rise) - 1) / 2;
            int probeY = aimOriginY - half;
            if (probe < GameWorld.cameraX || probe > GameWorld.cameraX + 128 || GameWorld.tileAtOrZero(probe / 12, probeY / 12) >= 12 || (obstacleBox != null && isInside(probe, probeY, obstacleBox))) {
                // landingX is the last free x. landingY is the matching y, recomputed directly
                // from the same ratio without the doubling and halving.
                landingX = probe - dir;
                landingY = aimOriginY - (landingX - aimOriginX) * GameWorld.cosineOf(aimAngle) / GameWorld.sineOf(aimAngle) * dir;
                return;
            }
            probe += dir;
        }
    }

    /**
     * Edges are inclusive; box is read as left, top, right, bottom.
     */
    static final boolean isInside(int x, int y, int[] box) {
        if (x < box[0] || x > box[2] || y < box[1] || y > box[3]) {
            return false;
        }
        return true;
    }

    /**
     * Advances the shot by velX each frame and places it on the arc anchored at the stored launch
     * point. The formula is the same one computeLanding uses, so the shot follows the predicted
     * path.
     */
    static final void updateProjectile() {
        int offset;
        if (bait != null) {
            bait.posX += bait.velX;
            int rise = (((bait.posX - launchX) * 2) * GameWorld.cosineOf(launchAngle)) / GameWorld.sineOf(launchAngle);
            int signedRise = (bait.velX >= 0 ? 1 : -1) * rise;
            if (signedRise >= 0) {
                offset = (signedRise + 1) / 2;
            } else {
                offset = (signedRise - 1) / 2;
            }
            bait.posY = launchY - offset;
            bait.advanceFrame();
            if (!bait.isActive() || GameWorld.tileAtOrZero(bait.posX / 12, bait.posY / 12) >= 12) {
                bait = null;
            }
        }
    }

    /**
     * Runs only for kind 15. The cycle goes 0 → 1/2 (hit check) → 3 (wait) → 5 (countdown) → 0.
     */
    private void updateTrap() {
        if (this.kind == 15) {
            switch (this.state) {
                case 0:
                    if (isAnimDone()) {
                        setState(1);
                        return;
                    }
                    return;
                case 1:
                case 2:
                    computeRects();
                    Actor player = isPlayer ? GameWorld.companion : GameWorld.player;
                    // hasFired is static, so one hit per cycle is shared by every trap. The target
                    // is the companion when isPlayer is set, otherwise the player.
                    if (intersects(this.prevBounds, player.bounds) && !hasFired) {
                        player.interact(42, 4, 0, this);
                        hasFired = true;
                    }
                    if (this.homeY != 2 && isAnimDone()) {
                        setState(3);
                        return;
                    }
                    return;
                case 3:
                    isAnimDone();
                    // The trap rearms when stateTimer modulo cycle equals extraData, so traps
                    // with different extraData fire out of step.
                    if (GameWorld.stateTimer % this.cycle == this.extraData) {
                        this.timer = this.idleTicks;
                        hasFired = false;
                        setState(5);
                        return;
                    }
                    return;
                case 4:
                default:
                    return;
                case 5:
                    // The countdown runs until timer goes below zero. A starting timer of 10 takes
                    // 11 frames before state 0.
                    this.timer--;
                    if (this.timer < 0) {
                        setState(0);
                        return;
                    }
                    return;
            }
        }
    }

    /**
     * Adds gain on a frame the key is pressed and subtracts loss otherwise, keeping charge within
     * [0, max]. With max 30 and gain 3, ten presses reach 30 and return true.
     */
    private boolean accumulate(int key, int max, int gain, int loss) {
        if (GameWorld.isKeyPressed(key)) {
            charge += gain;
        } else {
            charge -= loss;
        }
        if (charge < 0) {
            charge = 0;
        }
        if (charge > max) {
            charge = max;
        }
        if (charge >= max) {
            return true;
        }
        return false;
    }
}
