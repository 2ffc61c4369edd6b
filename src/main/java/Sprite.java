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
      phase = animation.frameCount(state) - 1;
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
      animation.drawFrame(canvas, state, phase, oldX, oldY, flags, offsetX, offsetY);
      return;
    }
    if (state >= 0) {
      animation.drawAction(canvas, state, oldX, oldY, flags);
      return;
    }
    if (phase >= 0) {
      animation.drawModule(canvas, phase, oldX, oldY, flags, offsetX, offsetY);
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
    if (phase >= animation.frameCount(state)) {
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
      if (Game.distance(dx, dy) < 66
          && (state == 26 || state == 7 || state == 0)) {
        return true;
      }
    } else if (kind == 38) {
      dx = posX - Game.hero.posX;
      dy = posY - Game.hero.posY;
      if (Game.distance(dx, dy) < 66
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
    if (this == Game.companion) {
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
      tracker = Game.companion;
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
    Sprite tracker = companionControlled ? Game.companion : Game.hero;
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
    if (Game.tileAt(col, row) < 19) {
      row++;
    }
    int topCell = Game.tileAt(col, row);
    int frontCell = Game.tileAt(col + (facingLeft ? -1 : 1), row);
    // Variant 0 treats the tile in front as solid and skips the outer-column check.
    if (variant == 0) {
      frontCell = 18;
    }
    if (topCell >= 19) {
      if (group != 28) {
        if (Game.tileAt(col, row - 1) <= 10 && Game.tileAt(innerCol, row) <= 10) {
          if (Game.tileAt(innerCol, row - 1) <= 10 && (Game.tileAt(outerCol, row - 1) <= 10 || variant == 0)) {
            if (Game.tileAt(innerCol, row + 1) <= 10 && Game.tileAt(innerCol, row + 2) <= 10) {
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
    if (!Game.isKeyPressed(2) && !Game.isKeyDown(2) && !isKeyHeld(2) || posX / 16 >= col) {
      if (!Game.isKeyPressed(8) && !Game.isKeyDown(8) && !isKeyHeld(8) || posX / 16 <= col) {
        if (Game.tileAt(col, row - 1) >= 19) {
          row--;
        }
        int cell;
        if ((cell = Game.tileAt(col, row)) >= 19) {
          int left = col - 1;
          // The left side is tried first; a ledge that is free on both sides faces the sprite
          // right.
          if (Game.tileAt(col, row - 1) <= 10
              && Game.tileAt(left, row) <= 10
              && Game.tileAt(left, row - 1) <= 10
              && Game.tileAt(left, row + 1) <= 10
              && Game.tileAt(left, row + 2) <= 10) {
            posX = col * 16;
            facingLeft = false;
            return true;
          }
          int right = col + 1;
          if (Game.tileAt(col, row - 1) <= 10
              && Game.tileAt(right, row) <= 10
              && Game.tileAt(right, row - 1) <= 10
              && Game.tileAt(right, row + 1) <= 10
              && Game.tileAt(right, row + 2) <= 10) {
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
        if (Game.isKeyDown(4112)) {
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
        } else if (Game.isKeyDown(8256)) {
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
        if (Game.isKeyDown(16388)) {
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
        } else if (Game.isKeyDown(33024)) {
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
    Sprite actor = companionControlled ? Game.companion : Game.hero;
    // Only the first kind-42 actor that overlaps ends the search, even if its linked target is not
    // found.
    for (int i = 0; i < Game.actorCount; i++) {
      Sprite sp = Game.actors[i];
      switch (sp.kind) {
      case 42:
        if (rectsOverlap(actor.bounds, sp.bounds)
            && (actor.onGround || actor.carrier != null)
            && sp.linkedId != -1
            && sp.active == 1) {
          Sprite target = Game.findActor(sp.linkedId);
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
    if (Game.tileAt(col, row) == 2 && Game.tileAt(midCol, bounds[3] / 16) == 2) {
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
    headTile = Game.tileAt(col, topY / 16);
    belowHeadTile = Game.tileAt(col, topY / 16 + 1);
    feetTile = Game.tileAt(col, bottomY / 16);
    aboveFeetTile = Game.tileAt(col, bottomY / 16 - 1);
    belowFeetTile = Game.tileAt(col, bottomY / 16 + 1);
    leftFeetTile = Game.tileAt(col - 1, bottomY / 16);
    rightFeetTile = Game.tileAt(col + 1, bottomY / 16);
    leftMidTile = Game.tileAt(bounds[0] / 16, (bounds[1] + bounds[3]) / 2 / 16);
    rightMidTile = Game.tileAt(bounds[2] / 16, (bounds[1] + bounds[3]) / 2 / 16);
    topLeftTile = Game.tileAt(bounds[0] / 16, bounds[1] / 16);
    topRightTile = Game.tileAt(bounds[2] / 16, bounds[1] / 16);
    bottomLeftTile = Game.tileAt(bounds[0] / 16, bounds[3] / 16);
    bottomRightTile = Game.tileAt(bounds[2] / 16, bounds[3] / 16);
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
      leftBelow1 = Game.tileAt(col - 1, bottomY / 16 + 1);
      rightBelow1 = Game.tileAt(col + 1, bottomY / 16 + 1);
      leftBelow2 = Game.tileAt(col - 1, bottomY / 16 + 2);
      rightBelow2 = Game.tileAt(col + 1, bottomY / 16 + 2);
      leftBelow3 = Game.tileAt(col - 1, bottomY / 16 + 3);
      rightBelow3 = Game.tileAt(col + 1, bottomY / 16 + 3);
      leftBelow4 = Game.tileAt(col - 1, bottomY / 16 + 4);
      rightBelow4 = Game.tileAt(col + 1, bottomY / 16 + 4);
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
    int move = Game.tileAt(col, bottomY / 16);
    if (move >= 10) {
      onGround = true;
    }
  }
}
