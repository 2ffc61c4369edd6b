import javax.microedition.lcdui.Graphics;

public final class Sprite {
  public int typeIndex;
  public int subType;
  public int flags;
  /**
   * -1 means no state, and for nextActionId no queued change.
   */
  public int group = -1;
  public int nextActionId = -1;
  public int state = -1;
  public int phase;
  public int frameTicks;
  public int tickCount;
  public int[] bounds;  // {left, top, right, bottom}
  public int[] attackBounds;
  public int[] cornerTiles;
  public boolean dirty2;
  public boolean frameEnded;
  public Animation animation;
  public Sprite child;
  public Sprite partner;
  public int velX;
  public int velY;
  public int accX;
  public int speedScale;
  public int posX;
  public int posY;
  public int fallFrames;
  public boolean facingLeft;  // facing direction: false=right, true=left
  public int dirTimer;
  public int kind;
  public int timer;
  public int active;
  public int health;
  public int bounceCount;
  public int countdown;
  public boolean chasing;
  public int attackStep;
  public int attackFrame;
  public int attackTime;
  public int hp;
  public int minX;
  public int maxX;
  public int groundY;
  private int linkedId;
  private int lastId;
  private int[] cachedBounds;
  public static boolean updatesPaused;
  public static boolean drawDisabled;
  public static int globalCounter;
  private static int[] tempRect = new int[4];
  public Sprite carrier;
  public static Sprite focusSprite;
  public static Sprite targetSprite;
  public static int comboStep;
  static final int[] codes = {52, 53, 54, 55, 102, 65568, 65568, 65568, 65568};
  private int anchorX;
  private int anchorY;
  private int headTile;
  private int belowHeadTile;
  private int aboveFeetTile;
  private int feetTile;
  private int belowFeetTile;
  private int wallTile;
  private int ceilingTile;
  private int leftFeetTile;
  private int rightFeetTile;
  private int leftMidTile;
  private int rightMidTile;
  private int topLeftTile;
  private int topRightTile;
  private int bottomLeftTile;
  private int bottomRightTile;
  private int previousFeetTile;
  private int lastTile;
  private int nextTile;
  public boolean onGround;
  private boolean stepUp;
  private boolean ceilingHit;
  private boolean hasSlope;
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
  public static final int[] ticksTable;
  public static byte lastDir;
  public static Graphics canvas;
  private int cooldown = 0;
  public static int frame;
  public static boolean bossDefeated;
  private static int lastHeight;
  private static int savedY;
  private static int jumpBase;
  private static int fallBase;
  private static boolean blockSpawned;
  private static boolean canAttack;
  private static boolean holdingRight;
  private static boolean holdingDown;
  private static boolean canWallJump;
  private static boolean canDash;
  private static boolean aimed;
  private static int hitDelay;
  private static boolean wasGrounded;
  private static boolean wasOnWall;
  private static boolean attacking;
  private static boolean blockedUp;
  public static int aimX;
  public static int aimY;
  public static boolean cameraLocked;
  public static int levelWidth;
  public static int levelHeight;
  public static int coinCount;
  public static int bottomLimit;
  public static int airTimer;
  public static boolean levelCleared;
  private static int lastTick;
  static boolean autoPlay;
  static boolean godMode;
  public static int globalTimer;  // bitmask of keys captured by captureInputs
  static byte colorIdx;
  static int lastFrameState;
  public static boolean companionControlled;
  static boolean blocked;
  static int cooldownA;
  static int cooldownB;
  static int cooldownC;
  static int cooldownD;
  static int cooldownE;
  static Sprite heldObject;
  private int limitLeft = 1365;
  private int limitTop = 1365;
  private int limitRight = 1365;
  private int limitBottom = 1365;
  private int bounceTimer = 0;
  static boolean grounded;
  static int[] actorPool;
  static Sprite pendingActor;
  static int bonusScore;
  static int comboCount;
  static int launchSpeed;
  static int continues;
  static final int[] gravityTable;
  static boolean alerted;
  public static int charge;
  boolean hasTarget;
  boolean active2;
  boolean canJump;
  int collectedMask;
  int ammo;
  int animSpeed;
  int ammoMax;
  public static final int[] frameDelays;
  public static final int[] frameCounts;
  public static final int[] attackFrames;
  public static final int[] hurtFrames;
  public static final int[] damageTable;
  public static final int[] delays;
  private int holdTimer = 0;
  private boolean holding = false;
  private boolean climbing = false;
  private boolean sliding = false;
  private boolean pushing = false;
  private int holdX = 0;
  // projectile position (holdY, pushX), target (pushY, slideTimer) and speed (climbTimer,
  // pushTimer) are fixed point values (<< 8)
  private int holdY = 0;
  private int pushX = 0;
  private int pushY = 0;
  private int slideTimer = 0;
  private int climbTimer = 0;
  private int pushTimer = 0;
  public static int maxHealth;
  static final int[] pathX;
  static final int[] pathY;
  static int[] scoreDigits;
  static int boostX;
  static int boostY;
  static Sprite[] linkedSprites;
  public static boolean soundOn;
  private static int spawnTimer;
  private static int spawnCount;
  public static int spawnDelay;
  public static int bonus;
  boolean removed = false;
  public static byte[] keyBuffer;
  public static int keyCount;
  public static boolean recording;
  public static int playbackIndex;
  public int depthSort = 10;
  public int layer = 1;
  static boolean debugDraw;
  Sprite carryLeft = null;
  Sprite carryRight = null;
  static Sprite lastCarrier;
  Sprite carriedActor = null;
  static boolean carryLocked;
  public static short[] commandBuffer;
  public static int commandCount;
  public static byte[] commandArgs;
  public int snapshotIndex;

  static {
    int[] directionKeys = {65568, 16388, 33024, 4112, 8256};
    ticksTable = new int[] {
      0, 2, 1, 3, -1, -1, 6, 7,
      8, 9, -1, -1, 11, -1, 12, 13,
      15, -1, 16, 17, -1, -1, 18, 19,
      -1, 22, 23, 24, 26, 27, 28, 29,
      -1, 31, 31, 32, -1, -1, 33, 34,
      -1, 35, 25, -1, 36, -1, 37, -1,
      38, 39, 40, -1, 41,
    };
    lastDir = 0;
    levelCleared = false;
    autoPlay = false;
    godMode = false;
    colorIdx = 0;
    blocked = false;
    cooldownA = 0;
    cooldownB = 0;
    cooldownC = 0;
    cooldownD = 0;
    cooldownE = 0;
    heldObject = null;
    grounded = true;
    actorPool = null;
    pendingActor = null;
    bonusScore = 0;
    comboCount = 0;
    launchSpeed = 0;
    continues = 0;
    gravityTable = new int[] {14, -27, 14, -33, 14, -35, 14, -39, 14, -41};
    alerted = false;
    frameDelays = new int[] {700, 700, 700};
    frameCounts = new int[] {1000, 1000, 1000};
    attackFrames = new int[] {1400, 1400, 1400};
    hurtFrames = new int[] {120, 120, 120};
    damageTable = new int[] {1000, 1000, 1000};
    delays = new int[] {60, 60, 60};
    maxHealth = 1;
    pathX = new int[0];
    pathY = new int[0];
    int[][] paths = {pathX, pathY};
    scoreDigits = new int[5];
    spawnDelay = 20;
    keyBuffer = new byte[32];
    debugDraw = false;
    lastCarrier = null;
    carryLocked = false;
  }

  /**
   * The array and child references are dropped; other fields are kept.
   */
  final void release() {
    bounds = null;
    attackBounds = null;
    cornerTiles = null;
    child = null;
    cachedBounds = null;
  }

  /**
   * Bit 0x100 marks the sprite being held as partner; it is cleared on the old partner before it
   * is set on the new one.
   */
  final void setCarrier(Sprite target) {
    if (partner != null) {
      partner.flags = partner.flags & 0xfffffeff;
      partner = null;
    }
    if (target != null) {
      partner = target;
      target.flags = target.flags | 0x100;
    }
  }

  /**
   * For kind 0, the listed target states record the current Y in the shared savedY before the
   * switch.
   */
  final void setState(int newState) {
    if (kind == 0) {
      if (newState == 23 || newState == 24 || newState == 14
          || newState == 6 || newState == 22 || newState == 63) {
        savedY = posY;
      }
      // Moving from 28 to 23 shifts Y down by the height of the bounds from before the switch.
      if (newState == 23 && state == 28) {
        posY += bounds[3] - bounds[1];
      }
    }
    // A kind-2 sprite in state 26 can leave that state only for 27.
    if (kind == 2 && state == 26 && newState != 27) {
      return;
    }
    if (newState != state) {
      // group keeps the previous state, except that leaving 24 leaves it as it was.
      if (state != 24) {
        group = state;
      }
      state = newState;
      phase = 0;
      frameTicks = 0;
      tickCount = 0;
      // Clearing bit 0x40 lets updateAnimation run again after any real state change.
      flags = (flags & 0xffffffbf);
      dirty2 = true;
      frameEnded = false;
    }
  }

  /**
   * Once the last frame has played, phase is pinned to the final frame of the state.
   */
  final boolean checkFrameEnd() {
    if (frameEnded) {
      phase = animation.getFrameCount(state) - 1;
    }
    return frameEnded;
  }

  final void draw(int offsetX, int offsetY) {
    if (animation == null) {
      return;
    }
    int oldX = this.posX;
    int oldY = this.posY;
    // A non-negative frameTicks draws an animated frame; otherwise state chooses a whole action,
    // and after that phase chooses a single module.
    if (frameTicks >= 0) {
      animation.drawAnimFrame(canvas, state, phase, oldX, oldY, flags, offsetX, offsetY);
      return;
    }
    if (state >= 0) {
      animation.drawAction(canvas, state, oldX, oldY, flags);
      return;
    }
    if (phase >= 0) {
      animation.drawFrame(canvas, phase, oldX, oldY, flags, offsetX, offsetY);
    }
  }

  /**
   * Bit 0x40 in flags freezes the animation, and a frame duration of 0 holds the current frame.
   */
  final void updateAnimation() {
    if ((flags & 0x40) != 0) {
      return;
    }
    if (animation == null || frameTicks < 0) {
      return;
    }
    int td = animation.frameDuration(state, phase);
    if (td == 0) {
      return;
    }
    ++frameTicks;
    ++tickCount;
    if (td > frameTicks) {
      return;
    }
    frameTicks = 0;
    ++phase;
    // On a wrap the phase goes back to 0 and frameEnded stays true until the next state change.
    if (phase >= animation.getFrameCount(state)) {
      phase = 0;
      resetCooldown();
      frameEnded = true;
    }
  }

  /**
   * Only kinds 18 and 38 can hit the hero, and only in the listed states within a distance of 66.
   */
  public final boolean isCollidingPlayer() {
    if (!active2 || health <= 0) {
      return false;
    }
    int dx;
    int dy;
    if (kind == 18) {
      dx = posX - Game.hero.posX;
      dy = posY - Game.hero.posY;
      if (Game.approxLength(dx, dy) < 66
          && (state == 26 || state == 7 || state == 0)) {
        return true;
      }
    } else if (kind == 38) {
      dx = posX - Game.hero.posX;
      dy = posY - Game.hero.posY;
      if (Game.approxLength(dx, dy) < 66
          && (state == 9 || state == 10 || state == 18 || state == 0)) {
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
    if (companionControlled && kind == 2 && action == 17) {
      savedY = posY;
    }
    if ((align & 0x1) == 0) {
      setState(action);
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
      setState(action);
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
      savedY = posY + 8;
    } else if (this == Game.hero) {
      switch (state) {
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
    this.velY = velY;
    speedScale = 1024;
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
      if (state == triggers[s] && Game.isKeyPressed(triggers[s + len])) {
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
      if (tracker.posX <= posX && tracker.velX >= 0) {
        // The tracker is pushed to 8 pixels past half the width of this sprite, on the side it
        // came from, but only while it moves toward the sprite.
        tracker.posX = posX - 8 - (bounds[2] - bounds[0]) / 2;
        tracker.accX = 0;
        tracker.velX = 0;
      } else if (tracker.posX > posX && tracker.velX <= 0) {
        tracker.posX = posX + 8 + (bounds[2] - bounds[0]) / 2;
        tracker.accX = 0;
        tracker.velX = 0;
      }
    }
  }

  /**
   * maxLeft holds the tracker at least this far from the sprite, maxRight at most this far; -1
   * switches a check off, and a correction is made only while the tracker moves the wrong way.
   */
  private void clampTrackingX(int maxLeft, int maxRight) {
    Sprite tracker = companionControlled ? Game.partner : Game.hero;
    // When the hero is in a solid and non-hazard state, the minimum-distance check is switched
    // off.
    if (!companionControlled && isSolidKind(Game.hero.state) && !isHazardKind(Game.hero.state)) {
      maxLeft = -1;
    }
    if (maxLeft != -1) {
      if (tracker.posX <= posX && posX - tracker.posX < maxLeft
          && tracker.velX > 0) {
        tracker.posX = posX - maxLeft;
        tracker.accX = 0;
        tracker.velX = 0;
      } else if (tracker.posX > posX
          && tracker.posX - posX < maxLeft
          && tracker.velX < 0) {
        tracker.posX = posX + maxLeft;
        tracker.accX = 0;
        tracker.velX = 0;
      }
    }
    if (maxRight != -1) {
      if (tracker.posX <= posX && posX - tracker.posX > maxRight
          && tracker.velX < 0) {
        tracker.posX = posX - maxRight;
        tracker.accX = 0;
        tracker.velX = 0;
      } else if (tracker.posX > posX
          && tracker.posX - posX > maxRight
          && tracker.velX > 0) {
        tracker.posX = posX + maxRight;
        tracker.accX = 0;
        tracker.velX = 0;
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
              if (kind == 2) {
                setState(19);
              } else {
                setState(27);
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
    if (isSolidKind(Game.hero.state) && leftMidTile == 9 && rightMidTile == 9) {
      setState(82);
      return true;
    }
    return false;
  }

  private void updateTransition() {
    if (state == 82) {
      if (checkFrameEnd()) {
        computeBounds();
        facingLeft = false;
        setState(81);
        posY = bounds[3];
        return;
      }
    } else {
      if (state == 83 || state == 81) {
        boolean flag = false;
        velX = 0;
        velY = 0;
        if (Game.anyInputHeldPressed(4112)) {
          facingLeft = true;
          if (topLeftTile < 12 && bottomLeftTile < 12 && leftMidTile < 12) {
            if (headTile < 9 && feetTile < 9 && leftMidTile < 9) {
              flag = true;
            } else {
              velX = -853;
            }
          } else {
            velX = 0;
          }
        } else if (Game.anyInputHeldPressed(8256)) {
          facingLeft = false;
          if (topRightTile < 12 && bottomRightTile < 12 && rightMidTile < 12) {
            if (headTile < 9 && feetTile < 9 && rightMidTile < 9) {
              flag = true;
            } else {
              velX = 853;
            }
          } else {
            velX = 0;
          }
        }
        if (Game.anyInputHeldPressed(16388)) {
          // At tile 21 overhead, climbing up finishes through state 84, with Y snapped to the top
          // row.
          if (headTile == 21) {
            setState(84);
            posY = bounds[1] / 16 * 16;
            return;
          }
          if (headTile == 9) {
            velY = -853;
          } else if (headTile < 12) {
          }
        } else if (Game.anyInputHeldPressed(33024)) {
          // Letting go from the hold, or reaching the end, calls startRecoil(0); no movement
          // returns to 81, and any movement goes to 83.
          if (feetTile >= 12) {
            flag = true;
            velY = 0;
          } else if (leftMidTile < 9 && rightMidTile < 9) {
            flag = true;
          } else {
            velY = 853;
          }
        }
        if (flag) {
          startRecoil(0);
          return;
        }
        if (velX == 0 && velY == 0) {
          setState(81);
          return;
        }
        setState(83);
        return;
      }
      if (state == 84 && checkFrameEnd()) {
        setState(0);
      }
    }
  }

  private boolean checkPipeEntry() {
    Sprite actor = companionControlled ? Game.partner : Game.hero;
    // Only the first kind-42 actor that overlaps ends the search, even if its linked target is not
    // found.
    for (int i = 0; i < Game.activeCount; i++) {
      Sprite sp = Game.activeObjects[i];
      switch (sp.kind) {
      case 42:
        if (rectsOverlap(actor.bounds, sp.bounds)
            && (actor.onGround || actor.carrier != null)
            && sp.linkedId != -1
            && sp.active == 1) {
          Sprite target = Game.findObjectById(sp.linkedId);
          if (target != null && target.kind == 42) {
            sp.active = 0;
            sp.setState(0);
            actor.posX = target.posX;
            actor.posY = target.posY;
            actor.velX = 0;
            actor.velY = 0;
            actor.accX = 0;
            actor.speedScale = 0;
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
    int start = 0;
    computeBounds();
    int res = applyTileRules();
    computeBounds();
    int topY = bounds[1];
    int bottomY = bounds[3] + 1;
    onGround = false;
    moving = velY != 0 || velX != 0;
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
      snapYToTile();
      return resolveCollisionY();
    }
    if (kind == 2) {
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

  public final void updateOnGround() {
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
      this.kind = data[0];
      this.dirTimer = data[1];
      this.posX = data[2];
      this.posY = data[3];
      // typeIndex and subType hold the position in 8.8 fixed point (pixel << 8); posX and posY are
      // the integer parts.
      this.typeIndex = this.posX << 8;
      this.subType = this.posY << 8;
      this.facingLeft = (data[6] & 1) != 0;
      this.flags = data[6];
      // A ticksTable entry of -1 means the kind has no animation, and animation stays null.
      if (ticksTable[this.kind] != -1) {
         this.animation = Game.getSpriteBank(ticksTable[this.kind]);
      }

      switch(this.kind) {
      case 0:
         this.timer = 101;
         Game.barWidth = 93;
         this.health = Game.barWidth;
         this.bounceCount = 0;
         this.snapYToTile();
         break;
      case 2:
         this.timer = 100;
         this.health = 150;
         this.bounceCount = 0;
         this.flags |= 16;
         this.snapYToTile();
         break;
      case 3:
         this.timer = 302;
         this.attackFrame = data[7];
         this.hp = data[8];
         this.linkedId = data[11];
         this.groundY = data[12];
         if (this.groundY == 1) {
            this.flags |= 16;
         }
         break;
      case 7:
         this.timer = 2;
         this.groundY = lastDir;
         ++lastDir;
         // Each kind-7 sprite takes the next lastDir value as its bit index. If that bit is
         // already set in Game.levelSlot, the starting state in data[5] is forced to 0; otherwise
         // it is forced to 2.
         if ((Game.levelSlot & 1 << this.groundY) != 0) {
            data[5] = 0;
         } else {
            data[5] = 2;
         }
         break;
      case 8:
         this.attackFrame = data[7];
         this.attackTime = data[8];
         this.minX = data[9];
         this.maxX = data[4];
         this.timer = 1;
         if (data[5] == 0 || data[5] == 1) {
            this.timer = 100;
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
         this.layer = 3;
         this.flags |= 16;
         this.timer = 99;
         this.groundY = 0;
         if (data[4] == 1) {
            this.groundY = 1;
         }

         this.hp = 0;
         this.attackFrame = this.dirTimer;
         this.maxX = -1;
         this.minX = data[7];
         this.linkedId = data[8];
         break;
      case 15:
         this.timer = 0;
         this.attackFrame = data[4];
         this.hp = data[5];
         this.minX = data[7];
         this.maxX = data[8];
         this.attackTime = data[9];
         this.lastId = data[10];
         if (this.kind == 15) {
            if (data[5] == 0 || data[5] == 1 || data[5] == 3 || data[5] == 2 || data[5] == 5) {
               this.timer = 1;
               if (this.attackTime <= 0) {
                  this.attackTime = 10;
               }

               // For example, attackTime 10 gives groundY 10 + 17 + 20 + 9 = 56.
               this.groundY = this.attackTime + 17 + 20 + 9;
            }

            // The starting states listed here are rewritten to state 3 before setState runs below,
            // so the state-3 setup is what gets applied.
            if (data[5] == 1 || data[5] == 0 || data[5] == 1 || data[5] == 5 || data[5] == 3) {
               data[5] = 3;
               this.frameEnded = true;
               this.flags |= 16;
            }
         }

         this.layer = 2;
         break;
      case 16:
         this.timer = 1;
         break;
      case 18:
         this.timer = 100;
         this.health = frameDelays[Game.levelIndex];
         // A value of 16 or more in data[4] works as a flag: it sets attackFrame to 1, and the
         // remainder is kept as the subtype.
         if (data[4] >= 16) {
            this.attackFrame = 1;
            data[4] -= 16;
         }

         if (data[4] != 1 && data[5] < 0) {
            this.groundY = 0;
         } else {
            this.groundY = 1;
         }

         if (this.groundY == 1 && data[5] < 0) {
            this.state += 0;
         }

         this.maxX = 0;
         this.ammo = 33;
         this.animSpeed = -1;
         this.ammoMax = 100;
         this.snapYToTile();
         break;
      case 19:
      case 44:
      case 46:
      case 48:
         this.timer = 102;
         this.minX = data[7];
         this.linkedId = data[8];
         this.groundY = data[4];
         break;
      case 22:
         this.flags |= 16;
         this.timer = 99;
         // data[11] is a speed in 8.8 units. It goes to velX for groundY 0 and 2 (horizontal range
         // from posX) and to velY otherwise (vertical range from posY).
         this.hp = data[11] << 8;
         this.minX = data[12];
         this.maxX = 0;
         this.groundY = data[4];
         if (this.groundY != 0 && this.groundY != 2) {
            this.attackFrame = this.posY + data[8];
            this.attackTime = this.posY + data[8] + data[10];
            this.velX = 0;
            this.velY = this.hp;
         } else {
            this.attackFrame = this.posX + data[7];
            this.attackTime = this.posX + data[7] + data[9];
            this.velX = this.hp;
            this.velY = 0;
         }

         // The range is kept ordered so that attackFrame <= attackTime even when the span offset in
         // the data is negative.
         if (this.attackFrame > this.attackTime) {
            int swap = this.attackFrame;
            this.attackFrame = this.attackTime;
            this.attackTime = swap;
         }

         this.active = 1;
         // A starting state of 0 makes the sprite start inactive and stationary.
         if (data[5] == 0) {
            this.active = 0;
            this.velX = 0;
            this.velY = 0;
         }
         break;
      case 23:
         this.flags |= 16;
         this.timer = 98;
         this.attackFrame = data[7];
         this.attackTime = data[8];
         this.minX = 0;
         this.maxX = 0;
         this.active = data[4];
         break;
      case 25:
         this.timer = 99;
         this.cachedBounds = new int[8];

         for(int i = 0; i < 8; ++i) {
            this.cachedBounds[i] = data[7 + i];
         }

         this.minX = data[15];
         this.active = 0;
         break;
      case 26:
         this.flags |= 16;
         this.timer = 100;
         this.health = hurtFrames[Game.levelIndex];
         this.ammo = 26;
         this.animSpeed = -1;
         this.ammoMax = 16;
         this.snapYToTile();
         break;
      case 27:
         this.timer = 99;
         this.maxX = -1;
         this.minX = data[7];
         this.attackFrame = 0;
         this.attackTime = 0;
         this.linkedId = data[8];
         if (data[5] == 0) {
            this.attackTime = this.dirTimer;
         }

         this.active = 0;
         break;
      case 28:
         this.timer = 0;
         this.linkedId = data[7];
         this.minX = data[8];
         data[5] = 0;
         this.active = 0;
         this.flags |= 128;
         this.flags |= 16;
         break;
      case 29:
         this.timer = 102;
         this.layer = 2;
         if (data[4] == 0) {
            this.active = 4;
            this.groundY = 0;
         } else {
            this.active = 0;
            this.groundY = 1;
         }
         break;
      case 30:
         this.timer = 99;
         this.active = 0;
         break;
      case 31:
         this.timer = 99;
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
         this.timer = 300;
         this.hp = data[4];
         this.minX = data[7];
         this.maxX = data[8];
         this.groundY = data[9];
         this.attackFrame = data[10];
         this.attackTime = data[11];
         this.linkedId = data[14];
         if (this.linkedId > 0) {
            // The partner is found by id when this sprite is built, so it must already exist at
            // that point or partner stays null.
            this.partner = Game.findObjectById(this.linkedId);
         }

         this.flags |= 128;
         if (data[5] == 15 || data[5] == 16 || this.partner != null && this.partner.kind == 29) {
            this.flags |= 16;
         }
         break;
      case 35:
         this.timer = 0;
         this.minX = data[11];
         this.linkedId = data[12];
         this.lastId = data[13];
         this.groundY = data[14];
         this.flags |= 128;
         break;
      case 36:
         this.minX = data[13];
         this.maxX = data[14];
         this.flags |= 16;
         break;
      case 37:
         this.flags |= 16;
         this.minX = data[11];
         this.attackFrame = data[12];
         if ((this.minX == 0 || this.minX == 4) && this.attackFrame == -1) {
            this.attackFrame = 104;
         }

         if ((this.minX == 3 || this.minX == 5) && this.attackFrame == -1) {
            this.attackFrame = 104;
         }
         break;
      case 38:
         this.flags |= 16;
         this.timer = 100;
         this.cachedBounds = new int[6];
         if (data[4] == 1) {
            this.groundY = 1;
            this.maxX = -1;

            for(int i = 0; i < 3; ++i) {
               this.cachedBounds[i] = data[10 + i];
            }

            this.cachedBounds[3] = 1;
            this.linkedId = data[9];
            this.health = attackFrames[Game.levelIndex];
         } else {
            this.groundY = 0;
            this.health = frameCounts[Game.levelIndex];
         }

         this.cachedBounds[4] = 0;
         this.cachedBounds[5] = 0;
         this.ammo = 43;
         this.animSpeed = 9999;
         this.ammoMax = 13;
         this.attackFrame = this.posX + data[7];
         this.attackTime = this.posX + data[7] + data[8];
         this.hp = 0;
         this.minX = 100;
         this.snapYToTile();
         break;
      case 39:
      case 41:
         this.timer = 0;
         break;
      case 42:
         this.flags |= 16;
         this.timer = 98;
         this.linkedId = data[7];
         this.active = data[4];
         break;
      case 49:
         this.timer = 99;
         this.active = 0;
         this.groundY = data[4];
         if (this.groundY == 1) {
            this.flags |= 16;
            this.active = 1;
         }

         this.minX = data[7];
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
         this.layer = 3;
         this.timer = 102;
         this.health = damageTable[Game.levelIndex];
         this.groundY = data[7];
         this.attackFrame = data[9] + this.posX;
         this.attackTime = data[9] + data[11] + this.posX;
         this.ammo = 43;
         this.animSpeed = 160;
         this.ammoMax = 13;
         this.flags |= 16;
         break;
      case 52:
         this.timer = 101;
         break;
      default:
         break;
      }

      // Kind 36 keeps the initial state of -1.
      if (this.kind != 36) {
         this.setState(data[5]);
      }

      // Kinds 0 and 2 drop onto the ground instead of computing a box. Kind 9 uses fixed per-state
      // extents. Kinds 3, 35, 36 and 37 take their box from the data record, and 34 takes its size
      // from data[12..13].
      if (this.kind != 0 && this.kind != 2) {
         if (this.kind == 9) {
            // box offsets depend on the state; mirrored when facing left
            int offsetY;
            int offsetX;
            int spanX;
            int spanY;
            if (this.state == 3) {
               offsetY = -11;
               offsetX = -283;
               spanX = 300;
               spanY = 157;
            } else if (this.state == 2) {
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
               this.attackBounds = new int[4];
               this.cornerTiles = new int[4];
            }

            // Flag bit 1 means facing left. The box is mirrored around posX, and the 15-pixel
            // attack strip moves to the right edge. For example, the default box spans
            // posX-162..posX+18 facing right and posX-18..posX+162 facing left.
            if ((this.flags & 1) != 0) {
               this.bounds[0] = -right + this.posX;
               this.bounds[2] = -offsetX + this.posX;
               this.attackBounds[0] = this.bounds[2] - 15;
               this.attackBounds[2] = this.bounds[2];
            } else {
               this.bounds[0] = offsetX + this.posX;
               this.bounds[2] = right + this.posX;
               this.attackBounds[0] = this.bounds[0];
               this.attackBounds[2] = this.bounds[0] + 15;
            }

            this.bounds[1] = offsetY + this.posY;
            this.bounds[3] = bottom + this.posY;
            this.attackBounds[1] = this.bounds[3] - 15;
            this.attackBounds[3] = this.bounds[3];
            this.cornerTiles[0] = this.bounds[0];
            this.cornerTiles[1] = this.bounds[1];
            this.cornerTiles[2] = this.bounds[2];
            this.cornerTiles[3] = this.bounds[3];
         } else if (this.kind != 3 && this.kind != 36 && this.kind != 37 && this.kind != 35) {
            if (this.kind == 34) {
               this.bounds = new int[4];
               this.attackBounds = new int[4];
               this.cornerTiles = new int[4];
               this.bounds[0] = this.posX;
               this.bounds[1] = this.posY;
               this.bounds[2] = this.bounds[0] + data[12];
               this.bounds[3] = this.bounds[1] + data[13];
            } else {
               this.computeBounds();
            }
         } else {
            this.bounds = new int[4];
            this.attackBounds = new int[4];
            this.cornerTiles = new int[4];
            this.bounds[0] = data[7] + this.posX;
            this.bounds[1] = data[8] + this.posY;
            this.bounds[2] = this.bounds[0] + data[9];
            this.bounds[3] = this.bounds[1] + data[10];
            if (this.kind == 36) {
               this.attackBounds[0] = this.posX;
               this.attackBounds[1] = this.posY;
               this.attackBounds[2] = this.attackBounds[0] + data[11];
               this.attackBounds[3] = this.attackBounds[1] + data[12];
            }

            // With groundY 1, kind 3 uses absolute box coordinates instead of offsets from its
            // position.
            if (this.kind == 3 && this.groundY == 1) {
               this.bounds[0] = data[7];
               this.bounds[1] = data[8];
               this.bounds[2] = this.bounds[0] + data[9];
               this.bounds[3] = this.bounds[1] + data[10];
            }
         }
      } else {
         this.descend();
      }

   }

   // moves down in 16-pixel steps until the tile check sets onGround
   public final void descend() {
      while(true) {
         this.velY = 1;
         this.resolveWalls(true);
         this.velY = 0;
         if (this.onGround) {
            return;
         }

         this.posY += 16;
      }
   }

   final void handleAction(int action, int value) {
      switch(action) {
      case 0:
         if (value != 0) {
            this.timer += value;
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

   public final boolean render() {
      boolean nearCamera = this.isNearCamera();
      int icon;
      // Drawing happens only when the sprite is near the camera or has bit 16 set. Bit 128 then
      // suppresses draw() while the sprite is off camera, and always for kinds 33, 34 and 35.
      if ((this.flags & 16) != 0 || nearCamera) {
         if (nearCamera && this.kind != 34 && this.kind != 35 && this.kind != 33) {
            this.flags &= -129;
         } else {
            this.flags |= 128;
         }

         Game.cameraX -= 0;
         // The camera is shifted by 34 pixels only while drawing. It is restored at the end of
         // this block, so any early return in between would leave it offset.
         Game.cameraY -= 34;
         if (this.kind == 9) {
            int frame = this.animation.findFrame(this.state, 0);
            int pointCount = this.animation.frameCount(frame);
            int startX = this.animation.pointX(frame, 0);
            int startY = this.animation.pointY(frame, 0);
            int endX = this.animation.pointX(frame, pointCount - 1);
            int endY = this.animation.pointY(frame, pointCount - 1);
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
            this.animation.drawFrame(canvas, frame, 0, this.posX - Game.cameraX, this.posY - Game.cameraY, this.flags, Game.cameraX, Game.cameraY);
            this.animation.drawFrame(canvas, frame, pointCount - 1, this.posX - Game.cameraX, this.posY - Game.cameraY, this.flags, Game.cameraX, Game.cameraY);
         } else if (this.kind != 29 || this.state == 5 || this.state == 6) {
            if ((this.flags & 128) == 0) {
               this.draw(Game.cameraX, Game.cameraY);
            }

            if (this.kind == 18 && this.holding) {
               this.animation.drawAnimFrame(canvas, 29, this.holdX, this.holdY >> 8, this.pushX >> 8, this.facingLeft ? 1 : 0, Game.cameraX, Game.cameraY);
            }
         }

         if (this.kind == 0 && (this.state >= 65 && this.state <= 69 && !aimed || this.state == 76)) {
            icon = 16;
            if (this.state == 76) {
               icon = 10;
            }

            Game.drawSlider(canvas, this.posX + (this.facingLeft ? -20 : 20) - Game.cameraX, this.posY - Game.cameraY - 66, icon, keyCount);
         } else if (this.kind == 0 && (this.state == 96 || this.state == 97)) {
            int gaugeX = Game.hero.posX;
            int gaugeY = Game.hero.posY - 61;
            // The gauge is scaled to a 33-pixel width, so partner.minX must be non-zero.
            Game.drawGauge(canvas, gaugeX - Game.cameraX, gaugeY - Game.cameraY, 33, Game.hero.partner.countdown * 33 / Game.hero.partner.minX, 0);
         } else if (this.kind == 0 && this.state == 104) {
            int gaugeX = Game.hero.posX;
            int gaugeY = Game.hero.posY - 13;
            Game.drawGauge(canvas, gaugeX - Game.cameraX, gaugeY - Game.cameraY, 33, Game.hero.countdown * 33 / Game.hero.minX, 0);
         }

         Game.cameraX += 0;
         Game.cameraY += 34;
      }

      // While drawDisabled, animation advances only every globalCounter-th frame, except for
      // kind 3. Both branches return true.
      if (!drawDisabled || this.kind == 3 || Game.frameCounter % globalCounter == 0) {
         if (!Game.fullScreenMode || this.animation == Game.spriteBanks[2] || this.animation == Game.spriteBanks[6]) {
            if (this.cooldown > 0) {
               --this.cooldown;
               // When the cooldown reaches 0, it is pushed to -1. The else branch still runs for
               // negative values, so animation resumes on the next call.
               if (this.cooldown == 0) {
                  --this.cooldown;
               }
            } else {
               this.updateAnimation();
            }
         }

         if (this.kind == 25 || this.kind == 48 || this.kind == 52 && this.state == 4) {
            this.checkFrameEnd();
         }

         return true;
      } else {
         return true;
      }
   }

   public final void handleInteraction(int action, int argX, int argY, Sprite other) {
      // A hit is turned into action 18 while the opposing character is in a blocking state, and
      // horizontal velocity is dropped.
      if (action == 4 && (companionControlled && Game.partner.state == 28 || !companionControlled && isSolidKind(Game.hero.state))) {
         action = 18;
         this.velX = 0;
      }

      switch(action) {
      case 4:
         if (companionControlled) {
            if (this.state != 2 && this.state != 40) {
               this.setState(3);
            } else {
               this.setState(4);
            }

            this.applyDamage(4);
            return;
         } else if (Game.hero.state == 38 || Game.hero.state == 89) {
            return;
         }

         if (this.state != 35 && this.state != 37 && this.state != 36 && this.state != 75) {
            if (this.state == 11 || this.state == 12) {
               this.setState(36);
            } else {
               this.setState(35);
            }

            if ((other.kind == 18 || other.kind == 38 || other.kind == 26) && this.state == 35) {
               this.setState(37);
            }
         }

         if (other.kind == 18 && other.holding) {
            this.applyDamage(3);
         } else {
            this.applyDamage(4);
         }
         break;
      case 18:
         if (companionControlled) {
            this.setState(17);
            savedY = this.posY + 8;
            unlockInput();
         } else {
            this.setState(23);
         }

         this.applyDamage(4);
         break;
      case 20:
         this.applyDamage(4);
         this.setState(23);
         break;
      case 21:
         this.applyDamage(argX);
         Game.setShake(10, false);
         Game.hudDirty = true;
         break;
      case 34:
         this.speedScale = 0;
         this.velY = 0;
         this.velX = 0;
         Game.playMusicTrackFlag(4, 1, false);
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
         Game.hero.setState(76);
         Game.hero.descend();
         Sprite player = Game.hero;
         Game.hero.velY = 0;
         player.velX = 0;
         keyCount = 0;
         if (Game.hero.child == null) {
            Game.hero.spawnChild(3, 3, 39, 302);
         }

         // The child is placed above the player's head, 20 pixels to the facing side, to match the
         // HUD icon offset used in render.
         Game.hero.child.posY = Game.hero.posY - 63;
         Game.hero.child.posX = Game.hero.posX + (Game.hero.facingLeft ? -20 : 20);
         Game.hero.child.facingLeft = false;
         break;
      }
      default:
         break;
      }

      if (this.dirty2) {
         this.computeBounds();
      }

   }

   public final void spawnChild(int childKind, int animationId, int childState, int childTimer) {
      // Any previous child is dropped without release, unlike releaseChild.
      if (this.child != null) {
         this.child = null;
      }

      this.createChild(childKind, animationId, childState, childTimer);
      // createChild leaves the new sprite in the static targetSprite. It is taken here and the
      // static is cleared.
      this.child = targetSprite;
      targetSprite = null;
   }

   public final void createChild(int childKind, int animationId, int childState, int childTimer) {
      // The new child copies this sprite's position and facing. Its bounds are computed only after
      // its state is set.
      targetSprite = new Sprite();
      targetSprite.dirTimer = -1;
      targetSprite.depthSort = 0;
      targetSprite.kind = childKind;
      targetSprite.animation = Game.getSpriteBank(animationId);
      targetSprite.setState(childState);
      targetSprite.timer = childTimer;
      targetSprite.posX = this.posX;
      targetSprite.posY = this.posY;
      targetSprite.facingLeft = this.facingLeft;
      targetSprite.computeBounds();
   }

   public final void releaseChild() {
      if (this.child != null) {
         this.child.release();
         this.child = null;
      }

   }

   public final void updatePosition() {
      if (Game.hudCounter != Game.partner.health) {
         Game.hudDirty = true;
         Game.hudCounter = Game.partner.health;
      }

      if (Game.hudCounterLimit != Game.hero.health) {
         Game.hudDirty = true;
         Game.hudCounterLimit = Game.hero.health;
      }

      int playerX = Game.hero.posX;
      // Updates run only for the controlled kind (0, or 2 while companionControlled), or for
      // everything while levelCleared is not set.
      if (!companionControlled && this.kind == 0 || companionControlled && this.kind == 2 || !levelCleared) {
         if (this.kind == 19 || this.kind == 46 || this.kind == 44 || this.kind == 48) {
            this.chasing = false;
         }

         // chasing skips exactly one tick of movement and update, then clears itself. Kinds 19, 44,
         // 46 and 48 have it cleared first, so they are never skipped.
         if (this.chasing) {
            this.chasing = false;
         } else {
            // resync the 8.8 fixed-point position with the pixel position, then integrate
            if (drawDisabled) {
               // Re-anchor the fixed-point X to posX, keeping only its fractional byte, so that
               // direct writes to posX by other code are not lost. For example, typeIndex 0x1280
               // (pixel 18) with posX set to 20 becomes 0x1480. The shift applies to the whole
               // difference because << binds looser than -.
               this.typeIndex += this.posX - (this.typeIndex >> 8) << 8;
               this.subType += this.posY - (this.subType >> 8) << 8;
               // While drawDisabled, velocity and acceleration are divided by globalCounter, so a
               // globalCounter of 4 moves a quarter as far per tick. globalCounter must be non-zero
               // here and in render.
               this.typeIndex += this.velX / globalCounter;
               this.subType += this.velY / globalCounter;
               this.velX += this.accX / globalCounter;
               this.velY += this.speedScale / globalCounter;
               // Accelerations are one-shot: they are consumed by this tick and must be set again
               // each frame to keep acting.
               this.accX = 0;
               this.speedScale = 0;
               this.posX = this.typeIndex >> 8;
               this.posY = this.subType >> 8;
            } else {
               // Unpaused path, the same 8.8 integration at full rate. Position is advanced by the
               // old velocity before the acceleration is added.
               this.typeIndex += this.posX - (this.typeIndex >> 8) << 8;
               this.subType += this.posY - (this.subType >> 8) << 8;
               this.typeIndex += this.velX;
               this.subType += this.velY;
               this.velX += this.accX;
               this.velY += this.speedScale;
               this.accX = 0;
               this.speedScale = 0;
               this.posX = this.typeIndex >> 8;
               this.posY = this.subType >> 8;
            }

            switch(this.kind) {
            case 0:
               if (companionControlled) {
                  this.advanceState();
               } else {
                  this.updateHero();
               }
               break;
            case 2:
               if (companionControlled) {
                  this.updatePlayer();
               } else {
                  this.updateAi();
               }
               break;
            case 3:
               this.updateAttachment();
               break;
            case 7:
               this.updateTargeting2();
               break;
            case 8:
               this.updateTargeting();
               break;
            case 9:
               this.updateAttackHit();
               break;
            case 12:
               this.updateAttack();
               break;
            case 15:
               this.updateAttackState();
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
               this.updateMovement2();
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
               this.updateCombat();
            }

            if (this.dirty2) {
               this.computeBounds();
            }

            if (this.facingLeft) {
               this.flags |= 1;
            } else {
               this.flags &= -2;
            }

            // When another sprite moved the player during this tick (for example, by pushing),
            // re-check the player's tiles. In state 1, a tile value of 18..23 on the leading side
            // undoes the push.
            if (Game.hero.posX != playerX && this != Game.hero) {
               Game.hero.resolveWalls(true);
               if (Game.hero.state == 1 && (!Game.hero.facingLeft && Game.hero.wallTile >= 18 && Game.hero.wallTile <= 23 || Game.hero.facingLeft && Game.hero.ceilingTile >= 18 && Game.hero.ceilingTile <= 23)) {
                  Game.hero.posX = playerX;
               }
            }

            // attackStep is clamped at zero after the per-kind update, so updates may drive it
            // negative.
            if (this.attackStep < 0) {
               this.attackStep = 0;
            }

         }
      }
   }

   private static boolean isFrozenState() {
      switch(Game.hero.state) {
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
        int toLeft = resolveCollisionY();
        int leftX = bounds[0] - 1;
        int rightX = bounds[2] + 1;
        int upperY = bounds[1];
        int floorY = bounds[3] - 8;
        // State 1 scans 8 more pixels clear of the floor.
        if (state == 1)
            floorY -= 8;
        stepUp = ceilingHit = hasSlope = false;
        wallTile = ceilingTile = 0;
        if (flag) {
            if (moving) {
                if (feetTile >= 10) {
                    posY -= toLeft;
                } else if (headTile >= 12 && headTile != 23) {
                    stepUp = true;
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
            if ((tileOnLeft = Game.getTileId(leftX / 16, tileY)) > wallTile) {
                wallTile = tileOnLeft;
                if ((wallTile >= 18 && wallTile <= 23) || wallTile == 8) {
                    if ((leftAbove >= 18 && leftAbove <= 23))
                        lastTile = floorY / 16 - (upperY / 16 - 1) + 1;
                    else
                        lastTile = floorY / 16 - tileY + 1;
                    ceilingHit = true;
                }
            }
            int tileOnRight;
            if ((tileOnRight = Game.getTileId(rightX / 16, tileY)) > ceilingTile) {
                ceilingTile = tileOnRight;
                if ((ceilingTile >= 18 && ceilingTile <= 23) || ceilingTile == 8) {
                    if ((rightAbove >= 18 && rightAbove <= 23))
                        nextTile = floorY / 16 - (upperY / 16 - 1) + 1;
                    else
                        nextTile = floorY / 16 - tileY + 1;
                    hasSlope = true;
                }
            }
            // Stops at the first row that blocks on either side, so wall height comes from that
            // row.
            if (ceilingHit || hasSlope) {
                break;
            }
        }
        if (flag && adjusting) {
            // Walls on both sides, or none, cancel each other and the sprite is not moved.
            if (ceilingHit == hasSlope) {
                hasSlope = ceilingHit = false;
            } else if (velX <= 0) {
                if (ceilingHit) {
                    // Moves right until the left probe leaves its tile. With leftX 33: 16 - 1 - 1
                    // = 14, so posX grows by 14.
                    posX += 16 - (leftX + 16) % 16 - 1;
                    resolveCollisionY();
                } else {
                    posX -= rightX % 16;
                    resolveCollisionY();
                }
            } else if (hasSlope) {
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
            if ((facingLeft && leftFeetTile < 12 && !ceilingHit)
                    || (!facingLeft && rightFeetTile < 12 && !hasSlope))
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
        if (velX < 0)
            return ceilingHit;
        if (velX > 0)
            return hasSlope;
        if (facingLeft)
            return ceilingHit;
        return hasSlope;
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

    private void land(boolean skipSpawn) {
        int oldState = this.state;
        int oldPrevState = this.group;
        // Puts posY on the last pixel row of the tile the feet are in. If bounds[3] is 47, (47 +
        // 1) / 16 * 16 - 1 gives 47, and 40 gives 47 too.
        posY = (bounds[3] + 1) / 16 * 16;
        posY--;
        // The feet are over an open tile with a solid one below, so the sprite drops one more tile
        // onto it.
        if (feetTile < 12 && belowFeetTile >= 12)
            posY += 16;
        velY = 0;
        int unused = 0;
        // Kind 2 always lands into state 11 with no sideways speed, and skips all the fall damage
        // below.
        if (kind == 2) {
            setState(11);
            velX = 0;
            return;
        }
        if (feetTile >= 24 && feetTile <= 27) {
            facingLeft = feetTile == 27 || feetTile == 26;
        } else if (((posY - savedY) / 16 >= 4 && facingLeft == velX < 0 && Math.abs(velX) >= 1536)
                || state == 43) {
            setState(12);
            velX = 0;
            if ((posY - savedY) / 16 >= 4)
                minX = 2;
        } else {
            if (state != 15 && state != 25) {
                setState(26);
            } else {
                setState(17);
                holdingRight = true;
            }
            velX = 0;
        }
        int heightDr = (posY - savedY) / 16;
        // This state pair always deals full barWidth on landing, whatever the height.
        if (oldState == 24 && oldPrevState == 44) {
            handleInteraction(21, Game.barWidth, 0, this);
            return;
        }
        // Fall damage grows from a sixth to seven tenths of the maximum between 6 and 10 tiles.
        if ((skipSpawn || heightDr < 6)) {
            return;
        } else if (heightDr >= 11) {
            handleInteraction(21, Game.barWidth, 0, this);
            return;
        } else {
            // Linear ramp from a sixth of barWidth at 6 tiles to about seven tenths at 10 tiles.
            // With barWidth 120 and a drop of 8 tiles: (84 - 20) * 2 / 4 = 32, so damage is 20 +
            // 32 = 52.
            int i4 = (Game.barWidth * 7 / 10 - Game.barWidth / 6) * (heightDr - 6) / 4;
            handleInteraction(21, Game.barWidth / 6 + i4, 0, this);
        }
    }

    public final boolean checkHeightDrop() {
        boolean flag = false;
        int heightDr;
        // Uses the same damage ramp as land(), but only reports whether a drop of 6 or more tiles
        // happened.
        if ((heightDr = (posY - savedY) / 16) >= 6) {
            flag = true;
            if (heightDr >= 11) {
                handleInteraction(21, Game.barWidth, 0, this);
            } else {
                int i4 = (Game.barWidth * 7 / 10 - Game.barWidth / 6) * (heightDr - 6) / 4;
                handleInteraction(21, Game.barWidth / 6 + i4, 0, this);
            }
        }
        return flag;
    }

    public final boolean canBeStomped() {
        if (kind == 0) {
            switch (state) {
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
        } else if (kind == 2) {
            switch (state) {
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

        int spriteUnderFeet = 0;

        if (kind == 0)
            if (isSolidKind(state)) {

                // Only while not falling: a solid tile at or 8 pixels above the top edge makes the
                // sprite creep down until the head is clear. The return value 99 reports this.
                if (!(velY > 0)) {
                    if (Game.getTileId(posX / 16, bounds[1] / 16) >= 12
                            || Game.getTileId(posX / 16, (bounds[1] - 8) / 16) >= 12) {
                        settleToFloor();
                        spriteUnderFeet = 99;
                    }
                }

                int i1 = Game.getTileId(bounds[0] / 16, bounds[3] / 16);
                int i2 = Game.getTileId(bounds[2] / 16, bounds[3] / 16);
                int i3 = Game.getTileId(bounds[0] / 16, bounds[1] / 16);
                int i4 = Game.getTileId(bounds[2] / 16, bounds[1] / 16);

                // A wall at a left corner with open space at the matching right corner pushes the
                // sprite right. Moving left or standing still is checked first, so it wins when
                // velX is 0.
                if (velX <= 0 && ((((i1 >= 18 && i1 <= 23) || i1 == 8) && i2 < 12)
                        || (((i3 >= 18 && i3 <= 23) || i3 == 8) && i4 < 12))) {
                    alignRight();

                } else if (velX >= 0 && ((((i2 >= 18 && i2 <= 23) || i2 == 8) && i1 < 12)
                        || (((i4 >= 18 && i4 <= 23) || i4 == 8) && i3 < 12))) {
                    alignLeft();
                }
            }
        return spriteUnderFeet;
    }

    final void alignRight() {
        int i1 = (posX - bounds[0]) / 16;
        // Moves posX so that bounds[0] lands at the start of the next tile, with whole-tile
        // offsets kept. typeIndex holds 8 fractional bits.
        posX += 16 - bounds[0] % 16 + i1 * 16;
        typeIndex = posX << 8;
    }

    final void alignLeft() {
        int i1 = (bounds[2] - posX) / 16;
        posX -= bounds[2] % 16 + 1 + i1 * 16;
        typeIndex = posX << 8;
    }

    final void settleToFloor() {
        int diff = posY - bounds[1];

        // diff keeps the head offset fixed while posY moves up one pixel at a time. This loops
        // until the tile at the head is solid (12 or more), so it relies on one existing in that
        // column.
        while (Game.getTileId(posX / 16, (posY - diff) / 16) < 12)
            posY--;

        subType = posY << 8;
    }

    final void snapYToTile() {
        // Rounds to the nearest tile boundary and keeps the last pixel row of the tile above it.
        // posY 25 gives 31, and posY 23 gives 15.
        posY = (posY + 8) / 16 * 16 - 1;
        subType = posY << 8;
    }

    private boolean handleEnemyCollision(int dmg) {
        // Hits apply only in frozen states, and only while health or attackStep remains.
        if (!isFrozenState() || (health <= 0 && attackStep <= 0))
            return false;
        // No attack box on the player
        if (Game.hero.attackBounds[0] == Game.hero.attackBounds[2]) {
            return false;
        }
        if (!rectsOverlap(bounds, Game.hero.attackBounds))
            return false;
        // The old health is kept so that hits later undone with "health += dmg" count as no damage
        // in the check at the end.
        int hasHealth = health;
        if (health > 0)
            health -= dmg;
        // While attackStep remains, kinds 18 and 38 only react; the defeat logic is skipped.
        if (attackStep > 0) {
            if (kind == 18)
                setState(7);
            else if (kind == 38)
                setState(5);
            return true;
        }
        if (kind == 18) {
            if (Game.hero.state == 78) {
                setState(13);
                phase = 0;
                frameTicks = 0;
            } else if (state == 26) {
                if (health <= 0 && Game.hero.state != 102 && Math.abs(posY - Game.hero.posY) <= 5) {
                    health += dmg;
                    setState(16);
                    computeBounds();
                    Game.hero.setState(71);
                    Game.hero.computeBounds();
                    // Move the player to the far side of this sprite
                    if (Game.hero.facingLeft)
                        Game.hero.posX = bounds[2] + (Game.hero.posX - Game.hero.bounds[0]);
                    else
                        Game.hero.posX = bounds[0] - (Game.hero.bounds[2] - Game.hero.posX);
                    charge = 20;
                } else
                    setState(7);
            } else if (state == 7) {
                if (holdTimer > 0 || groundY != 1) {
                    if (health <= 0 && Game.hero.state != 102 && Math.abs(posY - Game.hero.posY) <= 5) {
                        health += dmg;
                        setState(16);
                        computeBounds();
                        Game.hero.setState(71);
                        Game.hero.computeBounds();
                        // Move the player to the far side of this sprite
                        if (Game.hero.facingLeft)
                            Game.hero.posX = bounds[2] + (Game.hero.posX - Game.hero.bounds[0]);
                        else
                            Game.hero.posX = bounds[0] - (Game.hero.bounds[2] - Game.hero.posX);
                        charge = 20;
                    } else {
                        phase = 0;
                        frameTicks = 0;
                        tickCount = 0;
                    }
                } else {
                    if (Game.randomRange(0, 4) == 0) {
                        health += dmg;
                        setState(25);
                        maxX++;
                        Game.hero.setState(57);
                        Game.playEffect(4);
                    } else
                        setState(7);
                }
            } else if (state == 24 && phase < 6)
                health += dmg;
            else if (groundY == 1 && Game.hero.facingLeft == facingLeft && (state != 24 || phase < 6)
                    && Game.randomRange(0, 4) == 0) {
                health += dmg;
                setState(25);
                maxX++;
                Game.hero.setState(57);
                Game.playEffect(4);
            } else if (health <= 0 && Game.hero.state != 102) {
                health += dmg;
                setState(16);
                computeBounds();
                Game.hero.setState(71);
                Game.hero.computeBounds();
                // Move the player to the far side of this sprite
                if (Game.hero.facingLeft)
                    Game.hero.posX = bounds[2] + (Game.hero.posX - Game.hero.bounds[0]);
                else
                    Game.hero.posX = bounds[0] - (Game.hero.bounds[2] - Game.hero.posX);
                charge = 20;
            } else {
                if (state == 24)
                    holdTimer = 36;
                setState(7);
            }
        } else if (kind == 38) {
            if (state == 9) {
                health += dmg;
                Game.hero.setState(71);
                setState(14);
                charge = 20;
            } else if (state == 10) {
                setState(5);
                cachedBounds[4] = 1;
            } else if (state == 18 || state == 0 || state == 2 || state == 19) {
                minX = 100;
                setState(5);
                countdown = 0;
                cachedBounds[4] = 1;
            } else
                health += dmg;
        } else if (kind == 26) {
            if (Game.randomRange(0, 4) <= 0 && state != 6 && maxX == 0) {
                health += dmg;
                setState(15);
                maxX = 1;
            } else if (health > 0) {
                setState(8);
            } else if (Game.frameCounter % 2 != 0
                    && Game.getTileId(posX / 16 + (facingLeft ? 4 : -4), posY / 16 + 1) >= 12) {
                setState(9);
                posX = Game.hero.posX;
                posY = Game.hero.posY;
            } else
                setState(9);
        }
        // When real damage lands, the child link is dropped. A defeat subtracts dmg once more, so
        // health stays below zero before the defeat is reported.
        if (hasHealth > health) {
            child = null;
            if (kind == 18 && maxX > maxHealth)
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
        switch (kind) {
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
        drawDisabled = false;
        // globalCounter restarts at 1, not 0.
        globalCounter = 1;
        focusSprite = null;
        targetSprite = null;
        frame = 0;
        Game.hero = null;
        charge = 0;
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
        // While levelCleared is set, physics is frozen and the arrow input moves the sprite 20
        // units per tick directly, ignoring collisions; nothing below runs.
        if (levelCleared) {
            velY = velX = 0;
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

        // Tile probing is done before the switch so the wallTile, ceilingTile, lastTile, nextTile
        // and feet-tile fields read by the cases reflect this tick's position. States up to 23,
        // and 26, pass true.
        resolveWalls(state <= 23 || state == 26);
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
                                                int reach = facingLeft ? lastTile : nextTile;
                                                int tile = facingLeft ? wallTile : ceilingTile;
                                                if (tile >= 19 && tile <= 23) {
                                                    if (reach == 1 && carrier == null) {
                                                        velX = 0;
                                                        velY = 0;
                                                        setState(30);
                                                        break handled;
                                                    }
                                                    if (reach == 2 && carrier == null) {
                                                        velX = 0;
                                                        velY = 0;
                                                        setState(31);
                                                        break handled;
                                                    }
                                                    if (reach == 3 && carrier == null) {
                                                        velX = 0;
                                                        velY = 0;
                                                        setState(32);
                                                        break handled;
                                                    }
                                                    // After more than two walking ticks against the wall
                                                    // with a clear column, a ledge grab is tried first.
                                                    // If it fails, state 8 starts with an upward speed
                                                    // of 2048.
                                                    if (fallBase > 2 && isSolidColumn(velX < 0, 0)) {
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
                                                velY = headTile == 20 ? 0 : -1706;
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
                                            if ((facingLeft ? !Game.anyInputHeldPressed(4112) : !Game.anyInputHeldPressed(8256)) && !Game.anyInputHeldPressed(16388) || velY >= 0) {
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
                                                    if (Game.getTileId(ox, targetOnEdge) >= 19 && Game.getTileId(ox, targetOnEdge - 1) <= 0
                                                            && Game.getTileId(oy, targetOnEdge) <= 0 && Game.getTileId(oy, targetOnEdge - 1) <= 0) {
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
                                                if (hitDelay == 0 && Game.anyInputHeldPressed(8256) || hitDelay == 1) {
                                                    facingLeft = false;
                                                    velX = 1706;
                                                } else if (hitDelay == 0 && Game.anyInputHeldPressed(4112) || hitDelay == 2) {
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
                                            // height, with the wall-hold key latched in minX
                                            // and the side tile equal to 20, snaps the sprite to
                                            // the tile edge and starts state 7, with state 5
                                            // queued. For facing left, bounds[0] = 37 gives posX =
                                            // 33.
                                            if (isBlockedAhead()) {
                                                if (canWallJump && group != 45
                                                        && (facingLeft && Game.getTileId((bounds[0] - 1) / 16, bounds[1] / 16) >= 12
                                                        || !facingLeft && Game.getTileId((bounds[2] + 1) / 16, bounds[1] / 16) >= 12)
                                                        && minX != 0 && !stepUp
                                                        && (!facingLeft ? ceilingTile == 20 : wallTile == 20)) {
                                                    minX = 0;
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
                                            if (headTile >= 20 && velY <= 0) {
                                                startRecoil(0);
                                            }
                                            // A falling sprite that touches a tile of 12 or above
                                            // on this tick or the last one is treated as landed,
                                            // except when aboveFeetTile was 23.
                                            if (velY > 0 && (feetTile >= 12 && aboveFeetTile >= 12 && aboveFeetTile != 23 || feetTile >= 12 || belowFeetTile >= 12)) {
                                                land(false);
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
                                                resolveWalls(true);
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
                                            if (!onGround && carrier == null) {
                                                blockSpawned = false;
                                                startRecoil(0);
                                                break handled;
                                            }
                                            if (state == 12) {
                                                velX = facingLeft ? -1536 : 1536;
                                            }
                                            // A wall ahead, or a bounce surface while key 12368 is
                                            // not held, stops the movement and clears the repeat
                                            // counter (minX) so the animation ends this cycle.
                                            if ((isBlockedAhead() || canBounceOff() && !Game.anyInputHeldPressed(12368)) && velX != 0) {
                                                velX = 0;
                                                applyPose(state, 4);
                                                minX = 0;
                                            }
                                            if (checkFrameEnd()) {
                                                // minX counts how many more times state 12
                                                // repeats. Each repeat restarts the animation from
                                                // phase 0.
                                                if (minX > 0) {
                                                    minX--;
                                                    setState(12);
                                                    frameEnded = false;
                                                    phase = 0;
                                                    frameTicks = 0;
                                                } else {
                                                    velX = 0;
                                                    setState(group == 11 ? 11 : 0);
                                                    // resolveCollisionY is called here only to refresh
                                                    // headTile before the state is chosen. More than 12
                                                    // means the sprite is still in the air, so it goes
                                                    // to state 11.
                                                    if (state == 0) {
                                                        resolveCollisionY();
                                                        if (headTile > 12) {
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
                                            if (hitDelay == 0 && Game.anyInputHeldPressed(8256) || hitDelay == 1) {
                                                facingLeft = false;
                                                _hitDelay = 1;
                                                velX = 0x6AA;
                                            } else if (hitDelay == 0 && Game.anyInputHeldPressed(4112) || hitDelay == 2) {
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
                                            // headTile of 20 or more while rising switches to state
                                            // 25 with no vertical speed.
                                            if (headTile >= 20 && velY <= 0) {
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
                                            velX = 0;
                                            if (Game.anyInputHeldPressed(16388) || facingLeft && Game.anyInputHeldPressed(4114) || !facingLeft && Game.anyInputHeldPressed(8264)) {
                                                setState(29);
                                            }
                                            holdingDown = true;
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
                                                        Game.hero.setState(18);
                                                        Game.hero.velX = Game.hero.facingLeft ? -1365 : 1365;
                                                    } else {
                                                        Game.hero.velX = (aimX - Game.hero.posX - (Game.hero.facingLeft ? 0 : 0) << 8) / 14;
                                                        Game.hero.velY = (aimY - Game.hero.posY - 0 << 8) / 14;
                                                        Game.hero.setState(47);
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
                                            if (checkFrameEnd()) {
                                                if (carrier == null) {
                                                    // With no platform, the sprite rises (state-29)
                                                    // tiles: 16, 32 or 48 pixels for states 30 to 32. On
                                                    // a platform it rests 1 pixel below the platform's
                                                    // top bound instead. The forward step is 16 pixels
                                                    // for state 32 and 8 for the others.
                                                    posY -= (state - 30 + 1) * 16;
                                                } else {
                                                    posY = carrier.bounds[1] + 1;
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
                                            if (!onGround && carrier == null) {
                                                startRecoil(0);
                                            }
                                            int behindTile = facingLeft ? ceilingTile : wallTile;
                                            if (behindTile >= 19) {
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
                                                Game.changeScreen(12);
                                            }
                                            return;
                                        case 39:
                                            velY = 0;
                                            velX = 0;
                                            // canDash is the per-tick flag that is cleared at the
                                            // end of updateHero. Here it decides whether the key opens
                                            // state 40 or the animation ends into state 48.
                                            if (!canDash && (Game.isKeyPressed(0xF154) || Game.anyInputHeldPressed(0xF154))) {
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
                                                if (Game.anyInputHeldPressed(0xF154)) {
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
                                                    Game.resetInput();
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
                                                Game.resetInput();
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
                                                    posX = Game.partner.posX;
                                                    posY = Game.partner.posY;
                                                    setState(51);
                                                    Game.partner.setState(8);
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
                                            // minX is 1, on tile 4, or on tile 3 facing right,
                                            // or on tile 5 facing left. Otherwise it ends with an
                                            // upward recoil of 682.
                                            int Pattern = Game.getTileId((bounds[0] + bounds[2]) / 2 / 16, bounds[3] / 16);
                                            if (!Game.anyInputHeldPressed(0x400E) && minX != 1
                                                    || Pattern != 4 && (Pattern != 3 || !facingLeft) && (Pattern != 5 || facingLeft)) {
                                                startRecoil(-682);
                                                velX /= 2;
                                                minX = 0;
                                                break handled;
                                            }
                                            if (minX != 1) {
                                                if (Game.anyInputHeldPressed(2)) {
                                                    facingLeft = true;
                                                } else if (Game.anyInputHeldPressed(8)) {
                                                    facingLeft = false;
                                                }
                                            }
                                            speedScale = 0x0100;
                                            if (onGround) {
                                                setState(0);
                                                speedScale = 0;
                                                accX = 0;
                                                velY = 0;
                                                velX = 0;
                                                minX = 0;
                                                break handled;
                                            }
                                            if (!ceilingHit && !hasSlope) {
                                                break handled;
                                            }
                                            startRecoil(-682);
                                            velX /= 2;
                                            minX = 0;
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
                                            if (Game.partner.state != 6 && Game.partner.state != 9 && Game.partner.state != 13
                                                    && Game.isKeyPressed(0x10020)) {
                                                if (Game.partner.state != 18) {
                                                    setState(50);
                                                    Game.partner.posX = posX;
                                                    Game.partner.posY = posY;
                                                    Game.partner.setState(9);
                                                } else {
                                                    Game.partner.velX = ((posX - Game.partner.posX) << 8) / 3;
                                                    Game.partner.setState(6);
                                                }
                                            }
                                            break handled;
                                        case 50:
                                            Game.partner.facingLeft = facingLeft;
                                            velY = 0;
                                            velX = 0;
                                            if (checkFrameEnd()) {
                                                if (Game.partner.partner == null) {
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
                                                velX = ((Game.partner.partner.posX - posX) << 8) / 5;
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
                                                Game.playMusicTrackFlag(5, 1, false);
                                            }
                                            // falls through
                                        case 89:
                                            canAttack = false;
                                            checkTriggers();
                                            if (state == 89 && phase == 1 && frameTicks == 0) {
                                                Game.playMusicTrackFlag(5, 1, false);
                                            }
                                            if (checkFrameEnd()) {
                                                // A queued action 102 is dropped when
                                                // Game.soundOn is off. Queuing 102 also sets
                                                // airTimer to 25.
                                                if (nextActionId == 102 && !Game.soundOn) {
                                                    nextActionId = -1;
                                                }
                                                if (nextActionId != -1) {
                                                    Game.playMusicTrackFlag(5, 1, false);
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
                                            int hasStep = Game.getTileId(pos_X / 16, (pos_Y / 16) + 1) >= 12 && Game.getTileId(pos_X / 16, pos_Y / 16) < 12
                                                    && Game.getTileId(pos_X / 16, bounds[1] / 16) < 12 ? 1 : 0;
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
                                                Game.secondaryFocus.releaseChild();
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
                                                focusSprite.timer = 100;
                                            }
                                            break handled;
                                        case 62:
                                            speedScale = 1024;
                                            if (Game.getTileId(posX / 16, posY / 16) >= 12) {
                                                posY = (posY / 16) * 16;
                                                speedScale = 0;
                                                velY = 0;
                                                land(false);
                                                timer = 101;
                                                focusSprite.timer = 100;
                                            }
                                            break handled;
                                        case 63:
                                            speedScale = 0;
                                            velY = 0;
                                            accX = 0;
                                            velX = 0;
                                            if (checkFrameEnd()) {
                                                posY += -20 + (spawnCount >> 8);
                                                velY = spawnCount;
                                                velX = spawnTimer;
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
                                                recording = true;
                                            } else if (Game.isKeyPressed(8256)) {
                                                recording = false;
                                            }
                                            // keyCount drifts by 13 per tick toward the side chosen
                                            // with the direction keys. Only keyCount/10 within
                                            // -15..15 keeps the balance going, and the sub-state
                                            // shows the band. Integer division by 10 truncates
                                            // toward zero, so keyCount = -29 gives -2, which is in
                                            // the centre band.
                                            keyCount += recording ? -0x0D : 0x0D;
                                            if (keyCount / 10 > -16 && keyCount / 10 < 16) {
                                                if (keyCount / 10 <= -9) {
                                                    setState(67);
                                                } else if (keyCount / 10 > 9) {
                                                    setState(69);
                                                } else if (keyCount / 10 <= -3 && keyCount / 10 > -9) {
                                                    setState(66);
                                                } else if (keyCount / 10 <= 3 && keyCount / 10 > -3) {
                                                    setState(68);
                                                } else if (keyCount / 10 <= 9 && keyCount / 10 > 3) {
                                                    setState(65);
                                                }
                                                break;
                                            }
                                            // Leaving the band ends the balance. Unless aimed is
                                            // set, the player drops into state 23.
                                            if (!aimed) {
                                                Game.hero.velX = 0;
                                                Game.hero.velY = 0;
                                                Game.hero.child = null;
                                                Game.hero.setState(23);
                                                break handled;
                                            }
                                            break;
                                        case 70:
                                        case 71:
                                        case 72:
                                            showMarker(32, (posX + focusSprite.posX) / 2, focusSprite.bounds[1] - 30);
                                            // charge picks the pull stage: 13 to 26 is the middle
                                            // one, above 26 is strong, below 13 is weak.
                                            // focusSprite is moved to the matching pose for its
                                            // kind, 18 or 38.
                                            if (charge > 26) {
                                                setState(72);
                                                if (focusSprite.kind == 18) {
                                                    if (focusSprite.state != 17) {
                                                        focusSprite.setState(17);
                                                    }
                                                } else if (focusSprite.kind == 38) {
                                                    focusSprite.posX = posX + (facingLeft ? -25 : 25);
                                                    focusSprite.setState(15);
                                                }
                                            } else if (charge < 13) {
                                                setState(70);
                                                if (focusSprite.kind == 18) {
                                                    if (focusSprite.state != 15) {
                                                        focusSprite.setState(15);
                                                    }
                                                } else if (focusSprite.kind == 38) {
                                                    focusSprite.posX = posX + (facingLeft ? -40 : 40);
                                                    focusSprite.setState(13);
                                                }
                                            } else {
                                                setState(71);
                                                if (focusSprite.kind == 18) {
                                                    if (focusSprite.state != 16) {
                                                        focusSprite.setState(16);
                                                    }
                                                } else if (focusSprite.kind == 38) {
                                                    focusSprite.posX = posX + (facingLeft ? -30 : 30);
                                                    focusSprite.setState(14);
                                                }
                                            }
                                            // A completed charge input finishes the grab. charge
                                            // is set to -1 and the child is dropped.
                                            if (accumulateCharge(65568, 40, 6, 2)) {
                                                Game.playMusicTrackFlag(5, 1, false);
                                                setState(52);
                                                if (focusSprite.kind == 18) {
                                                    comboStep = -1;
                                                    focusSprite.health = 0;
                                                    focusSprite.setState(7);
                                                } else if (focusSprite.kind == 38) {
                                                    focusSprite.countdown = 15;
                                                    focusSprite.setState(5);
                                                }
                                                charge = -1;
                                                child = null;
                                                break handled;
                                            }
                                            // A charge of zero or less releases the grab into
                                            // state 75.
                                            if (charge <= 0) {
                                                setState(75);
                                                if (focusSprite.kind == 18) {
                                                    if (focusSprite.state != 21) {
                                                        focusSprite.setState(21);
                                                    }
                                                } else if (focusSprite.kind == 38) {
                                                    focusSprite.setState(11);
                                                }
                                                child = null;
                                            }
                                            break handled;
                                        case 76:
                                            velX = 0;
                                            velY = 0;
                                            // When either lower corner is inside a solid tile,
                                            // posY is snapped down to a multiple of 16.
                                            if (Game.getTileId(bounds[0] / 16, posY / 16) >= 12 || Game.getTileId(bounds[2] / 16, posY / 16) >= 12) {
                                                speedScale = 0;
                                                velY = 0;
                                                posY -= posY % 16;
                                            }
                                            if (child != null) {
                                                child.posY = posY - 63;
                                                child.posX = posX + (facingLeft ? -20 : 20);
                                            }
                                            if (Game.isKeyPressed(4112)) {
                                                recording = true;
                                            } else if (Game.isKeyPressed(8256)) {
                                                recording = false;
                                            }
                                            keyCount += recording ? -0x08 : 0x08;
                                            // Here keyCount moves by 8 per tick and must stay within
                                            // -9..9 tens. Staying in range until countdown runs
                                            // out wins; leaving it sends the player to state 77.
                                            if (keyCount / 10 > -10 && keyCount / 10 < 10) {
                                                if (--countdown <= 0) {
                                                    child = null;
                                                    Game.setShake(0, true);
                                                    setState(0);
                                                }
                                            } else {
                                                Game.hero.velX = 0;
                                                Game.hero.velY = 0;
                                                Game.hero.setState(77);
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
                                                    speedScale = 1024;
                                                    posY = bounds[3];
                                                    velX = facingLeft ? 256 : -256;
                                                    facingLeft = !facingLeft;
                                                    setState(62);
                                                    if (focusSprite != null) {
                                                        focusSprite.speedScale = 1024;
                                                        focusSprite.posY = focusSprite.bounds[3];
                                                        focusSprite.setState(11);
                                                    }
                                                    linkedSprites = null;
                                                } else if (result == 2) {
                                                    facingLeft = !facingLeft;
                                                    setState(61);
                                                    posY = lastHeight;
                                                    if (focusSprite != null) {
                                                        focusSprite.setState(14);
                                                        focusSprite.posY = lastHeight;
                                                    }
                                                    linkedSprites = null;
                                                }
                                            }
                                            break handled;
                                        }
                                        case 79:
                                        case 80:
                                            velY = 0;
                                            if (Game.anyInputHeldPressed(16388)) {
                                                velY = -1024;
                                            } else if (Game.anyInputHeldPressed(33024)) {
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
                                            updateTransition();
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
                                            if (feetTile >= 12 && aboveFeetTile >= 12 && aboveFeetTile != 23 || feetTile >= 12 || belowFeetTile >= 12) {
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
                                            if (Game.anyInputHeldPressed(16388)) {
                                                velY = -1024;
                                            } else if (Game.anyInputHeldPressed(33024)) {
                                                velY = 1024;
                                            }
                                            // With no partner, the sprite jumps 16 pixels up and
                                            // falls in state 23. The return skips the rest of the
                                            // updateHero.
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
                                                Game.hero.posX = radix - rod;
                                            } else if (Game.isKeyPressed(8256)) {
                                                facingLeft = true;
                                                Game.hero.posX = radix + rod;
                                            }
                                            if (partner.kind == 31) {
                                                if (velY < 0 && bounds[1] < partner.bounds[1] + 20) {
                                                    velY = 0;
                                                } else if (velY > 0 && bounds[1] + (velY >> 8) > partner.bounds[3]) {
                                                    handleInput();
                                                    Game.hero.setCarrier((Sprite) null);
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
                                                        Game.hero.setCarrier((Sprite) null);
                                                        break handled;
                                                    }
                                                } else if (velY < 0 && bounds[1] < tail.bounds[3]) {
                                                    velY = 0;
                                                } else if (velY > 0 && bounds[3] > partner.bounds[3]) {
                                                    setState(0);
                                                    Game.hero.setCarrier((Sprite) null);
                                                    break handled;
                                                }
                                            }
                                            if (velY == 0) {
                                                setState(94);
                                                if (partner.kind == 31) {
                                                    velY = 256;
                                                    if (bounds[1] + (velY >> 8) > partner.bounds[3]) {
                                                        handleInput();
                                                        Game.hero.setCarrier((Sprite) null);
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
                                            int ov = Game.hero.state == 96 ? 98 : 99;
                                            Game.hero.setState(ov);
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
                                                Game.playMusicTrackFlag(5, 1, false);
                                            }
                                            if (checkFrameEnd()) {
                                                canAttack = true;
                                                setState(11);
                                            }
                                            break handled;
                                        case 104:
                                            countdown++;
                                            if (Game.anyInputHeldPressed(16388)) {
                                                setState(29);
                                            } else if (countdown > minX) {
                                                posY += 46;
                                                setState(23);
                                            }
                                            showMarker(29, Game.hero.posX, Game.hero.posY - 26);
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
                                    Game.pendingCameraX = facingLeft ? posX - 182 : posX - 26;
                                    Game.pendingCameraY = posY - 87;
                                    if (aimed && (Game.isKeyPressed(0x400E) || Game.anyInputHeldPressed(0x400E))) {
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
                            resetCooldown();
                            velX = 0;
                            velY = 0;
                            speedScale = 0;
                            if (Game.anyInputHeldPressed(94324)) {
                                child = null;
                                handleInput();
                                break handled;
                            }
                            if (checkFrameEnd()) {
                                child = null;
                                setState(headTile > 12 ? 11 : 0);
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
                            if ((hitDelay == 0 && Game.anyInputHeldPressed(8256)) || hitDelay == 1) {
                                facingLeft = false;
                                velX = 0x6AA;
                            } else if ((hitDelay == 0 && Game.anyInputHeldPressed(4112)) || hitDelay == 2) {
                                facingLeft = true;
                                velX = -0x6AA;
                            }
                        }
                        // Pressing away from the wall in a fall tries a ledge grab behind the
                        // sprite. facingLeft is flipped for the test and restored if the grab
                        // fails.
                        if ((state == 23 || state == 24) && group != 5
                                && (facingLeft ? (Game.isKeyPressed(8256) || Game.anyInputHeldPressed(8256)) : (Game.isKeyPressed(4112) || Game.anyInputHeldPressed(4112)))) {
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
                        if (feetTile >= 12 && aboveFeetTile >= 12 && aboveFeetTile != 23 || feetTile >= 12 || belowFeetTile >= 12) {
                            land(false);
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
                            resolveWalls(true);
                            if (canWallJump
                                    && (state != 7 || phase >= 9)
                                    && (facingLeft ? Game.getTileId((bounds[0] - 1) / 16, bounds[1] / 16) >= 12
                                    : Game.getTileId((bounds[2] + 1) / 16, bounds[1] / 16) >= 12)
                                    && minX != 0 && !stepUp && ((!facingLeft ? ceilingTile == 20 : wallTile == 20)
                                    || (!facingLeft ? ceilingTile == 22 : wallTile == 22))) {
                                minX = 0;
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
                                if (!facingLeft ? ceilingTile == 22 : wallTile == 22) {
                                    speedScale = 0;
                                    accX = 0;
                                    velY = 0;
                                    velX = 0;
                                    setState(7);
                                    nextActionId = 4;
                                } else if (!facingLeft ? (Game.getTileId((bounds[2] + 1) / 16, bounds[1] / 16 - 1) == 20
                                        && Game.getTileId((bounds[2] + 1) / 16, bounds[3] / 16) == 20) : (Game.getTileId((bounds[0] - 1) / 16, bounds[1] / 16 - 1) == 20
                                        && Game.getTileId((bounds[0] - 1) / 16, bounds[3] / 16) == 20)) {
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
                            if ((facingLeft ? leftFeetTile : rightFeetTile) != 20 && (facingLeft ? leftFeetTile : rightFeetTile) != 22) {
                                velX = 0;
                                accX = 0;
                                startRecoil(1706);
                            }
                            savedY = posY;
                            holdingRight = false;
                        }
                        break handled;
                    }
                    // Wall-hold tail: up or toward-wall input climbs into state 5 unless headTile
                    // is 20. A wall that is no longer 20 or 22 drops the sprite.
                    if ((Game.anyInputHeldPressed(16388) || facingLeft && Game.anyInputHeldPressed(8776) || !facingLeft && Game.anyInputHeldPressed(4242)) && headTile != 20) {
                        setState(5);
                    }
                    if ((facingLeft ? wallTile : ceilingTile) != 20 && (facingLeft ? wallTile : ceilingTile) != 22) {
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
        // A feetTile or headTile of 2, or standing on a spring, kills at once by forcing state 38.
        if (feetTile == 2 || headTile == 2 || isOnSpring()) {
            velY = 0;
            speedScale = 0;
            setState(38);
            return;
        }
        if (autoPlay) {
            setState(91);
            if (focusSprite.kind == 18) {
                focusSprite.setState(31);
            } else {
                focusSprite.setState(17);
            }
            return;
        }
        checkAttackRange();
        if (godMode) {
            setState(92);
            if (focusSprite.kind == 18) {
                focusSprite.setState(32);
            } else {
                focusSprite.setState(18);
            }
            return;
        }
        // A value of 6 in any of these tile fields triggers the interaction once every 30 frames.
        if ((headTile == 6 || feetTile == 6 || aboveFeetTile == 6) && Game.frameCounter % 30 == 0) {
            handleInteraction(42, 4, 0, this);
        }
        if (canAttack && !bossDefeated) {
            if (Game.isKeyPressed(65568)) {
                velX = 0;
                velY = 0;
                speedScale = 0;
                if (state != 11) {
                    setState(52);
                } else {
                    setState(101);
                }
                comboStep = 0;
                nextActionId = -1;
            } else if ((Game.isKeyPressed(16388) || Game.anyInputHeldPressed(16388)) && isThreatInRange()) {
                blockSpawned = false;
                velX = 0;
                velY = 0;
                speedScale = 0;
                setState(89);
                focusSprite.setState(16);
                Game.incrementStat(0);
                focusSprite.child = null;
                comboStep = 0;
                nextActionId = -1;
            }
        }

        // The mount can only be boarded from its state 16, from inside its horizontal bounds,
        // facing the same way and with the up or forward key. colorIdx 0 allows one state-59
        // boarding when the mount's minX is 70.
        if (Game.secondaryFocus != null && Game.secondaryFocus.groundY == 1 && !companionControlled && Game.secondaryFocus.state == 16
                && (Game.isKeyPressed(16388) || Game.anyInputHeldPressed(16388)
                || facingLeft && (Game.isKeyPressed(2) || Game.anyInputHeldPressed(2))
                || !facingLeft && (Game.isKeyPressed(8) || Game.anyInputHeldPressed(8)))
                && facingLeft == Game.secondaryFocus.facingLeft
                && posX > Game.secondaryFocus.bounds[0]
                && posX < Game.secondaryFocus.bounds[2] && isPassableKind(Game.hero.state)) {
            if (colorIdx == 0) {
                if (Game.secondaryFocus.minX == 70) {
                    Game.hero.setState(59);
                    colorIdx = 1;
                } else {
                    Game.hero.setState(106);
                    Game.secondaryFocus.countdown = 0;
                }
                Game.hero.velX = 0;
                Game.hero.velY = 0;
                Game.hero.speedScale = 0;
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
                setState(19);
                nextActionId = 45;
            } else if ((Game.anyInputHeldPressed(16388) && facingLeft || Game.anyInputHeldPressed(2))
                    && (Game.getTileId(bounds[0] / 16, bounds[1] / 16) == 3 || Game.getTileId(bounds[2] / 16, bounds[1] / 16) == 3)) {
                facingLeft = true;
                setState(19);
                nextActionId = 45;
            } else if ((Game.anyInputHeldPressed(16388) && !facingLeft || Game.anyInputHeldPressed(8))
                    && (Game.getTileId(bounds[0] / 16, bounds[1] / 16) == 5 || Game.getTileId(bounds[2] / 16, bounds[1] / 16) == 5)) {
                facingLeft = false;
                setState(19);
                nextActionId = 45;
            } else if ((Game.anyInputHeldPressed(16388) || state == 95) && isSolidColumn(facingLeft, 0)) {
                if (tryGrabLedge(0)) {
                    speedScale = 0;
                    velY = 0;
                    velX = 0;
                } else {
                    setState(8);
                    velX = 0;
                    velY = -0x0800;
                }
            } else if ((Game.isKeyPressed(0x400E) || Game.anyInputHeldPressed(0x400E) || isKeyHeld(0x400E))
                    && state != 11 && state != 12 && (onGround || carrier != null)) {
                if (checkPipeEntry()) {
                    Game.resetInput();
                    setState(0);
                } else {
                    setState(14);
                    lastHeight = posY;
                    if (checkWallSide()) {
                        hitDelay = 0;
                        Game.clearInput(0x705E);
                        velX = 0;
                    }
                    if (Game.isKeyPressed(16388) || Game.anyInputHeldPressed(16388) || isKeyHeld(16388)) {
                        // hitDelay stores the jump direction for the airborne code: 1 is right, 2
                        // is left, 0 is free. The clearInput calls stop the same press from being
                        // read again.
                        hitDelay = velX > 0 ? 1 : velX < 0 ? 2 : 0;
                        Game.clearInput(16388);
                    }
                    if (Game.isKeyPressed(2) || Game.anyInputHeldPressed(2) || isKeyHeld(2)) {
                        Game.clearInput(2);
                        hitDelay = 2;
                        facingLeft = true;
                    }
                    if (Game.isKeyPressed(8) || Game.anyInputHeldPressed(8) || isKeyHeld(8)) {
                        Game.clearInput(8);
                        hitDelay = 1;
                        facingLeft = false;
                    }
                    if (group != 1)
                        velX = 0;
                    computeBounds();
                    // A solid tile next to the head in the direction of travel cancels the
                    // horizontal push of the jump.
                    if ((velX < 0 && Game.getTileId(bounds[0] / 16 - 1, bounds[1] / 16) >= 12)
                            || (velX > 0 && Game.getTileId(bounds[2] / 16 + 1, bounds[1] / 16) >= 12)) {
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
                    alignRight();
                    posX += 1;
                } else {
                    alignLeft();
                    posX -= 1;
                }
            }
            savedY = posY;
        }

        // Any up or toward-wall input while airborne latches minX = 1. The wall checks use it
        // on the following ticks.
        if (canWallJump && (Game.anyInputHeldPressed(16388) || Game.isKeyPressed(16388)
                || facingLeft && (Game.anyInputHeldPressed(8264) || Game.isKeyPressed(8264))
                || !facingLeft && (Game.anyInputHeldPressed(4114) || Game.isKeyPressed(4114)))) {
            minX = 1;
        }

        // Conveyor tiles 24 to 27 move an idle or state-12 sprite by ±1024. Tiles 26 and 27 push
        // left.
        if ((feetTile == 24 || feetTile == 25 || feetTile == 26 || feetTile == 27)
                && ((velX == 0 && (state == 0 || state == 11)) || state == 12)) {
            velX = feetTile == 26 || feetTile == 27 ? -1024 : 1024;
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

    private void advanceState() {
        switch (this.state) {
            case 24: {
                this.resolveWalls(true);
                if (!(this.feetTile >= 12 && this.aboveFeetTile >= 12 && this.aboveFeetTile != 23 || this.feetTile >= 12 || this.belowFeetTile >= 12)) {
                    this.speedScale = 1024;
                    return;
                }
                savedY = this.posY;
                this.land(false);
                return;
            }
            case 73: {
                if (Game.partner.state == 28) break;
                this.posY += 42;
                this.setState(24);
                break;
            }
            case 26: {
                if (!this.checkFrameEnd()) break;
                this.setState(0);
                Game.deathFrames = 27;
                companionControlled = false;
                Game.hudDirty = true;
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
        this.minX = 0;
        this.computeBounds();
        blockSpawned = true;
        canAttack = true;
        if (this.state == 11) {
            int speed;
            steer: {
                blockSpawned = false;
                if (Game.anyInputHeldPressed(4112)) {
                    if (this.facingLeft) {
                        this.setState(12);
                        // Only a press against the facing direction starts a move; a press with
                        // the direction just turns the sprite around in place. The speed is 0 when
                        // something is ahead or a bounce-off applies, otherwise -853 below
                        // stageIndex 4 and -1536 from level 4 up.
                        speed = this.isBlockedAhead() || this.canBounceOff() ? 0 : (Game.stageIndex < 4 ? -853 : -1536);
                        this.velX = speed;
                        break steer;
                    } else {
                        this.facingLeft = true;
                        break steer;
                    }
                }
                if (Game.anyInputHeldPressed(8256)) {
                    if (!this.facingLeft) {
                        this.setState(12);
                        // Mirror of the left-hand branch: the same speeds with a positive sign.
                        speed = this.isBlockedAhead() || this.canBounceOff() ? 0 : (Game.stageIndex < 4 ? 853 : 1536);
                        this.velX = speed;
                    } else {
                        this.facingLeft = false;
                    }
                }
            }
            // Without key 16388 held, state 11 ends here and reports grounded only when at an edge
            // or carried. With it held, the general key checks below still run.
            if (!Game.anyInputHeldPressed(16388)) {
                return this.onGround || this.carrier != null;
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
        if (Game.anyInputHeldPressed(33024)) {
            // With 33024 held, a standing or carried sprite goes through the neutral path, which
            // can enter state 10. A moving sprite switches to state 12 instead.
            if (this.velX == 0 || this.carrier != null) return this.handleNeutralInput();
            this.setState(12);
            return true;
        }
        // Key 1 starts state 58 only with footing (at an edge or carried), and stops all movement
        // first.
        if (Game.anyInputHeldPressed(1) && (this.onGround || this.carrier != null)) {
            this.velX = 0;
            this.velY = 0;
            this.setState(58);
            return true;
        }
        if (Game.anyInputHeldPressed(8256)) {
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
        if (Game.anyInputHeldPressed(4112)) {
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
        if (!this.onGround && this.carrier == null) {
            this.startRecoil(0);
            blockSpawned = false;
            canAttack = false;
            return false;
        }
        // A headTile above 12 forces state 11. The block below can then move on to state 13 in the
        // same call.
        if (this.headTile > 12) {
            this.setState(11);
        }
        if (this.state == 11) {
            // The check for state 13 uses the tile one row above the top bound (bounds[1] / 16 -
            // 1). A value of 12 or less lets it go ahead, and the keys are reset so the press is
            // not acted on twice.
            if (Game.getTileId(this.posX / 16, this.bounds[1] / 16 - 1) <= 12 && Game.anyInputHeldPressed(16388)) {
                this.setState(13);
                Game.resetInput();
            }
            return true;
        } else if (Game.anyInputHeldPressed(33024)) {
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
        if (!this.onGround && this.carrier == null) {
            this.startRecoil(0);
            blockSpawned = false;
            canAttack = false;
            return false;
        }
        // A tile of 10 or more at the top bound blocks walking. The sprite enters state 10 and
        // returns false.
        if (Game.getTileId(this.posX / 16, this.bounds[1] / 16) >= 10) {
            this.setState(10);
            return false;
        }
        // When feetTile is in 19..23 and the tile ahead in the facing direction is 8, the
        // sprite stops instead of walking.
        if (this.feetTile > 18 && this.feetTile <= 23 && (this.facingLeft && this.wallTile == 8 || !this.facingLeft && this.ceilingTile == 8)) {
            this.setState(0);
            this.velX = 0;
        } else if (this.state != 11 && this.state != 12) {
            if (this.state != 1) {
                // fallBase is only reset when entering state 1, so it keeps counting while state 1
                // goes on.
                fallBase = 0;
            }
            this.setState(1);
            if (this.feetTile != 25 && this.feetTile != 24 && this.feetTile != 26 && this.feetTile != 27) {
                // Speeds are in 1/256-pixel units, the same scale as the << 8 used elsewhere.
                // Ahead tiles 18..23 slow the walk to 682 from 1706. Moves 24..27 use 341 or 2048,
                // chosen by whether the move matches the facing direction.
                this.velX = this.facingLeft ? (this.wallTile >= 18 && this.wallTile <= 23 ? -682 : -1706) : (this.ceilingTile >= 18 && this.ceilingTile <= 23 ? 682 : 1706);
            } else if (this.facingLeft) {
                this.velX = this.feetTile == 25 || this.feetTile == 24 ? -341 : -2048;
            } else {
                this.velX = this.feetTile == 26 || this.feetTile == 27 ? 341 : 2048;
            }
        }
        // velY follows the slope of feetTile: half of velX for 14/15/24/25, the negated half
        // for 16/17/26/27, 1:1 for 12/13 and one third for 28..33. For example, velX -1706 on move
        // 16 gives velY 853.
        if (this.feetTile == 14 || this.feetTile == 15 || this.feetTile == 24 || this.feetTile == 25) {
            this.velY = this.velX >> 1;
        } else if (this.feetTile == 17 || this.feetTile == 16 || this.feetTile == 27 || this.feetTile == 26) {
            this.velY = -this.velX >> 1;
        } else if (this.feetTile == 12) {
            this.velY = this.velX;
        } else if (this.feetTile == 13) {
            this.velY = -this.velX;
        } else if (this.feetTile == 28 || this.feetTile == 29 || this.feetTile == 30) {
            this.velY = this.velX / 3;
        } else if (this.feetTile == 33 || this.feetTile == 32 || this.feetTile == 31) {
            this.velY = -this.velX / 3;
        }
        // Upward velY is clamped to 0, so slope walking can push the sprite down but never lift
        // it.
        if (this.velY >= 0) return true;
        this.velY = 0;
        return true;
    }

    private static boolean isThreatInRange() {
        if (focusSprite != null && focusSprite.health > 0 && focusSprite.isFacedByPlayer() && focusSprite.kind == 26 && focusSprite.state != 16 && focusSprite.state != 9 && focusSprite.state != 6) {
            focusSprite.updatePlayerDistance();
            // The threat must be within 8 units of the player vertically and have a collectedMask
            // below 40. updatePlayerDistance runs first so that collectedMask is current.
            return focusSprite.collectedMask < 40 && Math.abs(focusSprite.posY - Game.hero.posY) < 8;
        }
        return false;
    }

    private void checkGrabRange() {
        autoPlay = false;
        if (this.state == 91 || this.state == 92) return;
        if (focusSprite == null) return;
        if (focusSprite.kind != 18 && focusSprite.kind != 26) return;
        if (focusSprite.health <= 0) return;
        this.computeBounds();
        // The grab window is 21 units to either side of the player's center and reaches up to 55
        // above focusSprite.posY. It applies only while falling (velY > 0).
        int playerCenterX = (this.bounds[0] + this.bounds[2]) / 2;
        int playerBottomY = this.bounds[3];
        focusSprite.updatePlayerDistance();
        if (focusSprite.posX < playerCenterX + 21 && focusSprite.posX > playerCenterX - 21 && playerBottomY > focusSprite.posY - 55 && this.velY > 0 && Sprite.isSolidKind(Game.hero.state) && !Sprite.isHazardKind(Game.hero.state)) {
            this.accX = 0;
            this.velX = 0;
            this.posX = focusSprite.posX;
            // The sprite snaps onto focusSprite, 20 units above it, with horizontal motion
            // cleared. autoPlay marks that the snap happened this frame.
            this.posY = focusSprite.posY - 20;
            autoPlay = true;
        }
    }

    private void checkAttackRange() {
        godMode = false;
        if (this.state == 91 || this.state == 92) return;
        if (focusSprite == null) return;
        if (focusSprite.kind != 18 && focusSprite.kind != 26) return;
        if (focusSprite.health <= 0) return;
        focusSprite.updatePlayerDistance();
        // canAttack comes from this frame's handleInput and neutral paths, so those must run
        // before this check.
        if (focusSprite.collectedMask < 30 && focusSprite.isFacedByPlayer() && !focusSprite.isFacingPlayer() && Game.isKeyPressed(65568) && canAttack) {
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
        if (Game.isKeyPressed(16388) || Game.anyInputHeldPressed(16388)) {
            globalTimer |= 16388;
        }
        if (Game.isKeyPressed(8) || Game.anyInputHeldPressed(8)) {
            globalTimer |= 8;
        }
        if (Game.isKeyPressed(2) || Game.anyInputHeldPressed(2)) {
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
        int far = (this.posX - Game.hero.posX) > 60 ? 1 : 0;
        int notFar = (Game.hero.posX - this.posX) > 60 ? 1 : 0;
        int nearX = Math.abs(this.posY - Game.hero.posY) <= 8 ? 1 : 0;
        int notNearX = (Game.hero.posY - this.posY) < 80 && (this.posY - Game.hero.posY) < 80 && nearX == 0 ? 1 : 0;
        // Move 19, headTile 9 or any right timer at 2 suppresses every chase trigger for this
        // frame.
        if (this.feetTile == 19 || this.headTile == 9 || rightBelow1 == 2 || rightBelow2 == 2 || rightBelow3 == 2 || rightBelow4 == 2) {
            notNearX = 0;
            nearX = 0;
            notFar = 0;
        }
        if (lastFrameState != this.state) {
            lastFrameState = this.state;
        }
        this.resolveWalls(this.state <= 17);
        // If none of the four timers on the facing side reaches 12, notNearX is cleared.
        if (this.facingLeft && leftBelow1 < 12 && leftBelow2 < 12 && leftBelow3 < 12 && leftBelow4 < 12 || !this.facingLeft && rightBelow1 < 12 && rightBelow2 < 12 && rightBelow3 < 12 && rightBelow4 < 12) {
            notNearX = 0;
        }
        switch (this.state) {
            case 6: {
                if (this.phase >= 3) {
                    this.velX = 0;
                }
                // On the last frame of state 6, the sprite snaps onto the player, sets the player
                // to state 50 and moves on to state 9.
                if (this.phase >= this.animation.getFrameCount(this.state) - 1) {
                    this.velX = 0;
                    this.posX = Game.hero.posX;
                    this.posY = Game.hero.posY;
                    Game.hero.setState(50);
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
                this.facingLeft = Game.hero.posX <= this.posX;
                // The sprite stays idle unless a chase trigger holds and it is more than 20 units
                // away horizontally.
                if (notNearX == 0 && (far == 0 && notFar == 0 || nearX == 0) || Math.abs(this.posX - Game.hero.posX) <= 20) break;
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
                this.facingLeft = Game.hero.posX <= this.posX;
                this.velX = this.facingLeft ? -1706 : 1706;
                // Beyond 120 units the chase speed doubles to 3412.
                if (Math.abs(this.posX - Game.hero.posX) > 120) {
                    this.velX *= 2;
                }
                if (!this.onGround && this.carrier == null) {
                    // Without footing, the sprite recoils at half speed if any timer on the facing
                    // side is at 12 or more. Otherwise it jumps (state 14).
                    if (this.facingLeft && (leftBelow1 >= 12 || leftBelow2 >= 12 || leftBelow3 >= 12 || leftBelow4 >= 12) || !this.facingLeft && (rightBelow1 >= 12 || rightBelow2 >= 12 || rightBelow3 >= 12 || rightBelow4 >= 12)) {
                        this.velX /= 2;
                        this.startRecoil(0);
                        return;
                    }
                    this.setState(14);
                    return;
                }
                if (this.velX != 0) {
                    int edgeKind = this.facingLeft ? this.lastTile : this.nextTile;
                    int aheadTile = this.facingLeft ? this.wallTile : this.ceilingTile;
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
                    if (notNearX != 0 && (nearX == 0 || Math.abs(this.posX - Game.hero.posX) > 20)) break;
                    this.velX = 0;
                    this.setState(10);
                    return;
                } else {
                    this.setState(12);
                    if (Math.abs(this.posX - Game.hero.posX) <= 20) {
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
                        Game.hero.setState(44);
                        savedY = Game.hero.posY;
                        Game.hero.showMarker(32, this.posX, Game.hero.posY - 20);
                        blockedUp = false;
                        // The player's velocity closes the gap to 27 units short of the sprite
                        // over 14 steps, in 1/256 units.
                        Game.hero.velX = this.posX - Game.hero.posX - (this.facingLeft ? -27 : 27) << 8;
                        Game.hero.velX /= 14;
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
                if (this.headTile >= 20 && this.velY < 0) {
                    this.startRecoil(0);
                }
                // This uses the same landing-tile test as advanceState state 24.
                if (this.velY > 0 && (this.feetTile >= 12 && this.aboveFeetTile >= 12 && this.aboveFeetTile != 23 || this.feetTile >= 12 || this.belowFeetTile >= 12)) {
                    this.land(false);
                }
                if (this.checkFrameEnd()) {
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
                    this.applyPose(this.headTile > 12 ? 2 : 10, 9);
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
                if (Game.secondaryFocus == null || Game.secondaryFocus.groundY != 1 || !Game.secondaryFocus.isNearCamera()) break;
                // A sprite off the camera's vertical span (cameraY to cameraY+258) is placed 5
                // units above the camera.
                if (this.posY < Game.cameraY || this.posY > Game.cameraY + 208 + 50) {
                    this.posY = Game.cameraY - 5;
                }
                // The follow target is 15 units behind the player and 50 above. Each axis moves at
                // 1365 until it is within 10.
                int targetX = Game.hero.posX + (Game.hero.facingLeft ? 15 : -15);
                int targetY = Game.hero.posY - 50;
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


  private void updatePlayer() {
    if ((Game.cheatMode && Game.isKeyPressed(1024))) {
      Game.changeScreen(15);
      return;
    }
    // free movement: each direction key shifts the position directly
    if (levelCleared) {
      velY = 0;
      velX = 0;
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
    if (state <= 0) {
      state = 0;
    }
    Math.abs(posY - Game.hero.posY);
    if (lastFrameState != state) {
      lastFrameState = state;
    }
    // Physics runs only for states 17 and below. Higher states drive motion themselves.
    resolveWalls(state <= 17);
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
      setState(5);
    }

    if ((Game.isKeyPressed(16398))
      && (!blocked) && (state != 2) && (state != 40) && (state != 41) && (state != 22)
      && (state != 30) && (state != 31)) {
      if (Game.isKeyPressed(2)) {
        facingLeft = true;
      } else if (Game.isKeyPressed(8)) {
        facingLeft = false;
      }
      if (checkPipeEntry()) {
        setState(10);
        return;
      }
      if ((state == 10) || (state == 12)) {
        resolveCollisionY();
      }
      // A tile above 12 at the head forces the low posture (state 2) instead of the standing one.
      if (headTile > 12) {
        setState(2);
        return;
      }
      // Only when both the left and right neighbours at head height are below 12 does the player
      // enter climb mode 28 and lock input.
      if ((Game.getTileId((bounds[0] - 1) / 16, bounds[1] / 16) < 12)
        && (Game.getTileId((bounds[2] + 1) / 16, bounds[1] / 16) < 12)) {
        velX = 0;
        setState(28);
        lockInput(0);
      }
      return;
    } else {
      switch (state) {
        case 2: 
          velX = 0;
          if (!handleIdleInput()) {
            startRecoil(0);
          }
          break;
        case 3: 
        case 4:
          unlockInput();
          if (checkFrameEnd()) {
            if (state == 4) {
              setState(2);
            } else {
              setState(10);
            }
          }
          break;
        case 5: 
          if (checkFrameEnd()) {
            Game.changeScreen(12);
          }
          break;
        case 10: 
        case 27: 
          handleIdleInput();
          break;
        case 11: 
          velX = 0;
          accX = 0;
          velY = 0;
          speedScale = 0;
          if (checkFrameEnd()) {
            setState(10);
            unlockInput();
          }
          break;
        case 12: 
          if (velX != 0) {
            int stepHeight = (facingLeft ? lastTile : nextTile);
            int aheadWallTile = (facingLeft ? wallTile : ceilingTile);
            // a wall ahead with a low step: climb it (states 23..25)
            if (aheadWallTile >= 19) {
              if ((stepHeight == 1) && (carrier == null)) {
                velX = 0;
                velY = 0;
                setState(23);
                break;
              }
              if ((stepHeight == 2) && (carrier == null)) {
                velX = 0;
                velY = 0;
                setState(24);
                break;
              }
              if ((stepHeight == 3) && (carrier == null)) {
                velX = 0;
                velY = 0;
                setState(25);
                break;
              }
            }
          }
          handleIdleInput();
          break;
        case 14: 
          velY = 0;
          velX = 0;
          if (checkFrameEnd()) {
            setState(15);
            velX = (facingLeft ? -1536 : 1536);
            velY = -2560;
          }
          break;
        case 15: 
          speedScale = 1024;
          if ((phase == 1) && (frameTicks == 0) && (state != 13)) {
            velX = (facingLeft ? -1536 : 1536);
            velY = -2560;
          }
          if ((isBlockedAhead()) && (state == 13)) {
            velX = (velX > 0 ? 682 : -682);
          }
          if ((headTile >= 20) && (velY < 0)) {
            startRecoil(0);
          }
          if (velY > 0) {
            if ((((feetTile >= 12) && (aboveFeetTile >= 12) && (aboveFeetTile != 23))
              || (feetTile >= 12) || (belowFeetTile >= 12))) {
              land(false);
            }
          }

          if (checkFrameEnd()) {
            applyPose(17, 36);
            resolveWalls(true);
          }
          break;
        case 16: 
        case 17: 
          if ((feetTile >= 12) || (belowFeetTile >= 12)) {
            // A landing more than 96 pixels below savedY is fatal. Shorter falls land
            // normally.
            if (posY - savedY > 96) {
              setState(5);
            } else {
              land(false);
            }
            break;
          }

          speedScale = 1024;
          if (tryGrabLedge(0)) {
            speedScale = 0;
            velY = 0;
            velX = 0;
          }
          if ((state != 16) && (checkFrameEnd())) {
            setState(16);
          }
          break;
        case 19: 
          if (group != 21) {
            setState(20);
          }
          break;
        case 20: 
          if (checkFrameEnd()) {
            posX += (facingLeft ? -8 : 8);
            applyPose(headTile > 12 ? 2 : 10, 9);
          }
          break;
        case 22: 
        case 41: 
          velX = 0;
          if (checkFrameEnd()) {
            if (state == 22) {
              setState(2);
            } else {
              setState(10);
            }
          }
          break;
        case 23: 
        case 24: 
        case 25: 
          if (checkFrameEnd()) {
            if (carrier == null) {
              // States 23, 24 and 25 raise the sprite by 16, 32 and 48 pixels, that is one, two or
              // three tiles, matching stepHeight 1 to 3 as chosen in state 12. Standing on a
              // platform instead snaps the sprite onto the platform top.
              posY -= (state - 23 + 1) * 16;
            } else {
              posY = (carrier.bounds[1] + 1);
            }

            // Shifts forward by half the sprite width so the sprite ends up on top of the step,
            // not at its edge.
            posX += (!facingLeft ? (bounds[2] - bounds[0]) / 2 : -(bounds[2] - bounds[0]) / 2);

            applyPose(10, 9);
          }
          break;
        case 26: 
          velY = 0;
          velX = 0;
          break;
        case 28: 
          scanEnvironment();
          if (Game.hero.state == 73) {
            Game.hero.posX = (Game.partner.posX + 0);
            Game.hero.posY = (Game.partner.posY - 10);
            if (Game.hero.health <= 0) {
              Game.changeScreen(12);
              break;
            }
          } else if (Game.hero.state == 38) {
            Game.changeScreen(12);
            break;
          }
          velX = 0;
          velY = 0;
          int horizontal = 0;
          int vertical = 0;
          if (Game.isKeyPressed(1)) {
            setState(10);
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
            velX = (-limitLeft);
          } else if (horizontal < 0) {
            facingLeft = false;
            velX = limitTop;
          }
          if (vertical > 0) {
            velY = (-limitRight);
          } else if ((vertical < 0) && (grounded)) {
            velY = limitBottom;
            // A down speed of zero means there is nothing to hold on to below, so the climber
            // switches to the falling state 29.
            if (limitBottom == 0) {
              velX = 0;
              setState(29);
              break;
            }
          }
          // With no vertical key held, the climber drifts: it rises at bounceTimer when
          // scanEnvironment found ground underfoot, otherwise it sinks at no more than 512.
          if (velY == 0) {
            if (bounceTimer != 0) {
              velY = (-bounceTimer);
            } else {
              velY = (limitBottom > 512 ? 512 : limitBottom);
            }
          }
          break;
        case 29: 
          velY = 1365;
          if ((onGround) || (carrier != null)) {
            setState(10);
            unlockInput();
            Game.resetInput();
          }
          break;
        case 30: 
        case 31: 
          velX = 0;
          if (checkFrameEnd()) {
            setState(0);
            setCarrier((Sprite) null);
            unlockInput();
          }
          break;
        case 32: 
        case 33: 
        case 34: 
        case 35: 
        case 36: 
          if (Game.isKeyPressed(1)) {
            setState(10);
            unlockInput();
          }
          else if (Game.isKeyPressed(327712)) {
            setState(37);
          } else if ((!Game.anyInputHeldPressed(16398))
            && ((!Game.anyInputHeldPressed(8256)) || (!Game.partner.facingLeft))
            && ((!Game.anyInputHeldPressed(4112)) || (Game.partner.facingLeft))) {
            if (((Game.anyInputHeldPressed(33664))
              || ((Game.anyInputHeldPressed(8256)) && (!Game.partner.facingLeft))
              || ((Game.anyInputHeldPressed(4112)) && (Game.partner.facingLeft)))
              && (cooldownA > -44)) {
              cooldownA -= 2;
              // Maps the angle to one of five aim poses, 32 to 36. For example, angle -44 gives
              // 1/18 = 0 (state 32), 0 gives 45/18 = 2 (state 34), and 44 gives 89/18 = 4 (state
              // 36). The clamps keep the pose within range even if cooldownA drifts outside
              // -45..44.
              int step = (cooldownA + 45) / 18;
              if (step < 0) {
                step = 0;
              }
              if (step > 4) {
                step = 4;
              }
              setState(32 + step);
              // gravityTable holds one x,y pair per pose, indexed by (state - 32) * 2. The x offset
              // is mirrored when facing left. This line must run after setState, so the index uses
              // the new pose.
              cooldownB = (posX + gravityTable[(state - 32 << 1)] * (facingLeft ? -1 : 1));
              cooldownC = (posY + gravityTable[(state - 32 << 1) + 1]);
            }
          } else if (cooldownA < 44) {
            cooldownA += 2;
            int step = (cooldownA + 45) / 18;
            if (step < 0) {
              step = 0;
            }
            if (step > 4) {
              step = 4;
            }
            setState(32 + step);
            cooldownB = (posX + gravityTable[(state - 32 << 1)] * (facingLeft ? -1 : 1));
            cooldownC = (posY + gravityTable[(state - 32 << 1) + 1]);
          }

          computeTrajectory();
          break;
        case 37: 
          if (phase == 2) {
            pendingActor = new Sprite();
            pendingActor.kind = -1;
            pendingActor.animation = animation;
            pendingActor.setState(38);
            pendingActor.posX = cooldownB;
            pendingActor.posY = cooldownC;
            pendingActor.velX = (facingLeft ? -10 : 10);
            bonusScore = cooldownB;
            comboCount = cooldownC;
            launchSpeed = cooldownA;
          }
          if (checkFrameEnd()) {
            setState(10);
            unlockInput();
          }
          break;
        case 40: 
          resolveWalls(true);
          if ((!onGround) && (carrier == null)) {
            startRecoil(0);
            break;
          }
          if (state == 40) {
            velX = (facingLeft ? -1536 : 1536);
          }
          if (((isBlockedAhead()) || ((canBounceOff()) && (!Game.anyInputHeldPressed(12368))))
            && (velX != 0)) {
            velX = 0;
            applyPose(state, 4);
            minX = 0;
          }

          // Each state-40 cycle that ends with minX above zero restarts the animation from frame
          // 0 and uses up one repeat. A blocked step sets minX to 0 so the move ends.
          if (checkFrameEnd()) {
            if (minX > 0) {
              minX -= 1;
              setState(40);
              frameEnded = false;
              phase = 0;
              frameTicks = 0;
            } else {
              velX = 0;
              setState(group == 2 ? 2 : 10);
              if (state == 10) {
                resolveCollisionY();
                if (headTile > 12) {
                  setState(2);
                }
              }
            }
          }
          break;
        case 42: 
          velX = 0;
          accX = 0;
          velY = 0;
          speedScale = 0;
          if (checkFrameEnd()) {
            setState(43);
          }
          break;
        case 43: 
        case 45: 
          if ((Game.isKeyPressed(327712)) || (Game.isKeyPressed(33024)) || (Game.isKeyPressed(1))) {
            velX = 0;
            setState(44);
            heldObject.chooseTarget();
          } else if (Game.anyInputHeldPressed(4112)) {
            if (!facingLeft) {
              velX = 0;
              facingLeft = true;
              setState(46);
              heldObject.active = 4;
              heldObject.countdown = Game.partner.animation.getDuration(46);
            } else if ((onGround) || (carrier != null))
            {
              int aheadX = bounds[0] - 5;
              if ((Game.getTileId(aheadX / 16, (bounds[3] + 1) / 16) < 12)
                || (Game.getTileId(aheadX / 16, bounds[3] / 16) >= 12)) {
                // Moves only the sub-tile remainder, bounds[0] % 16 pixels, when the tile ahead
                // has no floor or is solid. This keeps the carrier from stepping off an edge or
                // into a wall.
                velX = (-(bounds[0] % 16 << 8));
              } else {
                velX = -1365;
              }
              setState(45);
            } else {
              startRecoil(0);
              heldObject.chooseTarget();
              unlockInput();
              heldObject = null;
            }
          }
          else if (Game.anyInputHeldPressed(8256)) {
            if (facingLeft) {
              velX = 0;
              facingLeft = false;
              setState(46);
              heldObject.active = 4;
              heldObject.countdown = Game.partner.animation.getDuration(46);
            } else if ((onGround) || (carrier != null))
            {
              int aheadX = bounds[2] + 5;
              if ((Game.getTileId(aheadX / 16, (bounds[3] + 1) / 16) < 12)
                || (Game.getTileId(aheadX / 16, bounds[3] / 16) >= 12)) {
                // Same edge guard for the right side, using the pixels left to the tile's right
                // border.
                velX = (16 - bounds[2] % 16 - 1 << 8);
              } else {
                velX = 1365;
              }
              setState(45);
            } else {
              startRecoil(0);
              heldObject.chooseTarget();
              unlockInput();
              heldObject = null;
            }
          } else {
            velX = 0;
            setState(43);
          }
          break;
        case 44: 
          if (checkFrameEnd()) {
            setState(10);
            unlockInput();
            heldObject = null;
          }
          break;
        case 46: 
          velX = 0;
          if (checkFrameEnd()) {
            setState(43);
          }
          break;
        default: 
          if (checkFrameEnd()) {
            setState(10);
          }
          break;
      }
    }
    // Tile 2 at the head or feet, or touching the hazard, kills the player. Otherwise tile 6
    // triggers handleInteraction only once every 30 frames.
    if ((feetTile == 2) || (headTile == 2) || (isOnSpring())) {
      velY = 0;
      speedScale = 0;
      setState(5);
    } else if (((headTile == 6) || (feetTile == 6) || (aboveFeetTile == 6)) && (Game.frameCounter % 30 == 0))
    {
      handleInteraction(42, 9, 0, this);
    }
  }

  private boolean handleIdleInput() {
    if ((!debugDraw) && (!carryLocked)) {
      if (state == 2) {
        if (Game.anyInputHeldPressed(4112))
        {
          if (facingLeft) {
            setState(40);
            if ((isBlockedAhead()) || (canBounceOff())) {
              velX = 0;
            } else {
              velX = (Game.stageIndex < 4 ? -853 : -1536);
            }
          } else {
            facingLeft = true;
          }
        } else if (Game.anyInputHeldPressed(8256))
        {
          if (!facingLeft) {
            setState(40);
            if ((isBlockedAhead()) || (canBounceOff())) {
              velX = 0;
            } else {
              velX = (Game.stageIndex < 4 ? 853 : 1536);
            }
          } else {
            facingLeft = false;
          }
        }
        if (!Game.anyInputHeldPressed(16388)) {
          return (onGround) || (carrier != null);
        }
      }
      if ((Game.isKeyPressed(1))
        && (Game.getTileId((bounds[0] + bounds[2]) / 2 / 16, bounds[1] / 16 - 1) <= 12)) {
        accX = 0;
        velX = 0;
        speedScale = 0;
        velY = 0;
        setState(34);
        lockInput(1);
        cooldownA = 0;
        // setState(34) just before this line makes the index 4, which is the centre pose for
        // cooldownA 0.
        cooldownB = (posX + gravityTable[(state - 32 << 1)] * (facingLeft ? -1 : 1));
        cooldownC = (posY + gravityTable[(state - 32 << 1) + 1]);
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
    accX = 0;
    velX = 0;
    speedScale = 0;
    velY = 0;
    return true;
  }

  private boolean handleStandInput() {
    velX = 0;
    velY = 0;
    if ((onGround) || (carrier != null)) {
      if (state == 2) {
        if ((Game.getTileId((bounds[0] + bounds[2]) / 2 / 16, bounds[1] / 16 - 1) <= 12)
          && (Game.anyInputHeldPressed(16388))) {
          setState(41);
          Game.resetInput();
        }
      } else if (Game.anyInputHeldPressed(33024)) {
        setState(22);
      } else if (state != 10) {
        setState(10);
      }
    } else {
      startRecoil(0);
      return false;
    }
    return true;
  }

  private boolean beginRunning() {
    velY = 0;
    if (!onGround) {
      updateOnGround();
    }
    if ((onGround) || (carrier != null)) {
      if (Game.getTileId(posX / 16, bounds[1] / 16) >= 10) {
        setState(22);
        return false;
      }
      setState(12);
      if ((feetTile != 25) && (feetTile != 24) && (feetTile != 26) && (feetTile != 27)) {
        if (facingLeft) {
          // Wall tiles 18 to 23 ahead slow the start of a run from 1706 to 682.
          velX = ((wallTile < 18) || (wallTile > 23) ? -1706 : -682);
        } else {
          velX = ((ceilingTile < 18) || (ceilingTile > 23) ? 1706 : 682);
        }
      } else if (facingLeft) {
        if ((feetTile == 25) || (feetTile == 24)) {
          velX = -341;
        } else {
          velX = -2048;
        }
      } else if ((feetTile == 26) || (feetTile == 27)) {
        velX = 341;
      } else {
        velX = 2048;
      }

      // follow the slope of the tile under the feet
      if ((feetTile == 14) || (feetTile == 15) || (feetTile == 24) || (feetTile == 25)) {
        // Slope tiles set a vertical speed proportional to the horizontal one: half, equal, or one
        // third. Only downward components survive the clamp below, so walking uphill relies on
        // collision handling.
        velY = (velX >> 1);
      } else if ((feetTile == 17) || (feetTile == 16) || (feetTile == 27) || (feetTile == 26)) {
        velY = (-velX >> 1);
      } else if (feetTile == 12) {
        velY = velX;
      } else if (feetTile == 13) {
        velY = (-velX);
      } else if ((feetTile == 28) || (feetTile == 29) || (feetTile == 30)) {
        velY = (velX / 3);
      } else if ((feetTile == 33) || (feetTile == 32) || (feetTile == 31)) {
        velY = (-velX / 3);
      }
      if (velY < 0) {
        velY = 0;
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
    limitLeft = 1365;
    limitTop = 1365;
    limitRight = 1365;
    limitBottom = 1365;
    bounceTimer = 0;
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

    boolean wallFreeDir = (Game.getTileId(leftTile, topTile - 0) < 12)
      && (Game.getTileId(rightTile, topTile - 0) < 12);

    boolean leftFree = (leftClear) && (Game.getTileId(leftTile - 1, topTile) != 8)
      && (Game.getTileId(leftTile - 1, bottomTile) != 8);

    boolean rightFree = (rightClear) && (Game.getTileId(rightTile + 1, topTile) != 8)
      && (Game.getTileId(rightTile + 1, bottomTile) != 8);

    boolean topFree = (wallFreeDir) && (Game.getTileId(leftTile, topTile - 0) != 8)
      && (Game.getTileId(rightTile, topTile - 0) != 8);
    int centerTile = posX / 16;
    int feetTile = (bounds[3] + 1) / 16;

    boolean wallSupportDir = (Game.getTileId(centerTile, feetTile + 1) < 10)
      && (Game.getTileId(centerTile, feetTile + 2) < 10);
    if (!leftFree) {
      // The distance to the blocked side, in pixels within the tile, is scaled by 2/3 and shifted
      // by 8 into velocity units, so the climber slows to stop at the wall edge. For example,
      // bounds[0] % 16 = 9 gives 6 << 8 = 1536, which is clamped to 1365. A value of 3 gives 512.
      limitLeft = (bounds[0] % 16 * 2 / 3 << 8);
      if (limitLeft > 1365) {
        limitLeft = 1365;
      }
    }
    if (!rightFree) {
      // Mirrors the left case using the pixels remaining to the tile's right edge, 15 - bounds[2]
      // % 16.
      limitTop = ((15 - bounds[2] % 16) * 2 / 3 << 8);
      if (limitTop > 1365) {
        limitTop = 1365;
      }
    }

    if (!topFree) {
      limitRight = 0;
    }
    if ((Game.hero.state == 73) && (limitRight > 512)) {
      limitRight = 512;
    }

    if (!wallSupportDir) {
      // Without support below, downward speed is limited to the pixels left to the bottom of the
      // current tile. For example, posY % 16 = 14 gives 1 << 8 = 256.
      limitBottom = (15 - posY % 16 << 8);
      if (limitBottom > 1365) {
        limitBottom = 1365;
      }
    }

    grounded = true;
    // A solid tile just below either edge blocks climbing down. If the top is free, the climber is
    // lifted by at most the pixels needed to clear that tile, posY % 16 + 1. For example, 3 gives
    // 4 << 8 = 1024.
    if ((Game.getTileId(leftTile, posY / 16 + 1) >= 12) || (Game.getTileId(rightTile, posY / 16 + 1) >= 12)) {
      if (topFree) {
        bounceTimer = 1365;
        if (bounceTimer > posY % 16 + 1 << 8) {
          bounceTimer = (posY % 16 + 1 << 8);
        }
      }
      grounded = false;
    }
  }

  /**
   * Switches the soft-key layout to 15 plus the given offset. While blocked is true, the
   * generic key branch at the top of updatePlayer is skipped, so the current state's own case
   * handles input.
   */
  static final void lockInput(int layout) {
    blocked = true;
    Game.hudRight.setState(15 + layout);
  }

  /**
   * Reverses lockInput and restores layout 14. Every state that ends an input-locked action
   * (aiming, throwing, climbing, carrying) calls this, so a path that skips it leaves the player
   * ignoring the generic key branch.
   */
  static final void unlockInput() {
    blocked = false;
    Game.hudRight.setState(14);
  }

  final void findHazardBox() {
    actorPool = null;
    for (int index = 0; index < Game.activeCount; index++) {
      if ((Game.activeObjects[index] != null)
        && ((Game.activeObjects[index].kind == 49) || (Game.activeObjects[index].kind == 52))
        && (Game.activeObjects[index].isNearCamera())) {
        actorPool = Game.activeObjects[index].computeBounds();
        break;
      }
    }
  }

  // walks along the aiming line until it leaves the screen or hits a wall or the hazard box
  final void computeTrajectory() {
    findHazardBox();
    int dir = facingLeft ? -1 : 1;
    int x;
    for (x = cooldownB;; x += dir) {
      // Doubles the rise before halving so the next line can round it half away from zero. For
      // example, a rise of 3 gives a half of 2, and a rise of -3 gives -2.
      // Game.angleCosine(cooldownA) must not be zero. cooldownA stays within -44..44 here, which
      // only holds that off if Game.angleCosine is in degrees.
      int rise = 2 * (x - cooldownB) * Game.angleSine(cooldownA) / Game.angleCosine(cooldownA) * dir;
      int half = rise >= 0 ? (rise + 1) / 2 : (rise - 1) / 2;
      int y = cooldownC - half;
      // actorPool is refreshed by findHazardBox before the scan, and holds the bounds of the first
      // near-camera sprite of kind 49 or 52.
      if ((x < Game.cameraX) || (x > Game.cameraX + 208) || (Game.getTileId(x / 16, y / 16) >= 12) || ((actorPool != null) && (containsPoint(x, y, actorPool)))) {
        break;
      }
    }
    cooldownD = (x - dir);
    // Uses plain truncating division, not the doubled-and-rounded form from the loop. The end y
    // can therefore differ by one pixel from the last y the loop tested.
    cooldownE = (cooldownC - (cooldownD - cooldownB) * Game.angleSine(cooldownA) / Game.angleCosine(cooldownA) * dir);
  }

  static final boolean containsPoint(int x, int y, int[] box) {
    if ((x >= box[0]) && (x <= box[2]) && (y >= box[1]) && (y <= box[3])) {
      return true;
    }
    return false;
  }

  static final void updateProjectile() {
    if (pendingActor != null) {
      pendingActor.posX += pendingActor.velX;
      // Uses the same rounding as computeTrajectory, so the flying projectile follows the
      // previewed aim line. Its start point and angle were captured when it was created in state
      // 37.
      int rise = 2 * (pendingActor.posX - bonusScore) * Game.angleSine(launchSpeed) / Game.angleCosine(launchSpeed) * (pendingActor.velX < 0 ? -1 : 1);
      int half = rise >= 0 ? (rise + 1) / 2 : (rise - 1) / 2;
      pendingActor.posY = (comboCount - half);
      pendingActor.updateAnimation();
      if ((!pendingActor.isNearCamera()) || (Game.getTileId(pendingActor.posX / 16, pendingActor.posY / 16) >= 12)) {
        pendingActor = null;
      }
    }
  }

  private void updateAttackState() {
    if (kind != 15) {
      return;
    }
    Sprite target;
    switch (state) {
      case 0:
        if (checkFrameEnd()) {
          setState(1);
        }
        break;
      case 1:
      case 2:
        computeBounds();

        if (companionControlled) {
          target = Game.partner;
        } else {
          target = Game.hero;
        }
        // alerted allows only one hit per attack cycle. It is static, so it is shared by every
        // attacking sprite and is reset only in state 3.
        if ((rectsOverlap(attackBounds, target.bounds)) && (!alerted)) {
          target.handleInteraction(42, 4, 0, this);
          alerted = true;
        }
        if ((hp != 2) && (checkFrameEnd())) {
          setState(3);
        }
        break;
      case 3:
        checkFrameEnd();
        // Fires when the frame counter's remainder matches lastId. groundY must not be zero. State 5
        // then counts countdown down from attackTime before restarting.
        if (Game.frameCounter % groundY == lastId) {
          countdown = attackTime;
          alerted = false;
          setState(5);
        }
        break;
      case 5:
        countdown -= 1;
        if (countdown < 0) {
          setState(0);
        }
        break;
    }
  }

  private boolean accumulateCharge(int key, int max, int increment, int decrement) {
    if (Game.isKeyPressed(key)) {
      charge += increment;
    } else {
      charge -= decrement;
    }
    if (charge < 0) {
      charge = 0;
    }
    if (charge > max) {
      charge = max;
    }
    // Returns true only while charge sits at max. The clamp keeps charge within 0..max.
    if (charge >= max) {
      return true;
    }
    return false;
  }

  private void checkTrigger() {
    // Clears a scroll limit once the camera has reached the edge this trigger set.
    if (((minX == 10) && (bounds[0] == Game.clampLeft)) || ((minX == 11) && (bounds[2] == Game.clampRight)) || ((minX == 12) && (bounds[1] == Game.clampTop)) || ((minX == 13) && (bounds[3] == Game.clampBottom))) {
      switch (minX) {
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
    // Type 1 triggers act only while the main sprite overlaps attackBounds. The other types act
    // whenever the trigger is in view.
    if ((minX != 1) || (rectsOverlap(sprite.bounds, attackBounds))) {
      switch (minX) {
        case 0:
        case 2:
          if (rectsOverlap(sprite.bounds, bounds)) {
            Game.setCameraTarget(this);
          } else if (Game.cameraTarget != null && !rectsOverlap(sprite.bounds, Game.cameraTarget.bounds)) {
            Game.clearCameraTarget();
          }
          if ((rectsOverlap(sprite.bounds, bounds)) && (Game.cameraTarget != null) && (Game.findObjectById(Game.cameraTarget.maxX) != null) && (isMissing(Game.findObjectById(Game.cameraTarget.maxX)))) {
            Game.clearCameraTarget();
            Game.removeObject(this);
          }

          break;
        case 1:
          if ((Game.cameraTarget == null) && (rectsOverlap(sprite.bounds, attackBounds))) {
            Game.setCameraTarget(this);
          }
          if ((Game.cameraTarget != null) && (isMissing(Game.findObjectById(Game.cameraTarget.maxX)))) {
            Game.clearCameraTarget();
            Game.removeObject(this);
          }
          break;
        case 3:
          if (rectsOverlap(sprite.bounds, bounds)) {
            // The warp keeps the offset between attackBounds' far corner and posX, so the
            // destination is shifted relative to activeCam.
            if (attackBounds[2] - posX != 0) {
              Game.targetCameraX = (Game.activeCam.posX - (attackBounds[2] - posX));
            }
            if (attackBounds[3] - posY != 0) {
              Game.targetCameraY = (Game.activeCam.posY - (attackBounds[3] - posY));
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
        switch (state) {
            case 3:
                if (drawDisabled) {
                    // While the timer runs, overlap is not checked again. When the count reaches
                    // 0, flag 0x20 is set before removal, which is the flag isCleared tests for
                    // ordinary types.
                    if (--countdown <= 0) {
                        stopTimer();
                        flags |= 0x20;
                        Game.removeObject(this);
                        return;
                    }
                    break;
                }
                if (rectsOverlap(Game.hero.bounds, bounds)) {
                    startTimer(maxX);
                    // globalCounter is forced to at least 1 whatever the maxX value was.
                    if (globalCounter <= 0) {
                        globalCounter = 1;
                    }
                    // The countdown is minX divided by 66, using integer division. For example,
                    // minX 660 gives 10 ticks, and anything below 66 gives 0, which ends the
                    // timer on the next tick.
                    countdown = minX / 66;
                    return;
                }
                break;
            case 4:
                if (Game.hero.state != 38 && rectsOverlap(Game.hero.bounds, bounds)) {
                    Game.changeScreen(15);
                    return;
                }
                break;
            case 8:
            case 18:
                // With no target set, the player is used. The trigger fires once and then removes
                // itself.
                if (this.partner == null) {
                    this.partner = Game.hero;
                }
                if (rectsOverlap(this.partner.bounds, bounds)) {
                    // A type 49 target counts only in state 9, and a type 30 target only with
                    // active 5. Otherwise the trigger waits for a later tick.
                    if (this.partner.kind == 49 && this.partner.state != 9) {
                        return;
                    }
                    if (this.partner.kind == 30 && this.partner.active != 5) {
                        return;
                    }
                    if (this.partner.kind == 29 && this.partner.state == 5 && this.partner.active == 1) {
                        this.partner.active = 4;
                    }
                    activate(groundY, minX);
                    Game.removeObject(this);
                    return;
                }
                break;
            case 11:
                Game.changeScreen(12);
                return;
            case 15:
                // Unlike the cases above, a linkedId of 0 is not looked up here.
                if (this.partner == null && linkedId > 0) {
                    this.partner = Game.findObjectById(linkedId);
                }
                // The trigger fires as soon as the linked sprite is cleared or cannot be found.
                if (this.partner != null && !this.partner.isCleared()) {
                    break;
                }
                activate(groundY, minX);
                Game.removeObject(this);
                return;
            case 16:
                {
                    if (this.partner == null && linkedId != -1) {
                        this.partner = Game.findObjectById(linkedId);
                    }
                    // When no linked sprite is found, the player becomes the target, but testing
                    // starts on the next tick.
                    if (this.partner == null) {
                        this.partner = Game.hero;
                        return;
                    }
                    computeBounds();
                    if (rectsOverlap(this.partner.bounds, bounds)) {
                        if (this.partner.kind == 49 && this.partner.state != 9) {
                            return;
                        }
                        if (this.partner.kind == 30 && this.partner.active != 5) {
                            return;
                        }
                        // A type 0 target hands control to the partner and stores the partner's y.
                        // Any other target hands control back to the player.
                        if (this.partner.kind == 0) {
                            companionControlled = true;
                            Game.partner.health = 150;
                            savedY = Game.partner.posY;
                            unlockInput();
                            if (Game.partner.state == 28 && rectsOverlap(Game.partner.bounds, bounds) && Game.stageIndex == 6) {
                                Game.hero.setState(73);
                                Game.hero.posX = Game.partner.posX + 0;
                                Game.hero.posY = Game.partner.posY - 10;
                            } else {
                                Game.partner.setState(10);
                                Game.partner.timer = 101;
                                Game.hero.timer = 100;
                                if (maxX == 0) {
                                    Game.hero.setState(90);
                                } else {
                                    Game.hero.setState(0);
                                }
                            }
                        } else {
                            companionControlled = false;
                            Game.partner.timer = 100;
                            Game.hero.timer = 101;
                            Game.hero.setState(90);
                            if (maxX == 0) {
                                Game.partner.setState(27);
                            } else {
                                Game.partner.setState(10);
                            }
                        }
                        // The target's motion is zeroed so it does not drift while the scene
                        // changes.
                        this.partner.speedScale = 0;
                        this.partner.accX = 0;
                        this.partner.velY = 0;
                        this.partner.velX = 0;
                        Game.deathFrames = 27;
                        activate(groundY, minX);
                        Game.removeObject(this);
                        return;
                    }
                    break;
                }
            case 17:
                if (this.partner == null && linkedId != -1) {
                    this.partner = Game.findObjectById(linkedId);
                }
                if (this.partner == null) {
                    this.partner = Game.hero;
                }
                if (rectsOverlap(this.partner.bounds, bounds)) {
                    if (this.partner.kind == 49 && this.partner.state != 9) {
                        return;
                    }
                    if (this.partner.kind == 30 && this.partner.active != 5) {
                        return;
                    }
                    if (this.partner.kind == 29 && this.partner.state == 5 && this.partner.active == 1) {
                        this.partner.active = 4;
                        Game.removeObject(this);
                        return;
                    }
                    Sprite moved;
                    if ((moved = Game.findObjectById(groundY)) != null) {
                        moved.speedScale = 0;
                        moved.accX = 0;
                        moved.velY = 0;
                        moved.velX = 0;
                        // In this case minX and maxX carry the destination x and y, and attackFrame
                        // carries the state to set, where a negative value keeps the current
                        // state.
                        moved.posX = minX;
                        moved.posY = maxX;
                        if (attackFrame >= 0) {
                            moved.setState(attackFrame);
                        }
                    }
                    Game.removeObject(this);
                }
                break;
            default:
                break;
        }
    }

    private static void startTimer(int limit) {
        drawDisabled = true;
        globalCounter = limit;
    }

    private static void stopTimer() {
        drawDisabled = false;
    }

    private void activate(int targetId, int activationMode) {
        // An event with this id takes precedence over any sprite with the same id. Mode 0 marks
        // the event as silent before it plays.
        if (Game.findSpriteIndex(targetId) > -1) {
            if (activationMode == 0) {
                Game.inCutscene = true;
            }
            Game.refreshSpriteFrames(Game.findSpriteIndex(targetId));
            return;
        }
        Sprite other;
        if ((other = Game.findObjectById(targetId)) == null) {
            return;
        }
        // For type 37, minX 1 or 7 clears flags 0x20 and 0x80, unlocks the switch and camera, and
        // is consumed by setting minX to -1. minX 2 becomes 1, so a second activation unlocks
        // it.
        if (other.kind == 37) {
            if (other.minX == 1 || other.minX == 7) {
                other.flags &= ~0x20;
                other.flags &= ~0x80;
                cameraLocked = false;
                Game.clampLeft = 0;
                Game.clampRight = 0;
                other.minX = -1;
                return;
            }
            if (other.minX == 2) {
                other.minX = 1;
                return;
            }
        } else {
            if (other.kind == 28) {
                other.active = 1;
                other.setState(1);
                return;
            }
            // Other types toggle active between 0 and 1. Any nonzero value goes back to 0.
            if (other.active == 0) {
                other.active = 1;
                return;
            }
            other.active = 0;
        }
    }

    private boolean isCleared() {
        // A stunned sprite is never counted as cleared, whatever its type.
        if (attackStep > 0) {
            return false;
        }
        if (kind == 18) {
            if (attackFrame == 1) {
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
        if (kind == 38) {
            // && binds tighter than ||: type 38 is cleared at zero health unless groundY is 1, or in
            // state 7 regardless of health.
            if (health <= 0 && groundY != 1 || state == 7) {
                return true;
            }
            return false;
        }
        if (kind == 50) {
            if (state == 12) {
                return true;
            }
            return false;
        }
        if (kind == 26) {
            if (health <= 0 && state == 12) {
                return true;
            }
            return false;
        }
        if (kind == 19) {
            return false;
        }
        if (kind == 28) {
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
        if (Game.levelIndex == 1) {
            amount *= 2;
        } else if (Game.levelIndex == 2) {
            amount *= 100;
        }
        // The flash is set before the invincibility (updatesPaused) check, so an invincible player
        // still flashes while taking no damage.
        Game.flashFrames = 6;
        if (updatesPaused && this == Game.hero) {
            return;
        }
        bounceCount += amount;
        health -= amount;
    }

    private void updateBoss() {
        computeBounds();
        // A negative attackStep with the player in state 102 starts a 25-tick stun. Positive values
        // then count down in the switch below.
        if (attackStep < 0 && Game.hero.state == 102) {
            attackStep = 25;
        }
        switch (kind) {
            case 18:
                if (attackStep > 0) {
                    attackStep--;
                    updateThrowerStunned();
                    return;
                }
                updateThrower();
                return;
            case 26:
                updateMovement();
                return;
            case 38:
                if (attackStep > 0) {
                    attackStep--;
                    updateBruteStunned();
                    return;
                }
                updateBrute();
                return;
            case 50:
                if (attackStep > 0) {
                    attackStep--;
                    return;
                }
                updateState();
                break;
            default:
                break;
        }
    }

    private void facePlayer() {
        facingLeft = (companionControlled ? Game.partner : Game.hero).posX < posX;
    }

    /**
     * Any existing effect in another state is dropped, so at most one marker, in the requested
     * state, is kept.
     */
    public final void showMarker(int markerState, int markerX, int markerY) {
        if (child != null && child.state != markerState) {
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

    final boolean isFacingPlayer() {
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
        updatePlayerDistance();
        // The partner stands in for the player while control is swapped.
        active2 = canEngage(companionControlled ? Game.partner : Game.hero);
        if (active2) {
            // facePlayer sets facingLeft when the player is to the left. Inverting it leaves the
            // sprite pointing at the player, because a sprite without facingLeft moves toward negative x.
            if (kind != 50 || groundY != 2 && groundY != 3 && state != 15 && state != 17 && state != 16 && state != 18 && state != 13) {
                facePlayer();
                facingLeft = !facingLeft;
            }
            clampTrackingX(ammo, animSpeed);
        }
        if (health <= 0) {
            child = null;
        }
        if (kind == 50) {
            // Type 50 attacks inside ammoMax or in the 46..93 band. Other types attack between
            // 63 and ammoMax, or when within 23.
            hasTarget = active2 && (collectedMask <= ammoMax || collectedMask <= 93 && collectedMask >= 46);
        } else {
            hasTarget = active2 && (collectedMask <= ammoMax && collectedMask >= 63 || collectedMask <= 23);
        }
        int bottom = bounds[3];
        int front;
        if (facingLeft) {
            front = bounds[2];
            int offset = 0;
        } else {
            front = bounds[0];
            int offset = 0;
        }
        // checks the tile just below the front edge
        canJump = Game.getTileId(front / 16, bottom / 16 + 1) >= 12;
    }

    final void updatePlayerDistance() {
        Sprite player = companionControlled ? Game.partner : Game.hero;
        int dx = posX - player.posX;
        int offsetX = 0;
        int offsetY = 0;
        if (dx > 0) {
            // This is the gap between the two boxes on the facing side, not between centres. It is
            // negative when the boxes overlap, which still passes the "<= 23" close-range test.
            collectedMask = bounds[0] - player.bounds[2];
            return;
        }
        if (dx < 0) {
            int right = bounds[2];
            collectedMask = player.bounds[0] - right;
            return;
        }
        // The same x counts as distance 0.
        collectedMask = 0;
    }

    private boolean canEngage(Sprite other) {
        // Type 50 skips the reach test, but any sprite with no health never engages.
        if (kind != 50 && hasBlockBetween(other) || health <= 0) {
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
        if (holdTimer > 0) {
            holdTimer--;
        }
        if (holding) {
            updateThrownProjectile();
            // The projectile is switched off once its pixel x is back within 48 px of the thrower
            // on the side the thrower faces.
            if (facingLeft && holdY >> 8 <= posX + 48 || !facingLeft && holdY >> 8 >= posX - 48) {
                holding = false;
            }
        }
        int delay = delays[Game.levelIndex];
        updateSenses();
        // A queued state is applied once, before the state logic, and then cleared. The stunned
        // update queues 11 this way when health runs out.
        if (nextActionId != -1) {
            setState(nextActionId);
            nextActionId = -1;
        }
        switch (state) {
            case 0:
                velX = 0;
                if (active2) {
                    if (hasTarget) {
                        // Close range waits 5 ticks and longer range 10 before acting.
                        if (collectedMask <= 63) {
                            countdown = 5;
                        } else {
                            countdown = 10;
                        }
                        setState(1);
                        break;
                    }
                    if (--countdown <= 0 && canJump) {
                        setState(2);
                    }
                }
                break;
            case 1:
                velX = 0;
                if (--countdown <= 0) {
                    if (!hasTarget) {
                        if (active2 && canJump) {
                            setState(2);
                        }
                        break;
                    }
                    if (collectedMask <= 63) {
                        setState(30);
                        break;
                    }
                    // While the partner is controlled no throw is started, and the method returns
                    // before handleEnemyCollision for this tick.
                    if (companionControlled) {
                        return;
                    }
                    // Whether a throw is high or low is chosen at random for each throw. The flags
                    // and frame of the previous throw are reset first.
                    climbing = Game.randomRange(0, 2) == 0;
                    sliding = false;
                    pushing = false;
                    holdX = 0;
                    // The shift binds weaker than the addition, so this is (posX ± 48) << 8: the
                    // offset is added in pixels and the sum is then turned into fixed point.
                    holdY = posX + (facingLeft ? 48 : -48) << 8;
                    pushX = posY - (climbing ? 24 : 24) << 8;
                    pushY = Game.hero.posX + (facingLeft ? -25 : 25) << 8;
                    // The high throw aims 50 px above the player's y and the low throw 15 px below
                    // it, both in fixed point.
                    slideTimer = climbing ? Game.hero.posY - 50 << 8 : Game.hero.posY + 15 << 8;
                    climbTimer = facingLeft ? 1792 : -1792;
                    // Slope of the throw, kept in fixed point. For example, with climbTimer -1792 (7
                    // px per tick), a horizontal gap of -100 px (-25600) and a vertical gap of +40
                    // px (10240), pushTimer is -1792 * 10240 / -25600 = 716, just under 3 px per
                    // tick.
                    pushTimer = climbTimer * (slideTimer - pushX) / (pushY - holdY);
                    // State 22 is the high throw and 23 is the low one.
                    setState(22 + (climbing ? 0 : 1));
                }
                break;
            case 2:
                velX = !facingLeft ? -853 : 853;
                if (active2) {
                    if (hasTarget) {
                        countdown = 5;
                        setState(1);
                    }
                } else {
                    setState(0);
                }
                if (!canJump) {
                    setState(0);
                }
                break;
            case 5:
            case 6:
                velX = 0;
                if (checkFrameEnd()) {
                    countdown = 10;
                    setState(1);
                }
                break;
            case 7:
                velX = 0;
                Game.hero.velX = velX / 2;
                if (checkFrameEnd()) {
                    facePlayer();
                    facingLeft = !facingLeft;
                    velX = 0;
                    if (health > 0) {
                        if (holdTimer > 0) {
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
                if (child != null && state == 8) {
                    child = null;
                    maxX = 0;
                }
                active2 = true;
                velX = 0;
                velY = 0;
                if (checkFrameEnd()) {
                    setState(9);
                }
                break;
            case 9:
                velX = 0;
                velY = 0;
                if (checkFrameEnd()) {
                    setState(10);
                }
                break;
            case 10:
                // Only the animation delay changes here, to twice the normal delay in state 10 and
                // six times in state 13.
                delay *= 2;
                break;
            case 11:
                if (checkFrameEnd()) {
                    if (health > 0) {
                        setState(0);
                        break;
                    }
                    setState(12);
                }
                break;
            case 12:
                velX = 0;
                velY = 0;
                if (checkFrameEnd()) {
                    Game.incrementStat(0);
                    computeBounds();
                    // The sprite gives up the active boss slot only if it holds it.
                    if (focusSprite == this) {
                        focusSprite = null;
                    }
                    setState(18);
                }
                break;
            case 13:
                delay *= 6;
                break;
            case 14:
                // The hit lands once, on the first tick of frame 5.
                if (this.phase == 5 && frameTicks == 0) {
                    Game.hero.handleInteraction(42, 4, 0, this);
                }
                if (checkFrameEnd()) {
                    setState(0);
                }
                break;
            case 18:
                maxX = 0;
                health = 0;
                Game.removeObject(this);
                break;
            case 19:
                if (checkFrameEnd()) {
                    setState(0);
                }
                break;
            case 20:
                if (isBreakableKind(Game.hero.state) && collectedMask < 214) {
                    if (collectedMask < 100) {
                        velX = 0;
                        if (checkFrameEnd()) {
                            setState(19);
                        }
                        break;
                    }
                    velX = !facingLeft ? -1706 : 1706;
                    break;
                }
                velX = 0;
                break;
            case 21:
                if (checkFrameEnd()) {
                    setState(30);
                }
                break;
            case 22:
            case 23:
                // The projectile is released on animation frame 2. States 27 and 28 then wait
                // until it has come back.
                if (this.phase == 2) {
                    holding = true;
                    break;
                }
                if (checkFrameEnd()) {
                    if (climbing) {
                        setState(27);
                        break;
                    }
                    setState(28);
                }
                break;
            case 24:
                velX = 0;
                if (checkFrameEnd()) {
                    countdown = 5;
                    setState(1);
                    break;
                }
                // Equal left and right edges mean the current frame has no attack box.
                if (attackBounds[0] != attackBounds[2] && rectsOverlap(Game.hero.bounds, attackBounds)) {
                    if (companionControlled) {
                        Game.hero.facingLeft = Game.hero.posX >= posX;
                        Game.hero.setState(58);
                    }
                    // The hit applied depends on the player's state: 20 when jumping, 34 when in
                    // state 58 and facing this sprite, and 4 otherwise.
                    if (isSolidKind(Game.hero.state)) {
                        Game.hero.handleInteraction(20, 0, 0, this);
                    } else if (Game.hero.state == 58 && isFacedByPlayer()) {
                        Game.hero.handleInteraction(34, 0, 0, this);
                    } else {
                        Game.hero.handleInteraction(4, 0, 0, this);
                    }
                }
                if (companionControlled && attackBounds[0] != attackBounds[2] && rectsOverlap(Game.partner.bounds, attackBounds)) {
                    Game.partner.handleInteraction(4, 0, 0, this);
                }
                break;
            case 25:
                velX = 0;
                velY = 0;
                // maxX rises only when it equals maxHealth. Once it is above the limit, this
                // step no longer changes it.
                if (--countdown <= 0 && maxX == maxHealth) {
                    maxX++;
                }
                if (checkFrameEnd()) {
                    if (group == 30) {
                        setState(30);
                        break;
                    }
                    setState(0);
                }
                break;
            case 26:
                if (holdTimer <= 0) {
                    setState(0);
                }
                break;
            case 27:
            case 28:
                if (!holding) {
                    setState(0);
                }
                break;
            case 30:
                if (checkFrameEnd()) {
                    maxX = 0;
                    releaseChild();
                    setState(24);
                }
                break;
            case 31:
            case 32:
                if (checkFrameEnd()) {
                    health = 0;
                    setState(18);
                }
                break;
            default:
                break;
        }
        if (groundY == 1 && state < 0) {
            state += 0;
        }
        // Once charged, a marker sits midway between the sprite and the player. State 14 is used
        // when the player is more than ammo to the right and 17 when the player is that
        // far to the left. A marker of the other kind is replaced rather than moved.
        if (maxX >= maxHealth) {
            if (Game.hero.posX - posX > ammo) {
                if (child != null) {
                    if (child.state != 14) {
                        child = null;
                        showMarker(14, (Game.hero.posX + posX) / 2, bounds[3] - 3);
                    } else {
                        child.posX = (Game.hero.posX + posX) / 2;
                    }
                } else {
                    showMarker(14, (Game.hero.posX + posX) / 2, bounds[3] - 3);
                }
            } else if (posX - Game.hero.posX > ammo) {
                if (child != null) {
                    if (child.state != 17) {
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
        handleEnemyCollision(delay);
    }

    final void updateThrowerStunned() {
        int delay = delays[Game.levelIndex];
        updateSenses();
        switch (state) {
            case 0:
                velX = 0;
                break;
            case 7:
                velX = 0;
                if (checkFrameEnd()) {
                    facePlayer();
                    facingLeft = !facingLeft;
                    velX = 0;
                    setState(0);
                    if (health <= 0) {
                        nextActionId = 11;
                    }
                }
                break;
            default:
                velX = 0;
                setState(0);
                break;
        }
        if (groundY == 1 && state < 0) {
            state += 0;
        }
        if (child != null) {
            child.posX = posX;
        }
        handleEnemyCollision(delay);
    }

    private void updateThrownProjectile() {
        holdX++;
        if (holdX >= animation.getFrameCount(29)) {
            holdX = 0;
        }
        if (sliding) {
            holdY -= climbTimer;
            pushX -= pushTimer;
        } else {
            holdY += climbTimer;
            pushX += pushTimer;
            // The outward leg ends when x reaches or passes the target in the direction of travel.
            // The return leg then subtracts the same speeds, so the projectile retraces its own
            // path.
            if (facingLeft && holdY >= pushY || !facingLeft && holdY <= pushY) {
                sliding = true;
            }
        }
        // A throw can hit only once, on the way out or on the way back, because pushing
        // stays set until the next throw resets it.
        if (!pushing) {
            int[] box = new int[4];
            animation.getAnimRect(box, 29, holdX, 1, flags, 0, 0);
            // The hit box comes back relative to the projectile, so it is moved by the pixel
            // position (fixed point >> 8).
            box[0] += holdY >> 8;
            box[1] += pushX >> 8;
            box[2] += holdY >> 8;
            box[3] += pushX >> 8;
            // A high throw does no harm while the player is in state 58 and facing this sprite. A
            // low throw always hits on overlap.
            if (rectsOverlap(Game.hero.bounds, box) && (!climbing || Game.hero.state != 58 || !isFacedByPlayer())) {
                Game.hero.handleInteraction(4, 0, 0, this);
                pushing = true;
            }
        }
    }

    final void updateBrute() {
        updateSenses();
        if (nextActionId != -1) {
            setState(nextActionId);
            nextActionId = -1;
        }
        switch (state) {
            case 0:
                velX = 0;
                if (active2) {
                    if (focusSprite == null) {
                        focusSprite = this;
                    }
                    if (--countdown <= 0) {
                        // The next attack depends on the previous one. After attack 2, attack 1
                        // always follows.
                        maxX = chooseAttack();
                        cachedBounds[4] = 0;
                        switch (maxX) {
                            case 0:
                                setState(2);
                                break;
                            case 1:
                                setState(17);
                                // Three spawns are placed at the player's x -16, 0 and +16, each
                                // with small random jitter, and each is linked back to this brute
                                // by dirTimer.
                                for (int i = 0; i < 3; i++) {
                                    createChild(19, 17, 5, 102);
                                    targetSprite.flags |= 0x10;
                                    targetSprite.posX = Game.hero.posX + (i - 1) * 16 + Game.randomRange(-1, 1);
                                    targetSprite.posY = posY + 4;
                                    targetSprite.linkedId = dirTimer;
                                    Game.addObject(targetSprite);
                                    targetSprite = null;
                                }
                                break;
                            case 2:
                                minX = 100;
                                countdown = 11;
                                setState(19);
                                Game.hero.descend();
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            case 2:
                velX = 0;
                // countdown -8 lets the state move on before its animation ends.
                if (!checkFrameEnd() && countdown != -8) {
                    break;
                }
                countdown = 0;
                if (!hasTarget) {
                    if (active2 && canJump) {
                        setState(4);
                    }
                    break;
                }
                countdown = 0;
                setState(3);
                break;
            case 3:
                velX = 0;
                if (checkFrameEnd()) {
                    if (countdown > 0) {
                        setState(11);
                        break;
                    }
                    setState(8);
                    break;
                }
                // A player in state 58 and facing this sprite only takes the blocked hit.
                // Otherwise countdown is set to 1, which sends state 3 to 11 instead of 8 when it
                // ends.
                if (attackBounds[0] != attackBounds[2] && rectsOverlap(Game.hero.bounds, attackBounds)) {
                    if (Game.hero.state == 58 && isFacedByPlayer()) {
                        Game.hero.handleInteraction(34, 0, 0, this);
                        break;
                    }
                    if (Game.hero.state == 77) {
                        countdown = 1;
                        Game.hero.handleInteraction(42, 4, 0, this);
                        break;
                    }
                    countdown = 1;
                    cachedBounds[5]++;
                    Game.hero.handleInteraction(4, 0, 0, this);
                }
                break;
            case 4:
                velX = !facingLeft ? -2218 : 2218;
                if (active2) {
                    if (hasTarget) {
                        velX = 0;
                        setState(3);
                    }
                } else {
                    setState(0);
                }
                if (!canJump) {
                    setState(0);
                }
                break;
            case 5:
                {
                    child = null;
                    velX = 0;
                    Game.hero.velX = 0;
                    if (checkFrameEnd()) {
                        facePlayer();
                        facingLeft = !facingLeft;
                        velX = 0;
                        if (health > 0) {
                            // Each recovery counts countdown down. When it runs out, state 11
                            // repositions the brute instead of the state 10 pause.
                            if (--countdown <= 0) {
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
                velX = 0;
                velY = 0;
                if (checkFrameEnd()) {
                    if (focusSprite == this) {
                        focusSprite = null;
                    }
                    setState(7);
                }
                break;
            case 7:
                Game.removeObject(this);
                break;
            case 8:
                velX = 0;
                if (checkFrameEnd()) {
                    countdown = 25;
                    setState(9);
                    child = null;
                    if (groundY == 0) {
                        showMarker(32, posX, bounds[1] - 16);
                    }
                }
                break;
            case 9:
            case 10:
                velX = 0;
                if (--countdown <= 0) {
                    setState(11);
                }
                break;
            case 11:
                child = null;
                velX = 0;
                if (checkFrameEnd()) {
                    setState(16);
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
                velX = 0;
                if (checkFrameEnd()) {
                    setState(0);
                }
                break;
            case 13:
            case 14:
            case 15:
                child = null;
                break;
            case 16:
                active2 = true;
                // The brute arrives when the remaining gap is no more than one tick's step. At
                // speed 2218 that step is 2218 >> 8 = 8 px, so x is snapped to the target instead
                // of overshooting.
                if (Math.abs(posX - hp) - Math.abs(velX >> 8) <= 0) {
                    velX = 0;
                    posX = hp;
                    setState(12);
                    break;
                }
                if (posX < hp) {
                    facingLeft = false;
                } else {
                    facingLeft = true;
                }
                velX = facingLeft ? -2218 : 2218;
                break;
            case 17:
                if (checkFrameEnd()) {
                    setState(18);
                    countdown = 30;
                }
                break;
            case 18:
                if (--countdown <= 0) {
                    setState(0);
                }
                break;
            case 19:
                velX = 0;
                if (checkFrameEnd()) {
                    countdown = 5;
                    setState(0);
                    break;
                }
                // The grab repeats on every tick that the frame has an attack box.
                if (attackBounds[0] != attackBounds[2]) {
                    Game.hero.descend();
                    Game.hero.handleInteraction(43, 0, 0, this);
                }
                break;
            default:
                break;
        }
        // The marker is shown only for an unlinked brute on attack 0 after at least three landed
        // hits, and only while the player is not in state 58.
        if (active2 && (state == 3 || state == 4 || state == 2)) {
            if (Game.hero.state != 58 && groundY == 0 && maxX == 0 && cachedBounds[5] >= 3) {
                showMarker(0, Game.hero.posX, Game.hero.posY - 56);
                child.posX = Game.hero.posX;
            } else {
                child = null;
            }
        }
        handleEnemyCollision(delays[Game.levelIndex]);
    }

    final void updateBruteStunned() {
        updateSenses();
        switch (state) {
            case 0:
                velX = 0;
                break;
            case 5:
                child = null;
                if (checkFrameEnd()) {
                    facePlayer();
                    facingLeft = !facingLeft;
                    velX = 0;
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
        handleEnemyCollision(delays[Game.levelIndex]);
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
        switch (boostY) {
            case 0:
                if (boostX >= 3 && checkFrameEnd()) {
                    return 1;
                }
                if (boostX < 3) {
                    // The intro returns 2 as soon as the current actor's x falls below 44. It
                    // returns 1 once all three events are done and the state 78 animation has
                    // finished.
                    if (linkedSprites[boostX].posX < 44) {
                        return 2;
                    }
                    if (Game.isKeyPressed(scoreDigits[boostX])) {
                        boostX++;
                        if (boostX >= 3) {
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

  /**
   * Per-frame state machine for the enemy or boss that can carry the player; groundY 0 means
   * inactive and exits before any shared state is touched.
   */
  final void updateState() {
    if (this.groundY == 0) {
      return;
    }

    if (this.groundY == 1 || this.groundY == 2 || this.groundY == 3) {
      if (isNearCamera()) {
        Game.secondaryFocus = this;
      }
    }

    // With groundY 1, when near the camera and not in hero mode, the companion is forced into state
    // 28 every frame this holds.
    if (this.groundY == 1 && !companionControlled && isNearCamera()) {
      Game.partner.setState(28);
    }

    // While companionControlled is set the companion is the one attacked and tested for overlap;
    // otherwise the player is.
    Sprite target = companionControlled ? Game.partner : Game.hero;
    ammoMax = companionControlled ? 66 : 13;
    ammo = companionControlled ? -1 : 43;
    updateSenses();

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
          if (groundY == 1) {
            if (focusSprite == null) {
              focusSprite = this;
            }

            if (!hasTarget) {
              if (active2 && canJump) {
                setState(1);
              }
            } else {
              // Below a collected mask of 0x2e (46) the enemy goes to the grab sequence (13)
              // instead of a ranged attack.
              if (!companionControlled && collectedMask < 0x2e) {
                setState(13);
              } else {
                setState(companionControlled ? 8 : 3);
              }
            }
          } else if (groundY == 2 || groundY == 3) {
            setState(1);
          }
        }
      }
      case 1 -> {
        if (groundY == 3) {
          velX = !facingLeft ? -1194 : 1194;
        } else {
          velX = !facingLeft ? -853 : 853;
        }

        if (groundY == 1) {
          if (active2) {
            if (hasTarget) {
              velX = 0;

              if (!companionControlled && collectedMask < 0x2e) {
                setState(13);
              } else {
                setState(companionControlled ? 8 : 3);
              }
            }
          } else {
            setState(0);
          }
        } else if (groundY == 2 || groundY == 3) {
          // groundY 2/3 act as a pushing wall: an overlapping target is moved to this sprite's left
          // or right edge, keeping the target's own offset from its bounds to its position.
          if (rectsOverlap(bounds, target.bounds)) {
            if (posX >= target.posX) {
              target.posX = bounds[0] + (target.bounds[0] - target.posX);
            } else if (posX <= target.posX) {
              target.posX = bounds[2] + (target.bounds[2] - target.posX);
            }
          }

          // Reaching attackFrame when moving right-to-left, or attackTime when moving left, ends
          // the walk and turns the sprite inactive (groundY 0).
          if (!facingLeft && posX <= attackFrame || facingLeft && posX >= attackTime) {
            velX = 0;
            groundY = 0;
            setState(0);
          }
        }
      }
      case 3, 8 -> {
        velX = 0;

        // The projectile spawns once, on the first tick of phase 4; createChild leaves it in
        // targetSprite, which must be added and cleared here.
        if (this.phase == 4 && this.frameTicks == 0) {
          createChild(50, 40, 4, this.timer);
          targetSprite.posX += facingLeft ? 33 : -33;
          targetSprite.posY -= 48;
          // Speeds are in 1/256 pixel units spread over 6 steps, e.g. a 60-pixel gap gives
          // (60<<8)/6 = 2560.
          targetSprite.attackFrame = ((target.posX - this.posX) << 0x8) / 0x6;

          if (this.state == 3) {
            targetSprite.attackTime = 0;
          } else {
            // Shift binds looser than subtraction, so this is (midY - posY) << 8, then divided by
            // 6 on the next line; state 3 fires flat.
            targetSprite.attackTime = (target.bounds[1] + target.bounds[3]) / 0x2 - this.posY << 0x8;
            targetSprite.attackTime /= 0x6;
          }

          // This flag is reused on the projectile as "aim upward", not as facing.
          targetSprite.facingLeft = target.posY < this.posY;
          targetSprite.flags |= 0x10;
          targetSprite.groundY = -1;
          Game.addObject(targetSprite);
          targetSprite = null;
        }

        if (checkFrameEnd()) {
          setState(0);
        }
      }
      case 4 -> {
        // Projectile state: attackFrame and attackTime hold the velocities set when it was spawned.
        velX = this.attackFrame;
        velY = this.attackTime;

        if (rectsOverlap(bounds, Game.hero.attackBounds)) {
          velX = 0;
          velY = 0;
          setState(5);
        } else if (rectsOverlap(bounds, target.bounds)) {
          velX = 0;
          velY = 0;
          setState(5);

          // A hit while in hero mode ends hero mode: control returns to the player (timers
          // 100/101) and the companion is reset to state 28.
          if (companionControlled) {
            target.handleInteraction(0x2a, 0x17, 0, this);
            Game.deathFrames = 27;
            companionControlled = false;
            Game.partner.timer = 100;
            Game.hero.timer = 101;
            Game.partner.setState(28);
          } else {
            if (target.state != 58) {
              target.handleInteraction(0x2a, 0x4, 0, this);
            }
          }
        } else {
          // Removed once it leaves the visible area
          if (posX - Game.cameraX > 0xd0 || posX - Game.cameraX < 0 || posY - Game.cameraY > 0xd0 || posY - Game.cameraY < 0) {
            Game.removeObject(this);
          }
        }
      }
      case 5, 12 -> {
        if (checkFrameEnd()) {
          Game.removeObject(this);

          // State 12 is the defeat animation; removing the sprite also unloads the stage banks.
          if (this.state == 12) {
            Game.unloadSpriteBanks();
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
          Game.deathFrames = 27;
          companionControlled = false;
          Game.partner.timer = 100;
          Game.hero.timer = 101;
          Game.hero.setState(90);
          Game.partner.setState(28);
          setState(12);
        }
      }
      case 11 -> {
        if (checkFrameEnd()) {
          if (groundY == 1) {
            setState(0);
            Game.deathFrames = 27;
            companionControlled = false;
            carryLocked = false;
            Game.partner.timer = 100;
            Game.hero.timer = 101;
            Game.hero.setState(90);
            Game.partner.setState(28);
          } else {
            setState(1);
          }
        }
      }
      case 13 -> {
        // The grab animation repeats every 14 phases; from phase 4 of each cycle the player within
        // 0x5d (93) pixels in front is pulled 4 pixels per frame toward the enemy.
        if (this.phase % 0xe == 4) {
          Game.setShake(10, false);
        }

        if (this.phase % 0xe >= 4) {
          if (facingLeft && Game.hero.posX > posX && Game.hero.posX < posX + 0x5d) {
            Game.hero.posX += 4;
          } else if (!facingLeft && Game.hero.posX < posX && Game.hero.posX > posX - 0x5d) {
            Game.hero.posX -= 4;
          }
        }

        if (rectsOverlap(attackBounds, target.bounds) && this.phase == 4 && Game.hero.state != 58) {
          target.handleInteraction(4, 4, 0, this);
        }

        if (checkFrameEnd()) {
          setState(15);
          colorIdx = 0;
        }
      }
      case 15 -> {
        if (checkFrameEnd()) {
          showMarker(2, posX, posY - 86);
          setState(16);
          countdown = 0;

          // Every third pass through the vulnerable state (hp reaching 2) gets a longer
          // window: 140 frames instead of 70, and the count restarts.
          if (this.hp < 2) {
            this.minX = 70;
          } else {
            this.hp = 0;
            this.minX = 140;
          }
        }
      }
      case 16 -> {
        // A hit counts only when the target's attack box overlaps and the target faces this
        // sprite; it also ends the vulnerable window at once.
        if (rectsOverlap(bounds, target.attackBounds) && facingLeft == !target.facingLeft) {
          this.hp++;
          countdown = this.minX;
          // damageTable is indexed by difficulty and scaled by 1/100, e.g. an entry of 1500
          // removes 15 health.
          this.health -= damageTable[Game.levelIndex] / 0x64;

          if (this.health <= 0) {
            setState(10);
            velX = 0;
            break;
          }
        }

        countdown++;

        if (Game.hero.state == 105) {
          // Player state 105 shows a prompt child; it is respawned only when absent or when the
          // existing kind-3 child is not in state 5.
          if (child == null || (child.kind == 3 && child.state != 5)) {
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

            setState(17);
            velX = (facingLeft ? 512 : -512);
            break;
          }
        }

        if (countdown >= this.minX) {
          velX = 0;
          setState(0);

          if (Game.hero.state == 105) {
            Game.hero.setState(60);
          }

          child = null;
        }
      }
      case 17 -> {
        Game.hero.posX = posX + (Game.hero.facingLeft ? 20 : -20);

        if (child != null) {
          child.posX = posX;
        }

        if (checkFrameEnd()) {
          velX = 0;

          // soundOn is cleared at the end of every groundY-1 update, so it must be set during
          // this same frame to start hero mode.
          if (soundOn) {
            Game.deathFrames = 27;
            companionControlled = true;
            Game.partner.health = 150;
            savedY = Game.partner.posY;
            unlockInput();
            Game.partner.setState(28);
            Game.partner.timer = 101;
            Game.hero.timer = 100;
            setState(18);
            child = null;
            countdown = 0;
          } else {
            setState(16);
          }
        }
      }
      case 18 -> {
        countdown++;

        // After 300 frames in state 18 the active enemy is sent to state 11, which hands control
        // back when it finishes.
        if (countdown > 300) {
          Game.secondaryFocus.setState(11);
          Game.hero.setState(60);
        }
      }
    }

    if (this.groundY == 1) {
      soundOn = false;
    }
  }

  /**
   * Per-frame update for a walking melee enemy, ending with movement scaled by the difficulty
   * delay table.
   */
  final void updateMovement() {
    updateSenses();

    // Object 340 on level 0 shows a prompt above the player while within 160 by 50 pixels and
    // alive; the prompt is dropped when farther than 0x3f (63) or once dead.
    if (dirTimer == 340 && Game.stageIndex == 0) {
      if (health > 0 && Math.abs(posX - Game.hero.posX) < 160 && Math.abs(posY - Game.hero.posY) < 50) {
        Game.hero.showMarker(5, (Game.hero.bounds[0] + Game.hero.bounds[2]) / 0x2, Game.hero.posY - 80);
      }

      if (health > 0 && Math.abs(posX - Game.hero.posX) > 0x3f && Game.hero.child != null) {
        Game.hero.releaseChild();
      }

      if (health <= 0) {
        Game.hero.releaseChild();
      }

      if (Game.hero.child != null && Game.hero.child.kind == 3 && Game.hero.child.state == 5) {
        Game.hero.child.posX = (Game.hero.bounds[0] + Game.hero.bounds[2]) / 0x2;
        Game.hero.child.posY = Game.hero.posY - 80;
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
        if (!isBreakableKind(Game.hero.state) || collectedMask >= 0xd0 || facingLeft != Game.hero.facingLeft) {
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
          this.countdown = Game.randomRange(5, 15);
          setState(5);
        }
      }
      case 5 -> {
        velX = 0;
        this.countdown--;

        if (this.countdown <= 0) {
          setState(6);
        }
      }
      case 6 -> {
        velX = 0;

        if (checkFrameEnd()) {
          this.countdown = 10;
          setState(7);
        } else {
          // Equal left and right attack bounds mean an empty hit box for this frame.
          if (attackBounds[0] != attackBounds[2] && rectsOverlap(Game.hero.bounds, attackBounds)) {
            if (companionControlled) {
              Game.hero.facingLeft = Game.hero.posX >= posX ? true : false;
              Game.hero.setState(58);
            }

            // A player in state 58 who is ahead of the enemy gets the guarded interaction (0x22)
            // instead of plain damage.
            if (Game.hero.state == 58 && isFacedByPlayer()) {
              Game.hero.handleInteraction(0x22, 0, 0, this);
            } else {
              Game.hero.handleInteraction(4, 0, 0, this);
            }
          }

          if (companionControlled && attackBounds[0] != attackBounds[2] && rectsOverlap(Game.partner.bounds, attackBounds)) {
            Game.partner.handleInteraction(4, 0, 0, this);
          }
        }
      }
      case 7 -> {
        velX = 0;
        this.countdown--;

        if (this.countdown <= 0) {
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
          facePlayer();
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
          if (focusSprite == this) {
            focusSprite = null;
          }

          setState(12);
          // Clears bit 0x10 so the defeated sprite stops being treated as solid or hittable.
          flags &= 0xffffffef;
        }
      }
      case 12 -> {
        if (focusSprite == this) {
          focusSprite = null;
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

        if (checkFrameEnd()) {
          setState(0);
        }
      }
      case 16 -> {
        accX = 0;
        velX = 0;

        if (checkFrameEnd()) {
          facePlayer();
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

    // delays is indexed by difficulty, so Game.levelIndex must stay within its length.
    handleEnemyCollision(delays[Game.levelIndex]);
  }

  /**
   * Trap or doorway behaviour; attackTime == 1 selects the variant that sends the player to state
   * 39 and enables dashing.
   */
  private void updateTargeting() {
    switch (state) {
      case 0 -> {
        if (isSolidKind(Game.hero.state) && rectsOverlap(Game.hero.bounds, bounds)) {
          if (Game.hero.group != 50 && Game.hero.group != 41 && Game.hero.group != 44) {
            Game.resetInput();
            Game.hero.posX = posX;
            Game.hero.posY = posY;
            Game.hero.velX = Game.hero.velY = 0;
            Game.hero.setState(attackTime == 1 ? 39 : 41);
          }
        }

        if (attackTime == 1 && rectsOverlap(Game.hero.bounds, bounds)) {
          canDash = true;

          if (partner == null && linkedId != -1) {
            partner = Game.findObjectById(linkedId);
          }

          Game.partner.partner = partner;
        }

        if (Game.partner != null && rectsOverlap(Game.partner.bounds, bounds) && Game.partner.state == 7) {
          if (partner == null && linkedId != -1) {
            partner = Game.findObjectById(linkedId);
          }

          Game.partner.partner = partner;
        }

        // minX holds the id of another sprite here, or -1; the lookup result is used without a
        // null check, so the id must exist.
        if (this.minX != -1) {
          Sprite linked = Game.findObjectById(this.minX);

          if (linked.active >= 2) {
            setState(4);
            return;
          }
        }
      }
      case 1 -> {
        if (isSolidKind(Game.hero.state) && rectsOverlap(Game.hero.bounds, bounds)) {
          Game.hero.posX = posX;
          Game.hero.posY = posY;
          Game.hero.velX = Game.hero.velY = 0;
          Game.hero.nextActionId = 73;
          Game.hero.setState(attackTime == 1 ? 39 : 41);
          setState(7);
          this.countdown = 45;
          Game.resetInput();

          if (attackTime == 1 && rectsOverlap(Game.hero.bounds, bounds)) {
            canDash = true;

            if (partner == null && linkedId != -1) {
              partner = Game.findObjectById(linkedId);
            }

            Game.partner.partner = partner;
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
        if (isSolidKind(Game.hero.state)) {
          if (rectsOverlap(Game.hero.bounds, bounds)) {
            if (Game.hero.state != 63) {
              if (Game.hero.state != 64 || Game.hero.velY >= 0) {
                Game.hero.posX = posX;
                Game.hero.posY = posY;
                Game.hero.velX = Game.hero.velY = 0;
                Game.hero.setState(63);
                setState(6);
                spawnTimer = maxX;

                if (attackTime > 0) {
                  spawnCount = -attackTime;
                  Game.hero.facingLeft = true;
                } else {
                  spawnCount = attackTime;
                  Game.hero.facingLeft = false;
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
      // countdown counts down from 45 while the player stays caught; leaving the box (unless in
      // state 41) sets it to 1, which releases at once.
      case 7 -> {
        if (rectsOverlap(Game.hero.bounds, bounds)) {
        } else if (Game.hero.state != 41) {
          this.countdown = 1;
        }

        // state here is this sprite's own state, which is always 7 in this branch, so only the
        // player states 41 and 73 matter.
        if (this.countdown > 1 && (state == 39 || Game.hero.state == 41 || Game.hero.state == 73)) {
          this.countdown--;
        }

        if (this.countdown == 1) {
          if (Game.hero.state == 41 || Game.hero.state == 73) {
            Game.hero.setState(23);
            // Drops the player 33 pixels below the trap on release.
            Game.hero.posY += 33;
            this.countdown = 0;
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
    Sprite target = Game.hero;

    if (companionControlled) {
      target = Game.partner;
    }

    switch (state) {
      case 5:
        if (rectsOverlap(bounds, Game.hero.bounds)) {
          if (Game.anyInputHeldPressed(0x4004) || Game.isKeyPressed(0x4004) || (Game.hero.facingLeft ? Game.anyInputHeldPressed(2) : Game.anyInputHeldPressed(8))) {
            Game.hero.setState(20);
          }
        }
        break;
      case 12:
        if (rectsOverlap(bounds, target.bounds)) {
          Game.setShake(this.minX, false);
          Game.removeObject(this);
        }
        break;
      case 20:
        if (!Game.interactionEnabled) {
          return;
        }

        // Door opens only when the level meets the area requirement for the current difficulty.
        if (Game.stageIndex < Game.readByteSave(Game.saveData, 9 + Game.levelIndex)) {
          return;
        }

        computeBounds();

        if (rectsOverlap(target.bounds, bounds)) {
          if (Game.deathFrames == 0) {
            // A door keyed with 0x4004 needs the target in state 3 or 88; other doors open on
            // contact.
            if (attackFrame != 0x4004 || target.state == 3 || target.state == 88) {
              if (Game.setupDialogue(0, 4 + Game.stageIndex, this.minX, -1)) {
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
          if (Game.deathFrames == 0) {
            if (Game.setupDialogue(2, 4 + Game.stageIndex, this.minX, lastId)) {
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

            if (platSprite != null && platSprite.kind == 0x24 && platSprite.minX != 1) {
              // minX values 10 to 13 select which scroll edge the removed barrier held; that edge
              // is cleared only if it still matches the barrier's bounds.
              if (platSprite.minX == 10 && platSprite.bounds[0] == Game.clampLeft) {
                Game.clampLeft = 0;
              }

              if (platSprite.minX == 11 && platSprite.bounds[2] == Game.clampRight) {
                Game.clampRight = 0;
              }

              if (platSprite.minX == 12 && platSprite.bounds[1] == Game.clampTop) {
                Game.clampTop = 0;
              }

              if (platSprite.minX == 13 && platSprite.bounds[3] == Game.clampBottom) {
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
          if (Game.hero.state != 46 && Game.hero.state != 65 && Game.hero.state != 66 && Game.hero.state != 67
              && Game.hero.state != 68 && Game.hero.state != 69 && Game.hero.state != 47) {
            attacking = false;

            if (partner == null && linkedId != -1) {
              partner = Game.findObjectById(linkedId);
            }

            Game.hero.posX = posX;
            Game.hero.posY = posY;

            if (partner != null) {
              Game.hero.speedScale = 0;
              Game.hero.posX = partner.posX;
              Game.hero.posY = partner.posY - 8;
              Game.hero.facingLeft = !partner.facingLeft;
            }

            // partner is dereferenced here even when the lookup above left it null, so a launcher
            // must have a valid linkedId.
            if (partner.hp == 0) {
              // Launch speeds in 1/256 pixel units: hp 0 gives a plain jump, other values a
              // slower arc with an attached child.
              Game.hero.velX = !partner.facingLeft ? -1706 : 1706;
              Game.hero.velY = 885;
              Game.hero.setState(46);
            } else {
              Game.hero.velX = !partner.facingLeft ? -1536 : 1536;
              Game.hero.velY = 797;
              Game.hero.setState(65);
              keyCount = 0;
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
          if (Game.hero.state == 46 || Game.hero.state == 65 || Game.hero.state == 66 || Game.hero.state == 67
              || Game.hero.state == 68 || Game.hero.state == 69) {
            if (!attacking) {
              if (Game.hero.child == null || Game.hero.child.kind != 3 || Game.hero.child.state != 29) {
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

            if (partner == null && linkedId != -1) {
              partner = Game.findObjectById(linkedId);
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
            if (Game.hero.child != null && Game.hero.state != 104) {
              Game.hero.releaseChild();
            }
          }
        }
        break;
      case 32:
        if (rectsOverlap(bounds, target.bounds)) {
          if (linkedId != -1) {
            Sprite platSprite = Game.findObjectById(linkedId);

            if (platSprite != null && platSprite.kind == 0x13 && platSprite.state == 0) {
              platSprite.flags |= 0x10;
              platSprite.setState(1);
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
    switch (state) {
      case 4:
        if (checkFrameEnd()) {
          maxX = 0;
          setState(5);
        }

        if (attackTime > spawnDelay && rectsOverlap(Game.hero.bounds, bounds)) {
          attackTime = 0;
          Game.hero.handleInteraction(0x2a, 4, 0, this);
        }
        break;
      case 5:
        if (this.maxX < minX) {
          this.maxX++;

          // Reaching hp (the floor line) stops growth by pushing maxX past minX, so the
          // child is spawned only when minX is reached before that.
          if (bounds[3] >= hp) {
            this.maxX = minX + 1;
          }

          if (this.maxX == minX) {
            createChild(12, 11, 4, 100);
            targetSprite.posY = bounds[3];
            targetSprite.flags |= 0x10;
            targetSprite.minX = minX;
            targetSprite.attackFrame = this.attackFrame;
            targetSprite.hp = hp;
            Game.addObject(targetSprite);
            targetSprite = null;
          }
        }

        if (attackTime > spawnDelay && rectsOverlap(Game.hero.bounds, bounds)) {
          attackTime = 0;
          Game.hero.handleInteraction(0x2a, 4, 0, this);
        }
        break;
      case 6:
      case 7:
        if (partner == null && linkedId > 0) {
          partner = Game.findObjectById(linkedId);
        }

        // countdown counts up after a grab; -15 after release gives a short grace before it reaches
        // 0 and can grab again.
        if (countdown != 0) {
          countdown++;
        }

        if (Game.hero.posY < bounds[3] && (isSolidKind(Game.hero.state) && rectsOverlap(Game.hero.bounds, bounds) && countdown == 0)) {
          Game.hero.posX = posX;
          Game.hero.posY = posY;
          Game.hero.velX = 0;
          Game.hero.velY = 0;

          if (partner != null) {
            Game.hero.facingLeft = partner.posX - posX < 0;
          }

          countdown = 1;
          // Random player state from 0x60 to 0x62 (96 to 98); states 98 and 99 map to 97 and 96 so
          // repeated grabs alternate.
          int animIndex = Game.randomRange(0x60, 0x62);

          if (Game.hero.state == 98) {
            animIndex = 97;
          } else if (Game.hero.state == 99) {
            animIndex = 96;
          }

          Game.hero.setState(animIndex);
          Game.hero.partner = this;
        }

        if (countdown > this.minX && (Game.hero.state == 96 || Game.hero.state == 97)) {
          countdown = -15;
          Game.hero.setState(23);
        }
        break;
      default:
        if (isSolidKind(Game.hero.state) && rectsOverlap(Game.hero.bounds, bounds) && Game.hero.partner != this) {
          // The player is carried only if the tile two rows below the player is free and the
          // sprite lacks flag 0x100.
          if ((flags & 0x100) == 0 && Game.getTileId(Game.hero.posX / 16, Game.hero.posY / 16 + 2) < 12) {
            Game.hero.setCarrier(this);
            Game.hero.setState(79);
            Game.resetInput();
            Game.hero.posX = (bounds[0] + bounds[2]) / 2;
            Game.hero.accX = 0;
            Game.hero.speedScale = 0;
            Game.hero.velX = 0;

            if (groundY != 1) {
              Game.hero.velY = 0x400;
            } else {
              Game.hero.velY = 0;
            }
          }
        }

        if (Game.hero.partner == this) {
          if (rectsOverlap(Game.hero.bounds, attackBounds)) {
            Game.hero.timer = 101;
            Game.hero.setCarrier((Sprite) null);
            Game.hero.posY += 0x10;
            Game.hero.setState(23);
          }

          if (!rectsOverlap(Game.hero.bounds, bounds)) {
            Game.hero.timer = 101;
            Game.hero.setCarrier((Sprite) null);
          }

          // maxX -1 marks a one-shot spawn for groundY 1 carriers; it is set to 0 so the child is
          // created once.
          if (groundY == 1 && maxX == -1) {
            maxX = 0;
            createChild(12, 11, 4, 100);
            targetSprite.flags |= 0x10;
            targetSprite.minX = minX;
            targetSprite.attackFrame = this.attackFrame;
            targetSprite.hp = bounds[3];
            Game.addObject(targetSprite);
            targetSprite = null;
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
        switch(kind) {
            case 48:
                switch(state) {
                    case 1:
                    case 2:
                    case 3:
                        pushOutPlayer(Sprite.companionControlled);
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
                            _sprite = Game.findObjectById(linkedId);
                            if(_sprite != null && _sprite.kind == 19 && _sprite.state == 0)
                            {
                                _sprite.flags |= 0x10;
                                _sprite.setState(1);
                            }
                        }
                        if(--minX < 0)
                            setState(2);
                        break;

                    case 2:
                        if(rectsOverlap(Game.hero.bounds, bounds))
                            if(groundY == 0)
                                Game.hero.handleInteraction(42, 93, 0, this);
                            else
                                if(minX <= 0)
                                {
                                    minX = 1;
                                    Game.hero.handleInteraction(4, 0, 0, this);
                                }
                        if(checkFrameEnd())
                        {
                            flags &= 0xffffffef;
                            setState(3);
                        }
                        break;

                    case 3:
                    case 4:
                        if(groundY != 0)
                            break;
                        pushOutPlayer(Sprite.companionControlled);
                        if(rectsOverlap(Game.hero.bounds, bounds) && Game.hero.state != 38)
                        {
                            // The hero is only stopped when facing into this sprite. Facing
                            // away lets it pass.
                            if(bounds[0] < Game.hero.bounds[0] && !Game.hero.facingLeft || bounds[2] > Game.hero.bounds[2] && Game.hero.facingLeft)
                                break;
                            Game.hero.setState(0);
                            Game.hero.velX = 0;
                            Game.resetInput();
                        }
                        break;

                    case 5:
                        setState(6);
                        // This waits 25 to 33 frames before moving on, with the spawned child
                        // placed 33 units above.
                        minX = 25 + Game.randomRange(0, 8);
                        spawnChild(3, 3, 44, 302);
                        child.posX = posX;
                        child.posY = posY - 33;
                        break;

                    case 6:
                        if(--minX < 0)
                        {
                            child = null;
                            setState(7);
                        }
                        break;

                    case 7:
                        if((_sprite = Game.findObjectById(linkedId)) != null && _sprite.countdown <= 0 && rectsOverlap(Game.hero.bounds, bounds))
                        {
                            _sprite.countdown = 1;
                            Game.hero.handleInteraction(4, 0, 0, this);
                        }
                        // By this point state is always 7 inside case 7, so the else branch does
                        // not run from here.
                        if(state == 7)
                        {
                            if(checkFrameEnd())
                            {
                                setState(8);
                                minX = 5;
                            }
                        } else    
                        if(--minX < 0)
                            Game.removeObject(this);
                        break;

                    case 8:
                        if(--minX < 0)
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
    * This handles the player (or the partner when companionControlled is set) touching this moving platform.
    * The removed field marks that the player is riding or clinging to it. It tries, in order:
    * landing on top, grabbing the side, or being pushed out. The returns before the flag is set
    * let a fall that should stomp go through.
    */
   final void resolveContact() {
        Sprite self = Game.hero;
        if(companionControlled != false)
        {
            self = Game.partner;
        }
        // While the player is already clinging (states 27 or 29, or 19 for the partner), the
        // player is only carried along if the platform sits on the side the player faces. Bounds
        // are not recomputed on this path.
        if(companionControlled == false && (self.state == 27 || self.state == 29) || companionControlled != false && self.state == 19)
        {
            if(removed != false && (self.facingLeft == false && self.posX < posX || self.facingLeft != false && self.posX > posX))
            {
                self.velX += velX;
                self.velY = velY;
                self.posY = bounds[1] + 1;
            }
            return;
        }
        computeBounds();
        self.computeBounds();
        if(removed == false)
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
                if((self.velX != 0 || companionControlled == false && isSolidKind(self.state) || companionControlled == true && isSpecialState(self.state)) && rectsOverlap(side, bounds) && bounds[1] >= side[1] && bounds[1] <= side[3] && (self.facingLeft == false && self.posX < bounds[0] || self.facingLeft != false && self.posX > bounds[2]))
                    horizontal = true;
            }
            if(!onTop && !horizontal && rectsOverlap(self.bounds, bounds))
                inside = true;
            if(onTop)
            {
                if(self.canBeStomped() && self.checkHeightDrop() && self.health <= 0)
                    return;
                removed = true;
                self.carrier = this;
                // The landing state is only set while moving vertically. The partner lands only
                // when falling or level (velY >= 0).
                if(self.velY != 0)
                    if(companionControlled)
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
                if(self.canBeStomped() && self.checkHeightDrop() && self.health <= 0)
                    return;
                removed = true;
                self.carrier = this;
                if(companionControlled)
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
            if(removed)
                return;
        } else
        if(rectsOverlap(self.bounds, bounds) && (!companionControlled || self.state != 28 || self.velY > 0))
        {
            if(self.carrier == null)
            {
                self.carrier = this;
                if(self.velY > 0)
                    if(companionControlled)
                        self.setState(11);
                    else
                        self.setState(26);
            }
            if(!companionControlled && self.state == 24)
                self.setState(26);
            self.posY = bounds[1] + 1;
            if(!isFrozenState())
                self.velX += velX;
            else
                self.velX = velX;
            self.velY = velY;
        } else
        {
            // Leaving the platform clears carrier only if it points here, so a different platform's
            // hold is kept.
            removed = false;
            if(self.carrier == this)
                self.carrier = null;
        }
    }

   /**
    * This moves back and forth between attackFrame and attackTime: on the x axis in groundY modes 0 and 2, on the y
    * axis in the others, which reuse attackFrame/attackTime as limits. hp is the signed speed. At each end
    * it waits `minX` frames, using maxX, then reverses. groundY modes 2 and 3 only move while
    * the hero stands inside attackBounds.
    */
   final void updateMovement2() {
        computeBounds();
        if(groundY == 2 || groundY == 3)
        {
            if(rectsOverlap(Game.hero.bounds, attackBounds) && Game.hero.posY >= bounds[1] && Game.hero.posY <= bounds[3] && Game.hero.state != 29)
                active = 1;
            else
                active = 0;
        }
        if(active != 0)
        {
            int speed = hp;
            if(groundY == 0 || groundY == 2)
            {
                velX = speed;
                // A speed of 0 with maxX > 0 finishes a pause that was already running.
                // Once the pause ends the direction flips, so a zero speed stays at zero.
                if(speed < 0 && posX <= attackFrame || speed > 0 && posX >= attackTime || speed == 0 && maxX > 0)
                    if(maxX < minX)
                    {
                        maxX++;
                        velX = 0;
                    } else
                    {
                        maxX = 0;
                        hp *= -1;
                        velX = hp;
                    }
            } else
            {
                velY = speed;
                if(speed < 0 && posY <= attackFrame || speed > 0 && posY >= attackTime || speed == 0 && maxX > 0)
                    if(maxX < minX)
                    {
                        maxX++;
                        velY = 0;
                    } else
                    {
                        maxX = 0;
                        hp *= -1;
                        velY = hp;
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

   /**
    * This cycles states 0, 3, 1, 2 and back to 0. maxX marks which tile write has been
    * done, so the three collision tiles under the sprite are written once per phase. attackFrame and attackTime
    * are the frame counts for the two phases. A negative count keeps the phase from ever
    * advancing.
    */
   final void updateStateTimer() {
        switch(state) {
            case 0:
                if(maxX != 1)
                {
                    maxX = 1;
                    // It covers the tile column under posX and the one on each side, in 16-unit
                    // tiles.
                    for(int i = posX / 16 - 1; i <= posX / 16 + 1; i++)
                        Game.setTileCellRaw(i, posY / 16, 20);
                }
                if(active != 0)
                {
                    minX++;
                    if(attackFrame < 0)
                        minX = attackFrame - 1;
                    if(minX > attackFrame)
                    {
                        minX = 0;
                        setState(3);
                    }
                }
                break;

            case 1:
                if(maxX != 2)
                {
                    maxX = 2;
                    for(int i = posX / 16 - 1; i <= posX / 16 + 1; i++)
                        Game.setTileCellRaw(i, posY / 16, 0);
                    if(isNearCamera() && Game.hero.state == 27)
                        Game.hero.startRecoil(0);
                }
                if(active != 0)
                {
                    minX++;
                    if(attackTime < 0)
                        minX = attackTime - 1;
                    if(minX > attackTime)
                    {
                        minX = 0;
                        setState(2);
                    }
                }
                break;

            case 2:
                if(checkFrameEnd())
                {
                    minX = 0;
                    maxX = 0;
                    setState(0);
                }
                break;

            case 3:
                if(checkFrameEnd())
                {
                    minX = 0;
                    maxX = 0;
                    setState(1);
                }
                break;
        }
    }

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
                        if(companionControlled != false)
                            Game.partner.setState(30);
                        else
                            Game.hero.setState(86);
                    } else
                    {
                        setState(3);
                        if(companionControlled != false)
                            Game.partner.setState(31);
                        else
                            Game.hero.setState(87);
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
                            if((_sprite = Game.findObjectById(cachedBounds[i])) != null)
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
                                        Game.clampLeft = 0;
                                        Game.clampRight = 0;
                                        Game.clampTop = 0;
                                        Game.clampBottom = 0;
                                        _sprite.minX = -1;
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
                            if(minX >= 0)
                            {
                                activate(cachedBounds[i], minX);
                                minX = -1;
                            }
                        }
                    active = 1;
                }
                break;
        }
    }

  /**
   * This returns true only on the frame the grab key is pressed while overlapping. bossDefeated records
   * that the prompt can be shown. Switches with active == 1, in state 1, or with flag 0x100 never
   * grab.
   */
  final boolean tryGrab() {
        if(active == 1)
            return false;
        if(state == 1)
            return false;
        Sprite target;
        if(companionControlled != false)
            target = Game.partner;
        else
            target = Game.hero;
        if(rectsOverlap(target.bounds, bounds) && (target.onGround != false || target.carrier != null))
        {
            if(target.partner == this || (flags & 0x100) != 0)
            {
            } else
            if(Game.isKeyPressed(65568) != false)
            {
                bossDefeated = false;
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
                bossDefeated = true;
            }
        } else
        {
            bossDefeated = false;
            // Walking out of range drops the carrier link only if it points to this switch.
            if(target.partner == this)
                target.setCarrier((Sprite)null);
        }
        return false;
    }

  /**
   * This spawner emits kind 27 children one per animation cycle, up to `minX` of them.
   * createChild leaves the new sprite in targetSprite, and it must be added and targetSprite cleared
   * before the next spawn. Game.findObjectById(attackTime) has to exist and have a linked sprite, or the
   * chained call throws.
   */
  private void updateSpawner() {
        if(active == 1)
            switch(state) {
                case 0:
                    if(maxX == -1)
                    {
                        int type = 24;
                        maxX = 0;
                        createChild(27, type, 1, 99);
                        targetSprite.flags |= 0x10;
                        targetSprite.minX = minX;
                        targetSprite.maxX = maxX;
                        targetSprite.attackTime = attackTime;
                        targetSprite.posX = facingLeft ? bounds[0] : bounds[2];
                        targetSprite.facingLeft = facingLeft;
                        targetSprite.active = 1;
                        Game.addObject(targetSprite);
                        targetSprite = null;
                        Game.findObjectById(Game.findObjectById(attackTime).linkedId).posX = facingLeft ? bounds[0] : bounds[2];
                    }
                    break;

                case 1:
                    if(checkFrameEnd())
                    {
                        setState(2);
                        computeBounds();
                        maxX++;
                        if(maxX < minX)
                        {
                            int type = 24;
                            createChild(27, type, 1, 99);
                            targetSprite.flags |= 0x10;
                            targetSprite.minX = minX;
                            targetSprite.maxX = maxX;
                            targetSprite.attackTime = attackTime;
                            targetSprite.posX = facingLeft ? bounds[0] : bounds[2];
                            targetSprite.facingLeft = facingLeft;
                            targetSprite.active = 1;
                            Game.addObject(targetSprite);
                            targetSprite = null;
                        }
                    } else
                    {
                        computeBounds();
                        Game.findObjectById(Game.findObjectById(attackTime).linkedId).posX = facingLeft ? bounds[0] : bounds[2];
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
                        Game.setTileCellRaw(col, tRow1, 20);
                        Game.setTileCellRaw(col, tRow2, 20);
                    }

                    break;
            } 
    }

    /**
     * A pickup follows its partner 63 units above it, or the player when there is no partner. It
     * removes itself once it has been touched and the overlap ends, unless groundY is 2.
     */
    private void updateAttachment() {
        int box[] = computeBounds();
        facingLeft = false;
        if(box == null)
            return;
        if(partner == null && linkedId != -1)
            partner = Game.findObjectById(linkedId);
        Sprite player = companionControlled ? Game.partner : Game.hero;
        if(partner != null)
            player = partner;
        if(companionControlled && (Game.partner.state == 28 || Game.partner.state == 2))
            return;
        if(rectsOverlap(player.bounds, box))
        {
            if(partner != null)
            {
                posX = partner.posX;
                posY = partner.posY - 63;
                if(partner == Game.hero && (Game.hero.state == 46 || Game.hero.state == 65 || Game.hero.state == 66 || Game.hero.state == 67 || Game.hero.state == 68 || Game.hero.state == 69))
                    posX += Game.hero.facingLeft ? -20 : 20;
                if(partner.child != null)
                    partner.releaseChild();
            }
            minX = 1;
            flags &= -129;
            // groundY 1 copies the computed box into bounds once and switches to groundY 0.
            if(groundY == 1)
            {
                bounds[0] = box[0];
                bounds[1] = box[1];
                bounds[2] = box[2];
                bounds[3] = box[3];
                groundY = 0;
            }
        }
        if(minX == 1 && !rectsOverlap(player.bounds, box) && groundY != 2)
        {
            setCarrier((Sprite)null);
            Game.removeObject(this);
        }
    }

  private void updateAttackHit() {
        switch(state) {
            case 2:
            case 3:
            case 4:
                if(dirTimer == 14 && rectsOverlap(Game.hero.bounds, attackBounds))
                {
                    debugPrintRect("cGame.s_assassin._rect,", Game.hero.bounds);
                    debugPrintRect("_rectAtt,", attackBounds);
                }
                if((Game.hero.state == 46 || Game.hero.state == 65 || Game.hero.state == 66 || Game.hero.state == 67 || Game.hero.state == 68 || Game.hero.state == 69) && rectsOverlap(Game.hero.bounds, attackBounds))
                    if(attacking != false)
                    {
                        if(aimX == 0 && aimY == 0)
                        {
                            Game.hero.setState(18);
                            Game.hero.velX = facingLeft ? 1365 : -1365;
                        } else
                        {
                            // The velocity toward the aim point is the distance times 256 over 14.
                            // For example, a gap of 70 gives 70*256/14 = 1280.
                            Game.hero.velX = (aimX - Game.hero.posX - (facingLeft ? 0 : 0) << 8) / 14;
                            Game.hero.velY = (aimY - Game.hero.posY - 0 << 8) / 14;
                            Game.hero.setState(47);
                        }
                    } else
                    {
                        Game.hero.velX = 0;
                        Game.hero.velY = 0;
                        Game.hero.setState(104);
                        Game.hero.countdown = 0;
                        Game.hero.minX = 30;
                    }
                break;
        }
    }

    /**
     * minX selects the camera trigger type. In the offset cases attackFrame is used as the offset
     * base. Types 6 and 7 clamp the camera to the trigger box, with a height of at least 208, and
     * type 7 marks the lock as active so that later frames release it.
     */
    private void updateCameraLock() {
        Sprite player = companionControlled ? Game.partner : Game.hero;
        switch(minX) {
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
                if(companionControlled != false)
                {
                    if(rectsOverlap(Game.cameraRect, bounds))
                    {
                        minX = 7;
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
                if(minX == 7)
                {
                    flags &= -33;
                    flags &= -129;
                    Sprite.cameraLocked = false;
                    Game.clampLeft = 0;
                    Game.clampRight = 0;
                    Game.clampTop = 0;
                    Game.clampBottom = 0;
                    minX = -1;
                }
                break;
        }
    }

    /**
     * A collectible homes in on the hero and snaps to the centre of its box. After the collect
     * animation it sets bit `groundY` in levelSlot, so groundY has to stay below 32.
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
                    if(rectsOverlap(Game.hero.bounds, bounds))
                    {
                        velX = 0;
                        velY = 0;
                        posX = (Game.hero.bounds[0] + Game.hero.bounds[2]) / 2;
                        posY = (Game.hero.bounds[1] + Game.hero.bounds[3]) / 2;
                        timer = 200;
                        setState(3);
                    }
                }
                break;

            case 2:
                if(rectsOverlap(Game.hero.bounds, bounds))
                {
                    velX = 0;
                    velY = 0;
                    posX = (Game.hero.bounds[0] + Game.hero.bounds[2]) / 2;
                    posY = (Game.hero.bounds[1] + Game.hero.bounds[3]) / 2;
                    timer = 200;
                    setState(3);
                }
                break;

            case 3:
                if(checkFrameEnd())
                {
                    timer = 3;
                    Game.resetInput();
                    Game.levelTier++;
                    Game.levelSlot |= 1 << groundY;
                    Game.changeScreen(17);
                    Game.removeObject(this);
                    Game.effectSprite.setState(0 + Game.comboStep);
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
            // Kind 3 with groundY 1 keeps bounds relative to its position and returns a fresh offset
            // copy, so the stored array stays local. Every other kind 3 returns the stored bounds
            // as they are.
            if(groundY == 1 && bounds != null)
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
            if(frameTicks >= 0)
                animation.getAnimRect(bounds, state, phase, 0, flags, 0, 0);
            else
            if(state >= 0)                
                animation.getActionRect(bounds, state, flags);
            else
            if(phase >= 0)
                animation.getFrameRect(bounds, phase, 0, flags, 0, 0);
            if(frameTicks >= 0)
                animation.getAnimRect(attackBounds, state, phase, 1, flags, 0, 0);
            else
                animation.getFrameRect(attackBounds, state, 1, flags, 0, 0);
            // Kind 12 stretches its body downward: the bottom is doubled and a 10-unit strip
            // starts at the doubled bottom. For example, a local bottom of 15 gives a body bottom
            // of 30 and an attack strip from 30 to 40.
            if(kind == 12 && dirTimer != -1 && state != 7 && state != 6)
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
            if(frameTicks >= 0)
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
            if(companionControlled && (Game.partner.state == 28 || Game.partner.state == 2))
                return false;
            // This is a side effect of a visibility query: a kind 3 sprite in state 0 removes
            // itself while the partner is in states 32 to 37.
            if(companionControlled && state == 0 && Game.partner.state >= 32 && Game.partner.state <= 37)
            {
                Game.removeObject(this);
                return false;
            } else
            {
                return rectsOverlap(companionControlled ? Game.partner.bounds : Game.hero.bounds, bounds);
            }
        } else
        {
            return rectsOverlap(Game.cameraRect, cornerTiles);
        }
    }


/**
 * This function runs a chain built from several sprites. Each segment links to the next through
 * carryLeft, and carryRight points back to the head. The active field goes from 0 (idle) to 1
 * (growing), 2, 3 (finished) and 4 (climbable).
 */
final void updateChain() {
    if (this.active == 0) {
      // The chain starts when the pending actor's point falls inside this sprite's bounds.
      // pendingActor is then cleared so only one sprite takes it.
      if (pendingActor != null && containsPoint(pendingActor.posX, pendingActor.posY, this.bounds)) {
        this.active = 1;
        this.flags |= 0x10;
        pendingActor = null;
      } 
    } else if (this.active == 1) {
        // debugDraw stays true while the chain is growing, and is cleared when it reaches active 3.
        debugDraw = true;
        switch(this.state) {
          case 0:
              if(!this.checkFrameEnd() && this.groundY != 1) break;

              this.setState(4);
              this.active = 2;
              this.carryRight = this;

              Sprite s1, s2;
              s2 = s1 = this;
              
              s2.computeBounds();

              // createChild leaves its new sprite in targetSprite. That is why targetSprite is read
              // right after the call and set to null once the sprite is added.
              createChild(49, 39, 3, 99);
              
              s2 = targetSprite;
              s2.flags = this.flags;
              s2.minX = this.minX;
              s2.maxX = this.maxX+1;
              s2.countdown = this.countdown;
              
             
              // countdown is the growth direction: 0 up, 1 right, 2 down, 3 left. Each new segment
              // is placed one segment size away from this one in that direction.
              switch(this.countdown) {
                case 0:  targetSprite.posX = this.posX;
                         targetSprite.posY = this.posY-(this.bounds[3]-this.bounds[1]);
                         break;
                case 2:  targetSprite.posX = this.posX;
                         targetSprite.posY = this.posY+(this.bounds[3]-this.bounds[1])-1;
                         break;
                case 1:  targetSprite.posX = this.posX+(this.bounds[2]-this.bounds[0]);
                         targetSprite.posY = this.posY;
                         break;
                         
                case 3:  targetSprite.posX = this.posX-(this.bounds[2]-this.bounds[0]);
                         targetSprite.posY = this.posY;
             }
             
             targetSprite.facingLeft = this.facingLeft;
             targetSprite.active = 1;
             
             Game.addObject(targetSprite);

             int[] bounds2 = targetSprite.computeBounds();
             
             s1 = targetSprite;
             
             targetSprite.carryRight = this;
             carryLeft = targetSprite;
             targetSprite = null;
              
             createChild(49, 39, 5, 99);

             s2 = targetSprite;
             s2.flags = this.flags;
             s2.minX = this.minX;
             s2.maxX = this.maxX+2;
             s2.countdown = this.countdown;
             
             switch(this.countdown) {
               case 0:  targetSprite.posX = this.posX;
                        // The second segment is placed past both this one and the first child, so
                        // its offset adds the two sizes together.
                        targetSprite.posY = this.posY-(this.bounds[3]-this.bounds[1])-(bounds2[3]-bounds2[1]);
                        break;
               case 2:  targetSprite.posX = this.posX;
                        targetSprite.posY = this.posY+(this.bounds[3]-this.bounds[1])+(bounds2[3]-bounds2[1])-1;
                        break;
               case 1:  targetSprite.posX = this.posX+(this.bounds[2]-this.bounds[0])+(bounds2[2]-bounds2[0]);
                        targetSprite.posY = this.posY;
                        break;
               case 3:  targetSprite.posX = this.posX-(this.bounds[2]-this.bounds[0])-(bounds2[2]-bounds2[0]);
                        targetSprite.posY = this.posY;
             }
         
             targetSprite.facingLeft = this.facingLeft;
             targetSprite.active = 2;
    
             Game.addObject(targetSprite);
             
             targetSprite.carryRight = this;
             targetSprite.carryLeft = null;
             s1.carryLeft = targetSprite;
             targetSprite = null;
             break;
        case 1:
        case 2:
        case 3:
          // When carryRight's groundY is 1, growth goes on even if the frame has not ended.
          if (!this.checkFrameEnd() && this.carryRight.groundY != 1) break;
          // Grow one segment at a time until the chain reaches its length or isNearCamera stops it
          Sprite link = this;
          while (true) {
            link.active = 2;
            // maxX holds the segment index and minX holds the target length. Reaching
            // the target marks the head as done (active 3).
            if (link.maxX >= link.minX) {
              this.carryRight.active = 3;
              targetSprite = null;
              break;
            }
            link.computeBounds();
            // The frame value cycles 3, 2, 1 with the segment index, so the art alternates along
            // the chain.
            createChild(49, 39, 3 - link.maxX % 3, 99);
            targetSprite.flags = link.flags;
            targetSprite.minX = link.minX;
            targetSprite.maxX = link.maxX + 1;
            targetSprite.countdown = link.countdown;
            targetSprite.computeBounds();
            switch (this.countdown) {
              case 0:  targetSprite.posX = link.posX;
                       targetSprite.posY = link.posY - (link.bounds[3] - link.bounds[1]);
                       // The end segment (carryLeft) is pushed outwards by one segment size, so it
                       // stays at the tip.
                       link.carryLeft.posY -= targetSprite.bounds[3] - targetSprite.bounds[1];
                       break;
              case 1:  targetSprite.posX = link.posX + (link.bounds[2] - link.bounds[0]);
                       targetSprite.posY = link.posY;
                       link.carryLeft.posX += targetSprite.bounds[2] - targetSprite.bounds[0];
                       break;
              case 2:  targetSprite.posX = link.posX;
                       targetSprite.posY = link.posY + (link.bounds[3] - link.bounds[1]);
                       link.carryLeft.posY += targetSprite.bounds[3] - targetSprite.bounds[1];
                       break;
              case 3:  targetSprite.posX = link.posX - (link.bounds[2] - link.bounds[0]);
                       targetSprite.posY = link.posY;
                       link.carryLeft.posX -= targetSprite.bounds[2] - targetSprite.bounds[0];
                       break;
              default:
                       break;
            }
            targetSprite.facingLeft = link.facingLeft;
            targetSprite.active = 1;
            Game.addObject(targetSprite);
            targetSprite.carryRight = link.carryRight;
            targetSprite.carryLeft = link.carryLeft;
            link.carryLeft = targetSprite;
            // Stops for this update when isNearCamera holds, unless carryRight's groundY is 1.
            if (link.isNearCamera() && link.carryRight.groundY != 1) {
              targetSprite = null;
              break;
            }
            link = targetSprite;
            targetSprite = null;
          }
          break;
        case 11:
          this.setState(0);
          break;
        default:
          break;
        } 
    } else if (this.active == 3) {
        for (Sprite s = this; s != null; s = s.carryLeft) {
          // Clearing 0x10 stops the segments from being treated as moving.
          s.flags &= 0xFFFFFFEF;
          s.active = 4;
          s.setState(s.state + 5);
          // Once a state reaches 12 or more, the tiles under the segment become solid (tile 34).
          // The last segment loses one tile on one side.
          if (s.state >= 12) {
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
        debugDraw = false;
    } else if (this.active == 4) {
        switch(this.state) {
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
            // Once the player is attached to this chain, they are let go as soon as no segment
            // overlaps them.
            if (Game.hero.partner == this.carryRight) {
              boolean found = false;
                for (Sprite s = this.carryRight; s != null; s = s.carryLeft) {
                  s.computeBounds();
                  if (rectsOverlap(s.bounds, Game.hero.bounds)) {
                    found = true;
                    break;
                  } 
                } 
                if (!found) {
                  Game.hero.setCarrier((Sprite)null);
                } 
                break;
            } 

            // A grab needs key 16388 to be held or a hazard state, plus overlap with the chain and
            // no existing hold on it.
            if ((Game.anyInputHeldPressed(16388) || isHazardKind(Game.hero.state)) && rectsOverlap(this.bounds, Game.hero.bounds) && Game.hero.partner != this.carryRight) {
              // For an upward chain, touching the tip segment only centres the player on the
              // chain; no grab takes place.
              if (this.countdown == 0) {
                Sprite last = this;
                while (last.carryLeft != null) {
                  last = last.carryLeft;
                }
                last.computeBounds();
                if (rectsOverlap(last.bounds, Game.hero.bounds)) {
                  Game.hero.accX = 0;
                  Game.hero.velX = 0;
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
              int savedState = Game.hero.state;
              int savedFrame = Game.hero.phase;
              Game.hero.state = 93;
              Game.hero.phase = 0;
              Game.hero.computeBounds();
              if (!rectsOverlap(this.bounds, Game.hero.bounds)) {
                Game.hero.state = savedState;
                Game.hero.phase = savedFrame;
                Game.hero.computeBounds();
                break;
              }
              Game.hero.setState(93);
              Game.hero.setCarrier(this.carryRight);
              int cx;
              if ((cx = (this.carryRight.bounds[0] + this.carryRight.bounds[2]) / 2) >= Game.hero.posX) {
                Game.hero.facingLeft = false;
                Game.hero.posX = cx - 8;
              } else if (cx < Game.hero.posX) {
                Game.hero.facingLeft = true;
                Game.hero.posX = cx + 8;
              } 
              Game.hero.velX = 0;
              Game.hero.accX = 0;
              Game.hero.velY = 0;
              Game.hero.speedScale = 0;
            } 
            break;
        default:
            break;
        } 
    } 
    // For horizontal directions (1 and 3), the states are shifted by 12 into the side-facing set,
    // and only once.
    if (this.countdown % 2 == 1 && this.state < 12) {
        this.state += 12;
    }
  }
  
  
  private void followLeader() {
    // The leader is looked up lazily by its id. A linkedId of -1 means there is none.
    if (this.partner == null && this.linkedId != -1) {
        this.partner = Game.findObjectById(this.linkedId);
    }
    if (this.partner == null) {
        return;
    }
    switch (this.active) {
        case 0:
          this.health = this.partner.health;
          this.maxX = this.partner.state;
          this.partner.flags |= 0x80;
          return;
        case 1:
          switch (this.state) {

            case 1:
              pushOutPlayer(companionControlled);

              this.flags &= 0xFFFFFF7F;
              if (checkFrameEnd()) {
                this.setState(2);
              }
              return;
            case 2:
              // The leader is moved here once per count while minX is above zero, or at once
              // when it has raised flag 0x80.
              if ((this.minX > 0 && this.partner.isCleared()) || (this.partner.flags & 0x80) != 0) {
                this.partner.flags &= 0xFFFFFF7F;
                this.partner.posX = this.posX;
                this.partner.posY = this.posY;
                this.partner.health = this.health;
                this.partner.setState(this.maxX);
                this.partner.snapYToTile();
                this.minX--;
              } 
              if (this.minX <= 0 && this.partner.isCleared()) {
                this.setState(3);
              }
              return;
            case 3:
              if (checkFrameEnd()) {
                Game.removeObject(this);
              }
              return;
            }  return;
        }
  }

  final void updateRiser() {
    if (this.state == 5) {
      rise();
      return;
    }
  }

  final void rise() {
    if (this.groundY == 0) {
      return;
    }
    // Nothing happens while the game is frozen, including the damage check and the player state
    // change.
    if (Game.deathFrames > 0) {
      return;
    }
    if (this.active == 0) {
      this.active = 1;
      this.flags |= 0x10;
    } else if (this.active == 1) {
      // Rises faster while far below the player
      int step = 2;
      // A gap of more than 133 pixels below the player doubles the speed.
      if (this.posY - Game.hero.posY > 133) {
        step = 4;
      }
      if (Game.deathFrames <= 0) {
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
      Game.hero.setState(38);
    }
  }
  
  final boolean isBestCandidate() {
    boolean result = false;
    if (!companionControlled || blocked || heldObject != null) {
        result = false;
    } else if (!isGroundState(Game.partner.state)) {
        result = false;
    } else {
        Sprite best = null;
        for (int p = 0; p < Game.activeCount; p++) {
          // The last overlapping kind-30 sprite in the actor list wins. This means only one crate
          // counts as the best candidate.
          if (Game.activeObjects[p] != null && Game.activeObjects[p].kind == 30 && (Game.activeObjects[p].state == 0 || Game.activeObjects[p].state == 2) && Game.activeObjects[p].active == 0)
            if (rectsOverlap(Game.activeObjects[p].bounds, Game.partner.bounds))
                best = Game.activeObjects[p];  
        } 
        result = (best == this);
    } 
    return result;
  }
  static final boolean findCarrier() {
        for (int s = 0; s < Game.activeCount; s++) {
          if (Game.activeObjects[s] != null && Game.activeObjects[s].kind == 29 && Game.activeObjects[s].state == 5 && Game.activeObjects[s].active == 1) {
            lastCarrier = Game.activeObjects[s];
            return true;
          } 
        } 
        lastCarrier = null;
        return false;
  }

  final void updateCrate() {
    switch (this.state) {
      case 0:
      case 3:
        if (this.active == 0) {
          if (isBestCandidate()) {
            this.setState(2);
            return;
          }
          break;
        }
        if (this.active == 1) {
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
          this.active = 2;
          return;
        }
        if (this.active == 2) {
          this.posX = Game.partner.posX;
          this.posY = Game.partner.posY - 50;
          return;
        }
        if (this.active == 3) {
          // attackFrame and attackTime hold the target x and y here; chooseTarget fills them in.
          if (this.posX == this.attackFrame && this.posY == this.attackTime) {
            if (this.carriedActor == null) {
              this.active = 0;
            } else {
              this.active = 5;
              this.carriedActor.active = 5;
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
            this.setState(0);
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
        if (this.active == 4) {
          if (this.countdown > 0) {
            int targetX = Game.partner.posX;
            this.posX += (targetX - this.posX) / this.countdown;
            this.countdown--;
            return;
          }
          this.active = 2;
          return;
        }
        break;
      case 1:
        if (this.active != 5) {
          for (int i = 0; i < Game.activeCount; i++) {
            if (Game.activeObjects[i] != null && Game.activeObjects[i].kind == 30 && Game.activeObjects[i].state == 0 && Game.activeObjects[i].active == 0) {
              Game.activeObjects[i].computeBounds();
              if (rectsOverlap(this.bounds, Game.activeObjects[i].bounds)) {
                this.active = 5;
                Game.activeObjects[i].active = 5;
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
            this.active = 1;
            this.flags |= 0x10;
            this.setState(3);
            if (Game.partner.posX < this.posX) {
              Game.partner.facingLeft = false;
            } else {
              Game.partner.facingLeft = true;
            }
            this.countdown = Game.partner.animation.getDuration(42);
            lockInput(1);
            Game.partner.setState(42);
            heldObject = this;
            return;
          }
          break;
        }
        this.setState(0);
        break;
      default:
        break;
    }
  }

  final void chooseTarget() {
    this.active = 3;
    computeBounds();
    this.carriedActor = findNearbyUnit();
    if (this.carriedActor != null) {
        this.attackFrame = this.carriedActor.posX;
        this.attackTime = this.carriedActor.posY;
    } else {
        this.attackFrame = this.posX;
        int i = this.bounds[0];
        int i2 = this.bounds[2];
        int j = this.bounds[3];
        boolean found = false;
        // Scan downwards for solid ground, at most 160 pixels below
        while (!found) {
          // The scan steps 16 pixels across the width, and it is clamped so the right edge is
          // always tested.
          for (int cx = i; cx < i2 + 16; cx += 16) {
            if (cx > i2) {
                cx = i2;
            }
            if (Game.getTileId(cx / 16, j / 16) >= 12) {
                found = true;
                break;
            } 
          } 
          if (!found) {
            j += 16;
            // If no ground is found within 160 pixels, the search stops and lands at that depth.
            if (j - this.bounds[3] > 160)
                found = true; 
          } 
        } 
        // The result is rounded down to a tile boundary.
        this.attackTime = j - j % 16;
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
        if (Game.activeObjects[i] != null && Game.activeObjects[i].kind == 30 && Game.activeObjects[i].state == 1 && Game.activeObjects[i].active != 5 && rectsOverlap(bb, Game.activeObjects[i].bounds))
            return Game.activeObjects[i]; 
    }  return null;
  }

  private void updateSwitch() {
    switch (this.active) {
      case 0:
        if (this.state != 0) {
          this.setState(0);
          return;
        }
        break;
      case 1:
        if (this.state != 1) {
          this.setState(1);
        }
        break;
      default:
        break;
    }
  }

  final void updatePlatform() {
    Sprite rider = Game.hero;
    if (companionControlled) {
      rider = Game.partner;
    }
    // A boss touching the platform in state 3 or 4 breaks it at once and drops the rider.
    if (Game.secondaryFocus != null && rectsOverlap(Game.secondaryFocus.bounds, this.bounds) && (this.state == 3 || this.state == 4)) {
      this.setState(5);
      resolveContact();
      if (this.removed) {
        rider.startRecoil(0);
        rider.carrier = null;
      }
      return;
    }
    switch (this.state) {
      case 0:
      case 1:
      case 2:
      case 8:
      case 9:
      case 10:
        if (this.removed) {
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
        if (this.posY == this.hp && this.state <= 2) {
          this.setState(this.state + 8);
        } else if (this.posY != this.hp && this.state >= 8) {
          this.setState(this.state - 8);
        }
        resolveContact();
        return;
      case 3:
        resolveContact();
        if (this.removed) {
          this.setState(4);
          return;
        }
        break;
      case 4:
        resolveContact();
        this.countdown--;
        if (this.countdown <= 0) {
          this.setState(5);
          if (this.removed) {
            rider.startRecoil(0);
            rider.carrier = null;
            return;
          }
        }
        break;
      case 5:
        if (checkFrameEnd()) {
          Game.removeObject(this);
          return;
        }
        break;
      case 6:
      case 7:
        {
          if (Game.hero.partner == this && !rectsOverlap(this.bounds, Game.hero.bounds)) {
            Game.hero.setCarrier((Sprite) null);
            return;
          }
          if (!Game.anyInputHeldPressed(16388) && !isHazardKind(Game.hero.state) || !rectsOverlap(this.bounds, Game.hero.bounds) || Game.hero.partner == this) {
            break;
          }
          int savedState = Game.hero.state;
          int savedFrame = Game.hero.phase;
          Game.hero.state = 93;
          Game.hero.phase = 0;
          Game.hero.computeBounds();
          if (!rectsOverlap(this.bounds, Game.hero.bounds)) {
            Game.hero.state = savedState;
            Game.hero.phase = savedFrame;
            Game.hero.computeBounds();
            return;
          }
          Game.hero.setState(93);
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
          Game.hero.velX = 0;
          Game.hero.accX = 0;
          Game.hero.velY = 0;
          Game.hero.speedScale = 0;
          break;
        }
      default:
        break;
    }
  }
  
  private void updateCombat() {
    switch (this.state) {

    case 0:
      if (Game.secondaryFocus != null && Game.secondaryFocus.groundY == 1 && Game.secondaryFocus.posY > this.posY && Game.secondaryFocus.posX - 10 < this.bounds[2] && Game.secondaryFocus.posX + 10 > this.bounds[0])
          soundOn = true; 
      if (pendingActor != null && containsPoint(pendingActor.posX, pendingActor.posY, this.bounds)) {
          this.flags |= 0x10;
          pendingActor = null;
          this.setState(1);
          carryLocked = true;
      } 
      return;
    case 1:
        if (checkFrameEnd()) {
          this.setState(2);
          this.createChild(52, 41, 3, this.timer);
          targetSprite.posY += 43;
          targetSprite.velY = 1024;
          targetSprite.flags |= 0x10;
          Game.addObject(targetSprite);
          targetSprite = null;
        } 
        return;
    case 2:
        if (checkFrameEnd()) {
          this.setState(0);
        }
        return;
    case 3:
        this.speedScale = 1024;
        updateOnGround();
        boolean done = true;
        if (this.onGround)
          if (rectsOverlap(Game.secondaryFocus.bounds, this.bounds)) {
            done = false;
            this.velY = 0;
            this.setState(4);
          } 
        if (this.onGround && done) {
          carryLocked = false;
          return;
        } 
        return;
    case 4:
      if (checkFrameEnd()) {
        // The damage is a third of the difficulty's table value plus one, so it is never zero.
        Game.secondaryFocus.health -= damageTable[Game.levelIndex] / 3 + 1;
        if (Game.secondaryFocus.health <= 0) {
          Game.secondaryFocus.setState(10);
        } else {
          Game.secondaryFocus.setState(11);
        } 
        Game.hero.setState(60);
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

public static final boolean addCommand(short[] entry, boolean restore) {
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
          // Only type 14 entries count towards playbackIndex.
          playbackIndex++;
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
                  if (companionControlled && rectsOverlap(Game.partner.bounds, box) || !companionControlled && rectsOverlap(Game.hero.bounds, box))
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
                    Game.pendingFlash = true;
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
              int[] bb2 = new int[4];
              bb2[0] = x - 5;
              bb2[1] = y - 5;
              bb2[2] = x + 5;
              bb2[3] = y + 5;
              if (!rectsOverlap(Game.hero.bounds, bb2))
                continue; 
              // Standing on the same checkpoint again does not save again. Only a new position
              // saves.
              if (Game.lastSaveX != x || Game.lastSaveY != y) {
                // Record the checkpoint and the current world state
                Game.lastSaveX = x;
                Game.lastSaveY = y;
                Game.writeShortSave(keyBuffer, 0, (short)1);
                Game.writeShortSave(keyBuffer, 2, x);
                Game.writeShortSave(keyBuffer, 4, y);
                Game.writeShortSave(keyBuffer, 6, (short)(Game.hero.facingLeft ? 1 : 0));
                Game.writeShortSave(keyBuffer, 8, (short)Game.stats[0]);
                Game.writeShortSave(keyBuffer, 10, (short)Game.stats[3]);
                // The value at stats[2] is stored in thousands so it fits in a short.
                Game.writeShortSave(keyBuffer, 12, (short)(Game.stats[2] / 1000));
                Game.writeByteSave(keyBuffer, 14, (int)(byte)Game.levelTier);
                Game.writeByteSave(keyBuffer, 15, (int)(byte)Game.levelSlot);
                // This entry's status is set to -1 before the statuses are copied below, so the
                // saved copy also marks the checkpoint as used.
                commandBuffer[base + 1] = -1;
                for (int i = 0; i < Game.activeCount; i++) {
                  if (Game.activeObjects[i] != null && Game.activeObjects[i].snapshotIndex != -98)
                    Game.saveObjectState(Game.activeObjects[i], Game.activeObjects[i].snapshotIndex); 
                } 
                // The statuses of all 60 slots are copied into commandArgs, which addCommand reads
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
