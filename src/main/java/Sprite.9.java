public final class Sprite {
   public int pendingState=-1, state=-1, group, frameTicks;
   public boolean facingLeft, atEdge;
   public int kind;
   public int active;
   public int behavior, subtype, health, counter, attackTimer, mode;
   public int[] bounds, attackBounds;
   boolean dirty = false;
   private int linkedId;
   public Sprite holder;
   public int[] cornerTiles;
   public static Sprite focusActor;
   public static boolean active3;
   public static boolean cameraLocked;
   public static int levelWidth, levelHeight, coinCount, bottomLimit;
   static int cooldownA, cooldownB;
   boolean canJump;
   public int velX, velY, accX, speedScale, posX, posY;
   public Sprite child, partner;
   public int timer, recoverTimer, countdown, minX, maxX, groundY;

   /**
    * Rectangles are int[4] as {left, top, right, bottom} with inclusive edges, so touching edges
    * count as overlapping. A short or null array ends in the catch and reads as no overlap.
    */
   static final boolean rectsOverlap(int[] v1, int[] v2) {
        try {
            if(v1[0] > v2[2]) {
                return false;
            }
            if(v1[2] < v2[0]) {
                return false;
            }
            if(v1[1] > v2[3]) {
                return false;
            }
            if(v1[3] < v2[1]) {
                return false;
            }

            // an empty (zero-size) rectangle never overlaps
            if(v1[0] == v1[2] &&
                    v1[1] == v1[3])
            {
                return false;
            }
            if(v2[0] == v2[2] &&
                    v2[1] == v2[3])
            {
                return false;
            }
            return true;
        }
        catch (Exception ex) {}
        return false;
    }
   /**
    * The edges count as inside, so a point on any border is in the rectangle. Unlike rectsOverlap,
    * a null or short array is not caught here.
    */
   static final boolean pointInRect(int x, int y, int[] bounds) {
        if(x < bounds[0]) {
            return false;
        }
        if(x > bounds[2]) {
            return false;
        }
        if(y < bounds[1]) {
            return false;
        }
        if(y > bounds[3]) {
            return false;
        }
        return true;
    }
   private void updateBehavior3() {
        switch(kind) {
            case 48:
                switch(state) {
                    case 1:
                    case 2:
                    case 3:
                        snapCameraSide(Sprite.inHero);
                        if(checkFrameEnd()) {
                            if(state == 2) {
                                setState(0);
                            } else if(state == 1)
                                setState(3);
                        }
                        break;
                }
                break;
            case 19:
                switch(state) {
                    case 0:
                        break;

                    case 1:
                        Sprite _sprite;
                        // linkedId -1 means there is no chained partner. A partner still in state
                        // 0 is started as well, so the chain spreads one link per frame.
                        if(linkedId != -1) {
                            _sprite = Game.findSprite(linkedId);
                            if(_sprite != null && _sprite.kind == 19 && _sprite.state == 0)
                            {
                                _sprite.flags |= 0x10;
                                _sprite.setState(1);
                            }
                        }
                        if(--counter < 0)
                            setState(2);
                        break;

                    case 2:
                        if(rectsOverlap(Game.assassin.bounds, bounds))
                            if(mode == 0)
                                Game.assassin.handleInteraction(42, 93, 0, this);
                            else
                                if(counter <= 0)
                                {
                                    counter = 1;
                                    Game.assassin.handleInteraction(4, 0, 0, this);
                                }
                        if(checkFrameEnd())
                        {
                            flags &= 0xffffffef;
                            setState(3);
                        }
                        break;

                    case 3:
                    case 4:
                        if(mode != 0)
                            break;
                        snapCameraSide(Sprite.inHero);
                        if(rectsOverlap(Game.assassin.bounds, bounds) && Game.assassin.state != 38)
                        {
                            // The assassin is only stopped when facing into this sprite. Facing
                            // away lets it pass.
                            if(bounds[0] < Game.assassin.bounds[0] && !Game.assassin.facingLeft || bounds[2] > Game.assassin.bounds[2] && Game.assassin.facingLeft)
                                break;
                            Game.assassin.setState(0);
                            Game.assassin.velX = 0;
                            Game.clearKeys();
                        }
                        break;

                    case 5:
                        setState(6);
                        // This waits 25 to 33 frames before moving on, with the spawned child
                        // placed 33 units above.
                        counter = 25 + Game.random(0, 8);
                        spawnChild(3, 3, 44, 302);
                        child.posX = posX;
                        child.posY = posY - 33;
                        break;

                    case 6:
                        if(--counter < 0)
                        {
                            child = null;
                            setState(7);
                        }
                        break;

                    case 7:
                        if((_sprite = Game.findSprite(linkedId)) != null && _sprite.countdown <= 0 && rectsOverlap(Game.assassin.bounds, bounds))
                        {
                            _sprite.countdown = 1;
                            Game.assassin.handleInteraction(4, 0, 0, this);
                        }
                        // By this point state is always 7 inside case 7, so the else branch does
                        // not run from here.
                        if(state == 7)
                        {
                            if(checkFrameEnd())
                            {
                                setState(8);
                                counter = 5;
                            }
                        } else    
                        if(--counter < 0)
                            Game.removeSprite(this);
                        break;

                    case 8:
                        if(--counter < 0)
                            Game.removeSprite(this);
                        break;
                }
                break;
            case 44:
                break;

            case 46:
                break;
        }
    }
   public int flags;

   public boolean dirty2;

   public static int globalTimer, aimX, aimY;

   private int[] cachedBounds;

   public static boolean paused, godMode;

   public static int frameCounter;
   /**
    * This handles the player (or the companion when inHero is set) touching this moving platform.
    * The dirty field marks that the player is riding or clinging to it. It tries, in order:
    * landing on top, grabbing the side, or being pushed out. The returns before the flag is set
    * let a fall that should stomp go through.
    */
   final void resolveContact() {
        Sprite self = Game.assassin;
        if(inHero != false)
        {
            self = Game.companion;
        }
        // While the player is already clinging (states 27 or 29, or 19 for the companion), the
        // player is only carried along if the platform sits on the side the player faces. Bounds
        // are not recomputed on this path.
        if(inHero == false && (self.state == 27 || self.state == 29) || inHero != false && self.state == 19)
        {
            if(dirty != false && (self.facingLeft == false && self.posX < posX || self.facingLeft != false && self.posX > posX))
            {
                self.velX += velX;
                self.velY = velY;
                self.posY = bounds[1] + 1;
            }
            return;
        }
        computeBounds();
        self.computeBounds();
        if(dirty == false)
        {
            boolean onTop = false;
            boolean horizontal = false;
            boolean inside = false;
            int stomp[];
            (stomp = new int[4])[0] = self.bounds[0];
            stomp[1] = self.bounds[3] - 25;
            stomp[2] = self.bounds[2];
            stomp[3] = self.bounds[3];
            if(rectsOverlap(stomp, bounds) && bounds[1] >= stomp[1] && bounds[1] <= stomp[3])
                onTop = true;
            if(!onTop)
            {
                int side[];
                (side = new int[4])[0] = self.bounds[0] - 8;
                side[1] = self.bounds[1] - 20;
                side[2] = self.bounds[2] + 8;
                side[3] = self.bounds[3] - 20;
                if((self.velX != 0 || inHero == false && isSolidKind(self.state) || inHero == true && isSpecialState(self.state)) && rectsOverlap(side, bounds) && bounds[1] >= side[1] && bounds[1] <= side[3] && (self.facingLeft == false && self.posX < bounds[0] || self.facingLeft != false && self.posX > bounds[2]))
                    horizontal = true;
            }
            if(!onTop && !horizontal && rectsOverlap(self.bounds, bounds))
                inside = true;
            if(onTop)
            {
                if(self.canBeStomped() && self.checkHeightDrop() && self.recoverTimer <= 0)
                    return;
                dirty = true;
                self.holder = this;
                // The landing state is only set while moving vertically. The companion lands only
                // when falling or level (velY >= 0).
                if(self.velY != 0)
                    if(inHero)
                    {
                        if(self.velY >= 0)
                            self.setState(11);
                    } else
                    {
                        self.setState(26);
                    }
                self.posY = bounds[1] + 1;
                self.velX += velX;
                self.velY = velY;
            } else
            if(horizontal)
            {
                if(self.canBeStomped() && self.checkHeightDrop() && self.recoverTimer <= 0)
                    return;
                dirty = true;
                self.holder = this;
                if(inHero)
                    self.setState(19);
                else
                    self.setState(27);
                if(self.facingLeft)
                    self.posX = bounds[2];
                else
                    self.posX = bounds[0];
                self.posY = bounds[1];
                self.accX = 0;
                self.speedScale = 0;
                self.velX = velX;
                self.velY = 0;
            } else
            if(inside)
            {
                if(velY <= 0)
                {
                    self.velY = 0;
                    // When the platform is still or rising, the player is pushed below its bottom.
                    // The offset between posY and bounds top is kept, plus 1, so the boxes no
                    // longer overlap. The side cases below only apply when the platform moves
                    // down.
                    self.posY = bounds[3] + (self.posY - self.bounds[1]) + 1;
                } else
                if(self.facingLeft == false && velX > 0)
                {
                    self.posX = bounds[0] - (self.bounds[0] - self.posX) - 1;
                    self.accX = 0;
                    self.velX = 0;
                } else
                if(self.facingLeft != false && velX < 0)
                {
                    self.posX = bounds[2] + (self.posX - self.bounds[0]) + 1;
                    self.accX = 0;
                    self.velX = 0;
                }
            }
            if(dirty)
                return;
        } else
        if(rectsOverlap(self.bounds, bounds) && (!inHero || self.state != 28 || self.velY > 0))
        {
            if(self.holder == null)
            {
                self.holder = this;
                if(self.velY > 0)
                    if(inHero)
                        self.setState(11);
                    else
                        self.setState(26);
            }
            if(!inHero && self.state == 24)
                self.setState(26);
            self.posY = bounds[1] + 1;
            if(!isFrozenState())
                self.velX += velX;
            else
                self.velX = velX;
            self.velY = velY;
        } else
        {
            // Leaving the platform clears holder only if it points here, so a different platform's
            // hold is kept.
            dirty = false;
            if(self.holder == this)
                self.holder = null;
        }
    }

   /**
    * This moves back and forth between minX and maxX: on the x axis in modes 0 and 2, on the y
    * axis in the others, which reuse minX/maxX as limits. groundY is the signed speed. At each end
    * it waits `counter` frames, using attackTimer, then reverses. Modes 2 and 3 only move while
    * the assassin stands inside attackBounds.
    */
   final void updateMovement2() {
        computeBounds();
        if(mode == 2 || mode == 3)
        {
            if(rectsOverlap(Game.assassin.bounds, attackBounds) && Game.assassin.posY >= bounds[1] && Game.assassin.posY <= bounds[3] && Game.assassin.state != 29)
                active = 1;
            else
                active = 0;
        }
        if(active != 0)
        {
            int speed = groundY;
            if(mode == 0 || mode == 2)
            {
                velX = speed;
                // A speed of 0 with attackTimer > 0 finishes a pause that was already running.
                // Once the pause ends the direction flips, so a zero speed stays at zero.
                if(speed < 0 && posX <= minX || speed > 0 && posX >= maxX || speed == 0 && attackTimer > 0)
                    if(attackTimer < counter)
                    {
                        attackTimer++;
                        velX = 0;
                    } else
                    {
                        attackTimer = 0;
                        groundY *= -1;
                        velX = groundY;
                    }
            } else
            {
                velY = speed;
                if(speed < 0 && posY <= minX || speed > 0 && posY >= maxX || speed == 0 && attackTimer > 0)
                    if(attackTimer < counter)
                    {
                        attackTimer++;
                        velY = 0;
                    } else
                    {
                        attackTimer = 0;
                        groundY *= -1;
                        velY = groundY;
                    }
            }
            setState(1);
        } else
        {
            velX = 0;
            velY = 0;
            setState(0);
        }
        // Contact is resolved after the new velocity is set, so a rider gets this frame's motion.
        resolveContact();
    }
   static byte animFrame;

   /**
    * This cycles states 0, 3, 1, 2 and back to 0. attackTimer marks which tile write has been
    * done, so the three collision tiles under the sprite are written once per phase. minX and maxX
    * are the frame counts for the two phases. A negative count keeps the phase from ever
    * advancing.
    */
   final void updateStateTimer() {
        switch(state) {
            case 0:
                if(attackTimer != 1)
                {
                    attackTimer = 1;
                    // It covers the tile column under posX and the one on each side, in 16-unit
                    // tiles.
                    for(int i = posX / 16 - 1; i <= posX / 16 + 1; i++)
                        Game.setCollisionTile(i, posY / 16, 20);
                }
                if(active != 0)
                {
                    counter++;
                    if(minX < 0)
                        counter = minX - 1;
                    if(counter > minX)
                    {
                        counter = 0;
                        setState(3);
                    }
                }
                break;

            case 1:
                if(attackTimer != 2)
                {
                    attackTimer = 2;
                    for(int i = posX / 16 - 1; i <= posX / 16 + 1; i++)
                        Game.setCollisionTile(i, posY / 16, 0);
                    if(isNearCamera() && Game.assassin.state == 27)
                        Game.assassin.startRecoil(0);
                }
                if(active != 0)
                {
                    counter++;
                    if(maxX < 0)
                        counter = maxX - 1;
                    if(counter > maxX)
                    {
                        counter = 0;
                        setState(2);
                    }
                }
                break;

            case 2:
                if(checkFrameEnd())
                {
                    counter = 0;
                    attackTimer = 0;
                    setState(0);
                }
                break;

            case 3:
                if(checkFrameEnd())
                {
                    counter = 0;
                    attackTimer = 0;
                    setState(1);
                }
                break;
        }
    }

   static boolean inCutscene;

  /**
   * This is a kind 25 switch. Using it flips between states 0 and 1 through the animation states 2
   * and 3. When the animation ends, every linked id in cachedBounds (8 slots, -1 means empty) is
   * triggered.
   */
  final void updateTriggers() {
        if(kind != 25)
            return;
        switch(state) {
            case 0:
            case 1:
                if(tryGrab() != false)
                    if(state == 1)
                    {
                        setState(2);
                        if(inHero != false)
                            Game.companion.setState(30);
                        else
                            Game.assassin.setState(86);
                    } else
                    {
                        setState(3);
                        if(inHero != false)
                            Game.companion.setState(31);
                        else
                            Game.assassin.setState(87);
                    }
                break;

            case 2:
            case 3:
                if(checkFrameEnd())
                {
                    if(state == 2)
                        setState(0);
                    else
                        setState(1);
                    // each linked id is either toggled or triggered
                    for(int i = 0; i < 8; i++)
                        if(cachedBounds != null && cachedBounds[i] != -1)
                        {
                            Sprite _sprite;
                            if((_sprite = Game.findSprite(cachedBounds[i])) != null)
                            {
                                switch(_sprite.kind) {
                                    case 19:
                                        switch(_sprite.state) {
                                            case 0:
                                                _sprite.setState(1);
                                                break;

                                            case 5:
                                                _sprite.setState(6);
                                                break;
                                        }
                                        break;
                                    case 48:
                                        switch(_sprite.state) {
                                            case 0:
                                                _sprite.setState(1);
                                                break;

                                            case 3:
                                                _sprite.setState(2);
                                                break;
                                        }
                                        break;
                                    case 37:
                                        Sprite.cameraLocked = false;
                                        Game.cameraMinX = 0;
                                        Game.cameraMaxX = 0;
                                        Game.cameraMinY = 0;
                                        Game.cameraMaxY = 0;
                                        _sprite.counter = -1;
                                        break;

                                    default:
                                        if(_sprite.active == 0)
                                        {
                                            _sprite.active = 1;
                                            break;
                                        }
                                        _sprite.active = 0;
                                        break;
                                }
                            } else
                            if(counter >= 0)
                            {
                                triggerNode(cachedBounds[i], counter);
                                counter = -1;
                            }
                        }
                    active = 1;
                }
                break;
        }
    }

  /**
   * This returns true only on the frame the grab key is pressed while overlapping. active3 records
   * that the prompt can be shown. Switches with active == 1, in state 1, or with flag 0x100 never
   * grab.
   */
  final boolean tryGrab() {
        if(active == 1)
            return false;
        if(state == 1)
            return false;
        Sprite target;
        if(inHero != false)
            target = Game.companion;
        else
            target = Game.assassin;
        if(rectsOverlap(target.bounds, bounds) && (target.atEdge != false || target.holder != null))
        {
            if(target.partner == this || (flags & 0x100) != 0)
            {
            } else
            if(Game.isKeyPressed(65568) != false)
            {
                active3 = false;
                target.setCarrier(this);
                Game.clearKeys();
                if(target.posX > posX)
                {
                    target.facingLeft = true;
                    target.posX = bounds[2];
                } else
                {
                    target.facingLeft = false;
                    target.posX = bounds[0];
                }
                return true;
            } else
            {
                active3 = true;
            }
        } else
        {
            active3 = false;
            // Walking out of range drops the carrier link only if it points to this switch.
            if(target.partner == this)
                target.setCarrier((Sprite)null);
        }
        return false;
    }

   public static boolean inHero;

  /**
   * This spawner emits kind 27 children one per animation cycle, up to `counter` of them.
   * createChild leaves the new sprite in focusActor, and it must be added and focusActor cleared
   * before the next spawn. Game.findSprite(maxX) has to exist and have a linked sprite, or the
   * chained call throws.
   */
  private void updateSpawner() {
        if(active == 1)
            switch(state) {
                case 0:
                    if(attackTimer == -1)
                    {
                        int type = 24;
                        attackTimer = 0;
                        createChild(27, type, 1, 99);
                        focusActor.flags |= 0x10;
                        focusActor.counter = counter;
                        focusActor.attackTimer = attackTimer;
                        focusActor.maxX = maxX;
                        focusActor.posX = facingLeft ? bounds[0] : bounds[2];
                        focusActor.facingLeft = facingLeft;
                        focusActor.active = 1;
                        Game.addSprite(focusActor);
                        focusActor = null;
                        Game.findSprite(Game.findSprite(maxX).linkedId).posX = facingLeft ? bounds[0] : bounds[2];
                    }
                    break;

                case 1:
                    if(checkFrameEnd())
                    {
                        setState(2);
                        computeBounds();
                        attackTimer++;
                        if(attackTimer < counter)
                        {
                            int type = 24;
                            createChild(27, type, 1, 99);
                            focusActor.flags |= 0x10;
                            focusActor.counter = counter;
                            focusActor.attackTimer = attackTimer;
                            focusActor.maxX = maxX;
                            focusActor.posX = facingLeft ? bounds[0] : bounds[2];
                            focusActor.facingLeft = facingLeft;
                            focusActor.active = 1;
                            Game.addSprite(focusActor);
                            focusActor = null;
                        }
                    } else
                    {
                        computeBounds();
                        Game.findSprite(Game.findSprite(maxX).linkedId).posX = facingLeft ? bounds[0] : bounds[2];
                    }
                    break;

                case 2:
                    active = 2;
                    flags &= 0xffffffef;
                    int tCol1 = bounds[0] / 16;
                    int tRow1 = bounds[1] / 16;
                    int tCol2 = bounds[2] / 16;
                    int tRow2 = bounds[3] / 16;
                    // The tile span is widened toward the facing side: one column back when facing
                    // left, two forward otherwise. The top and bottom rows are then marked with
                    // tile 20.
                    if(facingLeft)
                        tCol1--;
                    else
                        tCol2 += 2;
                    for(int col = tCol1; col < tCol2; col++)
                    {
                        Game.setTile(col, tRow1, 20);
                        Game.setTile(col, tRow2, 20);
                    }

                    break;
            } 
    }

    /**
     * A pickup follows its partner 63 units above it, or the player when there is no partner. It
     * removes itself once it has been touched and the overlap ends, unless mode is 2.
     */
    private void updateAttachment() {
        int box[] = computeBounds();
        facingLeft = false;
        if(box == null)
            return;
        if(partner == null && linkedId != -1)
            partner = Game.findSprite(linkedId);
        Sprite player = inHero ? Game.companion : Game.assassin;
        if(partner != null)
            player = partner;
        if(inHero && (Game.companion.state == 28 || Game.companion.state == 2))
            return;
        if(rectsOverlap(player.bounds, box))
        {
            if(partner != null)
            {
                posX = partner.posX;
                posY = partner.posY - 63;
                if(partner == Game.assassin && (Game.assassin.state == 46 || Game.assassin.state == 65 || Game.assassin.state == 66 || Game.assassin.state == 67 || Game.assassin.state == 68 || Game.assassin.state == 69))
                    posX += Game.assassin.facingLeft ? -20 : 20;
                if(partner.child != null)
                    partner.releaseChild();
            }
            counter = 1;
            flags &= -129;
            // Mode 1 copies the computed box into bounds once and switches to mode 0.
            if(mode == 1)
            {
                bounds[0] = box[0];
                bounds[1] = box[1];
                bounds[2] = box[2];
                bounds[3] = box[3];
                mode = 0;
            }
        }
        if(counter == 1 && !rectsOverlap(player.bounds, box) && mode != 2)
        {
            setCarrier((Sprite)null);
            Game.removeSprite(this);
        }
    }

  private void updateAttackHit() {
        switch(state) {
            case 2:
            case 3:
            case 4:
                if(health == 14 && rectsOverlap(Game.assassin.bounds, attackBounds))
                {
                    debugPrintRect("cGame.s_assassin._rect,", Game.assassin.bounds);
                    debugPrintRect("_rectAtt,", attackBounds);
                }
                if((Game.assassin.state == 46 || Game.assassin.state == 65 || Game.assassin.state == 66 || Game.assassin.state == 67 || Game.assassin.state == 68 || Game.assassin.state == 69) && rectsOverlap(Game.assassin.bounds, attackBounds))
                    if(attacking != false)
                    {
                        if(aimX == 0 && aimY == 0)
                        {
                            Game.assassin.setState(18);
                            Game.assassin.velX = facingLeft ? 1365 : -1365;
                        } else
                        {
                            // The velocity toward the aim point is the distance times 256 over 14.
                            // For example, a gap of 70 gives 70*256/14 = 1280.
                            Game.assassin.velX = (aimX - Game.assassin.posX - (facingLeft ? 0 : 0) << 8) / 14;
                            Game.assassin.velY = (aimY - Game.assassin.posY - 0 << 8) / 14;
                            Game.assassin.setState(47);
                        }
                    } else
                    {
                        Game.assassin.velX = 0;
                        Game.assassin.velY = 0;
                        Game.assassin.setState(104);
                        Game.assassin.countdown = 0;
                        Game.assassin.counter = 30;
                    }
                break;
        }
    }

    /**
     * counter selects the camera trigger type. In the offset cases minX is used as the offset
     * base. Types 6 and 7 clamp the camera to the trigger box, with a height of at least 208, and
     * type 7 marks the lock as active so that later frames release it.
     */
    private void updateCameraLock() {
        Sprite player = inHero ? Game.companion : Game.assassin;
        switch(counter) {
            case 0:
                if(rectsOverlap(player.bounds, bounds))
                    Game.cameraOffsetX = posX - minX;
                break;
            case 1:
                if(rectsOverlap(Game.viewRect, bounds) && bounds[0] < Game.viewRect[0] && bounds[2] > Game.viewRect[2])
                {
                    Game.cameraMinX = bounds[0];
                    Game.cameraMaxX = bounds[2];
                    Sprite.cameraLocked = true;
                    Sprite.levelWidth = bounds[0];
                    Sprite.levelHeight = bounds[2];
                }
                break;
            case 3:
                if(rectsOverlap(player.bounds, bounds))
                    Game.cameraOffsetY = posY - minX;
                break;
            case 4:
                if(rectsOverlap(player.bounds, bounds))
                    Game.cameraOffsetX = player.posX - minX;
                break;
            case 5:
                if(rectsOverlap(player.bounds, bounds))
                    Game.cameraOffsetY = player.posY - minX;
                break;
            case 6:
            case 7:
                if(inHero != false)
                {
                    if(rectsOverlap(Game.viewRect, bounds))
                    {
                        counter = 7;
                        Game.cameraMinX = bounds[0];
                        Game.cameraMaxX = bounds[2];
                        Game.cameraMinY = bounds[1];
                        Game.cameraMaxY = bounds[3];
                        // This is the minimum height the camera window can be locked to.
                        if(Game.cameraMaxY - Game.cameraMinY < 208)
                            Game.cameraMaxY = Game.cameraMinY + 208;
                        Sprite.cameraLocked = true;
                        Sprite.levelWidth = bounds[0];
                        Sprite.levelHeight = bounds[2];
                        Sprite.coinCount = bounds[1];
                        Sprite.bottomLimit = bounds[3];
                    }
                } else
                if(counter == 7)
                {
                    flags &= -33;
                    flags &= -129;
                    Sprite.cameraLocked = false;
                    Game.cameraMinX = 0;
                    Game.cameraMaxX = 0;
                    Game.cameraMinY = 0;
                    Game.cameraMaxY = 0;
                    counter = -1;
                }
                break;
        }
    }

    /**
     * A collectible homes in on the assassin and snaps to the centre of its box. After the collect
     * animation it sets bit `mode` in collectedMask, so mode has to stay below 32.
     */
    private void updateTargeting2() {
        switch(state) {
            case 0:
            default:
                break;

            case 1:
                if(checkFrameEnd())
                {
                    // countdown goes down once per animation loop but never below 1.
                    countdown--;
                    if(countdown < 1)
                        countdown = 1;
                    if(rectsOverlap(Game.assassin.bounds, bounds))
                    {
                        velX = 0;
                        velY = 0;
                        posX = (Game.assassin.bounds[0] + Game.assassin.bounds[2]) / 2;
                        posY = (Game.assassin.bounds[1] + Game.assassin.bounds[3]) / 2;
                        timer = 200;
                        setState(3);
                    }
                }
                break;

            case 2:
                if(rectsOverlap(Game.assassin.bounds, bounds))
                {
                    velX = 0;
                    velY = 0;
                    posX = (Game.assassin.bounds[0] + Game.assassin.bounds[2]) / 2;
                    posY = (Game.assassin.bounds[1] + Game.assassin.bounds[3]) / 2;
                    timer = 200;
                    setState(3);
                }
                break;

            case 3:
                if(checkFrameEnd())
                {
                    timer = 3;
                    Game.clearKeys();
                    Game.collectedCount++;
                    Game.collectedMask |= 1 << mode;
                    Game.triggerEvent(17);
                    Game.removeSprite(this);
                    Game.audio.play(0 + Game.soundOffset);
                }
                break;
        }
    }

    /**
     * For most kinds this refills bounds, attackBounds and cornerTiles from the animation in
     * sprite-local space and then shifts them by posX/posY. It returns the same bounds array, not
     * a copy. Kinds 36 and 37, kind 9, and kinds 35 and 34 outside certain states return bounds as
     * they stand, without refreshing.
     */
    public final int[] computeBounds() {
        if(kind == 36 || kind == 35 && state != 20 && state != 21 || kind == 34 && state != 8 && state != 16 || kind == 37 || kind == 9)
            return bounds;
        if(kind == 3)
        {
            // Kind 3 with mode 1 keeps bounds relative to its position and returns a fresh offset
            // copy, so the stored array stays local. Every other kind 3 returns the stored bounds
            // as they are.
            if(mode == 1 && bounds != null)
            {
                int temp[];
                (temp = new int[4])[0] = bounds[0] + posX;
                temp[1] = bounds[1] + posY;
                temp[2] = bounds[2] + posX;
                temp[3] = bounds[3] + posY;
                return temp;
            } else
            {
                return bounds;
            }
        }
        // The three arrays are made together on first use, so attackBounds and cornerTiles are
        // never null once bounds is set through this path.
        dirty2 = false;
        if(bounds == null)
        {
            bounds = new int[4];
            attackBounds = new int[4];
            cornerTiles = new int[4];
        }
        if(animation != null)
        {
            if(phase >= 0)
                animation.getAnimRect(bounds, state, group, 0, flags, 0, 0);
            else
            if(state >= 0)                
                animation.getActionRect(bounds, state, flags);
            else
            if(group >= 0)
                animation.getFrameRect(bounds, group, 0, flags, 0, 0);
            if(phase >= 0)
                animation.getAnimRect(attackBounds, state, group, 1, flags, 0, 0);
            else
                animation.getFrameRect(attackBounds, state, 1, flags, 0, 0);
            // Kind 12 stretches its body downward: the bottom is doubled and a 10-unit strip
            // starts at the doubled bottom. For example, a local bottom of 15 gives a body bottom
            // of 30 and an attack strip from 30 to 40.
            if(kind == 12 && health != -1 && state != 7 && state != 6)
            {
                if(state == 0 || state == 1)
                {
                    attackBounds[0] = bounds[0];
                    attackBounds[1] = bounds[3] * 2;
                    attackBounds[2] = bounds[2];
                    attackBounds[3] = attackBounds[1] + 10;
                    bounds[3] = bounds[3] * 2;
                } else
                {
                    attackBounds[0] = bounds[0];
                    attackBounds[1] = bounds[3] * 2 + 0;
                    attackBounds[2] = bounds[2];
                    attackBounds[3] = attackBounds[1] + 10;
                    bounds[3] = bounds[3] * 2;
                }
                cornerTiles[0] = bounds[0];
                cornerTiles[1] = bounds[1];
                cornerTiles[2] = bounds[2];
                cornerTiles[3] = bounds[3];
            } else
            if(phase >= 0)
            {
                for(int i = 0; i < 4; i++)
                    cornerTiles[i] = bounds[i];

                // An all-zero frame rectangle gets a fallback box of (-20,-60)-(20,10), so the
                // view test in isNearCamera still has a real area to check.
                if(cornerTiles[0] == 0 && cornerTiles[1] == 0 && cornerTiles[2] == 0 && cornerTiles[3] == 0)
                {
                    cornerTiles[0] = -20;
                    cornerTiles[1] = -60;
                    cornerTiles[2] = 20;
                    cornerTiles[3] = 10;
                }
            } else
            {
                for(int i = 0; i < 4; i++)
                    cornerTiles[i] = bounds[i];

                if(cornerTiles[0] == 0 && cornerTiles[1] == 0 && cornerTiles[2] == 0 && cornerTiles[3] == 0)
                {
                    cornerTiles[0] = -20;
                    cornerTiles[1] = -60;
                    cornerTiles[2] = 20;
                    cornerTiles[3] = 10;
                }
            }
        }
        // The offset is applied after the local rectangles are filled in. The animation calls
        // overwrite the arrays each time, so repeated calls do not add posX twice. When the
        // animation is null the offset is added to the previous values again.
        bounds[0] += posX;
        bounds[1] += posY;
        bounds[2] += posX;
        bounds[3] += posY;
        attackBounds[0] += posX;
        attackBounds[1] += posY;
        attackBounds[2] += posX;
        attackBounds[3] += posY;
        cornerTiles[0] += posX;
        cornerTiles[1] += posY;
        cornerTiles[2] += posX;
        cornerTiles[3] += posY;
        return bounds;
    }

   private static boolean attacking;

  static final void debugPrintRect(String label, int[] v1) {
        try
        {
            System.out.println(label + " LEFT: " + v1[0]);
            System.out.println(label + " TOP: " + v1[1]);

            System.out.println(label + " Right: " + v1[2]);
            System.out.println(label + " BOTTOM: " + v1[3]);
        }


        catch (Exception ex) {}
    }

    /**
     * First the sprite is culled by distance in screen-sized steps from the camera centre, at 104
     * and 87 from the camera origin. For example, being 250 across and 100 down gives 2 + 1 = 3,
     * and with layer 1 that is culled. Kind 9 skips this cut-off.
     */
    public final boolean isNearCamera() {
        int distX = posX - (Game.cameraX + 104);
        int distY = posY - (Game.cameraY + 87);
        if(distX < 0)
            distX = -distX;
        if(distY < 0)
            distY = -distY;
        // depthSort is stored as a side effect, so callers can read it after this call.
        depthSort = distX / 104 + distY / 87;
        if(depthSort > layer && kind != 9)
            return false;
        computeBounds();
        if(kind == 3)
        {
            if(bounds == null)
                return true;
            if(inHero && (Game.companion.state == 28 || Game.companion.state == 2))
                return false;
            // This is a side effect of a visibility query: a kind 3 sprite in state 0 removes
            // itself while the companion is in states 32 to 37.
            if(inHero && state == 0 && Game.companion.state >= 32 && Game.companion.state <= 37)
            {
                Game.removeSprite(this);
                return false;
            } else
            {
                return rectsOverlap(inHero ? Game.companion.bounds : Game.assassin.bounds, bounds);
            }
        } else
        {
            return rectsOverlap(Game.viewRect, cornerTiles);
        }
    }

    public int depthSort = 10;

   public int layer = 1;

   int height;

   int animSpeed;

   public static final int frameDelays[];

   public int phase;

   public static final int frameCounts[];

   public Animation animation;

  public static final int attackFrames[];

    int age;

   public static final int hurtFrames[];

}
