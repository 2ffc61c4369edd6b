import javax.microedition.lcdui.Graphics;

public final class Sprite {
   public int animFrame;
   public int height;
   public int flags;
   public int state = -1;
   public int frameTicks;
   public int tickCount;
   public int[] bounds;
   public int[] attackBounds;
   public int[] cornerTiles;
   public boolean dirty2;
   public boolean triggered;
   public Animation animation;
   public Sprite child;
   public Sprite partner;
   public int velX;
   public int velY;
   public int accX;
   public int speedScale;
   public int posX;
   public int posY;
   public boolean facingLeft;
   public int dirTimer;
   public int kind;
   public int timer;
   public int active;
   public int health;
   public int bounceCount;
   public int countdown;
   public boolean dead;
   public int hp;
   public int minX;
   public int maxX;
   public int groundY;
   public int counter;
   public int attackTimer;
   public int mode;
   private int linkedId;
   private int lastId;
   private int[] cachedBounds;
   public static boolean slowMotionActive;
   public static boolean paused;
   public static int frameCounter;
   public Sprite parent;
   public static Sprite targetActor;
   public static Sprite focusActor;
   static final int[] codes = new int[]{52, 53, 54, 55, 102, 65568, 65568, 65568, 65568};
   private int leftTile;
   private int leftClearance;
   public boolean atEdge;
   public static final int[] ticksTable;
   public static byte lastDir;
   public static Graphics canvas;
   private int cooldown2 = 0;
   public static boolean hudVisible;
   private static int savedY;
   private static boolean aimed;
   public static int gameSpeed;
   public static int bottomLimit;
   public static int wallX;
   public static boolean bossDefeated;
   public static int scoreBonus;
   static byte stageIndex;
   static int launchSpeed;
   public static boolean inHero;
   static int comboCount;
   static int comboTimer;
   static int shakeTimer;
   static Sprite grabbedActor;
   static int spawnX;
   static int spawnY;
   static int spawnTimer;
   public static int globalTimer;
   boolean canJump;
   int operand;
   int fireTimer;
   int ammo;
   int animSpeed;
   public static final int[] healthKind18;
   public static final int[] healthKind38;
   public static final int[] healthKind38Armed;
   public static final int[] healthKind26;
   public static final int[] healthKind50;
   public static final int[] delays;
   private boolean chasing = false;
   private int attackStep = 0;
   private int attackFrame = 0;
   private int attackTime = 0;
   public static int bonusTimer;
   public static int bonus;
   public int depthSort = 10;
   public int layer = 1;

   public Sprite(short[] data) {
      this.kind = data[0];
      this.dirTimer = data[1];
      this.posX = data[2];
      this.posY = data[3];
      // animFrame and height hold the position in 8.8 fixed point (pixel << 8); posX and posY are
      // the integer parts.
      this.animFrame = this.posX << 8;
      this.height = this.posY << 8;
      this.facingLeft = (data[6] & 1) != 0;
      this.flags = data[6];
      // A ticksTable entry of -1 means the kind has no animation, and animation stays null.
      if (ticksTable[this.kind] != -1) {
         this.animation = Game.loadAnimation(ticksTable[this.kind]);
      }

      switch(this.kind) {
      case 0:
         this.timer = 101;
         Game.startTimer = 93;
         this.health = Game.startTimer;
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
         this.minX = data[7];
         this.groundY = data[8];
         this.linkedId = data[11];
         this.mode = data[12];
         if (this.mode == 1) {
            this.flags |= 16;
         }
         break;
      case 7:
         this.timer = 2;
         this.mode = lastDir;
         ++lastDir;
         // Each kind-7 sprite takes the next lastDir value as its bit index. If that bit is
         // already set in collectedMask, the starting state in data[5] is forced to 0; otherwise
         // it is forced to 2.
         if ((Game.collectedMask & 1 << this.mode) != 0) {
            data[5] = 0;
         } else {
            data[5] = 2;
         }
         break;
      case 8:
         this.minX = data[7];
         this.maxX = data[8];
         this.counter = data[9];
         this.attackTimer = data[4];
         this.timer = 1;
         if (data[5] == 0 || data[5] == 1) {
            this.timer = 100;
         }

         if (data[5] == 5) {
            this.maxX <<= 8;
            this.attackTimer <<= 8;
         }

         this.linkedId = data[10];
         break;
      case 9:
         this.groundY = data[4];
         break;
      case 12:
         this.layer = 3;
         this.flags |= 16;
         this.timer = 99;
         this.mode = 0;
         if (data[4] == 1) {
            this.mode = 1;
         }

         this.groundY = 0;
         this.minX = this.dirTimer;
         this.attackTimer = -1;
         this.counter = data[7];
         this.linkedId = data[8];
         break;
      case 15:
         this.timer = 0;
         this.minX = data[4];
         this.groundY = data[5];
         this.counter = data[7];
         this.attackTimer = data[8];
         this.maxX = data[9];
         this.lastId = data[10];
         if (this.kind == 15) {
            if (data[5] == 0 || data[5] == 1 || data[5] == 3 || data[5] == 2 || data[5] == 5) {
               this.timer = 1;
               if (this.maxX <= 0) {
                  this.maxX = 10;
               }

               // For example, maxX 10 gives mode 10 + 17 + 20 + 9 = 56.
               this.mode = this.maxX + 17 + 20 + 9;
            }

            // The starting states listed here are rewritten to state 3 before setState runs below,
            // so the state-3 setup is what gets applied.
            if (data[5] == 1 || data[5] == 0 || data[5] == 1 || data[5] == 5 || data[5] == 3) {
               data[5] = 3;
               this.triggered = true;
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
         this.health = healthKind18[Game.difficulty];
         // A value of 16 or more in data[4] works as a flag: it sets minX to 1, and the remainder
         // is kept as the subtype.
         if (data[4] >= 16) {
            this.minX = 1;
            data[4] -= 16;
         }

         if (data[4] != 1 && data[5] < 0) {
            this.mode = 0;
         } else {
            this.mode = 1;
         }

         if (this.mode == 1 && data[5] < 0) {
            this.state += 0;
         }

         this.attackTimer = 0;
         this.fireTimer = 33;
         this.ammo = -1;
         this.animSpeed = 100;
         this.snapYToTile();
         break;
      case 19:
      case 44:
      case 46:
      case 48:
         this.timer = 102;
         this.counter = data[7];
         this.linkedId = data[8];
         this.mode = data[4];
         break;
      case 22:
         this.flags |= 16;
         this.timer = 99;
         // data[11] is a speed in 8.8 units. It goes to velX for modes 0 and 2 (horizontal range
         // from posX) and to velY otherwise (vertical range from posY).
         this.groundY = data[11] << 8;
         this.counter = data[12];
         this.attackTimer = 0;
         this.mode = data[4];
         if (this.mode != 0 && this.mode != 2) {
            this.minX = this.posY + data[8];
            this.maxX = this.posY + data[8] + data[10];
            this.velX = 0;
            this.velY = this.groundY;
         } else {
            this.minX = this.posX + data[7];
            this.maxX = this.posX + data[7] + data[9];
            this.velX = this.groundY;
            this.velY = 0;
         }

         // The range is kept ordered so that minX <= maxX even when the span offset in the data is
         // negative.
         if (this.minX > this.maxX) {
            int swap = this.minX;
            this.minX = this.maxX;
            this.maxX = swap;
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
         this.minX = data[7];
         this.maxX = data[8];
         this.counter = 0;
         this.attackTimer = 0;
         this.active = data[4];
         break;
      case 25:
         this.timer = 99;
         this.cachedBounds = new int[8];

         for(int i = 0; i < 8; ++i) {
            this.cachedBounds[i] = data[7 + i];
         }

         this.counter = data[15];
         this.active = 0;
         break;
      case 26:
         this.flags |= 16;
         this.timer = 100;
         this.health = healthKind26[Game.difficulty];
         this.fireTimer = 26;
         this.ammo = -1;
         this.animSpeed = 16;
         this.snapYToTile();
         break;
      case 27:
         this.timer = 99;
         this.attackTimer = -1;
         this.counter = data[7];
         this.minX = 0;
         this.maxX = 0;
         this.linkedId = data[8];
         if (data[5] == 0) {
            this.maxX = this.dirTimer;
         }

         this.active = 0;
         break;
      case 28:
         this.timer = 0;
         this.linkedId = data[7];
         this.counter = data[8];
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
            this.mode = 0;
         } else {
            this.active = 0;
            this.mode = 1;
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
            this.groundY = this.posY;
            this.minX = data[7];
         } else if (data[5] <= 5) {
            this.flags |= 16;
            this.countdown = data[7];
         }
         break;
      case 34:
         this.timer = 300;
         this.groundY = data[4];
         this.counter = data[7];
         this.attackTimer = data[8];
         this.mode = data[9];
         this.minX = data[10];
         this.maxX = data[11];
         this.linkedId = data[14];
         if (this.linkedId > 0) {
            // The partner is found by id when this sprite is built, so it must already exist at
            // that point or partner stays null.
            this.partner = Game.findSprite(this.linkedId);
         }

         this.flags |= 128;
         if (data[5] == 15 || data[5] == 16 || this.partner != null && this.partner.kind == 29) {
            this.flags |= 16;
         }
         break;
      case 35:
         this.timer = 0;
         this.counter = data[11];
         this.linkedId = data[12];
         this.lastId = data[13];
         this.mode = data[14];
         this.flags |= 128;
         break;
      case 36:
         this.counter = data[13];
         this.attackTimer = data[14];
         this.flags |= 16;
         break;
      case 37:
         this.flags |= 16;
         this.counter = data[11];
         this.minX = data[12];
         if ((this.counter == 0 || this.counter == 4) && this.minX == -1) {
            this.minX = 104;
         }

         if ((this.counter == 3 || this.counter == 5) && this.minX == -1) {
            this.minX = 104;
         }
         break;
      case 38:
         this.flags |= 16;
         this.timer = 100;
         this.cachedBounds = new int[6];
         if (data[4] == 1) {
            this.mode = 1;
            this.attackTimer = -1;

            for(int i = 0; i < 3; ++i) {
               this.cachedBounds[i] = data[10 + i];
            }

            this.cachedBounds[3] = 1;
            this.linkedId = data[9];
            this.health = healthKind38Armed[Game.difficulty];
         } else {
            this.mode = 0;
            this.health = healthKind38[Game.difficulty];
         }

         this.cachedBounds[4] = 0;
         this.cachedBounds[5] = 0;
         this.fireTimer = 43;
         this.ammo = 9999;
         this.animSpeed = 13;
         this.minX = this.posX + data[7];
         this.maxX = this.posX + data[7] + data[8];
         this.groundY = 0;
         this.counter = 100;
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
         this.mode = data[4];
         if (this.mode == 1) {
            this.flags |= 16;
            this.active = 1;
         }

         this.counter = data[7];
         this.attackTimer = 0;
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
         this.health = healthKind50[Game.difficulty];
         this.mode = data[7];
         this.minX = data[9] + this.posX;
         this.maxX = data[9] + data[11] + this.posX;
         this.fireTimer = 43;
         this.ammo = 160;
         this.animSpeed = 13;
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

            // In mode 1, kind 3 uses absolute box coordinates instead of offsets from its
            // position.
            if (this.kind == 3 && this.mode == 1) {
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

   // moves down in 16-pixel steps until the tile check sets atEdge
   public final void descend() {
      while(true) {
         this.velY = 1;
         this.resolveTiles(true);
         this.velY = 0;
         if (this.atEdge) {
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
         Game.notifySprite(this);
      }

   }

   public final void resetCooldown() {
      this.cooldown2 = 0;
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

            if (this.kind == 18 && this.chasing) {
               this.animation.drawClip(canvas, 29, this.attackStep, this.attackFrame >> 8, this.attackTime >> 8, this.facingLeft ? 1 : 0, Game.cameraX, Game.cameraY);
            }
         }

         if (this.kind == 0 && (this.state >= 65 && this.state <= 69 && !aimed || this.state == 76)) {
            icon = 16;
            if (this.state == 76) {
               icon = 10;
            }

            Game.drawHudIcon(canvas, this.posX + (this.facingLeft ? -20 : 20) - Game.cameraX, this.posY - Game.cameraY - 66, icon, bonus);
         } else if (this.kind == 0 && (this.state == 96 || this.state == 97)) {
            int gaugeX = Game.player.posX;
            int gaugeY = Game.player.posY - 61;
            // The gauge is scaled to a 33-pixel width, so partner.counter must be non-zero.
            Game.drawHudGauge(canvas, gaugeX - Game.cameraX, gaugeY - Game.cameraY, 33, Game.player.partner.countdown * 33 / Game.player.partner.counter, 0);
         } else if (this.kind == 0 && this.state == 104) {
            int gaugeX = Game.player.posX;
            int gaugeY = Game.player.posY - 13;
            Game.drawHudGauge(canvas, gaugeX - Game.cameraX, gaugeY - Game.cameraY, 33, Game.player.countdown * 33 / Game.player.counter, 0);
         }

         Game.cameraX += 0;
         Game.cameraY += 34;
      }

      // While paused, animation advances only every frameCounter-th frame, except for kind 3. Both
      // branches return true.
      if (!paused || this.kind == 3 || Game.frame % frameCounter == 0) {
         if (!Game.slowMotion || this.animation == Game.tilesets[2] || this.animation == Game.tilesets[6]) {
            if (this.cooldown2 > 0) {
               --this.cooldown2;
               // When the cooldown reaches 0, it is pushed to -1. The else branch still runs for
               // negative values, so animation resumes on the next call.
               if (this.cooldown2 == 0) {
                  --this.cooldown2;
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
      if (action == 4 && (inHero && Game.secondPlayer.state == 28 || !inHero && isSolidKind(Game.player.state))) {
         action = 18;
         this.velX = 0;
      }

      switch(action) {
      case 4:
         if (inHero) {
            if (this.state != 2 && this.state != 40) {
               this.setState(3);
            } else {
               this.setState(4);
            }

            this.applyDamage(4);
            return;
         } else if (Game.player.state == 38 || Game.player.state == 89) {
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

         if (other.kind == 18 && other.chasing) {
            this.applyDamage(3);
         } else {
            this.applyDamage(4);
         }
         break;
      case 18:
         if (inHero) {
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
         Game.setEvent(10, false);
         Game.dirty = true;
         break;
      case 34:
         this.speedScale = 0;
         this.velY = 0;
         this.velX = 0;
         Game.setEvent(4, 1, false);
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
         Game.setEvent(5, true);
         Game.player.setState(76);
         Game.player.descend();
         Sprite player = Game.player;
         Game.player.velY = 0;
         player.velX = 0;
         bonus = 0;
         if (Game.player.child == null) {
            Game.player.spawnChild(3, 3, 39, 302);
         }

         // The child is placed above the player's head, 20 pixels to the facing side, to match the
         // HUD icon offset used in render.
         Game.player.child.posY = Game.player.posY - 63;
         Game.player.child.posX = Game.player.posX + (Game.player.facingLeft ? -20 : 20);
         Game.player.child.facingLeft = false;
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
      // Any previous child is dropped without releaseData, unlike releaseChild.
      if (this.child != null) {
         this.child = null;
      }

      this.createChild(childKind, animationId, childState, childTimer);
      // createChild leaves the new sprite in the static focusActor. It is taken here and the
      // static is cleared.
      this.child = focusActor;
      focusActor = null;
   }

   public final void createChild(int childKind, int animationId, int childState, int childTimer) {
      // The new child copies this sprite's position and facing. Its bounds are computed only after
      // its state is set.
      focusActor = new Sprite();
      focusActor.dirTimer = -1;
      focusActor.depthSort = 0;
      focusActor.kind = childKind;
      focusActor.animation = Game.loadAnimation(animationId);
      focusActor.setState(childState);
      focusActor.timer = childTimer;
      focusActor.posX = this.posX;
      focusActor.posY = this.posY;
      focusActor.facingLeft = this.facingLeft;
      focusActor.computeBounds();
   }

   public final void releaseChild() {
      if (this.child != null) {
         this.child.releaseData();
         this.child = null;
      }

   }

   public final void updatePosition() {
      if (Game.shownRivalHealth != Game.secondPlayer.health) {
         Game.dirty = true;
         Game.shownRivalHealth = Game.secondPlayer.health;
      }

      if (Game.shownPlayerHealth != Game.player.health) {
         Game.dirty = true;
         Game.shownPlayerHealth = Game.player.health;
      }

      int playerX = Game.player.posX;
      // Updates run only for the active hero kind in its mode, or for everything while no boss has
      // been defeated.
      if (!inHero && this.kind == 0 || inHero && this.kind == 2 || !bossDefeated) {
         if (this.kind == 19 || this.kind == 46 || this.kind == 44 || this.kind == 48) {
            this.dead = false;
         }

         // dead skips exactly one tick of movement and update, then clears itself. Kinds 19, 44,
         // 46 and 48 have it cleared first, so they are never skipped.
         if (this.dead) {
            this.dead = false;
         } else {
            // resync the 8.8 fixed-point position with the pixel position, then integrate
            if (paused) {
               // Re-anchor the fixed-point X to posX, keeping only its fractional byte, so that
               // direct writes to posX by other code are not lost. For example, animFrame 0x1280
               // (pixel 18) with posX set to 20 becomes 0x1480. The shift applies to the whole
               // difference because << binds looser than -.
               this.animFrame += this.posX - (this.animFrame >> 8) << 8;
               this.height += this.posY - (this.height >> 8) << 8;
               // While paused, velocity and acceleration are divided by frameCounter, so a
               // frameCounter of 4 moves a quarter as far per tick. frameCounter must be non-zero
               // here and in render.
               this.animFrame += this.velX / frameCounter;
               this.height += this.velY / frameCounter;
               this.velX += this.accX / frameCounter;
               this.velY += this.speedScale / frameCounter;
               // Accelerations are one-shot: they are consumed by this tick and must be set again
               // each frame to keep acting.
               this.accX = 0;
               this.speedScale = 0;
               this.posX = this.animFrame >> 8;
               this.posY = this.height >> 8;
            } else {
               // Unpaused path, the same 8.8 integration at full rate. Position is advanced by the
               // old velocity before the acceleration is added.
               this.animFrame += this.posX - (this.animFrame >> 8) << 8;
               this.height += this.posY - (this.height >> 8) << 8;
               this.animFrame += this.velX;
               this.height += this.velY;
               this.velX += this.accX;
               this.velY += this.speedScale;
               this.accX = 0;
               this.speedScale = 0;
               this.posX = this.animFrame >> 8;
               this.posY = this.height >> 8;
            }

            switch(this.kind) {
            case 0:
               if (inHero) {
                  this.advanceState();
               } else {
                  this.update();
               }
               break;
            case 2:
               if (inHero) {
                  this.updateState2();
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
               this.updateTick();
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
               this.updateMoving();
               break;
            case 30:
               this.updateBehavior();
               break;
            case 31:
               this.updateMovement3();
               break;
            case 34:
               this.updateBehavior2();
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
               this.enforceState();
               break;
            case 49:
               this.updateSubState();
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
            if (Game.player.posX != playerX && this != Game.player) {
               Game.player.resolveTiles(true);
               if (Game.player.state == 1 && (!Game.player.facingLeft && Game.player.leftTile >= 18 && Game.player.leftTile <= 23 || Game.player.facingLeft && Game.player.leftClearance >= 18 && Game.player.leftClearance <= 23)) {
                  Game.player.posX = playerX;
               }
            }

            // hp is clamped at zero after the per-kind update, so updates may drive it negative.
            if (this.hp < 0) {
               this.hp = 0;
            }

         }
      }
   }

   private static boolean isFrozenState() {
      switch(Game.player.state) {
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
