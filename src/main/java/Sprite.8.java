/**
 * Game object with one shared field set; each update method reads the same fields (minX, maxX,
 * limit, counter, progress, auxValue) with a different meaning per behaviour, so check which
 * update method drives a sprite before reusing a field.
 */
public final class Sprite {
  public int typeCode;
  public int subType;
  public int flags;
  public int group = -1;
  public int nextActionId = -1;
  public int state = -1;
  public int phase;
  public int frameTicks;
  public int tickCount;
  public int[] bounds;
  public int[] attackBounds;
  public Sprite child;
  public Sprite partner;
  public int velX;
  public int velY;
  public int accX;
  public int speedScale;
  public int posX;
  public int posY;
  public boolean facingLeft;
  public int objectId;
  public int kind;
  public int timer;
  public int stage;
  public int health;
  public int counter;
  public int minX;
  public int maxX;
  public int auxValue;
  public int limit;
  public int progress;
  public int mode;
  private int linkedId;
  private int lastId;
  public static boolean sharedFlag;
  public static int frameCounter;
  public static Sprite lastSpawned;
  public static Sprite focusActor;
  private int reservedValue;
  public boolean marked;
  private static int anchorY;
  private static boolean canDash;
  private static boolean aimed;
  private static boolean attacking;
  public static int aimX;
  public static int aimY;
  public static boolean globalToggle;
  static byte sequenceIndex;
  public static boolean inHero;
  static int sharedX;
  static int sharedY;
  static int sharedZ;
  boolean hasTarget;
  boolean active2;
  boolean canJump;
  int collectedMask;
  int fireTimer;
  int animSpeed;
  public static final int[] damageTable;
  public static final int[] delays;
  static int stageNumber;
  public static boolean pendingSwitch;
  private static int boostX;
  private static int boostY;
  public static int hitCooldown;
  public static int launchTimer;
  static boolean switchLocked;

  /**
   * Per-frame state machine for the enemy or boss that can carry the player; mode 0 means inactive
   * and exits before any shared state is touched.
   */
  final void updateState() {
    if (this.mode == 0) {
      return;
    }

    if (this.mode == 1 || this.mode == 2 || this.mode == 3) {
      if (isNearCamera()) {
        Game.activeEnemy = this;
      }
    }

    // In mode 1, when near the camera and not in hero mode, the companion is forced into state 28
    // every frame this holds.
    if (this.mode == 1 && !inHero && isNearCamera()) {
      Game.companion.setState(28);
    }

    // While inHero is set the companion is the one attacked and tested for overlap; otherwise the
    // player is.
    Sprite target = inHero ? Game.companion : Game.player;
    animSpeed = inHero ? 66 : 13;
    fireTimer = inHero ? -1 : 43;
    updatePlayerRelation();

    // A queued action is applied before the switch so the new state runs its branch this same
    // frame; the id is cleared so it is applied once.
    if (nextActionId != -1) {
      setState(nextActionId);
      nextActionId = -1;
    }

    switch (state) {

      case 0 -> {
        velX = 0;

        if (active2) {
          if (mode == 1) {
            if (lastSpawned == null) {
              lastSpawned = this;
            }

            if (!hasTarget) {
              if (active2 && canJump) {
                setState(1);
              }
            } else {
              // Below a collected mask of 0x2e (46) the enemy goes to the grab sequence (13)
              // instead of a ranged attack.
              if (!inHero && collectedMask < 0x2e) {
                setState(13);
              } else {
                setState(inHero ? 8 : 3);
              }
            }
          } else if (mode == 2 || mode == 3) {
            setState(1);
          }
        }
      }
      case 1 -> {
        if (mode == 3) {
          velX = !facingLeft ? -1194 : 1194;
        } else {
          velX = !facingLeft ? -853 : 853;
        }

        if (mode == 1) {
          if (active2) {
            if (hasTarget) {
              velX = 0;

              if (!inHero && collectedMask < 0x2e) {
                setState(13);
              } else {
                setState(inHero ? 8 : 3);
              }
            }
          } else {
            setState(0);
          }
        } else if (mode == 2 || mode == 3) {
          // Mode 2/3 act as a pushing wall: an overlapping target is moved to this sprite's left
          // or right edge, keeping the target's own offset from its bounds to its position.
          if (rectsOverlap(bounds, target.bounds)) {
            if (posX >= target.posX) {
              target.posX = bounds[0] + (target.bounds[0] - target.posX);
            } else if (posX <= target.posX) {
              target.posX = bounds[2] + (target.bounds[2] - target.posX);
            }
          }

          // Reaching minX when moving right-to-left, or maxX when moving left, ends the walk and
          // turns the sprite inactive (mode 0).
          if (!facingLeft && posX <= minX || facingLeft && posX >= maxX) {
            velX = 0;
            mode = 0;
            setState(0);
          }
        }
      }
      case 3, 8 -> {
        velX = 0;

        // The projectile spawns once, on the first tick of phase 4; createChild leaves it in
        // focusActor, which must be added and cleared here.
        if (this.phase == 4 && this.frameTicks == 0) {
          createChild(50, 40, 4, this.timer);
          focusActor.posX += facingLeft ? 33 : -33;
          focusActor.posY -= 48;
          // Speeds are in 1/256 pixel units spread over 6 steps, e.g. a 60-pixel gap gives
          // (60<<8)/6 = 2560.
          focusActor.minX = ((target.posX - this.posX) << 0x8) / 0x6;

          if (this.state == 3) {
            focusActor.maxX = 0;
          } else {
            // Shift binds looser than subtraction, so this is (midY - posY) << 8, then divided by
            // 6 on the next line; state 3 fires flat.
            focusActor.maxX = (target.bounds[1] + target.bounds[3]) / 0x2 - this.posY << 0x8;
            focusActor.maxX /= 0x6;
          }

          // This flag is reused on the projectile as "aim upward", not as facing.
          focusActor.facingLeft = target.posY < this.posY;
          focusActor.flags |= 0x10;
          focusActor.mode = -1;
          Game.addSprite(focusActor);
          focusActor = null;
        }

        if (checkFrameEnd()) {
          setState(0);
        }
      }
      case 4 -> {
        // Projectile state: minX and maxX hold the velocities set when it was spawned.
        velX = this.minX;
        velY = this.maxX;

        if (rectsOverlap(bounds, Game.player.attackBounds)) {
          velX = 0;
          velY = 0;
          setState(5);
        } else if (rectsOverlap(bounds, target.bounds)) {
          velX = 0;
          velY = 0;
          setState(5);

          // A hit while in hero mode ends hero mode: control returns to the player (timers
          // 100/101) and the companion is reset to state 28.
          if (inHero) {
            target.handleInteraction(0x2a, 0x17, 0, this);
            Game.transitionTimer = 27;
            inHero = false;
            Game.companion.timer = 100;
            Game.player.timer = 101;
            Game.companion.setState(28);
          } else {
            if (target.state != 58) {
              target.handleInteraction(0x2a, 0x4, 0, this);
            }
          }
        } else {
          // Removed once it leaves the visible area
          if (posX - Game.cameraX > 0xd0 || posX - Game.cameraX < 0 || posY - Game.cameraY > 0xd0 || posY - Game.cameraY < 0) {
            Game.removeSprite(this);
          }
        }
      }
      case 5, 12 -> {
        if (checkFrameEnd()) {
          Game.removeSprite(this);

          // State 12 is the defeat animation; removing the sprite also completes the stage.
          if (this.state == 12) {
            Game.completeStage();
          }
        }
      }
      case 7 -> {
        if (checkFrameEnd()) {
          setState(0);
        }
      }
      case 10 -> {
        if (checkFrameEnd()) {
          Game.transitionTimer = 27;
          inHero = false;
          Game.companion.timer = 100;
          Game.player.timer = 101;
          Game.player.setState(90);
          Game.companion.setState(28);
          setState(12);
        }
      }
      case 11 -> {
        if (checkFrameEnd()) {
          if (mode == 1) {
            setState(0);
            Game.transitionTimer = 27;
            inHero = false;
            switchLocked = false;
            Game.companion.timer = 100;
            Game.player.timer = 101;
            Game.player.setState(90);
            Game.companion.setState(28);
          } else {
            setState(1);
          }
        }
      }
      case 13 -> {
        // The grab animation repeats every 14 phases; from phase 4 of each cycle the player within
        // 0x5d (93) pixels in front is pulled 4 pixels per frame toward the enemy.
        if (this.phase % 0xe == 4) {
          Game.triggerEffect(10, false);
        }

        if (this.phase % 0xe >= 4) {
          if (facingLeft && Game.player.posX > posX && Game.player.posX < posX + 0x5d) {
            Game.player.posX += 4;
          } else if (!facingLeft && Game.player.posX < posX && Game.player.posX > posX - 0x5d) {
            Game.player.posX -= 4;
          }
        }

        if (rectsOverlap(attackBounds, target.bounds) && this.phase == 4 && Game.player.state != 58) {
          target.handleInteraction(4, 4, 0, this);
        }

        if (checkFrameEnd()) {
          setState(15);
          sequenceIndex = 0;
        }
      }
      case 15 -> {
        if (checkFrameEnd()) {
          spawnChild(2, posX, posY - 86);
          setState(16);
          counter = 0;

          // Every third pass through the vulnerable state (auxValue reaching 2) gets a longer
          // window: 140 frames instead of 70, and the count restarts.
          if (this.auxValue < 2) {
            this.limit = 70;
          } else {
            this.auxValue = 0;
            this.limit = 140;
          }
        }
      }
      case 16 -> {
        // A hit counts only when the target's attack box overlaps and the target faces this
        // sprite; it also ends the vulnerable window at once.
        if (rectsOverlap(bounds, target.attackBounds) && facingLeft == !target.facingLeft) {
          this.auxValue++;
          counter = this.limit;
          // damageTable is indexed by difficulty and scaled by 1/100, e.g. an entry of 1500
          // removes 15 health.
          this.health -= damageTable[Game.difficulty] / 0x64;

          if (this.health <= 0) {
            setState(10);
            velX = 0;
            break;
          }
        }

        counter++;

        if (Game.player.state == 105) {
          // Player state 105 shows a prompt child; it is respawned only when absent or when the
          // existing kind-3 child is not in state 5.
          if (child == null || (child.kind == 3 && child.state != 5)) {
            child = null;
            spawnChild(5, posX, posY - 120);
          }

          if (Game.isKeyPressed(0x10020)) {
            // Near 722 or 854 the charge is forced to face back into the arena so it does not
            // leave the area.
            if (!facingLeft && posX <= 722) {
              facingLeft = true;
            }

            if (facingLeft && posX >= 854) {
              facingLeft = false;
            }

            setState(17);
            velX = (facingLeft ? 512 : -512);
            break;
          }
        }

        if (counter >= this.limit) {
          velX = 0;
          setState(0);

          if (Game.player.state == 105) {
            Game.player.setState(60);
          }

          child = null;
        }
      }
      case 17 -> {
        Game.player.posX = posX + (Game.player.facingLeft ? 20 : -20);

        if (child != null) {
          child.posX = posX;
        }

        if (checkFrameEnd()) {
          velX = 0;

          // pendingSwitch is cleared at the end of every mode-1 update, so it must be set during
          // this same frame to start hero mode.
          if (pendingSwitch) {
            Game.transitionTimer = 27;
            inHero = true;
            Game.companion.health = 150;
            anchorY = Game.companion.posY;
            resetShared();
            Game.companion.setState(28);
            Game.companion.timer = 101;
            Game.player.timer = 100;
            setState(18);
            child = null;
            counter = 0;
          } else {
            setState(16);
          }
        }
      }
      case 18 -> {
        counter++;

        // After 300 frames in state 18 the active enemy is sent to state 11, which hands control
        // back when it finishes.
        if (counter > 300) {
          Game.activeEnemy.setState(11);
          Game.player.setState(60);
        }
      }
    }

    if (this.mode == 1) {
      pendingSwitch = false;
    }
  }

  /**
   * Per-frame update for a walking melee enemy, ending with movement scaled by the difficulty
   * delay table.
   */
  final void updateMovement() {
    updatePlayerRelation();

    // Object 340 on level 0 shows a prompt above the player while within 160 by 50 pixels and
    // alive; the prompt is dropped when farther than 0x3f (63) or once dead.
    if (objectId == 340 && Game.level == 0) {
      if (health > 0 && Math.abs(posX - Game.player.posX) < 160 && Math.abs(posY - Game.player.posY) < 50) {
        Game.player.spawnChild(5, (Game.player.bounds[0] + Game.player.bounds[2]) / 0x2, Game.player.posY - 80);
      }

      if (health > 0 && Math.abs(posX - Game.player.posX) > 0x3f && Game.player.child != null) {
        Game.player.releaseChild();
      }

      if (health <= 0) {
        Game.player.releaseChild();
      }

      if (Game.player.child != null && Game.player.child.kind == 3 && Game.player.child.state == 5) {
        Game.player.child.posX = (Game.player.bounds[0] + Game.player.bounds[2]) / 0x2;
        Game.player.child.posY = Game.player.posY - 80;
      }
    }

    switch (state) {
      case 0 -> {
        velX = 0;

        if (active2) {
          if (hasTarget) {
            setState(4);
          } else {
            if (canJump) {
              setState(3);
            }
          }
        }

        if (checkFrameEnd()) {
          setState(0);
        }
      }
      case 1 -> {
        // The charge runs only while the player is in a breakable state facing the same way and
        // the mask is below 0xd0 (208); below 0x64 (100) the enemy winds up instead.
        if (!isBreakableKind(Game.player.state) || collectedMask >= 0xd0 || facingLeft != Game.player.facingLeft) {
          velX = 0;
        } else if (collectedMask < 0x64) {
          velX = 0;

          if (checkFrameEnd()) {
            setState(2);
          }
        } else {
          velX = !facingLeft ? -2560 : 2560;
        }
      }
      case 2 -> {
        if (checkFrameEnd()) {
          setState(3);
        }
      }
      case 3 -> {
        velX = !facingLeft ? -1706 : 1706;

        if (active2) {
          if (hasTarget) {
            setState(4);
          }
        } else {
          setState(0);
        }

        if (!canJump) {
          setState(0);
        }
      }
      case 4 -> {
        velX = 0;

        if (checkFrameEnd()) {
          // Random pause of 5 to 15 frames before the strike.
          this.counter = Game.randomRange(5, 15);
          setState(5);
        }
      }
      case 5 -> {
        velX = 0;
        this.counter--;

        if (this.counter <= 0) {
          setState(6);
        }
      }
      case 6 -> {
        velX = 0;

        if (checkFrameEnd()) {
          this.counter = 10;
          setState(7);
        } else {
          // Equal left and right attack bounds mean an empty hit box for this frame.
          if (attackBounds[0] != attackBounds[2] && rectsOverlap(Game.player.bounds, attackBounds)) {
            if (inHero) {
              Game.player.facingLeft = Game.player.posX >= posX ? true : false;
              Game.player.setState(58);
            }

            // A player in state 58 who is ahead of the enemy gets the guarded interaction (0x22)
            // instead of plain damage.
            if (Game.player.state == 58 && isPlayerAhead()) {
              Game.player.handleInteraction(0x22, 0, 0, this);
            } else {
              Game.player.handleInteraction(4, 0, 0, this);
            }
          }

          if (inHero && attackBounds[0] != attackBounds[2] && rectsOverlap(Game.companion.bounds, attackBounds)) {
            Game.companion.handleInteraction(4, 0, 0, this);
          }
        }
      }
      case 7 -> {
        velX = 0;
        this.counter--;

        if (this.counter <= 0) {
          if (!hasTarget) {
            if (active2 && canJump) {
              setState(3);
            }
          } else {
            setState(4);
          }
        }
      }
      case 8 -> {
        velX = 0;

        if (checkFrameEnd()) {
          updateFacing();
          facingLeft = !facingLeft;
          velX = 0;

          if (health > 0) {
            setState(7);
          } else {
            setState(9);
          }
        }
      }
      case 9 -> {
        velX = 0;
        velY = 0;

        if (checkFrameEnd()) {
          if (lastSpawned == this) {
            lastSpawned = null;
          }

          setState(12);
          // Clears bit 0x10 so the defeated sprite stops being treated as solid or hittable.
          flags &= 0xffffffef;
        }
      }
      case 12 -> {
        if (lastSpawned == this) {
          lastSpawned = null;
        }

        health = 0;
        flags &= 0xffffffef;
      }
      // The sprite steps 10 pixels toward its front edge only when there is floor ahead and both
      // the foot and head tiles in front are free (tile codes below 12 count as free).
      case 15 -> {
        velX = 0;
        velY = 0;
        int pixelY = bounds[3];
        int pixelX = bounds[2];

        if (facingLeft) {
          pixelX = bounds[0];
        }

        boolean near = false;

        // Solid tile below the front edge and free tiles in front of the body
        if (Game.tileAt(pixelX / 16, pixelY / 16 + 1) >= 12) {
          if (Game.tileAt(pixelX / 16, pixelY / 16) < 12) {
            if (Game.tileAt(pixelX / 16, bounds[1] / 16) < 12) {
              near = true;
            }
          }
        }

        if (near) {
          if (facingLeft) {
            posX -= 0xa;
          } else {
            posX += 0xa;
          }
        }

        if (checkFrameEnd()) {
          setState(0);
        }
      }
      case 16 -> {
        accX = 0;
        velX = 0;

        if (checkFrameEnd()) {
          updateFacing();
          facingLeft = !facingLeft;
          velX = 0;
          health = 0;
          setState(12);
        }
      }
      case 17, 18 -> {
        if (checkFrameEnd()) {
          health = 0;
          setState(12);
        }
      }

    }

    // delays is indexed by difficulty, so Game.difficulty must stay within its length.
    updatePosition(delays[Game.difficulty]);
  }

  /**
   * Trap or doorway behaviour; maxX == 1 selects the variant that sends the player to state 39 and
   * enables dashing.
   */
  private void updateTargeting() {
    switch (state) {
      case 0 -> {
        if (isSolidKind(Game.player.state) && rectsOverlap(Game.player.bounds, bounds)) {
          if (Game.player.group != 50 && Game.player.group != 41 && Game.player.group != 44) {
            Game.clearInput();
            Game.player.posX = posX;
            Game.player.posY = posY;
            Game.player.velX = Game.player.velY = 0;
            Game.player.setState(maxX == 1 ? 39 : 41);
          }
        }

        if (maxX == 1 && rectsOverlap(Game.player.bounds, bounds)) {
          canDash = true;

          if (partner == null && linkedId != -1) {
            partner = Game.findSprite(linkedId);
          }

          Game.companion.partner = partner;
        }

        if (Game.companion != null && rectsOverlap(Game.companion.bounds, bounds) && Game.companion.state == 7) {
          if (partner == null && linkedId != -1) {
            partner = Game.findSprite(linkedId);
          }

          Game.companion.partner = partner;
        }

        // limit holds the id of another sprite here, or -1; the lookup result is used without a
        // null check, so the id must exist.
        if (this.limit != -1) {
          Sprite linked = Game.findSprite(this.limit);

          if (linked.stage >= 2) {
            setState(4);
            return;
          }
        }
      }
      case 1 -> {
        if (isSolidKind(Game.player.state) && rectsOverlap(Game.player.bounds, bounds)) {
          Game.player.posX = posX;
          Game.player.posY = posY;
          Game.player.velX = Game.player.velY = 0;
          Game.player.nextActionId = 73;
          Game.player.setState(maxX == 1 ? 39 : 41);
          setState(7);
          this.counter = 45;
          Game.clearInput();

          if (maxX == 1 && rectsOverlap(Game.player.bounds, bounds)) {
            canDash = true;

            if (partner == null && linkedId != -1) {
              partner = Game.findSprite(linkedId);
            }

            Game.companion.partner = partner;
          }
        }
      }
      case 2 -> {
        if (checkFrameEnd()) {
          setState(3);
        }
      }
      case 4 -> {
        if (checkFrameEnd()) {
          flags |= 0x80;
        }
      }
      case 5 -> {
        if (isSolidKind(Game.player.state)) {
          if (rectsOverlap(Game.player.bounds, bounds)) {
            if (Game.player.state != 63) {
              if (Game.player.state != 64 || Game.player.velY >= 0) {
                Game.player.posX = posX;
                Game.player.posY = posY;
                Game.player.velX = Game.player.velY = 0;
                Game.player.setState(63);
                setState(6);
                boostX = progress;

                if (maxX > 0) {
                  boostY = -maxX;
                  Game.player.facingLeft = true;
                } else {
                  boostY = maxX;
                  Game.player.facingLeft = false;
                }
              }
            }
          }
        }
      }
      case 6 -> {
        if (checkFrameEnd()) {
          setState(5);
        }
      }
      // counter counts down from 45 while the player stays caught; leaving the box (unless in
      // state 41) sets it to 1, which releases at once.
      case 7 -> {
        if (rectsOverlap(Game.player.bounds, bounds)) {
        } else if (Game.player.state != 41) {
          this.counter = 1;
        }

        // state here is this sprite's own state, which is always 7 in this branch, so only the
        // player states 41 and 73 matter.
        if (this.counter > 1 && (state == 39 || Game.player.state == 41 || Game.player.state == 73)) {
          this.counter--;
        }

        if (this.counter == 1) {
          if (Game.player.state == 41 || Game.player.state == 73) {
            Game.player.setState(23);
            // Drops the player 33 pixels below the trap on release.
            Game.player.posY += 33;
            this.counter = 0;
          }

          setState(2);
          return;
        }
      }
    }
  }

  /**
   * Pickups, doors and launchers touched by the player, or by the companion in hero mode.
   */
  private void updateInteraction() {
    Sprite target = Game.player;

    if (inHero) {
      target = Game.companion;
    }

    switch (state) {
      case 5:
        if (rectsOverlap(bounds, Game.player.bounds)) {
          if (Game.isKeyHeld(0x4004) || Game.isKeyPressed(0x4004) || (Game.player.facingLeft ? Game.isKeyHeld(2) : Game.isKeyHeld(8))) {
            Game.player.setState(20);
          }
        }
        break;
      case 12:
        if (rectsOverlap(bounds, target.bounds)) {
          Game.triggerEffect(this.limit, false);
          Game.removeSprite(this);
        }
        break;
      case 20:
        if (!Game.interactionEnabled) {
          return;
        }

        // Door opens only when the level meets the area requirement for the current difficulty.
        if (Game.level < Game.getRequirement(Game.currentArea, 9 + Game.difficulty)) {
          return;
        }

        computeBounds();

        if (rectsOverlap(target.bounds, bounds)) {
          if (Game.transitionTimer == 0) {
            // A door keyed with 0x4004 needs the target in state 3 or 88; other doors open on
            // contact.
            if (minX != 0x4004 || target.state == 3 || target.state == 88) {
              if (Game.tryCollect(0, 4 + Game.level, this.limit, -1)) {
                Game.triggerEvent(21);
                Game.pendingKey = minX;
              }

              Game.removeSprite(this);
            }
          }
        }
        break;
      case 21:
        if (rectsOverlap(target.bounds, bounds)) {
          if (Game.transitionTimer == 0) {
            if (Game.tryCollect(2, 4 + Game.level, this.limit, lastId)) {
              Game.triggerEvent(21);
            }

            flags |= 0x20;
            Game.removeSprite(this);
          }
        }
        break;
      case 25:
        if (rectsOverlap(target.bounds, bounds)) {
          if (linkedId != -1) {
            Sprite platSprite = Game.findSprite(linkedId);

            if (platSprite != null && platSprite.kind == 0x24 && platSprite.limit != 1) {
              // Limits 10 to 13 select which scroll edge the removed barrier held; that edge is
              // cleared only if it still matches the barrier's bounds.
              if (platSprite.limit == 10 && platSprite.bounds[0] == Game.scrollMinX) {
                Game.scrollMinX = 0;
              }

              if (platSprite.limit == 11 && platSprite.bounds[2] == Game.scrollMaxX) {
                Game.scrollMaxX = 0;
              }

              if (platSprite.limit == 12 && platSprite.bounds[1] == Game.scrollMinY) {
                Game.scrollMinY = 0;
              }

              if (platSprite.limit == 13 && platSprite.bounds[3] == Game.scrollMaxY) {
                Game.scrollMaxY = 0;
              }

              if (Game.scrollLock != null) {
                Game.scrollLock = null;
              }

              Game.removeSprite(platSprite);
            }
          }

          Game.removeSprite(this);
        }
        break;
      case 28:
        if (rectsOverlap(Game.player.bounds, bounds)) {
          if (Game.player.state != 46 && Game.player.state != 65 && Game.player.state != 66 && Game.player.state != 67
              && Game.player.state != 68 && Game.player.state != 69 && Game.player.state != 47) {
            attacking = false;

            if (partner == null && linkedId != -1) {
              partner = Game.findSprite(linkedId);
            }

            Game.player.posX = posX;
            Game.player.posY = posY;

            if (partner != null) {
              Game.player.speedScale = 0;
              Game.player.posX = partner.posX;
              Game.player.posY = partner.posY - 8;
              Game.player.facingLeft = !partner.facingLeft;
            }

            // partner is dereferenced here even when the lookup above left it null, so a launcher
            // must have a valid linkedId.
            if (partner.auxValue == 0) {
              // Launch speeds in 1/256 pixel units: auxValue 0 gives a plain jump, other values a
              // slower arc with an attached child.
              Game.player.velX = !partner.facingLeft ? -1706 : 1706;
              Game.player.velY = 885;
              Game.player.setState(46);
            } else {
              Game.player.velX = !partner.facingLeft ? -1536 : 1536;
              Game.player.velY = 797;
              Game.player.setState(65);
              launchTimer = 0;
              Game.player.createAttachment(3, 3, 39, 302);
              Game.player.child.posY = Game.player.posY - 63;
              Game.player.child.posX = Game.player.posX + (Game.player.facingLeft ? -20 : 20);
              Game.player.child.facingLeft = false;
            }
          }
        }
        break;
      case 30:
        if (rectsOverlap(Game.player.bounds, bounds)) {
          if (Game.player.state == 46 || Game.player.state == 65 || Game.player.state == 66 || Game.player.state == 67
              || Game.player.state == 68 || Game.player.state == 69) {
            if (!attacking) {
              if (Game.player.child == null || Game.player.child.kind != 3 || Game.player.child.state != 29) {
                Game.player.createAttachment(3, 3, 29, 302);
              }
            }

            if (Game.player.child != null) {
              Game.player.child.posY = Game.player.posY - 63;
              Game.player.child.posX = Game.player.posX;
              Game.player.child.facingLeft = false;
            }

            if (Game.player.child != null) {
              if (attacking) {
                Game.player.releaseChild();
              }
            }

            if (partner == null && linkedId != -1) {
              partner = Game.findSprite(linkedId);
            }

            aimed = true;

            if (partner == null) {
              aimX = 0;
              aimY = 0;
            } else {
              aimX = partner.posX;
              aimY = partner.posY;
            }
          } else {
            if (Game.player.child != null && Game.player.state != 104) {
              Game.player.releaseChild();
            }
          }
        }
        break;
      case 32:
        if (rectsOverlap(bounds, target.bounds)) {
          if (linkedId != -1) {
            Sprite platSprite = Game.findSprite(linkedId);

            if (platSprite != null && platSprite.kind == 0x13 && platSprite.state == 0) {
              platSprite.flags |= 0x10;
              platSprite.setState(1);
            }
          }

          Game.removeSprite(this);
        }
        break;
    }
  }

  /**
   * maxX is used as a frames-since-last-hit counter here; damage is applied only when it exceeds
   * hitCooldown.
   */
  private void updateAttack() {
    maxX++;
    switch (state) {
      case 4:
        if (checkFrameEnd()) {
          progress = 0;
          setState(5);
        }

        if (maxX > hitCooldown && rectsOverlap(Game.player.bounds, bounds)) {
          maxX = 0;
          Game.player.handleInteraction(0x2a, 4, 0, this);
        }
        break;
      case 5:
        if (this.progress < limit) {
          this.progress++;

          // Reaching auxValue (the floor line) stops growth by pushing progress past limit, so the
          // child is spawned only when limit is reached before that.
          if (bounds[3] >= auxValue) {
            this.progress = limit + 1;
          }

          if (this.progress == limit) {
            createChild(12, 11, 4, 100);
            focusActor.posY = bounds[3];
            focusActor.flags |= 0x10;
            focusActor.limit = limit;
            focusActor.minX = this.minX;
            focusActor.auxValue = auxValue;
            Game.addSprite(focusActor);
            focusActor = null;
          }
        }

        if (maxX > hitCooldown && rectsOverlap(Game.player.bounds, bounds)) {
          maxX = 0;
          Game.player.handleInteraction(0x2a, 4, 0, this);
        }
        break;
      case 6:
      case 7:
        if (partner == null && linkedId > 0) {
          partner = Game.findSprite(linkedId);
        }

        // counter counts up after a grab; -15 after release gives a short grace before it reaches
        // 0 and can grab again.
        if (counter != 0) {
          counter++;
        }

        if (Game.player.posY < bounds[3] && (isSolidKind(Game.player.state) && rectsOverlap(Game.player.bounds, bounds) && counter == 0)) {
          Game.player.posX = posX;
          Game.player.posY = posY;
          Game.player.velX = 0;
          Game.player.velY = 0;

          if (partner != null) {
            Game.player.facingLeft = partner.posX - posX < 0;
          }

          counter = 1;
          // Random player state from 0x60 to 0x62 (96 to 98); states 98 and 99 map to 97 and 96 so
          // repeated grabs alternate.
          int animIndex = Game.randomRange(0x60, 0x62);

          if (Game.player.state == 98) {
            animIndex = 97;
          } else if (Game.player.state == 99) {
            animIndex = 96;
          }

          Game.player.setState(animIndex);
          Game.player.partner = this;
        }

        if (counter > this.limit && (Game.player.state == 96 || Game.player.state == 97)) {
          counter = -15;
          Game.player.setState(23);
        }
        break;
      default:
        if (isSolidKind(Game.player.state) && rectsOverlap(Game.player.bounds, bounds) && Game.player.partner != this) {
          // The player is carried only if the tile two rows below the player is free and the
          // sprite lacks flag 0x100.
          if ((flags & 0x100) == 0 && Game.tileAt(Game.player.posX / 16, Game.player.posY / 16 + 2) < 12) {
            Game.player.setCarrier(this);
            Game.player.setState(79);
            Game.clearInput();
            Game.player.posX = (bounds[0] + bounds[2]) / 2;
            Game.player.accX = 0;
            Game.player.speedScale = 0;
            Game.player.velX = 0;

            if (mode != 1) {
              Game.player.velY = 0x400;
            } else {
              Game.player.velY = 0;
            }
          }
        }

        if (Game.player.partner == this) {
          if (rectsOverlap(Game.player.bounds, attackBounds)) {
            Game.player.timer = 101;
            Game.player.setCarrier((Sprite) null);
            Game.player.posY += 0x10;
            Game.player.setState(23);
          }

          if (!rectsOverlap(Game.player.bounds, bounds)) {
            Game.player.timer = 101;
            Game.player.setCarrier((Sprite) null);
          }

          // progress -1 marks a one-shot spawn for mode 1 carriers; it is set to 0 so the child is
          // created once.
          if (mode == 1 && progress == -1) {
            progress = 0;
            createChild(12, 11, 4, 100);
            focusActor.flags |= 0x10;
            focusActor.limit = limit;
            focusActor.minX = this.minX;
            focusActor.auxValue = bounds[3];
            Game.addSprite(focusActor);
            focusActor = null;
          }
        }
        break;
    }
  }
}
