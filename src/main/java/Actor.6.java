/**
 * Drives the per-tick behaviour of one game object through integer state machines, one per kind of
 * object: a melee enemy with three attack modes, a simple enemy, an escort or projectile or boss
 * object selected by cycle, an ambushing enemy, and contact points that capture the player. Each
 * update method first refreshes sensing (engaged, inRange, aware, distance), applies a queued
 * nextAction, runs the switch on state, and most then call updateCombat with a per-tick frame
 * value. Objects talk to the shared world through GameWorld.player, GameWorld.companion and the
 * static fields here, so attacker, grabbedItem, isPlayer and fireRequested are shared by every
 * instance within a tick. Spawned objects are read from grabbedItem or child right after the
 * spawning call and are then handed to the world.
 */
public final class Actor {
  public int attackType;
  public int health2;
  public int flags;
  /**
   * prevState, nextAction and state start at -1; nextAction at -1 means no queued transition, and
   * each update consumes it before its switch runs.
   */
  public int prevState = -1;
  public int nextAction = -1;
  public int state = -1;
  public int frameIndex;
  public int frameTick;
  public int animTimer;
  /**
   * bounds and prevBounds hold x edges in indices 0 and 2 and y edges in 1 and 3; prevBounds with
   * equal x edges has zero width, and this class treats that as no active hit box.
   */
  public int[] bounds;
  public int[] prevBounds;
  public boolean grounded;
  public Actor child;
  public Actor linked;
  public int velX;
  public int velY;
  public int pushX;
  public int pushY;
  public int posX;
  public int posY;
  public int fallFrames;
  public boolean facingLeft;
  public int typeId;
  public int kind;
  public int layer;
  public int stage;
  public int cooldown;
  public int damageTaken;
  public int timer;
  public boolean skipNextMove;
  public int phase;
  public int startY;
  public int idleTicks;
  public int homeY;
  public int counter;
  public int subState;
  public int cycle;
  /**
   * linkId names another object by id; it is resolved lazily into linked through
   * GameWorld.findObjectById, and -1 means none.
   */
  private int linkId;
  /**
   * Indices 4 and 5 are used by updateMeleeBehavior: 4 is reset when a new mode is picked and 5 counts
   * landed melee hits.
   */
  private int[] boundsCache;
  public Actor parent;
  /**
   * The one actor that currently owns the fight; dying actors clear it only if it still points at
   * them.
   */
  public static Actor attacker;
  /**
   * Scratch slot: the code reads the new object from here right after createSprite, adds it to the
   * world, then nulls it so the next spawn starts clean.
   */
  public static Actor grabbedItem;
  private static int savedY;
  private static boolean ladderHit;
  public static boolean clampEnabled;
  public static int forcedTop;
  static byte mode;
  /**
   * When true, control has been swapped, so escort logic targets the companion instead of the
   * player and ambush hits also force the player into state 58.
   */
  public static boolean isPlayer;
  static boolean ended;
  static int sceneTimer;
  boolean inRange;
  boolean engaged;
  boolean aware;
  int distance;
  int keepDistance;
  int attackRange;
  /**
   * Indexed by GameWorld.stageIndex; escort state 16 subtracts one hundredth of the entry from
   * cooldown.
   */
  public static final int[] DAMAGE_TABLE;
  public static final int[] FRAMES_E;
  /**
   * routeIds, routeStep and routeNodes run in parallel: step n waits for key routeIds[n] while
   * routeNodes[n] stays at x 4 or more.
   */
  static int[] routeIds;
  static int routeStep;
  static int routePhase;
  static Actor[] routeNodes;
  /**
   * Read by escort state 17 when its animation ends; a cycle-1 actor clears it at the end of every
   * update, so a request only lives until that point.
   */
  public static boolean fireRequested;
  private static int savedMode;
  /**
   * savedMode and savedJump are copied from the contact point that launched the player into state
   * 63.
   */
  private static int savedJump;
  static boolean resetFlag;

  /**
   * Melee enemy: wait in state 0, then attack in one of three modes chosen by chooseMode, take
   * hits in 5, and die through 6 into 7 where it is removed.
   */
  final void updateMeleeBehavior() {
    this.updateSensing();
    if (this.nextAction != -1) {
      this.setState(this.nextAction);
      this.nextAction = -1;
    }

    switch (this.state) {
      case 0:
        this.velX = 0;
        if (this.engaged) {
          // Claiming attacker and setting the world clamp each idle tick keeps both set while this
          // enemy is engaged.
          attacker = this;
          GameWorld.clampEnabled = 1;
          --this.timer;
          if (this.timer <= 0) {
            // chooseMode reads the current subState, so the new mode depends on the previous one.
            this.subState = this.chooseMode();
            this.boundsCache[4] = 0;
            switch (this.subState) {
              case 0:
                this.setState(2);
                break;
              case 1:
                this.setState(17);

                // Drops three objects at the player's x minus 12, at it, and plus 12, each
                // jittered by up to 2 px, at this actor's y plus 4; linkId ties them back to this
                // actor's typeId.
                for (int i = 0; i < 3; i++) {
                  this.createSprite(19, 17, 5, 102);
                  grabbedItem.flags |= 16;
                  grabbedItem.posX = GameWorld.player.posX + (i - 1) * 12;
                  grabbedItem.posX = grabbedItem.posX + GameWorld.randomRange(-2, 2);
                  grabbedItem.posY = this.posY + 4;
                  grabbedItem.linkId = this.typeId;
                  GameWorld.addObject(grabbedItem);
                  grabbedItem = null;
                }
                break;
              case 2:
                this.counter = 100;
                // Sets up mode 2: counter 100 and timer 11 are primed before state 19, whose
                // active frames keep forcing the player down.
                this.timer = 0xB;
                this.setState(19);
                GameWorld.player.fallUntilLanded();
            }
          }
        }
        break;
      case 2:
        this.velX = 0;
        if (this.isAnimDone() || this.timer == -8) {
          this.timer = 0;
          // After the wind-up, close enough means strike (3), otherwise a chase (4) if the player
          // is still engaged and sensed.
          if (this.inRange) {
            this.timer = 0;
            this.setState(3);
          } else if (this.engaged && this.aware) {
            this.setState(4);
          }
        }
        break;
      case 3:
        this.velX = 0;
        if (this.isAnimDone()) {
          // timer is set to 1 by any contact during the strike, so a landed hit leads to state 11
          // (reposition) and a miss leads to state 8.
          if (this.timer > 0) {
            this.setState(11);
          } else {
            this.setState(8);
          }
        } else if (this.prevBounds[0] != this.prevBounds[2]
            && this.intersects(GameWorld.player.bounds, this.prevBounds)) {
          if (GameWorld.player.state == 58 && this.isPlayerAhead()) {
            GameWorld.player.interact(34, 0, 0, this);
            break;
          }

          if (GameWorld.player.state == 77) {
            this.timer = 1;
            GameWorld.player.interact(42, 4, 0, this);
            break;
          }

          this.timer = 1;
          // Counts plain hits; at three or more the post-switch block spawns an effect over the
          // player.
          this.boundsCache[5]++;
          GameWorld.player.interact(4, 0, 0, this);
        }
        break;
      case 4:
        // Moves at 10 px per tick; losing engagement or awareness drops back to idle even if the
        // range test passed.
        this.velX = !this.facingLeft ? -2560 : 2560;
        if (this.engaged) {
          if (this.inRange) {
            this.velX = 0;
            this.setState(3);
          }
        } else {
          this.setState(0);
        }

        if (!this.aware) {
          this.setState(0);
        }
        break;
      case 5:
        this.child = null;
        GameWorld.player.velX = 0;
        this.velX = 0;
        // cooldown acts as remaining health: the clamp is released as soon as it runs out, even
        // before the hit animation finishes.
        if (this.cooldown <= 0) {
          GameWorld.clampEnabled = 0;
        }

        if (this.isAnimDone()) {
          // Both flipFacing and the flag toggle run, so the recoil leaves the actor turned the
          // other way.
          this.flipFacing();
          this.facingLeft = !this.facingLeft;
          this.velX = 0;
          // Above zero the actor survives and either repositions (11) when timer runs out or
          // recovers (10); otherwise it dies via 6.
          if (this.cooldown > 0) {
            if (--this.timer <= 0) {
              this.setState(11);
            } else {
              this.setState(10);
            }
          } else {
            this.setState(6);
          }
        }
        break;
      case 6:
        this.velX = 0;
        this.velY = 0;
        // frameIndex 0 with frameTick 0 picks one point of the death animation, and only for cycle
        // other than 0.
        if (this.cycle != 0 && this.frameIndex == 0 && this.frameTick == 0) {
          GameWorld.playSongOnce(16);
        }

        if (this.cooldown <= 0) {
          GameWorld.clampEnabled = 0;
        }

        if (this.isAnimDone()) {
          if (attacker == this) {
            attacker = null;
          }

          this.setState(7);
        }
        break;
      case 7:
        GameWorld.clampEnabled = 0;
        // Removal happens on the first tick in state 7, after the death animation of state 6 has
        // finished.
        GameWorld.removeObject(this);
        break;
      case 8:
        this.velX = 0;
        if (this.isAnimDone()) {
          this.timer = 25;
          this.setState(9);
          this.child = null;
          // The effect 12 px above the top edge only appears for cycle 0 actors.
          if (this.cycle == 0) {
            this.spawnEffect(32, this.posX, this.bounds[1] - 12);
          }
        }
        break;
      case 9:
      // States 9 and 10 re-enter 10 every tick while timer is above zero, so timer counts down one
      // per tick until it reaches 11 or dies via 6.
      case 10:
        this.velX = 0;
        if (this.cooldown > 0) {
          if (--this.timer <= 0) {
            this.setState(11);
          } else {
            this.setState(10);
          }
        } else {
          this.setState(6);
        }
        break;
      case 11:
        this.child = null;
        this.velX = 0;
        if (this.isAnimDone()) {
          this.setState(16);
          int found = 0;

          // Pick a spot 90 px to either side of the player, clamped to the patrol range.
          for (int tries = 0; found == 0; tries++) {
            this.homeY = GameWorld.player.posX + (GameWorld.randomRange(0, 2) == 0 ? 90 : -90);
            // Accepts only a point strictly inside startY..idleTicks, or snaps to an end if it
            // lands within 18 px outside it. Example: ends 100 and 300, player at 250: plus 90
            // gives 340, which is past 318 and retried; minus 90 gives 160 and is accepted.
            if (this.homeY > this.startY && this.homeY < this.idleTicks) {
              found = 1;
            } else if (this.homeY < this.startY && this.homeY > this.startY - 18) {
              this.homeY = this.startY;
              found = 1;
            } else if (this.homeY > this.idleTicks && this.homeY < this.idleTicks + 18) {
              this.homeY = this.idleTicks;
              found = 1;
            } else if (tries > 5000) {
              if (this.posX > (this.startY + this.idleTicks) / 2) {
                this.homeY = this.startY;
              } else {
                this.homeY = this.idleTicks;
              }

              found = 1;
            }
          }
        }
        break;
      case 12:
        this.velX = 0;
        if (this.isAnimDone()) {
          this.setState(0);
        }
        break;
      case 13:
      case 14:
      case 15:
        this.child = null;
        // States 13 to 15 hold only while the player stays in states 70 to 72; any other player
        // state sends this actor to 9.
        if (GameWorld.player.state < 70 || GameWorld.player.state > 72) {
          this.setState(9);
        }
        break;
      case 16:
        this.engaged = true;
        // Arrival is when the remaining gap is no larger than one tick's step. Example: posX 100,
        // homeY 105, velX 2560 gives 5 minus 10, so the actor snaps to 105 and goes to 12.
        if (Math.abs(this.posX - this.homeY) - Math.abs(this.velX >> 8) <= 0) {
          this.velX = 0;
          this.posX = this.homeY;
          this.setState(12);
        } else {
          if (this.posX < this.homeY) {
            this.facingLeft = false;
          } else {
            this.facingLeft = true;
          }

          this.velX = this.facingLeft ? -2560 : 2560;
        }
        break;
      case 17:
        if (this.isAnimDone()) {
          this.setState(18);
          this.timer = 30;
        }
        break;
      case 18:
        if (--this.timer <= 0) {
          this.setState(0);
        }
        break;
      case 19:
        this.velX = 0;
        if (this.isAnimDone()) {
          this.timer = 5;
          this.setState(0);
        } else if (this.prevBounds[0] != this.prevBounds[2]) {
          GameWorld.player.fallUntilLanded();
          GameWorld.player.interact(43, 0, 0, this);
        }
    }


    // While engaged in states 2 to 4, three or more landed hits in mode 0 keep an effect 43 px
    // above the player; child is read right after spawnEffect and its x follows the player.
    // Otherwise child is dropped.
    if (this.engaged
        && (this.state == 3 || this.state == 4 || this.state == 2)) {
      if (GameWorld.player.state != 58
          && this.cycle == 0
          && this.subState == 0
          && this.boundsCache[5] >= 3) {
        this.spawnEffect(0, GameWorld.player.posX, GameWorld.player.posY - 43);
        this.child.posX = GameWorld.player.posX;
      } else {
        this.child = null;
      }
    }

    // updateCombat gets the FRAMES_E entry for the current stageIndex, so all states share the same
    // combat step.
    this.updateCombat(FRAMES_E[GameWorld.stageIndex]);
  }

  /**
   * Minimal enemy: it idles in 0, and a hit in 5 ends in recovery (10) or death (6), with any
   * other state folded back to 0 or 6 by cooldown.
   */
  final void updateMeleeSimple() {
    this.updateSensing();
    switch (this.state) {
      case 0:
        this.velX = 0;
        break;
      case 1:
      case 2:
      case 3:
      case 4:
      default:
        if (this.cooldown <= 0) {
          this.setState(6);
        } else {
          this.setState(0);
        }
        break;
      case 5:
        this.child = null;
        if (this.isAnimDone()) {
          this.flipFacing();
          this.facingLeft = !this.facingLeft;
          this.velX = 0;
          if (this.cooldown <= 0) {
            this.setState(6);
            GameWorld.addScore(0);
          } else {
            this.setState(10);
          }
        }
    }

    this.updateCombat(FRAMES_E[GameWorld.stageIndex]);
  }

  /**
   * Next attack mode from the previous one: from 0 the roll must exceed 3 for mode 1, else 0; from
   * 1 it is 0 unless the roll is at most 1, then 2; from 2 or any other value it is 1.
   */
  final int chooseMode() {
    switch (this.subState) {
      case 0:
        return GameWorld.randomRange(0, 10) > 3 ? 1 : 0;
      case 1:
        if (GameWorld.randomRange(0, 10) > 1) {
          return 0;
        }

        return 2;
      case 2:
        return 1;
      default:
        return 1;
    }
  }

  /**
   * Returns 0 while waiting, 2 when the current route node has an x below 4, and 1 once all three
   * steps are done and the animation has finished; the third key press also enters state 78.
   */
  final int checkRoute() {
    switch (routePhase) {
      case 0:
        if (routeStep >= 3 && this.isAnimDone()) {
          return 1;
        }

        if (routeStep < 3) {
          if (routeNodes[routeStep].posX < 4) {
            return 2;
          }

          if (GameWorld.isKeyPressed(routeIds[routeStep])) {
            routeStep++;
            if (routeStep >= 3) {
              this.setState(78);
            }
          }
          break;
        }
    }

    return 0;
  }

  final void updateEscort() {
    // cycle 0 skips everything, so ending a walk by setting cycle to 0 leaves the actor inert.
    if (this.cycle != 0) {
      if ((this.cycle == 1 || this.cycle == 2 || this.cycle == 3)
          && this.isPlayerNear()) {
        GameWorld.focusActor = this;
      }

      if (this.cycle == 1 && !isPlayer && this.isPlayerNear()) {
        GameWorld.companion.setState(28);
      }

      Actor target;
      if (isPlayer) {
        target = GameWorld.companion;
      } else {
        target = GameWorld.player;
      }

      // Set every tick before updateSensing so they match the current isPlayer side.
      this.attackRange = isPlayer ? 50 : 10;
      this.keepDistance = isPlayer ? -1 : 33;
      this.updateSensing();
      if (this.nextAction != -1) {
        this.setState(this.nextAction);
        this.nextAction = -1;
      }

      switch (this.state) {
        case 0:
          this.velX = 0;
          if (this.engaged) {
            // cycle 1 is the fighter, cycles 2 and 3 walk across the area pushing the target
            // aside, and cycle -1 (set on projectiles) matches neither branch.
            if (this.cycle == 1) {
              if (attacker == null) {
                attacker = this;
                GameWorld.clampEnabled = 1;
              }

              // The non-controlled fighter grapples (13) when closer than 35 px; otherwise it
              // throws a projectile, state 8 when control is swapped and state 3 when not.
              if (this.inRange) {
                if (!isPlayer && this.distance < 35) {
                  this.setState(13);
                } else {
                  this.setState(isPlayer ? 8 : 3);
                }
              } else if (this.engaged && this.aware) {
                this.setState(1);
              }
            } else if (this.cycle == 2 || this.cycle == 3) {
              this.setState(1);
            }
          }
          break;
        case 1:
          // cycle 3 walks at 4 px per tick, others at 3.
          if (this.cycle == 3) {
            this.velX = !this.facingLeft ? -1024 : 1024;
          } else {
            this.velX = !this.facingLeft ? -768 : 768;
          }

          if (this.cycle == 1) {
            if (this.engaged) {
              if (this.inRange) {
                this.velX = 0;
                if (!isPlayer && this.distance < 35) {
                  this.setState(13);
                } else {
                  this.setState(isPlayer ? 8 : 3);
                }
              }
            } else {
              this.setState(0);
            }
          } else if (this.cycle == 2 || this.cycle == 3) {
            // Push the target out of this actor's bounds.
            if (this.intersects(this.bounds, target.bounds)) {
              if (this.posX >= target.posX) {
                target.posX = this.bounds[0] + (target.bounds[0] - target.posX);
              } else if (this.posX <= target.posX) {
                target.posX = this.bounds[2] + (target.bounds[2] - target.posX);
              }
            }

            // The walk ends when moving toward lower x it reaches startY or toward higher x it
            // reaches idleTicks; cycle becomes 0 so later ticks do nothing.
            if ((
                !this.facingLeft && this.posX <= this.startY)
                || (this.facingLeft && this.posX >= this.idleTicks)) {
              this.velX = 0;
              this.cycle = 0;
              this.setState(0);
            }
          }
          break;
        case 3:
        case 8:
          this.velX = 0;
          // Spawns the projectile at frame 4, 15 px off this actor's x and 40 px up.
          if (this.frameIndex == 4 && this.frameTick == 0) {
            this.createSprite(50, 40, 4, this.layer);
            grabbedItem.posX += this.facingLeft ? 15 : -15;
            grabbedItem.posY -= 40;
            // Speed is chosen to cover the distance in 6 ticks in 8.8 fixed point; the shift
            // applies to the difference. Example: target 60 px away gives 15360 / 6 = 2560, so 10
            // px per tick.
            grabbedItem.startY = (target.posX - this.posX << 8) / 6;
            if (this.state == 3) {
              grabbedItem.idleTicks = 0;
            } else {
              // State 8 also aims at the vertical centre of the target's bounds; state 3 throws
              // flat.
              grabbedItem.idleTicks =
                  ((target.bounds[1] + target.bounds[3]) / 2 - this.posY << 8)
                      / 6;
            }

            grabbedItem.facingLeft = target.posX >= this.posX;
            grabbedItem.flags |= 16;
            // cycle -1 keeps the projectile inside updateEscort without entering the fighter or
            // walker branches.
            grabbedItem.cycle = -1;
            GameWorld.addObject(grabbedItem);
            grabbedItem = null;
          }

          if (this.isAnimDone()) {
            this.setState(0);
          }
          break;
        case 4:
          // Projectile in flight; its speed is kept in startY / idleTicks.
          this.velX = this.startY;
          this.velY = this.idleTicks;
          // Overlapping the player's prevBounds stops the projectile before the target test runs.
          if (this.intersects(this.bounds, GameWorld.player.prevBounds)) {
            this.velY = 0;
            this.velX = 0;
            this.setState(5);
          } else if (this.intersects(this.bounds, target.bounds)) {
            this.velY = 0;
            this.velX = 0;
            this.setState(5);
            // When the target is the companion, a hit swaps control back: isPlayer false,
            // companion layer 100 and player layer 101.
            if (isPlayer) {
              target.interact(42, 23, 0, this);
              GameWorld.announceTicks = 27;
              isPlayer = false;
              GameWorld.companion.layer = 100;
              GameWorld.player.layer = 101;
              GameWorld.companion.setState(28);
            } else if (target.state != 58) {
              target.interact(42, 4, 0, this);
            } else {
              target.interact(34, 0, 0, this);
            }
          } else if (this.posX - GameWorld.cameraX > 128
              || this.posX - GameWorld.cameraX < 0
              || this.posY - GameWorld.cameraY > 160
              || this.posY - GameWorld.cameraY < 0) {
            GameWorld.removeObject(this);
          }
          break;
        case 5:
        case 12:
          if (this.isAnimDone()) {
            GameWorld.removeObject(this);
            // Only state 12 releases shared sprites after removal; state 5 just removes.
            if (this.state == 12) {
              GameWorld.releaseSprites();
            }
          }
          break;
        case 7:
          if (this.isAnimDone()) {
            this.setState(0);
          }
          break;
        case 10:
          if (this.isAnimDone()) {
            // Defeat of the fighter swaps control back, puts the player in 90 and ends in 12,
            // which removes this actor.
            GameWorld.announceTicks = 27;
            GameWorld.addScore(0);
            isPlayer = false;
            GameWorld.companion.layer = 100;
            GameWorld.player.layer = 101;
            GameWorld.player.setState(90);
            GameWorld.companion.setState(28);
            this.setState(12);
          }
          break;
        case 11:
          if (this.isAnimDone()) {
            if (this.cycle == 1) {
              this.setState(0);
              GameWorld.announceTicks = 27;
              isPlayer = false;
              resetFlag = false;
              GameWorld.companion.layer = 100;
              GameWorld.player.layer = 101;
              GameWorld.player.setState(90);
              GameWorld.companion.setState(28);
            } else {
              this.setState(1);
            }
          }
          break;
        case 13:
          // frameIndex modulo 14 treats the grapple as a repeating 14-frame cycle; from frame 4
          // on, a player within 40 px on the facing side is shoved 4 px per tick.
          if (this.frameIndex % 14 == 4) {
            GameWorld.startShake(10, false);
          }

          if (this.frameIndex % 14 >= 4) {
            if (this.facingLeft
                && GameWorld.player.posX > this.posX
                && GameWorld.player.posX < this.posX + 40) {
              GameWorld.player.posX += 4;
            } else if (!this.facingLeft
                && GameWorld.player.posX < this.posX
                && GameWorld.player.posX > this.posX - 40) {
              GameWorld.player.posX -= 4;
            }
          }

          if (this.intersects(this.prevBounds, target.bounds)) {
            // Damage is only dealt on frame 4 while the hit box overlaps the target.
            if (this.frameIndex == 4) {
              if (GameWorld.player.state == 58
                  && GameWorld.player.facingLeft == this.facingLeft) {
                target.interact(34, 0, 0, this);
              } else {
                target.interact(4, 4, 0, this);
              }
            }
          }

          if (this.isAnimDone()) {
            this.setState(15);
            mode = 0;
          }
          break;
        case 15:
          if (this.isAnimDone()) {
            if (this.isPlayerBehind()) {
              this.spawnEffect(2, this.posX, this.posY - 65);
            }

            this.setState(16);
            this.timer = 0;
            // homeY counts hits taken in the window; under 2 the window lasts 70 ticks, otherwise
            // the count is reset and it lasts 140.
            if (this.homeY < 2) {
              this.counter = 70;
            } else {
              this.homeY = 0;
              this.counter = 140;
            }
          }
          break;
        case 16:
          // A hit needs overlap with the target's hit box and the two facing flags to differ.
          if (this.intersects(this.bounds, target.prevBounds)
              && this.facingLeft == !target.facingLeft) {
            this.homeY++;
            // Setting timer to counter makes the increment below reach the limit, so any hit ends
            // the window this tick unless cooldown ran out, which leads to 10.
            this.timer = this.counter;
            this.cooldown -= DAMAGE_TABLE[GameWorld.stageIndex] / 100;
            if (this.cooldown <= 0) {
              this.setState(10);
              this.velX = 0;
              break;
            }
          }

          this.timer++;
          if (GameWorld.player.state == 105) {
            if (this.child == null
                || this.child.kind == 3
                && this.child.state != 5) {
              this.child = null;
              this.spawnEffect(5, this.posX, this.posY - 90);
            }

            // With the player in state 105 and the key held, the actor turns around at x 541 or
            // 640 and carries the player in 17 at 2 px per tick.
            if (GameWorld.isKeyPressed(65568)) {
              if (!this.facingLeft && this.posX <= 541) {
                this.facingLeft = true;
              }

              if (this.facingLeft && this.posX >= 640) {
                this.facingLeft = false;
              }

              this.setState(17);
              this.velX = this.facingLeft ? 512 : -512;
              break;
            }
          }

          if (this.timer >= this.counter) {
            this.velX = 0;
            this.setState(0);
            if (GameWorld.player.state == 105) {
              GameWorld.player.setState(60);
            }

            this.child = null;
          }
          break;
        case 17:
          // The player is held 15 px from this actor, on the side set by the player's own facing.
          GameWorld.player.posX =
              this.posX + (GameWorld.player.facingLeft ? 15 : -15);
          if (this.child != null) {
            this.child.posX = this.posX;
          }

          if (this.isAnimDone()) {
            this.velX = 0;
            // A pending fire request swaps control: isPlayer true, companion cooldown 150, its y
            // saved, layers swapped, then 18.
            if (fireRequested) {
              GameWorld.announceTicks = 27;
              isPlayer = true;
              GameWorld.companion.cooldown = 150;
              savedY = GameWorld.companion.posY;
              applyCompanionSwap();
              GameWorld.companion.setState(28);
              GameWorld.companion.layer = 101;
              GameWorld.player.layer = 100;
              this.setState(18);
              this.child = null;
              this.timer = 0;
            } else {
              this.setState(16);
            }
          }
          break;
        case 18:
          this.timer++;
          // After 300 ticks in 18 focusActor is sent to 11 and the player to 60.
          if (this.timer > 300) {
            GameWorld.focusActor.setState(11);
            GameWorld.player.setState(60);
          }
      }

      if (this.cycle == 1) {
        fireRequested = false;
      }
    }
  }

  /**
   * Ambushing enemy: waits in 1, charges in 3, strikes in 4 to 7 with a random pause, and dies
   * through 8, 9 or 16 to 12.
   */
  final void updateInteraction() {
    this.updateSensing();
    // Special case for typeId 340 on level 0: while alive and within 160 by 50 px it keeps an
    // effect 50 px above the player, and the player's child is released when farther than 63 px or
    // once this one dies.
    if (this.typeId == 340 && GameWorld.levelIndex == 0) {
      if (this.cooldown > 0
          && Math.abs(this.posX - GameWorld.player.posX) < 160
          && Math.abs(this.posY - GameWorld.player.posY) < 50) {
        GameWorld.player.spawnEffect(
            5,
            (GameWorld.player.bounds[0] + GameWorld.player.bounds[2]) / 2,
            GameWorld.player.posY - 50);
      }

      if (this.cooldown > 0
          && Math.abs(this.posX - GameWorld.player.posX) > 63
          && GameWorld.player.child != null) {
        GameWorld.player.releaseChild();
      }

      if (this.cooldown <= 0) {
        GameWorld.player.releaseChild();
      }

      if (GameWorld.player.child != null
          && GameWorld.player.child.kind == 3
          && GameWorld.player.child.state == 5) {
        GameWorld.player.child.posX =
            (GameWorld.player.bounds[0] + GameWorld.player.bounds[2]) / 2;
        GameWorld.player.child.posY = GameWorld.player.posY - 50;
      }
    }

    switch (this.state) {
      case 0:
        this.velX = 0;
        if (this.engaged) {
          if (this.inRange) {
            this.setState(4);
          } else if (this.aware) {
            this.setState(3);
          }
        }

        // Without a transition the idle state is re-entered when its animation ends.
        if (this.isAnimDone()) {
          this.setState(0);
        }
        break;
      case 1:
        // Waits while the player is in a jump state within 128 px facing the same way; it closes
        // at 5 px per tick until within 75 px, then springs (2) at the end of its animation.
        if (isJumpKind(GameWorld.player.state)
            && this.distance < 128
            && this.facingLeft == GameWorld.player.facingLeft) {
          if (this.distance < 75) {
            this.velX = 0;
            if (this.isAnimDone()) {
              this.setState(2);
            }
          } else {
            this.velX = !this.facingLeft ? -1280 : 1280;
          }
        } else {
          this.velX = 0;
        }
        break;
      case 2:
        if (this.isAnimDone()) {
          this.setState(3);
        }
        break;
      case 3:
        this.velX = !this.facingLeft ? -1280 : 1280;
        if (this.engaged) {
          if (this.inRange) {
            this.setState(4);
          }
        } else {
          this.setState(0);
        }

        if (!this.aware) {
          this.setState(0);
        }
        break;
      case 4:
        this.velX = 0;
        if (this.isAnimDone()) {
          // The pause before the strike is drawn from randomRange(5, 15) and counted down in state
          // 5.
          this.timer = GameWorld.randomRange(5, 0xF);
          this.setState(5);
        }
        break;
      case 5:
        this.velX = 0;
        --this.timer;
        if (this.timer <= 0) {
          this.setState(6);
        }
        break;
      case 6:
        this.velX = 0;
        if (this.isAnimDone()) {
          this.timer = 10;
          this.setState(7);
        } else {
          if (this.prevBounds[0] != this.prevBounds[2]
              && this.intersects(GameWorld.player.bounds, this.prevBounds)) {
            // With control swapped, the player is turned toward this actor and forced into 58
            // before the block test, so isPlayerAhead decides between interact 34 and 4.
            if (isPlayer) {
              GameWorld.player.facingLeft = GameWorld.player.posX >= this.posX;
              GameWorld.player.setState(58);
            }

            if (GameWorld.player.state == 58 && this.isPlayerAhead()) {
              GameWorld.player.interact(34, 0, 0, this);
            } else {
              GameWorld.player.interact(4, 0, 0, this);
            }
          }

          // The companion can also be hit, but only with control swapped.
          if (isPlayer
              && this.prevBounds[0] != this.prevBounds[2]
              && this.intersects(GameWorld.companion.bounds, this.prevBounds)) {
            GameWorld.companion.interact(4, 0, 0, this);
          }
        }
        break;
      case 7:
        this.velX = 0;
        --this.timer;
        if (this.timer <= 0) {
          if (this.inRange) {
            this.setState(4);
          } else if (this.engaged && this.aware) {
            this.setState(3);
          }
        }
        break;
      case 8:
        this.velX = 0;
        if (this.isAnimDone()) {
          this.flipFacing();
          this.facingLeft = !this.facingLeft;
          this.velX = 0;
          // Survivors recover through 7 with the timer left by the strike; otherwise 9 plays the
          // death.
          if (this.cooldown > 0) {
            this.setState(7);
          } else {
            this.setState(9);
          }
        }
        break;
      case 9:
        this.velX = 0;
        this.velY = 0;
        if (this.isAnimDone()) {
          if (attacker == this) {
            attacker = null;
          }

          this.setState(12);
          // Clearing bit 16 (AND with -17) is done both on entering 12 and on every tick in it.
          this.flags &= -17;
        }
        break;
      case 12:
        if (attacker == this) {
          attacker = null;
        }

        this.cooldown = 0;
        this.flags &= -17;
        break;
      case 15: {
        this.velX = 0;
        this.velY = 0;
        // Coordinates divided by 12 give tile cells; bottom / 12 + 1 is the row below the feet.
        // Example: right edge 130, bottom 95 checks column 10, rows 8 and 7, and the head row.
        int bottom = this.bounds[3];
        int edgeX = this.bounds[2];
        if (this.facingLeft) {
          edgeX = this.bounds[0];
        }

        // Step over a one-tile ledge: solid below, free at foot and head height.
        boolean blocked =
            GameWorld.tileAtOrZero(edgeX / 12, bottom / 12 + 1) >= 12
                &&
                GameWorld.tileAtOrZero(edgeX / 12, bottom / 12) < 12
                && GameWorld.tileAtOrZero(edgeX / 12,
                    this.bounds[1] / 12) < 12;
        // When the test passes the actor moves 10 px toward its facing each tick of state 15.
        if (blocked) {
          if (this.facingLeft) {
            this.posX -= 10;
          } else {
            this.posX += 10;
          }
        }

        if (this.isAnimDone()) {
          this.setState(0);
        }
        break;
      }
      case 16:
        this.pushX = 0;
        this.velX = 0;
        // The death song is requested at frame 15 of the animation.
        if (this.frameIndex == 15 && this.frameTick == 0) {
          GameWorld.playSongOnce(14);
        }

        if (this.isAnimDone()) {
          this.flipFacing();
          this.facingLeft = !this.facingLeft;
          this.velX = 0;
          this.cooldown = 0;
          this.setState(12);
        }
        break;
      case 17:
      case 18:
        if (this.isAnimDone()) {
          this.cooldown = 0;
          GameWorld.addScore(0);
          this.setState(12);
          GameWorld.playSongOnce(14);
        }
    }

    this.updateCombat(FRAMES_E[GameWorld.stageIndex]);
  }

  /**
   * Contact points that capture the player: state 0 and 1 snap the player onto this object, 5
   * launches, and 7 times a hold before releasing.
   */
  private void updateContact() {
    switch (this.state) {
      case 0:
        // Captures a player in a state accepted by isSolidKind who overlaps, unless the player's
        // previous state was 50, 41 or 44, so an object just left does not grab again at once.
        if (isSolidKind(GameWorld.player.state)
            && this.intersects(GameWorld.player.bounds, this.bounds)
            && GameWorld.player.prevState != 50
            && GameWorld.player.prevState != 41
            && GameWorld.player.prevState != 44) {
          GameWorld.clearInput();
          GameWorld.player.posX = this.posX;
          GameWorld.player.posY = this.posY;
          GameWorld.player.velY = 0;
          GameWorld.player.velX = 0;
          // idleTicks 1 puts the player in 39 instead of 41 and also sets ladderHit and shares
          // linked with the companion.
          GameWorld.player.setState(this.idleTicks == 1 ? 39 : 41);
        }

        if (this.idleTicks == 1
            && this.intersects(GameWorld.player.bounds, this.bounds)) {
          ladderHit = true;
          if (this.linked == null && this.linkId != -1) {
            this.linked = GameWorld.findObjectById(this.linkId);
          }

          GameWorld.companion.linked = this.linked;
        }

        if (GameWorld.companion != null
            && this.intersects(GameWorld.companion.bounds, this.bounds)
            && GameWorld.companion.state == 7) {
          if (this.linked == null && this.linkId != -1) {
            this.linked = GameWorld.findObjectById(this.linkId);
          }

          GameWorld.companion.linked = this.linked;
        }

        // counter, when not -1, is the id of another object; once that object's stage reaches 2
        // this one moves to 4 and sets bit 128 when the animation ends.
        if (this.counter != -1) {
          Actor trigger = GameWorld.findObjectById(this.counter);
          if (trigger.stage >= 2) {
            this.setState(4);
          }
        }
        break;
      case 1:
        if (isSolidKind(GameWorld.player.state)
            && this.intersects(GameWorld.player.bounds, this.bounds)) {
          GameWorld.player.posX = this.posX;
          GameWorld.player.posY = this.posY;
          GameWorld.player.velY = 0;
          GameWorld.player.velX = 0;
          // One-shot capture: queues 73 for the player and starts a 45-tick hold in state 7.
          GameWorld.player.nextAction = 73;
          GameWorld.player.setState(this.idleTicks == 1 ? 39 : 41);
          this.setState(7);
          this.timer = 45;
          GameWorld.clearInput();
          if (this.idleTicks == 1
              && this.intersects(GameWorld.player.bounds, this.bounds)) {
            ladderHit = true;
            if (this.linked == null && this.linkId != -1) {
              this.linked = GameWorld.findObjectById(this.linkId);
            }

            GameWorld.companion.linked = this.linked;
          }
        }
        break;
      case 2:
        if (this.isAnimDone()) {
          this.setState(3);
        }
        break;
      case 4:
        if (this.isAnimDone()) {
          this.flags |= 128;
        }
        break;
      case 5:
        if (isSolidKind(GameWorld.player.state)
            && this.intersects(GameWorld.player.bounds, this.bounds)
            && GameWorld.player.state != 63
            && (GameWorld.player.state != 64 || GameWorld.player.velY >= 0)) {
          GameWorld.player.posX = this.posX;
          GameWorld.player.posY = this.posY;
          GameWorld.player.velY = 0;
          GameWorld.player.velX = 0;
          GameWorld.player.setState(63);
          this.setState(6);
          savedMode = this.subState;
          // savedJump is never positive: idleTicks 6 gives -6 and faces left, idleTicks -6 gives
          // -6 and faces right.
          if (this.idleTicks > 0) {
            savedJump = -this.idleTicks;
            GameWorld.player.facingLeft = true;
          } else {
            savedJump = this.idleTicks;
            GameWorld.player.facingLeft = false;
          }
        }
        break;
      case 6:
        if (this.isAnimDone()) {
          this.setState(5);
        }
        break;
      case 7:
        // Leaving the object, unless in 41, sets timer to 1 so the hold ends this tick.
        if (!this.intersects(GameWorld.player.bounds, this.bounds)
            && GameWorld.player.state != 41) {
          this.timer = 1;
        }

        if (this.timer > 1
            && (GameWorld.player.state == 39
            || GameWorld.player.state == 41
            || GameWorld.player.state == 73)) {
          this.timer--;
        }

        // At timer 1 a player still held in 41 or 73 goes to 23 and moves 50 px in y; the object
        // then plays 2 and settles in 3.
        if (this.timer == 1) {
          if (GameWorld.player.state == 41
              || GameWorld.player.state == 73) {
            GameWorld.player.setState(23);
            GameWorld.player.posY += 50;
            this.timer = 0;
          }

          this.setState(2);
        }
    }
  }
}
