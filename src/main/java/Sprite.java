import javax.microedition.lcdui.Graphics;

public final class Sprite {
  public int fixedX;
  public int fixedY;
  public int flags;
  /**
   * -1 means no state, and for nextActionId no queued change.
   */
  public int group = -1;
  public int nextActionId = -1;
  public int action = -1;
  public int frame;
  public int frameTicks;
  public int tickCount;
  public int[] bounds;  // {left, top, right, bottom}
  public int[] focusRect;
  public int[] hitbox;
  public boolean boundsDirty;
  public boolean frameEnded;
  public Animation bank;
  public Sprite child;
  public Sprite linked;
  public int velocityX;
  public int velocityY;
  public int accelX;
  public int accelY;
  public int posX;
  public int posY;
  public int fallFrames;
  public boolean facingLeft;  // facing direction: false=right, true=left
  public int id;
  public int type;
  public int layer;
  public int stateValue;
  public int health;
  public int pendingDamage;
  public int countdown;
  public boolean scripted;
  public int timer;
  public int attackFrame;
  public int attackTime;
  public int hp;
  public int cameraMode;
  public int maxX;
  public int mode;
  private int linkedId;
  private int lastId;
  private int[] kindData;
  public static boolean debug;
  public static boolean slowMotion;
  public static int slowMotionFactor;
  private static int[] tempRect = new int[4];
  public Sprite platform;
  public static Sprite lastSpawned;
  public static Sprite lastCreated;
  public static int comboStep;
  static final int[] codes = {52, 53, 54, 55, 102, 65568, 65568, 65568, 65568};
  public int anchorX;
  private int anchorY;
  private int headTile;
  private int belowHeadTile;
  private int aboveFeetTile;
  private int feetTile;
  private int belowFeetTile;
  private int leftWallTile;
  private int rightWallTile;
  private int leftFeetTile;
  private int rightFeetTile;
  private int leftMidTile;
  private int rightMidTile;
  private int topLeftTile;
  private int topRightTile;
  private int bottomLeftTile;
  private int bottomRightTile;
  private int previousFeetTile;
  private int stepHeightLeft;
  private int stepHeightRight;
  public boolean onGround;
  private boolean headBumped;
  private boolean wallOnLeft;
  private boolean wallOnRight;
  private boolean adjusting;
  private boolean moving;
  private static int leftBelow1;
  private static int rightBelow1;
  private static int leftBelow2;
  private static int rightBelow2;
  private static int leftBelow3;
  private static int rightBelow3;
  private static int leftBelow4;
  private static int rightBelow4;
  public static final int[] bankIds;
  public static byte spawnCounter;
  public static Graphics canvas;
  private int cooldown = 0;
  public static int cheatFrame;
  public static boolean grabInReach;
  private static int lastHeight;
  private static int fallStartY;
  private static int fallCapTicks;
  private static int walkTicks;
  private static boolean blockSpawned;
  private static boolean canAttack;
  private static boolean canGrabLedge;
  private static boolean canDropDown;
  private static boolean canWallJump;
  private static boolean canDash;
  private static boolean aimed;
  private static int jumpDirection;
  private static boolean turnPending;
  private static boolean exitPending;
  private static boolean attacking;
  private static boolean pressLatched;
  public static int aimX;
  public static int aimY;
  public static boolean cameraLocked;
  public static int levelWidth;
  public static int levelHeight;
  public static int coinCount;
  public static int bottomLimit;
  public static int hitCooldown;
  public static boolean bossDefeated;
  private static int lastAction;
  static boolean autoPlay;
  static boolean godMode;
  public static int capturedKeys;  // bitmask of keys captured by captureInputs
  static byte mountBoarded;
  static int lastFrameState;
  public static boolean inHero;
  static boolean powerActive;
  static int ropeAngle;
  static int ropeStartX;
  static int ropeStartY;
  static int ropeEndX;
  static int ropeEndY;
  static Sprite heldItem;
  private int climbSpeedLeft = 1365;
  private int climbSpeedRight = 1365;
  private int climbSpeedUp = 1365;
  private int climbSpeedDown = 1365;
  private int liftSpeed = 0;
  static boolean canClimbDown;
  static int[] hazardBox;
  static Sprite shot;
  static int shotStartX;
  static int shotStartY;
  static int shotAngle;
  static int continues;
  static final int[] ropeOffsets;
  static boolean trapHitDone;
  public static int gaugeValue;
  boolean targetInRange;
  boolean showHealthBar;
  boolean groundAhead;
  int distance;
  int keepDistance;
  int leashDistance;
  int attackRange;
  public static final int[] throwerHealth;
  public static final int[] bruteHealth;
  public static final int[] bruteMode1Health;
  public static final int[] kind26Health;
  public static final int[] kind50Health;
  public static final int[] hitDamage;
  private int waitAfterHit = 0;
  private boolean projectileActive = false;
  private boolean highThrow = false;
  private boolean projectileReturning = false;
  private boolean projectileHit = false;
  private int projectileFrame = 0;
  // projectile position (projectileX, projectileY), target (projectileTargetX,
  // projectileTargetY) and speed (projectileStepX, projectileStepY) are fixed point values (<< 8)
  private int projectileX = 0;
  private int projectileY = 0;
  private int projectileTargetX = 0;
  private int projectileTargetY = 0;
  private int projectileStepX = 0;
  private int projectileStepY = 0;
  public static int maxHealth;
  static final int[] pathX;
  static final int[] pathY;
  static int[] introKeys;
  static int introStep;
  static int introPhase;
  static Sprite[] linkedSprites;
  public static boolean soundOn;
  private static int ejectVelocityX;
  private static int ejectVelocityY;
  public static int spawnDelay;
  public static int bonus;
  boolean hasRider = false;
  public static byte[] bonusValues;
  public static int balanceOffset;
  public static boolean leanLeft;
  public static int bonusCount;
  public int viewDistance = 10;
  public int viewRange = 1;
  static boolean levelEnding;
  Sprite carryLeft = null;
  Sprite carryRight = null;
  static Sprite carrier;
  Sprite carriedActor = null;
  static boolean alertSet;
  public static short[] commandBuffer;
  public static int commandCount;
  public static byte[] commandArgs;
  public int snapshotIndex;
  // Rope animation frame: Game advances and wraps it while it draws the rope.
  public static int ropeFrame;
  // Game adds one to it each gameplay update; no Sprite code reads it.
  public static int playFrames;

  static {
    int[] directionKeys = {65568, 16388, 33024, 4112, 8256};
    bankIds = new int[] {
      0, 2, 1, 3, -1, -1, 6, 7,
      8, 9, -1, -1, 11, -1, 12, 13,
      15, -1, 16, 17, -1, -1, 18, 19,
      -1, 22, 23, 24, 26, 27, 28, 29,
      -1, 31, 31, 32, -1, -1, 33, 34,
      -1, 35, 25, -1, 36, -1, 37, -1,
      38, 39, 40, -1, 41,
    };
    spawnCounter = 0;
    bossDefeated = false;
    autoPlay = false;
    godMode = false;
    mountBoarded = 0;
    powerActive = false;
    ropeAngle = 0;
    ropeStartX = 0;
    ropeStartY = 0;
    ropeEndX = 0;
    ropeEndY = 0;
    heldItem = null;
    canClimbDown = true;
    hazardBox = null;
    shot = null;
    shotStartX = 0;
    shotStartY = 0;
    shotAngle = 0;
    continues = 0;
    ropeOffsets = new int[] {14, -27, 14, -33, 14, -35, 14, -39, 14, -41};
    trapHitDone = false;
    throwerHealth = new int[] {700, 700, 700};
    bruteHealth = new int[] {1000, 1000, 1000};
    bruteMode1Health = new int[] {1400, 1400, 1400};
    kind26Health = new int[] {120, 120, 120};
    kind50Health = new int[] {1000, 1000, 1000};
    hitDamage = new int[] {60, 60, 60};
    maxHealth = 1;
    pathX = new int[0];
    pathY = new int[0];
    int[][] paths = {pathX, pathY};
    introKeys = new int[5];
    spawnDelay = 20;
    bonusValues = new byte[32];
    levelEnding = false;
    carrier = null;
    alertSet = false;
  }

  /**
   * The array and child references are dropped; other fields are kept.
   */
  final void release() {
    bounds = null;
    focusRect = null;
    hitbox = null;
    child = null;
    kindData = null;
  }

  /**
   * Bit 0x100 marks the sprite being held as partner; it is cleared on the old partner before it
   * is set on the new one.
   */
  final void setCarrier(Sprite target) {
    if (linked != null) {
      linked.flags = linked.flags & 0xfffffeff;
      linked = null;
    }
    if (target != null) {
      linked = target;
      target.flags = target.flags | 0x100;
    }
  }

  /**
   * For kind 0, the listed target states record the current Y in the shared fallStartY before the
   * switch.
   */
  final void setAction(int newState) {
    if (type == 0) {
      if (newState == 23 || newState == 24 || newState == 14
          || newState == 6 || newState == 22 || newState == 63) {
        fallStartY = posY;
      }
      // Moving from 28 to 23 shifts Y down by the height of the bounds from before the switch.
      if (newState == 23 && action == 28) {
        posY += bounds[3] - bounds[1];
      }
    }
    // A kind-2 sprite in state 26 can leave that state only for 27.
    if (type == 2 && action == 26 && newState != 27) {
      return;
    }
    if (newState != action) {
      // group keeps the previous state, except that leaving 24 leaves it as it was.
      if (action != 24) {
        group = action;
      }
      action = newState;
      frame = 0;
      frameTicks = 0;
      tickCount = 0;
      // Clearing bit 0x40 lets advanceFrame run again after any real state change.
      flags = (flags & 0xffffffbf);
      boundsDirty = true;
      frameEnded = false;
    }
  }

  /**
   * Once the last frame has played, frame is pinned to the final frame of the state.
   */
  final boolean isAnimationDone() {
    if (frameEnded) {
      frame = bank.getFrameCount(action) - 1;
    }
    return frameEnded;
  }

  final void drawAt(int offsetX, int offsetY) {
    if (bank == null) {
      return;
    }
    int oldX = this.posX;
    int oldY = this.posY;
    // A non-negative frameTicks draws an animated frame; otherwise state chooses a whole action,
    // and after that frame chooses a single module.
    if (frameTicks >= 0) {
      bank.drawAnimFrame(canvas, action, frame, oldX, oldY, flags, offsetX, offsetY);
      return;
    }
    if (action >= 0) {
      bank.drawAction(canvas, action, oldX, oldY, flags);
      return;
    }
    if (frame >= 0) {
      bank.drawFrame(canvas, frame, oldX, oldY, flags, offsetX, offsetY);
    }
  }

  /**
   * Bit 0x40 in flags freezes the animation, and a frame duration of 0 holds the current frame.
   */
  final void advanceFrame() {
    if ((flags & 0x40) != 0) {
      return;
    }
    if (bank == null || frameTicks < 0) {
      return;
    }
    int td = bank.frameDuration(action, frame);
    if (td == 0) {
      return;
    }
    ++frameTicks;
    ++tickCount;
    if (td > frameTicks) {
      return;
    }
    frameTicks = 0;
    ++frame;
    // On a wrap the frame goes back to 0 and frameEnded stays true until the next state change.
    if (frame >= bank.getFrameCount(action)) {
      frame = 0;
      resetCooldown();
      frameEnded = true;
    }
  }

  /**
   * Only kinds 18 and 38 can hit the hero, and only in the listed states within a distance of 66.
   */
  public final boolean isAlert() {
    if (!showHealthBar || health <= 0) {
      return false;
    }
    int dx;
    int dy;
    if (type == 18) {
      dx = posX - Game.hero.posX;
      dy = posY - Game.hero.posY;
      if (Game.approxLength(dx, dy) < 66
          && (action == 26 || action == 7 || action == 0)) {
        return true;
      }
    } else if (type == 38) {
      dx = posX - Game.hero.posX;
      dy = posY - Game.hero.posY;
      if (Game.approxLength(dx, dy) < 66
          && (action == 9 || action == 10 || action == 18 || action == 0)) {
        return true;
      }
    }
    return false;
  }

  public Sprite() {
  }

  /**
   * Bit 0x1 of align makes the state change after positioning, so the alignment uses the bounds of
   * the old pose; without that bit the new pose and its bounds are applied first.
   */
  private void applyPose(int action, int align) {
    if (inHero && type == 2 && action == 17) {
      fallStartY = posY;
    }
    if ((align & 0x1) == 0) {
      setAction(action);
      computeBounds();
    }
    if ((align & 0x800) != 0) {
      posX = bounds[0];
    } else if ((align & 0x1000) != 0) {
      posX = bounds[2];
    } else if ((align & 0x4) != 0) {
      int midX = (bounds[0] + bounds[2]) >> 1;
      posX += anchorX - midX;
    } else if ((align & 0x8) != 0) {
      // Centres X in its 16-pixel column; posX 37 becomes 40.
      posX -= (posX % 16 - 8);
    }
    if ((align & 0x40) != 0) {
      posY = bounds[1];
    } else if ((align & 0x80) != 0) {
      posY = bounds[3];
    } else if ((align & 0x2000) != 0) {
      // Puts Y on the last pixel of the tile row above the bottom edge; bounds[3] = 37 gives 31.
      posY = (bounds[3] / 16) * 16 - 1;
    } else if ((align & 0x4000) != 0) {
      // Rounds the bottom edge to the closest row boundary first; 37 gives 47.
      posY = ((bounds[3] + 8) / 16) * 16 - 1;
    } else if ((align & 0x100) != 0) {
      posY = (bounds[1] / 16) * 16 - 1;
    } else if ((align & 0x200) != 0) {
      posY = (bounds[1] / 16 + 1) * 16 - 1;
    } else if ((align & 0x20) != 0) {
      int midY = (bounds[1] + bounds[3]) >> 1;
      posY += anchorY - midY;
    } else if ((align & 0x400) != 0) {
      // Adds the distance from the top edge a second time.
      posY += (posY - bounds[1]);
    }
    if ((align & 0x10) != 0) {
      posY -= (posY % 16 - 8);
    }
    if ((align & 0x1) != 0) {
      setAction(action);
    }
  }

  /**
   * Only the companion or the hero get a pose here; any other sprite passes -1 to applyPose.
   */
  private void startRecoil(int velY) {
    int pose = -1;
    int align = 32;
    if (this == Game.partner) {
      pose = 17;
      fallStartY = posY + 8;
    } else if (this == Game.hero) {
      switch (action) {
      case 15:
        pose = 25;
        break;
      case 33:
      case 34:
        pose = 34;
        break;
      default:
        pose = 24;
        break;
      }
    }
    applyPose(pose, align);
    // Y is moved down 8 after the pose is aligned to centre.
    posY += 8;
    this.velocityY = velY;
    accelY = 1024;
  }

  private void checkTriggers() {
    if (nextActionId != -1) {
      return;
    }
    // Checking stops as soon as an action is queued, so a pending nextActionId is never
    // overwritten here.
    if (matchTrigger(codes)) {
      return;
    }
  }

  // The first half of the table holds states and next actions, the second half the keys that trigger them.
  private boolean matchTrigger(int[] triggers) {
    // A negative comboStep turns matching off and clears any pending action.
    if (comboStep < 0) {
      nextActionId = -1;
      return false;
    }
    int matched = 0;
    // Triggers are read as two halves of length len = (length + 1) / 2; for the 9-entry codes
    // table len is 5, so entries 0..4 are states and next actions and entries 5..8 are the keys
    // for them.
    int len = (triggers.length + 1) / 2;
    // The search resumes at comboStep, so a sequence has to be entered in order; only steps below
    // len - 1 are tried.
    for (int s = comboStep; s < len - 1; s++) {
      if (action == triggers[s] && Game.isKeyPressed(triggers[s + len])) {
        nextActionId = triggers[s + 1];
        comboStep++;
        // Completing the last step resets comboStep to 0 and returns false, so the finished
        // sequence does not report a match.
        if (comboStep >= len - 1) {
          comboStep = 0;
          return false;
        }
        // A matched step clears child before returning true.
        child = null;
        return true;
      }
    }
    return false;
  }

  public final void pushOutPlayer(boolean useCompanion) {
    Sprite tracker;
    if (useCompanion) {
      tracker = Game.partner;
    } else {
      tracker = Game.hero;
    }
    if (rectsOverlap(tracker.bounds, bounds)) {
      if (tracker.posX <= posX && tracker.velocityX >= 0) {
        // The tracker is pushed to 8 pixels past half the width of this sprite, on the side it
        // came from, but only while it moves toward the sprite.
        tracker.posX = posX - 8 - (bounds[2] - bounds[0]) / 2;
        tracker.accelX = 0;
        tracker.velocityX = 0;
      } else if (tracker.posX > posX && tracker.velocityX <= 0) {
        tracker.posX = posX + 8 + (bounds[2] - bounds[0]) / 2;
        tracker.accelX = 0;
        tracker.velocityX = 0;
      }
    }
  }

  /**
   * minDistance holds the tracker at least this far from the sprite, maxDistance at most this
   * far; -1 switches a check off, and a correction is made only while the tracker moves the wrong
   * way.
   */
  private void clampTrackingX(int minDistance, int maxDistance) {
    Sprite tracker = inHero ? Game.partner : Game.hero;
    // When the hero is in a solid and non-hazard state, the minimum-distance check is switched
    // off.
    if (!inHero && isSolidKind(Game.hero.action) && !isHazardKind(Game.hero.action)) {
      minDistance = -1;
    }
    if (minDistance != -1) {
      if (tracker.posX <= posX && posX - tracker.posX < minDistance
          && tracker.velocityX > 0) {
        tracker.posX = posX - minDistance;
        tracker.accelX = 0;
        tracker.velocityX = 0;
      } else if (tracker.posX > posX
          && tracker.posX - posX < minDistance
          && tracker.velocityX < 0) {
        tracker.posX = posX + minDistance;
        tracker.accelX = 0;
        tracker.velocityX = 0;
      }
    }
    if (maxDistance != -1) {
      if (tracker.posX <= posX && posX - tracker.posX > maxDistance
          && tracker.velocityX < 0) {
        tracker.posX = posX - maxDistance;
        tracker.accelX = 0;
        tracker.velocityX = 0;
      } else if (tracker.posX > posX
          && tracker.posX - posX > maxDistance
          && tracker.velocityX > 0) {
        tracker.posX = posX + maxDistance;
        tracker.accelX = 0;
        tracker.velocityX = 0;
      }
    }
  }

  private boolean tryGrabLedge(int variant) {
    int offset = 0;
    // The row is taken 8 pixels above the top of the bounds, then moved down one row.
    int row = (bounds[1] - 8) / 16 + 1;
    int col;
    int innerCol;
    int outerCol;
    if (facingLeft) {
      col = (bounds[0] - 8) / 16;
      innerCol = col + 1;
      outerCol = col - 1;
    } else {
      col = (bounds[2] + 8) / 16;
      innerCol = col - 1;
      outerCol = col + 1;
    }
    // Values of 19 and above count as a grabbable wall, values of 10 and below as open space.
    if (Game.getTileId(col, row) < 19) {
      row++;
    }
    int topCell = Game.getTileId(col, row);
    int frontCell = Game.getTileId(col + (facingLeft ? -1 : 1), row);
    // Variant 0 treats the tile in front as solid and skips the outer-column check.
    if (variant == 0) {
      frontCell = 18;
    }
    if (topCell >= 19) {
      if (group != 28) {
        if (Game.getTileId(col, row - 1) <= 10 && Game.getTileId(innerCol, row) <= 10) {
          if (Game.getTileId(innerCol, row - 1) <= 10 && (Game.getTileId(outerCol, row - 1) <= 10 || variant == 0)) {
            if (Game.getTileId(innerCol, row + 1) <= 10 && Game.getTileId(innerCol, row + 2) <= 10) {
              posX = facingLeft
                  ? col * 16 + 16
                  : col * 16;
              // As written, topCell is already at least 19 here, so this shift never runs.
              if (topCell < 19 && frontCell >= 19) {
                posX += facingLeft ? -16 : 16;
              }
              posY = row * 16 - 1;
              if (type == 2) {
                setAction(19);
              } else {
                setAction(27);
              }
              System.out.println("<---- CheckHoldWallEdge");
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  private boolean checkWallSide() {
    int col = posX / 16;
    int row = (bounds[1] - 8) / 16 - 0;
    int left = col - 1;
    int right = col + 1;
    if (checkWallGrab(col, row)) {
      return true;
    }
    if (facingLeft && checkWallGrab(left, row)) {
      return true;
    }
    if (!facingLeft && checkWallGrab(right, row)) {
      return true;
    }
    return false;
  }

  private boolean checkWallGrab(int col, int row) {
    // A held direction blocks grabbing a column on the opposite side of the sprite.
    if (!Game.isKeyPressed(2) && !Game.anyInputHeldPressed(2) && !isKeyHeld(2) || posX / 16 >= col) {
      if (!Game.isKeyPressed(8) && !Game.anyInputHeldPressed(8) && !isKeyHeld(8) || posX / 16 <= col) {
        if (Game.getTileId(col, row - 1) >= 19) {
          row--;
        }
        int cell;
        if ((cell = Game.getTileId(col, row)) >= 19) {
          int left = col - 1;
          // The left side is tried first; a ledge that is free on both sides faces the sprite
          // right.
          if (Game.getTileId(col, row - 1) <= 10
              && Game.getTileId(left, row) <= 10
              && Game.getTileId(left, row - 1) <= 10
              && Game.getTileId(left, row + 1) <= 10
              && Game.getTileId(left, row + 2) <= 10) {
            posX = col * 16;
            facingLeft = false;
            return true;
          }
          int right = col + 1;
          if (Game.getTileId(col, row - 1) <= 10
              && Game.getTileId(right, row) <= 10
              && Game.getTileId(right, row - 1) <= 10
              && Game.getTileId(right, row + 1) <= 10
              && Game.getTileId(right, row + 2) <= 10) {
            facingLeft = true;
            posX = col * 16 + 16;
            return true;
          }
        }
        return false;
      }
      return false;
    }
    return false;
  }

  private boolean tryStartHold() {
    // Holding starts only when both side tiles in the middle are 9.
    if (isSolidKind(Game.hero.action) && leftMidTile == 9 && rightMidTile == 9) {
      setAction(82);
      return true;
    }
    return false;
  }

  private void updateTransition() {
    if (action == 82) {
      if (isAnimationDone()) {
        computeBounds();
        facingLeft = false;
        setAction(81);
        posY = bounds[3];
        return;
      }
    } else {
      if (action == 83 || action == 81) {
        boolean letGo = false;
        velocityX = 0;
        velocityY = 0;
        if (Game.anyInputHeldPressed(4112)) {
          facingLeft = true;
          if (topLeftTile < 12 && bottomLeftTile < 12 && leftMidTile < 12) {
            if (headTile < 9 && feetTile < 9 && leftMidTile < 9) {
              letGo = true;
            } else {
              velocityX = -853;
            }
          } else {
            velocityX = 0;
          }
        } else if (Game.anyInputHeldPressed(8256)) {
          facingLeft = false;
          if (topRightTile < 12 && bottomRightTile < 12 && rightMidTile < 12) {
            if (headTile < 9 && feetTile < 9 && rightMidTile < 9) {
              letGo = true;
            } else {
              velocityX = 853;
            }
          } else {
            velocityX = 0;
          }
        }
        if (Game.anyInputHeldPressed(16388)) {
          // At tile 21 overhead, climbing up finishes through state 84, with Y snapped to the top
          // row.
          if (headTile == 21) {
            setAction(84);
            posY = bounds[1] / 16 * 16;
            return;
          }
          if (headTile == 9) {
            velocityY = -853;
          } else if (headTile < 12) {
          }
        } else if (Game.anyInputHeldPressed(33024)) {
          // Letting go from the hold, or reaching the end, calls startRecoil(0); no movement
          // returns to 81, and any movement goes to 83.
          if (feetTile >= 12) {
            letGo = true;
            velocityY = 0;
          } else if (leftMidTile < 9 && rightMidTile < 9) {
            letGo = true;
          } else {
            velocityY = 853;
          }
        }
        if (letGo) {
          startRecoil(0);
          return;
        }
        if (velocityX == 0 && velocityY == 0) {
          setAction(81);
          return;
        }
        setAction(83);
        return;
      }
      if (action == 84 && isAnimationDone()) {
        setAction(0);
      }
    }
  }

  private boolean checkPipeEntry() {
    Sprite actor = inHero ? Game.partner : Game.hero;
    // Only the first kind-42 actor that overlaps ends the search, even if its linked target is not
    // found.
    for (int i = 0; i < Game.drawCount; i++) {
      Sprite sp = Game.drawOrder[i];
      switch (sp.type) {
      case 42:
        if (rectsOverlap(actor.bounds, sp.bounds)
            && (actor.onGround || actor.platform != null)
            && sp.linkedId != -1
            && sp.stateValue == 1) {
          Sprite target = Game.findObjectById(sp.linkedId);
          if (target != null && target.type == 42) {
            sp.stateValue = 0;
            sp.setAction(0);
            actor.posX = target.posX;
            actor.posY = target.posY;
            actor.velocityX = 0;
            actor.velocityY = 0;
            actor.accelX = 0;
            actor.accelY = 0;
            // The camera is centred with a fixed offset of 104 by 114 from the pipe exit.
            Game.cameraX = actor.posX - 104;
            Game.cameraY = actor.posY - 114;
          }
          return true;
        }
        break;
      default:
        break;
      }
    }
    return false;
  }

  private boolean isOnSlope() {
    if ((feetTile >= 12 && feetTile <= 17)
        || (feetTile >= 28 && feetTile <= 33)) {
      return true;
    }
    return false;
  }

  private boolean isOnSpring() {
    int col = this.posX / 16;
    int midCol = ((bounds[2] + bounds[0]) >> 1) / 16;
    int row = this.posY / 16;
    if (Game.getTileId(col, row) == 2 && Game.getTileId(midCol, bounds[3] / 16) == 2) {
      return true;
    }
    return false;
  }

  // Samples the tiles around the sprite and returns how far its feet sink into the ground tile.
  private int resolveCollisionY() {
    previousFeetTile = feetTile;
    // The slope state is read before bounds and tiles are refreshed, so it reflects the tile from
    // the previous frame.
    boolean onSpec = false;
    if (this == Game.hero) {
      onSpec = isOnSlope();
    }
    computeBounds();
    int res = applyTileRules();
    computeBounds();
    int topY = bounds[1];
    int bottomY = bounds[3] + 1;
    onGround = false;
    moving = velocityY != 0 || velocityX != 0;
    int col = posX / 16;
    headTile = Game.getTileId(col, topY / 16);
    belowHeadTile = Game.getTileId(col, topY / 16 + 1);
    feetTile = Game.getTileId(col, bottomY / 16);
    aboveFeetTile = Game.getTileId(col, bottomY / 16 - 1);
    belowFeetTile = Game.getTileId(col, bottomY / 16 + 1);
    leftFeetTile = Game.getTileId(col - 1, bottomY / 16);
    rightFeetTile = Game.getTileId(col + 1, bottomY / 16);
    leftMidTile = Game.getTileId(bounds[0] / 16, (bounds[1] + bounds[3]) / 2 / 16);
    rightMidTile = Game.getTileId(bounds[2] / 16, (bounds[1] + bounds[3]) / 2 / 16);
    topLeftTile = Game.getTileId(bounds[0] / 16, bounds[1] / 16);
    topRightTile = Game.getTileId(bounds[2] / 16, bounds[1] / 16);
    bottomLeftTile = Game.getTileId(bounds[0] / 16, bounds[3] / 16);
    bottomRightTile = Game.getTileId(bounds[2] / 16, bounds[3] / 16);
    // When the hero stands on a slope and the sampled foot tile changes, Y is snapped and the
    // whole sample is repeated; this recursion ends once the foot tile stays the same between two
    // passes.
    if (this == Game.hero && onSpec && feetTile != previousFeetTile) {
      resetState();
      return resolveCollisionY();
    }
    if (type == 2) {
      // Only kind 2 fills the shared static look-ahead tiles, and each call overwrites what the
      // previous sprite wrote there.
      leftBelow1 = Game.getTileId(col - 1, bottomY / 16 + 1);
      rightBelow1 = Game.getTileId(col + 1, bottomY / 16 + 1);
      leftBelow2 = Game.getTileId(col - 1, bottomY / 16 + 2);
      rightBelow2 = Game.getTileId(col + 1, bottomY / 16 + 2);
      leftBelow3 = Game.getTileId(col - 1, bottomY / 16 + 3);
      rightBelow3 = Game.getTileId(col + 1, bottomY / 16 + 3);
      leftBelow4 = Game.getTileId(col - 1, bottomY / 16 + 4);
      rightBelow4 = Game.getTileId(col + 1, bottomY / 16 + 4);
    }
    // Values of 10 and above are treated as ground; the result starts as the depth of the feet
    // inside that tile row, 0..15.
    if (feetTile >= 10) {
      res = bottomY % 16;
      if (headTile >= 12 && belowHeadTile >= 12) {
        moving = false;
      } else if (aboveFeetTile >= 10) {
        res += 16;
        belowFeetTile = feetTile;
        feetTile = aboveFeetTile;
        adjusting = false;
      }
      onGround = true;
      // slope tiles: the surface height depends on the position inside the tile
      if ((feetTile >= 14 && feetTile <= 17)
          || (feetTile >= 24 && feetTile <= 27)) {
        // On these slopes the surface moves 1 pixel per 2 pixels of X; for example posX % 16 = 6
        // gives majX = 3, so tile 14 lowers the depth by 3 and tile 15 by 11.
        int majX = (posX % 16) >> 1;
        if (feetTile == 14 || feetTile == 24) {
          res -= majX;
        } else if (feetTile == 15 || feetTile == 25) {
          res -= (majX + 8);
        } else if (feetTile == 16 || feetTile == 26) {
          res -= (8 - majX + 8);
        } else if (feetTile == 17 || feetTile == 27) {
          res -= (8 - majX);
        }
        adjusting = false;
        moving = true;
      } else if (feetTile == 12) {
        // Tile 12 rises one pixel per pixel of X, and tile 13 falls the same way.
        res -= (posX % 16);
        adjusting = false;
        moving = true;
      } else if (feetTile == 13) {
        res -= (16 - (posX % 16));
        adjusting = false;
        moving = true;
      } else if (feetTile >= 28 && feetTile <= 33) {
        // Shallow slopes step 1 pixel per 3 pixels of X across three tiles, 0, 5 and 10 pixels
        // high, so posX % 16 = 9 on tile 29 takes away 3 + 5 = 8.
        int majX = (posX % 16) / 3;
        if (feetTile == 28) {
          res -= majX;
        }
        if (feetTile == 29) {
          res -= (majX + 5);
        } else if (feetTile == 30) {
          res -= (majX + 10);
        } else if (feetTile == 31) {
          res -= (16 - majX);
        } else if (feetTile == 32) {
          res -= (10 - majX);
        } else if (feetTile == 33) {
          res -= (5 - majX);
        }
        adjusting = false;
        moving = true;
      }
    }
    return res;
  }

  public final void updateGroundLevel() {
    computeBounds();
    int bottomY = bounds[3] + 1;
    onGround = false;
    int col = this.posX / 16;
    int move = Game.getTileId(col, bottomY / 16);
    if (move >= 10) {
      onGround = true;
    }
  }

   public Sprite(short[] data) {
      this.type = data[0];
      this.id = data[1];
      this.posX = data[2];
      this.posY = data[3];
      // fixedX and fixedY hold the position in 8.8 fixed point (pixel << 8); posX and posY are
      // the integer parts.
      this.fixedX = this.posX << 8;
      this.fixedY = this.posY << 8;
      this.facingLeft = (data[6] & 1) != 0;
      this.flags = data[6];
      // A bankIds entry of -1 means the kind has no animation, and bank stays null.
      if (bankIds[this.type] != -1) {
         this.bank = Game.getSpriteBank(bankIds[this.type]);
      }

      switch(this.type) {
      case 0:
         this.layer = 101;
         Game.barWidth = 93;
         this.health = Game.barWidth;
         this.pendingDamage = 0;
         this.resetState();
         break;
      case 2:
         this.layer = 100;
         this.health = 150;
         this.pendingDamage = 0;
         this.flags |= 16;
         this.resetState();
         break;
      case 3:
         this.layer = 302;
         this.attackFrame = data[7];
         this.hp = data[8];
         this.linkedId = data[11];
         this.mode = data[12];
         if (this.mode == 1) {
            this.flags |= 16;
         }
         break;
      case 7:
         this.layer = 2;
         this.mode = spawnCounter;
         ++spawnCounter;
         // Each kind-7 sprite takes the next spawnCounter value as its bit index. If that bit is
         // already set in Game.collectedUpgrades, the starting state in data[5] is forced to 0;
         // otherwise it is forced to 2.
         if ((Game.collectedUpgrades & 1 << this.mode) != 0) {
            data[5] = 0;
         } else {
            data[5] = 2;
         }
         break;
      case 8:
         this.attackFrame = data[7];
         this.attackTime = data[8];
         this.cameraMode = data[9];
         this.maxX = data[4];
         this.layer = 1;
         if (data[5] == 0 || data[5] == 1) {
            this.layer = 100;
         }

         if (data[5] == 5) {
            this.attackTime <<= 8;
            this.maxX <<= 8;
         }

         this.linkedId = data[10];
         break;
      case 9:
         this.hp = data[4];
         break;
      case 12:
         this.viewRange = 3;
         this.flags |= 16;
         this.layer = 99;
         this.mode = 0;
         if (data[4] == 1) {
            this.mode = 1;
         }

         this.hp = 0;
         this.attackFrame = this.id;
         this.maxX = -1;
         this.cameraMode = data[7];
         this.linkedId = data[8];
         break;
      case 15:
         this.layer = 0;
         this.attackFrame = data[4];
         this.hp = data[5];
         this.cameraMode = data[7];
         this.maxX = data[8];
         this.attackTime = data[9];
         this.lastId = data[10];
         if (this.type == 15) {
            if (data[5] == 0 || data[5] == 1 || data[5] == 3 || data[5] == 2 || data[5] == 5) {
               this.layer = 1;
               if (this.attackTime <= 0) {
                  this.attackTime = 10;
               }

               // For example, attackTime 10 gives mode 10 + 17 + 20 + 9 = 56.
               this.mode = this.attackTime + 17 + 20 + 9;
            }

            // The starting states listed here are rewritten to state 3 before setAction runs below,
            // so the state-3 setup is what gets applied.
            if (data[5] == 1 || data[5] == 0 || data[5] == 1 || data[5] == 5 || data[5] == 3) {
               data[5] = 3;
               this.frameEnded = true;
               this.flags |= 16;
            }
         }

         this.viewRange = 2;
         break;
      case 16:
         this.layer = 1;
         break;
      case 18:
         this.layer = 100;
         this.health = throwerHealth[Game.difficulty];
         // A value of 16 or more in data[4] works as a flag: it sets attackFrame to 1, and the
         // remainder is kept as the subtype.
         if (data[4] >= 16) {
            this.attackFrame = 1;
            data[4] -= 16;
         }

         if (data[4] != 1 && data[5] < 0) {
            this.mode = 0;
         } else {
            this.mode = 1;
         }

         if (this.mode == 1 && data[5] < 0) {
            this.action += 0;
         }

         this.maxX = 0;
         this.keepDistance = 33;
         this.leashDistance = -1;
         this.attackRange = 100;
         this.resetState();
         break;
      case 19:
      case 44:
      case 46:
      case 48:
         this.layer = 102;
         this.cameraMode = data[7];
         this.linkedId = data[8];
         this.mode = data[4];
         break;
      case 22:
         this.flags |= 16;
         this.layer = 99;
         // data[11] is a speed in 8.8 units. It goes to velocityX for mode 0 and 2 (horizontal range
         // from posX) and to velocityY otherwise (vertical range from posY).
         this.hp = data[11] << 8;
         this.cameraMode = data[12];
         this.maxX = 0;
         this.mode = data[4];
         if (this.mode != 0 && this.mode != 2) {
            this.attackFrame = this.posY + data[8];
            this.attackTime = this.posY + data[8] + data[10];
            this.velocityX = 0;
            this.velocityY = this.hp;
         } else {
            this.attackFrame = this.posX + data[7];
            this.attackTime = this.posX + data[7] + data[9];
            this.velocityX = this.hp;
            this.velocityY = 0;
         }

         // The range is kept ordered so that attackFrame <= attackTime even when the span offset in
         // the data is negative.
         if (this.attackFrame > this.attackTime) {
            int swap = this.attackFrame;
            this.attackFrame = this.attackTime;
            this.attackTime = swap;
         }

         this.stateValue = 1;
         // A starting state of 0 makes the sprite start inactive and stationary.
         if (data[5] == 0) {
            this.stateValue = 0;
            this.velocityX = 0;
            this.velocityY = 0;
         }
         break;
      case 23:
         this.flags |= 16;
         this.layer = 98;
         this.attackFrame = data[7];
         this.attackTime = data[8];
         this.cameraMode = 0;
         this.maxX = 0;
         this.stateValue = data[4];
         break;
      case 25:
         this.layer = 99;
         this.kindData = new int[8];

         for(int i = 0; i < 8; ++i) {
            this.kindData[i] = data[7 + i];
         }

         this.cameraMode = data[15];
         this.stateValue = 0;
         break;
      case 26:
         this.flags |= 16;
         this.layer = 100;
         this.health = kind26Health[Game.difficulty];
         this.keepDistance = 26;
         this.leashDistance = -1;
         this.attackRange = 16;
         this.resetState();
         break;
      case 27:
         this.layer = 99;
         this.maxX = -1;
         this.cameraMode = data[7];
         this.attackFrame = 0;
         this.attackTime = 0;
         this.linkedId = data[8];
         if (data[5] == 0) {
            this.attackTime = this.id;
         }

         this.stateValue = 0;
         break;
      case 28:
         this.layer = 0;
         this.linkedId = data[7];
         this.cameraMode = data[8];
         data[5] = 0;
         this.stateValue = 0;
         this.flags |= 128;
         this.flags |= 16;
         break;
      case 29:
         this.layer = 102;
         this.viewRange = 2;
         if (data[4] == 0) {
            this.stateValue = 4;
            this.mode = 0;
         } else {
            this.stateValue = 0;
            this.mode = 1;
         }
         break;
      case 30:
         this.layer = 99;
         this.stateValue = 0;
         break;
      case 31:
         this.layer = 99;
         if (data[5] <= 2) {
            this.flags |= 16;
            this.hp = this.posY;
            this.attackFrame = data[7];
         } else if (data[5] <= 5) {
            this.flags |= 16;
            this.countdown = data[7];
         }
         break;
      case 34:
         this.layer = 300;
         this.hp = data[4];
         this.cameraMode = data[7];
         this.maxX = data[8];
         this.mode = data[9];
         this.attackFrame = data[10];
         this.attackTime = data[11];
         this.linkedId = data[14];
         if (this.linkedId > 0) {
            // The linked sprite is found by id when this sprite is built, so it must already exist at
            // that point or linked stays null.
            this.linked = Game.findObjectById(this.linkedId);
         }

         this.flags |= 128;
         if (data[5] == 15 || data[5] == 16 || this.linked != null && this.linked.type == 29) {
            this.flags |= 16;
         }
         break;
      case 35:
         this.layer = 0;
         this.cameraMode = data[11];
         this.linkedId = data[12];
         this.lastId = data[13];
         this.mode = data[14];
         this.flags |= 128;
         break;
      case 36:
         this.cameraMode = data[13];
         this.maxX = data[14];
         this.flags |= 16;
         break;
      case 37:
         this.flags |= 16;
         this.cameraMode = data[11];
         this.attackFrame = data[12];
         if ((this.cameraMode == 0 || this.cameraMode == 4) && this.attackFrame == -1) {
            this.attackFrame = 104;
         }

         if ((this.cameraMode == 3 || this.cameraMode == 5) && this.attackFrame == -1) {
            this.attackFrame = 104;
         }
         break;
      case 38:
         this.flags |= 16;
         this.layer = 100;
         this.kindData = new int[6];
         if (data[4] == 1) {
            this.mode = 1;
            this.maxX = -1;

            for(int i = 0; i < 3; ++i) {
               this.kindData[i] = data[10 + i];
            }

            this.kindData[3] = 1;
            this.linkedId = data[9];
            this.health = bruteMode1Health[Game.difficulty];
         } else {
            this.mode = 0;
            this.health = bruteHealth[Game.difficulty];
         }

         this.kindData[4] = 0;
         this.kindData[5] = 0;
         this.keepDistance = 43;
         this.leashDistance = 9999;
         this.attackRange = 13;
         this.attackFrame = this.posX + data[7];
         this.attackTime = this.posX + data[7] + data[8];
         this.hp = 0;
         this.cameraMode = 100;
         this.resetState();
         break;
      case 39:
      case 41:
         this.layer = 0;
         break;
      case 42:
         this.flags |= 16;
         this.layer = 98;
         this.linkedId = data[7];
         this.stateValue = data[4];
         break;
      case 49:
         this.layer = 99;
         this.stateValue = 0;
         this.mode = data[4];
         if (this.mode == 1) {
            this.flags |= 16;
            this.stateValue = 1;
         }

         this.cameraMode = data[7];
         this.maxX = 0;
         if (data[8] != 0) {
            this.countdown = data[8];
         } else {
            // When no direction is given, countdown becomes 0..3: bit 0 is set for starting state
            // 12 or higher, and bit 1 for facing left. A value of exactly 2 sets flag bit 1.
            this.countdown = data[5] < 12 ? 0 : 1;
            this.countdown += this.facingLeft ? 2 : 0;
         }

         if (this.countdown == 2) {
            this.flags |= 2;
         }
         break;
      case 50:
         this.viewRange = 3;
         this.layer = 102;
         this.health = kind50Health[Game.difficulty];
         this.mode = data[7];
         this.attackFrame = data[9] + this.posX;
         this.attackTime = data[9] + data[11] + this.posX;
         this.keepDistance = 43;
         this.leashDistance = 160;
         this.attackRange = 13;
         this.flags |= 16;
         break;
      case 52:
         this.layer = 101;
         break;
      default:
         break;
      }

      // Kind 36 keeps the initial state of -1.
      if (this.type != 36) {
         this.setAction(data[5]);
      }

      // Kinds 0 and 2 drop onto the ground instead of computing a box. Kind 9 uses fixed per-state
      // extents. Kinds 3, 35, 36 and 37 take their box from the data record, and 34 takes its size
      // from data[12..13].
      if (this.type != 0 && this.type != 2) {
         if (this.type == 9) {
            // box offsets depend on the state; mirrored when facing left
            int offsetY;
            int offsetX;
            int spanX;
            int spanY;
            if (this.action == 3) {
               offsetY = -11;
               offsetX = -283;
               spanX = 300;
               spanY = 157;
            } else if (this.action == 2) {
               offsetY = -13;
               offsetX = -317;
               spanX = 335;
               spanY = 175;
            } else {
               offsetY = -13;
               offsetX = -162;
               spanX = 180;
               spanY = 99;
            }

            int bottom = offsetY + spanY;
            int right = offsetX + spanX;
            if (this.bounds == null) {
               this.bounds = new int[4];
               this.focusRect = new int[4];
               this.hitbox = new int[4];
            }

            // Flag bit 1 means facing left. The box is mirrored around posX, and the 15-pixel
            // attack strip moves to the right edge. For example, the default box spans
            // posX-162..posX+18 facing right and posX-18..posX+162 facing left.
            if ((this.flags & 1) != 0) {
               this.bounds[0] = -right + this.posX;
               this.bounds[2] = -offsetX + this.posX;
               this.focusRect[0] = this.bounds[2] - 15;
               this.focusRect[2] = this.bounds[2];
            } else {
               this.bounds[0] = offsetX + this.posX;
               this.bounds[2] = right + this.posX;
               this.focusRect[0] = this.bounds[0];
               this.focusRect[2] = this.bounds[0] + 15;
            }

            this.bounds[1] = offsetY + this.posY;
            this.bounds[3] = bottom + this.posY;
            this.focusRect[1] = this.bounds[3] - 15;
            this.focusRect[3] = this.bounds[3];
            this.hitbox[0] = this.bounds[0];
            this.hitbox[1] = this.bounds[1];
            this.hitbox[2] = this.bounds[2];
            this.hitbox[3] = this.bounds[3];
         } else if (this.type != 3 && this.type != 36 && this.type != 37 && this.type != 35) {
            if (this.type == 34) {
               this.bounds = new int[4];
               this.focusRect = new int[4];
               this.hitbox = new int[4];
               this.bounds[0] = this.posX;
               this.bounds[1] = this.posY;
               this.bounds[2] = this.bounds[0] + data[12];
               this.bounds[3] = this.bounds[1] + data[13];
            } else {
               this.computeBounds();
            }
         } else {
            this.bounds = new int[4];
            this.focusRect = new int[4];
            this.hitbox = new int[4];
            this.bounds[0] = data[7] + this.posX;
            this.bounds[1] = data[8] + this.posY;
            this.bounds[2] = this.bounds[0] + data[9];
            this.bounds[3] = this.bounds[1] + data[10];
            if (this.type == 36) {
               this.focusRect[0] = this.posX;
               this.focusRect[1] = this.posY;
               this.focusRect[2] = this.focusRect[0] + data[11];
               this.focusRect[3] = this.focusRect[1] + data[12];
            }

            // With mode 1, kind 3 keeps its box as offsets from its position, which
            // computeBounds adds.
            if (this.type == 3 && this.mode == 1) {
               this.bounds[0] = data[7];
               this.bounds[1] = data[8];
               this.bounds[2] = this.bounds[0] + data[9];
               this.bounds[3] = this.bounds[1] + data[10];
            }
         }
      } else {
         this.resetPosition();
      }

   }

   // moves down in 16-pixel steps until the tile check sets onGround
   public final void resetPosition() {
      while(true) {
         this.velocityY = 1;
         this.resolveWalls(true);
         this.velocityY = 0;
         if (this.onGround) {
            return;
         }

         this.posY += 16;
      }
   }

   final void moveTo(int action, int value) {
      switch(action) {
      case 0:
         if (value != 0) {
            this.layer += value;
         }
         break;
      case 1:
         if (value == 1) {
            // Value 1 clears flag bit 32, value 0 sets it, and value 2 sets bit 16. Other values
            // are ignored.
            this.flags &= -33;
         } else if (value == 0) {
            this.flags |= 32;
         } else if (value == 2) {
            this.flags |= 16;
         }
         break;
      case 2:
         Game.removeObject(this);
      }

   }

   public final void resetCooldown() {
      this.cooldown = 0;
   }

   public final boolean draw() {
      boolean nearCamera = this.isOnScreen();
      int icon;
      // Drawing happens only when the sprite is near the camera or has bit 16 set. Bit 128 then
      // suppresses drawAt() while the sprite is off camera, and always for kinds 33, 34 and 35.
      if ((this.flags & 16) != 0 || nearCamera) {
         if (nearCamera && this.type != 34 && this.type != 35 && this.type != 33) {
            this.flags &= -129;
         } else {
            this.flags |= 128;
         }

         Game.cameraX -= 0;
         // The camera is shifted by 34 pixels only while drawing. It is restored at the end of
         // this block, so any early return in between would leave it offset.
         Game.cameraY -= 34;
         if (this.type == 9) {
            int frame = this.bank.findFrame(this.action, 0);
            int pointCount = this.bank.frameCount(frame);
            int startX = this.bank.pointX(frame, 0);
            int startY = this.bank.pointY(frame, 0);
            int endX = this.bank.pointX(frame, pointCount - 1);
            int endY = this.bank.pointY(frame, pointCount - 1);
            startY += 10;
            endY += 14;
            if ((this.flags & 1) != 0) {
               endX = -endX;
               startX -= 10;
               endX -= 10;
            } else {
               startX += 10;
               endX += 10;
            }

            canvas.setColor(0);
            // Three lines offset by one pixel each give a three-pixel-wide line between the first
            // and last points of the frame.
            canvas.drawLine(this.posX - 1 + startX - Game.cameraX, this.posY - 1 + startY - Game.cameraY, this.posX - 1 + endX - Game.cameraX, this.posY - 1 + endY - Game.cameraY);
            canvas.drawLine(this.posX + startX - Game.cameraX, this.posY + startY - Game.cameraY, this.posX + endX - Game.cameraX, this.posY + endY - Game.cameraY);
            canvas.drawLine(this.posX + 1 + startX - Game.cameraX, this.posY + 1 + startY - Game.cameraY, this.posX + 1 + endX - Game.cameraX, this.posY + 1 + endY - Game.cameraY);
            this.bank.drawFrame(canvas, frame, 0, this.posX - Game.cameraX, this.posY - Game.cameraY, this.flags, Game.cameraX, Game.cameraY);
            this.bank.drawFrame(canvas, frame, pointCount - 1, this.posX - Game.cameraX, this.posY - Game.cameraY, this.flags, Game.cameraX, Game.cameraY);
         } else if (this.type != 29 || this.action == 5 || this.action == 6) {
            if ((this.flags & 128) == 0) {
               this.drawAt(Game.cameraX, Game.cameraY);
            }

            if (this.type == 18 && this.projectileActive) {
               this.bank.drawAnimFrame(canvas, 29, this.projectileFrame, this.projectileX >> 8, this.projectileY >> 8, this.facingLeft ? 1 : 0, Game.cameraX, Game.cameraY);
            }
         }

         if (this.type == 0 && (this.action >= 65 && this.action <= 69 && !aimed || this.action == 76)) {
            icon = 16;
            if (this.action == 76) {
               icon = 10;
            }

            Game.drawSlider(canvas, this.posX + (this.facingLeft ? -20 : 20) - Game.cameraX, this.posY - Game.cameraY - 66, icon, balanceOffset);
         } else if (this.type == 0 && (this.action == 96 || this.action == 97)) {
            int gaugeX = Game.hero.posX;
            int gaugeY = Game.hero.posY - 61;
            // The gauge is scaled to a 33-pixel width, so linked.cameraMode must be non-zero.
            Game.drawGauge(canvas, gaugeX - Game.cameraX, gaugeY - Game.cameraY, 33, Game.hero.linked.countdown * 33 / Game.hero.linked.cameraMode, 0);
         } else if (this.type == 0 && this.action == 104) {
            int gaugeX = Game.hero.posX;
            int gaugeY = Game.hero.posY - 13;
            Game.drawGauge(canvas, gaugeX - Game.cameraX, gaugeY - Game.cameraY, 33, Game.hero.countdown * 33 / Game.hero.cameraMode, 0);
         }

         Game.cameraX += 0;
         Game.cameraY += 34;
      }

      // While slowMotion is set, animation advances only every slowMotionFactor-th frame, except for
      // kind 3. Both branches return true.
      if (!slowMotion || this.type == 3 || Game.frameCounter % slowMotionFactor == 0) {
         if (!Game.fullScreenMode || this.bank == Game.spriteBanks[2] || this.bank == Game.spriteBanks[6]) {
            if (this.cooldown > 0) {
               --this.cooldown;
               // When the cooldown reaches 0, it is pushed to -1. The else branch still runs for
               // negative values, so animation resumes on the next call.
               if (this.cooldown == 0) {
                  --this.cooldown;
               }
            } else {
               this.advanceFrame();
            }
         }

         if (this.type == 25 || this.type == 48 || this.type == 52 && this.action == 4) {
            this.isAnimationDone();
         }

         return true;
      } else {
         return true;
      }
   }

   public final void handleInteraction(int action, int argX, int argY, Sprite other) {
      // A hit is turned into action 18 while the opposing character is in a blocking state, and
      // horizontal velocity is dropped.
      if (action == 4 && (inHero && Game.partner.action == 28 || !inHero && isSolidKind(Game.hero.action))) {
         action = 18;
         this.velocityX = 0;
      }

      switch(action) {
      case 4:
         if (inHero) {
            if (this.action != 2 && this.action != 40) {
               this.setAction(3);
            } else {
               this.setAction(4);
            }

            this.applyDamage(4);
            return;
         } else if (Game.hero.action == 38 || Game.hero.action == 89) {
            return;
         }

         if (this.action != 35 && this.action != 37 && this.action != 36 && this.action != 75) {
            if (this.action == 11 || this.action == 12) {
               this.setAction(36);
            } else {
               this.setAction(35);
            }

            if ((other.type == 18 || other.type == 38 || other.type == 26) && this.action == 35) {
               this.setAction(37);
            }
         }

         if (other.type == 18 && other.projectileActive) {
            this.applyDamage(3);
         } else {
            this.applyDamage(4);
         }
         break;
      case 18:
         if (inHero) {
            this.setAction(17);
            fallStartY = this.posY + 8;
            unlockInput();
         } else {
            this.setAction(23);
         }

         this.applyDamage(4);
         break;
      case 20:
         this.applyDamage(4);
         this.setAction(23);
         break;
      case 21:
         this.applyDamage(argX);
         Game.setShake(10, false);
         Game.hudDirty = true;
         break;
      case 34:
         this.accelY = 0;
         this.velocityY = 0;
         this.velocityX = 0;
         Game.playTrackOnce(4, 1, false);
         break;
      case 37:
         this.posX = argX;
         this.posY = argY;
         break;
      case 42:
         this.child = null;
         this.applyDamage(argX);
         break;
      case 43: {
         this.countdown = 30;
         Game.setShake(5, true);
         Game.hero.setAction(76);
         Game.hero.resetPosition();
         Sprite player = Game.hero;
         Game.hero.velocityY = 0;
         player.velocityX = 0;
         balanceOffset = 0;
         if (Game.hero.child == null) {
            Game.hero.spawnChild(3, 3, 39, 302);
         }

         // The child is placed above the player's head, 20 pixels to the facing side, to match the
         // HUD icon offset used in draw.
         Game.hero.child.posY = Game.hero.posY - 63;
         Game.hero.child.posX = Game.hero.posX + (Game.hero.facingLeft ? -20 : 20);
         Game.hero.child.facingLeft = false;
         break;
      }
      default:
         break;
      }

      if (this.boundsDirty) {
         this.computeBounds();
      }

   }

   public final void spawnChild(int childKind, int animationId, int childState, int childTimer) {
      // Any previous child is dropped without release, unlike releaseChild.
      if (this.child != null) {
         this.child = null;
      }

      this.spawn(childKind, animationId, childState, childTimer);
      // spawn leaves the new sprite in the static lastCreated. It is taken here and the
      // static is cleared.
      this.child = lastCreated;
      lastCreated = null;
   }

   public final void spawn(int childKind, int animationId, int childState, int childTimer) {
      // The new child copies this sprite's position and facing. Its bounds are computed only after
      // its state is set.
      lastCreated = new Sprite();
      lastCreated.id = -1;
      lastCreated.viewDistance = 0;
      lastCreated.type = childKind;
      lastCreated.bank = Game.getSpriteBank(animationId);
      lastCreated.setAction(childState);
      lastCreated.layer = childTimer;
      lastCreated.posX = this.posX;
      lastCreated.posY = this.posY;
      lastCreated.facingLeft = this.facingLeft;
      lastCreated.computeBounds();
   }

   public final void releaseChild() {
      if (this.child != null) {
         this.child.release();
         this.child = null;
      }

   }

   public final void update() {
      if (Game.shownPartnerHealth != Game.partner.health) {
         Game.hudDirty = true;
         Game.shownPartnerHealth = Game.partner.health;
      }

      if (Game.shownHeroHealth != Game.hero.health) {
         Game.hudDirty = true;
         Game.shownHeroHealth = Game.hero.health;
      }

      int playerX = Game.hero.posX;
      // Updates run only for the controlled kind (0, or 2 while inHero), or for
      // everything while bossDefeated is not set.
      if (!inHero && this.type == 0 || inHero && this.type == 2 || !bossDefeated) {
         if (this.type == 19 || this.type == 46 || this.type == 44 || this.type == 48) {
            this.scripted = false;
         }

         // scripted skips exactly one tick of movement and update, then clears itself. Kinds 19, 44,
         // 46 and 48 have it cleared first, so they are never skipped.
         if (this.scripted) {
            this.scripted = false;
         } else {
            // resync the 8.8 fixed-point position with the pixel position, then integrate
            if (slowMotion) {
               // Re-anchor the fixed-point X to posX, keeping only its fractional byte, so that
               // direct writes to posX by other code are not lost. For example, fixedX 0x1280
               // (pixel 18) with posX set to 20 becomes 0x1480. The shift applies to the whole
               // difference because << binds looser than -.
               this.fixedX += this.posX - (this.fixedX >> 8) << 8;
               this.fixedY += this.posY - (this.fixedY >> 8) << 8;
               // While slowMotion is set, velocity and acceleration are divided by slowMotionFactor,
               // so a slowMotionFactor of 4 moves a quarter as far per tick. slowMotionFactor must be
               // non-zero here and in draw.
               this.fixedX += this.velocityX / slowMotionFactor;
               this.fixedY += this.velocityY / slowMotionFactor;
               this.velocityX += this.accelX / slowMotionFactor;
               this.velocityY += this.accelY / slowMotionFactor;
               // Accelerations are one-shot: they are consumed by this tick and must be set again
               // each frame to keep acting.
               this.accelX = 0;
               this.accelY = 0;
               this.posX = this.fixedX >> 8;
               this.posY = this.fixedY >> 8;
            } else {
               // Unpaused path, the same 8.8 integration at full rate. Position is advanced by the
               // old velocity before the acceleration is added.
               this.fixedX += this.posX - (this.fixedX >> 8) << 8;
               this.fixedY += this.posY - (this.fixedY >> 8) << 8;
               this.fixedX += this.velocityX;
               this.fixedY += this.velocityY;
               this.velocityX += this.accelX;
               this.velocityY += this.accelY;
               this.accelX = 0;
               this.accelY = 0;
               this.posX = this.fixedX >> 8;
               this.posY = this.fixedY >> 8;
            }

            switch(this.type) {
            case 0:
               if (inHero) {
                  this.advanceState();
               } else {
                  this.updateHero();
               }
               break;
            case 2:
               if (inHero) {
                  this.updatePlayer();
               } else {
                  this.updateAi();
               }
               break;
            case 3:
               this.updateAttachment();
               break;
            case 7:
               this.updateUpgradePickup();
               break;
            case 8:
               this.updatePlayerTrap();
               break;
            case 9:
               this.updateAttackHit();
               break;
            case 12:
               this.updateAttack();
               break;
            case 15:
               this.updateTimedTrap();
               break;
            case 18:
            case 26:
            case 38:
            case 50:
               this.updateBoss();
               break;
            case 19:
            case 44:
            case 46:
            case 48:
               this.updateBehavior3();
               break;
            case 22:
               this.updateShuttlePlatform();
               break;
            case 23:
               this.updateStateTimer();
               break;
            case 25:
               this.updateTriggers();
               break;
            case 27:
               this.updateSpawner();
               break;
            case 28:
               this.followLeader();
               break;
            case 29:
               this.updateRiser();
               break;
            case 30:
               this.updateCrate();
               break;
            case 31:
               this.updatePlatform();
               break;
            case 34:
               this.updateTrigger();
               break;
            case 35:
               this.updateInteraction();
               break;
            case 36:
               this.checkTrigger();
               break;
            case 37:
               this.updateCameraLock();
               break;
            case 42:
               this.updateSwitch();
               break;
            case 49:
               this.updateChain();
               break;
            case 52:
               this.updateDropTrap();
            }

            if (this.boundsDirty) {
               this.computeBounds();
            }

            if (this.facingLeft) {
               this.flags |= 1;
            } else {
               this.flags &= -2;
            }

            // When another sprite moved the player during this tick (for example, by pushing),
            // re-check the player's tiles. In state 1, a tile value of 18..23 on the side the player
            // faces away from undoes the push.
            if (Game.hero.posX != playerX && this != Game.hero) {
               Game.hero.resolveWalls(true);
               if (Game.hero.action == 1 && (!Game.hero.facingLeft && Game.hero.leftWallTile >= 18 && Game.hero.leftWallTile <= 23 || Game.hero.facingLeft && Game.hero.rightWallTile >= 18 && Game.hero.rightWallTile <= 23)) {
                  Game.hero.posX = playerX;
               }
            }

            // timer is clamped at zero after the per-kind update, so updates may drive it
            // negative.
            if (this.timer < 0) {
               this.timer = 0;
            }

         }
      }
   }

   private static boolean isFrozenState() {
      switch(Game.hero.action) {
      case 52:
      case 53:
      case 54:
      case 55:
      case 101:
      case 102:
         return true;
      default:
         return false;
      }
   }

   private static boolean isSolidKind(int value) {
      switch(value) {
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 14:
      case 15:
      case 16:
      case 18:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 33:
      case 34:
      case 43:
      case 45:
      case 64:
      case 88:
      case 98:
      case 99:
         return true;
      default:
         return false;
      }
   }

   private static boolean isHazardKind(int value) {
      switch(value) {
      case 14:
      case 15:
      case 16:
      case 25:
         return true;
      default:
         return false;
      }
   }

   private static boolean isBreakableKind(int value) {
      switch(value) {
      case 0:
      case 1:
      case 2:
      case 11:
         return true;
      default:
         return false;
      }
   }

   private static boolean isPassableKind(int value) {
      switch(value) {
      case 59:
      case 60:
      case 105:
      case 106:
         return false;
      default:
         return true;
      }
   }

    /**
     * Probes the columns one pixel outside each side of bounds, from the top row down to 8 pixels
     * above the feet. With flag set, it first corrects posY and then pushes posX out of a single
     * blocking wall.
     */
    public final void resolveWalls(boolean flag) {
        adjusting = true;
        // resolveCollisionY() runs here for its side effect on posY. Its return value is the upward
        // correction used when the foot tile is solid.
        int upCorrection = resolveCollisionY();
        int leftX = bounds[0] - 1;
        int rightX = bounds[2] + 1;
        int upperY = bounds[1];
        int floorY = bounds[3] - 8;
        // State 1 scans 8 more pixels clear of the floor.
        if (action == 1)
            floorY -= 8;
        headBumped = wallOnLeft = wallOnRight = false;
        leftWallTile = rightWallTile = 0;
        if (flag) {
            if (moving) {
                if (feetTile >= 10) {
                    posY -= upCorrection;
                } else if (headTile >= 12 && headTile != 23) {
                    headBumped = true;
                    // Moves the sprite to one pixel below the tile boundary under its top edge.
                    // With upperY 37: 16 - 5 + 1 = 12, so the top goes to 49, which is the next
                    // tile row.
                    posY += 16 - upperY % 16 + 1;
                }
            }
            // Bounds and probe points must be rebuilt after posY moves, or the scan would test
            // stale rows.
            computeBounds();
            leftX = bounds[0] - 1;
            rightX = bounds[2] + 1;
            upperY = bounds[1];
            floorY = bounds[3] - 8;
        }
        int leftAbove = Game.getTileId(leftX / 16, upperY / 16 - 1);
        int rightAbove = Game.getTileId(rightX / 16, upperY / 16 - 1);
        for (int tileY = upperY / 16; tileY <= floorY / 16; tileY++) {
            int tileOnLeft;
            // Keeps only the highest tile value seen down the column. Wall tiles are 18 to 23 and
            // 8, and a taller wall reaches above the sprite when the tile over its head is also a
            // wall.
            if ((tileOnLeft = Game.getTileId(leftX / 16, tileY)) > leftWallTile) {
                leftWallTile = tileOnLeft;
                if ((leftWallTile >= 18 && leftWallTile <= 23) || leftWallTile == 8) {
                    if ((leftAbove >= 18 && leftAbove <= 23))
                        stepHeightLeft = floorY / 16 - (upperY / 16 - 1) + 1;
                    else
                        stepHeightLeft = floorY / 16 - tileY + 1;
                    wallOnLeft = true;
                }
            }
            int tileOnRight;
            if ((tileOnRight = Game.getTileId(rightX / 16, tileY)) > rightWallTile) {
                rightWallTile = tileOnRight;
                if ((rightWallTile >= 18 && rightWallTile <= 23) || rightWallTile == 8) {
                    if ((rightAbove >= 18 && rightAbove <= 23))
                        stepHeightRight = floorY / 16 - (upperY / 16 - 1) + 1;
                    else
                        stepHeightRight = floorY / 16 - tileY + 1;
                    wallOnRight = true;
                }
            }
            // Stops at the first row that blocks on either side, so wall height comes from that
            // row.
            if (wallOnLeft || wallOnRight) {
                break;
            }
        }
        if (flag && adjusting) {
            // Walls on both sides, or none, cancel each other and the sprite is not moved.
            if (wallOnLeft == wallOnRight) {
                wallOnRight = wallOnLeft = false;
            } else if (velocityX <= 0) {
                if (wallOnLeft) {
                    // Moves right until the left probe leaves its tile. With leftX 33: 16 - 1 - 1
                    // = 14, so posX grows by 14.
                    posX += 16 - (leftX + 16) % 16 - 1;
                    resolveCollisionY();
                } else {
                    posX -= rightX % 16;
                    resolveCollisionY();
                }
            } else if (wallOnRight) {
                posX -= rightX % 16;
                resolveCollisionY();
            } else {
                posX += 16 - (leftX + 16) % 16 - 1;
                resolveCollisionY();
            }
        }
        computeBounds();
        // The centre point uses integer halves, and the shift applies after the add.
        anchorX = bounds[0] + bounds[2] >> 1;
        anchorY = bounds[1] + bounds[3] >> 1;
    }

    private boolean canBounceOff() {
        if (isSpecialTile(feetTile))
            return false;
        // Tiles above 18 that are not special allow a bounce, but only when the edge tile ahead is
        // below 12 and no wall blocks on that side.
        if (feetTile > 18) {
            if ((facingLeft && leftFeetTile < 12 && !wallOnLeft)
                    || (!facingLeft && rightFeetTile < 12 && !wallOnRight))
                return true;
        }
        return false;
    }

    private boolean isSpecialTile(int tile) {
        if (tile >= 14 && tile <= 17)
            return true;
        if (tile >= 24 && tile <= 27)
            return true;
        if (tile >= 12 && tile <= 13)
            return true;
        if (tile >= 28 && tile <= 33)
            return true;
        return false;
    }

    private boolean isBlockedAhead() {
        if (velocityX < 0)
            return wallOnLeft;
        if (velocityX > 0)
            return wallOnRight;
        if (facingLeft)
            return wallOnLeft;
        return wallOnRight;
    }

    // True when every tile of the column beside the sprite is solid (>= 19).
    private boolean isSolidColumn(boolean left, int dist) {
        int column;
        if (left) {
            // The zero terms keep the left and right forms alike. dist counts extra columns
            // outward from the one next to the sprite.
            column = (bounds[0] - 1) / 16 - 0 - dist;
        } else {
            column = (bounds[2] + 1) / 16 + 0 + dist;
        }
        // The scan starts one row above the sprite's top, so a gap over the head fails the test.
        int top = bounds[1] / 16 - 1;
        int bottom = bounds[3] / 16;
        for (int row = top; row <= bottom; row++) {
            if (Game.getTileId(column, row) < 19)
                return false;
        }
        return true;
    }

    private void land(boolean skipFallDamage) {
        int oldState = this.action;
        int oldPrevState = this.group;
        // Puts posY on the last pixel row of the tile the feet are in. If bounds[3] is 47, (47 +
        // 1) / 16 * 16 - 1 gives 47, and 40 gives 47 too.
        posY = (bounds[3] + 1) / 16 * 16;
        posY--;
        // The feet are over an open tile with a solid one below, so the sprite drops one more tile
        // onto it.
        if (feetTile < 12 && belowFeetTile >= 12)
            posY += 16;
        velocityY = 0;
        // Kind 2 always lands into state 11 with no sideways speed, and skips all the fall damage
        // below.
        if (type == 2) {
            setAction(11);
            velocityX = 0;
            return;
        }
        if (feetTile >= 24 && feetTile <= 27) {
            facingLeft = feetTile == 27 || feetTile == 26;
        } else if (((posY - fallStartY) / 16 >= 4 && facingLeft == velocityX < 0 && Math.abs(velocityX) >= 1536)
                || action == 43) {
            setAction(12);
            velocityX = 0;
            if ((posY - fallStartY) / 16 >= 4)
                cameraMode = 2;
        } else {
            if (action != 15 && action != 25) {
                setAction(26);
            } else {
                setAction(17);
                canGrabLedge = true;
            }
            velocityX = 0;
        }
        int heightDr = (posY - fallStartY) / 16;
        // This state pair always deals full barWidth on landing, whatever the height.
        if (oldState == 24 && oldPrevState == 44) {
            handleInteraction(21, Game.barWidth, 0, this);
            return;
        }
        // Fall damage grows from a sixth to seven tenths of the maximum between 6 and 10 tiles.
        if ((skipFallDamage || heightDr < 6)) {
            return;
        } else if (heightDr >= 11) {
            handleInteraction(21, Game.barWidth, 0, this);
            return;
        } else {
            // Linear ramp from a sixth of barWidth at 6 tiles to about seven tenths at 10 tiles.
            // With barWidth 120 and a drop of 8 tiles: (84 - 20) * 2 / 4 = 32, so damage is 20 +
            // 32 = 52.
            int extraDamage = (Game.barWidth * 7 / 10 - Game.barWidth / 6) * (heightDr - 6) / 4;
            handleInteraction(21, Game.barWidth / 6 + extraDamage, 0, this);
        }
    }

    public final boolean checkHeightDrop() {
        boolean bigDrop = false;
        int heightDr;
        // Uses the same damage ramp as land(), but only reports whether a drop of 6 or more tiles
        // happened.
        if ((heightDr = (posY - fallStartY) / 16) >= 6) {
            bigDrop = true;
            if (heightDr >= 11) {
                handleInteraction(21, Game.barWidth, 0, this);
            } else {
                int extraDamage = (Game.barWidth * 7 / 10 - Game.barWidth / 6) * (heightDr - 6) / 4;
                handleInteraction(21, Game.barWidth / 6 + extraDamage, 0, this);
            }
        }
        return bigDrop;
    }

    public final boolean canBeStomped() {
        if (type == 0) {
            switch (action) {
                case 4:
                case 6:
                case 7:
                case 9:
                case 15:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 43:
                case 64:
                case 98:
                case 99:
                    return true;
            }
            return false;
        } else if (type == 2) {
            switch (action) {
                case 5:
                case 15:
                case 16:
                case 17:
                    return true;
            }
            return false;
        }
        return false;
    }

    final int applyTileRules() {

        int result = 0;

        if (type == 0)
            if (isSolidKind(action)) {

                // Only while not falling: a solid tile at or 8 pixels above the top edge makes the
                // sprite creep down until the head is clear. The return value 99 reports this.
                if (!(velocityY > 0)) {
                    if (Game.getTileId(posX / 16, bounds[1] / 16) >= 12
                            || Game.getTileId(posX / 16, (bounds[1] - 8) / 16) >= 12) {
                        settleToFloor();
                        result = 99;
                    }
                }

                int bottomLeft = Game.getTileId(bounds[0] / 16, bounds[3] / 16);
                int bottomRight = Game.getTileId(bounds[2] / 16, bounds[3] / 16);
                int topLeft = Game.getTileId(bounds[0] / 16, bounds[1] / 16);
                int topRight = Game.getTileId(bounds[2] / 16, bounds[1] / 16);

                // A wall at a left corner with open space at the matching right corner pushes the
                // sprite right. Moving left or standing still is checked first, so it wins when
                // velocityX is 0.
                if (velocityX <= 0 && ((((bottomLeft >= 18 && bottomLeft <= 23) || bottomLeft == 8) && bottomRight < 12)
                        || (((topLeft >= 18 && topLeft <= 23) || topLeft == 8) && topRight < 12))) {
                    alignRight();

                } else if (velocityX >= 0 && ((((bottomRight >= 18 && bottomRight <= 23) || bottomRight == 8) && bottomLeft < 12)
                        || (((topRight >= 18 && topRight <= 23) || topRight == 8) && topLeft < 12))) {
                    alignLeft();
                }
            }
        return result;
    }

    final void alignRight() {
        int wholeTiles = (posX - bounds[0]) / 16;
        // Moves posX so that bounds[0] lands at the start of the next tile, with whole-tile
        // offsets kept. fixedX holds 8 fractional bits.
        posX += 16 - bounds[0] % 16 + wholeTiles * 16;
        fixedX = posX << 8;
    }

    final void alignLeft() {
        int wholeTiles = (bounds[2] - posX) / 16;
        posX -= bounds[2] % 16 + 1 + wholeTiles * 16;
        fixedX = posX << 8;
    }

    final void settleToFloor() {
        int diff = posY - bounds[1];

        // diff keeps the head offset fixed while posY moves up one pixel at a time. This loops
        // until the tile at the head is solid (12 or more), so it relies on one existing in that
        // column.
        while (Game.getTileId(posX / 16, (posY - diff) / 16) < 12)
            posY--;

        fixedY = posY << 8;
    }

    final void resetState() {
        // Rounds to the nearest tile boundary and keeps the last pixel row of the tile above it.
        // posY 25 gives 31, and posY 23 gives 15.
        posY = (posY + 8) / 16 * 16 - 1;
        fixedY = posY << 8;
    }

    private boolean handleEnemyCollision(int dmg) {
        // Hits apply only in frozen states, and only while health or timer remains.
        if (!isFrozenState() || (health <= 0 && timer <= 0))
            return false;
        // No attack box on the player
        if (Game.hero.focusRect[0] == Game.hero.focusRect[2]) {
            return false;
        }
        if (!rectsOverlap(bounds, Game.hero.focusRect))
            return false;
        // The old health is kept so that hits later undone with "health += dmg" count as no damage
        // in the check at the end.
        int oldHealth = health;
        if (health > 0)
            health -= dmg;
        // While timer remains, kinds 18 and 38 only react; the defeat logic is skipped.
        if (timer > 0) {
            if (type == 18)
                setAction(7);
            else if (type == 38)
                setAction(5);
            return true;
        }
        if (type == 18) {
            if (Game.hero.action == 78) {
                setAction(13);
                frame = 0;
                frameTicks = 0;
            } else if (action == 26) {
                if (health <= 0 && Game.hero.action != 102 && Math.abs(posY - Game.hero.posY) <= 5) {
                    health += dmg;
                    setAction(16);
                    computeBounds();
                    Game.hero.setAction(71);
                    Game.hero.computeBounds();
                    // Move the player to the far side of this sprite
                    if (Game.hero.facingLeft)
                        Game.hero.posX = bounds[2] + (Game.hero.posX - Game.hero.bounds[0]);
                    else
                        Game.hero.posX = bounds[0] - (Game.hero.bounds[2] - Game.hero.posX);
                    gaugeValue = 20;
                } else
                    setAction(7);
            } else if (action == 7) {
                if (waitAfterHit > 0 || mode != 1) {
                    if (health <= 0 && Game.hero.action != 102 && Math.abs(posY - Game.hero.posY) <= 5) {
                        health += dmg;
                        setAction(16);
                        computeBounds();
                        Game.hero.setAction(71);
                        Game.hero.computeBounds();
                        // Move the player to the far side of this sprite
                        if (Game.hero.facingLeft)
                            Game.hero.posX = bounds[2] + (Game.hero.posX - Game.hero.bounds[0]);
                        else
                            Game.hero.posX = bounds[0] - (Game.hero.bounds[2] - Game.hero.posX);
                        gaugeValue = 20;
                    } else {
                        frame = 0;
                        frameTicks = 0;
                        tickCount = 0;
                    }
                } else {
                    if (Game.randomRange(0, 4) == 0) {
                        health += dmg;
                        setAction(25);
                        maxX++;
                        Game.hero.setAction(57);
                        Game.playEffect(4);
                    } else
                        setAction(7);
                }
            } else if (action == 24 && frame < 6)
                health += dmg;
            else if (mode == 1 && Game.hero.facingLeft == facingLeft && (action != 24 || frame < 6)
                    && Game.randomRange(0, 4) == 0) {
                health += dmg;
                setAction(25);
                maxX++;
                Game.hero.setAction(57);
                Game.playEffect(4);
            } else if (health <= 0 && Game.hero.action != 102) {
                health += dmg;
                setAction(16);
                computeBounds();
                Game.hero.setAction(71);
                Game.hero.computeBounds();
                // Move the player to the far side of this sprite
                if (Game.hero.facingLeft)
                    Game.hero.posX = bounds[2] + (Game.hero.posX - Game.hero.bounds[0]);
                else
                    Game.hero.posX = bounds[0] - (Game.hero.bounds[2] - Game.hero.posX);
                gaugeValue = 20;
            } else {
                if (action == 24)
                    waitAfterHit = 36;
                setAction(7);
            }
        } else if (type == 38) {
            if (action == 9) {
                health += dmg;
                Game.hero.setAction(71);
                setAction(14);
                gaugeValue = 20;
            } else if (action == 10) {
                setAction(5);
                kindData[4] = 1;
            } else if (action == 18 || action == 0 || action == 2 || action == 19) {
                cameraMode = 100;
                setAction(5);
                countdown = 0;
                kindData[4] = 1;
            } else
                health += dmg;
        } else if (type == 26) {
            if (Game.randomRange(0, 4) <= 0 && action != 6 && maxX == 0) {
                health += dmg;
                setAction(15);
                maxX = 1;
            } else if (health > 0) {
                setAction(8);
            } else if (Game.frameCounter % 2 != 0
                    && Game.getTileId(posX / 16 + (facingLeft ? 4 : -4), posY / 16 + 1) >= 12) {
                setAction(9);
                posX = Game.hero.posX;
                posY = Game.hero.posY;
            } else
                setAction(9);
        }
        // When real damage lands, the child link is dropped. A defeat subtracts dmg once more, so
        // health stays below zero before the defeat is reported.
        if (oldHealth > health) {
            child = null;
            if (type == 18 && maxX > maxHealth)
                maxX = 0;
            if (health <= 0) {
                health -= dmg;
                Game.incrementStat(0);
            }
        }
        return true;
    }

    private boolean canInteract(Sprite enemy) {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        switch (type) {
            default:
                break;
            case 18:
                // These kinds reach only enemies within 2 tiles vertically. Their box is given for
                // facing left and is mirrored otherwise.
                if (Math.abs(posY - enemy.posY) / 16 > 2)
                    return false;
                top = -70;
                right = 117;
                bottom = 144;

                break;
            case 26:
                if (Math.abs(posY - enemy.posY) / 16 > 2)
                    return false;
                top = -70;
                right = 120;
                bottom = 144;

                break;
            case 38:
                if (Math.abs(posY - enemy.posY) / 16 > 2)
                    return false;
                top = -70;
                right = 340;
                bottom = 144;

                break;
            case 50:
                left = -166;
                top = -200;
                right = 166;
                bottom = 200;
                break;
        }
        return collidesWithBox(enemy, left, top, right, bottom);
    }

    // Walks the tile line between both centres and reports any wall or slope tile on it.
    private boolean hasBlockBetween(Sprite enemy) {
        int x0 = bounds[0] + bounds[2] >> 1;
        int y0 = bounds[1] + bounds[3] >> 1;
        int x1 = enemy.bounds[0] + enemy.bounds[2] >> 1;
        int y1 = enemy.bounds[1] + enemy.bounds[3] >> 1;
        int c0 = x0 / 16;
        int c1 = x1 / 16;
        int r0 = y0 / 16;
        int r1 = y1 / 16;
        int dc = c1 - c0;
        int dr = r1 - r0;
        int sc = 1;
        if (dc < 0) {
            dc = -dc;
            sc = -1;
        }
        int sr = 1;
        if (dr < 0) {
            dr = -dr;
            sr = -1;
        }
        if (dc > dr) {
            // Integer line stepping between tile cells. The end cell is never tested, and equal
            // centre cells return false.
            int err = dc >> 1;
            while (c0 != c1) {
                int tile = Game.getTileId(c0, r0);
                if (tile >= 18 && tile <= 23)
                    return true;
                if (tile >= 24 && tile <= 27)
                    return true;
                c0 += sc;
                err += dr;
                if (err > dc) {
                    r0 += sr;
                    err -= dc;
                }
            }
        } else {
            int err = dr >> 1;
            while (r0 != r1) {
                int tile = Game.getTileId(c0, r0);
                if (tile >= 18 && tile <= 23)
                    return true;
                if (tile >= 24 && tile <= 27)
                    return true;
                r0 += sr;
                err += dc;
                if (err > dr) {
                    c0 += sc;
                    err -= dr;
                }
            }
        }
        return false;
    }

    private boolean collidesWithBox(Sprite enemy, int left, int top, int right, int bottom) {
        int ex = enemy.bounds[0] + enemy.bounds[2] >> 1;
        int ey = enemy.bounds[1] + enemy.bounds[3] >> 1;
        int cx = bounds[0] + bounds[2] >> 1;
        int cy = bounds[1] + bounds[3] >> 1;
        int lx;
        int rx;
        // The offsets are written for facing left. Facing right negates and swaps them, so left
        // -10 and right 50 become -50 and 10.
        if (facingLeft) {
            lx = left;
            rx = right;
        } else {
            lx = -right;
            rx = -left;
        }
        // A shared static buffer: not reentrant, and it is overwritten on each call.
        tempRect[0] = cx + lx;
        tempRect[1] = cy + top;
        tempRect[2] = cx + rx;
        tempRect[3] = cy + bottom;
        return pointInRect(ex, ey, tempRect);
    }

    public static final void resetStatics() {
        slowMotion = false;
        // slowMotionFactor restarts at 1, not 0.
        slowMotionFactor = 1;
        lastSpawned = null;
        lastCreated = null;
        cheatFrame = 0;
        Game.hero = null;
        gaugeValue = 0;
    }

    /**
     * Runs one tick of the state machine. The nested labelled blocks let each case jump to shared
     * tail code: break handled skips it all, while breaking an inner label runs only the code
     * after that label's closing brace. Reordering or removing a label changes which cases reach
     * which tail.
     */
    private void updateHero() {
        if (Game.cheatMode && Game.isKeyPressed(1024)) {
            Game.changeScreen(15);
            return;
        }
        // While bossDefeated is set, physics is frozen and the arrow input moves the sprite 20
        // units per tick directly, ignoring collisions; nothing below runs.
        if (bossDefeated) {
            velocityY = velocityX = 0;
            if (Game.isKeyPressed(4112) || Game.anyInputHeldPressed(4112)) {
                posX -= 20;
            } else if (Game.isKeyPressed(8256) || Game.anyInputHeldPressed(8256)) {
                posX += 20;
            } else if (Game.isKeyPressed(16388) || Game.anyInputHeldPressed(16388)) {
                posY -= 20;
            } else if (Game.isKeyPressed(33024) || Game.anyInputHeldPressed(33024)) {
                posY += 20;
            }
            return;
        }
        if (cheatFrame > 0) {
            cheatFrame--;
        }
        // pendingDamage decays by 3 per tick and is clamped at zero, so a value of 7 reads 4, then
        // 1, then 0.
        if (pendingDamage > 0) {
            pendingDamage -= 3;
            if (pendingDamage < 0) {
                pendingDamage = 0;
            }
        }

        // Zero or negative health always forces state 38; health is clamped to 0 so later checks
        // see a non-negative value.
        if (health <= 0) {
            pendingDamage = 0;
            health = 0;
            setAction(38);
        }

        // Vertical speed is capped at 0x0D55 (3413). fallCapTicks counts consecutive ticks spent at
        // the cap and resets as soon as velocityY drops below it.
        if (velocityY > 0x0D55) // 3413
        {
            velocityY = 0x0D55;
            fallCapTicks++;
        } else {
            fallCapTicks = 0;
        }

        // Tile probing is done before the switch so the leftWallTile, rightWallTile, stepHeightLeft,
        // stepHeightRight and feet-tile fields read by the cases reflect this tick's position.
        // States up to 23, and 26, pass true.
        resolveWalls(action <= 23 || action == 26);
        // These per-tick flags are cleared here and set again only by the cases that allow them;
        // the code after the switch reads them, so a case that wants a flag must set it on every
        // tick.
        blockSpawned = canAttack = canGrabLedge = canDropDown = canWallJump = false;
        if (lastAction != action) {
            lastAction = action;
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
                                    switch (action) {
                                        case 0:
                                            break standing;
                                        case 1: {
                                            walkTicks++;
                                            // On a walking tick, a solid tile ahead (19 to 23)
                                            // with a reach of 1, 2 or 3 and no platform underneath
                                            // starts the matching climb state 30, 31 or 32. The
                                            // step height is then applied when that animation
                                            // ends.
                                            if (velocityX != 0) {
                                                int reach = facingLeft ? stepHeightLeft : stepHeightRight;
                                                int tile = facingLeft ? leftWallTile : rightWallTile;
                                                if (tile >= 19 && tile <= 23) {
                                                    if (reach == 1 && platform == null) {
                                                        velocityX = 0;
                                                        velocityY = 0;
                                                        setAction(30);
                                                        break handled;
                                                    }
                                                    if (reach == 2 && platform == null) {
                                                        velocityX = 0;
                                                        velocityY = 0;
                                                        setAction(31);
                                                        break handled;
                                                    }
                                                    if (reach == 3 && platform == null) {
                                                        velocityX = 0;
                                                        velocityY = 0;
                                                        setAction(32);
                                                        break handled;
                                                    }
                                                    // After more than two walking ticks against the wall
                                                    // with a clear column, a ledge grab is tried first.
                                                    // If it fails, state 8 starts with an upward speed
                                                    // of 2048.
                                                    if (walkTicks > 2 && isSolidColumn(velocityX < 0, 0)) {
                                                        if (tryGrabLedge(0)) {
                                                            accelY = 0;
                                                            velocityY = 0;
                                                            velocityX = 0;
                                                            break handled;
                                                        }
                                                        setAction(8);
                                                        velocityX = 0;
                                                        velocityY = -2048;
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
                                            accelY = 0;
                                            accelX = 0;
                                            velocityY = 0;
                                            velocityX = 0;
                                            if (frame == 1 && frameTicks == 0) {
                                                lastHeight = posY;
                                            }
                                            if (isAnimationDone()) {
                                                facingLeft = !facingLeft;
                                                velocityX = facingLeft ? -2560 : 2560;
                                                velocityY = headTile == 20 ? 0 : -1706;
                                                if (velocityY == 0) {
                                                    startRecoil(0);
                                                } else {
                                                    computeBounds();
                                                    posX = (bounds[0] + bounds[2]) >> 1;
                                                    posY = bounds[3];
                                                    setAction(9);
                                                }
                                            }
                                            break handled;
                                        case 8: {
                                            // State 8 keeps climbing only while the facing
                                            // direction or up is held and velocityY is still negative.
                                            // Releasing both, or reaching the top of the rise,
                                            // drops into pose 88.
                                            accelY = 0x0155;
                                            if ((facingLeft ? !Game.anyInputHeldPressed(4112) : !Game.anyInputHeldPressed(8256)) && !Game.anyInputHeldPressed(16388) || velocityY >= 0) {
                                                canGrabLedge = false;
                                                velocityX = 0;
                                                velocityY = 0;
                                                accelY = 0;
                                                applyPose(88, 36);
                                                break handled;
                                            }
                                            canGrabLedge = true;
                                            if (isAnimationDone()) {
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
                                                    if (Game.getTileId(ox, targetOnEdge) >= 19 && Game.getTileId(ox, targetOnEdge - 1) <= 0
                                                            && Game.getTileId(oy, targetOnEdge) <= 0 && Game.getTileId(oy, targetOnEdge - 1) <= 0) {
                                                        jumpMaxT = 1;
                                                        break;
                                                    }
                                                }
                                                if (jumpMaxT != 0 && tryGrabLedge(0)) {
                                                    accelY = 0;
                                                    velocityY = 0;
                                                    velocityX = 0;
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
                                            canGrabLedge = true;
                                            // accelY sets the gravity factor for each airborne
                                            // state: 2218 in state 15, none in states 98 and 99,
                                            // and 1024 for the rest.
                                            if (action == 15) {
                                                accelY = 2218;
                                            } else if (action != 98 && action != 99) {
                                                accelY = 1024;
                                            } else {
                                                accelY = 0;
                                            }
                                            if (action == 15) {
                                                // jumpDirection 1 or 2 locks the jump direction picked at
                                                // takeoff, right or left. 0 lets the held keys
                                                // steer.
                                                if (jumpDirection == 0 && Game.anyInputHeldPressed(8256) || jumpDirection == 1) {
                                                    facingLeft = false;
                                                    velocityX = 1706;
                                                } else if (jumpDirection == 0 && Game.anyInputHeldPressed(4112) || jumpDirection == 2) {
                                                    facingLeft = true;
                                                    velocityX = -1706;
                                                }
                                                if (velocityY >= 0) {
                                                    setAction(16);
                                                    accelY = 2218;
                                                }
                                            } else if (frame == 1 && frameTicks == 0 && group != 51) {
                                                if (action == 9) {
                                                    velocityX = facingLeft ? -2560 : 2560;
                                                } else {
                                                    velocityX = facingLeft ? -1536 : 1536;
                                                }
                                                if (action == 9) {
                                                    velocityY = -1706;
                                                } else if (action != 98 && action != 99) {
                                                    velocityY = -2560;
                                                }
                                            }
                                            // Hitting a solid wall tile (12 or above) at head
                                            // height, with the wall-hold key latched in cameraMode
                                            // and the side tile equal to 20, snaps the sprite to
                                            // the tile edge and starts state 7, with state 5
                                            // queued. For facing left, bounds[0] = 37 gives posX =
                                            // 33.
                                            if (isBlockedAhead()) {
                                                if (canWallJump && group != 45
                                                        && (facingLeft && Game.getTileId((bounds[0] - 1) / 16, bounds[1] / 16) >= 12
                                                        || !facingLeft && Game.getTileId((bounds[2] + 1) / 16, bounds[1] / 16) >= 12)
                                                        && cameraMode != 0 && !headBumped
                                                        && (!facingLeft ? rightWallTile == 20 : leftWallTile == 20)) {
                                                    cameraMode = 0;
                                                    accelY = 0;
                                                    accelX = 0;
                                                    velocityY = 0;
                                                    velocityX = 0;
                                                    if (facingLeft) {
                                                        posX = bounds[0] / 16 * 16 + 1;
                                                    } else {
                                                        posX = bounds[2] / 16 * 16 + 16 - 1;
                                                    }
                                                    setAction(7);
                                                    nextActionId = 5;
                                                    break handled;
                                                }
                                                if (action == 20) {
                                                    velocityX = 0;
                                                }
                                            }
                                            if (headTile >= 20 && velocityY <= 0) {
                                                startRecoil(0);
                                            }
                                            // A falling sprite that touches a tile of 12 or above
                                            // on this tick or the last one is treated as landed,
                                            // except when aboveFeetTile was 23.
                                            if (velocityY > 0 && (feetTile >= 12 && aboveFeetTile >= 12 && aboveFeetTile != 23 || feetTile >= 12 || belowFeetTile >= 12)) {
                                                land(false);
                                            }
                                            if (isAnimationDone() && action != 15) {
                                                if (action == 9) {
                                                    setAction(6);
                                                } else {
                                                    applyPose(23, 36);
                                                }
                                                // The tiles are probed again after the state change
                                                // so this tick's landing checks use the new pose's
                                                // bounds.
                                                resolveWalls(true);
                                            }
                                            break handled;
                                        case 10:
                                        case 13:
                                            velocityX = 0;
                                            if (isAnimationDone()) {
                                                if (action == 10) {
                                                    setAction(11);
                                                } else {
                                                    setAction(0);
                                                }
                                            }
                                            break handled;
                                        case 11:
                                            break idleCheck;
                                        case 12:
                                            // State 12 runs only on the ground, at an edge or on a
                                            // platform; otherwise it falls into recoil.
                                            blockSpawned = false;
                                            if (!onGround && platform == null) {
                                                blockSpawned = false;
                                                startRecoil(0);
                                                break handled;
                                            }
                                            if (action == 12) {
                                                velocityX = facingLeft ? -1536 : 1536;
                                            }
                                            // A wall ahead, or a bounce surface while key 12368 is
                                            // not held, stops the movement and clears the repeat
                                            // counter (cameraMode) so the animation ends this cycle.
                                            if ((isBlockedAhead() || canBounceOff() && !Game.anyInputHeldPressed(12368)) && velocityX != 0) {
                                                velocityX = 0;
                                                applyPose(action, 4);
                                                cameraMode = 0;
                                            }
                                            if (isAnimationDone()) {
                                                // cameraMode counts how many more times state 12
                                                // repeats. Each repeat restarts the animation from
                                                // frame 0.
                                                if (cameraMode > 0) {
                                                    cameraMode--;
                                                    setAction(12);
                                                    frameEnded = false;
                                                    frame = 0;
                                                    frameTicks = 0;
                                                } else {
                                                    velocityX = 0;
                                                    setAction(group == 11 ? 11 : 0);
                                                    // resolveCollisionY is called here only to refresh
                                                    // headTile before the state is chosen. More than 12
                                                    // means the sprite is still in the air, so it goes
                                                    // to state 11.
                                                    if (action == 0) {
                                                        resolveCollisionY();
                                                        if (headTile > 12) {
                                                            setAction(11);
                                                        }
                                                    }
                                                }
                                            }
                                            break handled;
                                        case 14: {
                                            canGrabLedge = true;
                                            velocityX = 0;
                                            velocityY = 0;
                                            // _hitDelay records the direction chosen during the
                                            // crouch, so the 6-pixel nudge at takeoff goes the
                                            // same way.
                                            int _hitDelay = 0;
                                            if (jumpDirection == 0 && Game.anyInputHeldPressed(8256) || jumpDirection == 1) {
                                                facingLeft = false;
                                                _hitDelay = 1;
                                                velocityX = 0x6AA;
                                            } else if (jumpDirection == 0 && Game.anyInputHeldPressed(4112) || jumpDirection == 2) {
                                                facingLeft = true;
                                                _hitDelay = -1;
                                                velocityX = -0x6AA;
                                            }
                                            // Group 1 skips the crouch animation and takes off at
                                            // once.
                                            if (isAnimationDone() || group == 1) {
                                                setAction(15);
                                                if (_hitDelay == -1) {
                                                    posX -= 6;
                                                    velocityX = -0x6AA;
                                                } else if (_hitDelay == 1) {
                                                    posX += 6;
                                                    velocityX = 0x6AA;
                                                }
                                                velocityY = -0x1000; // -4096
                                                accelY = 0x08AA;
                                                // If the vertical collision result is anything but
                                                // 99, the sprite is lifted 16 pixels, one tile,
                                                // before the jump starts.
                                                if (resolveCollisionY() != 99) {
                                                    posY -= 16;
                                                }
                                            }
                                            // headTile of 20 or more while rising switches to state
                                            // 25 with no vertical speed.
                                            if (headTile >= 20 && velocityY <= 0) {
                                                setAction(25);
                                                velocityY = 0;
                                                accelY = 1024;
                                            }
                                            break handled;
                                        }
                                        case 16:
                                            canGrabLedge = true;
                                            accelY = 2218;
                                            if (isAnimationDone()) {
                                                setAction(25);
                                                posY += 2;
                                                accelY = 2218;
                                            }
                                            break handled;
                                        case 17:
                                            canGrabLedge = true;
                                            break landing;
                                        case 18:
                                            // The marker is placed 182 pixels left of posX when
                                            // facing left and 26 pixels left when facing right,
                                            // and 87 pixels above, so it stays beside the sprite.
                                            Game.pendingCameraX = facingLeft ? posX - 182 : posX - 26;
                                            Game.pendingCameraY = posY - 87;
                                            break mounting;
                                        case 19:
                                            break mounting;
                                        case 22:
                                            Game.pendingCameraX = facingLeft ? posX - 182 : posX - 26;
                                            Game.pendingCameraY = posY - 87;
                                            break airborne;
                                        case 26:
                                            break landing;
                                        case 27:
                                            velocityX = 0;
                                            if (Game.anyInputHeldPressed(16388) || facingLeft && Game.anyInputHeldPressed(4114) || !facingLeft && Game.anyInputHeldPressed(8264)) {
                                                setAction(29);
                                            }
                                            canDropDown = true;
                                            break handled;
                                        case 28:
                                            // Countdown reaching zero, or the tile ahead at foot
                                            // level becoming passable (below 12), drops the
                                            // carried child. posY then moves down by the sprite's
                                            // height.
                                            if (--countdown == 0 || Game.getTileId((posX + (facingLeft ? -8 : 8)) / 16, (posY + 8) / 16) < 12) {
                                                releaseChild();
                                                posY += bounds[3] - bounds[1];
                                                startRecoil(0);
                                            }
                                            if (Game.anyInputHeldPressed(16388) || facingLeft && Game.anyInputHeldPressed(4114) || !facingLeft && Game.anyInputHeldPressed(8264)) {
                                                releaseChild();
                                                setAction(29);
                                            }
                                            break handled;
                                        case 29:
                                            velocityX = 0;
                                            if (isAnimationDone()) {
                                                // Group 104 throws the player. With no aim it throws
                                                // forward at 1365. With an aim point, the offset is
                                                // converted to 8.8 fixed point and spread over 14
                                                // ticks: a target 140 pixels away gives velocityX =
                                                // (140<<8)/14 = 2560.
                                                if (group == 104) {
                                                    if (aimX == 0 && aimY == 0) {
                                                        Game.hero.setAction(18);
                                                        Game.hero.velocityX = Game.hero.facingLeft ? -1365 : 1365;
                                                    } else {
                                                        Game.hero.velocityX = (aimX - Game.hero.posX - (Game.hero.facingLeft ? 0 : 0) << 8) / 14;
                                                        Game.hero.velocityY = (aimY - Game.hero.posY - 0 << 8) / 14;
                                                        Game.hero.setAction(47);
                                                    }
                                                } else {
                                                    posX += facingLeft ? -8 : 8;
                                                    applyPose(headTile > 12 ? 11 : 0, 9);
                                                }
                                            }
                                            break handled;
                                        case 30:
                                        case 31:
                                        case 32: {
                                            if (isAnimationDone()) {
                                                if (platform == null) {
                                                    // With no platform, the sprite rises (state-29)
                                                    // tiles: 16, 32 or 48 pixels for states 30 to 32. On
                                                    // a platform it rests 1 pixel below the platform's
                                                    // top bound instead. The forward step is 16 pixels
                                                    // for state 32 and 8 for the others.
                                                    posY -= (action - 30 + 1) * 16;
                                                } else {
                                                    posY = platform.bounds[1] + 1;
                                                }
                                                int size = (action == 32) ? 16 : 8;
                                                posX += (!facingLeft) ? size : -size;
                                                setAction(0);
                                            }
                                            break handled;
                                        }
                                        case 35:
                                        case 36:
                                        case 37: {
                                            // Horizontal speed is halved every tick, so it decays
                                            // quickly toward zero.
                                            velocityX = velocityX / 2;
                                            velocityY = 0;
                                            accelY = 0;
                                            // The child is kept on the sprite's position and
                                            // facing, except for a kind-3 child in state 5.
                                            if (child != null && (child.type != 3 || child.action != 5)) {
                                                child.facingLeft = facingLeft;
                                                child.posX = posX;
                                                child.posY = posY;
                                            }
                                            if (!onGround && platform == null) {
                                                startRecoil(0);
                                            }
                                            int behindTile = facingLeft ? rightWallTile : leftWallTile;
                                            if (behindTile >= 19) {
                                                velocityX = 0;
                                            }
                                            if (isAnimationDone()) {
                                                child = null;
                                                if (action == 36) {
                                                    setAction(11);
                                                } else {
                                                    handleInput();
                                                }
                                            }
                                            break handled;
                                        }
                                        case 38:
                                            // The death state clears health and the child once, on
                                            // its first tick, then quarters velocityX each tick. The
                                            // early return skips all code after the switch.
                                            if (frame == 1 && frameTicks == 0) {
                                                health = 0;
                                                child = null;
                                            }
                                            velocityX = velocityX >> 2;
                                            velocityY = 0;
                                            accelY = 0;
                                            if (isAnimationDone()) {
                                                Game.changeScreen(12);
                                            }
                                            return;
                                        case 39:
                                            velocityY = 0;
                                            velocityX = 0;
                                            // canDash is the per-tick flag that is cleared at the
                                            // end of updateHero. Here it decides whether the key opens
                                            // state 40 or the animation ends into state 48.
                                            if (!canDash && (Game.isKeyPressed(0xF154) || Game.anyInputHeldPressed(0xF154))) {
                                                setAction(40);
                                                break handled;
                                            }
                                            if (canDash && isAnimationDone()) {
                                                setAction(48);
                                            }
                                            break handled;
                                        case 40:
                                            velocityY = 0;
                                            velocityX = 0;
                                            if (isAnimationDone()) {
                                                if (Game.anyInputHeldPressed(0xF154)) {
                                                    setAction(41);
                                                } else {
                                                    setAction(39);
                                                }
                                            }
                                            break handled;
                                        case 41: {
                                            velocityY = 0;
                                            velocityX = 0;
                                            // turnPending and exitPending are static and outlive
                                            // this state, so they carry one pending turn-around
                                            // and one pending exit between ticks until used.
                                            if (group != 50 && (turnPending || !Game.isKeyPressed(0x014006))) {
                                                if (!exitPending && group != 50
                                                        && (!facingLeft && Game.isKeyPressed(4112) || facingLeft && Game.isKeyPressed(8256))) {
                                                    turnPending = true;
                                                    Game.resetInput();
                                                }
                                            } else {
                                                exitPending = true;
                                                if (!facingLeft && Game.isKeyPressed(2) || facingLeft && Game.isKeyPressed(8)) {
                                                    turnPending = true;
                                                }
                                            }
                                            int lenStand = bank.getFrameCount(action);
                                            // The phases are taken modulo the frame count so that
                                            // a short animation still reaches one of the exit
                                            // phases. With 9 frames, phases 8, 0, 1 and 2 all
                                            // qualify.
                                            if (exitPending && (frame == 8 || frame == (9 % lenStand) || frame == (10 % lenStand) || frame == (11 % lenStand))) {
                                                exitPending = false;
                                                if (turnPending) {
                                                    turnPending = false;
                                                    facingLeft = !facingLeft;
                                                }
                                                setAction(42);
                                                lastHeight = posY;
                                                fallStartY = posY;
                                                Game.resetInput();
                                            }
                                            if (turnPending && frame == 0) {
                                                turnPending = false;
                                                facingLeft = !facingLeft;
                                            }
                                            break handled;
                                        }
                                        case 42:
                                            // A ceiling or slope contact stops movement and aligns
                                            // posX to the tile edge, keeping the offset between
                                            // posX and the bounds.
                                            if (wallOnLeft || wallOnRight) {
                                                accelY = 0;
                                                velocityY = 0;
                                                accelX = 0;
                                                velocityX = 0;
                                                computeBounds();
                                                if (!facingLeft) {
                                                    posX = (bounds[0] / 16) * 16 + (posX - bounds[0]);
                                                } else {
                                                    posX = (bounds[2] / 16) * 16 + 16 - (bounds[2] - posX);
                                                }
                                            }
                                            if (isAnimationDone()) {
                                                computeBounds();
                                                // When the animation ends, the position is moved to
                                                // the bottom centre of the animated bounds. This
                                                // avoids a jump in position when the next state's
                                                // frame replaces these bounds.
                                                posX = (bounds[0] + bounds[2]) / 2;
                                                posY = bounds[3];
                                                velocityX = facingLeft ? -1024 : 1024;
                                                velocityY = 512;
                                                setAction(43);
                                            }
                                            break handled;
                                        case 44:
                                            // Key 0x10020 pressed at any time during state 44 is
                                            // latched in pressLatched. It is read when the frame ends
                                            // and then cleared.
                                            if (Game.isKeyPressed(0x10020)) {
                                                pressLatched = true;
                                            }
                                            if (isAnimationDone()) {
                                                if (pressLatched) {
                                                    velocityX = 0;
                                                    posX = Game.partner.posX;
                                                    posY = Game.partner.posY;
                                                    setAction(51);
                                                    Game.partner.setAction(8);
                                                } else {
                                                    velocityX = velocityX / 2;
                                                    posX += 0;
                                                    posY += 86;
                                                    velocityY = 0x0D55; // 3413
                                                    setAction(24);
                                                }
                                                pressLatched = false;
                                            }
                                            break handled;
                                        case 45: {
                                            // Pattern is the tile under the centre of the feet.
                                            // The slide continues only while the key is held, or
                                            // cameraMode is 1, on tile 4, or on tile 3 facing right,
                                            // or on tile 5 facing left. Otherwise it ends with an
                                            // upward recoil of 682.
                                            int Pattern = Game.getTileId((bounds[0] + bounds[2]) / 2 / 16, bounds[3] / 16);
                                            if (!Game.anyInputHeldPressed(0x400E) && cameraMode != 1
                                                    || Pattern != 4 && (Pattern != 3 || !facingLeft) && (Pattern != 5 || facingLeft)) {
                                                startRecoil(-682);
                                                velocityX /= 2;
                                                cameraMode = 0;
                                                break handled;
                                            }
                                            if (cameraMode != 1) {
                                                if (Game.anyInputHeldPressed(2)) {
                                                    facingLeft = true;
                                                } else if (Game.anyInputHeldPressed(8)) {
                                                    facingLeft = false;
                                                }
                                            }
                                            accelY = 0x0100;
                                            if (onGround) {
                                                setAction(0);
                                                accelY = 0;
                                                accelX = 0;
                                                velocityY = 0;
                                                velocityX = 0;
                                                cameraMode = 0;
                                                break handled;
                                            }
                                            if (!wallOnLeft && !wallOnRight) {
                                                break handled;
                                            }
                                            startRecoil(-682);
                                            velocityX /= 2;
                                            cameraMode = 0;
                                            break handled;
                                        }
                                        case 46:
                                            break;
                                        case 47:
                                            if (frame >= 14) {
                                                velocityX = 0;
                                                velocityY = 0;
                                            }
                                            if (isAnimationDone()) {
                                                setAction(23);
                                            }
                                            break handled;
                                        case 48:
                                            if (isAnimationDone()) {
                                                if (nextActionId == 73) {
                                                    setAction(nextActionId);
                                                    nextActionId = -1;
                                                } else {
                                                    setAction(49);
                                                }
                                            }
                                            break handled;
                                        case 49:
                                        case 73:
                                            // The companion is pulled into state 50 only when it
                                            // is not in state 6, 9 or 13. A companion in state 18
                                            // is instead sent toward this sprite over three ticks.
                                            if (Game.partner.action != 6 && Game.partner.action != 9 && Game.partner.action != 13
                                                    && Game.isKeyPressed(0x10020)) {
                                                if (Game.partner.action != 18) {
                                                    setAction(50);
                                                    Game.partner.posX = posX;
                                                    Game.partner.posY = posY;
                                                    Game.partner.setAction(9);
                                                } else {
                                                    Game.partner.velocityX = ((posX - Game.partner.posX) << 8) / 3;
                                                    Game.partner.setAction(6);
                                                }
                                            }
                                            break handled;
                                        case 50:
                                            Game.partner.facingLeft = facingLeft;
                                            velocityY = 0;
                                            velocityX = 0;
                                            if (isAnimationDone()) {
                                                if (Game.partner.linked == null) {
                                                    setAction(41);
                                                } else {
                                                    setAction(39);
                                                }
                                            }
                                            break handled;
                                        case 51:
                                            if (isAnimationDone()) {
                                                posX += facingLeft ? -60 : 60;
                                                posY += 34;
                                                // The leap toward the companion's linked sprite is split
                                                // over 5 ticks in 8.8 fixed point. linked must be
                                                // non-null here.
                                                velocityX = ((Game.partner.linked.posX - posX) << 8) / 5;
                                                velocityY = -853;
                                                setAction(21);
                                                child = null;
                                            }
                                            break handled;
                                        case 52:
                                        case 53:
                                        case 54:
                                        case 55:
                                        case 102:
                                            accelX = velocityX = 0;
                                            // States 52 to 55 and 102 stop horizontal motion and
                                            // then fall through to the shared attack handling of
                                            // state 89.
                                            if (action == 52 && frame == 1 && frameTicks == 0) {
                                                Game.playTrackOnce(5, 1, false);
                                            }
                                            // falls through
                                        case 89:
                                            canAttack = false;
                                            checkTriggers();
                                            if (action == 89 && frame == 1 && frameTicks == 0) {
                                                Game.playTrackOnce(5, 1, false);
                                            }
                                            if (isAnimationDone()) {
                                                // A queued action 102 is dropped when
                                                // Game.soundOn is off. Queuing 102 also sets
                                                // hitCooldown to 25.
                                                if (nextActionId == 102 && !Game.soundOn) {
                                                    nextActionId = -1;
                                                }
                                                if (nextActionId != -1) {
                                                    Game.playTrackOnce(5, 1, false);
                                                    setAction(nextActionId);
                                                    if (nextActionId == 102)
                                                        hitCooldown = 25;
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
                                            int hasStep = Game.getTileId(pos_X / 16, (pos_Y / 16) + 1) >= 12 && Game.getTileId(pos_X / 16, pos_Y / 16) < 12
                                                    && Game.getTileId(pos_X / 16, bounds[1] / 16) < 12 ? 1 : 0;
                                            if (hasStep != 0) {
                                                if (facingLeft) {
                                                    posX += 3;
                                                } else {
                                                    posX -= 3;
                                                }
                                            }
                                            velocityX = 0;
                                            velocityY = 0;
                                            if (isAnimationDone()) {
                                                handleInput();
                                            }
                                            break handled;
                                        }
                                        case 59:
                                            if (isAnimationDone()) {
                                                setAction(60);
                                                Game.secondaryFocus.releaseChild();
                                            }
                                            break handled;
                                        case 60:
                                            if (isAnimationDone()) {
                                                posX += facingLeft ? -70 : 70;
                                                setAction(0);
                                                facingLeft = !facingLeft;
                                            }
                                            break handled;
                                        case 61:
                                            if (isAnimationDone()) {
                                                computeBounds();
                                                posX = (bounds[0] + bounds[2]) / 2;
                                                setAction(0);
                                                layer = 101;
                                                lastSpawned.layer = 100;
                                            }
                                            break handled;
                                        case 62:
                                            accelY = 1024;
                                            if (Game.getTileId(posX / 16, posY / 16) >= 12) {
                                                posY = (posY / 16) * 16;
                                                accelY = 0;
                                                velocityY = 0;
                                                land(false);
                                                layer = 101;
                                                lastSpawned.layer = 100;
                                            }
                                            break handled;
                                        case 63:
                                            accelY = 0;
                                            velocityY = 0;
                                            accelX = 0;
                                            velocityX = 0;
                                            if (isAnimationDone()) {
                                                posY += -20 + (ejectVelocityY >> 8);
                                                velocityY = ejectVelocityY;
                                                velocityX = ejectVelocityX;
                                                setAction(64);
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
                                                leanLeft = true;
                                            } else if (Game.isKeyPressed(8256)) {
                                                leanLeft = false;
                                            }
                                            // balanceOffset drifts by 13 per tick toward the side chosen
                                            // with the direction keys. Only balanceOffset/10 within
                                            // -15..15 keeps the balance going, and the sub-state
                                            // shows the band. Integer division by 10 truncates
                                            // toward zero, so balanceOffset = -29 gives -2, which is in
                                            // the centre band.
                                            balanceOffset += leanLeft ? -0x0D : 0x0D;
                                            if (balanceOffset / 10 > -16 && balanceOffset / 10 < 16) {
                                                if (balanceOffset / 10 <= -9) {
                                                    setAction(67);
                                                } else if (balanceOffset / 10 > 9) {
                                                    setAction(69);
                                                } else if (balanceOffset / 10 <= -3 && balanceOffset / 10 > -9) {
                                                    setAction(66);
                                                } else if (balanceOffset / 10 <= 3 && balanceOffset / 10 > -3) {
                                                    setAction(68);
                                                } else if (balanceOffset / 10 <= 9 && balanceOffset / 10 > 3) {
                                                    setAction(65);
                                                }
                                                break;
                                            }
                                            // Leaving the band ends the balance. Unless aimed is
                                            // set, the player drops into state 23.
                                            if (!aimed) {
                                                Game.hero.velocityX = 0;
                                                Game.hero.velocityY = 0;
                                                Game.hero.child = null;
                                                Game.hero.setAction(23);
                                                break handled;
                                            }
                                            break;
                                        case 70:
                                        case 71:
                                        case 72:
                                            showMarker(32, (posX + lastSpawned.posX) / 2, lastSpawned.bounds[1] - 30);
                                            // gaugeValue picks the pull stage: 13 to 26 is the middle
                                            // one, above 26 is strong, below 13 is weak.
                                            // lastSpawned is moved to the matching pose for its
                                            // kind, 18 or 38.
                                            if (gaugeValue > 26) {
                                                setAction(72);
                                                if (lastSpawned.type == 18) {
                                                    if (lastSpawned.action != 17) {
                                                        lastSpawned.setAction(17);
                                                    }
                                                } else if (lastSpawned.type == 38) {
                                                    lastSpawned.posX = posX + (facingLeft ? -25 : 25);
                                                    lastSpawned.setAction(15);
                                                }
                                            } else if (gaugeValue < 13) {
                                                setAction(70);
                                                if (lastSpawned.type == 18) {
                                                    if (lastSpawned.action != 15) {
                                                        lastSpawned.setAction(15);
                                                    }
                                                } else if (lastSpawned.type == 38) {
                                                    lastSpawned.posX = posX + (facingLeft ? -40 : 40);
                                                    lastSpawned.setAction(13);
                                                }
                                            } else {
                                                setAction(71);
                                                if (lastSpawned.type == 18) {
                                                    if (lastSpawned.action != 16) {
                                                        lastSpawned.setAction(16);
                                                    }
                                                } else if (lastSpawned.type == 38) {
                                                    lastSpawned.posX = posX + (facingLeft ? -30 : 30);
                                                    lastSpawned.setAction(14);
                                                }
                                            }
                                            // A completed charge input finishes the grab. gaugeValue
                                            // is set to -1 and the child is dropped.
                                            if (accumulateCharge(65568, 40, 6, 2)) {
                                                Game.playTrackOnce(5, 1, false);
                                                setAction(52);
                                                if (lastSpawned.type == 18) {
                                                    comboStep = -1;
                                                    lastSpawned.health = 0;
                                                    lastSpawned.setAction(7);
                                                } else if (lastSpawned.type == 38) {
                                                    lastSpawned.countdown = 15;
                                                    lastSpawned.setAction(5);
                                                }
                                                gaugeValue = -1;
                                                child = null;
                                                break handled;
                                            }
                                            // A gaugeValue of zero or less releases the grab into
                                            // state 75.
                                            if (gaugeValue <= 0) {
                                                setAction(75);
                                                if (lastSpawned.type == 18) {
                                                    if (lastSpawned.action != 21) {
                                                        lastSpawned.setAction(21);
                                                    }
                                                } else if (lastSpawned.type == 38) {
                                                    lastSpawned.setAction(11);
                                                }
                                                child = null;
                                            }
                                            break handled;
                                        case 76:
                                            velocityX = 0;
                                            velocityY = 0;
                                            // When either lower corner is inside a solid tile,
                                            // posY is snapped down to a multiple of 16.
                                            if (Game.getTileId(bounds[0] / 16, posY / 16) >= 12 || Game.getTileId(bounds[2] / 16, posY / 16) >= 12) {
                                                accelY = 0;
                                                velocityY = 0;
                                                posY -= posY % 16;
                                            }
                                            if (child != null) {
                                                child.posY = posY - 63;
                                                child.posX = posX + (facingLeft ? -20 : 20);
                                            }
                                            if (Game.isKeyPressed(4112)) {
                                                leanLeft = true;
                                            } else if (Game.isKeyPressed(8256)) {
                                                leanLeft = false;
                                            }
                                            balanceOffset += leanLeft ? -0x08 : 0x08;
                                            // Here balanceOffset moves by 8 per tick and must stay within
                                            // -9..9 tens. Staying in range until countdown runs
                                            // out wins; leaving it sends the player to state 77.
                                            if (balanceOffset / 10 > -10 && balanceOffset / 10 < 10) {
                                                if (--countdown <= 0) {
                                                    child = null;
                                                    Game.setShake(0, true);
                                                    setAction(0);
                                                }
                                            } else {
                                                Game.hero.velocityX = 0;
                                                Game.hero.velocityY = 0;
                                                Game.hero.setAction(77);
                                                countdown = -8;
                                                child = null;
                                                Game.setShake(0, true);
                                            }
                                            break handled;
                                        case 78: {
                                            // updateIntro returns 0 while running, 1 to end
                                            // by dropping, and 2 to end at lastHeight. The two
                                            // ending results clear linkedSprites.
                                            int result = updateIntro();
                                            if (result != 0) {
                                                if (result == 1) {
                                                    accelY = 1024;
                                                    posY = bounds[3];
                                                    velocityX = facingLeft ? 256 : -256;
                                                    facingLeft = !facingLeft;
                                                    setAction(62);
                                                    if (lastSpawned != null) {
                                                        lastSpawned.accelY = 1024;
                                                        lastSpawned.posY = lastSpawned.bounds[3];
                                                        lastSpawned.setAction(11);
                                                    }
                                                    linkedSprites = null;
                                                } else if (result == 2) {
                                                    facingLeft = !facingLeft;
                                                    setAction(61);
                                                    posY = lastHeight;
                                                    if (lastSpawned != null) {
                                                        lastSpawned.setAction(14);
                                                        lastSpawned.posY = lastHeight;
                                                    }
                                                    linkedSprites = null;
                                                }
                                            }
                                            break handled;
                                        }
                                        case 79:
                                        case 80:
                                            velocityY = 0;
                                            if (Game.anyInputHeldPressed(16388)) {
                                                velocityY = -1024;
                                            } else if (Game.anyInputHeldPressed(33024)) {
                                                velocityY = 1024;
                                            }
                                            // Climbing is stopped at the partner's top and bottom
                                            // bounds.
                                            if (velocityY < 0 && bounds[1] < linked.bounds[1] || velocityY > 0 && bounds[3] > linked.bounds[3]) {
                                                velocityY = 0;
                                            }
                                            if (velocityY == 0) {
                                                setAction(79);
                                            } else {
                                                setAction(80);
                                            }
                                            // Mask 0xA ends the climb with a jump, facing left
                                            // when key 2 is part of the press.
                                            if (Game.isKeyPressed(0xA)) {
                                                facingLeft = Game.isKeyPressed(0x2);
                                                setAction(21);
                                            }
                                            break handled;
                                        case 81:
                                        case 82:
                                        case 83:
                                        case 84:
                                            updateTransition();
                                            break handled;
                                        case 86:
                                        case 87:
                                            velocityX = 0;
                                            if (isAnimationDone()) {
                                                setAction(0);
                                                setCarrier(null);
                                            }
                                            break handled;
                                        case 88:
                                            if (isAnimationDone()) {
                                                velocityX = 0;
                                                velocityY = 256;
                                                accelY = 1024;
                                                setAction(3);
                                            }
                                            break wallHold;
                                        case 91:
                                            if (feetTile >= 12 && aboveFeetTile >= 12 && aboveFeetTile != 23 || feetTile >= 12 || belowFeetTile >= 12) {
                                                accelY = 0;
                                                velocityY = 0;
                                            }
                                            // falls through
                                        case 92:
                                            if (isAnimationDone()) {
                                                handleInput();
                                            }
                                            break handled;
                                        case 93:
                                        case 94: {
                                            velocityY = 0;
                                            if (Game.anyInputHeldPressed(16388)) {
                                                velocityY = -1024;
                                            } else if (Game.anyInputHeldPressed(33024)) {
                                                velocityY = 1024;
                                            }
                                            // With no partner, the sprite jumps 16 pixels up and
                                            // falls in state 23. The return skips the rest of the
                                            // updateHero.
                                            if (linked == null) {
                                                layer = 101;
                                                posY -= 0x10;
                                                setAction(23);
                                                return;
                                            }
                                            int radix = (linked.bounds[0] + linked.bounds[2]) / 2;
                                            int rod;
                                            // The horizontal hang offset from the partner's centre
                                            // is 5 pixels for kind 31 and 8 for any other kind.
                                            switch (linked.type) {
                                                case 31:
                                                    rod = 5;
                                                    break;
                                                default:
                                                    rod = 8;
                                                    break;
                                            }
                                            if (Game.isKeyPressed(4112)) {
                                                facingLeft = false;
                                                Game.hero.posX = radix - rod;
                                            } else if (Game.isKeyPressed(8256)) {
                                                facingLeft = true;
                                                Game.hero.posX = radix + rod;
                                            }
                                            if (linked.type == 31) {
                                                if (velocityY < 0 && bounds[1] < linked.bounds[1] + 20) {
                                                    velocityY = 0;
                                                } else if (velocityY > 0 && bounds[1] + (velocityY >> 8) > linked.bounds[3]) {
                                                    handleInput();
                                                    Game.hero.setCarrier(null);
                                                    break handled;
                                                }
                                            } else {
                                                // Follows the carryLeft links to the last one in the
                                                // chain; its bounds mark the lower end of the climb.
                                                Sprite head = linked;
                                                Sprite tail = null;
                                                for (; head.carryLeft != null; head = head.carryLeft) {
                                                    tail = head.carryLeft;
                                                }
                                                if (linked != null) {
                                                    linked.computeBounds();
                                                }
                                                if (tail != null) {
                                                    tail.computeBounds();
                                                }
                                                // A partner countdown of 2 reverses the limits,
                                                // bounding movement by the partner's bottom and the
                                                // tail's bottom.
                                                if (linked.countdown == 2) {
                                                    if (velocityY < 0 && bounds[1] < linked.bounds[3]) {
                                                        velocityY = 0;
                                                    } else if (velocityY > 0 && bounds[1] + (velocityY >> 8) > tail.bounds[3]) {
                                                        handleInput();
                                                        Game.hero.setCarrier(null);
                                                        break handled;
                                                    }
                                                } else if (velocityY < 0 && bounds[1] < tail.bounds[3]) {
                                                    velocityY = 0;
                                                } else if (velocityY > 0 && bounds[3] > linked.bounds[3]) {
                                                    setAction(0);
                                                    Game.hero.setCarrier(null);
                                                    break handled;
                                                }
                                            }
                                            if (velocityY == 0) {
                                                setAction(94);
                                                if (linked.type == 31) {
                                                    velocityY = 256;
                                                    if (bounds[1] + (velocityY >> 8) > linked.bounds[3]) {
                                                        handleInput();
                                                        Game.hero.setCarrier(null);
                                                        break handled;
                                                    }
                                                }
                                            } else {
                                                setAction(93);
                                            }
                                            if (Game.isKeyPressed(0xA)) {
                                                facingLeft = Game.isKeyPressed(0x02);
                                                setAction(21);
                                            }
                                            break handled;
                                        }
                                        case 95:
                                            blockSpawned = true;
                                            break handled;
                                        case 96:
                                        case 97: {
                                            velocityY = 0;
                                            velocityX = 0;
                                            if (!Game.isKeyPressed(16388) && (!facingLeft || !Game.isKeyPressed(0x4006))
                                                    && (facingLeft || !Game.isKeyPressed(0x400C))) {
                                                break handled;
                                            }
                                            // The pair swaps into launch state 98 or 99. The
                                            // launch speed aims at the partner's partner over 7
                                            // ticks, or goes straight ahead at 0xC00 when there is
                                            // none.
                                            int ov = Game.hero.action == 96 ? 98 : 99;
                                            Game.hero.setAction(ov);
                                            linked.countdown = -5;
                                            if (linked.linked != null) {
                                                velocityX = ((linked.linked.posX - linked.posX) << 8) / 7;
                                                velocityY = ((linked.linked.posY - linked.posY) << 8) / 7;
                                            } else {
                                                velocityX = facingLeft ? -0xC00 : 0xC00;
                                                velocityY = 0;
                                            }
                                            linked = null;
                                            break handled;
                                        }
                                        case 101:
                                            accelX = 0;
                                            velocityX = 0;
                                            canAttack = false;
                                            if (frame == 1 && frameTicks == 0) {
                                                Game.playTrackOnce(5, 1, false);
                                            }
                                            if (isAnimationDone()) {
                                                canAttack = true;
                                                setAction(11);
                                            }
                                            break handled;
                                        case 104:
                                            countdown++;
                                            if (Game.anyInputHeldPressed(16388)) {
                                                setAction(29);
                                            } else if (countdown > cameraMode) {
                                                posY += 46;
                                                setAction(23);
                                            }
                                            showMarker(29, Game.hero.posX, Game.hero.posY - 26);
                                            child.posY = posY - 26;
                                            if (action != 104) {
                                                releaseChild();
                                            }
                                            break handled;
                                        case 105:
                                            break handled;
                                        case 106:
                                            if (isAnimationDone()) {
                                                setAction(105);
                                            }
                                            break handled;
                                        default:
                                            if (isAnimationDone() && !handleInput()) {
                                                startRecoil(0);
                                            }
                                            break handled;
                                    }
                                    // Mounting-related states that break out of the switch keep
                                    // the marker beside the sprite and latch attacking when aimed
                                    // and the key is held.
                                    Game.pendingCameraX = facingLeft ? posX - 182 : posX - 26;
                                    Game.pendingCameraY = posY - 87;
                                    if (aimed && (Game.isKeyPressed(0x400E) || Game.anyInputHeldPressed(0x400E))) {
                                        attacking = true;
                                    }
                                    break handled;
                                }
                                // Tail of the mounting group: vertical motion stops and, when the
                                // frame ends, the queued state 45 or the default dismount begins.
                                if (action == 19) {
                                    velocityX = 0;
                                }
                                velocityY = 0;
                                if (isAnimationDone()) {
                                    if (nextActionId == 45) {
                                        posX += facingLeft ? -16 : 16;
                                        posY -= 16;
                                        velocityX = facingLeft ? -2218 : 2218;
                                        velocityY = -853;
                                        accelY = 128;
                                        setAction(nextActionId);
                                        nextActionId = -1;
                                    } else if (action == 18) {
                                        setAction(22);
                                        accelY = 1024;
                                    } else {
                                        setAction(20);
                                        velocityX = facingLeft ? -1536 : 1536;
                                        velocityY = -2560;
                                    }
                                }
                                break handled;
                            }
                            // Tail of the landing group: the landing animation holds still, and
                            // key mask 94324 can cancel it early into new input.
                            clearInputs();
                            resetCooldown();
                            velocityX = 0;
                            velocityY = 0;
                            accelY = 0;
                            if (Game.anyInputHeldPressed(94324)) {
                                child = null;
                                handleInput();
                                break handled;
                            }
                            if (isAnimationDone()) {
                                child = null;
                                setAction(headTile > 12 ? 11 : 0);
                            }
                            break handled;
                        }
                        // Tail of the airborne group. canWallJump and canGrabLedge stay true for
                        // every airborne tick so the checks after the switch can grab walls and
                        // ledges.
                        canWallJump = true;
                        canGrabLedge = true;
                        if (action == 25) {
                            captureInputs();
                            if ((jumpDirection == 0 && Game.anyInputHeldPressed(8256)) || jumpDirection == 1) {
                                facingLeft = false;
                                velocityX = 0x6AA;
                            } else if ((jumpDirection == 0 && Game.anyInputHeldPressed(4112)) || jumpDirection == 2) {
                                facingLeft = true;
                                velocityX = -0x6AA;
                            }
                        }
                        // Pressing away from the wall in a fall tries a ledge grab behind the
                        // sprite. facingLeft is flipped for the test and restored if the grab
                        // fails.
                        if ((action == 23 || action == 24) && group != 5
                                && (facingLeft ? (Game.isKeyPressed(8256) || Game.anyInputHeldPressed(8256)) : (Game.isKeyPressed(4112) || Game.anyInputHeldPressed(4112)))) {
                            facingLeft = !facingLeft;
                            if (tryGrabLedge(1)) {
                                accelY = 0;
                                velocityY = 0;
                                velocityX = 0;
                                canGrabLedge = false;
                                break handled;
                            }
                            facingLeft = !facingLeft;
                        }
                        // Contact with solid ground ends the airborne tail for this tick.
                        if (feetTile >= 12 && aboveFeetTile >= 12 && aboveFeetTile != 23 || feetTile >= 12 || belowFeetTile >= 12) {
                            land(false);
                            break handled;
                        }
                        if (action == 25) {
                            accelY = 2218;
                        } else if (action == 64) {
                            accelY = 682;
                        } else if (action == 6) {
                            // State 6 pushes back against the facing direction with accelX 341 and
                            // stops once velocityX reverses.
                            accelX = facingLeft ? 341 : -341;
                            if ((velocityX > 0 && facingLeft) || (velocityX < 0 && !facingLeft)) {
                                accelX = 0;
                                velocityX = 0;
                            }
                            accelY = 3072;
                        } else {
                            accelY = 1024;
                        }
                        // Against a wall, a latched wall-hold onto tile 20 or 22 starts state 5.
                        // Otherwise velocityX is reduced to ±682 so the sprite slides along the wall.
                        if (isBlockedAhead()) {
                            resolveWalls(true);
                            if (canWallJump
                                    && (action != 7 || frame >= 9)
                                    && (facingLeft ? Game.getTileId((bounds[0] - 1) / 16, bounds[1] / 16) >= 12
                                    : Game.getTileId((bounds[2] + 1) / 16, bounds[1] / 16) >= 12)
                                    && cameraMode != 0 && !headBumped && ((!facingLeft ? rightWallTile == 20 : leftWallTile == 20)
                                    || (!facingLeft ? rightWallTile == 22 : leftWallTile == 22))) {
                                cameraMode = 0;
                                if (action == 4 || action == 7) {
                                    accelY = 0;
                                    accelX = 0;
                                    velocityY = 0;
                                    velocityX = 0;
                                    posY = bounds[3];
                                    setAction(5);
                                    computeBounds();
                                    if (facingLeft) {
                                        posX = (bounds[0] / 16) * 16 + (posX - bounds[0]);
                                        break handled;
                                    }
                                    posX = (bounds[2] / 16) * 16 + 16 - (bounds[2] - posX);
                                    break handled;
                                }
                            } else if (velocityX != 0) {
                                velocityX = (velocityX > 0) ? 0x02AA : -0x02AA; // 682
                            }
                            // Tile 22 ahead starts grab state 7 followed by state 4. Tile 20 at
                            // both the top and the bottom rows starts state 4 directly.
                            if (action != 4 && group != 4 && action != 7) {
                                if (!facingLeft ? rightWallTile == 22 : leftWallTile == 22) {
                                    accelY = 0;
                                    accelX = 0;
                                    velocityY = 0;
                                    velocityX = 0;
                                    setAction(7);
                                    nextActionId = 4;
                                } else if (!facingLeft ? (Game.getTileId((bounds[2] + 1) / 16, bounds[1] / 16 - 1) == 20
                                        && Game.getTileId((bounds[2] + 1) / 16, bounds[3] / 16) == 20) : (Game.getTileId((bounds[0] - 1) / 16, bounds[1] / 16 - 1) == 20
                                        && Game.getTileId((bounds[0] - 1) / 16, bounds[3] / 16) == 20)) {
                                    accelY = 0;
                                    accelX = 0;
                                    velocityY = 0;
                                    velocityX = 0;
                                    setAction(4);
                                }
                            }
                            if (action == 7) {
                                accelY = 0;
                                accelX = 0;
                                velocityY = 0;
                                velocityX = 0;
                                if (isAnimationDone()) {
                                    if (nextActionId == 4) {
                                        setAction(nextActionId);
                                        nextActionId = -1;
                                    } else {
                                        posY = bounds[3];
                                        setAction(5);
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
                        if (action == 23 && isAnimationDone()) {
                            setAction(24);
                            break handled;
                        }
                        // State 4 slides down at up to 1706. Group 7 slides under light gravity
                        // from a starting speed of 256. When the wall tile beside the sprite is no
                        // longer 20 or 22, the sprite is pushed off.
                        if (action == 4) {
                            if (group == 7) {
                                accelY = 85;
                                if (velocityY == 0) {
                                    velocityY = 256;
                                }
                                if (velocityY > 1706) {
                                    velocityY = 1706;
                                }
                            } else {
                                velocityY = 1706;
                            }
                            if ((facingLeft ? leftFeetTile : rightFeetTile) != 20 && (facingLeft ? leftFeetTile : rightFeetTile) != 22) {
                                velocityX = 0;
                                accelX = 0;
                                startRecoil(1706);
                            }
                            fallStartY = posY;
                            canGrabLedge = false;
                        }
                        break handled;
                    }
                    // Wall-hold tail: up or toward-wall input climbs into state 5 unless headTile
                    // is 20. A wall that is no longer 20 or 22 drops the sprite.
                    if ((Game.anyInputHeldPressed(16388) || facingLeft && Game.anyInputHeldPressed(8776) || !facingLeft && Game.anyInputHeldPressed(4242)) && headTile != 20) {
                        setAction(5);
                    }
                    if ((facingLeft ? leftWallTile : rightWallTile) != 20 && (facingLeft ? leftWallTile : rightWallTile) != 22) {
                        startRecoil(0);
                    }
                    if (feetTile >= 12) {
                        handleInput();
                    }
                    break handled;
                }
                // Tail of idle state 11: it settles and then shares the input handling of the
                // standing tail.
                resetCooldown();
            }
            if (action == 11) {
                velocityX = 0;
            }
            // If handleInput does not start anything, the child is dropped and the sprite falls.
            if (!handleInput()) {
                child = null;
                blockSpawned = false;
                startRecoil(0);
            }
        }
        // A feetTile or headTile of 2, or standing on a spring, kills at once by forcing state 38.
        if (feetTile == 2 || headTile == 2 || isOnSpring()) {
            velocityY = 0;
            accelY = 0;
            setAction(38);
            return;
        }
        if (autoPlay) {
            setAction(91);
            if (lastSpawned.type == 18) {
                lastSpawned.setAction(31);
            } else {
                lastSpawned.setAction(17);
            }
            return;
        }
        checkAttackRange();
        if (godMode) {
            setAction(92);
            if (lastSpawned.type == 18) {
                lastSpawned.setAction(32);
            } else {
                lastSpawned.setAction(18);
            }
            return;
        }
        // A value of 6 in any of these tile fields triggers the interaction once every 30 frames.
        if ((headTile == 6 || feetTile == 6 || aboveFeetTile == 6) && Game.frameCounter % 30 == 0) {
            handleInteraction(42, 4, 0, this);
        }
        if (canAttack && !grabInReach) {
            if (Game.isKeyPressed(65568)) {
                velocityX = 0;
                velocityY = 0;
                accelY = 0;
                if (action != 11) {
                    setAction(52);
                } else {
                    setAction(101);
                }
                comboStep = 0;
                nextActionId = -1;
            } else if ((Game.isKeyPressed(16388) || Game.anyInputHeldPressed(16388)) && isThreatInRange()) {
                blockSpawned = false;
                velocityX = 0;
                velocityY = 0;
                accelY = 0;
                setAction(89);
                lastSpawned.setAction(16);
                Game.incrementStat(0);
                lastSpawned.child = null;
                comboStep = 0;
                nextActionId = -1;
            }
        }

        // The mount can only be boarded from its state 16, from inside its horizontal bounds,
        // facing the same way and with the up or forward key. mountBoarded 0 allows one state-59
        // boarding when the mount's cameraMode is 70.
        if (Game.secondaryFocus != null && Game.secondaryFocus.mode == 1 && !inHero && Game.secondaryFocus.action == 16
                && (Game.isKeyPressed(16388) || Game.anyInputHeldPressed(16388)
                || facingLeft && (Game.isKeyPressed(2) || Game.anyInputHeldPressed(2))
                || !facingLeft && (Game.isKeyPressed(8) || Game.anyInputHeldPressed(8)))
                && facingLeft == Game.secondaryFocus.facingLeft
                && posX > Game.secondaryFocus.bounds[0]
                && posX < Game.secondaryFocus.bounds[2] && isPassableKind(Game.hero.action)) {
            if (mountBoarded == 0) {
                if (Game.secondaryFocus.cameraMode == 70) {
                    Game.hero.setAction(59);
                    mountBoarded = 1;
                } else {
                    Game.hero.setAction(106);
                    Game.secondaryFocus.countdown = 0;
                }
                Game.hero.velocityX = 0;
                Game.hero.velocityY = 0;
                Game.hero.accelY = 0;
                Game.hero.posX = Game.secondaryFocus.posX + (Game.hero.facingLeft ? 20 : -20);
                Game.hero.posY = Game.secondaryFocus.posY - 46;
            }
            blockSpawned = false;
        }
        // blockSpawned is set only by the standing paths, so ground-only actions begin here: tile
        // 4, 3 or 5 under the head enters the slide through state 19, up enters a climb, and the
        // jump key starts state 14.
        if (blockSpawned) {
            if (Game.anyInputHeldPressed(0x400E)
                    && Game.getTileId(bounds[0] / 16, bounds[1] / 16) == 4 && Game.getTileId(bounds[2] / 16, bounds[1] / 16) == 4) {
                if (Game.isKeyPressed(2)) {
                    facingLeft = true;
                } else if (Game.isKeyPressed(8)) {
                    facingLeft = false;
                }
                setAction(19);
                nextActionId = 45;
            } else if ((Game.anyInputHeldPressed(16388) && facingLeft || Game.anyInputHeldPressed(2))
                    && (Game.getTileId(bounds[0] / 16, bounds[1] / 16) == 3 || Game.getTileId(bounds[2] / 16, bounds[1] / 16) == 3)) {
                facingLeft = true;
                setAction(19);
                nextActionId = 45;
            } else if ((Game.anyInputHeldPressed(16388) && !facingLeft || Game.anyInputHeldPressed(8))
                    && (Game.getTileId(bounds[0] / 16, bounds[1] / 16) == 5 || Game.getTileId(bounds[2] / 16, bounds[1] / 16) == 5)) {
                facingLeft = false;
                setAction(19);
                nextActionId = 45;
            } else if ((Game.anyInputHeldPressed(16388) || action == 95) && isSolidColumn(facingLeft, 0)) {
                if (tryGrabLedge(0)) {
                    accelY = 0;
                    velocityY = 0;
                    velocityX = 0;
                } else {
                    setAction(8);
                    velocityX = 0;
                    velocityY = -0x0800;
                }
            } else if ((Game.isKeyPressed(0x400E) || Game.anyInputHeldPressed(0x400E) || isKeyHeld(0x400E))
                    && action != 11 && action != 12 && (onGround || platform != null)) {
                if (checkPipeEntry()) {
                    Game.resetInput();
                    setAction(0);
                } else {
                    setAction(14);
                    lastHeight = posY;
                    if (checkWallSide()) {
                        jumpDirection = 0;
                        Game.clearInput(0x705E);
                        velocityX = 0;
                    }
                    if (Game.isKeyPressed(16388) || Game.anyInputHeldPressed(16388) || isKeyHeld(16388)) {
                        // jumpDirection stores the jump direction for the airborne code: 1 is right, 2
                        // is left, 0 is free. The clearInput calls stop the same press from being
                        // read again.
                        jumpDirection = velocityX > 0 ? 1 : velocityX < 0 ? 2 : 0;
                        Game.clearInput(16388);
                    }
                    if (Game.isKeyPressed(2) || Game.anyInputHeldPressed(2) || isKeyHeld(2)) {
                        Game.clearInput(2);
                        jumpDirection = 2;
                        facingLeft = true;
                    }
                    if (Game.isKeyPressed(8) || Game.anyInputHeldPressed(8) || isKeyHeld(8)) {
                        Game.clearInput(8);
                        jumpDirection = 1;
                        facingLeft = false;
                    }
                    if (group != 1)
                        velocityX = 0;
                    computeBounds();
                    // A solid tile next to the head in the direction of travel cancels the
                    // horizontal push of the jump.
                    if ((velocityX < 0 && Game.getTileId(bounds[0] / 16 - 1, bounds[1] / 16) >= 12)
                            || (velocityX > 0 && Game.getTileId(bounds[2] / 16 + 1, bounds[1] / 16) >= 12)) {
                        velocityX = 0;
                        if (jumpDirection > 0) {
                            jumpDirection = 0;
                        }
                    }
                }
            }
            clearInputs();
        }

        if (canGrabLedge && tryGrabLedge(0)) {
            velocityX = 0;
            accelX = 0;
            velocityY = 0;
            accelY = 0;
        }

        if (canGrabLedge && tryStartHold()) {
            velocityX = 0;
            accelX = 0;
            velocityY = 0;
            accelY = 0;
        }

        // Pressing down while holding drops with speed 0x06AA. Group 27 is moved 1 pixel back
        // inside the snapped edge.
        if (canDropDown && Game.isKeyPressed(33024)) {
            startRecoil(0x06AA);
            if (child != null && child.type == 3) {
                releaseChild();
            }
            if (group == 27) {
                computeBounds();
                if (facingLeft) {
                    alignRight();
                    posX += 1;
                } else {
                    alignLeft();
                    posX -= 1;
                }
            }
            fallStartY = posY;
        }

        // Any up or toward-wall input while airborne latches cameraMode = 1. The wall checks use it
        // on the following ticks.
        if (canWallJump && (Game.anyInputHeldPressed(16388) || Game.isKeyPressed(16388)
                || facingLeft && (Game.anyInputHeldPressed(8264) || Game.isKeyPressed(8264))
                || !facingLeft && (Game.anyInputHeldPressed(4114) || Game.isKeyPressed(4114)))) {
            cameraMode = 1;
        }

        // Conveyor tiles 24 to 27 move an idle or state-12 sprite by ±1024. Tiles 26 and 27 push
        // left.
        if ((feetTile == 24 || feetTile == 25 || feetTile == 26 || feetTile == 27)
                && ((velocityX == 0 && (action == 0 || action == 11)) || action == 12)) {
            velocityX = feetTile == 26 || feetTile == 27 ? -1024 : 1024;
            velocityY = 512;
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

    private void advanceState() {
        switch (this.action) {
            case 24: {
                this.resolveWalls(true);
                if (!(this.feetTile >= 12 && this.aboveFeetTile >= 12 && this.aboveFeetTile != 23 || this.feetTile >= 12 || this.belowFeetTile >= 12)) {
                    this.accelY = 1024;
                    return;
                }
                fallStartY = this.posY;
                this.land(false);
                return;
            }
            case 73: {
                if (Game.partner.action == 28) break;
                this.posY += 42;
                this.setAction(24);
                break;
            }
            case 26: {
                if (!this.isAnimationDone()) break;
                this.setAction(0);
                Game.swapFrames = 27;
                inHero = false;
                Game.hudDirty = true;
                break;
            }
            case 60: {
                if (!this.isAnimationDone()) break;
                this.posX += this.facingLeft ? -70 : 70;
                this.setAction(0);
                this.facingLeft = !this.facingLeft;
                return;
            }
            case 90: {
                this.velocityY = 0;
                this.velocityX = 0;
                break;
            }
        }
    }

    private boolean handleInput() {
        this.cameraMode = 0;
        this.computeBounds();
        blockSpawned = true;
        canAttack = true;
        if (this.action == 11) {
            int speed;
            steer: {
                blockSpawned = false;
                if (Game.anyInputHeldPressed(4112)) {
                    if (this.facingLeft) {
                        this.setAction(12);
                        // Only a press against the facing direction starts a move; a press with
                        // the direction just turns the sprite around in place. The speed is 0 when
                        // something is ahead or a bounce-off applies, otherwise -853 below
                        // stageIndex 4 and -1536 from level 4 up.
                        speed = this.isBlockedAhead() || this.canBounceOff() ? 0 : (Game.stageIndex < 4 ? -853 : -1536);
                        this.velocityX = speed;
                        break steer;
                    } else {
                        this.facingLeft = true;
                        break steer;
                    }
                }
                if (Game.anyInputHeldPressed(8256)) {
                    if (!this.facingLeft) {
                        this.setAction(12);
                        // Mirror of the left-hand branch: the same speeds with a positive sign.
                        speed = this.isBlockedAhead() || this.canBounceOff() ? 0 : (Game.stageIndex < 4 ? 853 : 1536);
                        this.velocityX = speed;
                    } else {
                        this.facingLeft = false;
                    }
                }
            }
            // Without key 16388 held, state 11 ends here and reports grounded only when at an edge
            // or carried. With it held, the general key checks below still run.
            if (!Game.anyInputHeldPressed(16388)) {
                return this.onGround || this.platform != null;
            }
        }
        if (this.action == 2) {
            // State 2 holds still until its frames end, then flips direction and picks up speed
            // the other way. It always reports handled.
            this.velocityX = 0;
            if (this.isAnimationDone()) {
                this.facingLeft = !this.facingLeft;
                this.applyActionSpeed();
            }
            return true;
        }
        if (Game.anyInputHeldPressed(33024)) {
            // With 33024 held, a standing or carried sprite goes through the neutral path, which
            // can enter state 10. A moving sprite switches to state 12 instead.
            if (this.velocityX == 0 || this.platform != null) return this.handleNeutralInput();
            this.setAction(12);
            return true;
        }
        // Key 1 starts state 58 only with footing (at an edge or carried), and stops all movement
        // first.
        if (Game.anyInputHeldPressed(1) && (this.onGround || this.platform != null)) {
            this.velocityX = 0;
            this.velocityY = 0;
            this.setAction(58);
            return true;
        }
        if (Game.anyInputHeldPressed(8256)) {
            if (!this.facingLeft) return this.applyActionSpeed();
            // A reversal from state 1 does not turn directly. It stops and plays state 2, which
            // flips direction when it finishes.
            if (this.action == 1) {
                this.velocityX = 0;
                this.setAction(2);
                return true;
            }
            this.facingLeft = false;
            return this.handleNeutralInput();
        }
        if (Game.anyInputHeldPressed(4112)) {
            if (this.facingLeft) return this.applyActionSpeed();
            if (this.action == 1) {
                this.velocityX = 0;
                this.setAction(2);
                return true;
            }
            this.facingLeft = true;
            return this.handleNeutralInput();
        }
        // Once walkTicks reaches 8 in state 1 with no direction held, the sprite waits for the
        // frame to end and then stops into state 0.
        if (this.action == 1 && walkTicks >= 8) {
            if (this.isAnimationDone()) return this.handleNeutralInput();
            this.setAction(0);
            this.velocityX = 0;
            return true;
        }
        return this.handleNeutralInput();
    }

    private boolean handleNeutralInput() {
        this.velocityX = 0;
        this.velocityY = 0;
        // Without footing the sprite recoils, and the shared flags blockSpawned and canAttack are
        // cleared for this frame. The return value false means no footing.
        if (!this.onGround && this.platform == null) {
            this.startRecoil(0);
            blockSpawned = false;
            canAttack = false;
            return false;
        }
        // A headTile above 12 forces state 11. The block below can then move on to state 13 in the
        // same call.
        if (this.headTile > 12) {
            this.setAction(11);
        }
        if (this.action == 11) {
            // The check for state 13 uses the tile one row above the top bound (bounds[1] / 16 -
            // 1). A value of 12 or less lets it go ahead, and the keys are reset so the press is
            // not acted on twice.
            if (Game.getTileId(this.posX / 16, this.bounds[1] / 16 - 1) <= 12 && Game.anyInputHeldPressed(16388)) {
                this.setAction(13);
                Game.resetInput();
            }
            return true;
        } else if (Game.anyInputHeldPressed(33024)) {
            this.setAction(10);
            return true;
        } else {
            if (this.isAnimationDone()) {
                this.setAction(0);
            }
            return true;
        }
    }

    private boolean applyActionSpeed() {
        this.velocityY = 0;
        if (!this.onGround && this.platform == null) {
            this.startRecoil(0);
            blockSpawned = false;
            canAttack = false;
            return false;
        }
        // A tile of 10 or more at the top bound blocks walking. The sprite enters state 10 and
        // returns false.
        if (Game.getTileId(this.posX / 16, this.bounds[1] / 16) >= 10) {
            this.setAction(10);
            return false;
        }
        // When feetTile is in 19..23 and the tile ahead in the facing direction is 8, the
        // sprite stops instead of walking.
        if (this.feetTile > 18 && this.feetTile <= 23 && (this.facingLeft && this.leftWallTile == 8 || !this.facingLeft && this.rightWallTile == 8)) {
            this.setAction(0);
            this.velocityX = 0;
        } else if (this.action != 11 && this.action != 12) {
            if (this.action != 1) {
                // walkTicks is only reset when entering state 1, so it keeps counting while state 1
                // goes on.
                walkTicks = 0;
            }
            this.setAction(1);
            if (this.feetTile != 25 && this.feetTile != 24 && this.feetTile != 26 && this.feetTile != 27) {
                // Speeds are in 1/256-pixel units, the same scale as the << 8 used elsewhere.
                // Ahead tiles 18..23 slow the walk to 682 from 1706. Moves 24..27 use 341 or 2048,
                // chosen by whether the move matches the facing direction.
                this.velocityX = this.facingLeft ? (this.leftWallTile >= 18 && this.leftWallTile <= 23 ? -682 : -1706) : (this.rightWallTile >= 18 && this.rightWallTile <= 23 ? 682 : 1706);
            } else if (this.facingLeft) {
                this.velocityX = this.feetTile == 25 || this.feetTile == 24 ? -341 : -2048;
            } else {
                this.velocityX = this.feetTile == 26 || this.feetTile == 27 ? 341 : 2048;
            }
        }
        // velocityY follows the slope of feetTile: half of velocityX for 14/15/24/25, the negated half
        // for 16/17/26/27, 1:1 for 12/13 and one third for 28..33. For example, velocityX -1706 on move
        // 16 gives velocityY 853.
        if (this.feetTile == 14 || this.feetTile == 15 || this.feetTile == 24 || this.feetTile == 25) {
            this.velocityY = this.velocityX >> 1;
        } else if (this.feetTile == 17 || this.feetTile == 16 || this.feetTile == 27 || this.feetTile == 26) {
            this.velocityY = -this.velocityX >> 1;
        } else if (this.feetTile == 12) {
            this.velocityY = this.velocityX;
        } else if (this.feetTile == 13) {
            this.velocityY = -this.velocityX;
        } else if (this.feetTile == 28 || this.feetTile == 29 || this.feetTile == 30) {
            this.velocityY = this.velocityX / 3;
        } else if (this.feetTile == 33 || this.feetTile == 32 || this.feetTile == 31) {
            this.velocityY = -this.velocityX / 3;
        }
        // Upward velocityY is clamped to 0, so slope walking can push the sprite down but never lift
        // it.
        if (this.velocityY >= 0) return true;
        this.velocityY = 0;
        return true;
    }

    private static boolean isThreatInRange() {
        if (lastSpawned != null && lastSpawned.health > 0 && lastSpawned.isFacedByPlayer() && lastSpawned.type == 26 && lastSpawned.action != 16 && lastSpawned.action != 9 && lastSpawned.action != 6) {
            lastSpawned.updateDistance();
            // The threat must be within 8 units of the player vertically and have a distance
            // below 40. updateDistance runs first so that distance is current.
            return lastSpawned.distance < 40 && Math.abs(lastSpawned.posY - Game.hero.posY) < 8;
        }
        return false;
    }

    private void checkGrabRange() {
        autoPlay = false;
        if (this.action == 91 || this.action == 92) return;
        if (lastSpawned == null) return;
        if (lastSpawned.type != 18 && lastSpawned.type != 26) return;
        if (lastSpawned.health <= 0) return;
        this.computeBounds();
        // The grab window is 21 units to either side of the player's center and reaches up to 55
        // above lastSpawned.posY. It applies only while falling (velocityY > 0).
        int playerCenterX = (this.bounds[0] + this.bounds[2]) / 2;
        int playerBottomY = this.bounds[3];
        lastSpawned.updateDistance();
        if (lastSpawned.posX < playerCenterX + 21 && lastSpawned.posX > playerCenterX - 21 && playerBottomY > lastSpawned.posY - 55 && this.velocityY > 0 && Sprite.isSolidKind(Game.hero.action) && !Sprite.isHazardKind(Game.hero.action)) {
            this.accelX = 0;
            this.velocityX = 0;
            this.posX = lastSpawned.posX;
            // The sprite snaps onto lastSpawned, 20 units above it, with horizontal motion
            // cleared. autoPlay marks that the snap happened this frame.
            this.posY = lastSpawned.posY - 20;
            autoPlay = true;
        }
    }

    private void checkAttackRange() {
        godMode = false;
        if (this.action == 91 || this.action == 92) return;
        if (lastSpawned == null) return;
        if (lastSpawned.type != 18 && lastSpawned.type != 26) return;
        if (lastSpawned.health <= 0) return;
        lastSpawned.updateDistance();
        // canAttack comes from this frame's handleInput and neutral paths, so those must run
        // before this check.
        if (lastSpawned.distance < 30 && lastSpawned.isFacedByPlayer() && !lastSpawned.isEngaged() && Game.isKeyPressed(65568) && canAttack) {
            godMode = true;
        }
    }

    public static final boolean isKeyHeld(int keyMask) {
        // The bits are only set by captureInputs and only cleared by clearInputs, so a key reads
        // as held until the next clearInputs.
        if ((capturedKeys & keyMask) == 0) return false;
        return true;
    }

    public static final void captureInputs() {
        // A press or a hold each sets the bit, and the bits accumulate across calls.
        if (Game.isKeyPressed(16388) || Game.anyInputHeldPressed(16388)) {
            capturedKeys |= 16388;
        }
        if (Game.isKeyPressed(8) || Game.anyInputHeldPressed(8)) {
            capturedKeys |= 8;
        }
        if (Game.isKeyPressed(2) || Game.anyInputHeldPressed(2)) {
            capturedKeys |= 2;
        }
    }

    public static final void clearInputs() {
        capturedKeys = 0;
    }

    private static boolean isSpecialState(int kind) {
        switch (kind) {
            case 13:
                return true;
            default:
                return false;
        }
    }

    private void updateAi() {
        if (this.action <= 0) {
            this.action = 0;
        }
        // farLeft and farRight mean the player is more than 60 pixels to that side. sameLevel means
        // within 8 vertically, and nearLevel means within 80 vertically but not within 8.
        int farLeft = (this.posX - Game.hero.posX) > 60 ? 1 : 0;
        int farRight = (Game.hero.posX - this.posX) > 60 ? 1 : 0;
        int sameLevel = Math.abs(this.posY - Game.hero.posY) <= 8 ? 1 : 0;
        int nearLevel = (Game.hero.posY - this.posY) < 80 && (this.posY - Game.hero.posY) < 80 && sameLevel == 0 ? 1 : 0;
        // feetTile 19, headTile 9 or any of the four tiles below on the right at 2 suppresses
        // every chase trigger for this frame.
        if (this.feetTile == 19 || this.headTile == 9 || rightBelow1 == 2 || rightBelow2 == 2 || rightBelow3 == 2 || rightBelow4 == 2) {
            nearLevel = 0;
            sameLevel = 0;
            farRight = 0;
        }
        if (lastFrameState != this.action) {
            lastFrameState = this.action;
        }
        this.resolveWalls(this.action <= 17);
        // If none of the four tiles below on the facing side reaches 12, nearLevel is cleared.
        if (this.facingLeft && leftBelow1 < 12 && leftBelow2 < 12 && leftBelow3 < 12 && leftBelow4 < 12 || !this.facingLeft && rightBelow1 < 12 && rightBelow2 < 12 && rightBelow3 < 12 && rightBelow4 < 12) {
            nearLevel = 0;
        }
        switch (this.action) {
            case 6: {
                if (this.frame >= 3) {
                    this.velocityX = 0;
                }
                // On the last frame of state 6, the sprite snaps onto the player, sets the player
                // to state 50 and moves on to state 9.
                if (this.frame >= this.bank.getFrameCount(this.action) - 1) {
                    this.velocityX = 0;
                    this.posX = Game.hero.posX;
                    this.posY = Game.hero.posY;
                    Game.hero.setAction(50);
                    this.setAction(9);
                    return;
                }
                break;
            }
            case 8: {
                if (!this.isAnimationDone()) break;
                this.setAction(18);
                return;
            }
            case 9: {
                if (this.isAnimationDone()) {
                    if (this.linked != null) {
                        this.posX += this.facingLeft ? -60 : 60;
                        this.posY += 34;
                        // The gap to the linked sprite is scaled into 1/256 units and spread over 8
                        // steps. For example, a gap of 40 gives 40<<8/8 = 1280.
                        this.velocityX = this.linked.posX - this.posX << 8;
                        this.velocityY = 0;
                        this.velocityX /= 8;
                    } else {
                        this.posX += this.facingLeft ? -60 : 60;
                        this.posY += 34;
                        this.velocityX = this.facingLeft ? -682 : 682;
                        this.velocityY = -853;
                    }
                    this.setAction(13);
                    return;
                }
                break;
            }
            case 10: {
                this.velocityY = 0;
                this.velocityX = 0;
                this.facingLeft = Game.hero.posX <= this.posX;
                // The sprite stays idle unless a chase trigger holds and it is more than 20 units
                // away horizontally.
                if (nearLevel == 0 && (farLeft == 0 && farRight == 0 || sameLevel == 0) || Math.abs(this.posX - Game.hero.posX) <= 20) break;
                this.setAction(12);
                this.velocityX = this.facingLeft ? -1706 : 1706;
                return;
            }
            case 11: {
                this.velocityX = 0;
                this.velocityY = 0;
                this.accelY = 0;
                if (this.isAnimationDone()) {
                    this.setAction(10);
                    return;
                }
                break;
            }
            case 12: {
                this.facingLeft = Game.hero.posX <= this.posX;
                this.velocityX = this.facingLeft ? -1706 : 1706;
                // Beyond 120 units the chase speed doubles to 3412.
                if (Math.abs(this.posX - Game.hero.posX) > 120) {
                    this.velocityX *= 2;
                }
                if (!this.onGround && this.platform == null) {
                    // Without footing, the sprite recoils at half speed if any of the four tiles
                    // below on the facing side is at 12 or more. Otherwise it jumps (state 14).
                    if (this.facingLeft && (leftBelow1 >= 12 || leftBelow2 >= 12 || leftBelow3 >= 12 || leftBelow4 >= 12) || !this.facingLeft && (rightBelow1 >= 12 || rightBelow2 >= 12 || rightBelow3 >= 12 || rightBelow4 >= 12)) {
                        this.velocityX /= 2;
                        this.startRecoil(0);
                        return;
                    }
                    this.setAction(14);
                    return;
                }
                if (this.velocityX != 0) {
                    int edgeKind = this.facingLeft ? this.stepHeightLeft : this.stepHeightRight;
                    int aheadTile = this.facingLeft ? this.leftWallTile : this.rightWallTile;
                    // With a tall tile ahead (19 or more) and no platform, the edge kind chooses
                    // the climb state: 1 to 23, 2 to 24, 3 to 25, and 4 to a jump.
                    if (aheadTile >= 19) {
                        if (edgeKind == 1 && this.platform == null) {
                            this.velocityX = 0;
                            this.velocityY = 0;
                            this.setAction(23);
                            return;
                        }
                        if (edgeKind == 2 && this.platform == null) {
                            this.velocityX = 0;
                            this.velocityY = 0;
                            this.setAction(24);
                            return;
                        }
                        if (edgeKind == 3 && this.platform == null) {
                            this.velocityX = 0;
                            this.velocityY = 0;
                            this.setAction(25);
                            return;
                        }
                        if (edgeKind == 4 && this.platform == null) {
                            this.setAction(14);
                            return;
                        }
                    }
                }
                if (nearLevel == 0 && (farLeft == 0 && farRight == 0 || sameLevel == 0)) {
                    if (nearLevel != 0 && (sameLevel == 0 || Math.abs(this.posX - Game.hero.posX) > 20)) break;
                    this.velocityX = 0;
                    this.setAction(10);
                    return;
                } else {
                    this.setAction(12);
                    if (Math.abs(this.posX - Game.hero.posX) <= 20) {
                        this.velocityX = 0;
                        this.setAction(10);
                        return;
                    }
                    break;
                }
            }
            case 7: {
                if (!this.isAnimationDone()) break;
                return;
            }
            case 13: {
                if (this.isAnimationDone()) {
                    if (this.linked != null) {
                        this.posX = this.linked.posX;
                        this.posY = this.linked.posY;
                        this.velocityX = 0;
                        this.setAction(7);
                        Game.hero.setAction(44);
                        fallStartY = Game.hero.posY;
                        Game.hero.showMarker(32, this.posX, Game.hero.posY - 20);
                        pressLatched = false;
                        // The player's velocity closes the gap to 27 units short of the sprite
                        // over 14 steps, in 1/256 units.
                        Game.hero.velocityX = this.posX - Game.hero.posX - (this.facingLeft ? -27 : 27) << 8;
                        Game.hero.velocityX /= 14;
                    } else {
                        this.startRecoil(0);
                    }
                    return;
                }
                break;
            }
            case 14: {
                this.velocityY = 0;
                this.velocityX = 0;
                if (this.isAnimationDone()) {
                    this.setAction(15);
                    this.velocityX = this.facingLeft ? -1536 : 1536;
                    this.velocityY = -2560;
                    return;
                }
                break;
            }
            case 15: {
                this.accelY = 1024;
                // The jump impulse is applied again only at the start of frame 1.
                if (this.frame == 1 && this.frameTicks == 0 && this.action != 13) {
                    this.velocityX = this.facingLeft ? -1536 : 1536;
                    this.velocityY = -2560;
                }
                if (this.isBlockedAhead() && (this.action == 20 || this.action == 13)) {
                    this.velocityX = this.velocityX > 0 ? 682 : -682;
                }
                if (this.headTile >= 20 && this.velocityY < 0) {
                    this.startRecoil(0);
                }
                // This uses the same landing-tile test as advanceState state 24.
                if (this.velocityY > 0 && (this.feetTile >= 12 && this.aboveFeetTile >= 12 && this.aboveFeetTile != 23 || this.feetTile >= 12 || this.belowFeetTile >= 12)) {
                    this.land(false);
                }
                if (this.isAnimationDone()) {
                    this.applyPose(17, 36);
                    this.resolveWalls(true);
                    return;
                }
                break;
            }
            case 16:
            case 17: {
                if (this.feetTile >= 12 || this.belowFeetTile >= 12) {
                    this.land(false);
                    return;
                }
                this.accelY = 1024;
                if (this.tryGrabLedge(0)) {
                    this.accelY = 0;
                    this.velocityY = 0;
                    this.velocityX = 0;
                }
                if (this.action == 16) return;
                if (this.isAnimationDone()) {
                    this.setAction(16);
                    return;
                }
                break;
            }
            case 18: {
                if (!this.isAnimationDone()) break;
                return;
            }
            case 19: {
                if (this.group == 21) return;
                this.setAction(20);
                return;
            }
            case 20: {
                if (this.isAnimationDone()) {
                    this.posX += this.facingLeft ? -8 : 8;
                    this.applyPose(this.headTile > 12 ? 2 : 10, 9);
                    return;
                }
                break;
            }
            case 23:
            case 24:
            case 25: {
                if (!this.isAnimationDone()) break;
                if (this.platform == null) {
                    // Climb states 23/24/25 raise the sprite 16/32/48 units, since (action-22)<<4.
                    // When carried, it lands one unit below the platform's top bound instead.
                    this.posY -= this.action - 23 + 1 << 4;
                } else {
                    this.posY = this.platform.bounds[1] + 1;
                }
                // The sprite moves forward by half its width onto the ledge.
                this.posX += !this.facingLeft ? (this.bounds[2] - this.bounds[0]) / 2 : -((this.bounds[2] - this.bounds[0]) / 2);
                this.applyPose(10, 9);
                return;
            }
            case 26:
            case 27: {
                this.velocityY = 0;
                this.velocityX = 0;
                return;
            }
            case 28: {
                if (Game.secondaryFocus == null || Game.secondaryFocus.mode != 1 || !Game.secondaryFocus.isOnScreen()) break;
                // A sprite off the camera's vertical span (cameraY to cameraY+258) is placed 5
                // units above the camera.
                if (this.posY < Game.cameraY || this.posY > Game.cameraY + 208 + 50) {
                    this.posY = Game.cameraY - 5;
                }
                // The follow target is 15 units behind the player and 50 above. Each axis moves at
                // 1365 until it is within 10.
                int targetX = Game.hero.posX + (Game.hero.facingLeft ? 15 : -15);
                int targetY = Game.hero.posY - 50;
                this.velocityY = 0;
                this.velocityX = 0;
                if (Math.abs(this.posX - targetX) > 10) {
                    this.velocityX = this.posX > targetX ? -1365 : 1365;
                }
                if (Math.abs(this.posY - targetY) <= 10) return;
                this.velocityY = this.posY > targetY ? -1365 : 1365;
                return;
            }
            default: {
                if (this.isAnimationDone()) {
                    this.setAction(10);
                }
                return;
            }
        }
    }


  private void updatePlayer() {
    if ((Game.cheatMode && Game.isKeyPressed(1024))) {
      Game.changeScreen(15);
      return;
    }
    // free movement: each direction key shifts the position directly
    if (bossDefeated) {
      velocityY = 0;
      velocityX = 0;
      if ((Game.isKeyPressed(4112)) || (Game.anyInputHeldPressed(4112))) {
        posX -= 20;
      } else if ((Game.isKeyPressed(8256)) || (Game.anyInputHeldPressed(8256))) {
        posX += 20;
      } else if ((Game.isKeyPressed(16388)) || (Game.anyInputHeldPressed(16388))) {
        posY -= 20;
      } else if ((Game.isKeyPressed(33024)) || (Game.anyInputHeldPressed(33024))) {
        posY += 20;
      }
      return;
    }
    if (action <= 0) {
      action = 0;
    }
    Math.abs(posY - Game.hero.posY);
    if (lastFrameState != action) {
      lastFrameState = action;
    }
    // Physics runs only for states 17 and below. Higher states drive motion themselves.
    resolveWalls(action <= 17);
    if (cameraLocked) {
      // The clamps are chained with else-if, so at most one bound is corrected per frame. A zero
      // bound means no limit on that side.
      if ((levelWidth > 0) && (posX < levelWidth)) {
        posX = levelWidth;
      } else if ((levelHeight > 0) && (posX > levelHeight)) {
        posX = levelHeight;
      } else if ((coinCount > 0) && (bounds[1] < coinCount)) {
        // Moves posY so that the top edge lands on coinCount while keeping the current height.
        posY = (coinCount + (posY - bounds[1]));
      } else if ((bottomLimit > 0) && (posY > bottomLimit)) {
        posY = bottomLimit;
      }
    }

    if (health <= 0) {
      health = 0;
      setAction(5);
    }

    if ((Game.isKeyPressed(16398))
      && (!powerActive) && (action != 2) && (action != 40) && (action != 41) && (action != 22)
      && (action != 30) && (action != 31)) {
      if (Game.isKeyPressed(2)) {
        facingLeft = true;
      } else if (Game.isKeyPressed(8)) {
        facingLeft = false;
      }
      if (checkPipeEntry()) {
        setAction(10);
        return;
      }
      if ((action == 10) || (action == 12)) {
        resolveCollisionY();
      }
      // A tile above 12 at the head forces the low posture (state 2) instead of the standing one.
      if (headTile > 12) {
        setAction(2);
        return;
      }
      // Only when both the left and right neighbours at head height are below 12 does the player
      // enter climb mode 28 and lock input.
      if ((Game.getTileId((bounds[0] - 1) / 16, bounds[1] / 16) < 12)
        && (Game.getTileId((bounds[2] + 1) / 16, bounds[1] / 16) < 12)) {
        velocityX = 0;
        setAction(28);
        lockInput(0);
      }
      return;
    } else {
      switch (action) {
        case 2: 
          velocityX = 0;
          if (!handleIdleInput()) {
            startRecoil(0);
          }
          break;
        case 3: 
        case 4:
          unlockInput();
          if (isAnimationDone()) {
            if (action == 4) {
              setAction(2);
            } else {
              setAction(10);
            }
          }
          break;
        case 5: 
          if (isAnimationDone()) {
            Game.changeScreen(12);
          }
          break;
        case 10: 
        case 27: 
          handleIdleInput();
          break;
        case 11: 
          velocityX = 0;
          accelX = 0;
          velocityY = 0;
          accelY = 0;
          if (isAnimationDone()) {
            setAction(10);
            unlockInput();
          }
          break;
        case 12: 
          if (velocityX != 0) {
            int stepHeight = (facingLeft ? stepHeightLeft : stepHeightRight);
            int aheadWallTile = (facingLeft ? leftWallTile : rightWallTile);
            // a wall ahead with a low step: climb it (states 23..25)
            if (aheadWallTile >= 19) {
              if ((stepHeight == 1) && (platform == null)) {
                velocityX = 0;
                velocityY = 0;
                setAction(23);
                break;
              }
              if ((stepHeight == 2) && (platform == null)) {
                velocityX = 0;
                velocityY = 0;
                setAction(24);
                break;
              }
              if ((stepHeight == 3) && (platform == null)) {
                velocityX = 0;
                velocityY = 0;
                setAction(25);
                break;
              }
            }
          }
          handleIdleInput();
          break;
        case 14: 
          velocityY = 0;
          velocityX = 0;
          if (isAnimationDone()) {
            setAction(15);
            velocityX = (facingLeft ? -1536 : 1536);
            velocityY = -2560;
          }
          break;
        case 15: 
          accelY = 1024;
          if ((frame == 1) && (frameTicks == 0) && (action != 13)) {
            velocityX = (facingLeft ? -1536 : 1536);
            velocityY = -2560;
          }
          if ((isBlockedAhead()) && (action == 13)) {
            velocityX = (velocityX > 0 ? 682 : -682);
          }
          if ((headTile >= 20) && (velocityY < 0)) {
            startRecoil(0);
          }
          if (velocityY > 0) {
            if ((((feetTile >= 12) && (aboveFeetTile >= 12) && (aboveFeetTile != 23))
              || (feetTile >= 12) || (belowFeetTile >= 12))) {
              land(false);
            }
          }

          if (isAnimationDone()) {
            applyPose(17, 36);
            resolveWalls(true);
          }
          break;
        case 16: 
        case 17: 
          if ((feetTile >= 12) || (belowFeetTile >= 12)) {
            // A landing more than 96 pixels below fallStartY is fatal. Shorter falls land
            // normally.
            if (posY - fallStartY > 96) {
              setAction(5);
            } else {
              land(false);
            }
            break;
          }

          accelY = 1024;
          if (tryGrabLedge(0)) {
            accelY = 0;
            velocityY = 0;
            velocityX = 0;
          }
          if ((action != 16) && (isAnimationDone())) {
            setAction(16);
          }
          break;
        case 19: 
          if (group != 21) {
            setAction(20);
          }
          break;
        case 20: 
          if (isAnimationDone()) {
            posX += (facingLeft ? -8 : 8);
            applyPose(headTile > 12 ? 2 : 10, 9);
          }
          break;
        case 22: 
        case 41: 
          velocityX = 0;
          if (isAnimationDone()) {
            if (action == 22) {
              setAction(2);
            } else {
              setAction(10);
            }
          }
          break;
        case 23: 
        case 24: 
        case 25: 
          if (isAnimationDone()) {
            if (platform == null) {
              // States 23, 24 and 25 raise the sprite by 16, 32 and 48 pixels, that is one, two or
              // three tiles, matching stepHeight 1 to 3 as chosen in state 12. Standing on a
              // platform instead snaps the sprite onto the platform top.
              posY -= (action - 23 + 1) * 16;
            } else {
              posY = (platform.bounds[1] + 1);
            }

            // Shifts forward by half the sprite width so the sprite ends up on top of the step,
            // not at its edge.
            posX += (!facingLeft ? (bounds[2] - bounds[0]) / 2 : -(bounds[2] - bounds[0]) / 2);

            applyPose(10, 9);
          }
          break;
        case 26: 
          velocityY = 0;
          velocityX = 0;
          break;
        case 28: 
          scanEnvironment();
          if (Game.hero.action == 73) {
            Game.hero.posX = (Game.partner.posX + 0);
            Game.hero.posY = (Game.partner.posY - 10);
            if (Game.hero.health <= 0) {
              Game.changeScreen(12);
              break;
            }
          } else if (Game.hero.action == 38) {
            Game.changeScreen(12);
            break;
          }
          velocityX = 0;
          velocityY = 0;
          int horizontal = 0;
          int vertical = 0;
          if (Game.isKeyPressed(1)) {
            setAction(10);
            unlockInput();
          }

          if (Game.anyInputHeldPressed(4112)) {
            horizontal++;
          }
          if (Game.anyInputHeldPressed(8256)) {
            horizontal--;
          }
          if (Game.anyInputHeldPressed(16388)) {
            vertical++;
          }
          if (Game.anyInputHeldPressed(33024)) {
            vertical--;
          }
          if (Game.anyInputHeldPressed(128)) {
            horizontal++;
            vertical--;
          }
          if (Game.anyInputHeldPressed(512)) {
            horizontal--;
            vertical--;
          }
          if (Game.anyInputHeldPressed(2)) {
            horizontal++;
            vertical++;
          }
          if (Game.anyInputHeldPressed(8)) {
            horizontal--;
            vertical++;
          }

          if (horizontal > 0) {
            facingLeft = true;
            velocityX = (-climbSpeedLeft);
          } else if (horizontal < 0) {
            facingLeft = false;
            velocityX = climbSpeedRight;
          }
          if (vertical > 0) {
            velocityY = (-climbSpeedUp);
          } else if ((vertical < 0) && (canClimbDown)) {
            velocityY = climbSpeedDown;
            // A down speed of zero means there is nothing to hold on to below, so the climber
            // switches to the falling state 29.
            if (climbSpeedDown == 0) {
              velocityX = 0;
              setAction(29);
              break;
            }
          }
          // With no vertical key held, the climber drifts: it rises at liftSpeed when
          // scanEnvironment found ground underfoot, otherwise it sinks at no more than 512.
          if (velocityY == 0) {
            if (liftSpeed != 0) {
              velocityY = (-liftSpeed);
            } else {
              velocityY = (climbSpeedDown > 512 ? 512 : climbSpeedDown);
            }
          }
          break;
        case 29: 
          velocityY = 1365;
          if ((onGround) || (platform != null)) {
            setAction(10);
            unlockInput();
            Game.resetInput();
          }
          break;
        case 30: 
        case 31: 
          velocityX = 0;
          if (isAnimationDone()) {
            setAction(0);
            setCarrier(null);
            unlockInput();
          }
          break;
        case 32: 
        case 33: 
        case 34: 
        case 35: 
        case 36: 
          if (Game.isKeyPressed(1)) {
            setAction(10);
            unlockInput();
          }
          else if (Game.isKeyPressed(327712)) {
            setAction(37);
          } else if ((!Game.anyInputHeldPressed(16398))
            && ((!Game.anyInputHeldPressed(8256)) || (!Game.partner.facingLeft))
            && ((!Game.anyInputHeldPressed(4112)) || (Game.partner.facingLeft))) {
            if (((Game.anyInputHeldPressed(33664))
              || ((Game.anyInputHeldPressed(8256)) && (!Game.partner.facingLeft))
              || ((Game.anyInputHeldPressed(4112)) && (Game.partner.facingLeft)))
              && (ropeAngle > -44)) {
              ropeAngle -= 2;
              // Maps the angle to one of five aim poses, 32 to 36. For example, angle -44 gives
              // 1/18 = 0 (state 32), 0 gives 45/18 = 2 (state 34), and 44 gives 89/18 = 4 (state
              // 36). The clamps keep the pose within range even if ropeAngle drifts outside
              // -45..44.
              int step = (ropeAngle + 45) / 18;
              if (step < 0) {
                step = 0;
              }
              if (step > 4) {
                step = 4;
              }
              setAction(32 + step);
              // ropeOffsets holds one x,y pair per pose, indexed by (state - 32) * 2. The x offset
              // is mirrored when facing left. This line must run after setAction, so the index uses
              // the new pose.
              ropeStartX = (posX + ropeOffsets[(action - 32 << 1)] * (facingLeft ? -1 : 1));
              ropeStartY = (posY + ropeOffsets[(action - 32 << 1) + 1]);
            }
          } else if (ropeAngle < 44) {
            ropeAngle += 2;
            int step = (ropeAngle + 45) / 18;
            if (step < 0) {
              step = 0;
            }
            if (step > 4) {
              step = 4;
            }
            setAction(32 + step);
            ropeStartX = (posX + ropeOffsets[(action - 32 << 1)] * (facingLeft ? -1 : 1));
            ropeStartY = (posY + ropeOffsets[(action - 32 << 1) + 1]);
          }

          computeTrajectory();
          break;
        case 37: 
          if (frame == 2) {
            shot = new Sprite();
            shot.type = -1;
            shot.bank = bank;
            shot.setAction(38);
            shot.posX = ropeStartX;
            shot.posY = ropeStartY;
            shot.velocityX = (facingLeft ? -10 : 10);
            shotStartX = ropeStartX;
            shotStartY = ropeStartY;
            shotAngle = ropeAngle;
          }
          if (isAnimationDone()) {
            setAction(10);
            unlockInput();
          }
          break;
        case 40: 
          resolveWalls(true);
          if ((!onGround) && (platform == null)) {
            startRecoil(0);
            break;
          }
          if (action == 40) {
            velocityX = (facingLeft ? -1536 : 1536);
          }
          if (((isBlockedAhead()) || ((canBounceOff()) && (!Game.anyInputHeldPressed(12368))))
            && (velocityX != 0)) {
            velocityX = 0;
            applyPose(action, 4);
            cameraMode = 0;
          }

          // Each state-40 cycle that ends with cameraMode above zero restarts the animation from frame
          // 0 and uses up one repeat. A blocked step sets cameraMode to 0 so the move ends.
          if (isAnimationDone()) {
            if (cameraMode > 0) {
              cameraMode -= 1;
              setAction(40);
              frameEnded = false;
              frame = 0;
              frameTicks = 0;
            } else {
              velocityX = 0;
              setAction(group == 2 ? 2 : 10);
              if (action == 10) {
                resolveCollisionY();
                if (headTile > 12) {
                  setAction(2);
                }
              }
            }
          }
          break;
        case 42: 
          velocityX = 0;
          accelX = 0;
          velocityY = 0;
          accelY = 0;
          if (isAnimationDone()) {
            setAction(43);
          }
          break;
        case 43: 
        case 45: 
          if ((Game.isKeyPressed(327712)) || (Game.isKeyPressed(33024)) || (Game.isKeyPressed(1))) {
            velocityX = 0;
            setAction(44);
            heldItem.chooseTarget();
          } else if (Game.anyInputHeldPressed(4112)) {
            if (!facingLeft) {
              velocityX = 0;
              facingLeft = true;
              setAction(46);
              heldItem.stateValue = 4;
              heldItem.countdown = Game.partner.bank.getDuration(46);
            } else if ((onGround) || (platform != null))
            {
              int aheadX = bounds[0] - 5;
              if ((Game.getTileId(aheadX / 16, (bounds[3] + 1) / 16) < 12)
                || (Game.getTileId(aheadX / 16, bounds[3] / 16) >= 12)) {
                // Moves only the sub-tile remainder, bounds[0] % 16 pixels, when the tile ahead
                // has no floor or is solid. This keeps the carrier from stepping off an edge or
                // into a wall.
                velocityX = (-(bounds[0] % 16 << 8));
              } else {
                velocityX = -1365;
              }
              setAction(45);
            } else {
              startRecoil(0);
              heldItem.chooseTarget();
              unlockInput();
              heldItem = null;
            }
          }
          else if (Game.anyInputHeldPressed(8256)) {
            if (facingLeft) {
              velocityX = 0;
              facingLeft = false;
              setAction(46);
              heldItem.stateValue = 4;
              heldItem.countdown = Game.partner.bank.getDuration(46);
            } else if ((onGround) || (platform != null))
            {
              int aheadX = bounds[2] + 5;
              if ((Game.getTileId(aheadX / 16, (bounds[3] + 1) / 16) < 12)
                || (Game.getTileId(aheadX / 16, bounds[3] / 16) >= 12)) {
                // Same edge guard for the right side, using the pixels left to the tile's right
                // border.
                velocityX = (16 - bounds[2] % 16 - 1 << 8);
              } else {
                velocityX = 1365;
              }
              setAction(45);
            } else {
              startRecoil(0);
              heldItem.chooseTarget();
              unlockInput();
              heldItem = null;
            }
          } else {
            velocityX = 0;
            setAction(43);
          }
          break;
        case 44: 
          if (isAnimationDone()) {
            setAction(10);
            unlockInput();
            heldItem = null;
          }
          break;
        case 46: 
          velocityX = 0;
          if (isAnimationDone()) {
            setAction(43);
          }
          break;
        default: 
          if (isAnimationDone()) {
            setAction(10);
          }
          break;
      }
    }
    // Tile 2 at the head or feet, or touching the hazard, kills the player. Otherwise tile 6
    // triggers handleInteraction only once every 30 frames.
    if ((feetTile == 2) || (headTile == 2) || (isOnSpring())) {
      velocityY = 0;
      accelY = 0;
      setAction(5);
    } else if (((headTile == 6) || (feetTile == 6) || (aboveFeetTile == 6)) && (Game.frameCounter % 30 == 0))
    {
      handleInteraction(42, 9, 0, this);
    }
  }

  private boolean handleIdleInput() {
    if ((!levelEnding) && (!alertSet)) {
      if (action == 2) {
        if (Game.anyInputHeldPressed(4112))
        {
          if (facingLeft) {
            setAction(40);
            if ((isBlockedAhead()) || (canBounceOff())) {
              velocityX = 0;
            } else {
              velocityX = (Game.stageIndex < 4 ? -853 : -1536);
            }
          } else {
            facingLeft = true;
          }
        } else if (Game.anyInputHeldPressed(8256))
        {
          if (!facingLeft) {
            setAction(40);
            if ((isBlockedAhead()) || (canBounceOff())) {
              velocityX = 0;
            } else {
              velocityX = (Game.stageIndex < 4 ? 853 : 1536);
            }
          } else {
            facingLeft = false;
          }
        }
        if (!Game.anyInputHeldPressed(16388)) {
          return (onGround) || (platform != null);
        }
      }
      if ((Game.isKeyPressed(1))
        && (Game.getTileId((bounds[0] + bounds[2]) / 2 / 16, bounds[1] / 16 - 1) <= 12)) {
        accelX = 0;
        velocityX = 0;
        accelY = 0;
        velocityY = 0;
        setAction(34);
        lockInput(1);
        ropeAngle = 0;
        // setAction(34) just before this line makes the index 4, which is the centre pose for
        // ropeAngle 0.
        ropeStartX = (posX + ropeOffsets[(action - 32 << 1)] * (facingLeft ? -1 : 1));
        ropeStartY = (posY + ropeOffsets[(action - 32 << 1) + 1]);
        computeTrajectory();
        return true;
      }
      if (Game.anyInputHeldPressed(8256)) {
        if (!facingLeft) {
          return beginRunning();
        }
        facingLeft = false;
      } else if (Game.anyInputHeldPressed(4112)) {
        if (facingLeft) {
          return beginRunning();
        }
        facingLeft = true;
      }
      return handleStandInput();
    }
    releaseChild();
    accelX = 0;
    velocityX = 0;
    accelY = 0;
    velocityY = 0;
    return true;
  }

  private boolean handleStandInput() {
    velocityX = 0;
    velocityY = 0;
    if ((onGround) || (platform != null)) {
      if (action == 2) {
        if ((Game.getTileId((bounds[0] + bounds[2]) / 2 / 16, bounds[1] / 16 - 1) <= 12)
          && (Game.anyInputHeldPressed(16388))) {
          setAction(41);
          Game.resetInput();
        }
      } else if (Game.anyInputHeldPressed(33024)) {
        setAction(22);
      } else if (action != 10) {
        setAction(10);
      }
    } else {
      startRecoil(0);
      return false;
    }
    return true;
  }

  private boolean beginRunning() {
    velocityY = 0;
    if (!onGround) {
      updateGroundLevel();
    }
    if ((onGround) || (platform != null)) {
      if (Game.getTileId(posX / 16, bounds[1] / 16) >= 10) {
        setAction(22);
        return false;
      }
      setAction(12);
      if ((feetTile != 25) && (feetTile != 24) && (feetTile != 26) && (feetTile != 27)) {
        if (facingLeft) {
          // Wall tiles 18 to 23 ahead slow the start of a run from 1706 to 682.
          velocityX = ((leftWallTile < 18) || (leftWallTile > 23) ? -1706 : -682);
        } else {
          velocityX = ((rightWallTile < 18) || (rightWallTile > 23) ? 1706 : 682);
        }
      } else if (facingLeft) {
        if ((feetTile == 25) || (feetTile == 24)) {
          velocityX = -341;
        } else {
          velocityX = -2048;
        }
      } else if ((feetTile == 26) || (feetTile == 27)) {
        velocityX = 341;
      } else {
        velocityX = 2048;
      }

      // follow the slope of the tile under the feet
      if ((feetTile == 14) || (feetTile == 15) || (feetTile == 24) || (feetTile == 25)) {
        // Slope tiles set a vertical speed proportional to the horizontal one: half, equal, or one
        // third. Only downward components survive the clamp below, so walking uphill relies on
        // collision handling.
        velocityY = (velocityX >> 1);
      } else if ((feetTile == 17) || (feetTile == 16) || (feetTile == 27) || (feetTile == 26)) {
        velocityY = (-velocityX >> 1);
      } else if (feetTile == 12) {
        velocityY = velocityX;
      } else if (feetTile == 13) {
        velocityY = (-velocityX);
      } else if ((feetTile == 28) || (feetTile == 29) || (feetTile == 30)) {
        velocityY = (velocityX / 3);
      } else if ((feetTile == 33) || (feetTile == 32) || (feetTile == 31)) {
        velocityY = (-velocityX / 3);
      }
      if (velocityY < 0) {
        velocityY = 0;
      }
    } else {
      startRecoil(0);
      return false;
    }
    return true;
  }

  /**
   * States treated as standing on the ground: 0, 10, 12, 26 and 27.
   */
  private static boolean isGroundState(int stateId) {
    switch (stateId) {
      case 0:
      case 10:
      case 12:
      case 26:
      case 27:
        return true;
    }
    return false;
  }

  private void scanEnvironment() {
    // All climb speeds are reset every frame, so each limit below reflects only the current
    // surroundings.
    climbSpeedLeft = 1365;
    climbSpeedRight = 1365;
    climbSpeedUp = 1365;
    climbSpeedDown = 1365;
    liftSpeed = 0;
    int leftTile = bounds[0] / 16;
    int rightTile = bounds[2] / 16;
    int topTile = bounds[1] / 16;
    int bottomTile = posY / 16;

    boolean leftClear = true;
    boolean rightClear = true;
    for (int row = topTile; row <= bottomTile; row++) {
      if (Game.getTileId(leftTile - 1, row) >= 12) {
        leftClear = false;
      }
      if (Game.getTileId(rightTile + 1, row) >= 12) {
        rightClear = false;
      }
    }

    boolean topClear = (Game.getTileId(leftTile, topTile - 0) < 12)
      && (Game.getTileId(rightTile, topTile - 0) < 12);

    boolean leftFree = (leftClear) && (Game.getTileId(leftTile - 1, topTile) != 8)
      && (Game.getTileId(leftTile - 1, bottomTile) != 8);

    boolean rightFree = (rightClear) && (Game.getTileId(rightTile + 1, topTile) != 8)
      && (Game.getTileId(rightTile + 1, bottomTile) != 8);

    boolean topFree = (topClear) && (Game.getTileId(leftTile, topTile - 0) != 8)
      && (Game.getTileId(rightTile, topTile - 0) != 8);
    int centerTile = posX / 16;
    int feetRow = (bounds[3] + 1) / 16;

    boolean bottomClear = (Game.getTileId(centerTile, feetRow + 1) < 10)
      && (Game.getTileId(centerTile, feetRow + 2) < 10);
    if (!leftFree) {
      // The distance to the blocked side, in pixels within the tile, is scaled by 2/3 and shifted
      // by 8 into velocity units, so the climber slows to stop at the wall edge. For example,
      // bounds[0] % 16 = 9 gives 6 << 8 = 1536, which is clamped to 1365. A value of 3 gives 512.
      climbSpeedLeft = (bounds[0] % 16 * 2 / 3 << 8);
      if (climbSpeedLeft > 1365) {
        climbSpeedLeft = 1365;
      }
    }
    if (!rightFree) {
      // Mirrors the left case using the pixels remaining to the tile's right edge, 15 - bounds[2]
      // % 16.
      climbSpeedRight = ((15 - bounds[2] % 16) * 2 / 3 << 8);
      if (climbSpeedRight > 1365) {
        climbSpeedRight = 1365;
      }
    }

    if (!topFree) {
      climbSpeedUp = 0;
    }
    if ((Game.hero.action == 73) && (climbSpeedUp > 512)) {
      climbSpeedUp = 512;
    }

    if (!bottomClear) {
      // With a tile of 10 or more in the two rows below, downward speed is limited to the pixels
      // left to the bottom of the current tile. For example, posY % 16 = 14 gives 1 << 8 = 256.
      climbSpeedDown = (15 - posY % 16 << 8);
      if (climbSpeedDown > 1365) {
        climbSpeedDown = 1365;
      }
    }

    canClimbDown = true;
    // A solid tile just below either edge blocks climbing down. If the top is free, the climber is
    // lifted by at most the pixels needed to clear that tile, posY % 16 + 1. For example, 3 gives
    // 4 << 8 = 1024.
    if ((Game.getTileId(leftTile, posY / 16 + 1) >= 12) || (Game.getTileId(rightTile, posY / 16 + 1) >= 12)) {
      if (topFree) {
        liftSpeed = 1365;
        if (liftSpeed > posY % 16 + 1 << 8) {
          liftSpeed = (posY % 16 + 1 << 8);
        }
      }
      canClimbDown = false;
    }
  }

  /**
   * Switches the soft-key layout to 15 plus the given offset. While powerActive is true, the
   * generic key branch at the top of updatePlayer is skipped, so the current state's own case
   * handles input.
   */
  static final void lockInput(int layout) {
    powerActive = true;
    Game.hudRight.setAction(15 + layout);
  }

  /**
   * Reverses lockInput and restores layout 14. Every state that ends an input-locked action
   * (aiming, throwing, climbing, carrying) calls this, so a path that skips it leaves the player
   * ignoring the generic key branch.
   */
  static final void unlockInput() {
    powerActive = false;
    Game.hudRight.setAction(14);
  }

  final void findHazardBox() {
    hazardBox = null;
    for (int index = 0; index < Game.activeCount; index++) {
      if ((Game.activeObjects[index] != null)
        && ((Game.activeObjects[index].type == 49) || (Game.activeObjects[index].type == 52))
        && (Game.activeObjects[index].isOnScreen())) {
        hazardBox = Game.activeObjects[index].computeBounds();
        break;
      }
    }
  }

  // walks along the aiming line until it leaves the screen or hits a wall or the hazard box
  final void computeTrajectory() {
    findHazardBox();
    int dir = facingLeft ? -1 : 1;
    int x;
    for (x = ropeStartX;; x += dir) {
      // Doubles the rise before halving so the next line can round it half away from zero. For
      // example, a rise of 3 gives a half of 2, and a rise of -3 gives -2.
      // The rise is sine / cosine (the tan of ropeAngle, -44..44), the slope Game's rope
      // line is drawn with.
      int rise = 2 * (x - ropeStartX) * Game.sine(ropeAngle) / Game.cosine(ropeAngle) * dir;
      int half = rise >= 0 ? (rise + 1) / 2 : (rise - 1) / 2;
      int y = ropeStartY - half;
      // hazardBox is refreshed by findHazardBox before the scan, and holds the bounds of the first
      // near-camera sprite of kind 49 or 52.
      if ((x < Game.cameraX) || (x > Game.cameraX + 208) || (Game.getTileId(x / 16, y / 16) >= 12) || ((hazardBox != null) && (containsPoint(x, y, hazardBox)))) {
        break;
      }
    }
    ropeEndX = (x - dir);
    // Uses plain truncating division, not the doubled-and-rounded form from the loop. The end y
    // can therefore differ by one pixel from the last y the loop tested.
    ropeEndY = (ropeStartY - (ropeEndX - ropeStartX) * Game.sine(ropeAngle) / Game.cosine(ropeAngle) * dir);
  }

  static final boolean containsPoint(int x, int y, int[] box) {
    if ((x >= box[0]) && (x <= box[2]) && (y >= box[1]) && (y <= box[3])) {
      return true;
    }
    return false;
  }

  static final void updateProjectile() {
    if (shot != null) {
      shot.posX += shot.velocityX;
      // Uses the same rounding as computeTrajectory, so the flying projectile follows the
      // previewed aim line. Its start point and angle were captured when it was created in state
      // 37.
      int rise = 2 * (shot.posX - shotStartX) * Game.sine(shotAngle) / Game.cosine(shotAngle) * (shot.velocityX < 0 ? -1 : 1);
      int half = rise >= 0 ? (rise + 1) / 2 : (rise - 1) / 2;
      shot.posY = (shotStartY - half);
      shot.advanceFrame();
      if ((!shot.isOnScreen()) || (Game.getTileId(shot.posX / 16, shot.posY / 16) >= 12)) {
        shot = null;
      }
    }
  }

  private void updateTimedTrap() {
    if (type != 15) {
      return;
    }
    Sprite target;
    switch (action) {
      case 0:
        if (isAnimationDone()) {
          setAction(1);
        }
        break;
      case 1:
      case 2:
        computeBounds();

        if (inHero) {
          target = Game.partner;
        } else {
          target = Game.hero;
        }
        // trapHitDone allows only one hit per attack cycle. It is static, so it is shared by every
        // timed trap and is reset only in state 3.
        if ((rectsOverlap(focusRect, target.bounds)) && (!trapHitDone)) {
          target.handleInteraction(42, 4, 0, this);
          trapHitDone = true;
        }
        if ((hp != 2) && (isAnimationDone())) {
          setAction(3);
        }
        break;
      case 3:
        isAnimationDone();
        // Fires when the frame counter's remainder matches lastId. mode must not be zero. State 5
        // then counts countdown down from attackTime before restarting.
        if (Game.frameCounter % mode == lastId) {
          countdown = attackTime;
          trapHitDone = false;
          setAction(5);
        }
        break;
      case 5:
        countdown -= 1;
        if (countdown < 0) {
          setAction(0);
        }
        break;
    }
  }

  private boolean accumulateCharge(int key, int max, int increment, int decrement) {
    if (Game.isKeyPressed(key)) {
      gaugeValue += increment;
    } else {
      gaugeValue -= decrement;
    }
    if (gaugeValue < 0) {
      gaugeValue = 0;
    }
    if (gaugeValue > max) {
      gaugeValue = max;
    }
    // Returns true only while gaugeValue sits at max. The clamp keeps gaugeValue within 0..max.
    if (gaugeValue >= max) {
      return true;
    }
    return false;
  }

  private void checkTrigger() {
    // Clears a scroll limit once the camera has reached the edge this trigger set.
    if (((cameraMode == 10) && (bounds[0] == Game.clampLeft)) || ((cameraMode == 11) && (bounds[2] == Game.clampRight)) || ((cameraMode == 12) && (bounds[1] == Game.clampTop)) || ((cameraMode == 13) && (bounds[3] == Game.clampBottom))) {
      switch (cameraMode) {
        case 10:
          Game.clampLeft = 0;
          break;
        case 11:
          Game.clampRight = 0;
          break;
        case 12:
          Game.clampTop = 0;
          break;
        case 13:
          Game.clampBottom = 0;
          break;
      }
    }
    if (!rectsOverlap(bounds, Game.cameraRect)) {
      return;
    }
    Sprite sprite = Game.hero;
    // Type 1 triggers act only while the main sprite overlaps focusRect. The other types act
    // whenever the trigger is in view.
    if ((cameraMode != 1) || (rectsOverlap(sprite.bounds, focusRect))) {
      switch (cameraMode) {
        case 0:
        case 2:
          if (rectsOverlap(sprite.bounds, bounds)) {
            Game.setCameraTarget(this);
          } else if (Game.cameraTarget != null && !rectsOverlap(sprite.bounds, Game.cameraTarget.bounds)) {
            Game.clearCameraTarget();
          }
          if ((rectsOverlap(sprite.bounds, bounds)) && (Game.cameraTarget != null) && (isMissing(Game.findObjectById(Game.cameraTarget.maxX)))) {
            Game.clearCameraTarget();
            Game.removeObject(this);
          }

          break;
        case 1:
          if ((Game.cameraTarget == null) && (rectsOverlap(sprite.bounds, focusRect))) {
            Game.setCameraTarget(this);
          }
          if ((Game.cameraTarget != null) && (isMissing(Game.findObjectById(Game.cameraTarget.maxX)))) {
            Game.clearCameraTarget();
            Game.removeObject(this);
          }
          break;
        case 3:
          if (rectsOverlap(sprite.bounds, bounds)) {
            // The warp keeps the offset between focusRect's far corner and posX, so the
            // destination is shifted relative to activeCam.
            if (focusRect[2] - posX != 0) {
              Game.targetCameraX = (Game.activeCam.posX - (focusRect[2] - posX));
            }
            if (focusRect[3] - posY != 0) {
              Game.targetCameraY = (Game.activeCam.posY - (focusRect[3] - posY));
            }
            Game.removeObject(this);
          }
          break;
        case 10:
          if (rectsOverlap(bounds, Game.cameraRect)) {
            Game.clampLeft = bounds[0];
          }
          break;
        case 11:
          if (rectsOverlap(bounds, Game.cameraRect)) {
            Game.clampRight = bounds[2];
          }
          break;
        case 12:
          if (rectsOverlap(bounds, Game.cameraRect)) {
            Game.clampTop = bounds[1];
          }
          break;
        case 13:
          if (rectsOverlap(bounds, Game.cameraRect)) {
            Game.clampBottom = bounds[3];
          }
          break;
      }
    }
  }

    private boolean isMissing(Sprite other) {
        if (other == null) {
            return true;
        }
        return false;
    }

    private void updateTrigger() {
        if (Game.hero.health <= 0) {
            return;
        }
        switch (action) {
            case 3:
                if (slowMotion) {
                    // While the timer runs, overlap is not checked again. When the count reaches
                    // 0, flag 0x20 is set before removal, which is the flag isCleared tests for
                    // ordinary types.
                    if (--countdown <= 0) {
                        stopSlowMotion();
                        flags |= 0x20;
                        Game.removeObject(this);
                        return;
                    }
                    break;
                }
                if (rectsOverlap(Game.hero.bounds, bounds)) {
                    startSlowMotion(maxX);
                    // slowMotionFactor is forced to at least 1 whatever the maxX value was.
                    if (slowMotionFactor <= 0) {
                        slowMotionFactor = 1;
                    }
                    // The countdown is cameraMode divided by 66, using integer division. For example,
                    // cameraMode 660 gives 10 ticks, and anything below 66 gives 0, which ends the
                    // timer on the next tick.
                    countdown = cameraMode / 66;
                    return;
                }
                break;
            case 4:
                if (Game.hero.action != 38 && rectsOverlap(Game.hero.bounds, bounds)) {
                    Game.changeScreen(15);
                    return;
                }
                break;
            case 8:
            case 18:
                // With no target set, the player is used. The trigger fires once and then removes
                // itself.
                if (this.linked == null) {
                    this.linked = Game.hero;
                }
                if (rectsOverlap(this.linked.bounds, bounds)) {
                    // A type 49 target counts only in state 9, and a type 30 target only with
                    // stateValue 5. Otherwise the trigger waits for a later tick.
                    if (this.linked.type == 49 && this.linked.action != 9) {
                        return;
                    }
                    if (this.linked.type == 30 && this.linked.stateValue != 5) {
                        return;
                    }
                    if (this.linked.type == 29 && this.linked.action == 5 && this.linked.stateValue == 1) {
                        this.linked.stateValue = 4;
                    }
                    activate(mode, cameraMode);
                    Game.removeObject(this);
                    return;
                }
                break;
            case 11:
                Game.changeScreen(12);
                return;
            case 15:
                // Unlike the cases above, a linkedId of 0 is not looked up here.
                if (this.linked == null && linkedId > 0) {
                    this.linked = Game.findObjectById(linkedId);
                }
                // The trigger fires as soon as the linked sprite is cleared or cannot be found.
                if (this.linked != null && !this.linked.isCleared()) {
                    break;
                }
                activate(mode, cameraMode);
                Game.removeObject(this);
                return;
            case 16:
                {
                    if (this.linked == null && linkedId != -1) {
                        this.linked = Game.findObjectById(linkedId);
                    }
                    // When no linked sprite is found, the player becomes the target, but testing
                    // starts on the next tick.
                    if (this.linked == null) {
                        this.linked = Game.hero;
                        return;
                    }
                    computeBounds();
                    if (rectsOverlap(this.linked.bounds, bounds)) {
                        if (this.linked.type == 49 && this.linked.action != 9) {
                            return;
                        }
                        if (this.linked.type == 30 && this.linked.stateValue != 5) {
                            return;
                        }
                        // A type 0 target hands control to the partner and stores the partner's y.
                        // Any other target hands control back to the player.
                        if (this.linked.type == 0) {
                            inHero = true;
                            Game.partner.health = 150;
                            fallStartY = Game.partner.posY;
                            unlockInput();
                            if (Game.partner.action == 28 && rectsOverlap(Game.partner.bounds, bounds) && Game.stageIndex == 6) {
                                Game.hero.setAction(73);
                                Game.hero.posX = Game.partner.posX + 0;
                                Game.hero.posY = Game.partner.posY - 10;
                            } else {
                                Game.partner.setAction(10);
                                Game.partner.layer = 101;
                                Game.hero.layer = 100;
                                if (maxX == 0) {
                                    Game.hero.setAction(90);
                                } else {
                                    Game.hero.setAction(0);
                                }
                            }
                        } else {
                            inHero = false;
                            Game.partner.layer = 100;
                            Game.hero.layer = 101;
                            Game.hero.setAction(90);
                            if (maxX == 0) {
                                Game.partner.setAction(27);
                            } else {
                                Game.partner.setAction(10);
                            }
                        }
                        // The target's motion is zeroed so it does not drift while the scene
                        // changes.
                        this.linked.accelY = 0;
                        this.linked.accelX = 0;
                        this.linked.velocityY = 0;
                        this.linked.velocityX = 0;
                        Game.swapFrames = 27;
                        activate(mode, cameraMode);
                        Game.removeObject(this);
                        return;
                    }
                    break;
                }
            case 17:
                if (this.linked == null && linkedId != -1) {
                    this.linked = Game.findObjectById(linkedId);
                }
                if (this.linked == null) {
                    this.linked = Game.hero;
                }
                if (rectsOverlap(this.linked.bounds, bounds)) {
                    if (this.linked.type == 49 && this.linked.action != 9) {
                        return;
                    }
                    if (this.linked.type == 30 && this.linked.stateValue != 5) {
                        return;
                    }
                    if (this.linked.type == 29 && this.linked.action == 5 && this.linked.stateValue == 1) {
                        this.linked.stateValue = 4;
                        Game.removeObject(this);
                        return;
                    }
                    Sprite moved;
                    if ((moved = Game.findObjectById(mode)) != null) {
                        moved.accelY = 0;
                        moved.accelX = 0;
                        moved.velocityY = 0;
                        moved.velocityX = 0;
                        // In this case cameraMode and maxX carry the destination x and y, and attackFrame
                        // carries the state to set, where a negative value keeps the current
                        // state.
                        moved.posX = cameraMode;
                        moved.posY = maxX;
                        if (attackFrame >= 0) {
                            moved.setAction(attackFrame);
                        }
                    }
                    Game.removeObject(this);
                }
                break;
            default:
                break;
        }
    }

    private static void startSlowMotion(int factor) {
        slowMotion = true;
        slowMotionFactor = factor;
    }

    private static void stopSlowMotion() {
        slowMotion = false;
    }

    private void activate(int targetId, int activationMode) {
        // An event with this id takes precedence over any sprite with the same id. Mode 0 marks
        // the event as silent before it plays.
        if (Game.findScriptIndex(targetId) > -1) {
            if (activationMode == 0) {
                Game.inCutscene = true;
            }
            Game.startScript(Game.findScriptIndex(targetId));
            return;
        }
        Sprite other;
        if ((other = Game.findObjectById(targetId)) == null) {
            return;
        }
        // For type 37, cameraMode 1 or 7 clears flags 0x20 and 0x80, unlocks the switch and camera, and
        // is consumed by setting cameraMode to -1. cameraMode 2 becomes 1, so a second activation unlocks
        // it.
        if (other.type == 37) {
            if (other.cameraMode == 1 || other.cameraMode == 7) {
                other.flags &= ~0x20;
                other.flags &= ~0x80;
                cameraLocked = false;
                Game.clampLeft = 0;
                Game.clampRight = 0;
                other.cameraMode = -1;
                return;
            }
            if (other.cameraMode == 2) {
                other.cameraMode = 1;
                return;
            }
        } else {
            if (other.type == 28) {
                other.stateValue = 1;
                other.setAction(1);
                return;
            }
            // Other types toggle stateValue between 0 and 1. Any nonzero value goes back to 0.
            if (other.stateValue == 0) {
                other.stateValue = 1;
                return;
            }
            other.stateValue = 0;
        }
    }

    private boolean isCleared() {
        // A stunned sprite is never counted as cleared, whatever its type.
        if (timer > 0) {
            return false;
        }
        if (type == 18) {
            if (attackFrame == 1) {
                if (health <= 0) {
                    return true;
                }
                return false;
            }
            if (action == 18) {
                return true;
            }
            return false;
        }
        if (type == 38) {
            // && binds tighter than ||: type 38 is cleared at zero health unless mode is 1, or in
            // state 7 regardless of health.
            if (health <= 0 && mode != 1 || action == 7) {
                return true;
            }
            return false;
        }
        if (type == 50) {
            if (action == 12) {
                return true;
            }
            return false;
        }
        if (type == 26) {
            if (health <= 0 && action == 12) {
                return true;
            }
            return false;
        }
        if (type == 19) {
            return false;
        }
        if (type == 28) {
            if (action == 3) {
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
        if (Game.difficulty == 1) {
            amount *= 2;
        } else if (Game.difficulty == 2) {
            amount *= 100;
        }
        // The flash is set before the invincibility (debug) check, so an invincible player
        // still flashes while taking no damage.
        Game.flashFrames = 6;
        if (debug && this == Game.hero) {
            return;
        }
        pendingDamage += amount;
        health -= amount;
    }

    private void updateBoss() {
        computeBounds();
        // A negative timer with the player in state 102 starts a 25-tick stun. Positive values
        // then count down in the switch below.
        if (timer < 0 && Game.hero.action == 102) {
            timer = 25;
        }
        switch (type) {
            case 18:
                if (timer > 0) {
                    timer--;
                    updateThrowerStunned();
                    return;
                }
                updateThrower();
                return;
            case 26:
                updateMeleeEnemy();
                return;
            case 38:
                if (timer > 0) {
                    timer--;
                    updateBruteStunned();
                    return;
                }
                updateBrute();
                return;
            case 50:
                if (timer > 0) {
                    timer--;
                    return;
                }
                updateState();
                break;
            default:
                break;
        }
    }

    private void facePlayer() {
        facingLeft = (inHero ? Game.partner : Game.hero).posX < posX;
    }

    /**
     * Any existing effect in another state is dropped, so at most one marker, in the requested
     * state, is kept.
     */
    public final void showMarker(int markerState, int markerX, int markerY) {
        if (child != null && child.action != markerState) {
            child = null;
        }
        if (child == null) {
            spawnChild(3, 3, markerState, 302);
            child.posX = markerX;
            child.posY = markerY;
            child.facingLeft = false;
        }
    }

    final boolean isFacedByPlayer() {
        if (Game.hero.posX <= posX && !Game.hero.facingLeft || Game.hero.posX >= posX && Game.hero.facingLeft) {
            return true;
        }
        return false;
    }

    final boolean isEngaged() {
        if (Game.hero.posX <= posX && !facingLeft || Game.hero.posX >= posX && facingLeft) {
            return true;
        }
        return false;
    }

    final void updateSenses() {
        int step = resolveCollisionY();
        if (isSpecialTile(feetTile)) {
            posY -= step;
        }
        computeBounds();
        updateDistance();
        // The partner stands in for the player while control is swapped.
        showHealthBar = canEngage(inHero ? Game.partner : Game.hero);
        if (showHealthBar) {
            // facePlayer sets facingLeft when the player is to the left. Inverting it leaves the
            // sprite pointing at the player, because a sprite without facingLeft moves toward negative x.
            if (type != 50 || mode != 2 && mode != 3 && action != 15 && action != 17 && action != 16 && action != 18 && action != 13) {
                facePlayer();
                facingLeft = !facingLeft;
            }
            clampTrackingX(keepDistance, leashDistance);
        }
        if (health <= 0) {
            child = null;
        }
        if (type == 50) {
            // Type 50 attacks inside attackRange or in the 46..93 band. Other types attack between
            // 63 and attackRange, or when within 23.
            targetInRange = showHealthBar && (distance <= attackRange || distance <= 93 && distance >= 46);
        } else {
            targetInRange = showHealthBar && (distance <= attackRange && distance >= 63 || distance <= 23);
        }
        int bottom = bounds[3];
        int front;
        if (facingLeft) {
            front = bounds[2];
        } else {
            front = bounds[0];
        }
        // checks the tile just below the front edge
        groundAhead = Game.getTileId(front / 16, bottom / 16 + 1) >= 12;
    }

    final void updateDistance() {
        Sprite player = inHero ? Game.partner : Game.hero;
        int dx = posX - player.posX;
        if (dx > 0) {
            // This is the gap between the two boxes on the facing side, not between centres. It is
            // negative when the boxes overlap, which still passes the "<= 23" close-range test.
            distance = bounds[0] - player.bounds[2];
            return;
        }
        if (dx < 0) {
            distance = player.bounds[0] - bounds[2];
            return;
        }
        // The same x counts as distance 0.
        distance = 0;
    }

    private boolean canEngage(Sprite other) {
        // Type 50 skips the reach test, but any sprite with no health never engages.
        if (type != 50 && hasBlockBetween(other) || health <= 0) {
            return false;
        }
        Math.abs(posX - other.posX);
        // A sprite out of view is noticed only through direct overlap, and not while
        // isFrozenState holds.
        if (!canInteract(other) && (!rectsOverlap(other.bounds, bounds) || isFrozenState())) {
            return false;
        }
        return true;
    }

    final void updateThrower() {
        if (waitAfterHit > 0) {
            waitAfterHit--;
        }
        if (projectileActive) {
            updateThrownProjectile();
            // The projectile is switched off once its pixel x is back within 48 px of the thrower
            // on the side the thrower faces.
            if (facingLeft && projectileX >> 8 <= posX + 48 || !facingLeft && projectileX >> 8 >= posX - 48) {
                projectileActive = false;
            }
        }
        int damage = hitDamage[Game.difficulty];
        updateSenses();
        // A queued state is applied once, before the state logic, and then cleared. The stunned
        // update queues 11 this way when health runs out.
        if (nextActionId != -1) {
            setAction(nextActionId);
            nextActionId = -1;
        }
        switch (action) {
            case 0:
                velocityX = 0;
                if (showHealthBar) {
                    if (targetInRange) {
                        // Close range waits 5 ticks and longer range 10 before acting.
                        if (distance <= 63) {
                            countdown = 5;
                        } else {
                            countdown = 10;
                        }
                        setAction(1);
                        break;
                    }
                    if (--countdown <= 0 && groundAhead) {
                        setAction(2);
                    }
                }
                break;
            case 1:
                velocityX = 0;
                if (--countdown <= 0) {
                    if (!targetInRange) {
                        if (showHealthBar && groundAhead) {
                            setAction(2);
                        }
                        break;
                    }
                    if (distance <= 63) {
                        setAction(30);
                        break;
                    }
                    // While the partner is controlled no throw is started, and the method returns
                    // before handleEnemyCollision for this tick.
                    if (inHero) {
                        return;
                    }
                    // Whether a throw is high or low is chosen at random for each throw. The flags
                    // and frame of the previous throw are reset first.
                    highThrow = Game.randomRange(0, 2) == 0;
                    projectileReturning = false;
                    projectileHit = false;
                    projectileFrame = 0;
                    // The shift binds weaker than the addition, so this is (posX ± 48) << 8: the
                    // offset is added in pixels and the sum is then turned into fixed point.
                    projectileX = posX + (facingLeft ? 48 : -48) << 8;
                    projectileY = posY - (highThrow ? 24 : 24) << 8;
                    projectileTargetX = Game.hero.posX + (facingLeft ? -25 : 25) << 8;
                    // The high throw aims 50 px above the player's y and the low throw 15 px below
                    // it, both in fixed point.
                    projectileTargetY = highThrow ? Game.hero.posY - 50 << 8 : Game.hero.posY + 15 << 8;
                    projectileStepX = facingLeft ? 1792 : -1792;
                    // Slope of the throw, kept in fixed point. For example, with projectileStepX
                    // -1792 (7 px per tick), a horizontal gap of -100 px (-25600) and a vertical
                    // gap of +40 px (10240), projectileStepY is -1792 * 10240 / -25600 = 716, just
                    // under 3 px per tick.
                    projectileStepY = projectileTargetX == projectileX ? 0 : projectileStepX * (projectileTargetY - projectileY) / (projectileTargetX - projectileX);
                    // State 22 is the high throw and 23 is the low one.
                    setAction(22 + (highThrow ? 0 : 1));
                }
                break;
            case 2:
                velocityX = !facingLeft ? -853 : 853;
                if (showHealthBar) {
                    if (targetInRange) {
                        countdown = 5;
                        setAction(1);
                    }
                } else {
                    setAction(0);
                }
                if (!groundAhead) {
                    setAction(0);
                }
                break;
            case 5:
            case 6:
                velocityX = 0;
                if (isAnimationDone()) {
                    countdown = 10;
                    setAction(1);
                }
                break;
            case 7:
                velocityX = 0;
                Game.hero.velocityX = velocityX / 2;
                if (isAnimationDone()) {
                    facePlayer();
                    facingLeft = !facingLeft;
                    velocityX = 0;
                    if (health > 0) {
                        if (waitAfterHit > 0) {
                            setAction(26);
                            break;
                        }
                        setAction(0);
                        break;
                    }
                    setAction(11);
                }
                break;
            case 8:
                if (child != null && action == 8) {
                    child = null;
                    maxX = 0;
                }
                showHealthBar = true;
                velocityX = 0;
                velocityY = 0;
                if (isAnimationDone()) {
                    setAction(9);
                }
                break;
            case 9:
                velocityX = 0;
                velocityY = 0;
                if (isAnimationDone()) {
                    setAction(10);
                }
                break;
            case 10:
                // Only the hit damage changes here, to twice the normal damage in state 10 and six
                // times in state 13.
                damage *= 2;
                break;
            case 11:
                if (isAnimationDone()) {
                    if (health > 0) {
                        setAction(0);
                        break;
                    }
                    setAction(12);
                }
                break;
            case 12:
                velocityX = 0;
                velocityY = 0;
                if (isAnimationDone()) {
                    Game.incrementStat(0);
                    computeBounds();
                    // The sprite gives up the active boss slot only if it holds it.
                    if (lastSpawned == this) {
                        lastSpawned = null;
                    }
                    setAction(18);
                }
                break;
            case 13:
                damage *= 6;
                break;
            case 14:
                // The hit lands once, on the first tick of frame 5.
                if (this.frame == 5 && frameTicks == 0) {
                    Game.hero.handleInteraction(42, 4, 0, this);
                }
                if (isAnimationDone()) {
                    setAction(0);
                }
                break;
            case 18:
                maxX = 0;
                health = 0;
                Game.removeObject(this);
                break;
            case 19:
                if (isAnimationDone()) {
                    setAction(0);
                }
                break;
            case 20:
                if (isBreakableKind(Game.hero.action) && distance < 214) {
                    if (distance < 100) {
                        velocityX = 0;
                        if (isAnimationDone()) {
                            setAction(19);
                        }
                        break;
                    }
                    velocityX = !facingLeft ? -1706 : 1706;
                    break;
                }
                velocityX = 0;
                break;
            case 21:
                if (isAnimationDone()) {
                    setAction(30);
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
                    if (highThrow) {
                        setAction(27);
                        break;
                    }
                    setAction(28);
                }
                break;
            case 24:
                velocityX = 0;
                if (isAnimationDone()) {
                    countdown = 5;
                    setAction(1);
                    break;
                }
                // Equal left and right edges mean the current frame has no attack box.
                if (focusRect[0] != focusRect[2] && rectsOverlap(Game.hero.bounds, focusRect)) {
                    if (inHero) {
                        Game.hero.facingLeft = Game.hero.posX >= posX;
                        Game.hero.setAction(58);
                    }
                    // The hit applied depends on the player's state: 20 when jumping, 34 when in
                    // state 58 and facing this sprite, and 4 otherwise.
                    if (isSolidKind(Game.hero.action)) {
                        Game.hero.handleInteraction(20, 0, 0, this);
                    } else if (Game.hero.action == 58 && isFacedByPlayer()) {
                        Game.hero.handleInteraction(34, 0, 0, this);
                    } else {
                        Game.hero.handleInteraction(4, 0, 0, this);
                    }
                }
                if (inHero && focusRect[0] != focusRect[2] && rectsOverlap(Game.partner.bounds, focusRect)) {
                    Game.partner.handleInteraction(4, 0, 0, this);
                }
                break;
            case 25:
                velocityX = 0;
                velocityY = 0;
                // maxX rises only when it equals maxHealth. Once it is above the limit, this
                // step no longer changes it.
                if (--countdown <= 0 && maxX == maxHealth) {
                    maxX++;
                }
                if (isAnimationDone()) {
                    if (group == 30) {
                        setAction(30);
                        break;
                    }
                    setAction(0);
                }
                break;
            case 26:
                if (waitAfterHit <= 0) {
                    setAction(0);
                }
                break;
            case 27:
            case 28:
                if (!projectileActive) {
                    setAction(0);
                }
                break;
            case 30:
                if (isAnimationDone()) {
                    maxX = 0;
                    releaseChild();
                    setAction(24);
                }
                break;
            case 31:
            case 32:
                if (isAnimationDone()) {
                    health = 0;
                    setAction(18);
                }
                break;
            default:
                break;
        }
        if (mode == 1 && action < 0) {
            action += 0;
        }
        // Once charged, a marker sits midway between the sprite and the player. State 14 is used
        // when the player is more than keepDistance to the right and 17 when the player is that
        // far to the left. A marker of the other kind is replaced rather than moved.
        if (maxX >= maxHealth) {
            if (Game.hero.posX - posX > keepDistance) {
                if (child != null) {
                    if (child.action != 14) {
                        child = null;
                        showMarker(14, (Game.hero.posX + posX) / 2, bounds[3] - 3);
                    } else {
                        child.posX = (Game.hero.posX + posX) / 2;
                    }
                } else {
                    showMarker(14, (Game.hero.posX + posX) / 2, bounds[3] - 3);
                }
            } else if (posX - Game.hero.posX > keepDistance) {
                if (child != null) {
                    if (child.action != 17) {
                        child = null;
                        showMarker(17, (Game.hero.posX + posX) / 2, bounds[3] - 3);
                    } else {
                        child.posX = (Game.hero.posX + posX) / 2;
                    }
                } else {
                    showMarker(17, (Game.hero.posX + posX) / 2, bounds[3] - 3);
                }
            }
        }
        handleEnemyCollision(damage);
    }

    final void updateThrowerStunned() {
        int damage = hitDamage[Game.difficulty];
        updateSenses();
        switch (action) {
            case 0:
                velocityX = 0;
                break;
            case 7:
                velocityX = 0;
                if (isAnimationDone()) {
                    facePlayer();
                    facingLeft = !facingLeft;
                    velocityX = 0;
                    setAction(0);
                    if (health <= 0) {
                        nextActionId = 11;
                    }
                }
                break;
            default:
                velocityX = 0;
                setAction(0);
                break;
        }
        if (mode == 1 && action < 0) {
            action += 0;
        }
        if (child != null) {
            child.posX = posX;
        }
        handleEnemyCollision(damage);
    }

    private void updateThrownProjectile() {
        projectileFrame++;
        if (projectileFrame >= bank.getFrameCount(29)) {
            projectileFrame = 0;
        }
        if (projectileReturning) {
            projectileX -= projectileStepX;
            projectileY -= projectileStepY;
        } else {
            projectileX += projectileStepX;
            projectileY += projectileStepY;
            // The outward leg ends when x reaches or passes the target in the direction of travel.
            // The return leg then subtracts the same speeds, so the projectile retraces its own
            // path.
            if (facingLeft && projectileX >= projectileTargetX || !facingLeft && projectileX <= projectileTargetX) {
                projectileReturning = true;
            }
        }
        // A throw can hit only once, on the way out or on the way back, because projectileHit
        // stays set until the next throw resets it.
        if (!projectileHit) {
            int[] box = new int[4];
            bank.getAnimRect(box, 29, projectileFrame, 1, flags, 0, 0);
            // The hit box comes back relative to the projectile, so it is moved by the pixel
            // position (fixed point >> 8).
            box[0] += projectileX >> 8;
            box[1] += projectileY >> 8;
            box[2] += projectileX >> 8;
            box[3] += projectileY >> 8;
            // A high throw does no harm while the player is in state 58 and facing this sprite. A
            // low throw always hits on overlap.
            if (rectsOverlap(Game.hero.bounds, box) && (!highThrow || Game.hero.action != 58 || !isFacedByPlayer())) {
                Game.hero.handleInteraction(4, 0, 0, this);
                projectileHit = true;
            }
        }
    }

    final void updateBrute() {
        updateSenses();
        if (nextActionId != -1) {
            setAction(nextActionId);
            nextActionId = -1;
        }
        switch (action) {
            case 0:
                velocityX = 0;
                if (showHealthBar) {
                    if (lastSpawned == null) {
                        lastSpawned = this;
                    }
                    if (--countdown <= 0) {
                        // The next attack depends on the previous one. After attack 2, attack 1
                        // always follows.
                        maxX = chooseAttack();
                        kindData[4] = 0;
                        switch (maxX) {
                            case 0:
                                setAction(2);
                                break;
                            case 1:
                                setAction(17);
                                // Three spawns are placed at the player's x -16, 0 and +16, each
                                // with small random jitter, and each is linked back to this brute
                                // by id.
                                for (int i = 0; i < 3; i++) {
                                    spawn(19, 17, 5, 102);
                                    lastCreated.flags |= 0x10;
                                    lastCreated.posX = Game.hero.posX + (i - 1) * 16 + Game.randomRange(-1, 1);
                                    lastCreated.posY = posY + 4;
                                    lastCreated.linkedId = id;
                                    Game.addObject(lastCreated);
                                    lastCreated = null;
                                }
                                break;
                            case 2:
                                cameraMode = 100;
                                countdown = 11;
                                setAction(19);
                                Game.hero.resetPosition();
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            case 2:
                velocityX = 0;
                // countdown -8 lets the state move on before its animation ends.
                if (!isAnimationDone() && countdown != -8) {
                    break;
                }
                countdown = 0;
                if (!targetInRange) {
                    if (showHealthBar && groundAhead) {
                        setAction(4);
                    }
                    break;
                }
                countdown = 0;
                setAction(3);
                break;
            case 3:
                velocityX = 0;
                if (isAnimationDone()) {
                    if (countdown > 0) {
                        setAction(11);
                        break;
                    }
                    setAction(8);
                    break;
                }
                // A player in state 58 and facing this sprite only takes the blocked hit.
                // Otherwise countdown is set to 1, which sends state 3 to 11 instead of 8 when it
                // ends.
                if (focusRect[0] != focusRect[2] && rectsOverlap(Game.hero.bounds, focusRect)) {
                    if (Game.hero.action == 58 && isFacedByPlayer()) {
                        Game.hero.handleInteraction(34, 0, 0, this);
                        break;
                    }
                    if (Game.hero.action == 77) {
                        countdown = 1;
                        Game.hero.handleInteraction(42, 4, 0, this);
                        break;
                    }
                    countdown = 1;
                    kindData[5]++;
                    Game.hero.handleInteraction(4, 0, 0, this);
                }
                break;
            case 4:
                velocityX = !facingLeft ? -2218 : 2218;
                if (showHealthBar) {
                    if (targetInRange) {
                        velocityX = 0;
                        setAction(3);
                    }
                } else {
                    setAction(0);
                }
                if (!groundAhead) {
                    setAction(0);
                }
                break;
            case 5:
                {
                    child = null;
                    velocityX = 0;
                    Game.hero.velocityX = 0;
                    if (isAnimationDone()) {
                        facePlayer();
                        facingLeft = !facingLeft;
                        velocityX = 0;
                        if (health > 0) {
                            // Each recovery counts countdown down. When it runs out, state 11
                            // repositions the brute instead of the state 10 pause.
                            if (--countdown <= 0) {
                                setAction(11);
                                break;
                            }
                            setAction(10);
                            break;
                        }
                        setAction(6);
                    }
                    break;
                }
            case 6:
                velocityX = 0;
                velocityY = 0;
                if (isAnimationDone()) {
                    if (lastSpawned == this) {
                        lastSpawned = null;
                    }
                    setAction(7);
                }
                break;
            case 7:
                Game.removeObject(this);
                break;
            case 8:
                velocityX = 0;
                if (isAnimationDone()) {
                    countdown = 25;
                    setAction(9);
                    child = null;
                    if (mode == 0) {
                        showMarker(32, posX, bounds[1] - 16);
                    }
                }
                break;
            case 9:
            case 10:
                velocityX = 0;
                if (--countdown <= 0) {
                    setAction(11);
                }
                break;
            case 11:
                child = null;
                velocityX = 0;
                if (isAnimationDone()) {
                    setAction(16);
                    int found = 0;
                    int tries = 0;
                    // pick a spot beside the player inside the allowed range
                    while (found == 0) {
                        // The only candidates are 120 px to either side of the player. A candidate
                        // is taken when it lies strictly inside (attackFrame, attackTime), or is
                        // clamped to the near edge when it overshoots by less than 24 px.
                        hp = Game.hero.posX + (Game.randomRange(0, 2) == 0 ? 120 : -120);
                        if (hp > attackFrame && hp < attackTime) {
                            found = 1;
                            continue;
                        }
                        if (hp < attackFrame && hp > attackFrame - 24) {
                            hp = attackFrame;
                            found = 1;
                            continue;
                        }
                        if (hp > attackTime && hp < attackTime + 24) {
                            hp = attackTime;
                            found = 1;
                            continue;
                        }
                        // This bounds the loop when neither side can ever qualify. The target then
                        // becomes the range edge farther from the brute's current x. For example,
                        // with a range of 100..300 and x 250, the target is 100.
                        if (tries++ > 5000) {
                            if (posX > (attackFrame + attackTime) / 2) {
                                hp = attackFrame;
                            } else {
                                hp = attackTime;
                            }
                            found = 1;
                        }
                    }
                }
                break;
            case 12:
                velocityX = 0;
                if (isAnimationDone()) {
                    setAction(0);
                }
                break;
            case 13:
            case 14:
            case 15:
                child = null;
                break;
            case 16:
                showHealthBar = true;
                // The brute arrives when the remaining gap is no more than one tick's step. At
                // speed 2218 that step is 2218 >> 8 = 8 px, so x is snapped to the target instead
                // of overshooting.
                if (Math.abs(posX - hp) - Math.abs(velocityX >> 8) <= 0) {
                    velocityX = 0;
                    posX = hp;
                    setAction(12);
                    break;
                }
                if (posX < hp) {
                    facingLeft = false;
                } else {
                    facingLeft = true;
                }
                velocityX = facingLeft ? -2218 : 2218;
                break;
            case 17:
                if (isAnimationDone()) {
                    setAction(18);
                    countdown = 30;
                }
                break;
            case 18:
                if (--countdown <= 0) {
                    setAction(0);
                }
                break;
            case 19:
                velocityX = 0;
                if (isAnimationDone()) {
                    countdown = 5;
                    setAction(0);
                    break;
                }
                // The grab repeats on every tick that the frame has an attack box.
                if (focusRect[0] != focusRect[2]) {
                    Game.hero.resetPosition();
                    Game.hero.handleInteraction(43, 0, 0, this);
                }
                break;
            default:
                break;
        }
        // The marker is shown only for an unlinked brute on attack 0 after at least three landed
        // hits, and only while the player is not in state 58.
        if (showHealthBar && (action == 3 || action == 4 || action == 2)) {
            if (Game.hero.action != 58 && mode == 0 && maxX == 0 && kindData[5] >= 3) {
                showMarker(0, Game.hero.posX, Game.hero.posY - 56);
                child.posX = Game.hero.posX;
            } else {
                child = null;
            }
        }
        handleEnemyCollision(hitDamage[Game.difficulty]);
    }

    final void updateBruteStunned() {
        updateSenses();
        switch (action) {
            case 0:
                velocityX = 0;
                break;
            case 5:
                child = null;
                if (isAnimationDone()) {
                    facePlayer();
                    facingLeft = !facingLeft;
                    velocityX = 0;
                    if (health <= 0) {
                        setAction(6);
                        break;
                    }
                    setAction(10);
                }
                break;
            default:
                setAction(health <= 0 ? 6 : 0);
                break;
        }
        handleEnemyCollision(hitDamage[Game.difficulty]);
    }

    final int chooseAttack() {
        switch (maxX) {
            case 0:
                if (Game.randomRange(0, 10) > 3) {
                    return 1;
                }
                return 0;
            case 1:
                if (Game.randomRange(0, 10) > 1) {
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
                    if (linkedSprites[introStep].posX < 44) {
                        return 2;
                    }
                    if (Game.isKeyPressed(introKeys[introStep])) {
                        introStep++;
                        if (introStep >= 3) {
                            setAction(78);
                        }
                    }
                }
                break;
            default:
                break;
        }
        return 0;
    }

  /**
   * Per-frame state machine for the enemy or boss that can carry the player; mode 0 means
   * inactive and exits before any shared state is touched.
   */
  final void updateState() {
    if (this.mode == 0) {
      return;
    }

    if (this.mode == 1 || this.mode == 2 || this.mode == 3) {
      if (isOnScreen()) {
        Game.secondaryFocus = this;
      }
    }

    // With mode 1, when near the camera and not in hero mode, the companion is forced into state
    // 28 every frame this holds.
    if (this.mode == 1 && !inHero && isOnScreen()) {
      Game.partner.setAction(28);
    }

    // While inHero is set the companion is the one attacked and tested for overlap;
    // otherwise the player is.
    Sprite target = inHero ? Game.partner : Game.hero;
    attackRange = inHero ? 66 : 13;
    keepDistance = inHero ? -1 : 43;
    updateSenses();

    // A queued action is applied before the switch so the new state runs its branch this same
    // frame; the id is cleared so it is applied once.
    if (nextActionId != -1) {
      setAction(nextActionId);
      nextActionId = -1;
    }

    switch (action) {

      case 0: {
        velocityX = 0;

        if (showHealthBar) {
          if (mode == 1) {
            if (lastSpawned == null) {
              lastSpawned = this;
            }

            if (!targetInRange) {
              if (showHealthBar && groundAhead) {
                setAction(1);
              }
            } else {
              // Closer than 0x2e (46) pixels the enemy goes to the grab sequence (13)
              // instead of a ranged attack.
              if (!inHero && distance < 0x2e) {
                setAction(13);
              } else {
                setAction(inHero ? 8 : 3);
              }
            }
          } else if (mode == 2 || mode == 3) {
            setAction(1);
          }
        }
      } break;
      case 1: {
        if (mode == 3) {
          velocityX = !facingLeft ? -1194 : 1194;
        } else {
          velocityX = !facingLeft ? -853 : 853;
        }

        if (mode == 1) {
          if (showHealthBar) {
            if (targetInRange) {
              velocityX = 0;

              if (!inHero && distance < 0x2e) {
                setAction(13);
              } else {
                setAction(inHero ? 8 : 3);
              }
            }
          } else {
            setAction(0);
          }
        } else if (mode == 2 || mode == 3) {
          // mode 2/3 act as a pushing wall: an overlapping target is moved to this sprite's left
          // or right edge, keeping the target's own offset from its bounds to its position.
          if (rectsOverlap(bounds, target.bounds)) {
            if (posX >= target.posX) {
              target.posX = bounds[0] + (target.bounds[0] - target.posX);
            } else if (posX <= target.posX) {
              target.posX = bounds[2] + (target.bounds[2] - target.posX);
            }
          }

          // Reaching attackFrame when moving right-to-left, or attackTime when moving left, ends
          // the walk and turns the sprite inactive (mode 0).
          if (!facingLeft && posX <= attackFrame || facingLeft && posX >= attackTime) {
            velocityX = 0;
            mode = 0;
            setAction(0);
          }
        }
      } break;
      case 3: case 8: {
        velocityX = 0;

        // The projectile spawns once, on the first tick of frame 4; spawn leaves it in
        // lastCreated, which must be added and cleared here.
        if (this.frame == 4 && this.frameTicks == 0) {
          spawn(50, 40, 4, this.layer);
          lastCreated.posX += facingLeft ? 33 : -33;
          lastCreated.posY -= 48;
          // Speeds are in 1/256 pixel units spread over 6 steps, e.g. a 60-pixel gap gives
          // (60<<8)/6 = 2560.
          lastCreated.attackFrame = ((target.posX - this.posX) << 0x8) / 0x6;

          if (this.action == 3) {
            lastCreated.attackTime = 0;
          } else {
            // Shift binds looser than subtraction, so this is (midY - posY) << 8, then divided by
            // 6 on the next line; state 3 fires flat.
            lastCreated.attackTime = (target.bounds[1] + target.bounds[3]) / 0x2 - this.posY << 0x8;
            lastCreated.attackTime /= 0x6;
          }

          lastCreated.facingLeft = target.posX >= this.posX;
          lastCreated.flags |= 0x10;
          lastCreated.mode = -1;
          Game.addObject(lastCreated);
          lastCreated = null;
        }

        if (isAnimationDone()) {
          setAction(0);
        }
      } break;
      case 4: {
        // Projectile state: attackFrame and attackTime hold the velocities set when it was spawned.
        velocityX = this.attackFrame;
        velocityY = this.attackTime;

        if (rectsOverlap(bounds, Game.hero.focusRect)) {
          velocityX = 0;
          velocityY = 0;
          setAction(5);
        } else if (rectsOverlap(bounds, target.bounds)) {
          velocityX = 0;
          velocityY = 0;
          setAction(5);

          // A hit while in hero mode ends hero mode: control returns to the player (timers
          // 100/101) and the companion is reset to state 28.
          if (inHero) {
            target.handleInteraction(0x2a, 0x17, 0, this);
            Game.swapFrames = 27;
            inHero = false;
            Game.partner.layer = 100;
            Game.hero.layer = 101;
            Game.partner.setAction(28);
          } else {
            if (target.action != 58) {
              target.handleInteraction(0x2a, 0x4, 0, this);
            }
          }
        } else {
          // Removed once it leaves the visible area
          if (posX - Game.cameraX > 0xd0 || posX - Game.cameraX < 0 || posY - Game.cameraY > 0xd0 || posY - Game.cameraY < 0) {
            Game.removeObject(this);
          }
        }
      } break;
      case 5: case 12: {
        if (isAnimationDone()) {
          Game.removeObject(this);

          // State 12 is the defeat animation; removing the sprite also unloads the stage banks.
          if (this.action == 12) {
            Game.unloadSpriteBanks();
          }
        }
      } break;
      case 7: {
        if (isAnimationDone()) {
          setAction(0);
        }
      } break;
      case 10: {
        if (isAnimationDone()) {
          Game.swapFrames = 27;
          inHero = false;
          Game.partner.layer = 100;
          Game.hero.layer = 101;
          Game.hero.setAction(90);
          Game.partner.setAction(28);
          setAction(12);
        }
      } break;
      case 11: {
        if (isAnimationDone()) {
          if (mode == 1) {
            setAction(0);
            Game.swapFrames = 27;
            inHero = false;
            alertSet = false;
            Game.partner.layer = 100;
            Game.hero.layer = 101;
            Game.hero.setAction(90);
            Game.partner.setAction(28);
          } else {
            setAction(1);
          }
        }
      } break;
      case 13: {
        // The grab animation repeats every 14 frames; from frame 4 of each cycle the player within
        // 0x5d (93) pixels in front is pulled 4 pixels per frame toward the enemy.
        if (this.frame % 0xe == 4) {
          Game.setShake(10, false);
        }

        if (this.frame % 0xe >= 4) {
          if (facingLeft && Game.hero.posX > posX && Game.hero.posX < posX + 0x5d) {
            Game.hero.posX += 4;
          } else if (!facingLeft && Game.hero.posX < posX && Game.hero.posX > posX - 0x5d) {
            Game.hero.posX -= 4;
          }
        }

        if (rectsOverlap(focusRect, target.bounds) && this.frame == 4 && Game.hero.action != 58) {
          target.handleInteraction(4, 4, 0, this);
        }

        if (isAnimationDone()) {
          setAction(15);
          mountBoarded = 0;
        }
      } break;
      case 15: {
        if (isAnimationDone()) {
          showMarker(2, posX, posY - 86);
          setAction(16);
          countdown = 0;

          // Every third pass through the vulnerable state (hp reaching 2) gets a longer
          // window: 140 frames instead of 70, and the count restarts.
          if (this.hp < 2) {
            this.cameraMode = 70;
          } else {
            this.hp = 0;
            this.cameraMode = 140;
          }
        }
      } break;
      case 16: {
        // A hit counts only when the target's attack box overlaps and the target faces this
        // sprite; it also ends the vulnerable window at once.
        if (rectsOverlap(bounds, target.focusRect) && facingLeft == !target.facingLeft) {
          this.hp++;
          countdown = this.cameraMode;
          // kind50Health is indexed by difficulty and scaled by 1/100, e.g. an entry of 1500
          // removes 15 health.
          this.health -= kind50Health[Game.difficulty] / 0x64;

          if (this.health <= 0) {
            setAction(10);
            velocityX = 0;
            break;
          }
        }

        countdown++;

        if (Game.hero.action == 105) {
          // Player state 105 shows a prompt child; it is respawned only when absent or when the
          // existing kind-3 child is not in state 5.
          if (child == null || (child.type == 3 && child.action != 5)) {
            child = null;
            showMarker(5, posX, posY - 120);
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

            setAction(17);
            velocityX = (facingLeft ? 512 : -512);
            break;
          }
        }

        if (countdown >= this.cameraMode) {
          velocityX = 0;
          setAction(0);

          if (Game.hero.action == 105) {
            Game.hero.setAction(60);
          }

          child = null;
        }
      } break;
      case 17: {
        Game.hero.posX = posX + (Game.hero.facingLeft ? 20 : -20);

        if (child != null) {
          child.posX = posX;
        }

        if (isAnimationDone()) {
          velocityX = 0;

          // soundOn is cleared at the end of every mode-1 update, so it must be set during
          // this same frame to start hero mode.
          if (soundOn) {
            Game.swapFrames = 27;
            inHero = true;
            Game.partner.health = 150;
            fallStartY = Game.partner.posY;
            unlockInput();
            Game.partner.setAction(28);
            Game.partner.layer = 101;
            Game.hero.layer = 100;
            setAction(18);
            child = null;
            countdown = 0;
          } else {
            setAction(16);
          }
        }
      } break;
      case 18: {
        countdown++;

        // After 300 frames in state 18 the active enemy is sent to state 11, which hands control
        // back when it finishes.
        if (countdown > 300) {
          Game.secondaryFocus.setAction(11);
          Game.hero.setAction(60);
        }
      } break;
    }

    if (this.mode == 1) {
      soundOn = false;
    }
  }

  /**
   * Per-frame update for a walking melee enemy, ending with the player's hits, whose damage comes
   * from the difficulty's hitDamage entry.
   */
  final void updateMeleeEnemy() {
    updateSenses();

    // Object 340 on level 0 shows a prompt above the player while within 160 by 50 pixels and
    // alive; the prompt is dropped when farther than 0x3f (63) or once dead.
    if (id == 340 && Game.stageIndex == 0) {
      if (health > 0 && Math.abs(posX - Game.hero.posX) < 160 && Math.abs(posY - Game.hero.posY) < 50) {
        Game.hero.showMarker(5, (Game.hero.bounds[0] + Game.hero.bounds[2]) / 0x2, Game.hero.posY - 80);
      }

      if (health > 0 && Math.abs(posX - Game.hero.posX) > 0x3f && Game.hero.child != null) {
        Game.hero.releaseChild();
      }

      if (health <= 0) {
        Game.hero.releaseChild();
      }

      if (Game.hero.child != null && Game.hero.child.type == 3 && Game.hero.child.action == 5) {
        Game.hero.child.posX = (Game.hero.bounds[0] + Game.hero.bounds[2]) / 0x2;
        Game.hero.child.posY = Game.hero.posY - 80;
      }
    }

    switch (action) {
      case 0: {
        velocityX = 0;

        if (showHealthBar) {
          if (targetInRange) {
            setAction(4);
          } else {
            if (groundAhead) {
              setAction(3);
            }
          }
        }

        if (isAnimationDone()) {
          setAction(0);
        }
      } break;
      case 1: {
        // The charge runs only while the player is in a breakable state facing the same way and
        // distance is below 0xd0 (208); below 0x64 (100) the enemy winds up instead.
        if (!isBreakableKind(Game.hero.action) || distance >= 0xd0 || facingLeft != Game.hero.facingLeft) {
          velocityX = 0;
        } else if (distance < 0x64) {
          velocityX = 0;

          if (isAnimationDone()) {
            setAction(2);
          }
        } else {
          velocityX = !facingLeft ? -2560 : 2560;
        }
      } break;
      case 2: {
        if (isAnimationDone()) {
          setAction(3);
        }
      } break;
      case 3: {
        velocityX = !facingLeft ? -1706 : 1706;

        if (showHealthBar) {
          if (targetInRange) {
            setAction(4);
          }
        } else {
          setAction(0);
        }

        if (!groundAhead) {
          setAction(0);
        }
      } break;
      case 4: {
        velocityX = 0;

        if (isAnimationDone()) {
          // Random pause of 5 to 15 frames before the strike.
          this.countdown = Game.randomRange(5, 15);
          setAction(5);
        }
      } break;
      case 5: {
        velocityX = 0;
        this.countdown--;

        if (this.countdown <= 0) {
          setAction(6);
        }
      } break;
      case 6: {
        velocityX = 0;

        if (isAnimationDone()) {
          this.countdown = 10;
          setAction(7);
        } else {
          // Equal left and right attack bounds mean an empty hit box for this frame.
          if (focusRect[0] != focusRect[2] && rectsOverlap(Game.hero.bounds, focusRect)) {
            if (inHero) {
              Game.hero.facingLeft = Game.hero.posX >= posX ? true : false;
              Game.hero.setAction(58);
            }

            // A player in state 58 who is ahead of the enemy gets the guarded interaction (0x22)
            // instead of plain damage.
            if (Game.hero.action == 58 && isFacedByPlayer()) {
              Game.hero.handleInteraction(0x22, 0, 0, this);
            } else {
              Game.hero.handleInteraction(4, 0, 0, this);
            }
          }

          if (inHero && focusRect[0] != focusRect[2] && rectsOverlap(Game.partner.bounds, focusRect)) {
            Game.partner.handleInteraction(4, 0, 0, this);
          }
        }
      } break;
      case 7: {
        velocityX = 0;
        this.countdown--;

        if (this.countdown <= 0) {
          if (!targetInRange) {
            if (showHealthBar && groundAhead) {
              setAction(3);
            }
          } else {
            setAction(4);
          }
        }
      } break;
      case 8: {
        velocityX = 0;

        if (isAnimationDone()) {
          facePlayer();
          facingLeft = !facingLeft;
          velocityX = 0;

          if (health > 0) {
            setAction(7);
          } else {
            setAction(9);
          }
        }
      } break;
      case 9: {
        velocityX = 0;
        velocityY = 0;

        if (isAnimationDone()) {
          if (lastSpawned == this) {
            lastSpawned = null;
          }

          setAction(12);
          // Clears bit 0x10 so the defeated sprite stops being treated as solid or hittable.
          flags &= 0xffffffef;
        }
      } break;
      case 12: {
        if (lastSpawned == this) {
          lastSpawned = null;
        }

        health = 0;
        flags &= 0xffffffef;
      } break;
      // The sprite steps 10 pixels toward its front edge only when there is floor ahead and both
      // the foot and head tiles in front are free (tile codes below 12 count as free).
      case 15: {
        velocityX = 0;
        velocityY = 0;
        int pixelY = bounds[3];
        int pixelX = bounds[2];

        if (facingLeft) {
          pixelX = bounds[0];
        }

        boolean near = false;

        // Solid tile below the front edge and free tiles in front of the body
        if (Game.getTileId(pixelX / 16, pixelY / 16 + 1) >= 12) {
          if (Game.getTileId(pixelX / 16, pixelY / 16) < 12) {
            if (Game.getTileId(pixelX / 16, bounds[1] / 16) < 12) {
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

        if (isAnimationDone()) {
          setAction(0);
        }
      } break;
      case 16: {
        accelX = 0;
        velocityX = 0;

        if (isAnimationDone()) {
          facePlayer();
          facingLeft = !facingLeft;
          velocityX = 0;
          health = 0;
          setAction(12);
        }
      } break;
      case 17: case 18: {
        if (isAnimationDone()) {
          health = 0;
          setAction(12);
        }
      } break;

    }

    // hitDamage is indexed by difficulty, so Game.difficulty must stay within its length.
    handleEnemyCollision(hitDamage[Game.difficulty]);
  }

  /**
   * Trap or doorway behaviour; attackTime == 1 selects the variant that sends the player to state
   * 39 and enables dashing.
   */
  private void updatePlayerTrap() {
    switch (action) {
      case 0: {
        if (isSolidKind(Game.hero.action) && rectsOverlap(Game.hero.bounds, bounds)) {
          if (Game.hero.group != 50 && Game.hero.group != 41 && Game.hero.group != 44) {
            Game.resetInput();
            Game.hero.posX = posX;
            Game.hero.posY = posY;
            Game.hero.velocityX = Game.hero.velocityY = 0;
            Game.hero.setAction(attackTime == 1 ? 39 : 41);
          }
        }

        if (attackTime == 1 && rectsOverlap(Game.hero.bounds, bounds)) {
          canDash = true;

          if (linked == null && linkedId != -1) {
            linked = Game.findObjectById(linkedId);
          }

          Game.partner.linked = linked;
        }

        if (Game.partner != null && rectsOverlap(Game.partner.bounds, bounds) && Game.partner.action == 7) {
          if (linked == null && linkedId != -1) {
            linked = Game.findObjectById(linkedId);
          }

          Game.partner.linked = linked;
        }

        // cameraMode holds the id of another sprite here, or -1; the lookup result is used without a
        // null check, so the id must exist.
        if (this.cameraMode != -1) {
          Sprite linked = Game.findObjectById(this.cameraMode);

          if (linked.stateValue >= 2) {
            setAction(4);
            return;
          }
        }
      } break;
      case 1: {
        if (isSolidKind(Game.hero.action) && rectsOverlap(Game.hero.bounds, bounds)) {
          Game.hero.posX = posX;
          Game.hero.posY = posY;
          Game.hero.velocityX = Game.hero.velocityY = 0;
          Game.hero.nextActionId = 73;
          Game.hero.setAction(attackTime == 1 ? 39 : 41);
          setAction(7);
          this.countdown = 45;
          Game.resetInput();

          if (attackTime == 1 && rectsOverlap(Game.hero.bounds, bounds)) {
            canDash = true;

            if (linked == null && linkedId != -1) {
              linked = Game.findObjectById(linkedId);
            }

            Game.partner.linked = linked;
          }
        }
      } break;
      case 2: {
        if (isAnimationDone()) {
          setAction(3);
        }
      } break;
      case 4: {
        if (isAnimationDone()) {
          flags |= 0x80;
        }
      } break;
      case 5: {
        if (isSolidKind(Game.hero.action)) {
          if (rectsOverlap(Game.hero.bounds, bounds)) {
            if (Game.hero.action != 63) {
              if (Game.hero.action != 64 || Game.hero.velocityY >= 0) {
                Game.hero.posX = posX;
                Game.hero.posY = posY;
                Game.hero.velocityX = Game.hero.velocityY = 0;
                Game.hero.setAction(63);
                setAction(6);
                ejectVelocityX = maxX;

                if (attackTime > 0) {
                  ejectVelocityY = -attackTime;
                  Game.hero.facingLeft = true;
                } else {
                  ejectVelocityY = attackTime;
                  Game.hero.facingLeft = false;
                }
              }
            }
          }
        }
      } break;
      case 6: {
        if (isAnimationDone()) {
          setAction(5);
        }
      } break;
      // countdown counts down from 45 while the player stays caught; leaving the box (unless in
      // state 41) sets it to 1, which releases at once.
      case 7: {
        if (rectsOverlap(Game.hero.bounds, bounds)) {
        } else if (Game.hero.action != 41) {
          this.countdown = 1;
        }

        if (this.countdown > 1 && (Game.hero.action == 39 || Game.hero.action == 41 || Game.hero.action == 73)) {
          this.countdown--;
        }

        if (this.countdown == 1) {
          if (Game.hero.action == 41 || Game.hero.action == 73) {
            Game.hero.setAction(23);
            // Drops the player 33 pixels below the trap on release.
            Game.hero.posY += 33;
            this.countdown = 0;
          }

          setAction(2);
          return;
        }
      } break;
    }
  }

  /**
   * Pickups, doors and launchers touched by the player, or by the companion in hero mode.
   */
  private void updateInteraction() {
    Sprite target = Game.hero;

    if (inHero) {
      target = Game.partner;
    }

    switch (action) {
      case 5:
        if (rectsOverlap(bounds, Game.hero.bounds)) {
          if (Game.anyInputHeldPressed(0x4004) || Game.isKeyPressed(0x4004) || (Game.hero.facingLeft ? Game.anyInputHeldPressed(2) : Game.anyInputHeldPressed(8))) {
            Game.hero.setAction(20);
          }
        }
        break;
      case 12:
        if (rectsOverlap(bounds, target.bounds)) {
          Game.setShake(this.cameraMode, false);
          Game.removeObject(this);
        }
        break;
      case 20:
        if (!Game.interactionEnabled) {
          return;
        }

        // Door opens only when the level meets the area requirement for the current difficulty.
        if (Game.stageIndex < Game.readByteSave(Game.saveData, 9 + Game.difficulty)) {
          return;
        }

        computeBounds();

        if (rectsOverlap(target.bounds, bounds)) {
          if (Game.swapFrames == 0) {
            // A door keyed with 0x4004 needs the target in state 3 or 88; other doors open on
            // contact.
            if (attackFrame != 0x4004 || target.action == 3 || target.action == 88) {
              if (Game.setupDialogue(0, 4 + Game.stageIndex, this.cameraMode, -1)) {
                Game.changeScreen(21);
                Game.keyMask = attackFrame;
              }

              Game.removeObject(this);
            }
          }
        }
        break;
      case 21:
        if (rectsOverlap(target.bounds, bounds)) {
          if (Game.swapFrames == 0) {
            if (Game.setupDialogue(2, 4 + Game.stageIndex, this.cameraMode, lastId)) {
              Game.changeScreen(21);
            }

            flags |= 0x20;
            Game.removeObject(this);
          }
        }
        break;
      case 25:
        if (rectsOverlap(target.bounds, bounds)) {
          if (linkedId != -1) {
            Sprite platSprite = Game.findObjectById(linkedId);

            if (platSprite != null && platSprite.type == 0x24 && platSprite.cameraMode != 1) {
              // cameraMode values 10 to 13 select which scroll edge the removed barrier held; that edge
              // is cleared only if it still matches the barrier's bounds.
              if (platSprite.cameraMode == 10 && platSprite.bounds[0] == Game.clampLeft) {
                Game.clampLeft = 0;
              }

              if (platSprite.cameraMode == 11 && platSprite.bounds[2] == Game.clampRight) {
                Game.clampRight = 0;
              }

              if (platSprite.cameraMode == 12 && platSprite.bounds[1] == Game.clampTop) {
                Game.clampTop = 0;
              }

              if (platSprite.cameraMode == 13 && platSprite.bounds[3] == Game.clampBottom) {
                Game.clampBottom = 0;
              }

              if (Game.cameraTarget != null) {
                Game.cameraTarget = null;
              }

              Game.removeObject(platSprite);
            }
          }

          Game.removeObject(this);
        }
        break;
      case 28:
        if (rectsOverlap(Game.hero.bounds, bounds)) {
          if (Game.hero.action != 46 && Game.hero.action != 65 && Game.hero.action != 66 && Game.hero.action != 67
              && Game.hero.action != 68 && Game.hero.action != 69 && Game.hero.action != 47) {
            attacking = false;

            if (linked == null && linkedId != -1) {
              linked = Game.findObjectById(linkedId);
            }

            Game.hero.posX = posX;
            Game.hero.posY = posY;

            if (linked != null) {
              Game.hero.accelY = 0;
              Game.hero.posX = linked.posX;
              Game.hero.posY = linked.posY - 8;
              Game.hero.facingLeft = !linked.facingLeft;
            }

            // linked is dereferenced here even when the lookup above left it null, so a launcher
            // must have a valid linkedId.
            if (linked.hp == 0) {
              // Launch speeds in 1/256 pixel units: hp 0 gives a plain jump, other values a
              // slower arc with an attached child.
              Game.hero.velocityX = !linked.facingLeft ? -1706 : 1706;
              Game.hero.velocityY = 885;
              Game.hero.setAction(46);
            } else {
              Game.hero.velocityX = !linked.facingLeft ? -1536 : 1536;
              Game.hero.velocityY = 797;
              Game.hero.setAction(65);
              balanceOffset = 0;
              Game.hero.spawnChild(3, 3, 39, 302);
              Game.hero.child.posY = Game.hero.posY - 63;
              Game.hero.child.posX = Game.hero.posX + (Game.hero.facingLeft ? -20 : 20);
              Game.hero.child.facingLeft = false;
            }
          }
        }
        break;
      case 30:
        if (rectsOverlap(Game.hero.bounds, bounds)) {
          if (Game.hero.action == 46 || Game.hero.action == 65 || Game.hero.action == 66 || Game.hero.action == 67
              || Game.hero.action == 68 || Game.hero.action == 69) {
            if (!attacking) {
              if (Game.hero.child == null || Game.hero.child.type != 3 || Game.hero.child.action != 29) {
                Game.hero.spawnChild(3, 3, 29, 302);
              }
            }

            if (Game.hero.child != null) {
              Game.hero.child.posY = Game.hero.posY - 63;
              Game.hero.child.posX = Game.hero.posX;
              Game.hero.child.facingLeft = false;
            }

            if (Game.hero.child != null) {
              if (attacking) {
                Game.hero.releaseChild();
              }
            }

            if (linked == null && linkedId != -1) {
              linked = Game.findObjectById(linkedId);
            }

            aimed = true;

            if (linked == null) {
              aimX = 0;
              aimY = 0;
            } else {
              aimX = linked.posX;
              aimY = linked.posY;
            }
          } else {
            if (Game.hero.child != null && Game.hero.action != 104) {
              Game.hero.releaseChild();
            }
          }
        }
        break;
      case 32:
        if (rectsOverlap(bounds, target.bounds)) {
          if (linkedId != -1) {
            Sprite platSprite = Game.findObjectById(linkedId);

            if (platSprite != null && platSprite.type == 0x13 && platSprite.action == 0) {
              platSprite.flags |= 0x10;
              platSprite.setAction(1);
            }
          }

          Game.removeObject(this);
        }
        break;
    }
  }

  /**
   * attackTime is used as a frames-since-last-hit counter here; damage is applied only when it
   * exceeds spawnDelay.
   */
  private void updateAttack() {
    attackTime++;
    switch (action) {
      case 4:
        if (isAnimationDone()) {
          maxX = 0;
          setAction(5);
        }

        if (attackTime > spawnDelay && rectsOverlap(Game.hero.bounds, bounds)) {
          attackTime = 0;
          Game.hero.handleInteraction(0x2a, 4, 0, this);
        }
        break;
      case 5:
        if (this.maxX < cameraMode) {
          this.maxX++;

          // Reaching hp (the floor line) stops growth by pushing maxX past cameraMode, so the
          // child is spawned only when cameraMode is reached before that.
          if (bounds[3] >= hp) {
            this.maxX = cameraMode + 1;
          }

          if (this.maxX == cameraMode) {
            spawn(12, 11, 4, 100);
            lastCreated.posY = bounds[3];
            lastCreated.flags |= 0x10;
            lastCreated.cameraMode = cameraMode;
            lastCreated.attackFrame = this.attackFrame;
            lastCreated.hp = hp;
            Game.addObject(lastCreated);
            lastCreated = null;
          }
        }

        if (attackTime > spawnDelay && rectsOverlap(Game.hero.bounds, bounds)) {
          attackTime = 0;
          Game.hero.handleInteraction(0x2a, 4, 0, this);
        }
        break;
      case 6:
      case 7:
        if (linked == null && linkedId > 0) {
          linked = Game.findObjectById(linkedId);
        }

        // countdown counts up after a grab; -15 after release gives a short grace before it reaches
        // 0 and can grab again.
        if (countdown != 0) {
          countdown++;
        }

        if (Game.hero.posY < bounds[3] && (isSolidKind(Game.hero.action) && rectsOverlap(Game.hero.bounds, bounds) && countdown == 0)) {
          Game.hero.posX = posX;
          Game.hero.posY = posY;
          Game.hero.velocityX = 0;
          Game.hero.velocityY = 0;

          if (linked != null) {
            Game.hero.facingLeft = linked.posX - posX < 0;
          }

          countdown = 1;
          // Random player state from 0x60 to 0x62 (96 to 98); states 98 and 99 map to 97 and 96 so
          // repeated grabs alternate.
          int animIndex = Game.randomRange(0x60, 0x62);

          if (Game.hero.action == 98) {
            animIndex = 97;
          } else if (Game.hero.action == 99) {
            animIndex = 96;
          }

          Game.hero.setAction(animIndex);
          Game.hero.linked = this;
        }

        if (countdown > this.cameraMode && (Game.hero.action == 96 || Game.hero.action == 97)) {
          countdown = -15;
          Game.hero.setAction(23);
        }
        break;
      default:
        if (isSolidKind(Game.hero.action) && rectsOverlap(Game.hero.bounds, bounds) && Game.hero.linked != this) {
          // The player is carried only if the tile two rows below the player is free and the
          // sprite lacks flag 0x100.
          if ((flags & 0x100) == 0 && Game.getTileId(Game.hero.posX / 16, Game.hero.posY / 16 + 2) < 12) {
            Game.hero.setCarrier(this);
            Game.hero.setAction(79);
            Game.resetInput();
            Game.hero.posX = (bounds[0] + bounds[2]) / 2;
            Game.hero.accelX = 0;
            Game.hero.accelY = 0;
            Game.hero.velocityX = 0;

            if (mode != 1) {
              Game.hero.velocityY = 0x400;
            } else {
              Game.hero.velocityY = 0;
            }
          }
        }

        if (Game.hero.linked == this) {
          if (rectsOverlap(Game.hero.bounds, focusRect)) {
            Game.hero.layer = 101;
            Game.hero.setCarrier(null);
            Game.hero.posY += 0x10;
            Game.hero.setAction(23);
          }

          if (!rectsOverlap(Game.hero.bounds, bounds)) {
            Game.hero.layer = 101;
            Game.hero.setCarrier(null);
          }

          // maxX -1 marks a one-shot spawn for mode 1 carriers; it is set to 0 so the child is
          // created once.
          if (mode == 1 && maxX == -1) {
            maxX = 0;
            spawn(12, 11, 4, 100);
            lastCreated.flags |= 0x10;
            lastCreated.cameraMode = cameraMode;
            lastCreated.attackFrame = this.attackFrame;
            lastCreated.hp = bounds[3];
            Game.addObject(lastCreated);
            lastCreated = null;
          }
        }
        break;
    }
  }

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
        switch(type) {
            case 48:
                switch(action) {
                    case 1:
                    case 2:
                    case 3:
                        pushOutPlayer(Sprite.inHero);
                        if(isAnimationDone()) {
                            if(action == 2) {
                                setAction(0);
                            } else if(action == 1)
                                setAction(3);
                        }
                        break;
                }
                break;
            case 19:
                switch(action) {
                    case 0:
                        break;

                    case 1:
                        Sprite linkedSprite;
                        // linkedId -1 means there is no chained partner. A partner still in state
                        // 0 is started as well, so the chain spreads one link per frame.
                        if(linkedId != -1) {
                            linkedSprite = Game.findObjectById(linkedId);
                            if(linkedSprite != null && linkedSprite.type == 19 && linkedSprite.action == 0)
                            {
                                linkedSprite.flags |= 0x10;
                                linkedSprite.setAction(1);
                            }
                        }
                        if(--cameraMode < 0)
                            setAction(2);
                        break;

                    case 2:
                        if(rectsOverlap(Game.hero.bounds, bounds))
                            if(mode == 0)
                                Game.hero.handleInteraction(42, 93, 0, this);
                            else
                                if(cameraMode <= 0)
                                {
                                    cameraMode = 1;
                                    Game.hero.handleInteraction(4, 0, 0, this);
                                }
                        if(isAnimationDone())
                        {
                            flags &= 0xffffffef;
                            setAction(3);
                        }
                        break;

                    case 3:
                    case 4:
                        if(mode != 0)
                            break;
                        pushOutPlayer(Sprite.inHero);
                        if(rectsOverlap(Game.hero.bounds, bounds) && Game.hero.action != 38)
                        {
                            // The hero is only stopped when facing into this sprite. Facing
                            // away lets it pass.
                            if(bounds[0] < Game.hero.bounds[0] && !Game.hero.facingLeft || bounds[2] > Game.hero.bounds[2] && Game.hero.facingLeft)
                                break;
                            Game.hero.setAction(0);
                            Game.hero.velocityX = 0;
                            Game.resetInput();
                        }
                        break;

                    case 5:
                        setAction(6);
                        // This waits 25 to 33 frames before moving on, with the spawned child
                        // placed 33 units above.
                        cameraMode = 25 + Game.randomRange(0, 8);
                        spawnChild(3, 3, 44, 302);
                        child.posX = posX;
                        child.posY = posY - 33;
                        break;

                    case 6:
                        if(--cameraMode < 0)
                        {
                            child = null;
                            setAction(7);
                        }
                        break;

                    case 7:
                        if((linkedSprite = Game.findObjectById(linkedId)) != null && linkedSprite.countdown <= 0 && rectsOverlap(Game.hero.bounds, bounds))
                        {
                            linkedSprite.countdown = 1;
                            Game.hero.handleInteraction(4, 0, 0, this);
                        }
                        // By this point action is always 7 inside case 7, so the else branch does
                        // not run from here.
                        if(action == 7)
                        {
                            if(isAnimationDone())
                            {
                                setAction(8);
                                cameraMode = 5;
                            }
                        } else    
                        if(--cameraMode < 0)
                            Game.removeObject(this);
                        break;

                    case 8:
                        if(--cameraMode < 0)
                            Game.removeObject(this);
                        break;
                }
                break;
            case 44:
                break;

            case 46:
                break;
        }
    }

   /**
    * This handles the player (or the partner when inHero is set) touching this moving platform.
    * The hasRider field marks that the player is riding or clinging to it. It tries, in order:
    * landing on top, grabbing the side, or being pushed out. The returns before the flag is set
    * let a fall that should stomp go through.
    */
   final void resolveContact() {
        Sprite self = Game.hero;
        if(inHero != false)
        {
            self = Game.partner;
        }
        // While the player is already clinging (states 27 or 29, or 19 for the partner), the
        // player is only carried along if the platform sits on the side the player faces. Bounds
        // are not recomputed on this path.
        if(inHero == false && (self.action == 27 || self.action == 29) || inHero != false && self.action == 19)
        {
            if(hasRider != false && (self.facingLeft == false && self.posX < posX || self.facingLeft != false && self.posX > posX))
            {
                self.velocityX += velocityX;
                self.velocityY = velocityY;
                self.posY = bounds[1] + 1;
            }
            return;
        }
        computeBounds();
        self.computeBounds();
        if(hasRider == false)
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
                if((self.velocityX != 0 || inHero == false && isSolidKind(self.action) || inHero == true && isSpecialState(self.action)) && rectsOverlap(side, bounds) && bounds[1] >= side[1] && bounds[1] <= side[3] && (self.facingLeft == false && self.posX < bounds[0] || self.facingLeft != false && self.posX > bounds[2]))
                    horizontal = true;
            }
            if(!onTop && !horizontal && rectsOverlap(self.bounds, bounds))
                inside = true;
            if(onTop)
            {
                if(self.canBeStomped() && self.checkHeightDrop() && self.health <= 0)
                    return;
                hasRider = true;
                self.platform = this;
                // The landing state is only set while moving vertically. The partner lands only
                // when falling or level (velocityY >= 0).
                if(self.velocityY != 0)
                    if(inHero)
                    {
                        if(self.velocityY >= 0)
                            self.setAction(11);
                    } else
                    {
                        self.setAction(26);
                    }
                self.posY = bounds[1] + 1;
                self.velocityX += velocityX;
                self.velocityY = velocityY;
            } else
            if(horizontal)
            {
                if(self.canBeStomped() && self.checkHeightDrop() && self.health <= 0)
                    return;
                hasRider = true;
                self.platform = this;
                if(inHero)
                    self.setAction(19);
                else
                    self.setAction(27);
                if(self.facingLeft)
                    self.posX = bounds[2];
                else
                    self.posX = bounds[0];
                self.posY = bounds[1];
                self.accelX = 0;
                self.accelY = 0;
                self.velocityX = velocityX;
                self.velocityY = 0;
            } else
            if(inside)
            {
                if(velocityY <= 0)
                {
                    self.velocityY = 0;
                    // When the platform is still or rising, the player is pushed below its bottom.
                    // The offset between posY and bounds top is kept, plus 1, so the boxes no
                    // longer overlap. The side cases below only apply when the platform moves
                    // down.
                    self.posY = bounds[3] + (self.posY - self.bounds[1]) + 1;
                } else
                if(self.facingLeft == false && velocityX > 0)
                {
                    self.posX = bounds[0] - (self.bounds[2] - self.posX) - 1;
                    self.accelX = 0;
                    self.velocityX = 0;
                } else
                if(self.facingLeft != false && velocityX < 0)
                {
                    self.posX = bounds[2] + (self.posX - self.bounds[0]) + 1;
                    self.accelX = 0;
                    self.velocityX = 0;
                }
            }
            if(hasRider)
                return;
        } else
        if(rectsOverlap(self.bounds, bounds) && (!inHero || self.action != 28 || self.velocityY > 0))
        {
            if(self.platform == null)
            {
                self.platform = this;
                if(self.velocityY > 0)
                    if(inHero)
                        self.setAction(11);
                    else
                        self.setAction(26);
            }
            if(!inHero && self.action == 24)
                self.setAction(26);
            self.posY = bounds[1] + 1;
            if(!isFrozenState())
                self.velocityX += velocityX;
            else
                self.velocityX = velocityX;
            self.velocityY = velocityY;
        } else
        {
            // Leaving the platform clears platform only if it points here, so a different platform's
            // hold is kept.
            hasRider = false;
            if(self.platform == this)
                self.platform = null;
        }
    }

   /**
    * This moves back and forth between attackFrame and attackTime: on the x axis in modes 0 and 2, on the y
    * axis in the others, which reuse attackFrame/attackTime as limits. hp is the signed speed. At each end
    * it waits `cameraMode` frames, using maxX, then reverses. Modes 2 and 3 only move while
    * the hero stands inside focusRect.
    */
   final void updateShuttlePlatform() {
        computeBounds();
        if(mode == 2 || mode == 3)
        {
            if(rectsOverlap(Game.hero.bounds, focusRect) && Game.hero.posY >= bounds[1] && Game.hero.posY <= bounds[3] && Game.hero.action != 29)
                stateValue = 1;
            else
                stateValue = 0;
        }
        if(stateValue != 0)
        {
            int speed = hp;
            if(mode == 0 || mode == 2)
            {
                velocityX = speed;
                // A speed of 0 with maxX > 0 finishes a pause that was already running.
                // Once the pause ends the direction flips, so a zero speed stays at zero.
                if(speed < 0 && posX <= attackFrame || speed > 0 && posX >= attackTime || speed == 0 && maxX > 0)
                    if(maxX < cameraMode)
                    {
                        maxX++;
                        velocityX = 0;
                    } else
                    {
                        maxX = 0;
                        hp *= -1;
                        velocityX = hp;
                    }
            } else
            {
                velocityY = speed;
                if(speed < 0 && posY <= attackFrame || speed > 0 && posY >= attackTime || speed == 0 && maxX > 0)
                    if(maxX < cameraMode)
                    {
                        maxX++;
                        velocityY = 0;
                    } else
                    {
                        maxX = 0;
                        hp *= -1;
                        velocityY = hp;
                    }
            }
            setAction(1);
        } else
        {
            velocityX = 0;
            velocityY = 0;
            setAction(0);
        }
        // Contact is resolved after the new velocity is set, so a rider gets this frame's motion.
        resolveContact();
    }

   /**
    * This cycles states 0, 3, 1, 2 and back to 0. maxX marks which tile write has been
    * done, so the three collision tiles under the sprite are written once per phase. attackFrame and attackTime
    * are the frame counts for the two phases. A negative count keeps the phase from ever
    * advancing.
    */
   final void updateStateTimer() {
        switch(action) {
            case 0:
                if(maxX != 1)
                {
                    maxX = 1;
                    // It covers the tile column under posX and the one on each side, in 16-unit
                    // tiles.
                    for(int i = posX / 16 - 1; i <= posX / 16 + 1; i++)
                        Game.setTileCellRaw(i, posY / 16, 20);
                }
                if(stateValue != 0)
                {
                    cameraMode++;
                    if(attackFrame < 0)
                        cameraMode = attackFrame - 1;
                    if(cameraMode > attackFrame)
                    {
                        cameraMode = 0;
                        setAction(3);
                    }
                }
                break;

            case 1:
                if(maxX != 2)
                {
                    maxX = 2;
                    for(int i = posX / 16 - 1; i <= posX / 16 + 1; i++)
                        Game.setTileCellRaw(i, posY / 16, 0);
                    if(isOnScreen() && Game.hero.action == 27)
                        Game.hero.startRecoil(0);
                }
                if(stateValue != 0)
                {
                    cameraMode++;
                    if(attackTime < 0)
                        cameraMode = attackTime - 1;
                    if(cameraMode > attackTime)
                    {
                        cameraMode = 0;
                        setAction(2);
                    }
                }
                break;

            case 2:
                if(isAnimationDone())
                {
                    cameraMode = 0;
                    maxX = 0;
                    setAction(0);
                }
                break;

            case 3:
                if(isAnimationDone())
                {
                    cameraMode = 0;
                    maxX = 0;
                    setAction(1);
                }
                break;
        }
    }

  /**
   * This is a kind 25 switch. Using it flips between states 0 and 1 through the animation states 2
   * and 3. When the animation ends, every linked id in kindData (8 slots, -1 means empty) is
   * triggered.
   */
  final void updateTriggers() {
        if(type != 25)
            return;
        switch(action) {
            case 0:
            case 1:
                if(tryGrab() != false)
                    if(action == 1)
                    {
                        setAction(2);
                        if(inHero != false)
                            Game.partner.setAction(30);
                        else
                            Game.hero.setAction(86);
                    } else
                    {
                        setAction(3);
                        if(inHero != false)
                            Game.partner.setAction(31);
                        else
                            Game.hero.setAction(87);
                    }
                break;

            case 2:
            case 3:
                if(isAnimationDone())
                {
                    if(action == 2)
                        setAction(0);
                    else
                        setAction(1);
                    // each linked id is either toggled or triggered
                    for(int i = 0; i < 8; i++)
                        if(kindData != null && kindData[i] != -1)
                        {
                            Sprite linkedSprite;
                            if((linkedSprite = Game.findObjectById(kindData[i])) != null)
                            {
                                switch(linkedSprite.type) {
                                    case 19:
                                        switch(linkedSprite.action) {
                                            case 0:
                                                linkedSprite.setAction(1);
                                                break;

                                            case 5:
                                                linkedSprite.setAction(6);
                                                break;
                                        }
                                        break;
                                    case 48:
                                        switch(linkedSprite.action) {
                                            case 0:
                                                linkedSprite.setAction(1);
                                                break;

                                            case 3:
                                                linkedSprite.setAction(2);
                                                break;
                                        }
                                        break;
                                    case 37:
                                        Sprite.cameraLocked = false;
                                        Game.clampLeft = 0;
                                        Game.clampRight = 0;
                                        Game.clampTop = 0;
                                        Game.clampBottom = 0;
                                        linkedSprite.cameraMode = -1;
                                        break;

                                    default:
                                        if(linkedSprite.stateValue == 0)
                                        {
                                            linkedSprite.stateValue = 1;
                                            break;
                                        }
                                        linkedSprite.stateValue = 0;
                                        break;
                                }
                            } else
                            if(cameraMode >= 0)
                            {
                                activate(kindData[i], cameraMode);
                                cameraMode = -1;
                            }
                        }
                    stateValue = 1;
                }
                break;
        }
    }

  /**
   * This returns true only on the frame the grab key is pressed while overlapping. grabInReach records
   * that the switch could be grabbed this frame (it holds back the attack key). Switches with
   * stateValue == 1, in state 1, or with flag 0x100 never grab.
   */
  final boolean tryGrab() {
        if(stateValue == 1)
            return false;
        if(action == 1)
            return false;
        Sprite target;
        if(inHero != false)
            target = Game.partner;
        else
            target = Game.hero;
        if(rectsOverlap(target.bounds, bounds) && (target.onGround != false || target.platform != null))
        {
            if(target.linked == this || (flags & 0x100) != 0)
            {
            } else
            if(Game.isKeyPressed(65568) != false)
            {
                grabInReach = false;
                target.setCarrier(this);
                Game.resetInput();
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
                grabInReach = true;
            }
        } else
        {
            grabInReach = false;
            // Walking out of range drops the carrier link only if it points to this switch.
            if(target.linked == this)
                target.setCarrier(null);
        }
        return false;
    }

  /**
   * This spawner emits kind 27 children one per animation cycle, up to `cameraMode` of them.
   * spawn leaves the new sprite in lastCreated, and it must be added and lastCreated cleared
   * before the next spawn. Game.findObjectById(attackTime) has to exist and have a linked sprite, or the
   * chained call throws.
   */
  private void updateSpawner() {
        if(stateValue == 1)
            switch(action) {
                case 0:
                    if(maxX == -1)
                    {
                        int type = 24;
                        maxX = 0;
                        spawn(27, type, 1, 99);
                        lastCreated.flags |= 0x10;
                        lastCreated.cameraMode = cameraMode;
                        lastCreated.maxX = maxX;
                        lastCreated.attackTime = attackTime;
                        lastCreated.posX = facingLeft ? bounds[0] : bounds[2];
                        lastCreated.facingLeft = facingLeft;
                        lastCreated.stateValue = 1;
                        Game.addObject(lastCreated);
                        lastCreated = null;
                        Game.findObjectById(Game.findObjectById(attackTime).linkedId).posX = facingLeft ? bounds[0] : bounds[2];
                    }
                    break;

                case 1:
                    if(isAnimationDone())
                    {
                        setAction(2);
                        computeBounds();
                        maxX++;
                        if(maxX < cameraMode)
                        {
                            int type = 24;
                            spawn(27, type, 1, 99);
                            lastCreated.flags |= 0x10;
                            lastCreated.cameraMode = cameraMode;
                            lastCreated.maxX = maxX;
                            lastCreated.attackTime = attackTime;
                            lastCreated.posX = facingLeft ? bounds[0] : bounds[2];
                            lastCreated.facingLeft = facingLeft;
                            lastCreated.stateValue = 1;
                            Game.addObject(lastCreated);
                            lastCreated = null;
                        }
                    } else
                    {
                        computeBounds();
                        Game.findObjectById(Game.findObjectById(attackTime).linkedId).posX = facingLeft ? bounds[0] : bounds[2];
                    }
                    break;

                case 2:
                    stateValue = 2;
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
                        Game.setTileCellRaw(col, tRow1, 20);
                        Game.setTileCellRaw(col, tRow2, 20);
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
        if(linked == null && linkedId != -1)
            linked = Game.findObjectById(linkedId);
        Sprite player = inHero ? Game.partner : Game.hero;
        if(linked != null)
            player = linked;
        if(inHero && (Game.partner.action == 28 || Game.partner.action == 2))
            return;
        if(rectsOverlap(player.bounds, box))
        {
            if(linked != null)
            {
                posX = linked.posX;
                posY = linked.posY - 63;
                if(linked == Game.hero && (Game.hero.action == 46 || Game.hero.action == 65 || Game.hero.action == 66 || Game.hero.action == 67 || Game.hero.action == 68 || Game.hero.action == 69))
                    posX += Game.hero.facingLeft ? -20 : 20;
                if(linked.child != null)
                    linked.releaseChild();
            }
            cameraMode = 1;
            flags &= -129;
            // mode 1 copies the computed box into bounds once and switches to mode 0.
            if(mode == 1)
            {
                bounds[0] = box[0];
                bounds[1] = box[1];
                bounds[2] = box[2];
                bounds[3] = box[3];
                mode = 0;
            }
        }
        if(cameraMode == 1 && !rectsOverlap(player.bounds, box) && mode != 2)
        {
            setCarrier(null);
            Game.removeObject(this);
        }
    }

  private void updateAttackHit() {
        switch(action) {
            case 2:
            case 3:
            case 4:
                if(id == 14 && rectsOverlap(Game.hero.bounds, focusRect))
                {
                    debugPrintRect("cGame.s_assassin._rect,", Game.hero.bounds);
                    debugPrintRect("_rectAtt,", focusRect);
                }
                if((Game.hero.action == 46 || Game.hero.action == 65 || Game.hero.action == 66 || Game.hero.action == 67 || Game.hero.action == 68 || Game.hero.action == 69) && rectsOverlap(Game.hero.bounds, focusRect))
                    if(attacking != false)
                    {
                        if(aimX == 0 && aimY == 0)
                        {
                            Game.hero.setAction(18);
                            Game.hero.velocityX = facingLeft ? 1365 : -1365;
                        } else
                        {
                            // The velocity toward the aim point is the distance times 256 over 14.
                            // For example, a gap of 70 gives 70*256/14 = 1280.
                            Game.hero.velocityX = (aimX - Game.hero.posX - (facingLeft ? 0 : 0) << 8) / 14;
                            Game.hero.velocityY = (aimY - Game.hero.posY - 0 << 8) / 14;
                            Game.hero.setAction(47);
                        }
                    } else
                    {
                        Game.hero.velocityX = 0;
                        Game.hero.velocityY = 0;
                        Game.hero.setAction(104);
                        Game.hero.countdown = 0;
                        Game.hero.cameraMode = 30;
                    }
                break;
        }
    }

    /**
     * cameraMode selects the camera trigger type. In the offset cases attackFrame is used as the offset
     * base. Types 6 and 7 clamp the camera to the trigger box, with a height of at least 208, and
     * type 7 marks the lock as active so that later frames release it.
     */
    private void updateCameraLock() {
        Sprite player = inHero ? Game.partner : Game.hero;
        switch(cameraMode) {
            case 0:
                if(rectsOverlap(player.bounds, bounds))
                    Game.pendingCameraX = posX - attackFrame;
                break;
            case 1:
                if(rectsOverlap(Game.cameraRect, bounds) && bounds[0] < Game.cameraRect[0] && bounds[2] > Game.cameraRect[2])
                {
                    Game.clampLeft = bounds[0];
                    Game.clampRight = bounds[2];
                    Sprite.cameraLocked = true;
                    Sprite.levelWidth = bounds[0];
                    Sprite.levelHeight = bounds[2];
                }
                break;
            case 3:
                if(rectsOverlap(player.bounds, bounds))
                    Game.pendingCameraY = posY - attackFrame;
                break;
            case 4:
                if(rectsOverlap(player.bounds, bounds))
                    Game.pendingCameraX = player.posX - attackFrame;
                break;
            case 5:
                if(rectsOverlap(player.bounds, bounds))
                    Game.pendingCameraY = player.posY - attackFrame;
                break;
            case 6:
            case 7:
                if(inHero != false)
                {
                    if(rectsOverlap(Game.cameraRect, bounds))
                    {
                        cameraMode = 7;
                        Game.clampLeft = bounds[0];
                        Game.clampRight = bounds[2];
                        Game.clampTop = bounds[1];
                        Game.clampBottom = bounds[3];
                        // This is the minimum height the camera window can be locked to.
                        if(Game.clampBottom - Game.clampTop < 208)
                            Game.clampBottom = Game.clampTop + 208;
                        Sprite.cameraLocked = true;
                        Sprite.levelWidth = bounds[0];
                        Sprite.levelHeight = bounds[2];
                        Sprite.coinCount = bounds[1];
                        Sprite.bottomLimit = bounds[3];
                    }
                } else
                if(cameraMode == 7)
                {
                    flags &= -33;
                    flags &= -129;
                    Sprite.cameraLocked = false;
                    Game.clampLeft = 0;
                    Game.clampRight = 0;
                    Game.clampTop = 0;
                    Game.clampBottom = 0;
                    cameraMode = -1;
                }
                break;
        }
    }

    /**
     * A collectible homes in on the hero and snaps to the centre of its box. After the collect
     * animation it sets bit `mode` in Game.collectedUpgrades, so mode has to stay below 32.
     */
    private void updateUpgradePickup() {
        switch(action) {
            case 0:
            default:
                break;

            case 1:
                if(isAnimationDone())
                {
                    // countdown goes down once per animation loop but never below 1.
                    countdown--;
                    if(countdown < 1)
                        countdown = 1;
                    if(rectsOverlap(Game.hero.bounds, bounds))
                    {
                        velocityX = 0;
                        velocityY = 0;
                        posX = (Game.hero.bounds[0] + Game.hero.bounds[2]) / 2;
                        posY = (Game.hero.bounds[1] + Game.hero.bounds[3]) / 2;
                        layer = 200;
                        setAction(3);
                    }
                }
                break;

            case 2:
                if(rectsOverlap(Game.hero.bounds, bounds))
                {
                    velocityX = 0;
                    velocityY = 0;
                    posX = (Game.hero.bounds[0] + Game.hero.bounds[2]) / 2;
                    posY = (Game.hero.bounds[1] + Game.hero.bounds[3]) / 2;
                    layer = 200;
                    setAction(3);
                }
                break;

            case 3:
                if(isAnimationDone())
                {
                    layer = 3;
                    Game.resetInput();
                    Game.levelTier++;
                    Game.collectedUpgrades |= 1 << mode;
                    Game.changeScreen(17);
                    Game.removeObject(this);
                    Game.effectSprite.setAction(0 + Game.upgradeStep);
                }
                break;
        }
    }

    /**
     * For most kinds this refills bounds, focusRect and hitbox from the animation in
     * sprite-local space and then shifts them by posX/posY. It returns the same bounds array, not
     * a copy. Kinds 36 and 37, kind 9, and kinds 35 and 34 outside certain states return bounds as
     * they stand, without refreshing.
     */
    public final int[] computeBounds() {
        if(type == 36 || type == 35 && action != 20 && action != 21 || type == 34 && action != 8 && action != 16 || type == 37 || type == 9)
            return bounds;
        if(type == 3)
        {
            // Kind 3 with mode 1 keeps bounds relative to its position and returns a fresh offset
            // copy, so the stored array stays local. Every other kind 3 returns the stored bounds
            // as they are.
            if(mode == 1 && bounds != null)
            {
                int shifted[];
                (shifted = new int[4])[0] = bounds[0] + posX;
                shifted[1] = bounds[1] + posY;
                shifted[2] = bounds[2] + posX;
                shifted[3] = bounds[3] + posY;
                return shifted;
            } else
            {
                return bounds;
            }
        }
        // The three arrays are made together on first use, so focusRect and hitbox are
        // never null once bounds is set through this path.
        boundsDirty = false;
        if(bounds == null)
        {
            bounds = new int[4];
            focusRect = new int[4];
            hitbox = new int[4];
        }
        if(bank != null)
        {
            if(frameTicks >= 0)
                bank.getAnimRect(bounds, action, frame, 0, flags, 0, 0);
            else
            if(action >= 0)                
                bank.getActionRect(bounds, action, flags);
            else
            if(frame >= 0)
                bank.getFrameRect(bounds, frame, 0, flags, 0, 0);
            if(frameTicks >= 0)
                bank.getAnimRect(focusRect, action, frame, 1, flags, 0, 0);
            else
                bank.getFrameRect(focusRect, action, 1, flags, 0, 0);
            // Kind 12 stretches its body downward: the bottom is doubled and a 10-unit strip
            // starts at the doubled bottom. For example, a local bottom of 15 gives a body bottom
            // of 30 and an attack strip from 30 to 40.
            if(type == 12 && id != -1 && action != 7 && action != 6)
            {
                if(action == 0 || action == 1)
                {
                    focusRect[0] = bounds[0];
                    focusRect[1] = bounds[3] * 2;
                    focusRect[2] = bounds[2];
                    focusRect[3] = focusRect[1] + 10;
                    bounds[3] = bounds[3] * 2;
                } else
                {
                    focusRect[0] = bounds[0];
                    focusRect[1] = bounds[3] * 2 + 0;
                    focusRect[2] = bounds[2];
                    focusRect[3] = focusRect[1] + 10;
                    bounds[3] = bounds[3] * 2;
                }
                hitbox[0] = bounds[0];
                hitbox[1] = bounds[1];
                hitbox[2] = bounds[2];
                hitbox[3] = bounds[3];
            } else
            if(frameTicks >= 0)
            {
                for(int i = 0; i < 4; i++)
                    hitbox[i] = bounds[i];

                // An all-zero frame rectangle gets a fallback box of (-20,-60)-(20,10), so the
                // view test in isOnScreen still has a real area to check.
                if(hitbox[0] == 0 && hitbox[1] == 0 && hitbox[2] == 0 && hitbox[3] == 0)
                {
                    hitbox[0] = -20;
                    hitbox[1] = -60;
                    hitbox[2] = 20;
                    hitbox[3] = 10;
                }
            } else
            {
                for(int i = 0; i < 4; i++)
                    hitbox[i] = bounds[i];

                if(hitbox[0] == 0 && hitbox[1] == 0 && hitbox[2] == 0 && hitbox[3] == 0)
                {
                    hitbox[0] = -20;
                    hitbox[1] = -60;
                    hitbox[2] = 20;
                    hitbox[3] = 10;
                }
            }
        }
        // The offset is applied after the local rectangles are filled in. The animation calls
        // overwrite the arrays each time, so repeated calls do not add posX twice. When
        // bank is null the offset is added to the previous values again.
        bounds[0] += posX;
        bounds[1] += posY;
        bounds[2] += posX;
        bounds[3] += posY;
        focusRect[0] += posX;
        focusRect[1] += posY;
        focusRect[2] += posX;
        focusRect[3] += posY;
        hitbox[0] += posX;
        hitbox[1] += posY;
        hitbox[2] += posX;
        hitbox[3] += posY;
        return bounds;
    }

  static final void debugPrintRect(String label, int[] rect) {
        try
        {
            System.out.println(label + " LEFT: " + rect[0]);
            System.out.println(label + " TOP: " + rect[1]);

            System.out.println(label + " Right: " + rect[2]);
            System.out.println(label + " BOTTOM: " + rect[3]);
        }


        catch (Exception ex) {}
    }

    /**
     * First the sprite is culled by distance in screen-sized steps from the camera centre, at 104
     * and 87 from the camera origin. For example, being 250 across and 100 down gives 2 + 1 = 3,
     * and with viewRange 1 that is culled. Kind 9 skips this cut-off.
     */
    public final boolean isOnScreen() {
        int distX = posX - (Game.cameraX + 104);
        int distY = posY - (Game.cameraY + 87);
        if(distX < 0)
            distX = -distX;
        if(distY < 0)
            distY = -distY;
        // viewDistance is stored as a side effect, so callers can read it after this call.
        viewDistance = distX / 104 + distY / 87;
        if(viewDistance > viewRange && type != 9)
            return false;
        computeBounds();
        if(type == 3)
        {
            if(bounds == null)
                return true;
            if(inHero && (Game.partner.action == 28 || Game.partner.action == 2))
                return false;
            // This is a side effect of a visibility query: a kind 3 sprite in state 0 removes
            // itself while the partner is in states 32 to 37.
            if(inHero && action == 0 && Game.partner.action >= 32 && Game.partner.action <= 37)
            {
                Game.removeObject(this);
                return false;
            } else
            {
                return rectsOverlap(inHero ? Game.partner.bounds : Game.hero.bounds, computeBounds());
            }
        } else
        {
            return rectsOverlap(Game.cameraRect, hitbox);
        }
    }


/**
 * This function runs a chain built from several sprites. Each segment links to the next through
 * carryLeft, and carryRight points back to the head. The stateValue field goes from 0 (idle) to 1
 * (growing), 2, 3 (finished) and 4 (climbable).
 */
final void updateChain() {
    if (this.stateValue == 0) {
      // The chain starts when the shot's point falls inside this sprite's bounds.
      // shot is then cleared so only one sprite takes it.
      if (shot != null && containsPoint(shot.posX, shot.posY, this.bounds)) {
        this.stateValue = 1;
        this.flags |= 0x10;
        shot = null;
      } 
    } else if (this.stateValue == 1) {
        // levelEnding stays true while the chain is growing, and is cleared when it reaches stateValue 3.
        levelEnding = true;
        switch(this.action) {
          case 0:
              if(!this.isAnimationDone() && this.mode != 1) break;

              this.setAction(4);
              this.stateValue = 2;
              this.carryRight = this;

              Sprite firstSegment, segment;
              segment = firstSegment = this;
              
              segment.computeBounds();

              // spawn leaves its new sprite in lastCreated. That is why lastCreated is read
              // right after the call and set to null once the sprite is added.
              spawn(49, 39, 3, 99);
              
              segment = lastCreated;
              segment.flags = this.flags;
              segment.cameraMode = this.cameraMode;
              segment.maxX = this.maxX+1;
              segment.countdown = this.countdown;
              
             
              // countdown is the growth direction: 0 up, 1 right, 2 down, 3 left. Each new segment
              // is placed one segment size away from this one in that direction.
              switch(this.countdown) {
                case 0:  lastCreated.posX = this.posX;
                         lastCreated.posY = this.posY-(this.bounds[3]-this.bounds[1]);
                         break;
                case 2:  lastCreated.posX = this.posX;
                         lastCreated.posY = this.posY+(this.bounds[3]-this.bounds[1])-1;
                         break;
                case 1:  lastCreated.posX = this.posX+(this.bounds[2]-this.bounds[0]);
                         lastCreated.posY = this.posY;
                         break;
                         
                case 3:  lastCreated.posX = this.posX-(this.bounds[2]-this.bounds[0]);
                         lastCreated.posY = this.posY;
             }
             
             lastCreated.facingLeft = this.facingLeft;
             lastCreated.stateValue = 1;
             
             Game.addObject(lastCreated);

             int[] firstBounds = lastCreated.computeBounds();
             
             firstSegment = lastCreated;
             
             lastCreated.carryRight = this;
             carryLeft = lastCreated;
             lastCreated = null;
              
             spawn(49, 39, 5, 99);

             segment = lastCreated;
             segment.flags = this.flags;
             segment.cameraMode = this.cameraMode;
             segment.maxX = this.maxX+2;
             segment.countdown = this.countdown;
             
             switch(this.countdown) {
               case 0:  lastCreated.posX = this.posX;
                        // The second segment is placed past both this one and the first child, so
                        // its offset adds the two sizes together.
                        lastCreated.posY = this.posY-(this.bounds[3]-this.bounds[1])-(firstBounds[3]-firstBounds[1]);
                        break;
               case 2:  lastCreated.posX = this.posX;
                        lastCreated.posY = this.posY+(this.bounds[3]-this.bounds[1])+(firstBounds[3]-firstBounds[1])-1;
                        break;
               case 1:  lastCreated.posX = this.posX+(this.bounds[2]-this.bounds[0])+(firstBounds[2]-firstBounds[0]);
                        lastCreated.posY = this.posY;
                        break;
               case 3:  lastCreated.posX = this.posX-(this.bounds[2]-this.bounds[0])-(firstBounds[2]-firstBounds[0]);
                        lastCreated.posY = this.posY;
             }
         
             lastCreated.facingLeft = this.facingLeft;
             lastCreated.stateValue = 2;
    
             Game.addObject(lastCreated);
             
             lastCreated.carryRight = this;
             lastCreated.carryLeft = null;
             firstSegment.carryLeft = lastCreated;
             lastCreated = null;
             break;
        case 1:
        case 2:
        case 3:
          // When carryRight's mode is 1, growth goes on even if the frame has not ended.
          if (!this.isAnimationDone() && this.carryRight.mode != 1) break;
          // Grow one segment at a time until the chain reaches its length or isOnScreen stops it
          Sprite link = this;
          while (true) {
            link.stateValue = 2;
            // maxX holds the segment index and cameraMode holds the target length. Reaching
            // the target marks the head as done (stateValue 3).
            if (link.maxX >= link.cameraMode) {
              this.carryRight.stateValue = 3;
              lastCreated = null;
              break;
            }
            link.computeBounds();
            // The frame value cycles 3, 2, 1 with the segment index, so the art alternates along
            // the chain.
            spawn(49, 39, 3 - link.maxX % 3, 99);
            lastCreated.flags = link.flags;
            lastCreated.cameraMode = link.cameraMode;
            lastCreated.maxX = link.maxX + 1;
            lastCreated.countdown = link.countdown;
            lastCreated.computeBounds();
            switch (this.countdown) {
              case 0:  lastCreated.posX = link.posX;
                       lastCreated.posY = link.posY - (link.bounds[3] - link.bounds[1]);
                       // The end segment (carryLeft) is pushed outwards by one segment size, so it
                       // stays at the tip.
                       link.carryLeft.posY -= lastCreated.bounds[3] - lastCreated.bounds[1];
                       break;
              case 1:  lastCreated.posX = link.posX + (link.bounds[2] - link.bounds[0]);
                       lastCreated.posY = link.posY;
                       link.carryLeft.posX += lastCreated.bounds[2] - lastCreated.bounds[0];
                       break;
              case 2:  lastCreated.posX = link.posX;
                       lastCreated.posY = link.posY + (link.bounds[3] - link.bounds[1]);
                       link.carryLeft.posY += lastCreated.bounds[3] - lastCreated.bounds[1];
                       break;
              case 3:  lastCreated.posX = link.posX - (link.bounds[2] - link.bounds[0]);
                       lastCreated.posY = link.posY;
                       link.carryLeft.posX -= lastCreated.bounds[2] - lastCreated.bounds[0];
                       break;
              default:
                       break;
            }
            lastCreated.facingLeft = link.facingLeft;
            lastCreated.stateValue = 1;
            Game.addObject(lastCreated);
            lastCreated.carryRight = link.carryRight;
            lastCreated.carryLeft = link.carryLeft;
            link.carryLeft = lastCreated;
            // Stops for this update when isOnScreen holds, unless carryRight's mode is 1.
            if (link.isOnScreen() && link.carryRight.mode != 1) {
              lastCreated = null;
              break;
            }
            link = lastCreated;
            lastCreated = null;
          }
          break;
        case 11:
          this.setAction(0);
          break;
        default:
          break;
        } 
    } else if (this.stateValue == 3) {
        for (Sprite s = this; s != null; s = s.carryLeft) {
          // Clearing 0x10 stops the segments from being treated as moving.
          s.flags &= 0xFFFFFFEF;
          s.stateValue = 4;
          s.setAction(s.action + 5);
          // Once a state reaches 12 or more, the tiles under the segment become solid (tile 34).
          // The last segment loses one tile on one side.
          if (s.action >= 12) {
              s.computeBounds();
              // Dividing by 16 turns pixel coordinates into tile columns and rows.
              int x1 = s.bounds[0] / 16;
              int x2 = s.bounds[2] / 16;
              int y = s.bounds[3] / 16;
              if (s.carryLeft == null) {
                if (this.countdown == 1) {
                  x2--;
                } else {
                  x1++;
                } 
              }
              for (int x = x1; x <= x2; x++) {
                Game.setTileCellRaw(x, y, 34);
              }
          } 
        } 
        levelEnding = false;
    } else if (this.stateValue == 4) {
        switch(this.action) {
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
            // Once the player is attached to this chain, they are let go as soon as no segment
            // overlaps them.
            if (Game.hero.linked == this.carryRight) {
              boolean found = false;
                for (Sprite s = this.carryRight; s != null; s = s.carryLeft) {
                  s.computeBounds();
                  if (rectsOverlap(s.bounds, Game.hero.bounds)) {
                    found = true;
                    break;
                  } 
                } 
                if (!found) {
                  Game.hero.setCarrier(null);
                } 
                break;
            } 

            // A grab needs key 16388 to be held or a hazard state, plus overlap with the chain and
            // no existing hold on it.
            if ((Game.anyInputHeldPressed(16388) || isHazardKind(Game.hero.action)) && rectsOverlap(this.bounds, Game.hero.bounds) && Game.hero.linked != this.carryRight) {
              // For an upward chain, touching the tip segment only centres the player on the
              // chain; no grab takes place.
              if (this.countdown == 0) {
                Sprite last = this;
                while (last.carryLeft != null) {
                  last = last.carryLeft;
                }
                last.computeBounds();
                if (rectsOverlap(last.bounds, Game.hero.bounds)) {
                  Game.hero.accelX = 0;
                  Game.hero.velocityX = 0;
                  int cx;
                  if ((cx = (this.carryRight.bounds[0] + this.carryRight.bounds[2]) / 2) >= Game.hero.posX) {
                    Game.hero.facingLeft = false;
                    // The player is placed 8 pixels to the side of the chain's centre, facing it.
                    Game.hero.posX = cx - 8;
                  } else if (cx < Game.hero.posX) {
                    Game.hero.facingLeft = true;
                    Game.hero.posX = cx + 8;
                  } 
                  break;
                } 
              } 
              // Try the grab pose first and keep it only if it still touches the chain
              int savedState = Game.hero.action;
              int savedFrame = Game.hero.frame;
              Game.hero.action = 93;
              Game.hero.frame = 0;
              Game.hero.computeBounds();
              if (!rectsOverlap(this.bounds, Game.hero.bounds)) {
                Game.hero.action = savedState;
                Game.hero.frame = savedFrame;
                Game.hero.computeBounds();
                break;
              }
              Game.hero.setAction(93);
              Game.hero.setCarrier(this.carryRight);
              int cx;
              if ((cx = (this.carryRight.bounds[0] + this.carryRight.bounds[2]) / 2) >= Game.hero.posX) {
                Game.hero.facingLeft = false;
                Game.hero.posX = cx - 8;
              } else if (cx < Game.hero.posX) {
                Game.hero.facingLeft = true;
                Game.hero.posX = cx + 8;
              } 
              Game.hero.velocityX = 0;
              Game.hero.accelX = 0;
              Game.hero.velocityY = 0;
              Game.hero.accelY = 0;
            } 
            break;
        default:
            break;
        } 
    } 
    // For horizontal directions (1 and 3), the states are shifted by 12 into the side-facing set,
    // and only once.
    if (this.countdown % 2 == 1 && this.action < 12) {
        this.action += 12;
    }
  }
  
  
  private void followLeader() {
    // The leader is looked up lazily by its id. A linkedId of -1 means there is none.
    if (this.linked == null && this.linkedId != -1) {
        this.linked = Game.findObjectById(this.linkedId);
    }
    if (this.linked == null) {
        return;
    }
    switch (this.stateValue) {
        case 0:
          this.health = this.linked.health;
          this.maxX = this.linked.action;
          this.linked.flags |= 0x80;
          return;
        case 1:
          switch (this.action) {

            case 1:
              pushOutPlayer(inHero);

              this.flags &= 0xFFFFFF7F;
              if (isAnimationDone()) {
                this.setAction(2);
              }
              return;
            case 2:
              // The leader is moved here once per count while cameraMode is above zero, or at once
              // when it has raised flag 0x80.
              if ((this.cameraMode > 0 && this.linked.isCleared()) || (this.linked.flags & 0x80) != 0) {
                this.linked.flags &= 0xFFFFFF7F;
                this.linked.posX = this.posX;
                this.linked.posY = this.posY;
                this.linked.health = this.health;
                this.linked.setAction(this.maxX);
                this.linked.resetState();
                this.cameraMode--;
              } 
              if (this.cameraMode <= 0 && this.linked.isCleared()) {
                this.setAction(3);
              }
              return;
            case 3:
              if (isAnimationDone()) {
                Game.removeObject(this);
              }
              return;
            }  return;
        }
  }

  final void updateRiser() {
    if (this.action == 5) {
      rise();
      return;
    }
  }

  final void rise() {
    if (this.mode == 0) {
      return;
    }
    // Nothing happens while the game is frozen, including the damage check and the player state
    // change.
    if (Game.swapFrames > 0) {
      return;
    }
    if (this.stateValue == 0) {
      this.stateValue = 1;
      this.flags |= 0x10;
    } else if (this.stateValue == 1) {
      // Rises faster while far below the player
      int step = 2;
      // A gap of more than 133 pixels below the player doubles the speed.
      if (this.posY - Game.hero.posY > 133) {
        step = 4;
      }
      if (Game.swapFrames <= 0) {
        this.posY -= step;
      }
    }
    computeBounds();
    if (this.countdown <= 0) {
      if (rectsOverlap(this.bounds, Game.hero.bounds)) {
        Game.hero.handleInteraction(42, 4, 0, this);
        // After a hit, a 6-frame cooldown runs before it can hit again.
        this.countdown = 6;
      }
    } else {
      this.countdown--;
    }
    // Once the player's bottom edge is below this sprite's top, the player is put into state 38.
    if (Game.hero.bounds[3] > this.posY) {
      Game.hero.setAction(38);
    }
  }
  
  final boolean isBestCandidate() {
    boolean result = false;
    if (!inHero || powerActive || heldItem != null) {
        result = false;
    } else if (!isGroundState(Game.partner.action)) {
        result = false;
    } else {
        Sprite best = null;
        for (int p = 0; p < Game.activeCount; p++) {
          // The last overlapping kind-30 sprite in the actor list wins. This means only one crate
          // counts as the best candidate.
          if (Game.activeObjects[p] != null && Game.activeObjects[p].type == 30 && (Game.activeObjects[p].action == 0 || Game.activeObjects[p].action == 2) && Game.activeObjects[p].stateValue == 0)
            if (rectsOverlap(Game.activeObjects[p].bounds, Game.partner.bounds))
                best = Game.activeObjects[p];  
        } 
        result = (best == this);
    } 
    return result;
  }
  static final boolean updateCamera() {
        for (int s = 0; s < Game.activeCount; s++) {
          if (Game.activeObjects[s] != null && Game.activeObjects[s].type == 29 && Game.activeObjects[s].action == 5 && Game.activeObjects[s].stateValue == 1) {
            carrier = Game.activeObjects[s];
            return true;
          } 
        } 
        carrier = null;
        return false;
  }

  final void updateCrate() {
    switch (this.action) {
      case 0:
      case 3:
        if (this.stateValue == 0) {
          if (isBestCandidate()) {
            this.setAction(2);
            return;
          }
          break;
        }
        if (this.stateValue == 1) {
          // Move up to the partner's head over the remaining ticks
          if (this.countdown > 0) {
            int targetX = Game.partner.posX;
            int targetY = Game.partner.posY - 50;
            // Integer division by the remaining frames closes the gap evenly. With a gap of 40
            // over 4 frames, the moves are 10 each, and the last frame moves the rest.
            this.posX += (targetX - this.posX) / this.countdown;
            this.posY += (targetY - this.posY) / this.countdown;
            this.countdown--;
            return;
          }
          this.stateValue = 2;
          return;
        }
        if (this.stateValue == 2) {
          this.posX = Game.partner.posX;
          this.posY = Game.partner.posY - 50;
          return;
        }
        if (this.stateValue == 3) {
          // attackFrame and attackTime hold the target x and y here; chooseTarget fills them in.
          if (this.posX == this.attackFrame && this.posY == this.attackTime) {
            if (this.carriedActor == null) {
              this.stateValue = 0;
            } else {
              this.stateValue = 5;
              this.carriedActor.stateValue = 5;
              computeBounds();
              int x1 = this.bounds[0] / 16;
              int x2 = this.bounds[2] / 16;
              int y = this.bounds[3] / 16;
              for (int x = x1; x <= x2; x++) {
                // Tiles below 12 count as passable. They are filled with tile 20 so the placed
                // crate stands on solid ground.
                if (Game.getTileId(x, y) < 12) {
                  Game.setTileCellRaw(x, y, 20);
                }
              }
            }
            this.setAction(0);
            this.flags &= ~0x10;
            return;
          }
          if (this.countdown > 0) {
            this.posX += (this.attackFrame - this.posX) / this.countdown;
            this.posY += (this.attackTime - this.posY) / this.countdown;
            this.countdown--;
            return;
          }
          this.posX = this.attackFrame;
          this.posY = this.attackTime;
          return;
        }
        if (this.stateValue == 4) {
          if (this.countdown > 0) {
            int targetX = Game.partner.posX;
            this.posX += (targetX - this.posX) / this.countdown;
            this.countdown--;
            return;
          }
          this.stateValue = 2;
          return;
        }
        break;
      case 1:
        if (this.stateValue != 5) {
          for (int i = 0; i < Game.activeCount; i++) {
            if (Game.activeObjects[i] != null && Game.activeObjects[i].type == 30 && Game.activeObjects[i].action == 0 && Game.activeObjects[i].stateValue == 0) {
              Game.activeObjects[i].computeBounds();
              if (rectsOverlap(this.bounds, Game.activeObjects[i].bounds)) {
                this.stateValue = 5;
                Game.activeObjects[i].stateValue = 5;
                int x1 = Game.activeObjects[i].bounds[0] / 16;
                int x2 = Game.activeObjects[i].bounds[2] / 16;
                int y = Game.activeObjects[i].bounds[3] / 16;
                for (int x = x1; x <= x2; x++) {
                  if (Game.getTileId(x, y) < 12) {
                    Game.setTileCellRaw(x, y, 20);
                  }
                }
                break;
              }
            }
          }
        }
        break;
      case 2:
        if (isBestCandidate()) {
          if (Game.isKeyPressed(327712)) {
            this.stateValue = 1;
            this.flags |= 0x10;
            this.setAction(3);
            if (Game.partner.posX < this.posX) {
              Game.partner.facingLeft = false;
            } else {
              Game.partner.facingLeft = true;
            }
            this.countdown = Game.partner.bank.getDuration(42);
            lockInput(1);
            Game.partner.setAction(42);
            heldItem = this;
            return;
          }
          break;
        }
        this.setAction(0);
        break;
      default:
        break;
    }
  }

  final void chooseTarget() {
    this.stateValue = 3;
    computeBounds();
    this.carriedActor = findNearbyUnit();
    if (this.carriedActor != null) {
        this.attackFrame = this.carriedActor.posX;
        this.attackTime = this.carriedActor.posY;
    } else {
        this.attackFrame = this.posX;
        int left = this.bounds[0];
        int right = this.bounds[2];
        int scanY = this.bounds[3];
        boolean found = false;
        // Scan downwards for solid ground, at most 160 pixels below
        while (!found) {
          // The scan steps 16 pixels across the width, and it is clamped so the right edge is
          // always tested.
          for (int cx = left; cx < right + 16; cx += 16) {
            if (cx > right) {
                cx = right;
            }
            if (Game.getTileId(cx / 16, scanY / 16) >= 12) {
                found = true;
                break;
            } 
          } 
          if (!found) {
            scanY += 16;
            // If no ground is found within 160 pixels, the search stops and lands at that depth.
            if (scanY - this.bounds[3] > 160)
                found = true; 
          } 
        } 
        // The result is rounded down to a tile boundary.
        this.attackTime = scanY - scanY % 16;
    } 
    // This gives the number of frames to fall at about 4 pixels per frame.
    this.countdown = (this.attackTime - this.bounds[3]) / 4;
  }
  final Sprite findNearbyUnit() {
    int[] bb = new int[4];
    bb[0] = this.posX - 64;
    bb[2] = this.posX + 64;
    // The search box reaches 64 pixels to each side and 80 pixels below the position.
    bb[1] = this.posY + 0;
    bb[3] = this.posY + 80;
    for (int i = 0; i < Game.activeCount; i++) {
        if (Game.activeObjects[i] != null && Game.activeObjects[i].type == 30 && Game.activeObjects[i].action == 1 && Game.activeObjects[i].stateValue != 5 && rectsOverlap(bb, Game.activeObjects[i].bounds))
            return Game.activeObjects[i]; 
    }  return null;
  }

  private void updateSwitch() {
    switch (this.stateValue) {
      case 0:
        if (this.action != 0) {
          this.setAction(0);
          return;
        }
        break;
      case 1:
        if (this.action != 1) {
          this.setAction(1);
        }
        break;
      default:
        break;
    }
  }

  final void updatePlatform() {
    Sprite rider = Game.hero;
    if (inHero) {
      rider = Game.partner;
    }
    // A boss touching the platform in state 3 or 4 breaks it at once and drops the rider.
    if (Game.secondaryFocus != null && rectsOverlap(Game.secondaryFocus.bounds, this.bounds) && (this.action == 3 || this.action == 4)) {
      this.setAction(5);
      resolveContact();
      if (this.hasRider) {
        rider.startRecoil(0);
        rider.platform = null;
      }
      return;
    }
    switch (this.action) {
      case 0:
      case 1:
      case 2:
      case 8:
      case 9:
      case 10:
        if (this.hasRider) {
          // Sinks under the rider's weight, carrying the rider along
          if (this.posY == this.hp && this.countdown > 0) {
            this.countdown--;
          } else {
            this.posY++;
            rider.posY++;
          }
        } else if (this.posY >= this.hp) {
          int step = 1;
          // The platform rises one pixel per frame back to hp, and the step becomes 0 when it
          // is there. Arriving resets the wait to attackFrame.
          if (1 > this.posY - this.hp) {
            step = this.posY - this.hp;
          }
          this.posY -= step;
          if (step == 0) {
            this.countdown = this.attackFrame;
          }
        }
        // States 8 to 10 are the rest-height versions of states 0 to 2.
        if (this.posY == this.hp && this.action <= 2) {
          this.setAction(this.action + 8);
        } else if (this.posY != this.hp && this.action >= 8) {
          this.setAction(this.action - 8);
        }
        resolveContact();
        return;
      case 3:
        resolveContact();
        if (this.hasRider) {
          this.setAction(4);
          return;
        }
        break;
      case 4:
        resolveContact();
        this.countdown--;
        if (this.countdown <= 0) {
          this.setAction(5);
          if (this.hasRider) {
            rider.startRecoil(0);
            rider.platform = null;
            return;
          }
        }
        break;
      case 5:
        if (isAnimationDone()) {
          Game.removeObject(this);
          return;
        }
        break;
      case 6:
      case 7:
        {
          if (Game.hero.linked == this && !rectsOverlap(this.bounds, Game.hero.bounds)) {
            Game.hero.setCarrier(null);
            return;
          }
          if (!Game.anyInputHeldPressed(16388) && !isHazardKind(Game.hero.action) || !rectsOverlap(this.bounds, Game.hero.bounds) || Game.hero.linked == this) {
            break;
          }
          int savedState = Game.hero.action;
          int savedFrame = Game.hero.frame;
          Game.hero.action = 93;
          Game.hero.frame = 0;
          Game.hero.computeBounds();
          if (!rectsOverlap(this.bounds, Game.hero.bounds)) {
            Game.hero.action = savedState;
            Game.hero.frame = savedFrame;
            Game.hero.computeBounds();
            return;
          }
          Game.hero.setAction(93);
          Game.hero.setCarrier(this);
          int cx;
          if ((cx = (this.bounds[0] + this.bounds[2]) / 2) >= Game.hero.posX) {
            Game.hero.facingLeft = false;
            // The player hangs 5 pixels from the centre here, and 8 pixels on the chain.
            Game.hero.posX = cx - 5;
          } else {
            Game.hero.facingLeft = true;
            Game.hero.posX = cx + 5;
          }
          Game.hero.velocityX = 0;
          Game.hero.accelX = 0;
          Game.hero.velocityY = 0;
          Game.hero.accelY = 0;
          break;
        }
      default:
        break;
    }
  }
  
  private void updateDropTrap() {
    switch (this.action) {

    case 0:
      if (Game.secondaryFocus != null && Game.secondaryFocus.mode == 1 && Game.secondaryFocus.posY > this.posY && Game.secondaryFocus.posX - 10 < this.bounds[2] && Game.secondaryFocus.posX + 10 > this.bounds[0])
          soundOn = true; 
      if (shot != null && containsPoint(shot.posX, shot.posY, this.bounds)) {
          this.flags |= 0x10;
          shot = null;
          this.setAction(1);
          alertSet = true;
      } 
      return;
    case 1:
        if (isAnimationDone()) {
          this.setAction(2);
          this.spawn(52, 41, 3, this.layer);
          lastCreated.posY += 43;
          lastCreated.velocityY = 1024;
          lastCreated.flags |= 0x10;
          Game.addObject(lastCreated);
          lastCreated = null;
        } 
        return;
    case 2:
        if (isAnimationDone()) {
          this.setAction(0);
        }
        return;
    case 3:
        this.accelY = 1024;
        updateGroundLevel();
        boolean done = true;
        if (this.onGround)
          if (rectsOverlap(Game.secondaryFocus.bounds, this.bounds)) {
            done = false;
            this.velocityY = 0;
            this.setAction(4);
          } 
        if (this.onGround && done) {
          alertSet = false;
          return;
        } 
        return;
    case 4:
      if (isAnimationDone()) {
        // The damage is a third of the difficulty's table value plus one, so it is never zero.
        Game.secondaryFocus.health -= kind50Health[Game.difficulty] / 3 + 1;
        if (Game.secondaryFocus.health <= 0) {
          Game.secondaryFocus.setAction(10);
        } else {
          Game.secondaryFocus.setAction(11);
        } 
        Game.hero.setAction(60);
        Game.removeObject(this);
      } 
    } 
  }
  
  public static final void resetCommandBuffer() {
    // Each entry takes 8 shorts: type, status, x, y
    commandBuffer = new short[480];

    commandCount = 0;

    commandArgs = new byte[60];
}

public static final boolean handleLevelRecord(short[] entry, boolean restore) {
    short type = entry[0];
    short x = entry[2];
    short y = entry[3];
    // Each command entry takes 8 shorts; only slots 0 to 3 (type, status, x, y) are written. No
    // bounds check is made here, so more than 60 entries (480 / 8) overruns the buffer.
    int base = 8 * commandCount;
    switch (type) {
        case 33:
          commandBuffer[base + 0] = type;
          // On restore, the status saved at the last checkpoint for this slot index is reused, so
          // collected items stay collected. This relies on entries being added in the same order
          // as when they were saved.
          commandBuffer[base + 1] = restore ? (short) commandArgs[commandCount] : (short) 0;
          commandBuffer[base + 2] = x;
          commandBuffer[base + 3] = y;
          commandCount++;
          return true;
        case 14:
          commandBuffer[base + 0] = type;
          commandBuffer[base + 1] = restore ? (short) commandArgs[commandCount] : (short) 0;
          commandBuffer[base + 2] = x;
          commandBuffer[base + 3] = y;
          commandCount++;
          // Only type 14 entries count towards bonusCount.
          bonusCount++;
          return true;
    } 
    // Any other type is not stored and does not advance commandCount.
    return false;
}
public static final void processCommands() {
    for (int p = 0; p < commandCount; p++) {
        int base = 8 * p;
        short status;
        // A negative status marks an entry as finished; it is skipped both here and in
        // drawCommands.
        if ((status = commandBuffer[base + 1]) < 0)
          continue; 
        short type = commandBuffer[base + 0];
        short x = commandBuffer[base + 2];
        short y = commandBuffer[base + 3];
        switch (type) {
            case 14:
              // An entry already flying to the counter (status 1) keeps moving even after it
              // leaves the view.
              if (!isInView(x, y) && status != 1)
                break;
              switch (status) {
                case 0: {
                  int[] box = new int[4];
                  box[0] = x - 7;
                  box[1] = y + 0;
                  box[2] = x + 24;
                  box[3] = y + 24;
                  // Touching the pickup box switches it to status 1, the flying phase, and it
                  // starts moving next frame.
                  if (inHero && rectsOverlap(Game.partner.bounds, box) || !inHero && rectsOverlap(Game.hero.bounds, box))
                    commandBuffer[base + 1] = 1;
                  continue;
                }
                case 1: {
                  // Fly towards the counter at the top of the screen
                  int dx = 208 - (x - Game.cameraX);
                  int dy = 34 - (y - Game.cameraY);
                  int dist;
                  // The distance is a Manhattan distance. The item moves 13 pixels per frame, so
                  // arriving within 13 counts as collected and prevents overshooting.
                  if ((dist = Math.abs(dx) + Math.abs(dy)) < 13) {
                    Game.itemCountChanged = true;
                    Game.hudDirty = true;
                    Game.incrementStat(3);
                    commandBuffer[base + 1] = -1;
                    continue;
                  }
                  // The 13-pixel step is split by the ratio of each axis, using integer division.
                  // For example, dx=26 and dy=13 give dist=39, so x moves by 8 and y moves by 4.
                  commandBuffer[base + 2] += dx * 13 / dist;
                  commandBuffer[base + 3] += dy * 13 / dist;
                  continue;
                }
                default:
                  continue;
              }
            case 33:
              if (!isInView(x, y))
                continue; 
              int[] checkpointBox = new int[4];
              checkpointBox[0] = x - 5;
              checkpointBox[1] = y - 5;
              checkpointBox[2] = x + 5;
              checkpointBox[3] = y + 5;
              if (!rectsOverlap(Game.hero.bounds, checkpointBox))
                continue; 
              // Standing on the same checkpoint again does not save again. Only a new position
              // saves.
              if (Game.lastSaveX != x || Game.lastSaveY != y) {
                // Record the checkpoint and the current world state
                Game.lastSaveX = x;
                Game.lastSaveY = y;
                Game.writeShortSave(bonusValues, 0, (short)1);
                Game.writeShortSave(bonusValues, 2, x);
                Game.writeShortSave(bonusValues, 4, y);
                Game.writeShortSave(bonusValues, 6, (short)(Game.hero.facingLeft ? 1 : 0));
                Game.writeShortSave(bonusValues, 8, (short)Game.stats[0]);
                Game.writeShortSave(bonusValues, 10, (short)Game.stats[3]);
                // The value at stats[2] is stored in thousands so it fits in a short.
                Game.writeShortSave(bonusValues, 12, (short)(Game.stats[2] / 1000));
                Game.writeByteSave(bonusValues, 14, (byte) Game.levelTier);
                Game.writeByteSave(bonusValues, 15, (byte) Game.collectedUpgrades);
                // This entry's status is set to -1 before the statuses are copied below, so the
                // saved copy also marks the checkpoint as used.
                commandBuffer[base + 1] = -1;
                for (int i = 0; i < Game.activeCount; i++) {
                  if (Game.activeObjects[i] != null && Game.activeObjects[i].snapshotIndex != -98)
                    Game.saveObjectState(Game.activeObjects[i], Game.activeObjects[i].snapshotIndex); 
                } 
                // The statuses of all 60 slots are copied into commandArgs, which handleLevelRecord reads
                // back on restore. The cast to byte keeps the -1, 0 and 1 values.
                for (int i = 0; i < 60; i++)
                  commandArgs[i] = (byte)commandBuffer[8 * i + 1]; 
                for (int i = 0; i < Game.maxActive; i++) {
                  if (Game.snapshotValid[i] == -99)
                    Game.objectSnapshot[i * 14] = -99; 
                } 
              } 
        }
    } 
}

public static final boolean isInView(int x, int y) {
    if (x < Game.cameraX)
      return false; 
    // The view is taken as 208 pixels square from the camera origin. Both edges are inclusive.
    if (x > Game.cameraX + 208)
      return false; 
    if (y < Game.cameraY)
      return false; 
    if (y > Game.cameraY + 208)
      return false; 
    return true;
}

public static final void drawCommands() {
    Game.cameraX -= 0;
    // Draw positions are shifted 34 pixels down, apparently to clear the counter strip at the top.
    // The matching += below restores the camera, so both lines must stay paired.
    Game.cameraY -= 34;
    for (int p = 0; p < commandCount; p++) {
        int base = 8 * p;
        short status;
        if ((status = commandBuffer[base + 1]) < 0)
          continue; 
        short type = commandBuffer[base + 0];
        short x = commandBuffer[base + 2];
        short y = commandBuffer[base + 3];
        switch (type) {
            case 14:
              if (isInView(x, y))
                Game.spriteBanks[12].draw(canvas, 0, true, x - Game.cameraX, y - Game.cameraY, 0, 0, 0); 
        }
    } 
    Game.cameraX += 0;
    Game.cameraY += 34;
}

}
