public final class Sprite {
    public int animFrame;
    public int height;
    public int flags;
    public int group = -1;
    public int state = -1;
    public int phase;
    public int frameTicks;
    public int tickCount;
    public int[] bounds;  // {left, top, right, bottom}
    public int[] attackBounds;
    public int[] cornerTiles;
    public Animation animation;
    public Sprite partner;
    public int velX, velY;
    public int accX;
    public int speedScale;
    public int posX, posY;
    public boolean facingLeft;  // facing direction: false=right, true=left
    public int counter;
    public int mode;
    public static boolean paused;
    public static int frameCounter;
    public Sprite carrier;
    public static Sprite lastSpawned;
    private int airTime;
    private int prevMove;
    private int currentMove;
    private int previousTile;
    private int leftTile;
    private int leftClearance;
    private int leftReach;
    private int leftCombo;
    public boolean atEdge;
    private static int leftTimerA;
    private static int rightTimerA;
    private static int leftTimerB;
    private static int rightTimerB;
    private static int leftTimerC;
    private static int rightTimerC;
    private static int leftTimerD;
    private static int rightTimerD;
    private static int savedY;
    private static int fallBase;
    private static boolean blockSpawned;
    private static boolean canAttack;
    private static boolean blockedUp;
    public static boolean bossDefeated;
    static boolean autoPlay;
    static boolean godMode;
    public static int globalTimer;  // bitmask of keys captured by captureInputs
    static int lastFrameState;
    public static boolean inHero;
    static boolean blocked;
    static int cooldownA;
    static int cooldownB;
    static int cooldownC;
    static int cooldownD;
    static int cooldownE;
    boolean dirty = false;

    private void advanceState() {
        switch (this.state) {
            case 24: {
                this.resolveTiles(true);
                if (!(this.currentMove >= 12 && this.prevMove >= 12 && this.prevMove != 23 || this.currentMove >= 12 || this.previousTile >= 12)) {
                    this.speedScale = 1024;
                    return;
                }
                savedY = this.posY;
                this.updateSpecialState(false);
                return;
            }
            case 73: {
                if (Game.linkedSprite.state == 28) break;
                this.posY += 42;
                this.setState(24);
                break;
            }
            case 26: {
                if (!this.checkFrameEnd()) break;
                this.setState(0);
                Game.nextMode = 27;
                inHero = false;
                Game.modeChanged = true;
                break;
            }
            case 60: {
                if (!this.checkFrameEnd()) break;
                this.posX += this.facingLeft ? -70 : 70;
                this.setState(0);
                this.facingLeft = !this.facingLeft;
                return;
            }
            case 90: {
                this.velY = 0;
                this.velX = 0;
                break;
            }
        }
    }

    private boolean handleInput() {
        this.counter = 0;
        this.computeBounds();
        blockSpawned = true;
        canAttack = true;
        if (this.state == 11) {
            int speed;
            steer: {
                blockSpawned = false;
                if (Game.keyHeld(4112)) {
                    if (this.facingLeft) {
                        this.setState(12);
                        // Only a press against the facing direction starts a move; a press with
                        // the direction just turns the sprite around in place. The speed is 0 when
                        // something is ahead or a bounce-off applies, otherwise -853 below
                        // speedLevel 4 and -1536 from level 4 up.
                        speed = this.isBlockedAhead() || this.canBounceOff() ? 0 : (Game.speedLevel < 4 ? -853 : -1536);
                        this.velX = speed;
                        break steer;
                    } else {
                        this.facingLeft = true;
                        break steer;
                    }
                }
                if (Game.keyHeld(8256)) {
                    if (!this.facingLeft) {
                        this.setState(12);
                        // Mirror of the left-hand branch: the same speeds with a positive sign.
                        speed = this.isBlockedAhead() || this.canBounceOff() ? 0 : (Game.speedLevel < 4 ? 853 : 1536);
                        this.velX = speed;
                    } else {
                        this.facingLeft = false;
                    }
                }
            }
            // Without key 16388 held, state 11 ends here and reports grounded only when at an edge
            // or carried. With it held, the general key checks below still run.
            if (!Game.keyHeld(16388)) {
                return this.atEdge || this.carrier != null;
            }
        }
        if (this.state == 2) {
            // State 2 holds still until its frames end, then flips direction and picks up speed
            // the other way. It always reports handled.
            this.velX = 0;
            if (this.checkFrameEnd()) {
                this.facingLeft = !this.facingLeft;
                this.applyActionSpeed();
            }
            return true;
        }
        if (Game.keyHeld(33024)) {
            // With 33024 held, a standing or carried sprite goes through the neutral path, which
            // can enter state 10. A moving sprite switches to state 12 instead.
            if (this.velX == 0 || this.carrier != null) return this.handleNeutralInput();
            this.setState(12);
            return true;
        }
        // Key 1 starts state 58 only with footing (at an edge or carried), and stops all movement
        // first.
        if (Game.keyHeld(1) && (this.atEdge || this.carrier != null)) {
            this.velX = 0;
            this.velY = 0;
            this.setState(58);
            return true;
        }
        if (Game.keyHeld(8256)) {
            if (!this.facingLeft) return this.applyActionSpeed();
            // A reversal from state 1 does not turn directly. It stops and plays state 2, which
            // flips direction when it finishes.
            if (this.state == 1) {
                this.velX = 0;
                this.setState(2);
                return true;
            }
            this.facingLeft = false;
            return this.handleNeutralInput();
        }
        if (Game.keyHeld(4112)) {
            if (this.facingLeft) return this.applyActionSpeed();
            if (this.state == 1) {
                this.velX = 0;
                this.setState(2);
                return true;
            }
            this.facingLeft = true;
            return this.handleNeutralInput();
        }
        // Once fallBase reaches 8 in state 1 with no direction held, the sprite waits for the
        // frame to end and then stops into state 0.
        if (this.state == 1 && fallBase >= 8) {
            if (this.checkFrameEnd()) return this.handleNeutralInput();
            this.setState(0);
            this.velX = 0;
            return true;
        }
        return this.handleNeutralInput();
    }

    private boolean handleNeutralInput() {
        this.velX = 0;
        this.velY = 0;
        // Without footing the sprite recoils, and the shared flags blockSpawned and canAttack are
        // cleared for this frame. The return value false means no footing.
        if (!this.atEdge && this.carrier == null) {
            this.startRecoil(0);
            blockSpawned = false;
            canAttack = false;
            return false;
        }
        // An airTime above 12 forces state 11. The block below can then move on to state 13 in the
        // same call.
        if (this.airTime > 12) {
            this.setState(11);
        }
        if (this.state == 11) {
            // The check for state 13 uses the tile one row above the top bound (bounds[1] / 16 -
            // 1). A value of 12 or less lets it go ahead, and the keys are reset so the press is
            // not acted on twice.
            if (Game.tileAt(this.posX / 16, this.bounds[1] / 16 - 1) <= 12 && Game.keyHeld(16388)) {
                this.setState(13);
                Game.resetKeys();
            }
            return true;
        } else if (Game.keyHeld(33024)) {
            this.setState(10);
            return true;
        } else {
            if (this.checkFrameEnd()) {
                this.setState(0);
            }
            return true;
        }
    }

    private boolean applyActionSpeed() {
        this.velY = 0;
        if (!this.atEdge && this.carrier == null) {
            this.startRecoil(0);
            blockSpawned = false;
            canAttack = false;
            return false;
        }
        // A tile of 10 or more at the top bound blocks walking. The sprite enters state 10 and
        // returns false.
        if (Game.tileAt(this.posX / 16, this.bounds[1] / 16) >= 10) {
            this.setState(10);
            return false;
        }
        // When currentMove is in 19..23 and the tile ahead in the facing direction is 8, the
        // sprite stops instead of walking.
        if (this.currentMove > 18 && this.currentMove <= 23 && (this.facingLeft && this.leftTile == 8 || !this.facingLeft && this.leftClearance == 8)) {
            this.setState(0);
            this.velX = 0;
        } else if (this.state != 11 && this.state != 12) {
            if (this.state != 1) {
                // fallBase is only reset when entering state 1, so it keeps counting while state 1
                // goes on.
                fallBase = 0;
            }
            this.setState(1);
            if (this.currentMove != 25 && this.currentMove != 24 && this.currentMove != 26 && this.currentMove != 27) {
                // Speeds are in 1/256-pixel units, the same scale as the << 8 used elsewhere.
                // Ahead tiles 18..23 slow the walk to 682 from 1706. Moves 24..27 use 341 or 2048,
                // chosen by whether the move matches the facing direction.
                this.velX = this.facingLeft ? (this.leftTile >= 18 && this.leftTile <= 23 ? -682 : -1706) : (this.leftClearance >= 18 && this.leftClearance <= 23 ? 682 : 1706);
            } else if (this.facingLeft) {
                this.velX = this.currentMove == 25 || this.currentMove == 24 ? -341 : -2048;
            } else {
                this.velX = this.currentMove == 26 || this.currentMove == 27 ? 341 : 2048;
            }
        }
        // velY follows the slope of currentMove: half of velX for 14/15/24/25, the negated half
        // for 16/17/26/27, 1:1 for 12/13 and one third for 28..33. For example, velX -1706 on move
        // 16 gives velY 853.
        if (this.currentMove == 14 || this.currentMove == 15 || this.currentMove == 24 || this.currentMove == 25) {
            this.velY = this.velX >> 1;
        } else if (this.currentMove == 17 || this.currentMove == 16 || this.currentMove == 27 || this.currentMove == 26) {
            this.velY = -this.velX >> 1;
        } else if (this.currentMove == 12) {
            this.velY = this.velX;
        } else if (this.currentMove == 13) {
            this.velY = -this.velX;
        } else if (this.currentMove == 28 || this.currentMove == 29 || this.currentMove == 30) {
            this.velY = this.velX / 3;
        } else if (this.currentMove == 33 || this.currentMove == 32 || this.currentMove == 31) {
            this.velY = -this.velX / 3;
        }
        // Upward velY is clamped to 0, so slope walking can push the sprite down but never lift
        // it.
        if (this.velY >= 0) return true;
        this.velY = 0;
        return true;
    }

    private static boolean isThreatInRange() {
        if (lastSpawned != null && lastSpawned.health > 0 && lastSpawned.isPlayerAhead() && lastSpawned.kind == 26 && lastSpawned.state != 16 && lastSpawned.state != 9 && lastSpawned.state != 6) {
            lastSpawned.computeOffset();
            // The threat must be within 8 units of the player vertically and have a collectedMask
            // below 40. computeOffset runs first so that collectedMask is current.
            return lastSpawned.collectedMask < 40 && Math.abs(lastSpawned.posY - Game.player.posY) < 8;
        }
        return false;
    }

    private void checkGrabRange() {
        autoPlay = false;
        if (this.state == 91 || this.state == 92) return;
        if (lastSpawned == null) return;
        if (lastSpawned.kind != 18 && lastSpawned.kind != 26) return;
        if (lastSpawned.health <= 0) return;
        this.computeBounds();
        // The grab window is 21 units to either side of the player's center and reaches up to 55
        // above lastSpawned.posY. It applies only while falling (velY > 0).
        int playerCenterX = (this.bounds[0] + this.bounds[2]) / 2;
        int playerBottomY = this.bounds[3];
        lastSpawned.computeOffset();
        if (lastSpawned.posX < playerCenterX + 21 && lastSpawned.posX > playerCenterX - 21 && playerBottomY > lastSpawned.posY - 55 && this.velY > 0 && Sprite.isSolidKind(Game.player.state) && !Sprite.isHazardKind(Game.player.state)) {
            this.accX = 0;
            this.velX = 0;
            this.posX = lastSpawned.posX;
            // The sprite snaps onto lastSpawned, 20 units above it, with horizontal motion
            // cleared. autoPlay marks that the snap happened this frame.
            this.posY = lastSpawned.posY - 20;
            autoPlay = true;
        }
    }

    private void checkAttackRange() {
        godMode = false;
        if (this.state == 91 || this.state == 92) return;
        if (lastSpawned == null) return;
        if (lastSpawned.kind != 18 && lastSpawned.kind != 26) return;
        if (lastSpawned.health <= 0) return;
        lastSpawned.computeOffset();
        // canAttack comes from this frame's handleInput and neutral paths, so those must run
        // before this check.
        if (lastSpawned.collectedMask < 30 && lastSpawned.isPlayerAhead() && !lastSpawned.isPlayerBehind() && Game.keyPressed(65568) && canAttack) {
            godMode = true;
        }
    }

    public static final boolean isKeyHeld(int keyMask) {
        // The bits are only set by captureInputs and only cleared by clearInputs, so a key reads
        // as held until the next clearInputs.
        if ((globalTimer & keyMask) == 0) return false;
        return true;
    }

    public static final void captureInputs() {
        // A press or a hold each sets the bit, and the bits accumulate across calls.
        if (Game.keyPressed(16388) || Game.keyHeld(16388)) {
            globalTimer |= 16388;
        }
        if (Game.keyPressed(8) || Game.keyHeld(8)) {
            globalTimer |= 8;
        }
        if (Game.keyPressed(2) || Game.keyHeld(2)) {
            globalTimer |= 2;
        }
    }

    public static final void clearInputs() {
        globalTimer = 0;
    }

    private static boolean isSpecialState(int kind) {
        return switch (kind) {
            case 13 -> true;
            default -> false;
        };
    }

    private void updateAi() {
        if (this.state <= 0) {
            this.state = 0;
        }
        // far and notFar are horizontal gaps over 60 on each side. nearX means within 8
        // vertically, and notNearX means within 80 vertically but not near.
        int far = (this.posX - Game.player.posX) > 60 ? 1 : 0;
        int notFar = (Game.player.posX - this.posX) > 60 ? 1 : 0;
        int nearX = Math.abs(this.posY - Game.player.posY) <= 8 ? 1 : 0;
        int notNearX = (Game.player.posY - this.posY) < 80 && (this.posY - Game.player.posY) < 80 && nearX == 0 ? 1 : 0;
        // Move 19, airTime 9 or any right timer at 2 suppresses every chase trigger for this
        // frame.
        if (this.currentMove == 19 || this.airTime == 9 || rightTimerA == 2 || rightTimerB == 2 || rightTimerC == 2 || rightTimerD == 2) {
            notNearX = 0;
            nearX = 0;
            notFar = 0;
        }
        if (lastFrameState != this.state) {
            lastFrameState = this.state;
        }
        this.resolveTiles(this.state <= 17);
        // If none of the four timers on the facing side reaches 12, notNearX is cleared.
        if (this.facingLeft && leftTimerA < 12 && leftTimerB < 12 && leftTimerC < 12 && leftTimerD < 12 || !this.facingLeft && rightTimerA < 12 && rightTimerB < 12 && rightTimerC < 12 && rightTimerD < 12) {
            notNearX = 0;
        }
        switch (this.state) {
            case 6: {
                if (this.phase >= 3) {
                    this.velX = 0;
                }
                // On the last frame of state 6, the sprite snaps onto the player, sets the player
                // to state 50 and moves on to state 9.
                if (this.phase >= this.animation.frameCount(this.state) - 1) {
                    this.velX = 0;
                    this.posX = Game.player.posX;
                    this.posY = Game.player.posY;
                    Game.player.setState(50);
                    this.setState(9);
                    return;
                }
                break;
            }
            case 8: {
                if (!this.checkFrameEnd()) break;
                this.setState(18);
                return;
            }
            case 9: {
                if (this.checkFrameEnd()) {
                    if (this.partner != null) {
                        this.posX += this.facingLeft ? -60 : 60;
                        this.posY += 34;
                        // The gap to the partner is scaled into 1/256 units and spread over 8
                        // steps. For example, a gap of 40 gives 40<<8/8 = 1280.
                        this.velX = this.partner.posX - this.posX << 8;
                        this.velY = 0;
                        this.velX /= 8;
                    } else {
                        this.posX += this.facingLeft ? -60 : 60;
                        this.posY += 34;
                        this.velX = this.facingLeft ? -682 : 682;
                        this.velY = -853;
                    }
                    this.setState(13);
                    return;
                }
                break;
            }
            case 10: {
                this.velY = 0;
                this.velX = 0;
                this.facingLeft = Game.player.posX <= this.posX;
                // The sprite stays idle unless a chase trigger holds and it is more than 20 units
                // away horizontally.
                if (notNearX == 0 && (far == 0 && notFar == 0 || nearX == 0) || Math.abs(this.posX - Game.player.posX) <= 20) break;
                this.setState(12);
                this.velX = this.facingLeft ? -1706 : 1706;
                return;
            }
            case 11: {
                this.velX = 0;
                this.velY = 0;
                this.speedScale = 0;
                if (this.checkFrameEnd()) {
                    this.setState(10);
                    return;
                }
                break;
            }
            case 12: {
                this.facingLeft = Game.player.posX <= this.posX;
                this.velX = this.facingLeft ? -1706 : 1706;
                // Beyond 120 units the chase speed doubles to 3412.
                if (Math.abs(this.posX - Game.player.posX) > 120) {
                    this.velX *= 2;
                }
                if (!this.atEdge && this.carrier == null) {
                    // Without footing, the sprite recoils at half speed if any timer on the facing
                    // side is at 12 or more. Otherwise it jumps (state 14).
                    if (this.facingLeft && (leftTimerA >= 12 || leftTimerB >= 12 || leftTimerC >= 12 || leftTimerD >= 12) || !this.facingLeft && (rightTimerA >= 12 || rightTimerB >= 12 || rightTimerC >= 12 || rightTimerD >= 12)) {
                        this.velX /= 2;
                        this.startRecoil(0);
                        return;
                    }
                    this.setState(14);
                    return;
                }
                if (this.velX != 0) {
                    int edgeKind = this.facingLeft ? this.leftReach : this.leftCombo;
                    int aheadTile = this.facingLeft ? this.leftTile : this.leftClearance;
                    // With a tall tile ahead (19 or more) and no carrier, the edge kind chooses
                    // the climb state: 1 to 23, 2 to 24, 3 to 25, and 4 to a jump.
                    if (aheadTile >= 19) {
                        if (edgeKind == 1 && this.carrier == null) {
                            this.velX = 0;
                            this.velY = 0;
                            this.setState(23);
                            return;
                        }
                        if (edgeKind == 2 && this.carrier == null) {
                            this.velX = 0;
                            this.velY = 0;
                            this.setState(24);
                            return;
                        }
                        if (edgeKind == 3 && this.carrier == null) {
                            this.velX = 0;
                            this.velY = 0;
                            this.setState(25);
                            return;
                        }
                        if (edgeKind == 4 && this.carrier == null) {
                            this.setState(14);
                            return;
                        }
                    }
                }
                if (notNearX == 0 && (far == 0 && notFar == 0 || nearX == 0)) {
                    if (notNearX != 0 && (nearX == 0 || Math.abs(this.posX - Game.player.posX) > 20)) break;
                    this.velX = 0;
                    this.setState(10);
                    return;
                } else {
                    this.setState(12);
                    if (Math.abs(this.posX - Game.player.posX) <= 20) {
                        this.velX = 0;
                        this.setState(10);
                        return;
                    }
                    break;
                }
            }
            case 7: {
                if (!this.checkFrameEnd()) break;
                return;
            }
            case 13: {
                if (this.checkFrameEnd()) {
                    if (this.partner != null) {
                        this.posX = this.partner.posX;
                        this.posY = this.partner.posY;
                        this.velX = 0;
                        this.setState(7);
                        Game.player.setState(44);
                        savedY = Game.player.posY;
                        Game.player.spawnChild(32, this.posX, Game.player.posY - 20);
                        blockedUp = false;
                        // The player's velocity closes the gap to 27 units short of the sprite
                        // over 14 steps, in 1/256 units.
                        Game.player.velX = this.posX - Game.player.posX - (this.facingLeft ? -27 : 27) << 8;
                        Game.player.velX /= 14;
                    } else {
                        this.startRecoil(0);
                    }
                    return;
                }
                break;
            }
            case 14: {
                this.velY = 0;
                this.velX = 0;
                if (this.checkFrameEnd()) {
                    this.setState(15);
                    this.velX = this.facingLeft ? -1536 : 1536;
                    this.velY = -2560;
                    return;
                }
                break;
            }
            case 15: {
                this.speedScale = 1024;
                // The jump impulse is applied again only at the start of phase 1.
                if (this.phase == 1 && this.frameTicks == 0 && this.state != 13) {
                    this.velX = this.facingLeft ? -1536 : 1536;
                    this.velY = -2560;
                }
                if (this.isBlockedAhead() && (this.state == 20 || this.state == 13)) {
                    this.velX = this.velX > 0 ? 682 : -682;
                }
                if (this.airTime >= 20 && this.velY < 0) {
                    this.startRecoil(0);
                }
                // This uses the same landing-tile test as advanceState state 24.
                if (this.velY > 0 && (this.currentMove >= 12 && this.prevMove >= 12 && this.prevMove != 23 || this.currentMove >= 12 || this.previousTile >= 12)) {
                    this.updateSpecialState(false);
                }
                if (this.checkFrameEnd()) {
                    this.applyPose(17, 36);
                    this.resolveTiles(true);
                    return;
                }
                break;
            }
            case 16:
            case 17: {
                if (this.currentMove >= 12 || this.previousTile >= 12) {
                    this.updateSpecialState(false);
                    return;
                }
                this.speedScale = 1024;
                if (this.tryGrabLedge(0)) {
                    this.speedScale = 0;
                    this.velY = 0;
                    this.velX = 0;
                }
                if (this.state == 16) return;
                if (this.checkFrameEnd()) {
                    this.setState(16);
                    return;
                }
                break;
            }
            case 18: {
                if (!this.checkFrameEnd()) break;
                return;
            }
            case 19: {
                if (this.group == 21) return;
                this.setState(20);
                return;
            }
            case 20: {
                if (this.checkFrameEnd()) {
                    this.posX += this.facingLeft ? -8 : 8;
                    this.applyPose(this.airTime > 12 ? 2 : 10, 9);
                    return;
                }
                break;
            }
            case 23:
            case 24:
            case 25: {
                if (!this.checkFrameEnd()) break;
                if (this.carrier == null) {
                    // Climb states 23/24/25 raise the sprite 16/32/48 units, since (state-22)<<4.
                    // When carried, it lands one unit below the carrier's top bound instead.
                    this.posY -= this.state - 23 + 1 << 4;
                } else {
                    this.posY = this.carrier.bounds[1] + 1;
                }
                // The sprite moves forward by half its width onto the ledge.
                this.posX += !this.facingLeft ? (this.bounds[2] - this.bounds[0]) / 2 : -((this.bounds[2] - this.bounds[0]) / 2);
                this.applyPose(10, 9);
                return;
            }
            case 26:
            case 27: {
                this.velY = 0;
                this.velX = 0;
                return;
            }
            case 28: {
                if (Game.trackedSprite == null || Game.trackedSprite.mode != 1 || !Game.trackedSprite.isNearCamera()) break;
                // A sprite off the camera's vertical span (cameraY to cameraY+258) is placed 5
                // units above the camera.
                if (this.posY < Game.cameraY || this.posY > Game.cameraY + 208 + 50) {
                    this.posY = Game.cameraY - 5;
                }
                // The follow target is 15 units behind the player and 50 above. Each axis moves at
                // 1365 until it is within 10.
                int targetX = Game.player.posX + (Game.player.facingLeft ? 15 : -15);
                int targetY = Game.player.posY - 50;
                this.velY = 0;
                this.velX = 0;
                if (Math.abs(this.posX - targetX) > 10) {
                    this.velX = this.posX > targetX ? -1365 : 1365;
                }
                if (Math.abs(this.posY - targetY) <= 10) return;
                this.velY = this.posY > targetY ? -1365 : 1365;
                return;
            }
            default: {
                if (this.checkFrameEnd()) {
                    this.setState(10);
                }
                return;
            }
        }
    }

}
