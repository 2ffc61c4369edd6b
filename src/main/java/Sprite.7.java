public final class Sprite {
    public int category;
    public int variant;
    public int flags;
    /**
     * -1 means no state, and for pendingState no queued change.
     */
    public int previousState = -1;
    public int pendingState = -1;
    public int state = -1;
    public int frame;
    public int frameTick;
    public int frameDelay;
    public int[] bounds;
    public int[] attackBounds;
    public boolean visible;
    public Animation animation;
    public Sprite effect;
    public Sprite target;
    public int speedX;
    public int speedY;
    public int accelX;
    public int accelY;
    public int x;
    public int y;
    public boolean flipped;
    public int id;
    public int type;
    public int layer;
    public int switchState;
    public int health;
    public int damageTaken;
    public int timer;
    public boolean enabled;
    public int stunTime;
    public int rangeMin;
    public int rangeMax;
    public int moveTargetX;
    public int param;
    public int mode;
    public int link;
    private int linkedId;
    private int[] stats;
    public static boolean invincible;
    public static boolean timerRunning;
    public static int timerLimit;
    public static Sprite activeBoss;
    public static Sprite lastSpawned;
    private int moveFlags;
    private static int savedPartnerY;
    public static boolean switchLocked;
    public static boolean demoMode;
    public static int enemyCount;
    public static boolean partnerControlled;
    static int screenLeft;
    static int screenTop;
    static int activeCount;
    static final int[] stateTable;
    static boolean bossIntro;
    public static int bossIndex;
    boolean inAttackRange;
    boolean playerNoticed;
    boolean groundAhead;
    int playerDistance;
    int keepDistanceX;
    int keepDistanceY;
    int attackRange;
    public static final int[] frameDelays;
    private int evadeTimer = 0;
    private boolean projectileActive = false;
    private boolean projectileHigh = false;
    private boolean projectileReturning = false;
    private boolean projectileHit = false;
    private int projectileFrame = 0;
    // projectile position, target and speed are fixed point values (<< 8)
    private int projectileX = 0;
    private int projectileY = 0;
    private int projectileTargetX = 0;
    private int projectileTargetY = 0;
    private int projectileSpeedX = 0;
    private int projectileSpeedY = 0;
    public static int chargeLimit;
    static int[] introEvents;
    static int introStep;
    static int introPhase;
    static Sprite[] introActors;

    private boolean isMissing(Sprite other) {
        if (other == null) {
            return true;
        }
        return false;
    }

    private void updateTrigger() {
        if (World.player.health <= 0) {
            return;
        }
        switch (state) {
            case 3:
                if (timerRunning) {
                    // While the timer runs, overlap is not checked again. When the count reaches
                    // 0, flag 0x20 is set before removal, which is the flag isCleared tests for
                    // ordinary types.
                    if (--timer <= 0) {
                        stopTimer();
                        flags |= 0x20;
                        World.remove(this);
                        return;
                    }
                    break;
                }
                if (overlaps(World.player.bounds, bounds)) {
                    startTimer(mode);
                    // timerLimit is forced to at least 1 whatever the mode value was.
                    if (timerLimit <= 0) {
                        timerLimit = 1;
                    }
                    // The countdown is param divided by 66, using integer division. For example,
                    // param 660 gives 10 ticks, and anything below 66 gives 0, which ends the
                    // timer on the next tick.
                    timer = param / 66;
                    return;
                }
                break;
            case 4:
                if (World.player.state != 38 && overlaps(World.player.bounds, bounds)) {
                    World.setMode(15);
                    return;
                }
                break;
            case 8:
            case 18:
                // With no target set, the player is used. The trigger fires once and then removes
                // itself.
                if (this.target == null) {
                    this.target = World.player;
                }
                if (overlaps(this.target.bounds, bounds)) {
                    // A type 49 target counts only in state 9, and a type 30 target only with
                    // switchState 5. Otherwise the trigger waits for a later tick.
                    if (this.target.type == 49 && this.target.state != 9) {
                        return;
                    }
                    if (this.target.type == 30 && this.target.switchState != 5) {
                        return;
                    }
                    if (this.target.type == 29 && this.target.state == 5 && this.target.switchState == 1) {
                        this.target.switchState = 4;
                    }
                    activate(link, param);
                    World.remove(this);
                    return;
                }
                break;
            case 11:
                World.setMode(12);
                return;
            case 15:
                // Unlike the cases above, a linkedId of 0 is not looked up here.
                if (this.target == null && linkedId > 0) {
                    this.target = World.findById(linkedId);
                }
                // The trigger fires as soon as the linked sprite is cleared or cannot be found.
                if (this.target != null && !this.target.isCleared()) {
                    break;
                }
                activate(link, param);
                World.remove(this);
                return;
            case 16:
                {
                    if (this.target == null && linkedId != -1) {
                        this.target = World.findById(linkedId);
                    }
                    // When no linked sprite is found, the player becomes the target, but testing
                    // starts on the next tick.
                    if (this.target == null) {
                        this.target = World.player;
                        return;
                    }
                    updateBounds();
                    if (overlaps(this.target.bounds, bounds)) {
                        if (this.target.type == 49 && this.target.state != 9) {
                            return;
                        }
                        if (this.target.type == 30 && this.target.switchState != 5) {
                            return;
                        }
                        // A type 0 target hands control to the partner and stores the partner's y.
                        // Any other target hands control back to the player.
                        if (this.target.type == 0) {
                            partnerControlled = true;
                            World.partner.health = 150;
                            savedPartnerY = World.partner.y;
                            swapControl();
                            if (World.partner.state == 28 && overlaps(World.partner.bounds, bounds) && World.stage == 6) {
                                World.player.setState(73);
                                World.player.x = World.partner.x + 0;
                                World.player.y = World.partner.y - 10;
                            } else {
                                World.partner.setState(10);
                                World.partner.layer = 101;
                                World.player.layer = 100;
                                if (mode == 0) {
                                    World.player.setState(90);
                                } else {
                                    World.player.setState(0);
                                }
                            }
                        } else {
                            partnerControlled = false;
                            World.partner.layer = 100;
                            World.player.layer = 101;
                            World.player.setState(90);
                            if (mode == 0) {
                                World.partner.setState(27);
                            } else {
                                World.partner.setState(10);
                            }
                        }
                        // The target's motion is zeroed so it does not drift while the scene
                        // changes.
                        this.target.accelY = 0;
                        this.target.accelX = 0;
                        this.target.speedY = 0;
                        this.target.speedX = 0;
                        World.nextScene = 27;
                        activate(link, param);
                        World.remove(this);
                        return;
                    }
                    break;
                }
            case 17:
                if (this.target == null && linkedId != -1) {
                    this.target = World.findById(linkedId);
                }
                if (this.target == null) {
                    this.target = World.player;
                }
                if (overlaps(this.target.bounds, bounds)) {
                    if (this.target.type == 49 && this.target.state != 9) {
                        return;
                    }
                    if (this.target.type == 30 && this.target.switchState != 5) {
                        return;
                    }
                    if (this.target.type == 29 && this.target.state == 5 && this.target.switchState == 1) {
                        this.target.switchState = 4;
                        World.remove(this);
                        return;
                    }
                    Sprite moved;
                    if ((moved = World.findById(link)) != null) {
                        moved.accelY = 0;
                        moved.accelX = 0;
                        moved.speedY = 0;
                        moved.speedX = 0;
                        // In this case param and mode carry the destination x and y, and rangeMin
                        // carries the state to set, where a negative value keeps the current
                        // state.
                        moved.x = param;
                        moved.y = mode;
                        if (rangeMin >= 0) {
                            moved.setState(rangeMin);
                        }
                    }
                    World.remove(this);
                }
                break;
            default:
                break;
        }
    }

    private static void startTimer(int limit) {
        timerRunning = true;
        timerLimit = limit;
    }

    private static void stopTimer() {
        timerRunning = false;
    }

    private void activate(int targetId, int activationMode) {
        // An event with this id takes precedence over any sprite with the same id. Mode 0 marks
        // the event as silent before it plays.
        if (World.eventIndex(targetId) > -1) {
            if (activationMode == 0) {
                World.eventSilent = true;
            }
            World.playEvent(World.eventIndex(targetId));
            return;
        }
        Sprite other;
        if ((other = World.findById(targetId)) == null) {
            return;
        }
        // For type 37, param 1 or 7 clears flags 0x20 and 0x80, unlocks the switch and camera, and
        // is consumed by setting param to -1. Param 2 becomes 1, so a second activation unlocks
        // it.
        if (other.type == 37) {
            if (other.param == 1 || other.param == 7) {
                other.flags &= ~0x20;
                other.flags &= ~0x80;
                switchLocked = false;
                World.cameraLockX = 0;
                World.cameraLockY = 0;
                other.param = -1;
                return;
            }
            if (other.param == 2) {
                other.param = 1;
                return;
            }
        } else {
            if (other.type == 28) {
                other.switchState = 1;
                other.setState(1);
                return;
            }
            // Other types toggle switchState between 0 and 1. Any nonzero value goes back to 0.
            if (other.switchState == 0) {
                other.switchState = 1;
                return;
            }
            other.switchState = 0;
        }
    }

    private boolean isCleared() {
        // A stunned sprite is never counted as cleared, whatever its type.
        if (stunTime > 0) {
            return false;
        }
        if (type == 18) {
            if (rangeMin == 1) {
                if (health <= 0) {
                    return true;
                }
                return false;
            }
            if (state == 18) {
                return true;
            }
            return false;
        }
        if (type == 38) {
            // && binds tighter than ||: type 38 is cleared at zero health unless link is 1, or in
            // state 7 regardless of health.
            if (health <= 0 && link != 1 || state == 7) {
                return true;
            }
            return false;
        }
        if (type == 50) {
            if (state == 12) {
                return true;
            }
            return false;
        }
        if (type == 26) {
            if (health <= 0 && state == 12) {
                return true;
            }
            return false;
        }
        if (type == 19) {
            return false;
        }
        if (type == 28) {
            if (state == 3) {
                return true;
            }
            return false;
        }
        if ((flags & 0x20) != 0) {
            return true;
        }
        return false;
    }

    private void applyDamage(int amount) {
        // Difficulty 1 doubles the damage and difficulty 2 multiplies it by 100.
        if (World.difficulty == 1) {
            amount *= 2;
        } else if (World.difficulty == 2) {
            amount *= 100;
        }
        // The flash is set before the invincibility check, so an invincible player still flashes
        // while taking no damage.
        World.hitFlash = 6;
        if (invincible && this == World.player) {
            return;
        }
        damageTaken += amount;
        health -= amount;
    }

    private void updateBoss() {
        updateBounds();
        // A negative stunTime with the player in state 102 starts a 25-tick stun. Positive values
        // then count down in the switch below.
        if (stunTime < 0 && World.player.state == 102) {
            stunTime = 25;
        }
        switch (type) {
            case 18:
                if (stunTime > 0) {
                    stunTime--;
                    updateThrowerStunned();
                    return;
                }
                updateThrower();
                return;
            case 26:
                updateSentry();
                return;
            case 38:
                if (stunTime > 0) {
                    stunTime--;
                    updateBruteStunned();
                    return;
                }
                updateBrute();
                return;
            case 50:
                if (stunTime > 0) {
                    stunTime--;
                    return;
                }
                updateGuardian();
                break;
            default:
                break;
        }
    }

    private void facePlayer() {
        flipped = (partnerControlled ? World.partner : World.player).x < x;
    }

    /**
     * Any existing effect in another state is dropped, so at most one marker, in the requested
     * state, is kept.
     */
    public final void showMarker(int markerState, int markerX, int markerY) {
        if (effect != null && effect.state != markerState) {
            effect = null;
        }
        if (effect == null) {
            createEffect(3, 3, markerState, 302);
            effect.x = markerX;
            effect.y = markerY;
            effect.flipped = false;
        }
    }

    final boolean isFacedByPlayer() {
        if (World.player.x <= x && !World.player.flipped || World.player.x >= x && World.player.flipped) {
            return true;
        }
        return false;
    }

    final boolean isFacingPlayer() {
        if (World.player.x <= x && !flipped || World.player.x >= x && flipped) {
            return true;
        }
        return false;
    }

    final void updateSenses() {
        int step = fallStep();
        if (hasMoveFlag(moveFlags)) {
            y -= step;
        }
        updateBounds();
        updatePlayerDistance();
        // The partner stands in for the player while control is swapped.
        playerNoticed = canEngage(partnerControlled ? World.partner : World.player);
        if (playerNoticed) {
            // facePlayer sets flipped when the player is to the left. Inverting it leaves the
            // sprite pointing at the player, because an unflipped sprite moves toward negative x.
            if (type != 50 || link != 2 && link != 3 && state != 15 && state != 17 && state != 16 && state != 18 && state != 13) {
                facePlayer();
                flipped = !flipped;
            }
            keepDistance(keepDistanceX, keepDistanceY);
        }
        if (health <= 0) {
            effect = null;
        }
        if (type == 50) {
            // Type 50 attacks inside attackRange or in the 46..93 band. Other types attack between
            // 63 and attackRange, or when within 23.
            inAttackRange = playerNoticed && (playerDistance <= attackRange || playerDistance <= 93 && playerDistance >= 46);
        } else {
            inAttackRange = playerNoticed && (playerDistance <= attackRange && playerDistance >= 63 || playerDistance <= 23);
        }
        int bottom = bounds[3];
        int front;
        if (flipped) {
            front = bounds[2];
            int offset = 0;
        } else {
            front = bounds[0];
            int offset = 0;
        }
        // checks the tile just below the front edge
        groundAhead = World.tileAt(front / 16, bottom / 16 + 1) >= 12;
    }

    final void updatePlayerDistance() {
        Sprite player = partnerControlled ? World.partner : World.player;
        int dx = x - player.x;
        int offsetX = 0;
        int offsetY = 0;
        if (dx > 0) {
            // This is the gap between the two boxes on the facing side, not between centres. It is
            // negative when the boxes overlap, which still passes the "<= 23" close-range test.
            playerDistance = bounds[0] - player.bounds[2];
            return;
        }
        if (dx < 0) {
            int right = bounds[2];
            playerDistance = player.bounds[0] - right;
            return;
        }
        // The same x counts as distance 0.
        playerDistance = 0;
    }

    private boolean canEngage(Sprite other) {
        // Type 50 skips the reach test, but any sprite with no health never engages.
        if (type != 50 && isOutOfReach(other) || health <= 0) {
            return false;
        }
        Math.abs(x - other.x);
        // A sprite out of view is noticed only through direct overlap, and not while
        // isPlayerProtected holds.
        if (!isInView(other) && (!overlaps(other.bounds, bounds) || isPlayerProtected())) {
            return false;
        }
        return true;
    }

    final void updateThrower() {
        if (evadeTimer > 0) {
            evadeTimer--;
        }
        if (projectileActive) {
            updateProjectile();
            // The projectile is switched off once its pixel x is back within 48 px of the thrower
            // on the side the thrower faces.
            if (flipped && projectileX >> 8 <= x + 48 || !flipped && projectileX >> 8 >= x - 48) {
                projectileActive = false;
            }
        }
        int delay = frameDelays[World.difficulty];
        updateSenses();
        // A queued state is applied once, before the state logic, and then cleared. The stunned
        // update queues 11 this way when health runs out.
        if (pendingState != -1) {
            setState(pendingState);
            pendingState = -1;
        }
        switch (state) {
            case 0:
                speedX = 0;
                if (playerNoticed) {
                    if (inAttackRange) {
                        // Close range waits 5 ticks and longer range 10 before acting.
                        if (playerDistance <= 63) {
                            timer = 5;
                        } else {
                            timer = 10;
                        }
                        setState(1);
                        break;
                    }
                    if (--timer <= 0 && groundAhead) {
                        setState(2);
                    }
                }
                break;
            case 1:
                speedX = 0;
                if (--timer <= 0) {
                    if (!inAttackRange) {
                        if (playerNoticed && groundAhead) {
                            setState(2);
                        }
                        break;
                    }
                    if (playerDistance <= 63) {
                        setState(30);
                        break;
                    }
                    // While the partner is controlled no throw is started, and the method returns
                    // before animate for this tick.
                    if (partnerControlled) {
                        return;
                    }
                    // Whether a throw is high or low is chosen at random for each throw. The flags
                    // and frame of the previous throw are reset first.
                    projectileHigh = World.random(0, 2) == 0;
                    projectileReturning = false;
                    projectileHit = false;
                    projectileFrame = 0;
                    // The shift binds weaker than the addition, so this is (x ± 48) << 8: the
                    // offset is added in pixels and the sum is then turned into fixed point.
                    projectileX = x + (flipped ? 48 : -48) << 8;
                    projectileY = y - (projectileHigh ? 24 : 24) << 8;
                    projectileTargetX = World.player.x + (flipped ? -25 : 25) << 8;
                    // The high throw aims 50 px above the player's y and the low throw 15 px below
                    // it, both in fixed point.
                    projectileTargetY = projectileHigh ? World.player.y - 50 << 8 : World.player.y + 15 << 8;
                    projectileSpeedX = flipped ? 1792 : -1792;
                    // Slope of the throw, kept in fixed point. For example, with speedX -1792 (7
                    // px per tick), a horizontal gap of -100 px (-25600) and a vertical gap of +40
                    // px (10240), speedY is -1792 * 10240 / -25600 = 716, just under 3 px per
                    // tick.
                    projectileSpeedY = projectileSpeedX * (projectileTargetY - projectileY) / (projectileTargetX - projectileX);
                    // State 22 is the high throw and 23 is the low one.
                    setState(22 + (projectileHigh ? 0 : 1));
                }
                break;
            case 2:
                speedX = !flipped ? -853 : 853;
                if (playerNoticed) {
                    if (inAttackRange) {
                        timer = 5;
                        setState(1);
                    }
                } else {
                    setState(0);
                }
                if (!groundAhead) {
                    setState(0);
                }
                break;
            case 5:
            case 6:
                speedX = 0;
                if (isAnimationDone()) {
                    timer = 10;
                    setState(1);
                }
                break;
            case 7:
                speedX = 0;
                World.player.speedX = speedX / 2;
                if (isAnimationDone()) {
                    facePlayer();
                    flipped = !flipped;
                    speedX = 0;
                    if (health > 0) {
                        if (evadeTimer > 0) {
                            setState(26);
                            break;
                        }
                        setState(0);
                        break;
                    }
                    setState(11);
                }
                break;
            case 8:
                if (effect != null && state == 8) {
                    effect = null;
                    mode = 0;
                }
                playerNoticed = true;
                speedX = 0;
                speedY = 0;
                if (isAnimationDone()) {
                    setState(9);
                }
                break;
            case 9:
                speedX = 0;
                speedY = 0;
                if (isAnimationDone()) {
                    setState(10);
                }
                break;
            case 10:
                // Only the animation delay changes here, to twice the normal delay in state 10 and
                // six times in state 13.
                delay *= 2;
                break;
            case 11:
                if (isAnimationDone()) {
                    if (health > 0) {
                        setState(0);
                        break;
                    }
                    setState(12);
                }
                break;
            case 12:
                speedX = 0;
                speedY = 0;
                if (isAnimationDone()) {
                    World.setBossDisplay(0);
                    updateBounds();
                    // The sprite gives up the active boss slot only if it holds it.
                    if (activeBoss == this) {
                        activeBoss = null;
                    }
                    setState(18);
                }
                break;
            case 13:
                delay *= 6;
                break;
            case 14:
                // The hit lands once, on the first tick of frame 5.
                if (this.frame == 5 && frameTick == 0) {
                    World.player.receiveHit(42, 4, 0, this);
                }
                if (isAnimationDone()) {
                    setState(0);
                }
                break;
            case 18:
                mode = 0;
                health = 0;
                World.remove(this);
                break;
            case 19:
                if (isAnimationDone()) {
                    setState(0);
                }
                break;
            case 20:
                if (isApproachable(World.player.state) && playerDistance < 214) {
                    if (playerDistance < 100) {
                        speedX = 0;
                        if (isAnimationDone()) {
                            setState(19);
                        }
                        break;
                    }
                    speedX = !flipped ? -1706 : 1706;
                    break;
                }
                speedX = 0;
                break;
            case 21:
                if (isAnimationDone()) {
                    setState(30);
                }
                break;
            case 22:
            case 23:
                // The projectile is released on animation frame 2. States 27 and 28 then wait
                // until it has come back.
                if (this.frame == 2) {
                    projectileActive = true;
                    break;
                }
                if (isAnimationDone()) {
                    if (projectileHigh) {
                        setState(27);
                        break;
                    }
                    setState(28);
                }
                break;
            case 24:
                speedX = 0;
                if (isAnimationDone()) {
                    timer = 5;
                    setState(1);
                    break;
                }
                // Equal left and right edges mean the current frame has no attack box.
                if (attackBounds[0] != attackBounds[2] && overlaps(World.player.bounds, attackBounds)) {
                    if (partnerControlled) {
                        World.player.flipped = World.player.x >= x;
                        World.player.setState(58);
                    }
                    // The hit applied depends on the player's state: 20 when jumping, 34 when in
                    // state 58 and facing this sprite, and 4 otherwise.
                    if (isJumpState(World.player.state)) {
                        World.player.receiveHit(20, 0, 0, this);
                    } else if (World.player.state == 58 && isFacedByPlayer()) {
                        World.player.receiveHit(34, 0, 0, this);
                    } else {
                        World.player.receiveHit(4, 0, 0, this);
                    }
                }
                if (partnerControlled && attackBounds[0] != attackBounds[2] && overlaps(World.partner.bounds, attackBounds)) {
                    World.partner.receiveHit(4, 0, 0, this);
                }
                break;
            case 25:
                speedX = 0;
                speedY = 0;
                // mode rises only when it equals chargeLimit. Once it is above the limit, this
                // step no longer changes it.
                if (--timer <= 0 && mode == chargeLimit) {
                    mode++;
                }
                if (isAnimationDone()) {
                    if (previousState == 30) {
                        setState(30);
                        break;
                    }
                    setState(0);
                }
                break;
            case 26:
                if (evadeTimer <= 0) {
                    setState(0);
                }
                break;
            case 27:
            case 28:
                if (!projectileActive) {
                    setState(0);
                }
                break;
            case 30:
                if (isAnimationDone()) {
                    mode = 0;
                    resetAttack();
                    setState(24);
                }
                break;
            case 31:
            case 32:
                if (isAnimationDone()) {
                    health = 0;
                    setState(18);
                }
                break;
            default:
                break;
        }
        if (link == 1 && state < 0) {
            state += 0;
        }
        // Once charged, a marker sits midway between the sprite and the player. State 14 is used
        // when the player is more than keepDistanceX to the right and 17 when the player is that
        // far to the left. A marker of the other kind is replaced rather than moved.
        if (mode >= chargeLimit) {
            if (World.player.x - x > keepDistanceX) {
                if (effect != null) {
                    if (effect.state != 14) {
                        effect = null;
                        showMarker(14, (World.player.x + x) / 2, bounds[3] - 3);
                    } else {
                        effect.x = (World.player.x + x) / 2;
                    }
                } else {
                    showMarker(14, (World.player.x + x) / 2, bounds[3] - 3);
                }
            } else if (x - World.player.x > keepDistanceX) {
                if (effect != null) {
                    if (effect.state != 17) {
                        effect = null;
                        showMarker(17, (World.player.x + x) / 2, bounds[3] - 3);
                    } else {
                        effect.x = (World.player.x + x) / 2;
                    }
                } else {
                    showMarker(17, (World.player.x + x) / 2, bounds[3] - 3);
                }
            }
        }
        animate(delay);
    }

    final void updateThrowerStunned() {
        int delay = frameDelays[World.difficulty];
        updateSenses();
        switch (state) {
            case 0:
                speedX = 0;
                break;
            case 7:
                speedX = 0;
                if (isAnimationDone()) {
                    facePlayer();
                    flipped = !flipped;
                    speedX = 0;
                    setState(0);
                    if (health <= 0) {
                        pendingState = 11;
                    }
                }
                break;
            default:
                speedX = 0;
                setState(0);
                break;
        }
        if (link == 1 && state < 0) {
            state += 0;
        }
        if (effect != null) {
            effect.x = x;
        }
        animate(delay);
    }

    private void updateProjectile() {
        projectileFrame++;
        if (projectileFrame >= animation.frameCount(29)) {
            projectileFrame = 0;
        }
        if (projectileReturning) {
            projectileX -= projectileSpeedX;
            projectileY -= projectileSpeedY;
        } else {
            projectileX += projectileSpeedX;
            projectileY += projectileSpeedY;
            // The outward leg ends when x reaches or passes the target in the direction of travel.
            // The return leg then subtracts the same speeds, so the projectile retraces its own
            // path.
            if (flipped && projectileX >= projectileTargetX || !flipped && projectileX <= projectileTargetX) {
                projectileReturning = true;
            }
        }
        // A throw can hit only once, on the way out or on the way back, because projectileHit
        // stays set until the next throw resets it.
        if (!projectileHit) {
            int[] box = new int[4];
            animation.getBox(box, 29, projectileFrame, 1, flags, 0, 0);
            // The hit box comes back relative to the projectile, so it is moved by the pixel
            // position (fixed point >> 8).
            box[0] += projectileX >> 8;
            box[1] += projectileY >> 8;
            box[2] += projectileX >> 8;
            box[3] += projectileY >> 8;
            // A high throw does no harm while the player is in state 58 and facing this sprite. A
            // low throw always hits on overlap.
            if (overlaps(World.player.bounds, box) && (!projectileHigh || World.player.state != 58 || !isFacedByPlayer())) {
                World.player.receiveHit(4, 0, 0, this);
                projectileHit = true;
            }
        }
    }

    final void updateBrute() {
        updateSenses();
        if (pendingState != -1) {
            setState(pendingState);
            pendingState = -1;
        }
        switch (state) {
            case 0:
                speedX = 0;
                if (playerNoticed) {
                    if (activeBoss == null) {
                        activeBoss = this;
                    }
                    if (--timer <= 0) {
                        // The next attack depends on the previous one. After attack 2, attack 1
                        // always follows.
                        mode = chooseAttack();
                        stats[4] = 0;
                        switch (mode) {
                            case 0:
                                setState(2);
                                break;
                            case 1:
                                setState(17);
                                // Three spawns are placed at the player's x -16, 0 and +16, each
                                // with small random jitter, and each is linked back to this brute
                                // by id.
                                for (int i = 0; i < 3; i++) {
                                    spawn(19, 17, 5, 102);
                                    lastSpawned.flags |= 0x10;
                                    lastSpawned.x = World.player.x + (i - 1) * 16 + World.random(-1, 1);
                                    lastSpawned.y = y + 4;
                                    lastSpawned.linkedId = id;
                                    World.add(lastSpawned);
                                    lastSpawned = null;
                                }
                                break;
                            case 2:
                                param = 100;
                                timer = 11;
                                setState(19);
                                World.player.grab();
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            case 2:
                speedX = 0;
                // Timer -8 lets the state move on before its animation ends.
                if (!isAnimationDone() && timer != -8) {
                    break;
                }
                timer = 0;
                if (!inAttackRange) {
                    if (playerNoticed && groundAhead) {
                        setState(4);
                    }
                    break;
                }
                timer = 0;
                setState(3);
                break;
            case 3:
                speedX = 0;
                if (isAnimationDone()) {
                    if (timer > 0) {
                        setState(11);
                        break;
                    }
                    setState(8);
                    break;
                }
                // A player in state 58 and facing this sprite only takes the blocked hit.
                // Otherwise timer is set to 1, which sends state 3 to 11 instead of 8 when it
                // ends.
                if (attackBounds[0] != attackBounds[2] && overlaps(World.player.bounds, attackBounds)) {
                    if (World.player.state == 58 && isFacedByPlayer()) {
                        World.player.receiveHit(34, 0, 0, this);
                        break;
                    }
                    if (World.player.state == 77) {
                        timer = 1;
                        World.player.receiveHit(42, 4, 0, this);
                        break;
                    }
                    timer = 1;
                    stats[5]++;
                    World.player.receiveHit(4, 0, 0, this);
                }
                break;
            case 4:
                speedX = !flipped ? -2218 : 2218;
                if (playerNoticed) {
                    if (inAttackRange) {
                        speedX = 0;
                        setState(3);
                    }
                } else {
                    setState(0);
                }
                if (!groundAhead) {
                    setState(0);
                }
                break;
            case 5:
                {
                    effect = null;
                    speedX = 0;
                    World.player.speedX = 0;
                    if (isAnimationDone()) {
                        facePlayer();
                        flipped = !flipped;
                        speedX = 0;
                        if (health > 0) {
                            // Each recovery counts the timer down. When it runs out, state 11
                            // repositions the brute instead of the state 10 pause.
                            if (--timer <= 0) {
                                setState(11);
                                break;
                            }
                            setState(10);
                            break;
                        }
                        setState(6);
                    }
                    break;
                }
            case 6:
                speedX = 0;
                speedY = 0;
                if (isAnimationDone()) {
                    if (activeBoss == this) {
                        activeBoss = null;
                    }
                    setState(7);
                }
                break;
            case 7:
                World.remove(this);
                break;
            case 8:
                speedX = 0;
                if (isAnimationDone()) {
                    timer = 25;
                    setState(9);
                    effect = null;
                    if (link == 0) {
                        showMarker(32, x, bounds[1] - 16);
                    }
                }
                break;
            case 9:
            case 10:
                speedX = 0;
                if (--timer <= 0) {
                    setState(11);
                }
                break;
            case 11:
                effect = null;
                speedX = 0;
                if (isAnimationDone()) {
                    setState(16);
                    int found = 0;
                    int tries = 0;
                    // pick a spot beside the player inside the allowed range
                    while (found == 0) {
                        // The only candidates are 120 px to either side of the player. A candidate
                        // is taken when it lies strictly inside (rangeMin, rangeMax), or is
                        // clamped to the near edge when it overshoots by less than 24 px.
                        moveTargetX = World.player.x + (World.random(0, 2) == 0 ? 120 : -120);
                        if (moveTargetX > rangeMin && moveTargetX < rangeMax) {
                            found = 1;
                            continue;
                        }
                        if (moveTargetX < rangeMin && moveTargetX > rangeMin - 24) {
                            moveTargetX = rangeMin;
                            found = 1;
                            continue;
                        }
                        if (moveTargetX > rangeMax && moveTargetX < rangeMax + 24) {
                            moveTargetX = rangeMax;
                            found = 1;
                            continue;
                        }
                        // This bounds the loop when neither side can ever qualify. The target then
                        // becomes the range edge farther from the brute's current x. For example,
                        // with a range of 100..300 and x 250, the target is 100.
                        if (tries++ > 5000) {
                            if (x > (rangeMin + rangeMax) / 2) {
                                moveTargetX = rangeMin;
                            } else {
                                moveTargetX = rangeMax;
                            }
                            found = 1;
                        }
                    }
                }
                break;
            case 12:
                speedX = 0;
                if (isAnimationDone()) {
                    setState(0);
                }
                break;
            case 13:
            case 14:
            case 15:
                effect = null;
                break;
            case 16:
                playerNoticed = true;
                // The brute arrives when the remaining gap is no more than one tick's step. At
                // speed 2218 that step is 2218 >> 8 = 8 px, so x is snapped to the target instead
                // of overshooting.
                if (Math.abs(x - moveTargetX) - Math.abs(speedX >> 8) <= 0) {
                    speedX = 0;
                    x = moveTargetX;
                    setState(12);
                    break;
                }
                if (x < moveTargetX) {
                    flipped = false;
                } else {
                    flipped = true;
                }
                speedX = flipped ? -2218 : 2218;
                break;
            case 17:
                if (isAnimationDone()) {
                    setState(18);
                    timer = 30;
                }
                break;
            case 18:
                if (--timer <= 0) {
                    setState(0);
                }
                break;
            case 19:
                speedX = 0;
                if (isAnimationDone()) {
                    timer = 5;
                    setState(0);
                    break;
                }
                // The grab repeats on every tick that the frame has an attack box.
                if (attackBounds[0] != attackBounds[2]) {
                    World.player.grab();
                    World.player.receiveHit(43, 0, 0, this);
                }
                break;
            default:
                break;
        }
        // The marker is shown only for an unlinked brute on attack 0 after at least three landed
        // hits, and only while the player is not in state 58.
        if (playerNoticed && (state == 3 || state == 4 || state == 2)) {
            if (World.player.state != 58 && link == 0 && mode == 0 && stats[5] >= 3) {
                showMarker(0, World.player.x, World.player.y - 56);
                effect.x = World.player.x;
            } else {
                effect = null;
            }
        }
        animate(frameDelays[World.difficulty]);
    }

    final void updateBruteStunned() {
        updateSenses();
        switch (state) {
            case 0:
                speedX = 0;
                break;
            case 5:
                effect = null;
                if (isAnimationDone()) {
                    facePlayer();
                    flipped = !flipped;
                    speedX = 0;
                    if (health <= 0) {
                        setState(6);
                        break;
                    }
                    setState(10);
                }
                break;
            default:
                setState(0);
                break;
        }
        animate(frameDelays[World.difficulty]);
    }

    final int chooseAttack() {
        switch (mode) {
            case 0:
                if (World.random(0, 10) > 3) {
                    return 1;
                }
                return 0;
            case 1:
                if (World.random(0, 10) > 1) {
                    return 0;
                }
                return 2;
            case 2:
                return 1;
            default:
                return 1;
        }
    }

    final int updateIntro() {
        switch (introPhase) {
            case 0:
                if (introStep >= 3 && isAnimationDone()) {
                    return 1;
                }
                if (introStep < 3) {
                    // The intro returns 2 as soon as the current actor's x falls below 44. It
                    // returns 1 once all three events are done and the state 78 animation has
                    // finished.
                    if (introActors[introStep].x < 44) {
                        return 2;
                    }
                    if (World.isEventDone(introEvents[introStep])) {
                        introStep++;
                        if (introStep >= 3) {
                            setState(78);
                        }
                    }
                }
                break;
            default:
                break;
        }
        return 0;
    }
}
