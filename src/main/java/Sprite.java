import javax.microedition.lcdui.Graphics;

public final class Sprite {
  public int typeIndex;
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
  public boolean facingLeft;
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
  public static int globalTimer;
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
}
