import javax.microedition.lcdui.Graphics;

public final class Sprite {
  public Sprite ridingOn;
  public int tickCount;
  public int active;
  public int health;
  public int countdown;
  public int posX;
  public int posY;
  public int velX;
  public int velY;
  public int attackTimer;
  public int kind;
  public int state = -1;
  public int counter;
  public int animFrame;
  public Sprite partner;
  public int accX;
  public int groundY;
  public int speedScale;
  public int mode;
  private int linkedId;
  public int timer;
  public boolean dirty2;
  public int[] cornerTiles;
  public int frameTicks;
  public int phase;
  public int group = -1;
  public int[] bounds;
  public int flags;
  public boolean facingLeft;
  public int minX;
  public int maxX;
  public int restY;

  public static int gameSpeed;
  public static boolean paused;
  public static int frameCounter;
  static final int[] keyMap = {52, 53, 54, 55, 102, 65568, 65568, 65568, 65568};
  public static final int[] delays;
  public static byte levelIndex;

  public static final int[] damageTable;
  public static final int[] bonusTable;
  public Sprite carryLeft = null;
  public static int lastDir;
  public static int aimX;
  public Sprite carryRight = null;
  boolean dirty = false;
  static boolean busy;
  static int cooldownE;
  public static Sprite lastSpawned;
  public static Sprite focusActor;
  public static boolean inHero;
  static boolean blocked;
  static int cooldownA;
  static int cooldownB;
  static int cooldownC;
  static Sprite heldObject;
  static Sprite pendingActor;
  static boolean triggered;
  public static int bonusCount;
  public static boolean alerted;
  public static boolean alerted2;
  static Sprite carrier;
  Sprite carriedActor = null;
  public boolean atEdge;
  public static byte[] keyBuffer;
  static boolean alertSet;
  public static short[] commandBuffer;
  public static int commandCount;
  public static byte[] commandArgs;
  public static int counter2;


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
        // busy stays true while the chain is growing, and is cleared when it reaches active 3.
        busy = true;
        switch(this.state) {
          case 0:
              if(!this.checkFrameEnd() && this.mode != 1) break;

              this.setState(4);
              this.active = 2;
              this.carryRight = this;

              Sprite s1, s2;
              s2 = s1 = this;
              
              s2.computeBounds();

              // createChild leaves its new sprite in focusActor. That is why focusActor is read
              // right after the call and set to null once the sprite is added.
              createChild(49, 39, 3, 99);
              
              s2 = focusActor;
              s2.flags = this.flags;
              s2.counter = this.counter;
              s2.attackTimer = this.attackTimer+1;
              s2.countdown = this.countdown;
              
             
              // countdown is the growth direction: 0 up, 1 right, 2 down, 3 left. Each new segment
              // is placed one segment size away from this one in that direction.
              switch(this.countdown) {
                case 0:  focusActor.posX = this.posX;
                         focusActor.posY = this.posY-(this.bounds[3]-this.bounds[1]);
                         break;
                case 2:  focusActor.posX = this.posX;
                         focusActor.posY = this.posY+(this.bounds[3]-this.bounds[1])-1;
                         break;
                case 1:  focusActor.posX = this.posX+(this.bounds[2]-this.bounds[0]);
                         focusActor.posY = this.posY;
                         break;
                         
                case 3:  focusActor.posX = this.posX-(this.bounds[2]-this.bounds[0]);
                         focusActor.posY = this.posY;
             }
             
             focusActor.facingLeft = this.facingLeft;
             focusActor.active = 1;
             
             Game.addActor(focusActor);

             int[] bounds2 = focusActor.computeBounds();
             
             s1 = focusActor;
             
             focusActor.carryRight = this;
             carryLeft = focusActor;
             focusActor = null;
              
             createChild(49, 39, 5, 99);

             s2 = focusActor;
             s2.flags = this.flags;
             s2.counter = this.counter;
             s2.attackTimer = this.attackTimer+2;
             s2.countdown = this.countdown;
             
             switch(this.countdown) {
               case 0:  focusActor.posX = this.posX;
                        // The second segment is placed past both this one and the first child, so
                        // its offset adds the two sizes together.
                        focusActor.posY = this.posY-(this.bounds[3]-this.bounds[1])-(bounds2[3]-bounds2[1]);
                        break;
               case 2:  focusActor.posX = this.posX;
                        focusActor.posY = this.posY+(this.bounds[3]-this.bounds[1])+(bounds2[3]-bounds2[1])-1;
                        break;
               case 1:  focusActor.posX = this.posX+(this.bounds[2]-this.bounds[0])+(bounds2[2]-bounds2[0]);
                        focusActor.posY = this.posY;
                        break;
               case 3:  focusActor.posX = this.posX-(this.bounds[2]-this.bounds[0])-(bounds2[2]-bounds2[0]);
                        focusActor.posY = this.posY;
             }
         
             focusActor.facingLeft = this.facingLeft;
             focusActor.active = 2;
    
             Game.addActor(focusActor);
             
             focusActor.carryRight = this;
             focusActor.carryLeft = null;
             s1.carryLeft = focusActor;
             focusActor = null;
             break;
        case 1:
        case 2:
        case 3:
          // When carryRight is in mode 1, growth goes on even if the frame has not ended.
          if (!this.checkFrameEnd() && this.carryRight.mode != 1) break;
          // Grow the chain one segment at a time until it reaches its length or hits something
          Sprite link = this;
          while (true) {
            link.active = 2;
            // attackTimer holds the segment index and counter holds the target length. Reaching
            // the target marks the head as done (active 3).
            if (link.attackTimer >= link.counter) {
              this.carryRight.active = 3;
              focusActor = null;
              break;
            }
            link.computeBounds();
            // The frame value cycles 3, 2, 1 with the segment index, so the art alternates along
            // the chain.
            createChild(49, 39, 3 - link.attackTimer % 3, 99);
            focusActor.flags = link.flags;
            focusActor.counter = link.counter;
            focusActor.attackTimer = link.attackTimer + 1;
            focusActor.countdown = link.countdown;
            focusActor.computeBounds();
            switch (this.countdown) {
              case 0:  focusActor.posX = link.posX;
                       focusActor.posY = link.posY - (link.bounds[3] - link.bounds[1]);
                       // The end segment (carryLeft) is pushed outwards by one segment size, so it
                       // stays at the tip.
                       link.carryLeft.posY -= focusActor.bounds[3] - focusActor.bounds[1];
                       break;
              case 1:  focusActor.posX = link.posX + (link.bounds[2] - link.bounds[0]);
                       focusActor.posY = link.posY;
                       link.carryLeft.posX += focusActor.bounds[2] - focusActor.bounds[0];
                       break;
              case 2:  focusActor.posX = link.posX;
                       focusActor.posY = link.posY + (link.bounds[3] - link.bounds[1]);
                       link.carryLeft.posY += focusActor.bounds[3] - focusActor.bounds[1];
                       break;
              case 3:  focusActor.posX = link.posX - (link.bounds[2] - link.bounds[0]);
                       focusActor.posY = link.posY;
                       link.carryLeft.posX -= focusActor.bounds[2] - focusActor.bounds[0];
                       break;
              default:
                       break;
            }
            focusActor.facingLeft = link.facingLeft;
            focusActor.active = 1;
            Game.addActor(focusActor);
            focusActor.carryRight = link.carryRight;
            focusActor.carryLeft = link.carryLeft;
            link.carryLeft = focusActor;
            // Growth stops at an obstacle unless carryRight is in mode 1.
            if (link.hitsObstacle() && link.carryRight.mode != 1) {
              focusActor = null;
              break;
            }
            link = focusActor;
            focusActor = null;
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
                Game.setTile(x, y, 34);
              }
          } 
        } 
        busy = false;
    } else if (this.active == 4) {
        switch(this.state) {
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
            // Once the player is attached to this chain, they are let go as soon as no segment
            // overlaps them.
            if (Game.player.partner == this.carryRight) {
              boolean found = false;
                for (Sprite s = this.carryRight; s != null; s = s.carryLeft) {
                  s.computeBounds();
                  if (rectsOverlap(s.bounds, Game.player.bounds)) {
                    found = true;
                    break;
                  } 
                } 
                if (!found) {
                  Game.player.setCarrier((Sprite)null);
                } 
                break;
            } 

            // A grab needs key 16388 to be held or a hazard state, plus overlap with the chain and
            // no existing hold on it.
            if ((Game.keyHeld(16388) || isHazardKind(Game.player.state)) && rectsOverlap(this.bounds, Game.player.bounds) && Game.player.partner != this.carryRight) {
              // For an upward chain, touching the tip segment only centres the player on the
              // chain; no grab takes place.
              if (this.countdown == 0) {
                Sprite last = this;
                while (last.carryLeft != null) {
                  last = last.carryLeft;
                }
                last.computeBounds();
                if (rectsOverlap(last.bounds, Game.player.bounds)) {
                  Game.player.accX = 0;
                  Game.player.velX = 0;
                  int cx;
                  if ((cx = (this.carryRight.bounds[0] + this.carryRight.bounds[2]) / 2) >= Game.player.posX) {
                    Game.player.facingLeft = false;
                    // The player is placed 8 pixels to the side of the chain's centre, facing it.
                    Game.player.posX = cx - 8;
                  } else if (cx < Game.player.posX) {
                    Game.player.facingLeft = true;
                    Game.player.posX = cx + 8;
                  } 
                  break;
                } 
              } 
              // Try the grab pose first and keep it only if it still touches the chain
              int savedState = Game.player.state;
              int savedFrame = Game.player.animFrame;
              Game.player.state = 93;
              Game.player.animFrame = 0;
              Game.player.computeBounds();
              if (!rectsOverlap(this.bounds, Game.player.bounds)) {
                Game.player.state = savedState;
                Game.player.animFrame = savedFrame;
                Game.player.computeBounds();
                break;
              }
              Game.player.setState(93);
              Game.player.setCarrier(this.carryRight);
              int cx;
              if ((cx = (this.carryRight.bounds[0] + this.carryRight.bounds[2]) / 2) >= Game.player.posX) {
                Game.player.facingLeft = false;
                Game.player.posX = cx - 8;
              } else if (cx < Game.player.posX) {
                Game.player.facingLeft = true;
                Game.player.posX = cx + 8;
              } 
              Game.player.velX = 0;
              Game.player.accX = 0;
              Game.player.velY = 0;
              Game.player.speedScale = 0;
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
        this.partner = Game.findActor(this.linkedId);
    }
    if (this.partner == null) {
        return;
    }
    switch (this.active) {
        case 0:
          this.health = this.partner.health;
          this.attackTimer = this.partner.state;
          this.partner.flags |= 0x80;
          return;
        case 1:
          switch (this.state) {

            case 1:
              snapCameraSide(inHero);

              this.flags &= 0xFFFFFF7F;
              if (checkFrameEnd()) {
                this.setState(2);
              }
              return;
            case 2:
              // The leader is moved here once per count while counter is above zero, or at once
              // when it has raised flag 0x80.
              if ((this.counter > 0 && this.partner.isReady()) || (this.partner.flags & 0x80) != 0) {
                this.partner.flags &= 0xFFFFFF7F;
                this.partner.posX = this.posX;
                this.partner.posY = this.posY;
                this.partner.health = this.health;
                this.partner.setState(this.attackTimer);
                this.partner.snapYToTile();
                this.counter--;
              } 
              if (this.counter <= 0 && this.partner.isReady()) {
                this.setState(3);
              }
              return;
            case 3:
              if (checkFrameEnd()) {
                Game.removeActor(this);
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
    if (this.mode == 0) {
      return;
    }
    // Nothing happens while the game is frozen, including the damage check and the player state
    // change.
    if (Game.freezeTimer > 0) {
      return;
    }
    if (this.active == 0) {
      this.active = 1;
      this.flags |= 0x10;
    } else if (this.active == 1) {
      // Rises faster while far below the player
      int step = 2;
      // A gap of more than 133 pixels below the player doubles the speed.
      if (this.posY - Game.player.posY > 133) {
        step = 4;
      }
      if (Game.freezeTimer <= 0) {
        this.posY -= step;
      }
    }
    computeBounds();
    if (this.countdown <= 0) {
      if (rectsOverlap(this.bounds, Game.player.bounds)) {
        Game.player.applyHit(42, 4, 0, this);
        // After a hit, a 6-frame cooldown runs before it can hit again.
        this.countdown = 6;
      }
    } else {
      this.countdown--;
    }
    // Once the player's bottom edge is below this sprite's top, the player is put into state 38.
    if (Game.player.bounds[3] > this.posY) {
      Game.player.setState(38);
    }
  }
  
  final boolean isBestCandidate() {
    boolean result = false;
    if (!inHero || blocked || heldObject != null) {
        result = false;
    } else if (!isGroundState(Game.companion.state)) {
        result = false;
    } else {
        Sprite best = null;
        for (int p = 0; p < Game.actorCount; p++) {
          // The last overlapping kind-30 sprite in the actor list wins. This means only one crate
          // counts as the best candidate.
          if (Game.actors[p] != null && Game.actors[p].kind == 30 && (Game.actors[p].state == 0 || Game.actors[p].state == 2) && Game.actors[p].active == 0)
            if (rectsOverlap(Game.actors[p].bounds, Game.companion.bounds))
                best = Game.actors[p];  
        } 
        result = (best == this);
    } 
    return result;
  }
  static final boolean findCarrier() {
        for (int s = 0; s < Game.actorCount; s++) {
          if (Game.actors[s] != null && Game.actors[s].kind == 29 && Game.actors[s].state == 5 && Game.actors[s].active == 1) {
            carrier = Game.actors[s];
            return true;
          } 
        } 
        carrier = null;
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
          // Move up to the carrier's head over the remaining ticks
          if (this.countdown > 0) {
            int targetX = Game.companion.posX;
            int targetY = Game.companion.posY - 50;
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
          this.posX = Game.companion.posX;
          this.posY = Game.companion.posY - 50;
          return;
        }
        if (this.active == 3) {
          // minX and maxX hold the target x and y here, not a range; chooseTarget fills them in.
          if (this.posX == this.minX && this.posY == this.maxX) {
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
                if (Game.getTile(x, y) < 12) {
                  Game.setTile(x, y, 20);
                }
              }
            }
            this.setState(0);
            this.flags &= ~0x10;
            return;
          }
          if (this.countdown > 0) {
            this.posX += (this.minX - this.posX) / this.countdown;
            this.posY += (this.maxX - this.posY) / this.countdown;
            this.countdown--;
            return;
          }
          this.posX = this.minX;
          this.posY = this.maxX;
          return;
        }
        if (this.active == 4) {
          if (this.countdown > 0) {
            int targetX = Game.companion.posX;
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
          for (int i = 0; i < Game.actorCount; i++) {
            if (Game.actors[i] != null && Game.actors[i].kind == 30 && Game.actors[i].state == 0 && Game.actors[i].active == 0) {
              Game.actors[i].computeBounds();
              if (rectsOverlap(this.bounds, Game.actors[i].bounds)) {
                this.active = 5;
                Game.actors[i].active = 5;
                int x1 = Game.actors[i].bounds[0] / 16;
                int x2 = Game.actors[i].bounds[2] / 16;
                int y = Game.actors[i].bounds[3] / 16;
                for (int x = x1; x <= x2; x++) {
                  if (Game.getTile(x, y) < 12) {
                    Game.setTile(x, y, 20);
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
          if (Game.keyPressed(327712)) {
            this.active = 1;
            this.flags |= 0x10;
            this.setState(3);
            if (Game.companion.posX < this.posX) {
              Game.companion.facingLeft = false;
            } else {
              Game.companion.facingLeft = true;
            }
            this.countdown = Game.companion.animation.getDuration(42);
            setHoldState(1);
            Game.companion.setState(42);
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
        this.minX = this.carriedActor.posX;
        this.maxX = this.carriedActor.posY;
    } else {
        this.minX = this.posX;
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
            if (Game.getTile(cx / 16, j / 16) >= 12) {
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
        this.maxX = j - j % 16;
    } 
    // This gives the number of frames to fall at about 4 pixels per frame.
    this.countdown = (this.maxX - this.bounds[3]) / 4;
  }
  final Sprite findNearbyUnit() {
    int[] bb = new int[4];
    bb[0] = this.posX - 64;
    bb[2] = this.posX + 64;
    // The search box reaches 64 pixels to each side and 80 pixels below the position.
    bb[1] = this.posY + 0;
    bb[3] = this.posY + 80;
    for (int i = 0; i < Game.actorCount; i++) {
        if (Game.actors[i] != null && Game.actors[i].kind == 30 && Game.actors[i].state == 1 && Game.actors[i].active != 5 && rectsOverlap(bb, Game.actors[i].bounds))
            return Game.actors[i]; 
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
    Sprite rider = Game.player;
    if (inHero) {
      rider = Game.companion;
    }
    // A boss touching the platform in state 3 or 4 breaks it at once and drops the rider.
    if (Game.boss != null && rectsOverlap(Game.boss.bounds, this.bounds) && (this.state == 3 || this.state == 4)) {
      this.setState(5);
      tickAnimation();
      if (this.dirty) {
        rider.setRidingMode(0);
        rider.ridingOn = null;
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
        if (this.dirty) {
          // Sinks under the rider's weight, carrying the rider along
          if (this.posY == this.restY && this.countdown > 0) {
            this.countdown--;
          } else {
            this.posY++;
            rider.posY++;
          }
        } else if (this.posY >= this.restY) {
          int step = 1;
          // The platform rises one pixel per frame back to restY, and the step becomes 0 when it
          // is there. Arriving resets the wait to minX.
          if (1 > this.posY - this.restY) {
            step = this.posY - this.restY;
          }
          this.posY -= step;
          if (step == 0) {
            this.countdown = this.minX;
          }
        }
        // States 8 to 10 are the rest-height versions of states 0 to 2.
        if (this.posY == this.restY && this.state <= 2) {
          this.setState(this.state + 8);
        } else if (this.posY != this.restY && this.state >= 8) {
          this.setState(this.state - 8);
        }
        tickAnimation();
        return;
      case 3:
        tickAnimation();
        if (this.dirty) {
          this.setState(4);
          return;
        }
        break;
      case 4:
        tickAnimation();
        this.countdown--;
        if (this.countdown <= 0) {
          this.setState(5);
          if (this.dirty) {
            rider.setRidingMode(0);
            rider.ridingOn = null;
            return;
          }
        }
        break;
      case 5:
        if (checkFrameEnd()) {
          Game.removeActor(this);
          return;
        }
        break;
      case 6:
      case 7:
        {
          if (Game.player.partner == this && !rectsOverlap(this.bounds, Game.player.bounds)) {
            Game.player.setCarrier((Sprite) null);
            return;
          }
          if (!Game.keyHeld(16388) && !isHazardKind(Game.player.state) || !rectsOverlap(this.bounds, Game.player.bounds) || Game.player.partner == this) {
            break;
          }
          int savedState = Game.player.state;
          int savedFrame = Game.player.animFrame;
          Game.player.state = 93;
          Game.player.animFrame = 0;
          Game.player.computeBounds();
          if (!rectsOverlap(this.bounds, Game.player.bounds)) {
            Game.player.state = savedState;
            Game.player.animFrame = savedFrame;
            Game.player.computeBounds();
            return;
          }
          Game.player.setState(93);
          Game.player.setCarrier(this);
          int cx;
          if ((cx = (this.bounds[0] + this.bounds[2]) / 2) >= Game.player.posX) {
            Game.player.facingLeft = false;
            // The player hangs 5 pixels from the centre here, and 8 pixels on the chain.
            Game.player.posX = cx - 5;
          } else {
            Game.player.facingLeft = true;
            Game.player.posX = cx + 5;
          }
          Game.player.velX = 0;
          Game.player.accX = 0;
          Game.player.velY = 0;
          Game.player.speedScale = 0;
          break;
        }
      default:
        break;
    }
  }
  
  private void updateCombat() {
    switch (this.state) {

    case 0:
      if (Game.boss != null && Game.boss.mode == 1 && Game.boss.posY > this.posY && Game.boss.posX - 10 < this.bounds[2] && Game.boss.posX + 10 > this.bounds[0])
          alerted2 = true; 
      if (pendingActor != null && containsPoint(pendingActor.posX, pendingActor.posY, this.bounds)) {
          this.flags |= 0x10;
          pendingActor = null;
          this.setState(1);
          alertSet = true;
      } 
      return;
    case 1:
        if (checkFrameEnd()) {
          this.setState(2);
          this.createChild(52, 41, 3, this.timer);
          focusActor.posY += 43;
          focusActor.velY = 1024;
          focusActor.flags |= 0x10;
          Game.addActor(focusActor);
          focusActor = null;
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
        if (this.atEdge)
          if (rectsOverlap(Game.boss.bounds, this.bounds)) {
            done = false;
            this.velY = 0;
            this.setState(4);
          } 
        if (this.atEdge && done) {
          alertSet = false;
          return;
        } 
        return;
    case 4:
      if (checkFrameEnd()) {
        // The damage is a third of the difficulty's table value plus one, so it is never zero.
        Game.boss.health -= damageTable[Game.difficulty] / 3 + 1;
        if (Game.boss.health <= 0) {
          Game.boss.setState(10);
        } else {
          Game.boss.setState(11);
        } 
        Game.player.setState(60);
        Game.removeActor(this);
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
          // Only type 14 entries count towards bonusCount.
          bonusCount++;
          return true;
    } 
    // Any other type is not stored and does not advance commandCount.
    return false;
} public static Graphics canvas;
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
                  if (inHero && rectsOverlap(Game.companion.bounds, box) || !inHero && rectsOverlap(Game.player.bounds, box))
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
                    Game.itemCollected = true;
                    Game.hudDirty = true;
                    Game.playSound(3);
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
              if (!rectsOverlap(Game.player.bounds, bb2))
                continue; 
              // Standing on the same checkpoint again does not save again. Only a new position
              // saves.
              if (Game.checkpointX != x || Game.checkpointY != y) {
                // Record the checkpoint and the current world state
                Game.checkpointX = x;
                Game.checkpointY = y;
                Game.putShort(keyBuffer, 0, (short)1);
                Game.putShort(keyBuffer, 2, x);
                Game.putShort(keyBuffer, 4, y);
                Game.putShort(keyBuffer, 6, (short)(Game.player.facingLeft ? 1 : 0));
                Game.putShort(keyBuffer, 8, (short)Game.stats[0]);
                Game.putShort(keyBuffer, 10, (short)Game.stats[3]);
                // The value at stats[2] is stored in thousands so it fits in a short.
                Game.putShort(keyBuffer, 12, (short)(Game.stats[2] / 1000));
                Game.putByte(keyBuffer, 14, (int)(byte)Game.currentArea);
                Game.putByte(keyBuffer, 15, (int)(byte)Game.currentRoom);
                // This entry's status is set to -1 before the statuses are copied below, so the
                // saved copy also marks the checkpoint as used.
                commandBuffer[base + 1] = -1;
                for (int i = 0; i < Game.actorCount; i++) {
                  if (Game.actors[i] != null && Game.actors[i].saveId != -98)
                    Game.saveActorState(Game.actors[i], Game.actors[i].saveId); 
                } 
                // The statuses of all 60 slots are copied into commandArgs, which addCommand reads
                // back on restore. The cast to byte keeps the -1, 0 and 1 values.
                for (int i = 0; i < 60; i++)
                  commandArgs[i] = (byte)commandBuffer[8 * i + 1]; 
                for (int i = 0; i < Game.objectCount; i++) {
                  if (Game.objectFlags[i] == -99)
                    Game.objectData[i * 14] = -99; 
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
                Game.spriteSheets[12].draw(canvas, 0, true, x - Game.cameraX, y - Game.cameraY, 0, 0, 0); 
        }
    } 
    Game.cameraX += 0;
    Game.cameraY += 34;
}

}
