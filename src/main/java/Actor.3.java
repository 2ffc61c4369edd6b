/**
 * Runs one moving actor for one tick. For the key-driven case, handleInput turns GameWorld key
 * masks into states and velocities, handing ground movement to startWalk and everything else to
 * updateNeutral. updateChaseAi instead chases GameWorld.player through a numeric state machine, and
 * applyStateEffects does follow-up work for a few states. Instance fields hold one actor's
 * position, velocity, state and collision codes. Many statics are shared by every instance,
 * including the far-tile samples, allowJump/allowAttack, walkTicks, savedY, attacker and the
 * key bits in inputBits, so whichever actor runs last leaves its values for the next reader. Most
 * transitions wait for isAnimDone before advancing.
 */
public final class Actor
{
    public int id;
    public int startX;
    public int startY;
    /**
     * Both states start at -1. updateChaseAi clamps any state at or below 0 to 0 before its switch, so
     * a fresh actor begins there in state 0.
     */
    public int prevState = -1;
    public int state = -1;
    public int frameIndex;
    public int frameTick;
    public int animTimer;
    /**
     * Only bounds[0] and bounds[2] are used as horizontal extremes here (centre and half-width),
     * along with bounds[1] and bounds[3]. They are read right after computeRects, so calls that
     * read them assume computeRects has run this tick.
     */
    public int[] bounds;
    public int[] hitBox;
    public int[] attackBox;
    public Animation anim;
    public Actor linked;

    public int velX;
    public int velY;
    public int pushX;
    public int pushY;

    public int posX;
    public int posY;
    public int layer;

    public boolean facingLeft;

    public int counter;
    public int cycle;
    public static int activeCount;

    public Actor standingOn;
    /**
     * The single other actor that tryLatchOnto, checkThreatClose and isThreatAhead test against.
     * Every instance shares it, and each test starts with a null check.
     */
    public static Actor attacker;

    private int fallTicks;
    private int tileBelow;
    private int collisionCode;
    private int prevCode;
    private int leftHitCode;
    private int rightHitCode;
    private int stepHeightLeft;
    private int stepHeightRight;

    public boolean canAct;

    /**
     * Eight static tile samples read on the side being faced: A, C, E and G on the left, B, D, F
     * and H on the right. updateChaseAi reads them right after its updatePosition call, and a value of
     * 12 or more counts as solid in its tests.
     */
    private static int farTileA;
    private static int farTileB;
    private static int farTileC;
    private static int farTileD;
    private static int farTileE;
    private static int farTileF;
    private static int farTileG;
    private static int farTileH;
    /**
     * Written by applyStateEffects before snapping to a floor and by updateChaseAi state 13 from the
     * player's Y. It is shared by all instances.
     */
    private static int savedY;
    /**
     * Shared walk counter. startWalk resets it only when entering state 1 from another state, and
     * handleInput drops a walking actor back to state 0 once it reaches 8.
     */
    private static int walkTicks;
    /**
     * Reset to true at the top of every handleInput call and cleared again whenever the actor has
     * no support. checkThreatClose reads allowAttack, so it sees whatever the most recent
     * handleInput left.
     */
    private static boolean allowJump;
    private static boolean allowAttack;
    private static boolean carried;

    public static int startTimer;

    /**
     * Recomputed from false on every tryLatchOnto or checkThreatClose call, so each flag only
     * reflects the latest call by any actor.
     */
    static boolean hasTarget;
    static boolean hasNearbyThreat;

    /**
     * Used as a bit set of key masks rather than a number. collectInput ORs bits in, isInputHeld
     * tests them, and the bits accumulate until clearInput zeroes the whole set.
     */
    public static int inputBits;

    static int effectCounter;

    public static boolean isPlayer;

    static boolean ended;

    static int dropX;
    static int dropY;
    static int sceneTimer;
    static int spawnTimer;
    static int spawnCount;
    static Actor focusActor;

    public static int difficulty2;

    /**
     * State-specific follow-ups. Turning states 26 and 60 wait for isAnimDone, state 90 freezes
     * the actor, and states 73 and 24 handle dropping onto a floor.
     */
    private void applyStateEffects()
    {
        switch (state)
        {
        case 26:
            if (isAnimDone())
            {
                setState(0);
                GameWorld.announceTicks = 27;
                isPlayer = false;
                GameWorld.sceneChanged = true;
            }
            break;

        case 60: // turn around
            if (isAnimDone())
            {
                // The 35-unit step uses the facing from before the flip on the next line. Swapping
                // the two would move the actor backwards.
                posX += facingLeft ? -35 : 35;
                setState(0);
                facingLeft = !facingLeft;
                return;
            }
            break;

        case 90:
            velY = 0;
            velX = 0;
            return;

        case 73:
            // The drop to state 24 only happens once the companion has left state 28. The 32-unit
            // shift is applied before state 24's floor test runs on the next tick.
            if (GameWorld.companion.state != 28)
            {
                posY += 32;
                setState(24);
                return;
            }
            break;

        case 24:
            updatePosition(true);
            // The first clause already requires collisionCode >= 12, so the test passes exactly
            // when collisionCode or prevCode is at least 12. Otherwise pushY stays at 768 and the
            // actor keeps falling.
            if ((collisionCode >= 12 && tileBelow >= 12 && tileBelow != 23) || collisionCode >= 12 || prevCode >= 12)
            {
                savedY = posY;
                snapToFloor(false);
            }
            else
            {
                pushY = 768;
            }
            return;

        default:
            break;
        }
    }

    /**
     * Returns false only when the actor is unsupported (neither canAct nor standingOn). In that
     * case the result comes from updateNeutral or startWalk, which have already called startFall;
     * the one exception is the state-11 branch without key 16388, which returns false directly.
     * Every other path returns true.
     */
    private boolean handleInput()
    {
        // counter is zeroed and the rectangles are recomputed before any branch, so startWalk and
        // updateNeutral read fresh bounds.
        counter = 0;

        computeRects();

        allowJump = true;
        allowAttack = true;

        // In state 11, pressing toward the current facing starts state 12 with a level-dependent
        // speed: 768 before levelIndex 4, 1280 from levelIndex 4 on. Pressing the other way only
        // turns the actor. Jumping is disabled here.
        if (state == 11)
        {
            allowJump = false;

            if (GameWorld.isKeyHeldNow(4112)) // Left
            {
                if (facingLeft)
                {
                    setState(12);
                    if (isLeadingSideBlocked() || canClimbWall())
                    {
                        velX = 0;
                    }
                    else
                    {
                        // If the side is blocked or canClimbWall holds, the actor enters state 12
                        // but with velX 0, so it animates without moving.
                        velX = (GameWorld.levelIndex < 4) ? -768 : -1280;
                    }
                }
                else
                {
                    facingLeft = true;
                }
            }
            else if (GameWorld.isKeyHeldNow(8256)) // Right
            {
                if (!facingLeft)
                {
                    setState(12);
                    if (isLeadingSideBlocked() || canClimbWall())
                    {
                        velX = 0;
                    }
                    else
                    {
                        velX = (GameWorld.levelIndex < 4) ? 768 : 1280;
                    }
                }
                else
                {
                    facingLeft = false;
                }
            }

            // Without key 16388 the state-11 branch ends here. With it, control falls through to
            // the general handling below.
            if (!GameWorld.isKeyHeldNow(16388))
            {
                if (canAct || standingOn != null)
                    return true;

                return false;
            }
        }

        // State 2 holds velX at 0 until its animation ends, then flips facing and walks the new
        // way. This path returns true even if startWalk starts a fall.
        if (state == 2)
        {
            velX = 0;
            if (isAnimDone())
            {
                facingLeft = !facingLeft;
                startWalk();
            }
            return true;
        }

        // Key 33024 while moving horizontally with nothing underfoot switches to state 12. In
        // every other case it falls through to updateNeutral, which turns it into state 10.
        if (GameWorld.isKeyHeldNow(33024))
        {
            if (velX != 0 && standingOn == null)
            {
                setState(12);
                return true;
            }
        }
        else
        {
            // Key 1 is honoured only with support. It zeroes both velocities before entering state
            // 58.
            if (GameWorld.isKeyHeldNow(1) && (canAct || standingOn != null))
            {
                velX = 0;
                velY = 0;
                setState(58);
                return true;
            }

            // Walk right
            if (GameWorld.isKeyHeldNow(8256))
            {
                if (!facingLeft)
                    return startWalk();
                else
                {
                    // Reversing while walking (state 1) stops the actor in state 2, whose handler
                    // above later flips facing. Reversing from any other state flips at once and
                    // continues to updateNeutral.
                    if (state == 1)
                    {
                        velX = 0;
                        setState(2);
                        return true;
                    }
                    facingLeft = false;
                }
            }
            // Walk left
            else if (GameWorld.isKeyHeldNow(4112))
            {
                if (facingLeft)
                    return startWalk();
                else
                {
                    if (state == 1)
                    {
                        velX = 0;
                        setState(2);
                        return true;
                    }
                    facingLeft = true;
                }
            }
            // Idle timeout
            else if (state == 1 && walkTicks >= 8 && !isAnimDone())
            {
                // A walker with no direction key held returns to idle state 0 once walkTicks has
                // reached 8, provided its animation has not finished.
                setState(0);
                velX = 0;
                return true;
            }
        }

        return updateNeutral();
    }

    /**
     * Zeroes both velocities, then picks a standing state. Unsupported actors fall instead and
     * lose jump and attack for this tick.
     */
    private boolean updateNeutral()
    {
        velX = 0;
        velY = 0;

        if (!canAct && standingOn == null)
        {
            startFall(0);
            allowJump = false;
            allowAttack = false;
            return false;
        }

        int aboveFloor;

        // Falling for more than 12 ticks forces state 11 before the state-11 check below, so a
        // long fall lands in that branch on the same call.
        if (fallTicks > 12)
            setState(11);

        if (state == 11)
        {
            // Samples the tile one row above bounds[1], using 12-unit tiles. For example,
            // bounds[1] = 60 gives row 4. A value of 12 or less with key 16388 pressed moves to
            // state 13 and clears the keys through GameWorld.clearInput.
            aboveFloor = GameWorld.tileAtOrZero(posX / 12, bounds[1] / 12 - 1);
            if (aboveFloor <= 12 && GameWorld.isKeyHeldNow(16388))
            {
                setState(13);
                GameWorld.clearInput();
            }
        }
        else if (GameWorld.isKeyHeldNow(33024))
            setState(10);
        else if (isAnimDone())
            setState(0);

        return true;
    }

    /**
     * Sets the walking state and velocity from the collision codes. It returns false only when it
     * starts a fall or when the tile at bounds[1] is 10 or higher, which sends the actor to state
     * 10.
     */
    private boolean startWalk()
    {
        velY = 0;

        if (!canAct && standingOn == null)
        {
            startFall(0);
            allowJump = false;
            allowAttack = false;
            return false;
        }

        if (GameWorld.tileAtOrZero(posX / 12, bounds[1] / 12) >= 10)
        {
            setState(10);
            return false;
        }

        // Standing on codes 19 to 23 while the leading side reports hit code 8 stops the walk in
        // state 0.
        if (collisionCode > 18 && collisionCode <= 23
                && ((facingLeft && leftHitCode == 8) || (!facingLeft && rightHitCode == 8)))
        {
            setState(0);
            velX = 0;
        }
        else if (state != 11 && state != 12)
        {
            // In states 11 and 12 velX keeps the value the caller set. The walk state and speed
            // are chosen only outside them, and walkTicks restarts only when the actor was not
            // already walking.
            if (state != 1)
                walkTicks = 0;

            setState(1);

            // Codes 24 and 25 slow leftward walking to 256 and speed rightward walking to 1536.
            // Codes 26 and 27 do the reverse: 1536 to the left, 256 to the right.
            if (collisionCode == 25 || collisionCode == 24 || collisionCode == 26 || collisionCode == 27)
            {
                if (facingLeft)
                {
                    if (collisionCode == 25 || collisionCode == 24)
                        velX = -256;
                    else
                        velX = -1536;
                }
                else
                {
                    if (collisionCode == 26 || collisionCode == 27)
                        velX = 256;
                    else
                        velX = 1536;
                }
            }
            else
            {
                // Without those codes the speed is 1280, or 512 when the leading side's hit code
                // is between 18 and 23.
                if (facingLeft)
                    velX = (leftHitCode >= 18 && leftHitCode <= 23) ? -512 : -1280;
                else
                    velX = (rightHitCode >= 18 && rightHitCode <= 23) ? 512 : 1280;
            }
        }

        // Vertical speed follows the slope under the actor
        if (collisionCode == 14 || collisionCode == 15 || collisionCode == 24 || collisionCode == 25)
            velY = velX >> 1;
        else if (collisionCode == 17 || collisionCode == 16 || collisionCode == 27 || collisionCode == 26)
            velY = -velX >> 1;
        else if (collisionCode == 12)
            velY = velX;
        else if (collisionCode == 13)
            velY = -velX;
        else if (collisionCode == 28 || collisionCode == 29 || collisionCode == 30)
            velY = velX / 3;
        else if (collisionCode == 33 || collisionCode == 32 || collisionCode == 31)
            velY = -velX / 3;

        // Negative results are clamped, so only downward slope speed survives. For example, velX
        // 1280 on code 16 gives (-1280) >> 1 = -640, which becomes 0, while velX -1280 on the same
        // code gives 640.
        if (velY < 0)
            velY = 0;

        return true;
    }

    /**
     * True when a kind-26 attacker with a positive cooldown, outside states 16, 9 and 6, reports
     * the player ahead within distance 40 and within 6 units vertically. updateDistance runs first
     * so distance is current.
     */
    private static boolean isThreatAhead()
    {
        if (attacker != null
           && attacker.cooldown > 0
           && attacker.isPlayerAhead()
           && attacker.kind == 26
           && attacker.state != 16
           && attacker.state != 9
           && attacker.state != 6)
        {
            attacker.updateDistance();
            if (attacker.distance < 40 && Math.abs(attacker.posY - GameWorld.player.posY) < 6)
                return true;
        }
        return false;
    }

    /**
     * Snaps a descending actor onto the attacker. This happens when the attacker's X lies strictly
     * within 16 of the actor's bounds centre, the actor's bottom edge is below attacker.posY - 28,
     * and the player's state passes isSolidKind but not isSpecialKind.
     */
    private void tryLatchOnto()
    {
        hasTarget = false;

        if (state == 91 || state == 92)
            return;

        if (attacker != null && (attacker.kind == 18 || attacker.kind == 26) && attacker.cooldown > 0)
        {
            computeRects();
            // Example: bounds[0] = 90 and bounds[2] = 110 give cx = 100, so attacker.posX must be
            // between 85 and 115 exclusive.
            int cx = (bounds[0] + bounds[2]) / 2;
            int by = bounds[3];

            attacker.updateDistance();

            if (attacker.posX < cx + 16 && attacker.posX > cx - 16)
            {
                if (by > attacker.posY - 28 && velY > 0)
                {
                    if (isSolidKind(GameWorld.player.state) && !isSpecialKind(GameWorld.player.state))
                    {
                        pushX = 0;
                        velX = 0;
                        posX = attacker.posX;
                        // The actor is placed 20 units above the attacker's Y, and pushX
                        // restarts from 0.
                        posY = attacker.posY - 20;
                        hasTarget = true;
                    }
                }
            }
        }
    }

    /**
     * Sets hasNearbyThreat when a kind-18 or kind-26 attacker within distance 23 reports the
     * player ahead and not behind, key 65568 is held, and the shared allowAttack is still true.
     */
    private void checkThreatClose()
    {
        hasNearbyThreat = false;

        if (state == 91 || state == 92)
            return;

        if (attacker != null && (attacker.kind == 18 || attacker.kind == 26) && attacker.cooldown > 0)
        {
            attacker.updateDistance();
            if (attacker.distance < 23 && attacker.isPlayerAhead() && !attacker.isPlayerBehind())
            {
                if (GameWorld.isKeyPressed(65568) && allowAttack)
                {
                    hasNearbyThreat = true;
                }
            }
        }
    }

    /**
     * True if any bit of mask was gathered into inputBits since the last clearInput.
     */
    public static final boolean isInputHeld(int mask)
    {
        return (inputBits & mask) != 0;
    }

    /**
     * Adds a key mask when it is either held or pressed this tick. Bits are only ever added here,
     * never removed.
     */
    public static final void collectInput()
    {
        if (GameWorld.isKeyPressed(16388) || GameWorld.isKeyHeldNow(16388))
            inputBits |= 16388;

        if (GameWorld.isKeyPressed(8) || GameWorld.isKeyHeldNow(8))
            inputBits |= 8;

        if (GameWorld.isKeyPressed(2) || GameWorld.isKeyHeldNow(2))
            inputBits |= 2;
    }

    public static final void clearInput()
    {
        inputBits = 0;
    }

    /**
     * Only state 13 counts.
     */
    private static boolean isStunState(int s)
    {
        switch(s)
        {
            case 13:
                return true;


            default:
                return false;
        }
    }

    /**
     * Chase logic toward GameWorld.player. It derives four 0/1 flags from the gap, calls
     * updatePosition, then dispatches on state. Most branches return right after changing state,
     * so each call makes at most one transition.
     */
    private void updateChaseAi()
    {
        if (state <= 0)
            state = 0;

        // Each far flag needs a horizontal gap of more than 60 toward that side. sameRow means a
        // vertical gap of at most 6, and nearVertical a gap under 60 that is not the same row. For
        // example, dy = 30 gives sameRow 0 and nearVertical 1.
        int leftFar = posX - GameWorld.player.posX > 60 ? 1 : 0;
        int rightFar = GameWorld.player.posX - posX > 60 ? 1 : 0;
        int sameRow = Math.abs(posY - GameWorld.player.posY) <= 6 ? 1 : 0;
        int nearVertical = ((GameWorld.player.posY - this.posY < 60) && (this.posY - GameWorld.player.posY < 60) && sameRow == 0) ? 1 : 0;

        // Collision code 19, fallTicks exactly 9, or any right-side far tile equal to 2 clears
        // every flag except leftFar. That leaves leftFar combined with sameRow as the only chase
        // trigger, and sameRow is now 0.
        if (collisionCode == 19 || fallTicks == 9 || farTileB == 2 || farTileD == 2 || farTileF == 2 || farTileH == 2)
        {
            sameRow = 0;
            nearVertical = 0;
            rightFar = 0;
        }

        if (effectCounter != state)
            effectCounter = state;

        // updatePosition runs before the far tiles are read and before the switch, so every case
        // sees positions and codes after this tick's move. The true argument is passed only for
        // states up to 17.
        updatePosition(state <= 17);

        // With no tile of 12 or more on the facing side, vertical chasing is dropped.
        if ((facingLeft && (farTileA < 12 && farTileC < 12 && farTileE < 12 && farTileG < 12))
        || (!facingLeft && (farTileB < 12 && farTileD < 12 && farTileF < 12 && farTileH < 12)))
        {
            nearVertical = 0;
        }

        switch (state)
        {
        case 6:
            if (frameIndex >= 3)
                velX = 0;

            // On the last frame of state 6 the actor moves onto the player's position, puts the
            // player into state 50 and enters state 9.
            if (frameIndex >= anim.frameCount(state) - 1)
            {
                velX = 0;
                posX = GameWorld.player.posX;
                posY = GameWorld.player.posY;
                GameWorld.player.setState(50);
                setState(9);
                return;
            }
            break;

        case 7:
            if (isAnimDone())
                return;
            break;

        case 8: // wait for animation to end
            if (isAnimDone())
            {
                setState(18);
                return;
            }
            break;

        case 9:
            if (isAnimDone())
            {
                if (linked != null)
                {
                    posX += (facingLeft ? -45 : 45);
                    posY += 26;
                    // The pixel gap is scaled by 256 and divided by 8. For example, a gap of 40
                    // gives (40 << 8) / 8 = 1280.
                    velX = ((linked.posX - posX) << 8) / 8;
                    velY = 0;
                }
                else
                {
                    posX += (facingLeft ? -45 : 45);
                    posY += 26;
                    velX = facingLeft ? -1024 : 1024;
                    velY = -768;
                }
                setState(13);
                return;
            }
            break;

        case 10:
            velX = 0;
            velY = 0;
            // Ties (equal X) count as facing left. The chase starts only when the horizontal gap
            // exceeds 20.
            facingLeft = GameWorld.player.posX <= posX;

            if (nearVertical != 0 || ((leftFar != 0 || rightFar != 0) && sameRow != 0))
            {
                if (Math.abs(posX - GameWorld.player.posX) > 20)
                {
                    setState(12);
                    velX = facingLeft ? -1280 : 1280;
                    return;
                }
            }
            break;

        case 11:
            velX = 0;
            velY = 0;
            pushY = 0;
            if (isAnimDone())
            {
                setState(10);
                return;
            }
            break;

        case 12:
            facingLeft = GameWorld.player.posX <= posX;
            velX = facingLeft ? -1280 : 1280;
            // Beyond 120 units the speed doubles to 2560.
            if (Math.abs(posX - GameWorld.player.posX) > 120)
                velX *= 2;

            if (!canAct && standingOn == null)
            {
                // Unsupported with solid ground sampled ahead: the actor falls at half speed (1280
                // or 2560 becomes 640 or 1280). Unsupported with nothing solid ahead: it enters
                // state 14 instead.
                if ((facingLeft && (farTileA >= 12 || farTileC >= 12 || farTileE >= 12 || farTileG >= 12))
                || (!facingLeft && (farTileB >= 12 || farTileD >= 12 || farTileF >= 12 || farTileH >= 12)))
                {
                    velX /= 2;
                    startFall(0);
                    return;
                }

                setState(14);
                return;
            }

            if (velX != 0)
            {
                // A leading hit code of 19 or more with step height 1, 2 or 3 maps to states 23, 24 and
                // 25, and step height 4 to state 14. These apply only when not standing on another
                // actor.
                int stepHeight = facingLeft ? this.stepHeightLeft : this.stepHeightRight;

                if ((facingLeft ? leftHitCode : rightHitCode) >= 19)
                {
                    if (stepHeight == 1 && standingOn == null)
                    {
                        velX = 0;
                        velY = 0;
                        setState(23);
                        return;
                    }
                    else if (stepHeight == 2 && standingOn == null)
                    {
                        velX = 0;
                        velY = 0;
                        setState(24);
                        return;
                    }
                    else if (stepHeight == 3 && standingOn == null)
                    {
                        velX = 0;
                        velY = 0;
                        setState(25);
                        return;
                    }
                    else if (stepHeight == 4 && standingOn == null)
                    {
                        setState(14);
                        return;
                    }
                }
            }

            // A gap of over 20 keeps the chase going in state 12. Otherwise the actor stops in
            // state 10. When the chase test fails nearVertical is 0, so the following else-if
            // always stops the actor as well.
            if (nearVertical != 0 || ((leftFar != 0 || rightFar != 0) && sameRow != 0))
            {
                setState(12);

                if (Math.abs(posX - GameWorld.player.posX) > 20)
                    return;

                velX = 0;
                setState(10);
                return;
            }
            else if (nearVertical == 0 || (sameRow != 0 && Math.abs(posX - GameWorld.player.posX) <= 20))
            {
                velX = 0;
                setState(10);
            }
            break;

        case 13:
            if (isAnimDone())
            {
                if (linked != null)
                {
                    posX = linked.posX;
                    posY = linked.posY;
                    velX = 0;
                    setState(7);
                    GameWorld.player.setState(44);
                    savedY = GameWorld.player.posY;
                    GameWorld.player.spawnEffect(32, posX, GameWorld.player.posY - 0);
                    carried = false;
                    // Sends the player toward a point 21 units behind this actor over an implied
                    // 14 steps. For example, facing right with posX 200 and player.posX 150: (200
                    // - 150 - 21) << 8 = 7424, and 7424 / 14 = 530.
                    GameWorld.player.velX = ((posX - GameWorld.player.posX - (facingLeft ? -21 : 21)) << 8) / 14;
                    return;
                }
                startFall(0);
                return;
            }
            break;

        case 14:
            velY = 0;
            velX = 0;
            if (isAnimDone())
            {
                setState(15);
                velX = facingLeft ? -1280 : 1280;
                // The upward launch of -2048 is repeated on frame 1 of state 15 when frameTick is 0.
                velY = -2048;
                return;
            }
            break;

        case 15:
            pushY = 768;
            if (frameIndex == 1)
            {
                if (frameTick == 0 && state != 13)
                {
                    velX = facingLeft ? -1280 : 1280;
                    velY = -2048;
                }
            }
            if (isLeadingSideBlocked())
            {
                if (state == 20 || state == 13)
                    velX = velX > 0 ? 512 : -512;
            }

            // A rise lasting 20 or more ticks is cut into a fall. A descent meeting a floor code
            // of 12 or more snaps to the floor, using the same test as applyStateEffects.
            if (fallTicks >= 20 && velY < 0)
                startFall(0);

            if (velY > 0 && ((collisionCode >= 12 && tileBelow >= 12 && tileBelow != 23) || collisionCode >= 12 || prevCode >= 12))
                snapToFloor(false);

            if (isAnimDone())
            {
                changeState(17, 36);
                updatePosition(true);
                return;
            }
            break;

        case 16:
        case 17:
            // Both codes under 12 means no floor here. pushY keeps pulling down until isOnFloor(0)
            // stops everything, and state 17 settles into 16 when its animation ends. Any floor
            // code snaps instead.
            if ((collisionCode < 12) && (prevCode < 12))
            {
                pushY = 768;
                if (isOnFloor(0))
                {
                    pushY = 0;
                    velY = 0;
                    velX = 0;
                }

                if (state != 16 && isAnimDone())
                {
                    setState(16);
                    return;
                }
                break;
            }
            else
            {
                snapToFloor(false);
                return;
            }

        case 18:
            if (isAnimDone())
                return;
            break;

        case 19:
            if (prevState != 21)
            {
                setState(20);
                return;
            }
            break;

        case 20:
            if (isAnimDone())
            {
                posX += (facingLeft ? -6 : 6);
                // After the 6-unit nudge, long falls (fallTicks over 12) resolve to state 2 and
                // short ones to state 10.
                changeState(fallTicks > 12 ? 2 : 10, 9);
                return;
            }
            break;

        case 23:
        case 24:
        case 25:
            if (isAnimDone())
            {
                // The climb raises the actor by 12, 24 or 36 units for states 23, 24 and 25, a
                // whole multiple of the 12-unit tile rows. On another actor it lands one unit
                // below that actor's top edge instead.
                if (standingOn == null)
                    posY -= ((state - 23) + 1) * 12;
                else
                    posY = standingOn.bounds[1] + 1;

                // Moves half the actor's width forward. For example, bounds 90 to 110 shifts X by
                // 10.
                posX += (!facingLeft ? (bounds[2] - bounds[0]) / 2 : -(bounds[2] - bounds[0]) / 2);
                changeState(10, 9);
                return;
            }
            break;

        case 26:
        case 27:
            velY = 0;
            velX = 0;
            return;

        case 28: // guide toward a follow position beside the player
            if (GameWorld.focusActor != null)
            {
                if (GameWorld.focusActor.cycle == 1 && GameWorld.focusActor.isActive())
                {
                    // An actor outside the window from cameraY to cameraY + 210 is placed 5 units
                    // above cameraY before steering.
                    if (posY < GameWorld.cameraY || posY > GameWorld.cameraY + 160 + 50)
                        posY = GameWorld.cameraY - 5;

                    // The target sits 15 units behind the player's facing and 50 units above. Each
                    // axis moves at a fixed 1365 only while it is more than 10 units off, so the
                    // actor stops inside that dead zone.
                    int targetX = GameWorld.player.posX + (GameWorld.player.facingLeft ? 15 : -15);
                    int targetY = GameWorld.player.posY - 50;

                    velY = 0;
                    velX = 0;
                    if (Math.abs(posX - targetX) > 10)
                        velX = (posX > targetX) ? -1365 : 1365;
                    if (Math.abs(posY - targetY) > 10)
                        velY = (posY > targetY) ? -1365 : 1365;

                    return;
                }
            }
            break;

        default:
            if (isAnimDone())
                setState(10);
            break;
        }
    }
}
