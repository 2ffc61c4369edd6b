/**
 * One actor in the world, carrying its own movement, animation and state-machine fields; the
 * static fields hold per-frame flags and shared state for the player-controlled sprite.
 */
public final class Sprite {

    public int fallFrames, animFrame, meter, group = -1, nextActionId = -1, state = -1, phase, frameTicks, tickCount;
    public int[] bounds;
    public int[] hitBox;
    public boolean frameEnded;
    public Animation animation;
    public Sprite child, partner;
    public int velX, velY, accX, speedScale, posX, posY, flags;
    public boolean facingLeft;
    public int kind, timer, health, bounceCount, countdown, hp, counter, mode;
    public static boolean eventFlag;
    public static int fight_S;
    public Sprite platform;
    public static Sprite lastSpawned;
    public static int grabCounter;
    private int airTime, prevMove, currentMove, previousTile, leftTile, leftClearance, leftLowCount, rightLowCount, leftReach, leftCombo;
    public boolean atEdge;
    private boolean stepUp, ceilingHit, hasSlope;
    public static int frame;
    public static boolean active3;
    private static int lastHeight, savedY, jumpBase, fallBase;
    private static boolean blockSpawned, canAttack, holdingRight, holdingDown, canWallJump, canDash, aimed;
    private static int hitDelay;
    private static boolean wasGrounded, wasOnWall, attacking, blockedUp;
    public static int aimX, aimY;
    public static boolean cameraLocked;
    public static int levelWidth, levelHeight, coinCount, airTimer;
    public static boolean bossDefeated;
    private static int lastTick;
    static boolean autoPlay, godMode;
    static byte colorIdx;
    public static boolean inHero;
    static int cooldownA, cooldownB, cooldownC, cooldownD;
    static final int[] gravityTable;
    public static int charge;
    static Sprite[] allActors;
    private static int boostX, boostY;
    public static int bonus;
    public static boolean soundOn;
    Sprite carryLeft = null;

    /**
     * Runs one tick of the state machine. The nested labelled blocks let each case jump to shared
     * tail code: break handled skips it all, while breaking an inner label runs only the code
     * after that label's closing brace. Reordering or removing a label changes which cases reach
     * which tail.
     */
    private void update() {
        if (Game.shortcutEnabled && Game.isKeyPressed(1024)) {
            Game.setGameState(15);
            return;
        }
        // While bossDefeated is set, physics is frozen and the arrow input moves the sprite 20
        // units per tick directly, ignoring collisions; nothing below runs.
        if (bossDefeated) {
            velY = velX = 0;
            if (Game.isKeyPressed(4112) || Game.isKeyDown(4112)) {
                posX -= 20;
            } else if (Game.isKeyPressed(8256) || Game.isKeyDown(8256)) {
                posX += 20;
            } else if (Game.isKeyPressed(16388) || Game.isKeyDown(16388)) {
                posY -= 20;
            } else if (Game.isKeyPressed(33024) || Game.isKeyDown(33024)) {
                posY += 20;
            }
            return;
        }
        if (frame > 0) {
            frame--;
        }
        // bounceCount decays by 3 per tick and is clamped at zero, so a value of 7 reads 4, then
        // 1, then 0.
        if (bounceCount > 0) {
            bounceCount -= 3;
            if (bounceCount < 0) {
                bounceCount = 0;
            }
        }

        // Zero or negative health always forces state 38; health is clamped to 0 so later checks
        // see a non-negative value.
        if (health <= 0) {
            bounceCount = 0;
            health = 0;
            setState(38);
        }

        // Vertical speed is capped at 0x0D55 (3413). jumpBase counts consecutive ticks spent at
        // the cap and resets as soon as velY drops below it.
        if (velY > 0x0D55) // 3413
        {
            velY = 0x0D55;
            jumpBase++;
        } else {
            jumpBase = 0;
        }

        // Tile probing is done before the switch so the leftTile, leftClearance, reach and move
        // fields read by the cases reflect this tick's position. States up to 23, and 26, pass
        // true.
        resolveTiles(state <= 23 || state == 26);
        // These per-tick flags are cleared here and set again only by the cases that allow them;
        // the code after the switch reads them, so a case that wants a flag must set it on every
        // tick.
        blockSpawned = canAttack = holdingRight = holdingDown = canWallJump = false;
        if (lastTick != state) {
            lastTick = state;
        }
        checkGrabRange();
        handled:
        {
            idleCheck:
            {
                standing:
                {
                    wallHold:
                    {
                        airborne:
                        {
                            landing:
                            {
                                mounting:
                                {
                                    switch (state) {
                                        case 0:
                                            break standing;
                                        case 1: {
                                            fallBase++;
                                            // On a walking tick, a solid tile ahead (19 to 23)
                                            // with a reach of 1, 2 or 3 and no platform underneath
                                            // starts the matching climb state 30, 31 or 32. The
                                            // step height is then applied when that animation
                                            // ends.
                                            if (velX != 0) {
                                                int reach = facingLeft ? leftReach : leftCombo;
                                                int tile = facingLeft ? leftTile : leftClearance;
                                                if (tile >= 19 && tile <= 23) {
                                                    if (reach == 1 && platform == null) {
                                                        velX = 0;
                                                        velY = 0;
                                                        setState(30);
                                                        break handled;
                                                    }
                                                    if (reach == 2 && platform == null) {
                                                        velX = 0;
                                                        velY = 0;
                                                        setState(31);
                                                        break handled;
                                                    }
                                                    if (reach == 3 && platform == null) {
                                                        velX = 0;
                                                        velY = 0;
                                                        setState(32);
                                                        break handled;
                                                    }
                                                    // After more than two walking ticks against the wall
                                                    // with a clear column, a ledge grab is tried first.
                                                    // If it fails, state 8 starts with an upward speed
                                                    // of 2048.
                                                    if (fallBase > 2 && isClearColumn(velX < 0, 0)) {
                                                        if (tryGrabLedge(0)) {
                                                            speedScale = 0;
                                                            velY = 0;
                                                            velX = 0;
                                                            break handled;
                                                        }
                                                        setState(8);
                                                        velX = 0;
                                                        velY = -2048;
                                                        break handled;
                                                    }
                                                }
                                            }
                                            break standing;
                                        }
                                        case 2:
                                            handleInput();
                                            break handled;
                                        case 3:
                                            break wallHold;
                                        case 4:
                                        case 6:
                                        case 7:
                                        case 23:
                                        case 24:
                                        case 25:
                                        case 43:
                                        case 64:
                                            break airborne;
                                        case 5:
                                            speedScale = 0;
                                            accX = 0;
                                            velY = 0;
                                            velX = 0;
                                            if (phase == 1 && frameTicks == 0) {
                                                lastHeight = posY;
                                            }
                                            if (checkFrameEnd()) {
                                                facingLeft = !facingLeft;
                                                velX = facingLeft ? -2560 : 2560;
                                                velY = airTime == 20 ? 0 : -1706;
                                                if (velY == 0) {
                                                    startRecoil(0);
                                                } else {
                                                    computeBounds();
                                                    posX = (bounds[0] + bounds[2]) >> 1;
                                                    posY = bounds[3];
                                                    setState(9);
                                                }
                                            }
                                            break handled;
                                        case 8: {
                                            // State 8 keeps climbing only while the facing
                                            // direction or up is held and velY is still negative.
                                            // Releasing both, or reaching the top of the rise,
                                            // drops into pose 88.
                                            speedScale = 0x0155;
                                            if ((facingLeft ? !Game.isKeyDown(4112) : !Game.isKeyDown(8256)) && !Game.isKeyDown(16388) || velY >= 0) {
                                                holdingRight = false;
                                                velX = 0;
                                                velY = 0;
                                                speedScale = 0;
                                                applyPose(88, 36);
                                                break handled;
                                            }
                                            holdingRight = true;
                                            if (checkFrameEnd()) {
                                                int jumpMaxT = 0;
                                                // When the frame ends, it checks the tile rows at
                                                // the top edge and one row higher. A solid tile with
                                                // empty space above it, and an empty column on the
                                                // near side, counts as a grabbable ledge. Tile
                                                // coordinates are pixel/16, so bounds[1] = 40 gives
                                                // row 3.
                                                int targetOnEdge = (bounds[1] + 8) / 16;
                                                int ox, oy;
                                                if (facingLeft) {
                                                    ox = (bounds[0] - 8) / 16;
                                                    oy = ox + 1;
                                                } else {
                                                    ox = (bounds[2] + 8) / 16;
                                                    oy = ox - 1;
                                                }
                                                // targetOnEdge -= step subtracts 0 and then 1, so
                                                // the two passes test the starting row and the row
                                                // above it.
                                                for (int step = 0; step < 2; step++) {
                                                    targetOnEdge -= step;
                                                    if (Game.getTile(ox, targetOnEdge) >= 19 && Game.getTile(ox, targetOnEdge - 1) <= 0
                                                            && Game.getTile(oy, targetOnEdge) <= 0 && Game.getTile(oy, targetOnEdge - 1) <= 0) {
                                                        jumpMaxT = 1;
                                                        break;
                                                    }
                                                }
                                                if (jumpMaxT != 0 && tryGrabLedge(0)) {
                                                    speedScale = 0;
                                                    velY = 0;
                                                    velX = 0;
                                                }
                                            }
                                            break handled;
                                        }
                                        case 9:
                                        case 15:
                                        case 20:
                                        case 21:
                                        case 98:
                                        case 99:
                                            holdingRight = true;
                                            // speedScale sets the gravity factor for each airborne
                                            // state: 2218 in state 15, none in states 98 and 99,
                                            // and 1024 for the rest.
                                            if (state == 15) {
                                                speedScale = 2218;
                                            } else if (state != 98 && state != 99) {
                                                speedScale = 1024;
                                            } else {
                                                speedScale = 0;
                                            }
                                            if (state == 15) {
                                                // hitDelay 1 or 2 locks the jump direction picked at
                                                // takeoff, right or left. 0 lets the held keys
                                                // steer.
                                                if (hitDelay == 0 && Game.isKeyDown(8256) || hitDelay == 1) {
                                                    facingLeft = false;
                                                    velX = 1706;
                                                } else if (hitDelay == 0 && Game.isKeyDown(4112) || hitDelay == 2) {
                                                    facingLeft = true;
                                                    velX = -1706;
                                                }
                                                if (velY >= 0) {
                                                    setState(16);
                                                    speedScale = 2218;
                                                }
                                            } else if (phase == 1 && frameTicks == 0 && group != 51) {
                                                if (state == 9) {
                                                    velX = facingLeft ? -2560 : 2560;
                                                } else {
                                                    velX = facingLeft ? -1536 : 1536;
                                                }
                                                if (state == 9) {
                                                    velY = -1706;
                                                } else if (state != 98 && state != 99) {
                                                    velY = -2560;
                                                }
                                            }
                                            // Hitting a solid wall tile (12 or above) at head
                                            // height, with the wall-hold key latched in counter
                                            // and the side tile equal to 20, snaps the sprite to
                                            // the tile edge and starts state 7, with state 5
                                            // queued. For facing left, bounds[0] = 37 gives posX =
                                            // 33.
                                            if (isBlockedAhead()) {
                                                if (canWallJump && group != 45
                                                        && (facingLeft && Game.getTile((bounds[0] - 1) / 16, bounds[1] / 16) >= 12
                                                        || !facingLeft && Game.getTile((bounds[2] + 1) / 16, bounds[1] / 16) >= 12)
                                                        && counter != 0 && !stepUp
                                                        && (!facingLeft ? leftClearance == 20 : leftTile == 20)) {
                                                    counter = 0;
                                                    speedScale = 0;
                                                    accX = 0;
                                                    velY = 0;
                                                    velX = 0;
                                                    if (facingLeft) {
                                                        posX = bounds[0] / 16 * 16 + 1;
                                                    } else {
                                                        posX = bounds[2] / 16 * 16 + 16 - 1;
                                                    }
                                                    setState(7);
                                                    nextActionId = 5;
                                                    break handled;
                                                }
                                                if (state == 20) {
                                                    velX = 0;
                                                }
                                            }
                                            if (airTime >= 20 && velY <= 0) {
                                                startRecoil(0);
                                            }
                                            // A falling sprite that touches a tile of 12 or above
                                            // on this tick or the last one is treated as landed,
                                            // except when the previous move tile was 23.
                                            if (velY > 0 && (currentMove >= 12 && prevMove >= 12 && prevMove != 23 || currentMove >= 12 || previousTile >= 12)) {
                                                updateSpecialState(false);
                                            }
                                            if (checkFrameEnd() && state != 15) {
                                                if (state == 9) {
                                                    setState(6);
                                                } else {
                                                    applyPose(23, 36);
                                                }
                                                // The tiles are probed again after the state change
                                                // so this tick's landing checks use the new pose's
                                                // bounds.
                                                resolveTiles(true);
                                            }
                                            break handled;
                                        case 10:
                                        case 13:
                                            velX = 0;
                                            if (checkFrameEnd()) {
                                                if (state == 10) {
                                                    setState(11);
                                                } else {
                                                    setState(0);
                                                }
                                            }
                                            break handled;
                                        case 11:
                                            break idleCheck;
                                        case 12:
                                            // State 12 runs only on the ground, at an edge or on a
                                            // platform; otherwise it falls into recoil.
                                            blockSpawned = false;
                                            if (!atEdge && platform == null) {
                                                blockSpawned = false;
                                                startRecoil(0);
                                                break handled;
                                            }
                                            if (state == 12) {
                                                velX = facingLeft ? -1536 : 1536;
                                            }
                                            // A wall ahead, or a bounce surface while key 12368 is
                                            // not held, stops the movement and clears the repeat
                                            // counter so the animation ends this cycle.
                                            if ((isBlockedAhead() || canBounceOff() && !Game.isKeyDown(12368)) && velX != 0) {
                                                velX = 0;
                                                applyPose(state, 4);
                                                counter = 0;
                                            }
                                            if (checkFrameEnd()) {
                                                // counter counts how many more times state 12
                                                // repeats. Each repeat restarts the animation from
                                                // phase 0.
                                                if (counter > 0) {
                                                    counter--;
                                                    setState(12);
                                                    frameEnded = false;
                                                    phase = 0;
                                                    frameTicks = 0;
                                                } else {
                                                    velX = 0;
                                                    setState(group == 11 ? 11 : 0);
                                                    // resolveCollisionY is called here only to refresh
                                                    // airTime before the state is chosen. More than 12
                                                    // means the sprite is still in the air, so it goes
                                                    // to state 11.
                                                    if (state == 0) {
                                                        resolveCollisionY();
                                                        if (airTime > 12) {
                                                            setState(11);
                                                        }
                                                    }
                                                }
                                            }
                                            break handled;
                                        case 14: {
                                            holdingRight = true;
                                            velX = 0;
                                            velY = 0;
                                            // _hitDelay records the direction chosen during the
                                            // crouch, so the 6-pixel nudge at takeoff goes the
                                            // same way.
                                            int _hitDelay = 0;
                                            if (hitDelay == 0 && Game.isKeyDown(8256) || hitDelay == 1) {
                                                facingLeft = false;
                                                _hitDelay = 1;
                                                velX = 0x6AA;
                                            } else if (hitDelay == 0 && Game.isKeyDown(4112) || hitDelay == 2) {
                                                facingLeft = true;
                                                _hitDelay = -1;
                                                velX = -0x6AA;
                                            }
                                            // Group 1 skips the crouch animation and takes off at
                                            // once.
                                            if (checkFrameEnd() || group == 1) {
                                                setState(15);
                                                if (_hitDelay == -1) {
                                                    posX -= 6;
                                                    velX = -0x6AA;
                                                } else if (_hitDelay == 1) {
                                                    posX += 6;
                                                    velX = 0x6AA;
                                                }
                                                velY = -0x1000; // -4096
                                                speedScale = 0x08AA;
                                                // If the vertical collision result is anything but
                                                // 99, the sprite is lifted 16 pixels, one tile,
                                                // before the jump starts.
                                                if (resolveCollisionY() != 99) {
                                                    posY -= 16;
                                                }
                                            }
                                            // airTime of 20 or more while rising switches to state
                                            // 25 with no vertical speed.
                                            if (airTime >= 20 && velY <= 0) {
                                                setState(25);
                                                velY = 0;
                                                speedScale = 1024;
                                            }
                                            break handled;
                                        }
                                        case 16:
                                            holdingRight = true;
                                            speedScale = 2218;
                                            if (checkFrameEnd()) {
                                                setState(25);
                                                posY += 2;
                                                speedScale = 2218;
                                            }
                                            break handled;
                                        case 17:
                                            holdingRight = true;
                                            break landing;
                                        case 18:
                                            // The marker is placed 182 pixels left of posX when
                                            // facing left and 26 pixels left when facing right,
                                            // and 87 pixels above, so it stays beside the sprite.
                                            Game.markerX = facingLeft ? posX - 182 : posX - 26;
                                            Game.markerY = posY - 87;
                                            break mounting;
                                        case 19:
                                            break mounting;
                                        case 22:
                                            Game.markerX = facingLeft ? posX - 182 : posX - 26;
                                            Game.markerY = posY - 87;
                                            break airborne;
                                        case 26:
                                            break landing;
                                        case 27:
                                            velX = 0;
                                            if (Game.isKeyDown(16388) || facingLeft && Game.isKeyDown(4114) || !facingLeft && Game.isKeyDown(8264)) {
                                                setState(29);
                                            }
                                            holdingDown = true;
                                            break handled;
                                        case 28:
                                            // Countdown reaching zero, or the tile ahead at foot
                                            // level becoming passable (below 12), drops the
                                            // carried child. posY then moves down by the sprite's
                                            // height.
                                            if (--countdown == 0 || Game.getTile((posX + (facingLeft ? -8 : 8)) / 16, (posY + 8) / 16) < 12) {
                                                releaseChild();
                                                posY += bounds[3] - bounds[1];
                                                startRecoil(0);
                                            }
                                            if (Game.isKeyDown(16388) || facingLeft && Game.isKeyDown(4114) || !facingLeft && Game.isKeyDown(8264)) {
                                                releaseChild();
                                                setState(29);
                                            }
                                            break handled;
                                        case 29:
                                            velX = 0;
                                            if (checkFrameEnd()) {
                                                // Group 104 throws the player. With no aim it throws
                                                // forward at 1365. With an aim point, the offset is
                                                // converted to 8.8 fixed point and spread over 14
                                                // ticks: a target 140 pixels away gives velX =
                                                // (140<<8)/14 = 2560.
                                                if (group == 104) {
                                                    if (aimX == 0 && aimY == 0) {
                                                        Game.player.setState(18);
                                                        Game.player.velX = Game.player.facingLeft ? -1365 : 1365;
                                                    } else {
                                                        Game.player.velX = (aimX - Game.player.posX - (Game.player.facingLeft ? 0 : 0) << 8) / 14;
                                                        Game.player.velY = (aimY - Game.player.posY - 0 << 8) / 14;
                                                        Game.player.setState(47);
                                                    }
                                                } else {
                                                    posX += facingLeft ? -8 : 8;
                                                    applyPose(airTime > 12 ? 11 : 0, 9);
                                                }
                                            }
                                            break handled;
                                        case 30:
                                        case 31:
                                        case 32: {
                                            if (checkFrameEnd()) {
                                                if (platform == null) {
                                                    // With no platform, the sprite rises (state-29)
                                                    // tiles: 16, 32 or 48 pixels for states 30 to 32. On
                                                    // a platform it rests 1 pixel below the platform's
                                                    // top bound instead. The forward step is 16 pixels
                                                    // for state 32 and 8 for the others.
                                                    posY -= (state - 30 + 1) * 16;
                                                } else {
                                                    posY = platform.bounds[1] + 1;
                                                }
                                                int size = (state == 32) ? 16 : 8;
                                                posX += (!facingLeft) ? size : -size;
                                                setState(0);
                                            }
                                            break handled;
                                        }
                                        case 35:
                                        case 36:
                                        case 37: {
                                            // Horizontal speed is halved every tick, so it decays
                                            // quickly toward zero.
                                            velX = velX / 2;
                                            velY = 0;
                                            speedScale = 0;
                                            // The child is kept on the sprite's position and
                                            // facing, except for a kind-3 child in state 5.
                                            if (child != null && (child.kind != 3 || child.state != 5)) {
                                                child.facingLeft = facingLeft;
                                                child.posX = posX;
                                                child.posY = posY;
                                            }
                                            if (!atEdge && platform == null) {
                                                startRecoil(0);
                                            }
                                            int wallTile = facingLeft ? leftClearance : leftTile;
                                            if (wallTile >= 19) {
                                                velX = 0;
                                            }
                                            if (checkFrameEnd()) {
                                                child = null;
                                                if (state == 36) {
                                                    setState(11);
                                                } else {
                                                    handleInput();
                                                }
                                            }
                                            break handled;
                                        }
                                        case 38:
                                            // The death state clears health and the child once, on
                                            // its first tick, then quarters velX each tick. The
                                            // early return skips all code after the switch.
                                            if (phase == 1 && frameTicks == 0) {
                                                health = 0;
                                                child = null;
                                            }
                                            velX = velX >> 2;
                                            velY = 0;
                                            speedScale = 0;
                                            if (checkFrameEnd()) {
                                                Game.setGameState(12);
                                            }
                                            return;
                                        case 39:
                                            velY = 0;
                                            velX = 0;
                                            // canDash is the per-tick flag that is cleared at the
                                            // end of update. Here it decides whether the key opens
                                            // state 40 or the animation ends into state 48.
                                            if (!canDash && (Game.isKeyPressed(0xF154) || Game.isKeyDown(0xF154))) {
                                                setState(40);
                                                break handled;
                                            }
                                            if (canDash && checkFrameEnd()) {
                                                setState(48);
                                            }
                                            break handled;
                                        case 40:
                                            velY = 0;
                                            velX = 0;
                                            if (checkFrameEnd()) {
                                                if (Game.isKeyDown(0xF154)) {
                                                    setState(41);
                                                } else {
                                                    setState(39);
                                                }
                                            }
                                            break handled;
                                        case 41: {
                                            velY = 0;
                                            velX = 0;
                                            // wasGrounded and wasOnWall are static and outlive
                                            // this state, so they carry one pending turn-around
                                            // and one pending exit between ticks until used.
                                            if (group != 50 && (wasGrounded || !Game.isKeyPressed(0x014006))) {
                                                if (!wasOnWall && group != 50
                                                        && (!facingLeft && Game.isKeyPressed(4112) || facingLeft && Game.isKeyPressed(8256))) {
                                                    wasGrounded = true;
                                                    Game.clearKeys();
                                                }
                                            } else {
                                                wasOnWall = true;
                                                if (!facingLeft && Game.isKeyPressed(2) || facingLeft && Game.isKeyPressed(8)) {
                                                    wasGrounded = true;
                                                }
                                            }
                                            int lenStand = animation.getFrameCount(state);
                                            // The phases are taken modulo the frame count so that
                                            // a short animation still reaches one of the exit
                                            // phases. With 9 frames, phases 8, 0, 1 and 2 all
                                            // qualify.
                                            if (wasOnWall && (phase == 8 || phase == (9 % lenStand) || phase == (10 % lenStand) || phase == (11 % lenStand))) {
                                                wasOnWall = false;
                                                if (wasGrounded) {
                                                    wasGrounded = false;
                                                    facingLeft = !facingLeft;
                                                }
                                                setState(42);
                                                lastHeight = posY;
                                                savedY = posY;
                                                Game.clearKeys();
                                            }
                                            if (wasGrounded && phase == 0) {
                                                wasGrounded = false;
                                                facingLeft = !facingLeft;
                                            }
                                            break handled;
                                        }
                                        case 42:
                                            // A ceiling or slope contact stops movement and aligns
                                            // posX to the tile edge, keeping the offset between
                                            // posX and the bounds.
                                            if (ceilingHit || hasSlope) {
                                                speedScale = 0;
                                                velY = 0;
                                                accX = 0;
                                                velX = 0;
                                                computeBounds();
                                                if (!facingLeft) {
                                                    posX = (bounds[0] / 16) * 16 + (posX - bounds[0]);
                                                } else {
                                                    posX = (bounds[2] / 16) * 16 + 16 - (bounds[2] - posX);
                                                }
                                            }
                                            if (checkFrameEnd()) {
                                                computeBounds();
                                                // When the animation ends, the position is moved to
                                                // the bottom centre of the animated bounds. This
                                                // avoids a jump in position when the next state's
                                                // frame replaces these bounds.
                                                posX = (bounds[0] + bounds[2]) / 2;
                                                posY = bounds[3];
                                                velX = facingLeft ? -1024 : 1024;
                                                velY = 512;
                                                setState(43);
                                            }
                                            break handled;
                                        case 44:
                                            // Key 0x10020 pressed at any time during state 44 is
                                            // latched in blockedUp. It is read when the frame ends
                                            // and then cleared.
                                            if (Game.isKeyPressed(0x10020)) {
                                                blockedUp = true;
                                            }
                                            if (checkFrameEnd()) {
                                                if (blockedUp) {
                                                    velX = 0;
                                                    posX = Game.companion.posX;
                                                    posY = Game.companion.posY;
                                                    setState(51);
                                                    Game.companion.setState(8);
                                                } else {
                                                    velX = velX / 2;
                                                    posX += 0;
                                                    posY += 86;
                                                    velY = 0x0D55; // 3413
                                                    setState(24);
                                                }
                                                blockedUp = false;
                                            }
                                            break handled;
                                        case 45: {
                                            // Pattern is the tile under the centre of the feet.
                                            // The slide continues only while the key is held, or
                                            // counter is 1, on tile 4, or on tile 3 facing right,
                                            // or on tile 5 facing left. Otherwise it ends with an
                                            // upward recoil of 682.
                                            int Pattern = Game.getTile((bounds[0] + bounds[2]) / 2 / 16, bounds[3] / 16);
                                            if (!Game.isKeyDown(0x400E) && counter != 1
                                                    || Pattern != 4 && (Pattern != 3 || !facingLeft) && (Pattern != 5 || facingLeft)) {
                                                startRecoil(-682);
                                                velX /= 2;
                                                counter = 0;
                                                break handled;
                                            }
                                            if (counter != 1) {
                                                if (Game.isKeyDown(2)) {
                                                    facingLeft = true;
                                                } else if (Game.isKeyDown(8)) {
                                                    facingLeft = false;
                                                }
                                            }
                                            speedScale = 0x0100;
                                            if (atEdge) {
                                                setState(0);
                                                speedScale = 0;
                                                accX = 0;
                                                velY = 0;
                                                velX = 0;
                                                counter = 0;
                                                break handled;
                                            }
                                            if (!ceilingHit && !hasSlope) {
                                                break handled;
                                            }
                                            startRecoil(-682);
                                            velX /= 2;
                                            counter = 0;
                                            break handled;
                                        }
                                        case 46:
                                            break;
                                        case 47:
                                            if (phase >= 14) {
                                                velX = 0;
                                                velY = 0;
                                            }
                                            if (checkFrameEnd()) {
                                                setState(23);
                                            }
                                            break handled;
                                        case 48:
                                            if (checkFrameEnd()) {
                                                if (nextActionId == 73) {
                                                    setState(nextActionId);
                                                    nextActionId = -1;
                                                } else {
                                                    setState(49);
                                                }
                                            }
                                            break handled;
                                        case 49:
                                        case 73:
                                            // The companion is pulled into state 50 only when it
                                            // is not in state 6, 9 or 13. A companion in state 18
                                            // is instead sent toward this sprite over three ticks.
                                            if (Game.companion.state != 6 && Game.companion.state != 9 && Game.companion.state != 13
                                                    && Game.isKeyPressed(0x10020)) {
                                                if (Game.companion.state != 18) {
                                                    setState(50);
                                                    Game.companion.posX = posX;
                                                    Game.companion.posY = posY;
                                                    Game.companion.setState(9);
                                                } else {
                                                    Game.companion.velX = ((posX - Game.companion.posX) << 8) / 3;
                                                    Game.companion.setState(6);
                                                }
                                            }
                                            break handled;
                                        case 50:
                                            Game.companion.facingLeft = facingLeft;
                                            velY = 0;
                                            velX = 0;
                                            if (checkFrameEnd()) {
                                                if (Game.companion.partner == null) {
                                                    setState(41);
                                                } else {
                                                    setState(39);
                                                }
                                            }
                                            break handled;
                                        case 51:
                                            if (checkFrameEnd()) {
                                                posX += facingLeft ? -60 : 60;
                                                posY += 34;
                                                // The leap toward the companion's partner is split
                                                // over 5 ticks in 8.8 fixed point. partner must be
                                                // non-null here.
                                                velX = ((Game.companion.partner.posX - posX) << 8) / 5;
                                                velY = -853;
                                                setState(21);
                                                child = null;
                                            }
                                            break handled;
                                        case 52:
                                        case 53:
                                        case 54:
                                        case 55:
                                        case 102:
                                            accX = velX = 0;
                                            // States 52 to 55 and 102 stop horizontal motion and
                                            // then fall through to the shared attack handling of
                                            // state 89.
                                            if (state == 52 && phase == 1 && frameTicks == 0) {
                                                Game.playSound(5, 1, false);
                                            }
                                            // falls through
                                        case 89:
                                            canAttack = false;
                                            checkTriggers();
                                            if (state == 89 && phase == 1 && frameTicks == 0) {
                                                Game.playSound(5, 1, false);
                                            }
                                            if (checkFrameEnd()) {
                                                // A queued action 102 is dropped when
                                                // Game.specialEnabled is off. Queuing 102 also sets
                                                // airTimer to 25.
                                                if (nextActionId == 102 && !Game.specialEnabled) {
                                                    nextActionId = -1;
                                                }
                                                if (nextActionId != -1) {
                                                    Game.playSound(5, 1, false);
                                                    setState(nextActionId);
                                                    if (nextActionId == 102)
                                                        airTimer = 25;
                                                    nextActionId = -1;
                                                } else {
                                                    handleInput();
                                                }
                                            }
                                            break handled;
                                        case 57: {
                                            int pos_Y = bounds[3];
                                            int pos_X = bounds[0];
                                            if (facingLeft)
                                                pos_X = bounds[2];
                                            // If the ground tile is solid, the foot tile is empty
                                            // and the head tile is empty, the sprite stands on a
                                            // step edge and is pushed 3 pixels back from it.
                                            int hasStep = Game.getTile(pos_X / 16, (pos_Y / 16) + 1) >= 12 && Game.getTile(pos_X / 16, pos_Y / 16) < 12
                                                    && Game.getTile(pos_X / 16, bounds[1] / 16) < 12 ? 1 : 0;
                                            if (hasStep != 0) {
                                                if (facingLeft) {
                                                    posX += 3;
                                                } else {
                                                    posX -= 3;
                                                }
                                            }
                                            velX = 0;
                                            velY = 0;
                                            if (checkFrameEnd()) {
                                                handleInput();
                                            }
                                            break handled;
                                        }
                                        case 59:
                                            if (checkFrameEnd()) {
                                                setState(60);
                                                Game.mount.releaseChild();
                                            }
                                            break handled;
                                        case 60:
                                            if (checkFrameEnd()) {
                                                posX += facingLeft ? -70 : 70;
                                                setState(0);
                                                facingLeft = !facingLeft;
                                            }
                                            break handled;
                                        case 61:
                                            if (checkFrameEnd()) {
                                                computeBounds();
                                                posX = (bounds[0] + bounds[2]) / 2;
                                                setState(0);
                                                timer = 101;
                                                lastSpawned.timer = 100;
                                            }
                                            break handled;
                                        case 62:
                                            speedScale = 1024;
                                            if (Game.getTile(posX / 16, posY / 16) >= 12) {
                                                posY = (posY / 16) * 16;
                                                speedScale = 0;
                                                velY = 0;
                                                updateSpecialState(false);
                                                timer = 101;
                                                lastSpawned.timer = 100;
                                            }
                                            break handled;
                                        case 63:
                                            speedScale = 0;
                                            velY = 0;
                                            accX = 0;
                                            velX = 0;
                                            if (checkFrameEnd()) {
                                                posY += -20 + (boostY >> 8);
                                                velY = boostY;
                                                velX = boostX;
                                                setState(64);
                                            }
                                            break handled;
                                        case 65:
                                        case 66:
                                        case 67:
                                        case 68:
                                        case 69:
                                            if (child != null) {
                                                child.posY = posY - 63;
                                                child.posX = posX + (facingLeft ? -20 : 20);
                                            }
                                            if (Game.isKeyPressed(4112)) {
                                                soundOn = true;
                                            } else if (Game.isKeyPressed(8256)) {
                                                soundOn = false;
                                            }
                                            // bonus drifts by 13 per tick toward the side chosen
                                            // with the direction keys. Only bonus/10 within
                                            // -15..15 keeps the balance going, and the sub-state
                                            // shows the band. Integer division by 10 truncates
                                            // toward zero, so bonus = -29 gives -2, which is in
                                            // the centre band.
                                            bonus += soundOn ? -0x0D : 0x0D;
                                            if (bonus / 10 > -16 && bonus / 10 < 16) {
                                                if (bonus / 10 <= -9) {
                                                    setState(67);
                                                } else if (bonus / 10 > 9) {
                                                    setState(69);
                                                } else if (bonus / 10 <= -3 && bonus / 10 > -9) {
                                                    setState(66);
                                                } else if (bonus / 10 <= 3 && bonus / 10 > -3) {
                                                    setState(68);
                                                } else if (bonus / 10 <= 9 && bonus / 10 > 3) {
                                                    setState(65);
                                                }
                                                break;
                                            }
                                            // Leaving the band ends the balance. Unless aimed is
                                            // set, the player drops into state 23.
                                            if (!aimed) {
                                                Game.player.velX = 0;
                                                Game.player.velY = 0;
                                                Game.player.child = null;
                                                Game.player.setState(23);
                                                break handled;
                                            }
                                            break;
                                        case 70:
                                        case 71:
                                        case 72:
                                            spawnChild(32, (posX + lastSpawned.posX) / 2, lastSpawned.bounds[1] - 30);
                                            // charge picks the pull stage: 13 to 26 is the middle
                                            // one, above 26 is strong, below 13 is weak.
                                            // lastSpawned is moved to the matching pose for its
                                            // kind, 18 or 38.
                                            if (charge > 26) {
                                                setState(72);
                                                if (lastSpawned.kind == 18) {
                                                    if (lastSpawned.state != 17) {
                                                        lastSpawned.setState(17);
                                                    }
                                                } else if (lastSpawned.kind == 38) {
                                                    lastSpawned.posX = posX + (facingLeft ? -25 : 25);
                                                    lastSpawned.setState(15);
                                                }
                                            } else if (charge < 13) {
                                                setState(70);
                                                if (lastSpawned.kind == 18) {
                                                    if (lastSpawned.state != 15) {
                                                        lastSpawned.setState(15);
                                                    }
                                                } else if (lastSpawned.kind == 38) {
                                                    lastSpawned.posX = posX + (facingLeft ? -40 : 40);
                                                    lastSpawned.setState(13);
                                                }
                                            } else {
                                                setState(71);
                                                if (lastSpawned.kind == 18) {
                                                    if (lastSpawned.state != 16) {
                                                        lastSpawned.setState(16);
                                                    }
                                                } else if (lastSpawned.kind == 38) {
                                                    lastSpawned.posX = posX + (facingLeft ? -30 : 30);
                                                    lastSpawned.setState(14);
                                                }
                                            }
                                            // A completed charge input finishes the grab. charge
                                            // is set to -1 and the child is dropped.
                                            if (accumulateCharge(65568, 40, 6, 2)) {
                                                Game.playSound(5, 1, false);
                                                setState(52);
                                                if (lastSpawned.kind == 18) {
                                                    grabCounter = -1;
                                                    lastSpawned.health = 0;
                                                    lastSpawned.setState(7);
                                                } else if (lastSpawned.kind == 38) {
                                                    lastSpawned.countdown = 15;
                                                    lastSpawned.setState(5);
                                                }
                                                charge = -1;
                                                child = null;
                                                break handled;
                                            }
                                            // A charge of zero or less releases the grab into
                                            // state 75.
                                            if (charge <= 0) {
                                                setState(75);
                                                if (lastSpawned.kind == 18) {
                                                    if (lastSpawned.state != 21) {
                                                        lastSpawned.setState(21);
                                                    }
                                                } else if (lastSpawned.kind == 38) {
                                                    lastSpawned.setState(11);
                                                }
                                                child = null;
                                            }
                                            break handled;
                                        case 76:
                                            velX = 0;
                                            velY = 0;
                                            // When either lower corner is inside a solid tile,
                                            // posY is snapped down to a multiple of 16.
                                            if (Game.getTile(bounds[0] / 16, posY / 16) >= 12 || Game.getTile(bounds[2] / 16, posY / 16) >= 12) {
                                                speedScale = 0;
                                                velY = 0;
                                                posY -= posY % 16;
                                            }
                                            if (child != null) {
                                                child.posY = posY - 63;
                                                child.posX = posX + (facingLeft ? -20 : 20);
                                            }
                                            if (Game.isKeyPressed(4112)) {
                                                soundOn = true;
                                            } else if (Game.isKeyPressed(8256)) {
                                                soundOn = false;
                                            }
                                            bonus += soundOn ? -0x08 : 0x08;
                                            // Here bonus moves by 8 per tick and must stay within
                                            // -9..9 tens. Staying in range until countdown runs
                                            // out wins; leaving it sends the player to state 77.
                                            if (bonus / 10 > -10 && bonus / 10 < 10) {
                                                if (--countdown <= 0) {
                                                    child = null;
                                                    Game.playMusic(0, true);
                                                    setState(0);
                                                }
                                            } else {
                                                Game.player.velX = 0;
                                                Game.player.velY = 0;
                                                Game.player.setState(77);
                                                countdown = -8;
                                                child = null;
                                                Game.playMusic(0, true);
                                            }
                                            break handled;
                                        case 78: {
                                            // updateSpawnQueue returns 0 while running, 1 to end
                                            // by dropping, and 2 to end at lastHeight. The two
                                            // ending results clear allActors.
                                            int result = updateSpawnQueue();
                                            if (result != 0) {
                                                if (result == 1) {
                                                    speedScale = 1024;
                                                    posY = bounds[3];
                                                    velX = facingLeft ? 256 : -256;
                                                    facingLeft = !facingLeft;
                                                    setState(62);
                                                    if (lastSpawned != null) {
                                                        lastSpawned.speedScale = 1024;
                                                        lastSpawned.posY = lastSpawned.bounds[3];
                                                        lastSpawned.setState(11);
                                                    }
                                                    allActors = null;
                                                } else if (result == 2) {
                                                    facingLeft = !facingLeft;
                                                    setState(61);
                                                    posY = lastHeight;
                                                    if (lastSpawned != null) {
                                                        lastSpawned.setState(14);
                                                        lastSpawned.posY = lastHeight;
                                                    }
                                                    allActors = null;
                                                }
                                            }
                                            break handled;
                                        }
                                        case 79:
                                        case 80:
                                            velY = 0;
                                            if (Game.isKeyDown(16388)) {
                                                velY = -1024;
                                            } else if (Game.isKeyDown(33024)) {
                                                velY = 1024;
                                            }
                                            // Climbing is stopped at the partner's top and bottom
                                            // bounds.
                                            if (velY < 0 && bounds[1] < partner.bounds[1] || velY > 0 && bounds[3] > partner.bounds[3]) {
                                                velY = 0;
                                            }
                                            if (velY == 0) {
                                                setState(79);
                                            } else {
                                                setState(80);
                                            }
                                            // Mask 0xA ends the climb with a jump, facing left
                                            // when key 2 is part of the press.
                                            if (Game.isKeyPressed(0xA)) {
                                                facingLeft = Game.isKeyPressed(0x2);
                                                setState(21);
                                            }
                                            break handled;
                                        case 81:
                                        case 82:
                                        case 83:
                                        case 84:
                                            updateClimb();
                                            break handled;
                                        case 86:
                                        case 87:
                                            velX = 0;
                                            if (checkFrameEnd()) {
                                                setState(0);
                                                setCarrier((Sprite) null);
                                            }
                                            break handled;
                                        case 88:
                                            if (checkFrameEnd()) {
                                                velX = 0;
                                                velY = 256;
                                                speedScale = 1024;
                                                setState(3);
                                            }
                                            break wallHold;
                                        case 91:
                                            if (currentMove >= 12 && prevMove >= 12 && prevMove != 23 || currentMove >= 12 || previousTile >= 12) {
                                                speedScale = 0;
                                                velY = 0;
                                            }
                                            // falls through
                                        case 92:
                                            if (checkFrameEnd()) {
                                                handleInput();
                                            }
                                            break handled;
                                        case 93:
                                        case 94: {
                                            velY = 0;
                                            if (Game.isKeyDown(16388)) {
                                                velY = -1024;
                                            } else if (Game.isKeyDown(33024)) {
                                                velY = 1024;
                                            }
                                            // With no partner, the sprite jumps 16 pixels up and
                                            // falls in state 23. The return skips the rest of the
                                            // update.
                                            if (partner == null) {
                                                timer = 101;
                                                posY -= 0x10;
                                                setState(23);
                                                return;
                                            }
                                            int radix = (partner.bounds[0] + partner.bounds[2]) / 2;
                                            int rod;
                                            // The horizontal hang offset from the partner's centre
                                            // is 5 pixels for kind 31 and 8 for any other kind.
                                            switch (partner.kind) {
                                                case 31:
                                                    rod = 5;
                                                    break;
                                                default:
                                                    rod = 8;
                                                    break;
                                            }
                                            if (Game.isKeyPressed(4112)) {
                                                facingLeft = false;
                                                Game.player.posX = radix - rod;
                                            } else if (Game.isKeyPressed(8256)) {
                                                facingLeft = true;
                                                Game.player.posX = radix + rod;
                                            }
                                            if (partner.kind == 31) {
                                                if (velY < 0 && bounds[1] < partner.bounds[1] + 20) {
                                                    velY = 0;
                                                } else if (velY > 0 && bounds[1] + (velY >> 8) > partner.bounds[3]) {
                                                    handleInput();
                                                    Game.player.setCarrier((Sprite) null);
                                                    break handled;
                                                }
                                            } else {
                                                // Follows the carryLeft links to the last one in the
                                                // chain; its bounds mark the lower end of the climb.
                                                Sprite head = partner;
                                                Sprite tail = null;
                                                for (; head.carryLeft != null; head = head.carryLeft) {
                                                    tail = head.carryLeft;
                                                }
                                                if (partner != null) {
                                                    partner.computeBounds();
                                                }
                                                if (tail != null) {
                                                    tail.computeBounds();
                                                }
                                                // A partner countdown of 2 reverses the limits,
                                                // bounding movement by the partner's bottom and the
                                                // tail's bottom.
                                                if (partner.countdown == 2) {
                                                    if (velY < 0 && bounds[1] < partner.bounds[3]) {
                                                        velY = 0;
                                                    } else if (velY > 0 && bounds[1] + (velY >> 8) > tail.bounds[3]) {
                                                        handleInput();
                                                        Game.player.setCarrier((Sprite) null);
                                                        break handled;
                                                    }
                                                } else if (velY < 0 && bounds[1] < tail.bounds[3]) {
                                                    velY = 0;
                                                } else if (velY > 0 && bounds[3] > partner.bounds[3]) {
                                                    setState(0);
                                                    Game.player.setCarrier((Sprite) null);
                                                    break handled;
                                                }
                                            }
                                            if (velY == 0) {
                                                setState(94);
                                                if (partner.kind == 31) {
                                                    velY = 256;
                                                    if (bounds[1] + (velY >> 8) > partner.bounds[3]) {
                                                        handleInput();
                                                        Game.player.setCarrier((Sprite) null);
                                                        break handled;
                                                    }
                                                }
                                            } else {
                                                setState(93);
                                            }
                                            if (Game.isKeyPressed(0xA)) {
                                                facingLeft = Game.isKeyPressed(0x02);
                                                setState(21);
                                            }
                                            break handled;
                                        }
                                        case 95:
                                            blockSpawned = true;
                                            break handled;
                                        case 96:
                                        case 97: {
                                            velY = 0;
                                            velX = 0;
                                            if (!Game.isKeyPressed(16388) && (!facingLeft || !Game.isKeyPressed(0x4006))
                                                    && (facingLeft || !Game.isKeyPressed(0x400C))) {
                                                break handled;
                                            }
                                            // The pair swaps into launch state 98 or 99. The
                                            // launch speed aims at the partner's partner over 7
                                            // ticks, or goes straight ahead at 0xC00 when there is
                                            // none.
                                            int ov = Game.player.state == 96 ? 98 : 99;
                                            Game.player.setState(ov);
                                            partner.countdown = -5;
                                            if (partner.partner != null) {
                                                velX = ((partner.partner.posX - partner.posX) << 8) / 7;
                                                velY = ((partner.partner.posY - partner.posY) << 8) / 7;
                                            } else {
                                                velX = facingLeft ? -0xC00 : 0xC00;
                                                velY = 0;
                                            }
                                            partner = null;
                                            break handled;
                                        }
                                        case 101:
                                            accX = 0;
                                            velX = 0;
                                            canAttack = false;
                                            if (phase == 1 && frameTicks == 0) {
                                                Game.playSound(5, 1, false);
                                            }
                                            if (checkFrameEnd()) {
                                                canAttack = true;
                                                setState(11);
                                            }
                                            break handled;
                                        case 104:
                                            countdown++;
                                            if (Game.isKeyDown(16388)) {
                                                setState(29);
                                            } else if (countdown > counter) {
                                                posY += 46;
                                                setState(23);
                                            }
                                            spawnChild(29, Game.player.posX, Game.player.posY - 26);
                                            child.posY = posY - 26;
                                            if (state != 104) {
                                                releaseChild();
                                            }
                                            break handled;
                                        case 105:
                                            break handled;
                                        case 106:
                                            if (checkFrameEnd()) {
                                                setState(105);
                                            }
                                            break handled;
                                        default:
                                            if (checkFrameEnd() && !handleInput()) {
                                                startRecoil(0);
                                            }
                                            break handled;
                                    }
                                    // Mounting-related states that break out of the switch keep
                                    // the marker beside the sprite and latch attacking when aimed
                                    // and the key is held.
                                    Game.markerX = facingLeft ? posX - 182 : posX - 26;
                                    Game.markerY = posY - 87;
                                    if (aimed && (Game.isKeyPressed(0x400E) || Game.isKeyDown(0x400E))) {
                                        attacking = true;
                                    }
                                    break handled;
                                }
                                // Tail of the mounting group: vertical motion stops and, when the
                                // frame ends, the queued state 45 or the default dismount begins.
                                if (state == 19) {
                                    velX = 0;
                                }
                                velY = 0;
                                if (checkFrameEnd()) {
                                    if (nextActionId == 45) {
                                        posX += facingLeft ? -16 : 16;
                                        posY -= 16;
                                        velX = facingLeft ? -2218 : 2218;
                                        velY = -853;
                                        speedScale = 128;
                                        setState(nextActionId);
                                        nextActionId = -1;
                                    } else if (state == 18) {
                                        setState(22);
                                        speedScale = 1024;
                                    } else {
                                        setState(20);
                                        velX = facingLeft ? -1536 : 1536;
                                        velY = -2560;
                                    }
                                }
                                break handled;
                            }
                            // Tail of the landing group: the landing animation holds still, and
                            // key mask 94324 can cancel it early into new input.
                            clearInputs();
                            settleAnimation();
                            velX = 0;
                            velY = 0;
                            speedScale = 0;
                            if (Game.isKeyDown(94324)) {
                                child = null;
                                handleInput();
                                break handled;
                            }
                            if (checkFrameEnd()) {
                                child = null;
                                setState(airTime > 12 ? 11 : 0);
                            }
                            break handled;
                        }
                        // Tail of the airborne group. canWallJump and holdingRight stay true for
                        // every airborne tick so the checks after the switch can grab walls and
                        // ledges.
                        canWallJump = true;
                        holdingRight = true;
                        if (state == 25) {
                            captureInputs();
                            if ((hitDelay == 0 && Game.isKeyDown(8256)) || hitDelay == 1) {
                                facingLeft = false;
                                velX = 0x6AA;
                            } else if ((hitDelay == 0 && Game.isKeyDown(4112)) || hitDelay == 2) {
                                facingLeft = true;
                                velX = -0x6AA;
                            }
                        }
                        // Pressing away from the wall in a fall tries a ledge grab behind the
                        // sprite. facingLeft is flipped for the test and restored if the grab
                        // fails.
                        if ((state == 23 || state == 24) && group != 5
                                && (facingLeft ? (Game.isKeyPressed(8256) || Game.isKeyDown(8256)) : (Game.isKeyPressed(4112) || Game.isKeyDown(4112)))) {
                            facingLeft = !facingLeft;
                            if (tryGrabLedge(1)) {
                                speedScale = 0;
                                velY = 0;
                                velX = 0;
                                holdingRight = false;
                                break handled;
                            }
                            facingLeft = !facingLeft;
                        }
                        // Contact with solid ground ends the airborne tail for this tick.
                        if (currentMove >= 12 && prevMove >= 12 && prevMove != 23 || currentMove >= 12 || previousTile >= 12) {
                            updateSpecialState(false);
                            break handled;
                        }
                        if (state == 25) {
                            speedScale = 2218;
                        } else if (state == 64) {
                            speedScale = 682;
                        } else if (state == 6) {
                            // State 6 pushes back against the facing direction with accX 341 and
                            // stops once velX reverses.
                            accX = facingLeft ? 341 : -341;
                            if ((velX > 0 && facingLeft) || (velX < 0 && !facingLeft)) {
                                accX = 0;
                                velX = 0;
                            }
                            speedScale = 3072;
                        } else {
                            speedScale = 1024;
                        }
                        // Against a wall, a latched wall-hold onto tile 20 or 22 starts state 5.
                        // Otherwise velX is reduced to ±682 so the sprite slides along the wall.
                        if (isBlockedAhead()) {
                            resolveTiles(true);
                            if (canWallJump
                                    && (state != 7 || phase >= 9)
                                    && (facingLeft ? Game.getTile((bounds[0] - 1) / 16, bounds[1] / 16) >= 12
                                    : Game.getTile((bounds[2] + 1) / 16, bounds[1] / 16) >= 12)
                                    && counter != 0 && !stepUp && ((!facingLeft ? leftClearance == 20 : leftTile == 20)
                                    || (!facingLeft ? leftClearance == 22 : leftTile == 22))) {
                                counter = 0;
                                if (state == 4 || state == 7) {
                                    speedScale = 0;
                                    accX = 0;
                                    velY = 0;
                                    velX = 0;
                                    posY = bounds[3];
                                    setState(5);
                                    computeBounds();
                                    if (facingLeft) {
                                        posX = (bounds[0] / 16) * 16 + (posX - bounds[0]);
                                        break handled;
                                    }
                                    posX = (bounds[2] / 16) * 16 + 16 - (bounds[2] - posX);
                                    break handled;
                                }
                            } else if (velX != 0) {
                                velX = (velX > 0) ? 0x02AA : -0x02AA; // 682
                            }
                            // Tile 22 ahead starts grab state 7 followed by state 4. Tile 20 at
                            // both the top and the bottom rows starts state 4 directly.
                            if (state != 4 && group != 4 && state != 7) {
                                if (!facingLeft ? leftClearance == 22 : leftTile == 22) {
                                    speedScale = 0;
                                    accX = 0;
                                    velY = 0;
                                    velX = 0;
                                    setState(7);
                                    nextActionId = 4;
                                } else if (!facingLeft ? (Game.getTile((bounds[2] + 1) / 16, bounds[1] / 16 - 1) == 20
                                        && Game.getTile((bounds[2] + 1) / 16, bounds[3] / 16) == 20) : (Game.getTile((bounds[0] - 1) / 16, bounds[1] / 16 - 1) == 20
                                        && Game.getTile((bounds[0] - 1) / 16, bounds[3] / 16) == 20)) {
                                    speedScale = 0;
                                    accX = 0;
                                    velY = 0;
                                    velX = 0;
                                    setState(4);
                                }
                            }
                            if (state == 7) {
                                speedScale = 0;
                                accX = 0;
                                velY = 0;
                                velX = 0;
                                if (checkFrameEnd()) {
                                    if (nextActionId == 4) {
                                        setState(nextActionId);
                                        nextActionId = -1;
                                    } else {
                                        posY = bounds[3];
                                        setState(5);
                                        nextActionId = -1;
                                    }
                                }
                            }
                            // Snaps posX to the wall's tile edge using the offset from the bounds.
                            // For facing right, bounds[2] = 50 and posX = 45 give 48+16-5 = 59.
                            computeBounds();
                            if (facingLeft) {
                                posX = (bounds[0] / 16) * 16 + (posX - bounds[0]);
                            } else {
                                posX = (bounds[2] / 16) * 16 + 16 - (bounds[2] - posX);
                            }
                        }
                        if (state == 23 && checkFrameEnd()) {
                            setState(24);
                            break handled;
                        }
                        // State 4 slides down at up to 1706. Group 7 slides under light gravity
                        // from a starting speed of 256. When the wall tile beside the sprite is no
                        // longer 20 or 22, the sprite is pushed off.
                        if (state == 4) {
                            if (group == 7) {
                                speedScale = 85;
                                if (velY == 0) {
                                    velY = 256;
                                }
                                if (velY > 1706) {
                                    velY = 1706;
                                }
                            } else {
                                velY = 1706;
                            }
                            if ((facingLeft ? leftLowCount : rightLowCount) != 20 && (facingLeft ? leftLowCount : rightLowCount) != 22) {
                                velX = 0;
                                accX = 0;
                                startRecoil(1706);
                            }
                            savedY = posY;
                            holdingRight = false;
                        }
                        break handled;
                    }
                    // Wall-hold tail: up or toward-wall input climbs into state 5 unless airTime
                    // is 20. A wall that is no longer 20 or 22 drops the sprite.
                    if ((Game.isKeyDown(16388) || facingLeft && Game.isKeyDown(8776) || !facingLeft && Game.isKeyDown(4242)) && airTime != 20) {
                        setState(5);
                    }
                    if ((facingLeft ? leftTile : leftClearance) != 20 && (facingLeft ? leftTile : leftClearance) != 22) {
                        startRecoil(0);
                    }
                    if (currentMove >= 12) {
                        handleInput();
                    }
                    break handled;
                }
                // Tail of idle state 11: it settles and then shares the input handling of the
                // standing tail.
                settleAnimation();
            }
            if (state == 11) {
                velX = 0;
            }
            // If handleInput does not start anything, the child is dropped and the sprite falls.
            if (!handleInput()) {
                child = null;
                blockSpawned = false;
                startRecoil(0);
            }
        }
        // A move or air value of 2, or standing on a spring, kills at once by forcing state 38.
        if (currentMove == 2 || airTime == 2 || isOnSpring()) {
            velY = 0;
            speedScale = 0;
            setState(38);
            return;
        }
        if (autoPlay) {
            setState(91);
            if (lastSpawned.kind == 18) {
                lastSpawned.setState(31);
            } else {
                lastSpawned.setState(17);
            }
            return;
        }
        checkAttackRange();
        if (godMode) {
            setState(92);
            if (lastSpawned.kind == 18) {
                lastSpawned.setState(32);
            } else {
                lastSpawned.setState(18);
            }
            return;
        }
        // A value of 6 in any of these tile fields triggers the interaction once every 30 frames.
        if ((airTime == 6 || currentMove == 6 || prevMove == 6) && Game.frameCount % 30 == 0) {
            handleInteraction(42, 4, 0, this);
        }
        if (canAttack && !active3) {
            if (Game.isKeyPressed(65568)) {
                velX = 0;
                velY = 0;
                speedScale = 0;
                if (state != 11) {
                    setState(52);
                } else {
                    setState(101);
                }
                grabCounter = 0;
                nextActionId = -1;
            } else if ((Game.isKeyPressed(16388) || Game.isKeyDown(16388)) && isThreatInRange()) {
                blockSpawned = false;
                velX = 0;
                velY = 0;
                speedScale = 0;
                setState(89);
                lastSpawned.setState(16);
                Game.setEffect(0);
                lastSpawned.child = null;
                grabCounter = 0;
                nextActionId = -1;
            }
        }

        // The mount can only be boarded from its state 16, from inside its horizontal bounds,
        // facing the same way and with the up or forward key. colorIdx 0 allows one state-59
        // boarding when the mount counter is 70.
        if (Game.mount != null && Game.mount.mode == 1 && !inHero && Game.mount.state == 16
                && (Game.isKeyPressed(16388) || Game.isKeyDown(16388)
                || facingLeft && (Game.isKeyPressed(2) || Game.isKeyDown(2))
                || !facingLeft && (Game.isKeyPressed(8) || Game.isKeyDown(8)))
                && facingLeft == Game.mount.facingLeft
                && posX > Game.mount.bounds[0]
                && posX < Game.mount.bounds[2] && isPassableKind(Game.player.state)) {
            if (colorIdx == 0) {
                if (Game.mount.counter == 70) {
                    Game.player.setState(59);
                    colorIdx = 1;
                } else {
                    Game.player.setState(106);
                    Game.mount.countdown = 0;
                }
                Game.player.velX = 0;
                Game.player.velY = 0;
                Game.player.speedScale = 0;
                Game.player.posX = Game.mount.posX + (Game.player.facingLeft ? 20 : -20);
                Game.player.posY = Game.mount.posY - 46;
            }
            blockSpawned = false;
        }
        // blockSpawned is set only by the standing paths, so ground-only actions begin here: tile
        // 4, 3 or 5 under the head enters the slide through state 19, up enters a climb, and the
        // jump key starts state 14.
        if (blockSpawned) {
            if (Game.isKeyDown(0x400E)
                    && Game.getTile(bounds[0] / 16, bounds[1] / 16) == 4 && Game.getTile(bounds[2] / 16, bounds[1] / 16) == 4) {
                if (Game.isKeyPressed(2)) {
                    facingLeft = true;
                } else if (Game.isKeyPressed(8)) {
                    facingLeft = false;
                }
                setState(19);
                nextActionId = 45;
            } else if ((Game.isKeyDown(16388) && facingLeft || Game.isKeyDown(2))
                    && (Game.getTile(bounds[0] / 16, bounds[1] / 16) == 3 || Game.getTile(bounds[2] / 16, bounds[1] / 16) == 3)) {
                facingLeft = true;
                setState(19);
                nextActionId = 45;
            } else if ((Game.isKeyDown(16388) && !facingLeft || Game.isKeyDown(8))
                    && (Game.getTile(bounds[0] / 16, bounds[1] / 16) == 5 || Game.getTile(bounds[2] / 16, bounds[1] / 16) == 5)) {
                facingLeft = false;
                setState(19);
                nextActionId = 45;
            } else if ((Game.isKeyDown(16388) || state == 95) && isClearColumn(facingLeft, 0)) {
                if (tryGrabLedge(0)) {
                    speedScale = 0;
                    velY = 0;
                    velX = 0;
                } else {
                    setState(8);
                    velX = 0;
                    velY = -0x0800;
                }
            } else if ((Game.isKeyPressed(0x400E) || Game.isKeyDown(0x400E) || isKeyHeld(0x400E))
                    && state != 11 && state != 12 && (atEdge || platform != null)) {
                if (checkPipeEntry()) {
                    Game.clearKeys();
                    setState(0);
                } else {
                    setState(14);
                    lastHeight = posY;
                    if (checkWallSide()) {
                        hitDelay = 0;
                        Game.clearKey(0x705E);
                        velX = 0;
                    }
                    if (Game.isKeyPressed(16388) || Game.isKeyDown(16388) || isKeyHeld(16388)) {
                        // hitDelay stores the jump direction for the airborne code: 1 is right, 2
                        // is left, 0 is free. The clearKey calls stop the same press from being
                        // read again.
                        hitDelay = velX > 0 ? 1 : velX < 0 ? 2 : 0;
                        Game.clearKey(16388);
                    }
                    if (Game.isKeyPressed(2) || Game.isKeyDown(2) || isKeyHeld(2)) {
                        Game.clearKey(2);
                        hitDelay = 2;
                        facingLeft = true;
                    }
                    if (Game.isKeyPressed(8) || Game.isKeyDown(8) || isKeyHeld(8)) {
                        Game.clearKey(8);
                        hitDelay = 1;
                        facingLeft = false;
                    }
                    if (group != 1)
                        velX = 0;
                    computeBounds();
                    // A solid tile next to the head in the direction of travel cancels the
                    // horizontal push of the jump.
                    if ((velX < 0 && Game.getTile(bounds[0] / 16 - 1, bounds[1] / 16) >= 12)
                            || (velX > 0 && Game.getTile(bounds[2] / 16 + 1, bounds[1] / 16) >= 12)) {
                        velX = 0;
                        if (hitDelay > 0) {
                            hitDelay = 0;
                        }
                    }
                }
            }
            clearInputs();
        }

        if (holdingRight && tryGrabLedge(0)) {
            velX = 0;
            accX = 0;
            velY = 0;
            speedScale = 0;
        }

        if (holdingRight && tryStartHold()) {
            velX = 0;
            accX = 0;
            velY = 0;
            speedScale = 0;
        }

        // Pressing down while holding drops with speed 0x06AA. Group 27 is moved 1 pixel back
        // inside the snapped edge.
        if (holdingDown && Game.isKeyPressed(33024)) {
            startRecoil(0x06AA);
            if (child != null && child.kind == 3) {
                releaseChild();
            }
            if (group == 27) {
                computeBounds();
                if (facingLeft) {
                    snapLeft();
                    posX += 1;
                } else {
                    snapRight();
                    posX -= 1;
                }
            }
            savedY = posY;
        }

        // Any up or toward-wall input while airborne latches counter = 1. The wall checks use it
        // on the following ticks.
        if (canWallJump && (Game.isKeyDown(16388) || Game.isKeyPressed(16388)
                || facingLeft && (Game.isKeyDown(8264) || Game.isKeyPressed(8264))
                || !facingLeft && (Game.isKeyDown(4114) || Game.isKeyPressed(4114)))) {
            counter = 1;
        }

        // Conveyor tiles 24 to 27 move an idle or state-12 sprite by ±1024. Tiles 26 and 27 push
        // left.
        if ((currentMove == 24 || currentMove == 25 || currentMove == 26 || currentMove == 27)
                && ((velX == 0 && (state == 0 || state == 11)) || state == 12)) {
            velX = currentMove == 26 || currentMove == 27 ? -1024 : 1024;
            velY = 512;
        }

        canDash = aimed = false;
        // With the camera locked, posX is held between levelWidth and levelHeight, which act as
        // the left and right limits.
        if (cameraLocked) {
            if (posX < levelWidth) {
                posX = levelWidth;
            } else if (posX > levelHeight) {
                posX = levelHeight;
            }
        }
    }
}
