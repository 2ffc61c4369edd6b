/**
 * Actor holds one game object's position, velocity, animation state and collision rectangles, plus
 * separate update routines for several kinds of object that react to the player or companion
 * through rectangle overlap. computeRects turns the animation's frame-relative rectangles into
 * world coordinates in bounds, prevBounds and boxCopy, and most routines call it before any
 * intersects test. Many routines share static scratch state: after each createSprite call the code
 * takes the new object from grabbedItem, configures it, passes it to GameWorld.addObject and sets
 * grabbedItem back to null. Chain segments are joined through attachedFrom (the head) and
 * attachedTo (the next segment), and the routines write GameWorld tiles and camera clamp fields
 * directly.
 */
public final class Actor
{
  private static boolean attacking;
  public static int aimX;
  public static int aimY;
  public int action;
  public boolean stateChanged;
  public int attackType;
  public Animation anim;
  public static Actor attacker;
  public boolean facingLeft;
  public int frameIndex;
  /**
   * Scratch slot filled by createSprite. Every caller clears it after GameWorld.addObject, so a
   * non-null value between calls means a spawn was left unfinished.
   */
  public static Actor grabbedItem;
  private int linkId;
  public static int spawnCount;
  /**
   * Starts at -1, so when frameTick is negative computeRects skips getAnimRect and falls back to the
   * frameIndex rectangle until a state is set.
   */
  public int state = -1;
  public int frameTick;
  /**
   * After computeRects this is the world rectangle {left, top, right, bottom}. For kind 3 it holds
   * a stored rectangle, which is relative to pos only while cycle is 1.
   */
  public int[] bounds;
  /**
   * Second animation rectangle (rect index 1), offset by pos like bounds. updateAttackHit tests it
   * against the player as the hit area.
   */
  public int[] prevBounds;
  /**
   * Copy of bounds that falls back to -20,-60,20,10 around pos when the frame rectangle is all
   * zeros. isNearView tests it against GameWorld.viewRect.
   */
  public int[] boxCopy;
  public static int frameCounter;
  public int idleTicks;
  public Actor child;
  static final int[] ANIM_FRAMES = {52, 53, 54, 55, 102, 65568, 65568, 65568, 65568};
  public Actor linked;
  public int cooldown;
  public int counter;

  public int velX;
  public int pushX;
  public int pushY;
  public int velY;
  public int posX;
  public int posY;
  public int startX;
  public int startY;
  public int timer;
  public int slot;
  public int phase;
  public int subState;
  public int fallFrames;
  public int flags;
  public int cycle;

  public int kind;
  public int layer;
  /**
   * Receives the clamp's right edge in updateCameraLock, alongside forcedLeft.
   */
  public static int coinCount;
  public static boolean alert;
  public static boolean clampEnabled;
  public static int forcedBottom;
  public static int forcedLeft;
  public static int forcedTop;
  public static int charge;
  /**
   * Consumed by updateChain. The first chain whose bounds contain bait's position sets it to null,
   * so only one chain starts per bait.
   */
  static Actor bait;
  /**
   * Chooses which actor the trigger routines test: the companion when true, the player when false.
   */
  public static boolean isPlayer;
  static boolean ended;
  public Actor owner;
  /**
   * Set by isNearView to a coarse distance counted in 64-by-80 cells.
   */
  public int viewDistance = 10;
  /**
   * Largest isNearView cell distance that still counts as near; kind 9 ignores it.
   */
  public int viewRange = 1;
  boolean inRange;
  boolean engaged;
  /**
   * Set true while any chain is in phase 1 and reset when a chain reaches phase 3.
   */
  static boolean attackDone;
  /**
   * Next segment toward the tail of a chain, or null at the tail.
   */
  Actor attachedTo = null;
  /**
   * Head segment of the chain this object belongs to; the head points to itself.
   */
  Actor attachedFrom = null;
  /**
   * Result of findActiveRiser, or null when no match was found.
   */
  static Actor lastSprite;
  public static final int[] FRAMES_A;
  public static final int[] FRAMES_B;
  public static final int[] FRAMES_C;
  public static final int[] FRAMES_D;
  public static final int[] FRAMES_E;
  public static final int[] FRAMES_F;
  static boolean hasNearbyThreat;

  /**
   * Only acts in phase 1. Each piece spawns the next one at its leading edge until subState reaches
   * counter, and state 2 then writes tile 20 along the span.
   */
  private void updateSpawning()
  {
    if(this.phase == 1)
    {
      switch(this.state) {
      case 0:
        // subState of -1 marks the first piece. Setting it to 0 makes the first spawn happen once
        // only.
        if(this.subState == -1) {
          this.subState = 0;
          createSprite(27, 24, 1, 99);
          // Bit 16 stays set on every piece while it is active and is cleared in state 2.
          grabbedItem.flags |= 16;
          grabbedItem.counter = this.counter;
          grabbedItem.subState = this.subState;
          grabbedItem.idleTicks = this.idleTicks;
          // The leading edge is the left edge when facing left and the right edge otherwise.
          grabbedItem.posX = (this.facingLeft ? this.bounds[0] : this.bounds[2]);
          grabbedItem.facingLeft = this.facingLeft;
          grabbedItem.phase = 1;
          GameWorld.addObject(grabbedItem);
          grabbedItem = null;
          (GameWorld.findObjectById(GameWorld.findObjectById(this.idleTicks).linkId)).posX = (this.facingLeft ? this.bounds[0] : this.bounds[2]);
        }
        break;
      case 1:
        if(isAnimDone()) {
          setState(2);
          computeRects();
          this.subState += 1;
          // With counter 3, pieces get subState values 0, 1 and 2, and the third piece spawns
          // nothing more.
          if(this.subState < this.counter) {
            createSprite(27, 24, 1, 99);
            grabbedItem.flags |= 16;
            grabbedItem.counter = this.counter;
            grabbedItem.subState = this.subState;
            grabbedItem.idleTicks = this.idleTicks;
            grabbedItem.posX = (this.facingLeft ? this.bounds[0] : this.bounds[2]);
            grabbedItem.facingLeft = this.facingLeft;
            grabbedItem.phase = 1;
            GameWorld.addObject(grabbedItem);
            grabbedItem = null;
          }
        } else {
          computeRects();
          (GameWorld.findObjectById(GameWorld.findObjectById(this.idleTicks).linkId)).posX = (this.facingLeft ? this.bounds[0] : this.bounds[2]);
        }
        break;
      case 2:
        this.phase = 2;
        this.flags &= -17;

        // Converts the world rectangle to 12-pixel tile coordinates.
        int left = this.bounds[0] / 12;
        int top = this.bounds[1] / 12;
        int right = this.bounds[2] / 12;
        int bottom = this.bounds[3] / 12;
        // Example: left 30 and right 70 facing right gives columns 2 to 6. Facing left gives
        // columns 1 to 4, because the loop excludes right.
        if(this.facingLeft) {
          left--;
        } else {
          right += 2;
        }

        for(int col = left; col < right; col++) {
          GameWorld.setTileIfInside(col, top, 20);
          GameWorld.setTileIfInside(col, bottom, 20);
        }
      }
    }
  }

  /**
   * A trigger that follows its linked actor while it overlaps the test actor, and removes itself
   * once a touched trigger loses contact.
   */
  private void updateTargeting()
  {
    int[] rect = computeRects();
    this.facingLeft = false;
    if(rect == null) {
      return;
    }

    // Resolves linked lazily from linkId; -1 means no link.
    if(this.linked == null) {
      if(this.linkId != -1) {
        this.linked = GameWorld.findObjectById(this.linkId);
      }
    }

    Actor link = isPlayer ? GameWorld.companion : GameWorld.player;
    if(this.linked != null) {
      link = this.linked;
    }

    // While the companion is in state 28 or 2, a player-mode trigger does nothing at all.
    if((isPlayer) && ((GameWorld.companion.state == 28) || (GameWorld.companion.state == 2))) {
      return;
    }

    if(intersects(link.bounds, rect)) {
      if(this.linked != null) {
        this.posX = this.linked.posX;
        // Places the trigger 41 pixels above the linked actor's position.
        this.posY = (this.linked.posY - 41);

        if((this.linked == GameWorld.player) && ((GameWorld.player.state == 46) || 
          (GameWorld.player.state == 65) || (GameWorld.player.state == 66) || 
          (GameWorld.player.state == 67) || (GameWorld.player.state == 68) || 
          (GameWorld.player.state == 69)))
        {
          this.posX += (GameWorld.player.facingLeft ? 0 : 0);
        }
        if(this.linked.child != null) {
          this.linked.releaseChild();
        }
      }
      // counter 1 records that contact happened; the check below relies on it.
      this.counter = 1;
      this.flags &= -129;
      // With cycle 1, computeRects returns a new rectangle offset by pos. Copying it in makes
      // bounds absolute, and cycle 0 ensures this happens only once.
      if(this.cycle == 1) {
        this.bounds[0] = rect[0];
        this.bounds[1] = rect[1];
        this.bounds[2] = rect[2];
        this.bounds[3] = rect[3];
        this.cycle = 0;
      }
    }
    // After first contact, losing overlap unlinks and removes the trigger, except when cycle is 2.
    if((this.counter == 1) && (!intersects(link.bounds, rect)) && (this.cycle != 2)) {
      setAttached((Actor)null);
      GameWorld.removeObject(this);
      return;
    }
  }

  /**
   * Acts in states 2 to 4, and only when the player is in one of states 46 or 65 to 69 and
   * overlaps prevBounds.
   */
  private void updateAttackHit()
  {
    switch(this.state) {
    case 4:
    case 3:
    case 2:
      if(this.attackType == 14) {
        if(intersects(GameWorld.player.bounds, this.prevBounds)) {
          // Prints both rectangles for attack type 14 on overlap; printRect swallows any
          // exception.
          printRect("cGame.s_assassin._rect,", GameWorld.player.bounds);
          printRect("_rectAtt,", this.prevBounds);
        }
      }
      if(!((GameWorld.player.state == 46) || 
        (GameWorld.player.state == 65) || (GameWorld.player.state == 66) || 
        (GameWorld.player.state == 67) || (GameWorld.player.state == 68) || 
        (GameWorld.player.state == 69)))
        break;
      if(!intersects(GameWorld.player.bounds, this.prevBounds))
        break;
      if(attacking) {
        // With no aim point set, the player gets state 18 and a horizontal speed of 1024, positive
        // when this actor faces left.
        if((aimX == 0) && (aimY == 0)) {
          GameWorld.player.setState(18);
          GameWorld.player.velX = (this.facingLeft ? 1024 : -1024);
          break;
        }

        // Velocity toward the aim point in 8-bit fixed point, spread over 14 steps. Example: a gap
        // of 70 gives 70<<8 = 17920, and 17920/14 = 1280.
        GameWorld.player.velX = (aimX - GameWorld.player.posX - (this.facingLeft ? 0 : 0) << 8) / 14;
        GameWorld.player.velY = (aimY - GameWorld.player.posY - 0 << 8) / 14;

        GameWorld.player.setState(47);
      }
      else
      {
        // Without attacking, the player is stopped and put in state 104 with timer 0 and counter
        // 30.
        GameWorld.player.velX = 0;
        GameWorld.player.velY = 0;
        GameWorld.player.setState(104);
        GameWorld.player.timer = 0;
        GameWorld.player.counter = 30;
      }
    }
  }

  /**
   * counter selects the camera behaviour while the test actor or the view overlaps this region.
   */
  private void updateCameraLock()
  {
    Actor link = isPlayer ? GameWorld.companion : GameWorld.player;
    switch(this.counter) {
    case 2:
      break;
    case 0:
      if(intersects(link.bounds, this.bounds)) {
        // Sets the pending camera X to this region's position minus action.
        GameWorld.pendingX = (this.posX - this.action);
      }
      break;
    case 1:
      // Clamps horizontally only when the region is wider than the view on both sides.
      if((intersects(GameWorld.viewRect, this.bounds)) && 
        (this.bounds[0] < GameWorld.viewRect[0]) && (this.bounds[2] > GameWorld.viewRect[2])) {
        GameWorld.minViewX = this.bounds[0];
        GameWorld.maxViewX = this.bounds[2];
        clampEnabled = true;
        forcedLeft = this.bounds[0];
        coinCount = this.bounds[2];
      }
      break;
    case 3:
      if(intersects(link.bounds, this.bounds)) {
        GameWorld.pendingY = (this.posY - this.action);
      }
      break;
    case 4:
      if(intersects(link.bounds, this.bounds)) {
        // Modes 4 and 5 follow the test actor's position, offset by action, instead of the
        // region's own position.
        GameWorld.pendingX = (link.posX - this.action);
      }
      break;
    case 5:
      if(intersects(link.bounds, this.bounds)) {
        GameWorld.pendingY = (link.posY - this.action);
      }
      break;
    case 7:
    case 6:
      if(isPlayer) {
        if(intersects(GameWorld.viewRect, this.bounds)) {
          this.counter = 7;
          GameWorld.minViewX = this.bounds[0];
          GameWorld.maxViewX = this.bounds[2];
          GameWorld.minViewY = this.bounds[1];
          GameWorld.maxViewY = this.bounds[3];
          // Enforces a clamp height of at least 160. Example: top 100 and bottom 200 becomes
          // bottom 260.
          if(GameWorld.maxViewY - GameWorld.minViewY < 160) {
            GameWorld.maxViewY = (GameWorld.minViewY + 160);
          }
          clampEnabled = true;
          forcedLeft = this.bounds[0];
          coinCount = this.bounds[2];
          forcedTop = this.bounds[1];
          forcedBottom = this.bounds[3];
        }
      }
      else if(this.counter == 7) {
        // Clears flag bits 32 and 128 and the clamp. counter -1 matches no case, so the region
        // does nothing afterwards.
        this.flags &= -33;
        this.flags &= -129;
        clampEnabled = false;
        GameWorld.minViewX = 0;
        GameWorld.maxViewX = 0;
        GameWorld.minViewY = 0;
        GameWorld.maxViewY = 0;
        this.counter = -1;
      }
    }
  }

  /**
   * A pickup that attaches to the player on contact and, once its animation ends, records itself
   * as collected and switches the screen.
   */
  private void updateDetect()
  {
    switch(this.state) {
    case 0:
      break;
    case 2:
      if(intersects(GameWorld.player.bounds, this.bounds)) {
        this.velY = 0;
        this.velX = 0;
        // Centres the pickup on the player's bounds. Layer 200 makes it draw above the rest while
        // state 3 plays.
        this.posX = ((GameWorld.player.bounds[0] + GameWorld.player.bounds[2]) / 2);
        this.posY = ((GameWorld.player.bounds[1] + GameWorld.player.bounds[3]) / 2);
        this.layer = 200;
        setState(3);
        GameWorld.playSongOnce(18);
        return;
      }
      break;
    case 1:
      if(isAnimDone()) {
        // Counts timer down but never below 1.
        this.timer -= 1;
        if(this.timer < 1) {
          this.timer = 1;
        }
        if(intersects(GameWorld.player.bounds, this.bounds)) {
          this.velY = 0;
          this.velX = 0;
          this.posX = ((GameWorld.player.bounds[0] + GameWorld.player.bounds[2]) / 2);
          this.posY = ((GameWorld.player.bounds[1] + GameWorld.player.bounds[3]) / 2);
          this.layer = 200;
          setState(3);
          GameWorld.playSongOnce(18);
          return;
        }
      }
      break;
    case 3:
      if(isAnimDone()) {
        this.layer = 3;
        GameWorld.clearInput();
        GameWorld.savedCoins += 1;
        // Sets bit cycle in the mask. A Java int shift uses only the low 5 bits, so cycle must be
        // below 32 for each pickup to get its own bit.
        GameWorld.savedBonus |= 1 << this.cycle;
        GameWorld.setScreen(17);
        GameWorld.removeObject(this);

        GameWorld.effectActor.setState(0 + GameWorld.upgradeStep);
      }
    }
  }

  /**
   * Returns bounds unchanged (possibly null) for kinds 36, 37 and 9, for kind 35 outside states 20
   * and 21, and for kind 34 outside states 8 and 16.
   */
  public final int[] computeRects()
  {
    if((this.kind != 36) && ((this.kind != 35) || (this.state == 20) || (this.state == 21)) && ((this.kind != 34) || (this.state == 8) || (this.state == 16)) && (this.kind != 37) && (this.kind != 9))
    {
      if(this.kind == 3) {
        // Kind 3 uses stored rectangles. With cycle 1 the result is a new array offset by pos and
        // bounds itself is left relative.
        if((this.cycle == 1) && (this.bounds != null)) {
          int[] rect = new int[4];
          rect[0] = (this.bounds[0] + this.posX);
          rect[1] = (this.bounds[1] + this.posY);
          rect[2] = (this.bounds[2] + this.posX);
          rect[3] = (this.bounds[3] + this.posY);
          return rect;
        }

        return this.bounds;
      }

      this.stateChanged = false;
      // All three arrays are allocated together on first use and reused afterwards.
      if(this.bounds == null) {
        this.bounds = new int[4];
        this.prevBounds = new int[4];
        this.boxCopy = new int[4];
      }
      if(this.anim != null) {
        // frameTick >= 0 selects the state-and-frame rectangle; otherwise state is used when it is
        // set, and frameIndex otherwise.
        if(this.frameTick >= 0)
          this.anim.getAnimFrameRect(this.bounds, this.state, this.frameIndex, 0, this.flags, 0, 0);
        else if(this.state >= 0)
          this.anim.getAnimRect(this.bounds, this.state, this.flags);
        else if(this.frameIndex >= 0) {
          this.anim.getFrameRect(this.bounds, this.frameIndex, 0, this.flags, 0, 0);
        }

        if(this.frameTick >= 0)
          this.anim.getAnimFrameRect(this.prevBounds, this.state, this.frameIndex, 1, this.flags, 0, 0);
        else {
          this.anim.getFrameRect(this.prevBounds, this.state, 1, this.flags, 0, 0);
        }
        // For kind 12 with an attack type, outside states 6 and 7, prevBounds becomes a 10-pixel
        // strip starting at twice the frame bottom, and bounds extends down to that point.
        // Example: bottom 15 gives a strip from 30 to 40 and a bounds bottom of 30.
        if((this.kind == 12) && (this.attackType != -1) && (this.state != 7) && (this.state != 6))
        {
          if((this.state == 0) || (this.state == 1)) {
            this.prevBounds[0] = this.bounds[0];
            this.prevBounds[1] = (this.bounds[3] * 2 + 0);
            this.prevBounds[2] = this.bounds[2];
            this.prevBounds[3] = (this.prevBounds[1] + 10);
            this.bounds[3] = (this.bounds[3] * 2);
          } else {
            this.prevBounds[0] = this.bounds[0];
            this.prevBounds[1] = (this.bounds[3] * 2);
            this.prevBounds[2] = this.bounds[2];
            this.prevBounds[3] = (this.prevBounds[1] + 10);
            this.bounds[3] = (this.bounds[3] * 2);
          }

          this.boxCopy[0] = this.bounds[0];
          this.boxCopy[1] = this.bounds[1];
          this.boxCopy[2] = this.bounds[2];
          this.boxCopy[3] = this.bounds[3];
        } else if(this.frameTick >= 0) {
          for(int idx = 0; idx < 4; idx++) {
            this.boxCopy[idx] = this.bounds[idx];
          }
          // An all-zero frame rectangle would give boxCopy no area, so a fixed box around pos is
          // used for view tests.
          if((this.boxCopy[0] == 0) && (this.boxCopy[1] == 0) && 
            (this.boxCopy[2] == 0) && (this.boxCopy[3] == 0)) {
            this.boxCopy[0] = -20;
            this.boxCopy[1] = -60;
            this.boxCopy[2] = 20;
            this.boxCopy[3] = 10;
          }
        } else {
          for(int idx = 0; idx < 4; idx++) {
            this.boxCopy[idx] = this.bounds[idx];
          }
          if((this.boxCopy[0] == 0) && (this.boxCopy[1] == 0) && 
            (this.boxCopy[2] == 0) && (this.boxCopy[3] == 0)) {
            this.boxCopy[0] = -20;
            this.boxCopy[1] = -60;
            this.boxCopy[2] = 20;
            this.boxCopy[3] = 10;
          }
        }
      }
      // Translates frame-relative values into world values. Example: -8,-20,8,0 at pos (100,50)
      // becomes 92,30,108,50.
      this.bounds[0] += this.posX;
      this.bounds[1] += this.posY;
      this.bounds[2] += this.posX;
      this.bounds[3] += this.posY;
      this.prevBounds[0] += this.posX;
      this.prevBounds[1] += this.posY;
      this.prevBounds[2] += this.posX;
      this.prevBounds[3] += this.posY;
      this.boxCopy[0] += this.posX;
      this.boxCopy[1] += this.posY;
      this.boxCopy[2] += this.posX;
      this.boxCopy[3] += this.posY;
    } 
    return this.bounds;
  }

  static final void printRect(String label, int[] rect)
  {
    try
    {
      // A null or short array throws partway through the four lines, and the catch ends printing
      // silently.
      System.out.println(label + " LEFT: " + rect[0]);
      System.out.println(label + " TOP: " + rect[1]);
      System.out.println(label + " Right: " + rect[2]);
      System.out.println(label + " BOTTOM: " + rect[3]);
    } catch (Exception expr) {
    }
  }

  // Rects are {left, top, right, bottom}; a rect collapsed to a single point never intersects.
  static final boolean intersects(int[] rectA, int[] rectB)
  {
    // The comparisons are inclusive, so rectangles that only share an edge count as overlapping. A
    // null or short array is caught and reported as no overlap.
    try
    {
      if(rectA[0] > rectB[2]) {
        return false;
      }
      if(rectA[2] < rectB[0]) {
        return false;
      }
      if(rectA[1] > rectB[3]) {
        return false;
      }
      if(rectA[3] < rectB[1]) {
        return false;
      }
      if((rectA[0] == rectA[2]) && (rectA[1] == rectA[3])) {
        return false;
      }
      if((rectB[0] == rectB[2]) && (rectB[1] == rectB[3]))
        return false; } catch (Exception ex) {
      return false;
    }

    return true;
  }

  static final boolean containsPoint(int x, int y, int[] rect)
  {
    // Edges are inclusive. Unlike intersects there is no catch, so a null rect throws.
    if(x < rect[0])
      return false;
    if(x > rect[2])
      return false;
    if(y < rect[1])
      return false;
    if(y > rect[3])
      return false;
    return true;
  }

  /**
   * Decides whether the object should count as on screen.
   */
  public final boolean isNearView() {
    int dx = this.posX - (GameWorld.cameraX + 64);
    int dy = this.posY - (GameWorld.cameraY + 80);
    if(dx < 0)
      dx = -dx;
    if(dy < 0) {
      dy = -dy;
    }
    // Example: dx 130 and dy 90 give 2 + 1 = 3 cells, which fails against the default viewRange
    // of 1.
    this.viewDistance = (dx / 64 + dy / 80);
    if((this.viewDistance > this.viewRange) && (this.kind != 9)) {
      return false;
    }

    computeRects();
    if(this.kind == 3) {
      // A kind-3 trigger without stored bounds always counts as near.
      if(this.bounds == null) {
        return true;
      }
      if((isPlayer) && 
        ((GameWorld.companion.state == 28) || (GameWorld.companion.state == 2))) {
        return false;
      }
      // In player mode, a state-0 trigger is removed while the companion is in states 32 to 37.
      if((isPlayer) && (this.state == 0) && 
        (GameWorld.companion.state >= 32) && 
        (GameWorld.companion.state <= 37)) {
        GameWorld.removeObject(this);
        return false;
      }
      return intersects((isPlayer ? GameWorld.companion : 
        GameWorld.player).bounds, 
        computeRects());
    }
    // Uses boxCopy rather than bounds, so objects with empty frames still get the fallback box.
    return intersects(GameWorld.viewRect, this.boxCopy);
  }

  /**
   * Grows a chain of segments away from its head in the direction given by timer (0 up, 1 right, 2
   * down, 3 left), then freezes it into tiles and lets the player grab it.
   */
  final void updateChain()
  {
    if(this.phase == 0) {
      if((bait != null) && 
        (containsPoint(bait.posX, bait.posY, this.bounds))) {
        this.phase = 1;
        this.flags |= 16;
        bait = null;
      }
    }
    else if(this.phase == 1) {
      attackDone = true;
      switch(this.state) {
      case 11:
        setState(0);
        break;
      case 3:
      case 2:
      case 1:
        // Continues growing once the animation ends, or at once when the head's cycle is 1.
        if((isAnimDone()) || (this.attachedFrom.cycle == 1)) {
          Actor link = this;
          for (;;) {
            link.phase = 2;
            // subState counts segments. Growth stops when it reaches counter.
            if(link.subState < link.counter) {
              link.computeRects();
              // Frame number cycles 3, 2, 1 as subState goes 0, 1, 2.
              createSprite(49, 39, 3 - link.subState % 3, 99);
              grabbedItem.flags = link.flags;

              grabbedItem.counter = link.counter;


              grabbedItem.subState = (link.subState + 1);
              grabbedItem.timer = link.timer;
              grabbedItem.computeRects();

              switch(this.timer) {
              case 0:
                grabbedItem.posX = link.posX;
                grabbedItem.posY = (link.posY - (link.bounds[3] - 
                  link.bounds[1]));
                // The new segment is inserted between link and its tail, so the tail is pushed
                // outward by the new segment's size to stay at the end.
                link.attachedTo.posY -= 
                  grabbedItem.bounds[3] - 
                  grabbedItem.bounds[1];
                break;
              case 1:
                grabbedItem.posX = 
                  (link.posX + (link.bounds[2] - link.bounds[0]));
                grabbedItem.posY = link.posY;
                link.attachedTo.posX += 
                  grabbedItem.bounds[2] - 
                  grabbedItem.bounds[0];
                break;
              case 2:
                grabbedItem.posX = link.posX;
                grabbedItem.posY = 
                  (link.posY + (link.bounds[3] - link.bounds[1]));
                link.attachedTo.posY += 
                  grabbedItem.bounds[3] - 
                  grabbedItem.bounds[1];
                break;
              case 3:
                grabbedItem.posX = 
                  (link.posX - (link.bounds[2] - link.bounds[0]));
                grabbedItem.posY = link.posY;
                link.attachedTo.posX -= 
                  grabbedItem.bounds[2] - 
                  grabbedItem.bounds[0];
              }

              grabbedItem.facingLeft = link.facingLeft;
              grabbedItem.phase = 1;
              GameWorld.addObject(grabbedItem);
              grabbedItem.attachedFrom = link.attachedFrom;
              grabbedItem.attachedTo = link.attachedTo;
              link.attachedTo = grabbedItem;
              // Normally one segment is added per update while the segment is near the view. A
              // head with cycle 1 keeps looping and builds the whole chain at once.
              if((link.isNearView()) && (link.attachedFrom.cycle != 1))
              {
                grabbedItem = null;
                break;
              }
              link = grabbedItem;
              grabbedItem = null;
            } else {
              // When the count is reached the head moves to phase 3, which freezes the chain.
              this.attachedFrom.phase = 3;
              grabbedItem = null;
              break;
            }
          }
        }
        break;
      case 0:
        // The head starts by placing two segments: frame 3 next to itself, then frame 5 beyond it,
        // sized from the first segment's rectangle.
        if((isAnimDone()) || (this.cycle == 1)) {
          setState(4);
          this.phase = 2;
          // The head is its own attachedFrom, so every segment can reach the head through that
          // field.
          this.attachedFrom = this;
          computeRects();
          Object placeholder = null;
          createSprite(49, 39, 3, 99);
          grabbedItem.flags = this.flags;
          grabbedItem.counter = this.counter;
          grabbedItem.subState = (this.subState + 1);
          grabbedItem.timer = this.timer;
          switch(this.timer) {
          case 0:
            grabbedItem.posX = this.posX;
            grabbedItem.posY = (this.posY - (this.bounds[3] - 
              this.bounds[1]));
            break;
          case 1:
            grabbedItem.posX = 
              (this.posX + (this.bounds[2] - this.bounds[0]));
            grabbedItem.posY = this.posY;
            break;
          case 2:
            grabbedItem.posX = this.posX;
            // The downward placement overlaps by one pixel.
            grabbedItem.posY = 
              (this.posY + (this.bounds[3] - this.bounds[1]) - 
              1);

            break;
          case 3:
            grabbedItem.posX = 
              (this.posX - (this.bounds[2] - this.bounds[0]));
            grabbedItem.posY = this.posY;
          }
          grabbedItem.facingLeft = this.facingLeft;
          grabbedItem.phase = 1;
          GameWorld.addObject(grabbedItem);
          int[] nextRect = grabbedItem.computeRects();
          Actor link = grabbedItem;
          grabbedItem.attachedFrom = this;
          this.attachedTo = grabbedItem;
          grabbedItem = null;

          createSprite(49, 39, 5, 99);
          grabbedItem.flags = this.flags;
          grabbedItem.counter = this.counter;
          grabbedItem.subState = (this.subState + 2);

          grabbedItem.timer = this.timer;
          switch(this.timer) {
          case 0:
            grabbedItem.posX = this.posX;
            grabbedItem.posY = (this.posY - (this.bounds[3] - 
              this.bounds[1]) - (
              nextRect[3] - 
              nextRect[1]));
            break;
          case 1:
            grabbedItem.posX = (
              this.posX + (
              this.bounds[2] - 
              this.bounds[0]) + (
              nextRect[2] - 
              nextRect[0]));
            grabbedItem.posY = this.posY;
            break;
          case 2:
            grabbedItem.posX = this.posX;
            grabbedItem.posY = ((
              this.posY + (
              this.bounds[3] - 
              this.bounds[1])) + (
              nextRect[3] - 
              nextRect[1]) - 1);
            break;
          case 3:
            grabbedItem.posX = (
              this.posX - (
              this.bounds[2] - 
              this.bounds[0]) - (
              nextRect[2] - 
              nextRect[0]));
            grabbedItem.posY = this.posY;
          }
          grabbedItem.facingLeft = this.facingLeft;
          grabbedItem.phase = 2;
          GameWorld.addObject(grabbedItem);
          grabbedItem.attachedFrom = this;
          grabbedItem.attachedTo = null;
          link.attachedTo = grabbedItem;
          grabbedItem = null;
        }
        break;
      }
    }
    else if(this.phase == 3) {
      // Walks from this segment to the tail, ending each segment's active flag and advancing its
      // state by 5.
      for (Actor link = this; link != null; link = link.attachedTo) {
        link.flags &= -17;
        link.phase = 4;
        link.setState(link.state + 5);
        // Only segments whose state reaches 12 write tile 34 along their bottom row. The tail
        // loses one column on the side chosen by timer.
        if(link.state >= 12) {
          link.computeRects();
          int left = link.bounds[0] / 12;
          int top = 0;
          int right = link.bounds[2] / 12;
          int bottom = link.bounds[3] / 12;
          if(link.attachedTo == null) {
            if(this.timer == 1) {
              right--;
            } else {
              left++;
            }
          }
          for(int col = left; col <= right; col++) {
            GameWorld.setTileIfInside(col, bottom, 34);
          }
        }
      }
      attackDone = false;
    } else if(this.phase == 4) {
      switch(this.state) {
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
        // A linked player is released once no segment of this chain overlaps the player's bounds.
        if(GameWorld.player.linked == this.attachedFrom) {
          boolean found = false;
          for (Actor bo = this.attachedFrom; bo != null; bo = bo.attachedTo) {
            bo.computeRects();
            if(intersects(bo.bounds, GameWorld.player.bounds)) {
              found = true;
              break;
            }

          }

          if(!found) {
            GameWorld.player.setAttached((Actor)null);
          }
        }
        else if((
          (GameWorld.isKeyHeldNow(16388)) || (isGrabState(GameWorld.player.state))) && 
          (intersects(this.bounds, GameWorld.player.bounds)) && 
          (GameWorld.player.linked != this.attachedFrom)) {
          // For an upward chain, touching the last segment snaps the player 8 pixels beside the
          // head's centre without linking.
          if(this.timer == 0) {
            Actor link;
            for (link = this; link.attachedTo != null; link = link.attachedTo) {}
            link.computeRects();

            if(intersects(link.bounds, GameWorld.player.bounds))
            {
              GameWorld.player.pushX = 0;
              GameWorld.player.velX = 0;
              int mid;
              // Example: head centre 200 with the player at 190 makes the player face right at
              // 192.
              if ((mid = (this.attachedFrom.bounds[0] + 
                this.attachedFrom.bounds[2]) / 2) >= 
                GameWorld.player.posX) {
                GameWorld.player.facingLeft = false;
                GameWorld.player.posX = (mid - 8);
              } else if(mid < GameWorld.player.posX) {
                GameWorld.player.facingLeft = true;
                GameWorld.player.posX = (mid + 8);
              }
              break;
            }
          }
          int savedState = GameWorld.player.state;
          int savedFrame = GameWorld.player.frameIndex;
          // Tests a hanging pose by setting state 93 and frame 0 directly, and restores both
          // values when the pose would not overlap.
          GameWorld.player.state = 93;
          GameWorld.player.frameIndex = 0;
          GameWorld.player.computeRects();

          if(!intersects(this.bounds, GameWorld.player.bounds)) {
            GameWorld.player.state = savedState;
            GameWorld.player.frameIndex = savedFrame;
            GameWorld.player.computeRects();
          } else {
            GameWorld.player.setState(93);
            GameWorld.player.setAttached(this.attachedFrom);
            int mid;
            if ((mid = (this.attachedFrom.bounds[0] + 
              this.attachedFrom.bounds[2]) / 2) >= 
              GameWorld.player.posX) {
              GameWorld.player.facingLeft = false;
              GameWorld.player.posX = (mid - 8);
            } else if(mid < GameWorld.player.posX) {
              GameWorld.player.facingLeft = true;
              GameWorld.player.posX = (mid + 8);
            }
            GameWorld.player.velX = 0;
            GameWorld.player.pushX = 0;
            GameWorld.player.velY = 0;
            GameWorld.player.pushY = 0;
          }
        }
        break;
      default:
        break;
      }
    }
    // Odd timers (the horizontal directions) keep states of 12 and above.
    if((this.timer % 2 == 1) && (this.state < 12))
      this.state += 12;
  }

  /**
   * Holds a copy of its linked actor's state and later writes it back, once per counter, each time
   * the linked actor is ready.
   */
  private void updateFollow()
  {
    if(this.linked == null) {
      if(this.linkId != -1) {
        this.linked = GameWorld.findObjectById(this.linkId);
      }
    }

    if(this.linked == null) {
      return;
    }
    switch(this.phase) {
    case 0:
      // Phase 0 records the linked actor's cooldown and state and sets its flag bit 128.
      this.cooldown = this.linked.cooldown;
      this.subState = this.linked.state;
      this.linked.flags |= 128;
      break;
    case 1:
      switch(this.state) {
      case 3:
        if(isAnimDone()) {
          GameWorld.removeObject(this);
        }
        break;
      case 1:
        updateFacing(isPlayer);
        this.flags &= -129;
        if(isAnimDone()) {
          setState(2);
        }
        break;
      case 2:
        // Writes back whenever the linked actor's bit 128 is set, even with counter at zero.
        if(((this.counter > 0) && (this.linked.isReady())) || (
          (this.linked.flags & 0x80) != 0))
        {
          this.linked.flags &= -129;
          this.linked.posX = this.posX;

          this.linked.posY = this.posY;

          this.linked.cooldown = this.cooldown;
          this.linked.setState(this.subState);
          this.linked.snapToGridRow();
          this.counter -= 1;
        }
        // Ends once the count is spent and the linked actor is ready; state 3 then removes this
        // object when its animation ends.
        if((this.counter <= 0) && (this.linked.isReady()))
          setState(3);
        break;
      }
    }
  }

  final void updateByState()
  {
    if(this.state == 5) {
      updateRising();
      return;
    }
  }

  /**
   * Does nothing while cycle is 0 or the game is frozen.
   */
  final void updateRising() {
    if(this.cycle == 0) {
      return;
    }
    if(GameWorld.announceTicks > 0) {
      return;
    }
    if(this.phase == 0) {
      this.phase = 1;
      this.flags |= 16;
    }
    else if(this.phase == 1) {
      int step = 2;
      // Rises 2 pixels per update, or 4 when more than 133 pixels below the player, so it catches
      // up.
      if(this.posY - GameWorld.player.posY > 133) {
        step = 4;
      }
      if(GameWorld.announceTicks <= 0) {
        this.posY -= step;
      }
    }

    computeRects();
    // Setting timer to 6 followed by six countdown updates means contact hits the player at most
    // once every seven updates.
    if(this.timer <= 0) {
      if(intersects(this.bounds, GameWorld.player.bounds)) {
        GameWorld.player.interact(42, 4, 0, this);
        this.timer = 6;
      }
    } else {
      this.timer -= 1;
    }

    // The player is put in state 38 on every update while their bottom edge is below this object's
    // position.
    if(GameWorld.player.bounds[3] > this.posY)
      GameWorld.player.setState(38);
  }

  /**
   * Stores the first kind-29 object that is in state 5 and phase 1 in lastSprite, and returns
   * whether one was found.
   */
  static final boolean findActiveRiser()
  {
    for(int i = 0; i < GameWorld.objectCount; i++) {
      if((GameWorld.objects[i] != null) && (GameWorld.objects[i].kind == 29))
        if((GameWorld.objects[i].state == 5) && (GameWorld.objects[i].phase == 1)) {
          lastSprite = GameWorld.objects[i];
          return true;
        }
    }
    lastSprite = null;
    return false;
  }
}
