/**
 * Holds the per-object state shared by trigger objects and enemies, and runs their per-tick logic.
 * checkTriggers sets or clears world camera limits and cutscene triggers from overlaps with the
 * view rectangle and the player. updateByState runs one-shot triggers that start a shared timer,
 * change screen, swap control, teleport objects or activate another object through activateTarget.
 * updateAttack dispatches an enemy by kind either to a simplified update while its health delay
 * counts down, or to a full state machine. That machine calls updateSensing first, may drive a
 * straight-line swoop through updateHoming, keeps a ground effect child and ends with
 * applyVelocity. Many fields are static and shared by every actor, notably isPlayer, which makes
 * enemies target the companion instead of the player.
 */
public final class Actor {
  public int   startX, startY;
  public int   flags;
  /**
   * nextAction of -1 means nothing is queued; any other value is applied by setState at the start
   * of the next updateBehavior tick and then reset.
   */
  public int   prevState = -1, nextAction = -1, state = -1, frameIndex, frameTick;
  public int[] bounds, prevBounds, boxCopy;
  public boolean    stateChanged, animDone;
  public Animation  anim;
  public Actor      child, linked;
  public int   velX, velY, pushX, pushY, posX, posY;
  public boolean    facingLeft;
  public int   attackType, kind, layer, phase, cooldown, damageTaken;
  public int   timer, health, action, idleTicks, counter, subState, cycle;
  /**
   * Object id that states 15 to 17 resolve into linked through GameWorld.findObjectById; state 15
   * treats values of 0 or less as no link, while states 16 and 17 treat only -1 that way.
   */
  private int           linkId;
  /**
   * paused and frameCounter are shared by every actor, so only one state-3 timer can run at a
   * time.
   */
  public static boolean debugEnabled, paused;
  public static int     frameCounter;
  public static Actor   attacker, grabbedItem;
  private int           collisionCode;
  private static int    savedY;
  public static boolean clampEnabled;
  public static int     forcedTop;
  static boolean        hasTarget;
  static byte           mode;
  /**
   * When true, flipFacing, updateDistance and updateSensing aim at GameWorld.companion instead of
   * GameWorld.player, and some attacks also steer or hit the player directly.
   */
  public static boolean isPlayer;
  static boolean        ended;
  static int            comboTimer;
  static final int[]    attackOffsets;
  static boolean        hasFired;
  public static int     charge;
  /**
   * Recomputed each tick by updateSensing: engaged means the target can be pursued, inRange means
   * it is close enough to start an attack, aware means there is ground under the leading edge.
   */
  boolean         inRange, engaged, aware;
  /**
   * Horizontal gap between the facing edges of this actor and its target; set by updateDistance
   * and negative when the boxes overlap.
   */
  int        distance;
  int        keepDistance, leashDistance, attackRange;
  /**
   * Indexed by GameWorld.stageIndex to give the base speed passed to applyVelocity; some states
   * multiply it for that tick.
   */
  public static final int[] FRAMES_F;
  /**
   * Counted down once per updateBehavior tick; after a hit reaction, state 26 waits for it to
   * reach zero.
   */
  private int           countdown = 0;
  private boolean       swooping = false;
  /**
   * swooping is set while a swoop is in flight. highSwoop picks the high swoop over the low one,
   * swoopReturning marks that the swoop reached its end point and is flying back, and swoopHit
   * records that the current swoop has already landed a hit.
   */
  private boolean       highSwoop = false;
  private boolean       swoopReturning = false;
  private boolean       swoopHit = false;
  private int           swoopFrame = 0;
  /**
   * swoopX, swoopY, swoopEndX, swoopEndY, swoopStepX and swoopStepY hold the swoop path in 8.8
   * fixed point (current x, current y, end x, end y, x step, y step); swoopFrame is the frame of
   * swoop animation 29.
   */
  private int           swoopX = 0;
  private int           swoopY = 0;
  private int           swoopEndX = 0;
  private int           swoopEndY = 0;
  private int           swoopStepX = 0;
  private int           swoopStepY = 0;
  public static int     cachedVersion;
  static boolean        attackDone;
  static boolean        resetFlag;

  /**
   * Camera-limit triggers (counter 10 to 13) clear their limit on every call while the limit still
   * equals their own edge, and set it again below only while they overlap the view, so a limit
   * lasts only as long as its trigger stays on screen.
   */
  private void checkTriggers() {
    if (this.counter == 10 && this.bounds[0] == GameWorld.minViewX) {
      GameWorld.minViewX = 0;
    }
    if (this.counter == 11 && this.bounds[2] == GameWorld.maxViewX) {
      GameWorld.maxViewX = 0;
    }
    if (this.counter == 12 && this.bounds[1] == GameWorld.minViewY) {
      GameWorld.minViewY = 0;
    }
    if (this.counter == 13 && this.bounds[3] == GameWorld.maxViewY) {
      GameWorld.maxViewY = 0;
    }
    // Triggers outside the view do nothing else this tick.
    if (!intersects(this.bounds, GameWorld.viewRect)) {
      return;
    } else {
      Actor player = GameWorld.player;
      // Counter-1 triggers use prevBounds as their activation area instead of bounds.
      if (this.counter == 1 && !intersects(player.bounds, this.prevBounds)) {
        return;
      }

      switch (this.counter) {
        case 0:
        case 2:
          if (intersects(player.bounds, this.bounds)) {
            // While the player stands inside, this becomes the active trigger; once the player
            // leaves the active trigger's box, the cutscene ends.
            GameWorld.setActiveTrigger(this);
          } else if (GameWorld.activeTrigger != null
              && !intersects(player.bounds, GameWorld.activeTrigger.bounds)) {
            GameWorld.clearActiveTrigger();
          }

          if (intersects(player.bounds, this.bounds)
              && GameWorld.activeTrigger != null
              && this.isMissing(GameWorld.findObjectById(GameWorld.activeTrigger.subState))) {
            GameWorld.clearActiveTrigger();
            GameWorld.removeObject(this);
            return;
          }
          break;
        case 1:
          // Activates only when no other trigger is active, then removes itself as soon as the
          // object whose id sits in the active trigger's subState no longer exists.
          if (GameWorld.activeTrigger == null && intersects(player.bounds, this.prevBounds)) {
            GameWorld.setActiveTrigger(this);
          }

          if (GameWorld.activeTrigger != null
              && this.isMissing(GameWorld.findObjectById(GameWorld.activeTrigger.subState))) {
            GameWorld.clearActiveTrigger();
            GameWorld.removeObject(this);
            return;
          }
          break;
        case 3:
          if (intersects(player.bounds, this.bounds)) {
            // One-shot camera shift: the offset of prevBounds' right and bottom edges from this
            // trigger's position is subtracted from the camera subject's position, and an axis
            // with zero offset keeps its current target.
            if (this.prevBounds[2] - this.posX != 0) {
              GameWorld.targetX = GameWorld.cameraSubject.posX - (this.prevBounds[2] - this.posX);
            }

            if (this.prevBounds[3] - this.posY != 0) {
              GameWorld.targetY = GameWorld.cameraSubject.posY - (this.prevBounds[3] - this.posY);
            }

            GameWorld.removeObject(this);
            return;
          }
          break;
        case 10:
          if (intersects(this.bounds, GameWorld.viewRect)) {
            GameWorld.minViewX = this.bounds[0];
          }
          break;
        case 11:
          if (intersects(this.bounds, GameWorld.viewRect)) {
            GameWorld.maxViewX = this.bounds[2];
          }
          break;
        case 12:
          if (intersects(this.bounds, GameWorld.viewRect)) {
            GameWorld.minViewY = this.bounds[1];
          }
          break;
        case 13:
          if (intersects(this.bounds, GameWorld.viewRect)) {
            GameWorld.maxViewY = this.bounds[3];
          }
      }
    }
  }

  private boolean isMissing(Actor actor) {
    return actor == null ? true : false;
  }

  private void updateByState() {
    // Triggers do nothing at all while the player's cooldown is zero or below.
    if (GameWorld.player.cooldown <= 0) {
      return;
    }

    switch (this.state) {
      case 3: {
        // The timer runs through the shared paused flag: touching the trigger starts it with
        // subState as frameCounter (raised to at least 1) and counter / 100 ticks, so counter 500
        // gives 5 ticks. When they run out, the trigger sets flag 32, which the default branch of
        // isReady reports, and removes itself.
        if (paused) {
          if (--this.timer <= 0) {
            stopTimer();
            this.flags |= 32;
            GameWorld.removeObject(this);
          }
          return;
        }

        if (intersects(GameWorld.player.bounds, this.bounds)) {
          startTimer(subState);
          if (frameCounter <= 0) {
            frameCounter = 1;
          }
          this.timer = this.counter / 100;
          return;
        }
        break;
      }
      case 4:
        if (GameWorld.player.state != 38 && intersects(GameWorld.player.bounds, this.bounds)) {
          GameWorld.setScreen(15);
          return;
        }
        break;
      case 8:
      case 18:
        // Without a link the trigger watches the player. An overlapping object of kind 49 or 30
        // only fires it in state 9 or phase 5 respectively; a kind 29 in state 5, phase 1 is moved
        // to phase 4 before cycle and counter are passed to activateTarget.
        if (this.linked == null) {
          this.linked = GameWorld.player;
        }
        if (intersects(this.linked.bounds, this.bounds)) {
          if (this.linked.kind == 49 && this.linked.state != 9) {
            return;
          }
          if (this.linked.kind == 30 && this.linked.phase != 5) {
            return;
          }
          if (this.linked.kind == 29 && this.linked.state == 5 && this.linked.phase == 1) {
            this.linked.phase = 4;
          }
          this.activateTarget(this.cycle, this.counter);
          GameWorld.removeObject(this);
          return;
        }
        break;
      case 11:
        GameWorld.setScreen(12);
        return;
      case 15:
        // With no resolvable link the trigger fires on its first tick; otherwise it waits until
        // the linked object reports isReady.
        if (this.linked == null && this.linkId > 0) {
          this.linked = GameWorld.findObjectById(this.linkId);
        }
        if (this.linked != null && !this.linked.isReady()) {
          return;
        }
        this.activateTarget(this.cycle, this.counter);
        GameWorld.removeObject(this);
        return;
      case 16: {
        if (this.linked == null && this.linkId != -1) {
          this.linked = GameWorld.findObjectById(this.linkId);
        }
        // Falling back to the player returns first, so this trigger can fire no earlier than the
        // next tick.
        if (this.linked == null) {
          this.linked = GameWorld.player;
          return;
        }
        this.computeRects();
        if (intersects(this.linked.bounds, this.bounds)) {
          if (this.linked.kind == 49 && this.linked.state != 9) {
            return;
          }
          if (this.linked.kind == 30 && this.linked.phase != 5) {
            return;
          }
          // Overlap by kind 0 hands control to the companion by setting isPlayer, giving it
          // cooldown 150 and saving its y. In level 6, if the companion is in state 28 and also
          // inside the box, the player is instead put in state 73 at the companion's position.
          if (this.linked.kind == 0) {
            isPlayer = true;
            resetFlag = false;
            attackDone = false;
            GameWorld.companion.cooldown = 150;
            savedY = GameWorld.companion.posY;
            unlockInput();
            if (GameWorld.companion.state == 28
                && intersects(GameWorld.companion.bounds, this.bounds)
                && GameWorld.levelIndex == 6) {
              GameWorld.player.setState(73);
              GameWorld.player.posX = GameWorld.companion.posX + 0;
              GameWorld.player.posY = GameWorld.companion.posY + 0;
            } else {
              GameWorld.companion.setState(10);
              GameWorld.companion.layer = 101;
              GameWorld.player.layer = 100;
              if (this.subState == 0) {
                GameWorld.player.setState(90);
              } else {
                GameWorld.player.setState(0);
              }
            }
          } else {
            // Any other linked kind gives control back: isPlayer is cleared, the player is drawn
            // on layer 101 above the companion, and subState chooses the companion's state.
            isPlayer = false;
            GameWorld.companion.layer = 100;
            GameWorld.player.layer = 101;
            GameWorld.player.setState(90);
            if (this.subState == 0) {
              GameWorld.companion.setState(27);
            } else {
              GameWorld.companion.setState(10);
            }
          }

          // The linked object's motion is zeroed so it does not carry momentum across the swap.
          this.linked.pushY = 0;
          this.linked.pushX = 0;
          this.linked.velY = 0;
          this.linked.velX = 0;
          GameWorld.announceTicks = 27;
          this.activateTarget(this.cycle, this.counter);
          GameWorld.removeObject(this);
          return;
        }
        break;
      }
      case 17:
        if (this.linked == null && this.linkId != -1) {
          this.linked = GameWorld.findObjectById(this.linkId);
        }
        if (this.linked == null) {
          this.linked = GameWorld.player;
        }
        if (intersects(this.linked.bounds, this.bounds)) {
          if (this.linked.kind == 49 && this.linked.state != 9) {
            return;
          }
          if (this.linked.kind == 30 && this.linked.phase != 5) {
            return;
          }
          if (this.linked.kind == 29 && this.linked.state == 5 && this.linked.phase == 1) {
            this.linked.phase = 4;
            GameWorld.removeObject(this);
            return;
          }
          // Teleport trigger: the object whose id is in cycle is stopped and moved to (counter,
          // subState), and its state is set to action only when action is zero or more.
          Actor objectById = GameWorld.findObjectById(this.cycle);
          if (objectById != null) {
            objectById.pushY = 0;
            objectById.pushX = 0;
            objectById.velY = 0;
            objectById.velX = 0;
            objectById.posX = this.counter;
            objectById.posY = this.subState;
            if (this.action >= 0) {
              objectById.setState(this.action);
            }
          }
          GameWorld.removeObject(this);
          return;
        }
        break;
    }
  }

  private static void startTimer(int value) {
    paused = true;
    frameCounter = value;
  }

  private static void stopTimer() {
    paused = false;
  }

  private void activateTarget(int targetId, int value) {
    // A script id takes priority over an object id: value 0 also sets cutsceneActive before the
    // script is handed to startScript.
    if (GameWorld.findScriptIndex(targetId) > -1) {
      if (value == 0) {
        GameWorld.cutsceneActive = true;
      }

      GameWorld.startScript(GameWorld.findScriptIndex(targetId));
    } else {
      Actor target = GameWorld.findObjectById(targetId);
      if (target == null) {
        return;
      }

      // Kind 37 targets release only when their counter is 1 or 7: flags bits 32 and 128 are
      // cleared (-33 and -129 are their complements), camera clamping and x limits are reset, and
      // counter becomes -1. Counter 2 is moved to 1, so a second activation releases it; other
      // counters are ignored.
      if (target.kind == 37) {
        if (target.counter != 1 && target.counter != 7) {
          if (target.counter == 2) {
            target.counter = 1;
            return;
          }

          return;
        }

        target.flags &= -33;
        target.flags &= -129;
        clampEnabled = false;
        GameWorld.minViewX = 0;
        GameWorld.maxViewX = 0;
        target.counter = -1;
      } else if (target.kind == 28) {
        target.phase = 1;
        target.setState(1);
      } else if (target.phase == 0) {
        target.phase = 1;
      } else {
        target.phase = 0;
      }
    }
  }

  private boolean isReady() {
    // A positive health delay always means not ready; after that each kind tests its own finished
    // condition, and unlisted kinds test flag 32.
    if (this.health > 0) {
      return false;
    } else if (this.kind == 18) {
      if (this.action == 1) {
        return this.cooldown <= 0 ? true : false;
      } else {
        return this.state == 18 ? true : false;
      }
    } else if (this.kind == 38) {
      return this.cooldown <= 0 && this.cycle != 1 || this.state == 7 ? true : false;
    } else if (this.kind == 50) {
      return this.state == 12 ? true : false;
    } else if (this.kind == 26) {
      return this.cooldown <= 0 && this.state == 12 ? true : false;
    } else if (this.kind == 19) {
      return false;
    } else if (this.kind == 28) {
      return this.state == 3 ? true : false;
    } else {
      return (this.flags & 32) != 0 ? true : false;
    }
  }

  private void takeDamage(int damage) {
    // Difficulty scales the damage before use: 4 becomes 8 at difficulty 1 and 400 at difficulty
    // 2.
    if (GameWorld.stageIndex == 1) {
      damage *= 2;
    } else if (GameWorld.stageIndex == 2) {
      damage *= 100;
    }

    GameWorld.flashAmount = 5;
    // The flash shows even when debugEnabled spares the player. cooldown is the value worn down
    // here and tested for zero or below elsewhere to start a defeat.
    if (!debugEnabled || this != GameWorld.player) {
      this.damageTaken += damage;
      this.cooldown -= damage;
    }
  }

  private void updateAttack() {
    this.computeRects();
    // A negative health delay is reset to 25 while the player is in state 102.
    if (this.health < 0 && GameWorld.player.state == 102) {
      this.health = 25;
    }

    switch (this.kind) {
      case 18:
        // For kinds 18 and 38, health counts down once per tick and the simplified update runs
        // until it reaches zero.
        if (this.health > 0) {
          --this.health;
          this.updateSimple();
          return;
        }

        this.updateBehavior();
        return;
      case 26:
        this.updateInteraction();
        return;
      case 38:
        if (this.health > 0) {
          --this.health;
          this.updateMeleeSimple();
          return;
        }

        this.updateMeleeBehavior();
        return;
      case 50:
        if (this.health > 0) {
          --this.health;
        } else {
          this.updateCombat();
        }
      default:
    }
  }

  private void flipFacing() {
    // Sets facingLeft true when the target is left of this actor; every caller then inverts it, so
    // after the pair facingLeft is true when the target is at or right of this actor. Movement
    // code treats true as the positive x direction.
    Actor target = isPlayer ? GameWorld.companion : GameWorld.player;
    this.facingLeft = target.posX < this.posX;
  }

  public final void spawnEffect(int code, int x, int y) {
    // An effect child of a different code is dropped and replaced. This depends on spawnChild
    // assigning this.child, which is dereferenced right after it.
    if (this.child != null && this.child.state != code) {
      this.child = null;
    }

    if (this.child == null) {
      this.spawnChild(3, 3, code, 302);
      this.child.posX = x;
      this.child.posY = y;
      this.child.facingLeft = false;
    }
  }

  final boolean isPlayerAhead() {
    // Tests the player's own facing against which side of this actor it is on; with equal x both
    // sides match, so the result is always true.
    return GameWorld.player.posX <= this.posX && !GameWorld.player.facingLeft
            || GameWorld.player.posX >= this.posX && GameWorld.player.facingLeft
        ? true
        : false;
  }

  final boolean isPlayerBehind() {
    // Same test as isPlayerAhead but with this actor's facing; it is also always true when the x
    // positions are equal.
    return GameWorld.player.posX <= this.posX && !this.facingLeft
            || GameWorld.player.posX >= this.posX && this.facingLeft
        ? true
        : false;
  }

  final void updateSensing() {
    int sinkOffset = this.getSinkOffset();
    // On a hazard collision code the actor is lifted by the sink offset before its boxes are
    // rebuilt.
    if (isHazardCode(this.collisionCode)) {
      this.posY -= sinkOffset;
    }

    this.computeRects();
    this.updateDistance();
    Actor target = isPlayer ? GameWorld.companion : GameWorld.player;
    this.engaged = this.canTarget(target);
    if (this.engaged) {
      // Kind 50 keeps its current facing during cycles 2 and 3 and states 13 and 15 to 18; every
      // other engaged actor turns toward its target each tick.
      if (this.kind == 50
          && (this.cycle == 2
              || this.cycle == 3
              || this.state == 15
              || this.state == 17
              || this.state == 16
              || this.state == 18
              || this.state == 13)) {
      } else {
        this.flipFacing();
        this.facingLeft = !this.facingLeft;
      }

      this.clampOther(this.keepDistance, this.leashDistance);
    }

    if (this.cooldown <= 0) {
      this.child = null;
    }

    // Kind 50 is in range at distance up to attackRange or from 35 to 70. Others need from 30 to
    // attackRange, or 18 or less; with attackRange 60, a gap of 25 is in range only for kind 50.
    if (this.kind == 50) {
      this.inRange =
          this.engaged
              ? this.distance <= this.attackRange || this.distance <= 70 && this.distance >= 35
              : false;
    } else {
      this.inRange =
          this.engaged
              ? this.distance <= this.attackRange && this.distance >= 30 || this.distance <= 18
              : false;
    }

    byte offset = 0;
    int bottom = this.bounds[3];
    int edgeX;
    // The leading edge is the right edge when facingLeft is true, matching movement toward
    // positive x.
    if (this.facingLeft) {
      edgeX = this.bounds[2];
      offset = 0;
    } else {
      edgeX = this.bounds[0];
      offset = 0;
    }

    // true when there is ground in front of the leading edge
    this.aware =
        GameWorld.tileAtOrZero(edgeX / 12, bottom / 12 + 1) >= 12 ? true : false;
  }

  final void updateDistance() {
    Actor target = isPlayer ? GameWorld.companion : GameWorld.player;
    int dx = this.posX - target.posX;
    byte gapLeft = 0;
    byte gapRight = 0;
    // Gap between the near edges: this at bounds[0] 100 with the target's bounds[2] at 90 gives
    // 10. Equal x positions give 0.
    if (dx > 0) {
      this.distance = this.bounds[0] - target.bounds[2];
    } else if (dx < 0) {
      int rightEdge = this.bounds[2];
      this.distance = target.bounds[0] - rightEdge;
    } else {
      this.distance = 0;
    }
  }

  private boolean canTarget(Actor actor) {
    // Kind 50 skips the line-of-sight check; an actor whose cooldown is used up never targets.
    if (this.kind != 50 && this.isLineBlocked(actor)) {
      return false;
    } else if (this.cooldown <= 0) {
      return false;
    } else {
      int dx = Math.abs(this.posX - actor.posX);
      // Also true when the boxes simply overlap, unless the player is in a special state.
      return this.inAttackRange(actor) || intersects(actor.bounds, this.bounds) && !this.isPlayerSpecialState() ? true : false;
    }
  }

  final void updateBehavior() {
    if (this.countdown > 0) {
      --this.countdown;
    }
    // During a swoop the path is advanced each tick, and the swoop ends once its point returns to
    // within 48 pixels of posX on the side it started from.
    if (this.swooping) {
      this.updateHoming();
      if (this.facingLeft && this.swoopX >> 8 <= this.posX + 48
              || !this.facingLeft && this.swoopX >> 8 >= this.posX - 48) {
        this.swooping = false;
      }
    }

    int speed = FRAMES_F[GameWorld.stageIndex];
    this.updateSensing();
    // A queued state, such as the 11 set by updateSimple on defeat, is applied before the switch
    // so that its own case runs this tick.
    if (this.nextAction != -1) {
      this.setState(this.nextAction);
      this.nextAction = -1;
    }

    switch (this.state) {
      case 0:
        this.velX = 0;
        if (this.engaged) {
          // Idle: a target in range starts a wind-up of 5 ticks when 30 or closer and 10
          // otherwise; else the actor waits out its timer and walks only when there is ground
          // ahead.
          if (this.inRange) {
            if (this.distance <= 30) {
              this.timer = 5;
            } else {
              this.timer = 10;
            }

            this.setState(1);
            break;
          }

          if (--this.timer <= 0 && this.aware) {
            this.setState(2);
          }
        }
        break;
      case 1:
        this.velX = 0;
        if (--this.timer <= 0) {
          if (!this.inRange) {
            if (this.engaged && this.aware) {
              this.setState(2);
            }
            break;
          }

          // Close targets get the melee sequence 30 then 24; farther ones get a swoop, which is
          // never planned while isPlayer is set. That early return also skips the effect update
          // and applyVelocity for the tick.
          if (this.distance <= 30) {
            this.setState(30);
            break;
          }

          if (isPlayer) {
            return;
          }

          // plan the swooping attack path in 8.8 fixed point
          this.highSwoop = GameWorld.randomRange(0, 2) == 0;
          this.swoopReturning = false;
          this.swoopHit = false;
          this.swoopFrame = 0;
          // Shift binds looser than addition, so this is (posX plus or minus 48) << 8. The swoop
          // starts 48 pixels ahead of the actor and 24 above it, and aims 25 pixels short of the
          // player, 50 above for the high swoop or 15 below for the low one.
          this.swoopX = this.posX + (this.facingLeft ? 48 : -48) << 8;
          this.swoopY = this.posY - (this.highSwoop ? 24 : 24) << 8;
          this.swoopEndX =
              GameWorld.player.posX + (this.facingLeft ? -25 : 25) << 8;
          this.swoopEndY =
              this.highSwoop
                  ? GameWorld.player.posY - 50 << 8
                  : GameWorld.player.posY + 15 << 8;
          // x moves 1792 / 256 = 7 pixels per tick, and the y step keeps the path straight. With
          // posX 100, posY 200, player at (220, 200), high swoop and facingLeft: y step is 1792 ×
          // (38400 − 45056) / (49920 − 37888) = −991, about 3.9 pixels up per tick.
          this.swoopStepX = this.facingLeft ? 1792 : -1792;
          this.swoopStepY =
              this.swoopEndX == this.swoopX ? 0 : this.swoopStepX
                  * (this.swoopEndY - this.swoopY)
                  / (this.swoopEndX - this.swoopX);
          // State 22 plays the high swoop and 23 the low one.
          this.setState(22 + (this.highSwoop ? 0 : 1));
        }
        break;
      case 2:
        this.subState = 0;
        this.velX = !this.facingLeft ? -768 : 768;
        if (this.engaged) {
          if (this.inRange) {
            this.timer = 5;
            this.setState(1);
          }
        } else {
          this.setState(0);
        }

        if (!this.aware) {
          this.setState(0);
        }
        break;
      case 5:
      case 6:
        this.velX = 0;
        if (this.isAnimDone()) {
          this.timer = 10;
          this.setState(1);
        }
        break;
      case 7:
        this.velX = 0;
        // velX was just set to 0, so the player is stopped too.
        GameWorld.player.velX = this.velX / 2;
        if (this.isAnimDone()) {
          this.flipFacing();
          this.facingLeft = !this.facingLeft;
          this.velX = 0;
          // After a hit reaction the actor turns to its target; with cooldown left it waits in
          // state 26 if countdown runs, otherwise idles, and with none left it enters the defeat
          // chain 11, 12, 18.
          if (this.cooldown > 0) {
            if (this.countdown > 0) {
              this.setState(26);
            } else {
              this.setState(0);
            }
          } else {
            this.setState(11);
          }
        }
        break;
      case 8:
        if (this.child != null && this.state == 8) {
          this.child = null;
          this.subState = 0;
        }

        this.engaged = true;
        this.velX = 0;
        this.velY = 0;
        if (this.isAnimDone()) {
          this.setState(9);
        }
        break;
      case 9:
        this.velX = 0;
        this.velY = 0;
        if (this.isAnimDone()) {
          this.setState(10);
        }
        break;
      case 10:
        // States 10 and 13 only scale this tick's speed, by 2 and by 6.
        speed *= 2;
        break;
      case 11:
        if (this.isAnimDone()) {
          if (this.cooldown > 0) {
            this.setState(0);
          } else {
            this.setState(12);
            GameWorld.playSongOnce(16);
          }
        }
        break;
      case 12:
        this.velX = 0;
        this.velY = 0;
        if (this.isAnimDone()) {
          GameWorld.addScore(0);
          this.computeRects();
          // The static attacker reference is released if this actor held it.
          if (attacker == this) {
            attacker = null;
          }

          this.setState(18);
        }
        break;
      case 13:
        speed *= 6;
        break;
      case 14:
        // The heavy hit lands on animation frame 5 and only while frameTick is 0.
        if (this.frameIndex == 5 && this.frameTick == 0) {
          GameWorld.player.receiveHit(42, 4, 0, this);
        }
        if (this.isAnimDone()) {
          this.setState(0);
        }
        break;
      case 18:
        this.subState = 0;
        this.releaseChild();
        this.cooldown = 0;
        GameWorld.removeObject(this);
        break;
      case 19:
        if (this.isAnimDone()) {
          this.setState(0);
        }
        break;
      case 20:
        // Reacts only while the player is in a jump state within 133: at under 75 it stops and
        // moves to 19 when its animation ends, otherwise it closes in at 1280, faster than the 768
        // walk.
        if (isJumpKind(GameWorld.player.state) && this.distance < 133) {
          if (this.distance < 75) {
            this.velX = 0;
            if (this.isAnimDone()) {
              this.setState(19);
            }
            break;
          }

          this.velX = !this.facingLeft ? -1280 : 1280;
        } else {
          this.velX = 0;
        }
        break;
      case 21:
        if (this.isAnimDone()) {
          this.setState(30);
        }
        break;
      case 22:
      case 23:
        // Frame 2 launches the swoop; when the animation ends the actor holds in 27 or 28 until
        // updateHoming's path has come back.
        if (this.frameIndex == 2) {
          this.swooping = true;
        } else if (this.isAnimDone()) {
          if (this.highSwoop) {
            this.setState(27);
          } else {
            this.setState(28);
          }
        }
        break;
      case 24:
        this.velX = 0;
        if (this.isAnimDone()) {
          this.timer = 5;
          this.setState(1);
        } else {
          // prevBounds is the melee box and counts only when its left and right edges differ.
          // Damage is 20 against a solid-kind state, 34 against state 58 when isPlayerAhead holds,
          // and 4 otherwise.
          if (this.prevBounds[0] != this.prevBounds[2]
              && intersects(GameWorld.player.bounds, this.prevBounds)) {
            if (isPlayer) {
              GameWorld.player.facingLeft = GameWorld.player.posX >= this.posX;
              GameWorld.player.setState(58);
            }

            if (isSolidKind(GameWorld.player.state)) {
              GameWorld.player.receiveHit(20, 0, 0, this);
            } else if (GameWorld.player.state == 58 && this.isPlayerAhead()) {
              GameWorld.player.receiveHit(34, 0, 0, this);
            } else {
              GameWorld.player.receiveHit(4, 0, 0, this);
            }
          }

          if (isPlayer
              && this.prevBounds[0] != this.prevBounds[2]
              && intersects(GameWorld.companion.bounds, this.prevBounds)) {
            GameWorld.companion.receiveHit(4, 0, 0, this);
          }
        }
        break;
      case 25:
        this.velX = 0;
        this.velY = 0;
        // subState is raised past cachedVersion once, when the timer runs out.
        if (--this.timer <= 0 && this.subState == cachedVersion) {
          ++this.subState;
        }

        if (this.isAnimDone()) {
          if (this.prevState == 30) {
            this.setState(30);
          } else {
            this.setState(0);
          }
        }
        break;
      case 26:
        if (this.countdown <= 0) {
          this.setState(0);
        }
        break;
      case 27:
      case 28:
        if (!this.swooping) {
          this.setState(0);
        }
        break;
      case 30:
        if (this.isAnimDone()) {
          this.subState = 0;
          this.releaseChild();
          this.setState(24);
        }
        break;
      case 31:
      case 32:
        if (this.isAnimDone()) {
          this.cooldown = 0;
          GameWorld.addScore(0);
          this.setState(18);
          GameWorld.playSongOnce(16);
        }
        break;
    }

    if (this.cycle == 1 && this.state < 0) {
      this.state += 0;
    }

    // While subState has reached cachedVersion, an effect sits midway between player and actor, 3
    // above its bottom: code 14 when the player is more than keepDistance to the right, 17 when more
    // than keepDistance to the left. posX 100, player 250, keepDistance 100 puts effect 14 at x 175; within
    // keepDistance the current child is kept.
    if (this.subState >= cachedVersion) {
      if (GameWorld.player.posX - this.posX > this.keepDistance) {
        if (this.child != null) {
          if (this.child.state != 14) {
            this.child = null;
            this.spawnEffect(
                14, (GameWorld.player.posX + this.posX) / 2, this.bounds[3] - 3);
          } else {
            this.child.posX = (GameWorld.player.posX + this.posX) / 2;
          }
        } else {
          this.spawnEffect(
              14, (GameWorld.player.posX + this.posX) / 2, this.bounds[3] - 3);
        }
      } else if (this.posX - GameWorld.player.posX > this.keepDistance) {
        if (this.child != null) {
          if (this.child.state != 17) {
            this.child = null;
            this.spawnEffect(
                17, (GameWorld.player.posX + this.posX) / 2, this.bounds[3] - 3);
          } else {
            this.child.posX = (GameWorld.player.posX + this.posX) / 2;
          }
        } else {
          this.spawnEffect(
              17, (GameWorld.player.posX + this.posX) / 2, this.bounds[3] - 3);
        }
      }
    } else {
      this.releaseChild();
    }

    this.applyVelocity(speed);
  }

  /**
   * Runs while the health delay counts down: the actor stays idle, any state other than 0 or 7 is
   * forced back to 0, and a defeat during a hit reaction is queued through nextAction for
   * updateBehavior.
   */
  final void updateSimple() {
    int speed = FRAMES_F[GameWorld.stageIndex];
    this.updateSensing();
    switch (this.state) {
      case 0:
        this.velX = 0;
        break;
      case 7:
        this.velX = 0;
        if (this.isAnimDone()) {
          this.flipFacing();
          this.facingLeft = !this.facingLeft;
          this.velX = 0;
          this.setState(0);
          if (this.cooldown <= 0) {
            this.nextAction = 11;
          }
        }
        break;
      default:
        this.velX = 0;
        this.setState(0);
        break;
    }

    if (this.cycle == 1 && this.state < 0) {
      this.state += 0;
    }

    if (this.child != null) {
      // The effect child follows the actor's x position.
      this.child.posX = this.posX;
    }

    this.applyVelocity(speed);
  }

  private void updateHoming() {
    // swoopFrame loops over the frames of animation 29 to give the hit box for this tick.
    ++this.swoopFrame;
    if (this.swoopFrame >= this.anim.getFrameCount(29)) {
      this.swoopFrame = 0;
    }

    // The point moves along the line until it passes the end x, then retraces the same steps back
    // toward the start.
    if (this.swoopReturning) {
      this.swoopX -= this.swoopStepX;
      this.swoopY -= this.swoopStepY;
    } else {
      this.swoopX += this.swoopStepX;
      this.swoopY += this.swoopStepY;
      if (this.facingLeft && this.swoopX >= this.swoopEndX
          || !this.facingLeft && this.swoopX <= this.swoopEndX) {
        this.swoopReturning = true;
      }
    }

    if (!this.swoopHit) {
      int[] hitBox = new int[4];
      this.anim.getFrameBox(hitBox, 29, this.swoopFrame, 1, this.flags, 0, 0);
      hitBox[0] += this.swoopX >> 8;
      hitBox[1] += this.swoopY >> 8;
      hitBox[2] += this.swoopX >> 8;
      hitBox[3] += this.swoopY >> 8;
      // Each swoop hits at most once, for 4 damage. The high swoop misses a player in state 58 for
      // whom isPlayerAhead holds.
      if (intersects(GameWorld.player.bounds, hitBox)
          && (!this.highSwoop || GameWorld.player.state != 58 || !this.isPlayerAhead())) {
        GameWorld.player.receiveHit(4, 0, 0, this);
        this.swoopHit = true;
      }
    }
  }
}
