/*
 * Runs the per-tick behaviour of several kinds of world objects, plus a fixed-size event log. The
 * object kinds are blocks that GameWorld.companion takes, carries overhead and drops onto the
 * ground or onto other blocks; objects that sink one pixel per tick under a rider and rise back to
 * homeY; points the hero grabs; and objects that react to bait and to GameWorld.focusActor. Each
 * object's state and phase fields select its branch. Static fields such as hunter, bait,
 * grabbedItem, dragonAbove and resetFlag carry state shared across objects and ticks. Positions are
 * pixels on a 12-pixel tile grid. Events are added by recordEvent, advanced by processEvents and
 * drawn by drawEvents, and a touched type 33 event copies every event status into savedStates so
 * that recordEvent with restore set can bring them back.
 */
import javax.microedition.lcdui.Graphics;

public final class GameObject {
    public int objectId;
    public int subType;
    public int flags;
    public int prevState = -1;
    public int state = -1;
    public int frameIndex;
    public int frameTime;
    public int counter;
    /**
     * Left, top, right and bottom in pixels, as read after computeRects; dividing by 12 gives tile
     * columns and rows.
     */
    public int[] bounds;
    public boolean stateChanged;
    public GameObject linked;
    public int velX;
    public int velY;
    public int pushX;
    public int pushY;
    public int x;
    public int y;
    public boolean facingLeft;
    public int kind;
    public int layer;
    public int phase;
    public int cooldown;
    public int timer;
    /**
     * For a dropping block in phase 3 this is the target x set by planTarget. For a sinking object
     * it is the number of ticks to wait at homeY, reloaded each tick it rests there without a
     * rider.
     */
    public int action;
    /**
     * Holds the target y of a dropping block in phase 3, set by planTarget.
     */
    public int idleTicks;
    public int homeY;
    public int cycle;
    public static int frameCounter;
    public GameObject rider;
    /**
     * updateDragonDrop reads this right after spawnObject, adjusts it, adds it to the world and
     * clears it.
     */
    public static GameObject grabbedItem;
    public boolean canAct;
    public static final int[] baseValues;
    public static byte gameMode;
    public static Graphics graphics;
    public static int levelTimer;
    public static boolean levelDone;
    public static int levelScore;
    public static int levelIndex;
    public static boolean isPlayer;
    static boolean ended;
    static int markerX;
    static int markerY;
    static int markerTimer;
    /**
     * The block GameWorld.companion has taken; while it is non-null, isPickedUp refuses every
     * block.
     */
    static GameObject hunter;
    /**
     * A point that a state 0 object in updateDragonDrop consumes once the point lies inside its
     * bounds.
     */
    static GameObject bait;
    public static final int[] FRAMES_E;
    public static int bonusCount;
    static final int[] bonusTable;
    public static boolean dragonAbove;
    /**
     * Read by updateMovement to tell whether the character pr is riding this object.
     */
    boolean attached = false;
    public static byte[] packetBuffer;
    public static int killCount;
    /**
     * The block chosen by findSupport for the current drop, or null when dropping onto tiles.
     */
    GameObject hoverTarget = null;
    static boolean resetFlag;
    // Each recorded event takes 8 shorts: type, status, x, y and unused slots.
    public static short[] eventBuf;
    public static int eventCount;
    /**
     * One status byte per event slot, as of the last type 33 event that was touched.
     */
    public static byte[] savedStates;

    final void updateState() {
        switch (state) {
            case 2:
                // The key press only counts while companion touches this block. Once the block is
                // taken, phase 1 flies it to companion and hunter blocks further pickups.
                if (isPickedUp()) {
                    if (GameWorld.isKeyPressed(327712)) {
                        phase = 1;
                        flags |= 0x10;
                        setState(3);
                        if (GameWorld.companion.x < x) {
                            GameWorld.companion.facingLeft = false;
                        } else {
                            GameWorld.companion.facingLeft = true;
                        }
                        // The flight in phase 1 lasts as many ticks as animation 42, which
                        // companion is switched to below.
                        timer = GameWorld.companion.animation.getLength(42);
                        lockInput(1);
                        GameWorld.companion.setState(42);
                        hunter = this;
                    }
                } else setState(0);
                break;

            case 0:
            case 3:
                {
                    switch (phase) {
                        case 0:
                            if (isPickedUp()) {
                                setState(2);
                            }
                        break;
                        case 1:
                            // Each tick covers 1/timer of the remaining distance, so the tick
                            // where timer is 1 lands exactly on the target. For example, 31 px
                            // with timer 3 moves 10, then 10, then 11.
                            if (timer > 0) {
                                int targetX, targetY;
                                targetX = GameWorld.companion.x;
                                // The carry point is 25 px above companion.
                                targetY = GameWorld.companion.y - 25;
                                x += (targetX - x) / timer;
                                y += (targetY - y) / timer;
                                timer--;
                            } else {
                                phase = 2;
                            }
                        break;
                        case 2:
                            x = GameWorld.companion.x;
                            y = GameWorld.companion.y - 25;
                        break;
                        case 3:
                            // The target is the landing point stored by planTarget in action and
                            // idleTicks.
                            if (x == action && y == idleTicks) {
                                if (hoverTarget == null) {
                                    phase = 0;
                                } else {
                                    // Landing on a support block locks both blocks in phase 5 and
                                    // turns every tile below 12 along this block's bottom row into
                                    // tile 20. planTarget counts 20 as ground.
                                    phase = 5;
                                    hoverTarget.phase = 5;
                                    computeRects();
                                    int left = bounds[0] / 12;
                                    int right = bounds[2] / 12;
                                    int row = bounds[3] / 12;
                                    for (int col = left; col <= right; col++) {
                                        if (GameWorld.tileAtOrZero(col, row) < 12) {
                                            GameWorld.setTileIfInside(col, row, 20);
                                        }
                                    }
                                }
                                setState(0);
                                // -17 clears bit 0x10, which was set when the block was taken.
                                flags = flags & -17;
                            } else if (timer > 0) {
                                x += (action - x) / timer;
                                y += (idleTicks - y) / timer;
                                timer--;
                            } else {
                                x = action;
                                y = idleTicks;
                            }
                        break;
                        case 4:
                            // Phase 4 moves only in x, then the block returns to following
                            // companion in phase 2.
                            if (timer > 0) {
                                int targetX = GameWorld.companion.x;
                                x += (targetX - x) / timer;
                                timer--;
                            } else {
                                phase = 2;
                            }
                        break;
                    }
                }
                break;

            case 1:
                // An unlocked block in state 1 joins the first resting, unlocked block (state 0,
                // phase 0) it overlaps. It uses the same phase 5 lock and tile fill as a phase 3
                // landing, and the break ends the scan after that first match.
                if (phase != 5) {
                    for (int i = 0; i < GameWorld.objectCount; i++) {
                        if (GameWorld.objects[i] == null) continue;
                        if (GameWorld.objects[i].kind == 30 && GameWorld.objects[i].state == 0 && GameWorld.objects[i].phase == 0) {
                            GameWorld.objects[i].computeRects();
                            if (intersects(bounds, GameWorld.objects[i].bounds)) {
                                phase = 5;
                                GameWorld.objects[i].phase = 5;
                                int left = GameWorld.objects[i].bounds[0] / 12;
                                int right = GameWorld.objects[i].bounds[2] / 12;
                                int row = GameWorld.objects[i].bounds[3] / 12;
                                for (int col = left; col <= right; col++) {
                                    if (GameWorld.tileAtOrZero(col, row) < 12) {
                                        GameWorld.setTileIfInside(col, row, 20);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Starts a drop by setting phase 3 and filling action, idleTicks and timer for updateState.
     * With a support block, the target is that block's position. Otherwise the block falls
     * straight down to the first tile row of value 12 or more under any column it spans.
     */
    final void planTarget() {
        phase = 3;
        computeRects();
        hoverTarget = findSupport();
        if (hoverTarget != null) {
            action = hoverTarget.x;
            idleTicks = hoverTarget.y;
        } else {
            action = x;
            int left = bounds[0];
            int right = bounds[2];
            int bottom = bounds[3];
            boolean found = false;
            // scan downwards, at most 120 pixels, for solid ground under the object
            while (!found) {
                // Columns step by 12 from left, and the step that passes right is clamped to
                // right. This way the right edge is always sampled, and the next step ends the
                // loop.
                for (int col = left; col < right + 12; col += 12) {
                    if (col > right) {
                        col = right;
                    }
                    if (GameWorld.tileAtOrZero(col / 12, bottom / 12) >= 12) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    bottom += 12;
                    // The scan gives up more than 120 px below the starting bottom and lands the
                    // block there.
                    if (bottom - bounds[3] > 120) found = true;
                }
            }
            // The target is snapped down to a tile boundary. For example, with bounds[3] at 100
            // and ground first found at bottom 124, idleTicks is 120 and timer below is (120 -
            // 100) / 3 = 6.
            idleTicks = bottom - (bottom % 12);
        }
        timer = (idleTicks - bounds[3]) / 3;
    }

    /**
     * Returns the first block in array order that is in state 1, not locked in phase 5, and
     * overlaps a box 96 px wide and 60 px deep starting at this y. The candidates' bounds are used
     * as last computed and are not refreshed here.
     */
    final GameObject findSupport() {
        int[] area = new int[4];
        area[0] = x - 48;
        area[2] = x + 48;
        area[1] = y + 0;
        area[3] = y + 60;
        for (int i = 0; i < GameWorld.objectCount; i++) {
            if (GameWorld.objects[i] == null) continue;
            if (GameWorld.objects[i].kind == 30 && GameWorld.objects[i].state == 1 && GameWorld.objects[i].phase != 5) {
                if (intersects(area, GameWorld.objects[i].bounds)) {
                    return GameWorld.objects[i];
                }
            }
        }
        return null;
    }

    /**
     * Only one block can report a pickup per tick. The scan keeps the last overlapping candidate
     * in array order, and true is returned only if that candidate is this block. Nothing is picked
     * up unless isPlayer is set, the level has not ended, hunter is null and isFreeState accepts
     * companion's state.
     */
    final boolean isPickedUp() {
        GameObject touched;
        touched = null;
        if (isPlayer && !ended && hunter == null) {
            if (isFreeState(GameWorld.companion.state)) {
                for (int i = 0; i < GameWorld.objectCount; i++) {
                    if (GameWorld.objects[i] == null) continue;
                    if (GameWorld.objects[i].kind == 30 && (GameWorld.objects[i].state == 0 || GameWorld.objects[i].state == 2) && GameWorld.objects[i].phase == 0) {
                        if (intersects(GameWorld.objects[i].bounds, GameWorld.companion.bounds)) {
                            touched = GameWorld.objects[i];
                        }
                    }
                }
            }
        }
        if (touched == this) {
            return true;
        }
        return false;
    }

    final void updateMovement() {
        // pr is the character that rides this object: GameWorld.player, or GameWorld.companion
        // when isPlayer is set.
        GameObject pr = GameWorld.player;
        if (isPlayer) {
            pr = GameWorld.companion;
        }
        if (GameWorld.focusActor != null) {
            // Touching the dragon in state 3 or 4 moves the object to state 5 and frees any rider.
            if (intersects(GameWorld.focusActor.bounds, bounds) && (state == 3 || state == 4)) {
                setState(5);
                resolveCollision();
                if (attached) {
                    pr.resetAnim(0);
                    pr.rider = null;
                }
                return;
            }
        }
        switch (state) {
            case 3:
                resolveCollision();
                // State 3 waits for a rider, then state 4 counts timer down to the same ending as
                // a dragon hit.
                if (attached) setState(4);
            break;

            case 4:
                resolveCollision();
                timer--;
                if (timer <= 0) {
                    setState(5);
                    if (attached) {
                        pr.resetAnim(0);
                        pr.rider = null;
                    }
                }
            break;

            case 6:
            case 7:
                // A hero linked to this object is released as soon as their bounds stop
                // overlapping.
                if (GameWorld.player.linked == this && !intersects(bounds, GameWorld.player.bounds)) {
                    GameWorld.player.attachTo((GameObject) null);
                    return;
                }
                if (GameWorld.isKeyHeldNow(16388) || isGrabState(GameWorld.player.state)) {
                    if (intersects(bounds, GameWorld.player.bounds)) {
                        if (GameWorld.player.linked != this)
                        {
                            // The grab pose is tried before committing to it. The hero's state and
                            // frame are set directly to 93 and 0 so that computeRects yields that
                            // pose's bounds. setState(93) is called only if those bounds still
                            // overlap; otherwise the old state, frame and bounds are put back.
                            int savedState = GameWorld.player.state;
                            int savedFrame = GameWorld.player.frameIndex;
                            GameWorld.player.state = 93;
                            GameWorld.player.frameIndex = 0;
                            GameWorld.player.computeRects();
                            if (intersects(bounds, GameWorld.player.bounds)) {
                                GameWorld.player.setState(93);
                                GameWorld.player.attachTo(this);
                                int h;
                                // h is the object's centre x. The hero is placed 5 px to the side
                                // they stand on and faces the centre.
                                if ((h = (bounds[0] + bounds[2]) / 2) >= GameWorld.player.x) {
                                    GameWorld.player.facingLeft = false;
                                    GameWorld.player.x = h - 5;
                                } else {
                                    GameWorld.player.facingLeft = true;
                                    GameWorld.player.x = h + 5;
                                }
                                GameWorld.player.velX = 0;
                                GameWorld.player.pushX = 0;
                                GameWorld.player.velY = 0;
                                GameWorld.player.pushY = 0;
                            } else {
                                GameWorld.player.state = savedState;
                                GameWorld.player.frameIndex = savedFrame;
                                GameWorld.player.computeRects();
                            }
                        }
                    }
                }

            break;
            case 0:
            case 1:
            case 2:
            case 8:
            case 9:
            case 10:
                // With a rider, the object and pr move down 1 px per tick, except that at homeY
                // the object first waits timer ticks. Without a rider, an object at or below homeY
                // rises 1 px per tick and never passes homeY.
                if (attached) {
                    if (y != homeY || timer <= 0) {
                        y++;
                        pr.y++;
                    } else {
                        timer--;
                    }
                } else if (y >= homeY) {
                    int step = 1;
                    // The step is clamped to the remaining distance, so at homeY it is 0, and that
                    // tick reloads timer from action.
                    if (step > y - homeY) {
                        step = y - homeY;
                    }
                    y -= step;
                    if (step == 0) {
                        timer = action;
                    }
                }
                // States 0 to 2 are the away-from-home forms and 8 to 10 the same forms at homeY.
                // Adding or subtracting 8 switches between them whenever the object reaches or
                // leaves homeY.
                if (y == homeY && state <= 2) {
                    setState(state + 8);
                } else if (y != homeY && state >= 8) {
                    setState(state - 8);
                }
                resolveCollision();
            break;

            case 5:
                // The removal waits for the state 5 animation to finish.
                if (isAnimDone()) GameWorld.removeObject(this);
            break;
        }
    }

    /**
     * Maps phase 0 and 1 onto state 0 and 1, calling setState only when the state differs; any
     * other phase leaves the state as it is.
     */
    private void syncState() {
        switch (phase) {
            case 0:
                if (state != 0) setState(0);
            break;
            case 1:
                if (state != 1) setState(1);
            break;
        }
    }

    private void updateDragonDrop() {
        switch (state) {
            case 0:
                if (GameWorld.focusActor != null) {
                    // The shared dragonAbove flag is set when the dragon is in cycle 1, has a
                    // larger y, and its x plus or minus 10 overlaps this object's horizontal span.
                    // Nothing here clears the flag.
                    if (GameWorld.focusActor.cycle == 1 && GameWorld.focusActor.y > y && GameWorld.focusActor.x - 10 < bounds[2] && GameWorld.focusActor.x + 10 > bounds[0]) {
                        dragonAbove = true;
                    }
                }
                if (bait != null) {
                    if (isInside(bait.x, bait.y, bounds)) {
                        flags |= 0x10;
                        bait = null;
                        setState(1);
                        resetFlag = true;
                    }
                }
            break;

            case 1:
                if (isAnimDone()) {
                    setState(2);
                    // The spawned object starts 33 px lower with velY 768.
                    spawnObject(52, 41, 3, layer);
                    grabbedItem.y += 33;
                    grabbedItem.velY = 768;
                    grabbedItem.flags |= 0x10;
                    GameWorld.addObject(grabbedItem);
                    grabbedItem = null;
                }
            break;

            case 2:
                if (isAnimDone()) setState(0);
            break;

            case 3:
                {
                    // State 3 keeps pushY at 768 each tick until the object hits the dragon.
                    pushY = 768;
                    tickTimer();
                    boolean missed = true;
                    if (canAct && intersects(GameWorld.focusActor.bounds, bounds)) {
                        velY = 0;
                        setState(4);
                        missed = false;
                    }
                    if (canAct && missed) {
                        resetFlag = false;
                        return;
                    }
                    break;
                }

            case 4:
                if (isAnimDone()) {
                    // The dragon loses FRAMES_E[GameWorld.stageIndex] / 3 + 1 cooldown, which is
                    // at least 1; for example, an entry of 9 takes 4. At zero or below, the dragon
                    // goes to state 10 rather than 11.
                    GameWorld.focusActor.cooldown -= FRAMES_E[GameWorld.stageIndex] / 3 + 1;
                    if (GameWorld.focusActor.cooldown <= 0) {
                        GameWorld.focusActor.setState(10);
                    } else {
                        GameWorld.focusActor.setState(11);
                    }
                    GameWorld.player.setState(60);
                    GameWorld.removeObject(this);
                }
            break;
        }
    }

    /**
     * Sets a capacity of 60 events, with 8 shorts each in eventBuf and one status byte each in
     * savedStates. recordEvent and processEvents index these arrays, so this must run first.
     */
    public static final void initEventBuffers() {
        eventBuf = new short[480];
        eventCount = 0;
        savedStates = new byte[60];
    }

    /**
     * Only types 14 and 33 are appended to the next slot, returning true; other types are ignored
     * and return false. With restore set, the status comes from savedStates for that slot index,
     * so events recorded again in the same order regain the statuses they had at the last save.
     * Type 14 also adds to killCount.
     */
    public static final boolean recordEvent(short[] data, boolean restore) {
        short type = data[0];
        boolean recorded = false;
        short eventX = data[2];
        short eventY = data[3];
        int base = eventCount * 8;
        switch(type) {
            case 14:
            case 33:
                eventBuf[base + 0] = type;
                eventBuf[base + 1] = restore ? (short)savedStates[eventCount] : 0;
                eventBuf[base + 2] = eventX;
                eventBuf[base + 3] = eventY;
                ++eventCount;
                if (type == 14) ++killCount;
                recorded = true;
            default:
                return recorded;
        }
    }

    /**
     * A status below 0 marks a finished event, which is skipped. A type 14 event with status 0
     * waits on screen for the active character to touch it, then flies as status 1 until it
     * scores. A type 33 event, once touched, writes packetBuffer and saves objects and event
     * statuses.
     */
    public static final void processEvents() {
        int base;
        int[] area;
        for (int i = 0; i < eventCount; ++i) {
            base = i * 8;
            short status;
            if ((status = eventBuf[base + 1]) >= 0) {
                short type = eventBuf[base + 0];
                short eventX = eventBuf[base + 2];
                short eventY = eventBuf[base + 3];
                switch(type) {
                    case 14:
                        if (isOnScreen(eventX, eventY) || status == 1) {
                            switch(status) {
                                case 0:
                                    (area = new int[4])[0] = eventX + 0;
                                    area[1] = eventY + 8;
                                    area[2] = eventX + 10;
                                    area[3] = eventY + 17;
                                    if (isPlayer && intersects(GameWorld.companion.bounds, area) || !isPlayer && intersects(GameWorld.player.bounds, area)) {
                                        eventBuf[base + 1] = 1;
                                        GameWorld.playSongOnce(20);
                                    }
                                // After status 0 is handled, control falls into default and moves
                                // to the next event.
                                default:
                                    continue;

                                case 1:
                                    int dx;
                                    // The flight target is screen point (88, 28). Each tick moves
                                    // 20 px split by the Manhattan direction; for example, dx 40
                                    // and dy -60 give dist 100 and a step of 8 and -12.
                                    dx = 88 - (eventX - GameWorld.cameraX);
                                    int dy = 28 - (eventY - GameWorld.cameraY);
                                    int dist;
                                    // Once closer than 20, the event adds score 3 and is marked
                                    // finished.
                                    if ((dist = Math.abs(dx) + Math.abs(dy)) < 20) {
                                        GameWorld.addScore(3);
                                        eventBuf[base + 1] = -1;

                                        continue;
                                    }
                                    eventX += dx * 20 / dist;
                                    eventY += dy * 20 / dist;
                                    eventBuf[base + 2] = eventX;
                                    eventBuf[base + 3] = eventY;
                            }
                            continue;
                        }

                        break;
                    case 33:
                        if (isOnScreen(eventX, eventY)) {
                            (area = new int[4])[0] = eventX - 5;
                            area[1] = eventY - 5;
                            area[2] = eventX + 5;
                            area[3] = eventY + 5;
                            // Touching the same point that was saved last writes nothing, so
                            // standing on it saves only once.
                            if (intersects(GameWorld.player.bounds, area) && (GameWorld.savedSlotA != eventX || GameWorld.savedSlotB != eventY)) {
                                GameWorld.savedSlotA = eventX;
                                GameWorld.savedSlotB = eventY;
                                // Packet layout: short 1, x, y, facing flag, levelStats[0],
                                // levelStats[3] and levelStats[2] / 1000 at offsets 0 to 12, then
                                // savedCoins and savedBonus as bytes 14 and 15.
                                GameWorld.writeShortAt(packetBuffer, 0, (short)1);
                                GameWorld.writeShortAt(packetBuffer, 2, eventX);
                                GameWorld.writeShortAt(packetBuffer, 4, eventY);
                                GameWorld.writeShortAt(packetBuffer, 6, (short)(GameWorld.player.facingLeft ? 1 : 0));
                                GameWorld.writeShortAt(packetBuffer, 8, (short)GameWorld.levelStats[0]);
                                GameWorld.writeShortAt(packetBuffer, 10, (short)GameWorld.levelStats[3]);
                                GameWorld.writeShortAt(packetBuffer, 12, (short)(GameWorld.levelStats[2] / 1000));
                                GameWorld.writeByteAt(packetBuffer, 14, (int)((byte)GameWorld.savedCoins));
                                GameWorld.writeByteAt(packetBuffer, 15, (int)((byte)GameWorld.savedBonus));
                                // The event is marked finished before the statuses are copied, so
                                // the saved copy already shows this point as used.
                                eventBuf[base + 1] = -1;

                                for(int n = 0; n < GameWorld.objectCount; ++n) {
                                    if (GameWorld.objects[n] != null && GameWorld.objects[n].saveId != -98) {
                                        GameWorld.saveObject(GameWorld.objects[n], GameWorld.objects[n].saveId);
                                    }
                                }

                                // All 60 slots are copied regardless of eventCount; unused slots
                                // hold the 0 the array started with.
                                for(int n = 0; n < 60; ++n) {
                                    savedStates[n] = (byte)eventBuf[n * 8 + 1];
                                }

                                // Templates whose objectSaveFlags entry is -99 also get -99 in the
                                // first of their 14 objectSaveData entries.
                                for(int n = 0; n < GameWorld.maxObjects; ++n) {
                                    if (GameWorld.objectSaveFlags[n] == -99) {
                                        GameWorld.objectSaveData[n * 14] = -99;
                                    }
                                }
                            }
                            break;
                        }
                }
            }
        }
    }

    /**
     * The visible area is 128 by 160 px from the camera, with both edges counted as inside.
     */
    public static final boolean isOnScreen(int px, int py) {
        if (px < GameWorld.cameraX) {
            return false;
        } else if (px > GameWorld.cameraX + 128) {
            return false;
        } else if (py < GameWorld.cameraY) {
            return false;
        } else {
            return py <= GameWorld.cameraY + 160;
        }
    }

    public static final void drawEvents() {
        GameWorld.cameraX -= 0;
        GameWorld.cameraY -= 0;

        // Draws sprite 12 in screen coordinates for each on-screen type 14 event with status 0 or
        // 1, so flying items are drawn too.
        for (int i = 0; i < eventCount; ++i) {
            int base = i * 8;
            short status;
            if ((status = eventBuf[base + 1]) >= 0) {
                switch(eventBuf[base + 0]) {
                    case 14:
                        if (isOnScreen(eventBuf[base + 2], eventBuf[base + 3])) {
                            GameWorld.sprites[12].draw(graphics, 0, true, eventBuf[base + 2] - GameWorld.cameraX, eventBuf[base + 3] - GameWorld.cameraY, 0, 0, 0);
                        }
                    default:
                        break;
                }
            }
        }

        GameWorld.cameraX += 0;
        GameWorld.cameraY += 0;
    }
}
