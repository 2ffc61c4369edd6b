/*
 * Builds every level entity from a short[] record and then drives it each frame. The constructor
 * reads kind, attack type, position, flags and the initial state from the record. It runs per-kind
 * setup, calls setState, and then either places the collision boxes directly or calls
 * computeRects. Each tick, move() advances the 8.8 fixed-point position, calls the update routine
 * for the object's kind, refreshes the boxes and copies facingLeft into flag bit 1. render() draws
 * the object and advances its animation. Static fields hold state shared by all objects: the
 * slow-motion divisor, the alert freeze, the focus target and the grabbedItem slot that
 * createSprite fills and spawnChild empties.
 */
import javax.microedition.lcdui.Graphics;

public final class GameObject {
   // 8.8 fixed-point position, kept in step with posX/posY
   public int fixedX;
   public int fixedY;
   /**
    * Bit 1 mirrors facingLeft and is rewritten by move(). Bit 16 makes render() enter its drawing
    * branch even when isNearView() is false. Bit 128 stops draw() from being called and is
    * recomputed on every pass through that branch. applyEffect toggles bit 32.
    */
   public int flags;
   /**
    * Stays -1 until setState runs; kind 36 skips setState in the constructor, so it keeps -1 after
    * construction.
    */
   public int state = -1;
   public int frame;
   public int frameTimer;
   /**
    * Absolute world box as {left, top, right, bottom}, the layout the kind 9 branch of the
    * constructor writes.
    */
   public int[] bounds;
   public int[] innerBox;
   /**
    * For kind 9, a copy of bounds taken when the box is first built.
    */
   public int[] baseBox;
   public boolean stateChanged;
   public boolean animDone;
   public Sprite anim;
   public GameObject child;
   public GameObject linked;
   /**
    * Velocity in 1/256 pixel per tick, added to fixedX/fixedY by move().
    */
   public int velX;
   public int velY;
   /**
    * One-shot accelerations; move() adds them to the velocity after the position step and then
    * zeroes them, so a push changes motion from the next tick.
    */
   public int pushX;
   public int pushY;
   public int posX;
   public int posY;
   public boolean facingLeft;
   public int attackType;
   public int kind;
   public int layer;
   public int phase;
   public int cooldown;
   public int damageTaken;
   public int timer;
   public boolean skipNextMove;
   public int health;
   public int rangeMin;
   public int rangeMax;
   public int homeY;
   public int counter;
   public int subState;
   public int variant;
   private int linkId;
   private int extraValue;
   private int[] params;
   public static boolean globalFlag;
   /**
    * Slow-motion switch: while set, move() divides velocity and push by frameCounter, and render()
    * advances animations only on ticks where GameWorld.stateTimer is a multiple of frameCounter, so
    * frameCounter must be nonzero.
    */
   public static boolean paused;
   public static int frameCounter;
   public GameObject partner;
   public static GameObject activeObject;
   /**
    * Staging slot: createSprite leaves the new object here and spawnChild moves it into child and
    * clears the slot.
    */
   public static GameObject grabbedItem;
   private int leftHitCode;
   private int rightHitCode;
   public boolean canAct;
   public static final int[] spriteIds;
   public static byte collectibleCount;
   public static Graphics graphics;
   /**
    * Animation hold countdown used by render(); while positive, updateAnim() is skipped.
    */
   private int lastWallX = 0;
   public static int globalCounter;
   public static boolean globalToggle;
   private static int savedY;
   /**
    * While true, the icon pill above the player in states 65 to 69 is not drawn.
    */
   private static boolean awaitingPick;
   public static boolean alert;
   static byte sharedByte;
   static int sharedInt;
   /**
    * Selects which branch kinds 0 and 2 take in move() and which reaction interact() applies.
    */
   public static boolean isPlayer;
   static boolean partnerFlag;
   static GameObject focusObject;
   static boolean focusLocked;
   static int focusX;
   static int focusY;
   static final int[] sharedTable;
   boolean engaged;
   boolean released;
   int distance;
   int keepDistance;
   int leashDistance;
   int attackRange;
   /**
    * Per-difficulty cooldown tables, indexed by GameWorld.stageIndex in the constructor; each
    * needs an entry for every difficulty value.
    */
   public static final int[] kind18Cooldowns;
   public static final int[] kind38Cooldowns;
   public static final int[] kind38ArmedCooldowns;
   public static final int[] kind26Cooldowns;
   public static final int[] kind50Cooldowns;
   public static final int[] cooldownTable;
   /**
    * Kind 18 attack overlay; render() draws frame 29 with swoopFrame and the other two values
    * shifted right by 8, so those two hold 8.8 fixed-point offsets.
    */
   private boolean swooping = false;
   private int swoopFrame = 0;
   private int swoopX = 0;
   private int swoopY = 0;
   public static int globalTotal;
   static final int[] valueTable;
   public static int attackCount;
   /**
    * createSprite sets this to 0 for spawned objects; records keep 10.
    */
   public int viewDistance = 10;
   /**
    * Defaults to 1; kinds 15 and 29 set 2, kinds 12 and 50 set 3.
    */
   public int viewRange = 1;

   /**
    * Record layout: [0] kind, [1] attackType, [2] and [3] position, [4] a per-kind mode, [5] the
    * initial state, [6] flags with bit 1 meaning facing left, and [7] onward per-kind parameters.
    * Kinds 7, 15 and 28 write data[5] before setState reads it, and kind 18 rewrites data[4], so
    * the caller's array is changed in place.
    */
   public GameObject(short[] data) {
      this.kind = data[0];
      this.attackType = data[1];
      this.posX = data[2];
      this.posY = data[3];
      // Seeds the fixed-point position from whole pixels; for example, posX 100 becomes 25600.
      this.fixedX = this.posX << 8;
      this.fixedY = this.posY << 8;
      this.facingLeft = (data[6] & 1) != 0;
      this.flags = data[6];
      // A sprite id of -1 leaves anim null.
      if(spriteIds[this.kind] != -1) {
         this.anim = GameWorld.getSprite(spriteIds[this.kind]);
      }

      switch(this.kind) {
      case 0:
         this.layer = 101;
         // Kind 0 writes the shared GameWorld.barMaxWidth and copies it into cooldown.
         GameWorld.barMaxWidth = 57;
         this.cooldown = GameWorld.barMaxWidth;
         this.damageTaken = 0;
         this.snapToGridRow();
         break;
      case 2:
         this.layer = 100;
         this.cooldown = 150;
         this.damageTaken = 0;
         this.flags |= 16;
         this.snapToGridRow();
         break;
      case 3:
         this.layer = 302;
         this.rangeMin = data[7];
         this.homeY = data[8];
         this.linkId = data[11];
         this.variant = data[12];
         if(this.variant == 1) {
            this.flags |= 16;
         }
         break;
      case 7:
         this.layer = 2;
         // Collectibles are numbered in construction order through the static counter. The
         // matching bit of GameWorld.savedBonus picks the start state: with variant 2 and mask
         // 0b100 the state is 0, and with mask 0 it is 2.
         this.variant = collectibleCount;
         ++collectibleCount;
         data[5] = (short)((GameWorld.savedBonus & 1 << this.variant) != 0?0:2);
         break;
      case 8:
         this.rangeMin = data[7];
         this.rangeMax = data[8];
         this.counter = data[9];
         this.subState = data[4];
         this.layer = 1;
         if(data[5] == 0 || data[5] == 1) {
            this.layer = 100;
         }

         // State 5 scales rangeMax and subState by 256, so they are compared against fixed-point
         // values.
         if(data[5] == 5) {
            this.rangeMax <<= 8;
            this.subState <<= 8;
         }

         this.linkId = data[10];
         break;
      case 9:
         this.homeY = data[4];
         break;
      case 12:
         this.viewRange = 3;
         this.flags |= 16;
         this.layer = 99;
         this.variant = 0;
         if(data[4] == 1) {
            this.variant = 1;
         }

         this.homeY = 0;
         this.rangeMin = this.attackType;
         this.subState = -1;
         this.counter = data[7];
         this.linkId = data[8];
         break;
      case 15:
         this.layer = 0;
         this.rangeMin = data[4];
         this.homeY = data[5];
         this.counter = data[7];
         this.subState = data[8];
         this.rangeMax = data[9];
         this.extraValue = data[10];
         if(this.kind == 15) {
            if(data[5] == 0 || data[5] == 1 || data[5] == 3 || data[5] == 2 || data[5] == 5) {
               this.layer = 1;
               if(this.rangeMax <= 0) {
                  this.rangeMax = 10;
               }

               // With no positive rangeMax in the record, it becomes 10 and variant becomes 10 +
               // 46 = 56.
               this.variant = this.rangeMax + 17 + 20 + 9;
            }

            // States 0, 1, 3 and 5 are rewritten to 3 before setState runs, and animDone
            // is set.
            if(data[5] == 1 || data[5] == 0 || data[5] == 1 || data[5] == 5 || data[5] == 3) {
               data[5] = 3;
               this.animDone = true;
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
         this.cooldown = kind18Cooldowns[GameWorld.stageIndex];
         // A data[4] of 16 or more carries an extra flag: 17 sets rangeMin to 1 and leaves data[4]
         // at 1.
         if(data[4] >= 16) {
            this.rangeMin = 1;
            data[4] -= 16;
         }

         // Variant 0 only when data[4] is not 1 and the record's state is negative; every other
         // combination gives 1.
         if(data[4] != 1 && data[5] < 0) {
            this.variant = 0;
         } else {
            this.variant = 1;
         }

         if(this.variant == 1 && data[5] < 0) {
            this.state += 0;
         }

         this.subState = 0;
         this.keepDistance = 25;
         this.leashDistance = -1;
         this.attackRange = 75;
         this.snapToGridRow();
         break;
      case 19:
      case 44:
      case 46:
      case 48:
         this.layer = 102;
         this.counter = data[7];
         this.linkId = data[8];
         this.variant = data[4];
         break;
      case 22:
         this.flags |= 16;
         this.layer = 99;
         // The speed is stored scaled by 256 and is sent to velX or velY depending on the axis of
         // travel.
         this.homeY = data[11] << 8;
         this.counter = data[12];
         this.subState = 0;
         this.variant = data[4];
         // Variants 0 and 2 travel horizontally between posX plus data[7] and that plus data[9];
         // other variants travel vertically using data[8] and data[10].
         if(this.variant != 0 && this.variant != 2) {
            this.rangeMin = this.posY + data[8];
            this.rangeMax = this.posY + data[8] + data[10];
            this.velX = 0;
            this.velY = this.homeY;
         } else {
            this.rangeMin = this.posX + data[7];
            this.rangeMax = this.posX + data[7] + data[9];
            this.velX = this.homeY;
            this.velY = 0;
         }

         // Keeps rangeMin at or below rangeMax when the offsets are negative: posX 100 with
         // offsets -20 and -30 gives 80 and 50, swapped to 50 and 80.
         if(this.rangeMin > this.rangeMax) {
            int swap = this.rangeMin;
            this.rangeMin = this.rangeMax;
            this.rangeMax = swap;
         }

         this.phase = 1;
         // Initial state 0 leaves the mover stopped in phase 0 with zero velocity.
         if(data[5] == 0) {
            this.phase = 0;
            this.velX = 0;
            this.velY = 0;
         }
         break;
      case 23:
         this.flags |= 16;
         this.layer = 98;
         this.rangeMin = data[7];
         this.rangeMax = data[8];
         this.counter = 0;
         this.subState = 0;
         this.phase = data[4];
         break;
      case 24:
         this.flags |= 16;
         this.layer = 99;
         this.homeY = data[9] << 8;
         this.rangeMin = this.posY + data[7];
         this.rangeMax = this.posY + data[7] + data[8];
         this.velX = 0;
         this.velY = this.homeY;
         this.phase = 0;
         break;
      case 25:
      case 43:
         this.layer = 99;
         this.params = new int[8];

         // Copies record fields 7 to 14 into params, so the record must hold at least 16 entries
         // for these kinds.
         for(int index = 0; index < 8; ++index) {
            this.params[index] = data[7 + index];
         }

         this.counter = data[15];
         this.phase = 0;
         break;
      case 26:
         this.flags |= 16;
         this.layer = 100;
         this.cooldown = kind26Cooldowns[GameWorld.stageIndex];
         this.keepDistance = 20;
         this.leashDistance = -1;
         this.attackRange = 13;
         this.snapToGridRow();
         break;
      case 27:
         this.layer = 99;
         this.subState = -1;
         this.counter = data[7];
         this.rangeMin = 0;
         this.rangeMax = 0;
         this.linkId = data[8];
         if(data[5] == 0) {
            // Only initial state 0 gives rangeMax a nonzero value, taken from attackType.
            this.rangeMax = this.attackType;
         }

         this.phase = 0;
         break;
      case 28:
         this.layer = 0;
         this.linkId = data[7];
         this.counter = data[8];
         // Kind 28 always starts in state 0, whatever the record holds.
         data[5] = 0;
         this.phase = 0;
         this.flags |= 128;
         this.flags |= 16;
         break;
      case 29:
         this.layer = 102;
         this.viewRange = 2;
         if(data[4] == 0) {
            this.phase = 4;
            this.variant = 0;
         } else {
            this.phase = 0;
            this.variant = 1;
         }
         break;
      case 30:
         this.layer = 99;
         this.phase = 0;
         break;
      case 31:
         this.layer = 99;
         // States up to 2 keep a home Y and a range; states 3 to 5 keep a timer instead; higher
         // states set neither and skip flag 16.
         if(data[5] <= 2) {
            this.flags |= 16;
            this.homeY = this.posY;
            this.rangeMin = data[7];
         } else if(data[5] <= 5) {
            this.flags |= 16;
            this.timer = data[7];
         }
         break;
      case 34:
         this.layer = 300;
         this.homeY = data[4];
         this.counter = data[7];
         this.subState = data[8];
         this.variant = data[9];
         this.rangeMin = data[10];
         this.rangeMax = data[11];
         this.linkId = data[14];
         // When the lookup finds nothing, linked stays null and only states 15 and 16 set flag 16.
         if(this.linkId > 0) {
            this.linked = GameWorld.findObjectById(this.linkId);
         }

         this.flags |= 128;
         if(data[5] == 15 || data[5] == 16 || this.linked != null && this.linked.kind == 29) {
            this.flags |= 16;
         }
         break;
      case 35:
         this.layer = 0;
         this.counter = data[11];
         this.linkId = data[12];
         this.extraValue = data[13];
         this.variant = data[14];
         this.flags |= 128;
         break;
      case 36:
         this.counter = data[13];
         this.subState = data[14];
         this.flags |= 16;
         break;
      case 37:
         this.flags |= 16;
         this.counter = data[11];
         this.rangeMin = data[12];
         // A -1 in the record selects a default: 64 for counters 0 and 4, 80 for counters 3 and 5;
         // other counters keep -1.
         if((this.counter == 0 || this.counter == 4) && this.rangeMin == -1) {
            this.rangeMin = 64;
         }

         if((this.counter == 3 || this.counter == 5) && this.rangeMin == -1) {
            this.rangeMin = 80;
         }
         break;
      case 38:
         this.flags |= 16;
         this.layer = 100;
         this.params = new int[6];
         // The armed variant copies data[10..12] into params[0..2], marks params[3], takes linkId
         // from data[9] and uses the armed cooldown table.
         if(data[4] == 1) {
            this.variant = 1;
            this.subState = -1;

            for(int index = 0; index < 3; ++index) {
               this.params[index] = data[10 + index];
            }

            this.params[3] = 1;
            this.linkId = data[9];
            this.cooldown = kind38ArmedCooldowns[GameWorld.stageIndex];
         } else {
            this.variant = 0;
            this.cooldown = kind38Cooldowns[GameWorld.stageIndex];
         }

         this.params[4] = 0;
         this.params[5] = 0;
         this.keepDistance = 33;
         this.leashDistance = 9999;
         this.attackRange = 10;
         // The patrol span is posX plus data[7] to that plus data[8]; unlike kind 22, the ends are
         // not swapped.
         this.rangeMin = this.posX + data[7];
         this.rangeMax = this.posX + data[7] + data[8];
         this.homeY = 0;
         this.counter = 100;
         this.snapToGridRow();
         break;
      case 39:
      case 41:
         this.layer = 0;
         break;
      case 42:
         this.flags |= 16;
         this.layer = 98;
         this.linkId = data[7];
         this.phase = data[4];
         break;
      case 49:
         this.layer = 99;
         this.phase = 0;
         this.variant = data[4];
         if(this.variant == 1) {
            this.flags |= 16;
            this.phase = 1;
         }

         this.counter = data[7];
         this.subState = 0;
         if(data[8] != 0) {
            this.timer = data[8];
         } else {
            // Without an explicit data[8], the timer is 0 for initial states below 12 and 1
            // otherwise, plus 2 when facing left, giving 0 to 3. A value of exactly 2 sets flag
            // bit 2.
            this.timer = data[5] < 12?0:1;
            this.timer += this.facingLeft?2:0;
         }

         if(this.timer == 2) {
            this.flags |= 2;
         }
         break;
      case 50:
         this.viewRange = 3;
         this.layer = 102;
         this.cooldown = kind50Cooldowns[GameWorld.stageIndex];
         this.variant = data[7];
         // Span relative to posX: data[9] is the offset and data[11] the width.
         this.rangeMin = data[9] + this.posX;
         this.rangeMax = data[9] + data[11] + this.posX;
         this.keepDistance = 33;
         this.leashDistance = 120;
         this.attackRange = 10;
         this.flags |= 16;
         break;
      case 52:
         this.layer = 101;
         break;
      default:
         break;
      }

      if(this.kind != 36) {
         this.setState(data[5]);
      }

      // Kinds 0 and 2 are dropped onto the ground after their state is set.
      if(this.kind == 0 || this.kind == 2) {
         this.fallUntilLanded();
      } else if(this.kind == 9) {
         // box extents depend on the initial state
         int top;
         int left;
         int width;
         int height;
         // The kind 9 box size is chosen from the state; states other than 2 and 3 use the
         // smallest box.
         if(this.state == 3) {
            top = -8;
            left = -212;
            width = 225;
            height = 117;
         } else if(this.state == 2) {
            top = -9;
            left = -237;
            width = 251;
            height = 130;
         } else {
            top = -9;
            left = -121;
            width = 135;
            height = 73;
         }

         int bottom = top + height;
         int right = left + width;
         // The arrays are allocated only on the first build and reused afterwards.
         if(this.bounds == null) {
            this.bounds = new int[4];
            this.innerBox = new int[4];
            this.baseBox = new int[4];
         }

         // Facing left mirrors the box around posX. For state 3 at posX 500, facing right gives
         // left 288 and right 513, while facing left gives 487 and 712. innerBox is the 15-pixel
         // strip at the left edge, or the right edge when mirrored.
         if((this.flags & 1) != 0) {
            this.bounds[0] = -right + this.posX;
            this.bounds[2] = -left + this.posX;
            this.innerBox[0] = this.bounds[2] - 15;
            this.innerBox[2] = this.bounds[2];
         } else {
            this.bounds[0] = left + this.posX;
            this.bounds[2] = right + this.posX;
            this.innerBox[0] = this.bounds[0];
            this.innerBox[2] = this.bounds[0] + 15;
         }

         this.bounds[1] = top + this.posY;
         this.bounds[3] = bottom + this.posY;
         // innerBox always covers the bottom 15 pixels of bounds.
         this.innerBox[1] = this.bounds[3] - 15;
         this.innerBox[3] = this.bounds[3];
         this.baseBox[0] = this.bounds[0];
         this.baseBox[1] = this.bounds[1];
         this.baseBox[2] = this.bounds[2];
         this.baseBox[3] = this.bounds[3];
      } else if(this.kind == 3 || this.kind == 36 || this.kind == 37 || this.kind == 35) {
         this.bounds = new int[4];
         this.innerBox = new int[4];
         this.baseBox = new int[4];
         // The box offset comes from data[7] and data[8] and its size from data[9] and data[10],
         // relative to the position.
         this.bounds[0] = data[7] + this.posX;
         this.bounds[1] = data[8] + this.posY;
         this.bounds[2] = this.bounds[0] + data[9];
         this.bounds[3] = this.bounds[1] + data[10];
         if(this.kind == 36) {
            this.innerBox[0] = this.posX;
            this.innerBox[1] = this.posY;
            this.innerBox[2] = this.innerBox[0] + data[11];
            this.innerBox[3] = this.innerBox[1] + data[12];
         }

         // Kind 3 variant 1 uses the record offsets as absolute world coordinates instead of
         // offsets from the position.
         if(this.kind == 3 && this.variant == 1) {
            this.bounds[0] = data[7];
            this.bounds[1] = data[8];
            this.bounds[2] = this.bounds[0] + data[9];
            this.bounds[3] = this.bounds[1] + data[10];
         }
      } else if(this.kind == 34) {
         this.bounds = new int[4];
         this.innerBox = new int[4];
         this.baseBox = new int[4];
         this.bounds[0] = this.posX;
         this.bounds[1] = this.posY;
         // Anchored at the position and sized by data[12] and data[13].
         this.bounds[2] = this.bounds[0] + data[12];
         this.bounds[3] = this.bounds[1] + data[13];
      } else {
         this.computeRects();
      }

   }

   // drops the object in 12-pixel steps until it rests on something
   public final void fallUntilLanded() {
      // Each pass probes one pixel of downward velocity through updatePosition(true) and then
      // restores velY to 0. The loop has no step limit; it ends only when updatePosition leaves
      // canAct true.
      while(true) {
         this.velY = 1;
         this.updatePosition(true);
         this.velY = 0;
         if(this.canAct) {
            return;
         }

         this.posY += 12;
      }
   }

   /**
    * Code 0 shifts the draw layer by value. Code 1 clears bit 32 for value 1, sets it for value 0
    * and sets bit 16 for value 2. Code 2 removes the object from the game. Other codes do nothing.
    */
   final void applyEffect(int code, int value) {
      switch(code) {
      case 0:
         if(value != 0) {
            this.layer += value;
         }
         break;
      case 1:
         if(value == 1) {
            this.flags &= -33;
         } else if(value == 0) {
            this.flags |= 32;
         } else if(value == 2) {
            this.flags |= 16;
         }
         break;
      case 2:
         GameWorld.removeObject(this);
         break;
      default:
         break;
      }

   }

   /**
    * Clears the hold countdown so the next render() animates.
    */
   public final void resetWait() {
      this.lastWallX = 0;
   }

   public final boolean render() {
      boolean visible = this.isNearView();
      if((this.flags & 16) != 0 || visible) {
         // Kinds 33, 34 and 35 always get bit 128, so draw() is never called for them from here;
         // other kinds are drawn only while visible.
         if(visible && this.kind != 34 && this.kind != 35 && this.kind != 33) {
            this.flags &= -129;
         } else {
            this.flags |= 128;
         }

         if(this.kind == 9) {
            // Kind 9 draws only the first and last modules of its frame, joined by three parallel
            // lines one pixel apart.
            int frameId = this.anim.getFrameId(this.state, 0);
            int moduleCount = this.anim.getModuleCount(frameId);
            int startX = this.anim.getModuleX(frameId, 0);
            int startY = this.anim.getModuleY(frameId, 0);
            int endX = this.anim.getModuleX(frameId, moduleCount - 1);
            int endY = this.anim.getModuleY(frameId, moduleCount - 1);
            // Moves the line ends 10 pixels down-right of the module origins, or 10 pixels left
            // when mirrored, where endX is also negated.
            startY += 10;
            endY += 14;
            if((this.flags & 1) != 0) {
               endX = -endX;
               startX -= 10;
               endX -= 10;
            } else {
               startX += 10;
               endX += 10;
            }

            graphics.setColor(0);
            graphics.drawLine(this.posX - 1 + startX - GameWorld.cameraX, this.posY - 1 + startY - GameWorld.cameraY, this.posX - 1 + endX - GameWorld.cameraX, this.posY - 1 + endY - GameWorld.cameraY);
            graphics.drawLine(this.posX + startX - GameWorld.cameraX, this.posY + startY - GameWorld.cameraY, this.posX + endX - GameWorld.cameraX, this.posY + endY - GameWorld.cameraY);
            graphics.drawLine(this.posX + 1 + startX - GameWorld.cameraX, this.posY + 1 + startY - GameWorld.cameraY, this.posX + 1 + endX - GameWorld.cameraX, this.posY + 1 + endY - GameWorld.cameraY);
            this.anim.drawModule(graphics, frameId, 0, this.posX - GameWorld.cameraX, this.posY - GameWorld.cameraY, this.flags, GameWorld.cameraX, GameWorld.cameraY);
            this.anim.drawModule(graphics, frameId, moduleCount - 1, this.posX - GameWorld.cameraX, this.posY - GameWorld.cameraY, this.flags, GameWorld.cameraX, GameWorld.cameraY);
         } else if(this.kind != 29 || this.state == 5 || this.state == 6) {
            if(this.kind == 24) {
               this.paint(graphics);
            }

            if((this.flags & 128) == 0) {
               this.draw(GameWorld.cameraX, GameWorld.cameraY);
            }

            if(this.kind == 18 && this.swooping) {
               this.anim.drawAnimFrame(graphics, 29, this.swoopFrame, this.swoopX >> 8, this.swoopY >> 8, this.facingLeft?1:0, GameWorld.cameraX, GameWorld.cameraY);
            }
         }

         // States 65 to 69 show icon 17 with attackCount unless awaitingPick is set; state 76
         // shows icon 16.
         if(this.kind == 0 && ((this.state == 65 || this.state == 66 || this.state == 67 || this.state == 68 || this.state == 69) && !awaitingPick || this.state == 76)) {
            int icon = 17;
            if(this.state == 76) {
               icon = 16;
            }

            GameWorld.drawPill(graphics, this.posX + (this.facingLeft?0:0) - GameWorld.cameraX, this.posY - GameWorld.cameraY - 45, icon, attackCount);
         } else if(this.kind == 0 && (this.state == 96 || this.state == 97)) {
            // The bar fill is 30 scaled by timer over counter: timer 15 with counter 60 gives 7
            // pixels. Counter must be nonzero.
            GameWorld.drawGradientBar(graphics, GameWorld.player.posX - GameWorld.cameraX, GameWorld.player.posY - 46 - GameWorld.cameraY, 30, GameWorld.player.linked.timer * 30 / GameWorld.player.linked.counter, 0);
         } else if(this.kind == 0 && this.state == 104) {
            GameWorld.drawGradientBar(graphics, GameWorld.player.posX - GameWorld.cameraX, GameWorld.player.posY - 10 - GameWorld.cameraY, 30, GameWorld.player.timer * 30 / GameWorld.player.counter, 0);
         }
      }

      // in slow motion only every frameCounter-th frame advances the animation
      if(paused && this.kind != 3 && GameWorld.stateTimer % frameCounter != 0) {
         // Skips animation and contact checks on slowed ticks; the method returns true on every
         // path.
         return true;
      } else {
         // While GameWorld.fadeIn is set, only objects using sprites 2 and 6 keep animating.
         if(!GameWorld.fadeIn || this.anim == GameWorld.sprites[2] || this.anim == GameWorld.sprites[6]) {
            if(this.lastWallX > 0) {
               --this.lastWallX;
               // On reaching zero, the countdown becomes -1 and that frame still skips updateAnim();
               // animation resumes on the next call.
               if(this.lastWallX == 0) {
                  --this.lastWallX;
               }
            } else {
               this.updateAnim();
            }
         }

         // Because && binds tighter than ||, kind 52 pins a finished animation only in state 4, while kinds
         // 25 and 48 always do.
         if(this.kind == 25 || this.kind == 48 || this.kind == 52 && this.state == 4) {
            this.isAnimDone();
         }

         return true;
      }
   }

   public final void interact(int event, int argX, int argY, GameObject source) {
      // Event 4 becomes event 18 with velX zeroed in two cases: when isPlayer is set and the
      // companion is in state 28, or when it is not set and the player's state is in the
      // isSolidKind list.
      if(event == 4 && (isPlayer && GameWorld.companion.state == 28 || !isPlayer && isSolidKind(GameWorld.player.state))) {
         event = 18;
         this.velX = 0;
      }

      switch(event) {
      case 4:
         if(isPlayer) {
            // States 2 and 40 go to state 4; all others go to state 3.
            if(this.state != 2 && this.state != 40) {
               this.setState(3);
            } else {
               this.setState(4);
            }

            this.takeDamage(4);
            return;
         } else if(GameWorld.player.state != 38 && GameWorld.player.state != 89) {
            // Objects already in states 35, 36, 37 or 75 keep their state. States 11 and 12 go to
            // 36 and the rest to 35. A state 35 is raised to 37 when the source is kind 18, 38 or
            // 26, so source must be non-null here.
            if(this.state != 35 && this.state != 37 && this.state != 36 && this.state != 75) {
               if(this.state != 11 && this.state != 12) {
                  this.setState(35);
               } else {
                  this.setState(36);
               }

               if((source.kind == 18 || source.kind == 38 || source.kind == 26) && this.state == 35) {
                  this.setState(37);
               }
            }

            GameWorld.playSongDeferred(12, 1, false);
            // A swooping kind 18 source deals 3 instead of 4.
            if(source.kind == 18 && source.swooping) {
               this.takeDamage(3);
            } else {
               this.takeDamage(4);
            }
         } else {
            return;
         }
         break;
      case 18:
         if(isPlayer) {
            this.setState(17);
            // Records a Y six pixels below the current position in the shared savedY.
            savedY = this.posY + 6;
            unlockInput();
         } else {
            this.setState(23);
            GameWorld.playSongDeferred(12, 1, false);
         }

         this.takeDamage(4);
         break;
      case 20:
         this.takeDamage(4);
         this.setState(23);
         GameWorld.playSongDeferred(12, 1, false);
         break;
      case 21:
         // For events 21 and 42, argX carries the damage amount.
         this.takeDamage(argX);
         GameWorld.startShake(10, false);
         GameWorld.playSongDeferred(12, 1, false);
         break;
      case 34:
         this.pushY = 0;
         this.velY = 0;
         this.velX = 0;
         GameWorld.playSongDeferred(26, 1, false);
         break;
      case 37:
         this.posX = argX;
         this.posY = argY;
         break;
      case 42:
         if(!isPlayer) {
            GameWorld.playSongDeferred(12, 1, false);
         }

         this.child = null;
         this.takeDamage(argX);
         break;
      case 43:
         // Event 43 puts the player into state 76 on the ground and stops all of its motion. It
         // resets attackCount and makes sure a child exists before placing that child 41 pixels
         // above the player.
         this.timer = 30;
         GameWorld.startShake(5, true);
         GameWorld.player.setState(76);
         GameWorld.player.fallUntilLanded();
         GameObject player = GameWorld.player;
         GameWorld.player.velY = 0;
         player.velX = 0;
         attackCount = 0;
         if(GameWorld.player.child == null) {
            GameWorld.player.spawnChild(3, 3, 39, 302);
         }

         GameWorld.player.child.posY = GameWorld.player.posY - 41;
         GameWorld.player.child.posX = GameWorld.player.posX + (GameWorld.player.facingLeft?0:0);
         GameWorld.player.child.facingLeft = false;
         break;
      default:
         break;
      }

      // Boxes are refreshed after any event that did not return early.
      if(this.stateChanged) {
         this.computeRects();
      }

   }

   public final void spawnChild(int newKind, int spriteId, int newState, int newLayer) {
      // An existing child is dropped without destroy(); releaseChild is the path that calls
      // destroy().
      if(this.child != null) {
         this.child = null;
      }

      // The new object arrives through the static grabbedItem slot, which is cleared afterwards so
      // the slot is empty between calls.
      this.createSprite(newKind, spriteId, newState, newLayer);
      this.child = grabbedItem;
      grabbedItem = null;
   }

   public final void createSprite(int newKind, int spriteId, int newState, int newLayer) {
      // The new object takes this object's position and facing and is marked with attackType -1
      // and viewDistance 0. Its boxes are built only after the state and position are set. It is
      // stored only in grabbedItem.
      grabbedItem = new GameObject();
      grabbedItem.attackType = -1;
      grabbedItem.viewDistance = 0;
      grabbedItem.kind = newKind;
      grabbedItem.anim = GameWorld.getSprite(spriteId);
      grabbedItem.setState(newState);
      grabbedItem.layer = newLayer;
      grabbedItem.posX = this.posX;
      grabbedItem.posY = this.posY;
      grabbedItem.facingLeft = this.facingLeft;
      grabbedItem.computeRects();
   }

   public final void releaseChild() {
      if(this.child != null) {
         this.child.destroy();
         this.child = null;
      }

   }

   public final void move() {
      // The player's X is saved so a push applied by this object's update can be detected
      // afterwards.
      int playerX = GameWorld.player.posX;
      // While alert is set, only kind 0 with isPlayer false and kind 2 with isPlayer true keep
      // moving; every other object does nothing.
      if(!isPlayer && this.kind == 0 || isPlayer && this.kind == 2 || !alert) {
         // These kinds clear skipNextMove first, so they never take the skip below.
         if(this.kind == 19 || this.kind == 46 || this.kind == 44 || this.kind == 48) {
            this.skipNextMove = false;
         }

         // skipNextMove skips exactly one move() call and is cleared as it is used.
         if(this.skipNextMove) {
            this.skipNextMove = false;
            return;
         }

         if(paused) {
            // Shift binds looser than minus, so only the whole-pixel gap between posX and fixedX
            // is shifted in; an outside change to posX is adopted while the fraction is kept. For
            // example, fixedX 25700 with posX moved to 110 becomes 28260.
            this.fixedX += this.posX - (this.fixedX >> 8) << 8;
            this.fixedY += this.posY - (this.fixedY >> 8) << 8;
            // Integer division in slow motion: velX 300 with frameCounter 4 moves 75 per tick.
            this.fixedX += this.velX / frameCounter;
            this.fixedY += this.velY / frameCounter;
            this.velX += this.pushX / frameCounter;
            this.velY += this.pushY / frameCounter;
            this.pushX = 0;
            this.pushY = 0;
            this.posX = this.fixedX >> 8;
            this.posY = this.fixedY >> 8;
         } else {
            this.fixedX += this.posX - (this.fixedX >> 8) << 8;
            this.fixedY += this.posY - (this.fixedY >> 8) << 8;
            this.fixedX += this.velX;
            this.fixedY += this.velY;
            this.velX += this.pushX;
            this.velY += this.pushY;
            this.pushX = 0;
            this.pushY = 0;
            this.posX = this.fixedX >> 8;
            this.posY = this.fixedY >> 8;
         }

         switch(this.kind) {
         case 0:
            if(isPlayer) {
               this.applyStateEffects();
            } else {
               this.updatePlayer();
            }
            break;
         case 2:
            if(isPlayer) {
               this.update();
            } else {
               this.updateChaseAi();
            }
            break;
         case 3:
            this.updateTargeting();
            break;
         case 7:
            this.updateDetect();
            break;
         case 8:
            this.updateContact();
            break;
         case 9:
            this.updateAttackHit();
            break;
         case 12:
            this.tickChase();
            break;
         case 15:
            this.updateTrap();
            break;
         case 18:
         case 26:
         case 38:
         case 50:
            this.updateAttack();
            break;
         case 19:
         case 44:
         case 46:
         case 48:
            this.tickStateMachine();
            break;
         case 22:
            this.patrolStep();
            break;
         case 23:
            this.advanceMovement();
            break;
         case 24:
            this.updateSimpleMover();
            break;
         case 25:
         case 43:
            this.updateLinkedChildren();
            break;
         case 27:
            this.updateSpawning();
            break;
         case 28:
            this.updateFollow();
            break;
         case 29:
            this.updateSpecial();
            break;
         case 30:
            this.updateState();
            break;
         case 31:
            this.updateMovement();
            break;
         case 34:
            this.updateByState();
            break;
         case 35:
            this.actOnPlayerContact();
            break;
         case 36:
            this.checkTriggers();
            break;
         case 37:
            this.updateCameraLock();
            break;
         case 42:
            this.syncState();
            break;
         case 49:
            this.updateChain();
            break;
         case 52:
            this.updateDragonDrop();
            break;
         default:
            break;
         }

         // Boxes are refreshed after the kind update so they match the new position and state.
         if(this.stateChanged) {
            this.computeRects();
         }

         if(this.facingLeft) {
            this.flags |= 1;
         } else {
            this.flags &= -2;
         }

         // something pushed the player: re-check collisions, undo the push against blocking tiles
         if(GameWorld.player.posX != playerX && this != GameWorld.player) {
            GameWorld.player.updatePosition(true);
            // In state 1, a push into a tile with hit code 18 to 23 on the tested side is undone
            // by restoring the saved X.
            if(GameWorld.player.state == 1 && (!GameWorld.player.facingLeft && GameWorld.player.leftHitCode >= 18 && GameWorld.player.leftHitCode <= 23 || GameWorld.player.facingLeft && GameWorld.player.rightHitCode >= 18 && GameWorld.player.rightHitCode <= 23)) {
               GameWorld.player.posX = playerX;
            }
         }

         // Health is clamped so it never ends a move() below 0.
         if(this.health < 0) {
            this.health = 0;
         }
      }
   }

   /**
    * True for player states 52 to 55, 101 and 102.
    */
   private static boolean isPlayerSpecialState() {
      switch(GameWorld.player.state) {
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

   /**
    * Membership test over a fixed list of values; interact() applies it to the player's state.
    */
   private static boolean isSolidKind(int kind) {
      switch(kind) {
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

   /**
    * True only for 14, 15, 16 and 25.
    */
   private static boolean isSpecialKind(int kind) {
      switch(kind) {
      case 14:
      case 15:
      case 16:
      case 25:
         return true;
      default:
         return false;
      }
   }

   /**
    * True only for 0, 1, 2 and 11.
    */
   private static boolean isJumpKind(int kind) {
      switch(kind) {
      case 0:
      case 1:
      case 2:
      case 11:
         return true;
      default:
         return false;
      }
   }

   /**
    * False only for 59, 60, 105 and 106; every other value counts as not hidden.
    */
   private static boolean isNotHidden(int kind) {
      switch(kind) {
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
