public final class Sprite {
  public int id;
  public int layer;
  public int depth;
  public int previousState = -1;
  public int state = -1;
  public int frame;
  public int frameTick;
  public int spriteIndex;
  public int[] bounds;
  public int[] activeBox;
  public int[] clipBox;
  public boolean visible;
  public boolean animationDone;
  public Animation animation;
  public Sprite link;
  public int velocityX;
  public int velocityY;
  public int accelX;
  public int accelY;
  public int posX;
  public int posY;
  public int zOrder;
  public boolean facingLeft;
  public int type;
  public int mode;
  public int health;
  public int timer;
  public int timerReset;
  public int repeatMode;
  public int param;
  public int targetId;
  public int period;
  private int phase;
  public static boolean frozen;
  public Sprite platform;
  private int headTile;
  private int footTileLeft;
  private int footTile;
  private int footTileRight;
  private int leftWallTile;
  private int rightWallTile;
  private int leftStepHeight;
  private int rightStepHeight;
  public boolean onGround;
  private static int fallStartY;
  public static boolean clampEnabled;
  public static int minX;
  public static int maxX;
  public static int minTop;
  public static int maxY;
  public static int clampOffset;
  public static boolean freeMove;
  static boolean altControls;
  static boolean hardMode;
  static int lastState;
  public static boolean targetsActiveSprite;
  static boolean inputLocked;
  static int aimAngle;
  static int aimX;
  static int aimY;
  static int aimEndX;
  static int aimEndY;
  static Sprite heldObject;
  private int climbLeftSpeed = 1365;
  private int climbRightSpeed = 1365;
  private int climbUpSpeed = 1365;
  private int climbDownSpeed = 1365;
  private int climbLiftSpeed = 0;
  static boolean canClimbDown;
  static int[] hazardBox;
  static Sprite projectile;
  static int projectileStartX;
  static int projectileStartY;
  static int projectileAngle;
  static final int[] aimOffsets;
  static boolean attackHit;
  public static int charge;
  static boolean dialogActive;
  static boolean eventActive;

  private void updatePlayer() {
    if ((Game.pauseEnabled && Game.isKeyPressed(1024))) {
      Game.setState(15);
      return;
    }
    // free movement: each direction key shifts the position directly
    if (freeMove) {
      velocityY = 0;
      velocityX = 0;
      if ((Game.isKeyPressed(4112)) || (Game.isKeyDown(4112))) {
        posX -= 20;
      } else if ((Game.isKeyPressed(8256)) || (Game.isKeyDown(8256))) {
        posX += 20;
      } else if ((Game.isKeyPressed(16388)) || (Game.isKeyDown(16388))) {
        posY -= 20;
      } else if ((Game.isKeyPressed(33024)) || (Game.isKeyDown(33024))) {
        posY += 20;
      }
      return;
    }
    if (state <= 0) {
      state = 0;
    }
    Math.abs(posY - Game.mainSprite.posY);
    if (lastState != state) {
      lastState = state;
    }
    // Physics runs only for states 17 and below. Higher states drive motion themselves.
    setPhysicsEnabled(state <= 17);
    if (clampEnabled) {
      // The clamps are chained with else-if, so at most one bound is corrected per frame. A zero
      // bound means no limit on that side.
      if ((minX > 0) && (posX < minX)) {
        posX = minX;
      } else if ((maxX > 0) && (posX > maxX)) {
        posX = maxX;
      } else if ((minTop > 0) && (bounds[1] < minTop)) {
        // Moves posY so that the top edge lands on minTop while keeping the current height.
        posY = (minTop + (posY - bounds[1]));
      } else if ((maxY > 0) && (posY > maxY)) {
        posY = maxY;
      }
    }

    if (health <= 0) {
      health = 0;
      setState(5);
    }

    if ((Game.isKeyPressed(16398))
      && (!inputLocked) && (state != 2) && (state != 40) && (state != 41) && (state != 22)
      && (state != 30) && (state != 31)) {
      if (Game.isKeyPressed(2)) {
        facingLeft = true;
      } else if (Game.isKeyPressed(8)) {
        facingLeft = false;
      }
      if (isLadderBlocked()) {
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
      if ((Game.tileAt((bounds[0] - 1) / 16, bounds[1] / 16) < 12)
        && (Game.tileAt((bounds[2] + 1) / 16, bounds[1] / 16) < 12)) {
        velocityX = 0;
        setState(28);
        lockInput(0);
      }
      return;
    } else {
      switch (state) {
        case 2: 
          velocityX = 0;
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
            Game.setState(12);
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
          if (checkFrameEnd()) {
            setState(10);
            unlockInput();
          }
          break;
        case 12: 
          if (velocityX != 0) {
            int stepHeight = (facingLeft ? leftStepHeight : rightStepHeight);
            int wallTile = (facingLeft ? leftWallTile : rightWallTile);
            // a wall ahead with a low step: climb it (states 23..25)
            if (wallTile >= 19) {
              if ((stepHeight == 1) && (platform == null)) {
                velocityX = 0;
                velocityY = 0;
                setState(23);
                break;
              }
              if ((stepHeight == 2) && (platform == null)) {
                velocityX = 0;
                velocityY = 0;
                setState(24);
                break;
              }
              if ((stepHeight == 3) && (platform == null)) {
                velocityX = 0;
                velocityY = 0;
                setState(25);
                break;
              }
            }
          }
          handleIdleInput();
          break;
        case 14: 
          velocityY = 0;
          velocityX = 0;
          if (checkFrameEnd()) {
            setState(15);
            velocityX = (facingLeft ? -1536 : 1536);
            velocityY = -2560;
          }
          break;
        case 15: 
          accelY = 1024;
          if ((frame == 1) && (frameTick == 0) && (state != 13)) {
            velocityX = (facingLeft ? -1536 : 1536);
            velocityY = -2560;
          }
          if ((isBlockedAhead()) && (state == 13)) {
            velocityX = (velocityX > 0 ? 682 : -682);
          }
          if ((headTile >= 20) && (velocityY < 0)) {
            startRecoil(0);
          }
          if (velocityY > 0) {
            if ((((footTile >= 12) && (footTileLeft >= 12) && (footTileLeft != 23))
              || (footTile >= 12) || (footTileRight >= 12))) {
              updateSpecialState(false);
            }
          }

          if (checkFrameEnd()) {
            applyPose(17, 36);
            setPhysicsEnabled(true);
          }
          break;
        case 16: 
        case 17: 
          if ((footTile >= 12) || (footTileRight >= 12)) {
            // A landing more than 96 pixels below fallStartY is fatal. Shorter falls land
            // normally.
            if (posY - fallStartY > 96) {
              setState(5);
            } else {
              updateSpecialState(false);
            }
            break;
          }

          accelY = 1024;
          if (tryGrabLedge(0)) {
            accelY = 0;
            velocityY = 0;
            velocityX = 0;
          }
          if ((state != 16) && (checkFrameEnd())) {
            setState(16);
          }
          break;
        case 19: 
          if (previousState != 21) {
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
          velocityX = 0;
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
            if (platform == null) {
              // States 23, 24 and 25 raise the sprite by 16, 32 and 48 pixels, that is one, two or
              // three tiles, matching stepHeight 1 to 3 as chosen in state 12. Standing on a
              // platform instead snaps the sprite onto the platform top.
              posY -= (state - 23 + 1) * 16;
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
          if (Game.mainSprite.state == 73) {
            Game.mainSprite.posX = (Game.activeSprite.posX + 0);
            Game.mainSprite.posY = (Game.activeSprite.posY - 10);
            if (Game.mainSprite.health <= 0) {
              Game.setState(12);
              break;
            }
          } else if (Game.mainSprite.state == 38) {
            Game.setState(12);
            break;
          }
          velocityX = 0;
          velocityY = 0;
          int horizontal = 0;
          int vertical = 0;
          if (Game.isKeyPressed(1)) {
            setState(10);
            unlockInput();
          }

          if (Game.isKeyDown(4112)) {
            horizontal++;
          }
          if (Game.isKeyDown(8256)) {
            horizontal--;
          }
          if (Game.isKeyDown(16388)) {
            vertical++;
          }
          if (Game.isKeyDown(33024)) {
            vertical--;
          }
          if (Game.isKeyDown(128)) {
            horizontal++;
            vertical--;
          }
          if (Game.isKeyDown(512)) {
            horizontal--;
            vertical--;
          }
          if (Game.isKeyDown(2)) {
            horizontal++;
            vertical++;
          }
          if (Game.isKeyDown(8)) {
            horizontal--;
            vertical++;
          }

          if (horizontal > 0) {
            facingLeft = true;
            velocityX = (-climbLeftSpeed);
          } else if (horizontal < 0) {
            facingLeft = false;
            velocityX = climbRightSpeed;
          }
          if (vertical > 0) {
            velocityY = (-climbUpSpeed);
          } else if ((vertical < 0) && (canClimbDown)) {
            velocityY = climbDownSpeed;
            // A down speed of zero means there is nothing to hold on to below, so the climber
            // switches to the falling state 29.
            if (climbDownSpeed == 0) {
              velocityX = 0;
              setState(29);
              break;
            }
          }
          // With no vertical key held, the climber drifts: it rises at climbLiftSpeed when
          // scanEnvironment found ground underfoot, otherwise it sinks at no more than 512.
          if (velocityY == 0) {
            if (climbLiftSpeed != 0) {
              velocityY = (-climbLiftSpeed);
            } else {
              velocityY = (climbDownSpeed > 512 ? 512 : climbDownSpeed);
            }
          }
          break;
        case 29: 
          velocityY = 1365;
          if ((onGround) || (platform != null)) {
            setState(10);
            unlockInput();
            Game.clearKeys();
          }
          break;
        case 30: 
        case 31: 
          velocityX = 0;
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
          } else if ((!Game.isKeyDown(16398))
            && ((!Game.isKeyDown(8256)) || (!Game.activeSprite.facingLeft))
            && ((!Game.isKeyDown(4112)) || (Game.activeSprite.facingLeft))) {
            if (((Game.isKeyDown(33664))
              || ((Game.isKeyDown(8256)) && (!Game.activeSprite.facingLeft))
              || ((Game.isKeyDown(4112)) && (Game.activeSprite.facingLeft)))
              && (aimAngle > -44)) {
              aimAngle -= 2;
              // Maps the angle to one of five aim poses, 32 to 36. For example, angle -44 gives
              // 1/18 = 0 (state 32), 0 gives 45/18 = 2 (state 34), and 44 gives 89/18 = 4 (state
              // 36). The clamps keep the pose within range even if aimAngle drifts outside
              // -45..44.
              int step = (aimAngle + 45) / 18;
              if (step < 0) {
                step = 0;
              }
              if (step > 4) {
                step = 4;
              }
              setState(32 + step);
              // aimOffsets holds one x,y pair per pose, indexed by (state - 32) * 2. The x offset
              // is mirrored when facing left. This line must run after setState, so the index uses
              // the new pose.
              aimX = (posX + aimOffsets[(state - 32 << 1)] * (facingLeft ? -1 : 1));
              aimY = (posY + aimOffsets[(state - 32 << 1) + 1]);
            }
          } else if (aimAngle < 44) {
            aimAngle += 2;
            int step = (aimAngle + 45) / 18;
            if (step < 0) {
              step = 0;
            }
            if (step > 4) {
              step = 4;
            }
            setState(32 + step);
            aimX = (posX + aimOffsets[(state - 32 << 1)] * (facingLeft ? -1 : 1));
            aimY = (posY + aimOffsets[(state - 32 << 1) + 1]);
          }

          computeTrajectory();
          break;
        case 37: 
          if (frame == 2) {
            projectile = new Sprite();
            projectile.type = -1;
            projectile.animation = animation;
            projectile.setState(38);
            projectile.posX = aimX;
            projectile.posY = aimY;
            projectile.velocityX = (facingLeft ? -10 : 10);
            projectileStartX = aimX;
            projectileStartY = aimY;
            projectileAngle = aimAngle;
          }
          if (checkFrameEnd()) {
            setState(10);
            unlockInput();
          }
          break;
        case 40: 
          setPhysicsEnabled(true);
          if ((!onGround) && (platform == null)) {
            startRecoil(0);
            break;
          }
          if (state == 40) {
            velocityX = (facingLeft ? -1536 : 1536);
          }
          if (((isBlockedAhead()) || ((canBounceOff()) && (!Game.isKeyDown(12368))))
            && (velocityX != 0)) {
            velocityX = 0;
            applyPose(state, 4);
            param = 0;
          }

          // Each state-40 cycle that ends with param above zero restarts the animation from frame
          // 0 and uses up one repeat. A blocked step sets param to 0 so the move ends.
          if (checkFrameEnd()) {
            if (param > 0) {
              param -= 1;
              setState(40);
              animationDone = false;
              frame = 0;
              frameTick = 0;
            } else {
              velocityX = 0;
              setState(previousState == 2 ? 2 : 10);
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
          velocityX = 0;
          accelX = 0;
          velocityY = 0;
          accelY = 0;
          if (checkFrameEnd()) {
            setState(43);
          }
          break;
        case 43: 
        case 45: 
          if ((Game.isKeyPressed(327712)) || (Game.isKeyPressed(33024)) || (Game.isKeyPressed(1))) {
            velocityX = 0;
            setState(44);
            heldObject.chooseTarget();
          } else if (Game.isKeyDown(4112)) {
            if (!facingLeft) {
              velocityX = 0;
              facingLeft = true;
              setState(46);
              heldObject.mode = 4;
              heldObject.timer = Game.activeSprite.animation.getLength(46);
            } else if ((onGround) || (platform != null))
            {
              int aheadX = bounds[0] - 5;
              if ((Game.tileAt(aheadX / 16, (bounds[3] + 1) / 16) < 12)
                || (Game.tileAt(aheadX / 16, bounds[3] / 16) >= 12)) {
                // Moves only the sub-tile remainder, bounds[0] % 16 pixels, when the tile ahead
                // has no floor or is solid. This keeps the carrier from stepping off an edge or
                // into a wall.
                velocityX = (-(bounds[0] % 16 << 8));
              } else {
                velocityX = -1365;
              }
              setState(45);
            } else {
              startRecoil(0);
              heldObject.chooseTarget();
              unlockInput();
              heldObject = null;
            }
          }
          else if (Game.isKeyDown(8256)) {
            if (facingLeft) {
              velocityX = 0;
              facingLeft = false;
              setState(46);
              heldObject.mode = 4;
              heldObject.timer = Game.activeSprite.animation.getLength(46);
            } else if ((onGround) || (platform != null))
            {
              int aheadX = bounds[2] + 5;
              if ((Game.tileAt(aheadX / 16, (bounds[3] + 1) / 16) < 12)
                || (Game.tileAt(aheadX / 16, bounds[3] / 16) >= 12)) {
                // Same edge guard for the right side, using the pixels left to the tile's right
                // border.
                velocityX = (16 - bounds[2] % 16 - 1 << 8);
              } else {
                velocityX = 1365;
              }
              setState(45);
            } else {
              startRecoil(0);
              heldObject.chooseTarget();
              unlockInput();
              heldObject = null;
            }
          } else {
            velocityX = 0;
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
          velocityX = 0;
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
    // triggers decideAction only once every 30 frames.
    if ((footTile == 2) || (headTile == 2) || (touchesHazard())) {
      velocityY = 0;
      accelY = 0;
      setState(5);
    } else if (((headTile == 6) || (footTile == 6) || (footTileLeft == 6)) && (Game.frameCounter % 30 == 0))
    {
      decideAction(42, 9, 0, this);
    }
  }

  private boolean handleIdleInput() {
    if ((!dialogActive) && (!eventActive)) {
      if (state == 2) {
        if (Game.isKeyDown(4112))
        {
          if (facingLeft) {
            setState(40);
            if ((isBlockedAhead()) || (canBounceOff())) {
              velocityX = 0;
            } else {
              velocityX = (Game.speedLevel < 4 ? -853 : -1536);
            }
          } else {
            facingLeft = true;
          }
        } else if (Game.isKeyDown(8256))
        {
          if (!facingLeft) {
            setState(40);
            if ((isBlockedAhead()) || (canBounceOff())) {
              velocityX = 0;
            } else {
              velocityX = (Game.speedLevel < 4 ? 853 : 1536);
            }
          } else {
            facingLeft = false;
          }
        }
        if (!Game.isKeyDown(16388)) {
          return (onGround) || (platform != null);
        }
      }
      if ((Game.isKeyPressed(1))
        && (Game.tileAt((bounds[0] + bounds[2]) / 2 / 16, bounds[1] / 16 - 1) <= 12)) {
        accelX = 0;
        velocityX = 0;
        accelY = 0;
        velocityY = 0;
        setState(34);
        lockInput(1);
        aimAngle = 0;
        // setState(34) just before this line makes the index 4, which is the centre pose for
        // aimAngle 0.
        aimX = (posX + aimOffsets[(state - 32 << 1)] * (facingLeft ? -1 : 1));
        aimY = (posY + aimOffsets[(state - 32 << 1) + 1]);
        computeTrajectory();
        return true;
      }
      if (Game.isKeyDown(8256)) {
        if (!facingLeft) {
          return beginRunning();
        }
        facingLeft = false;
      } else if (Game.isKeyDown(4112)) {
        if (facingLeft) {
          return beginRunning();
        }
        facingLeft = true;
      }
      return handleStandInput();
    }
    resetMotion();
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
      if (state == 2) {
        if ((Game.tileAt((bounds[0] + bounds[2]) / 2 / 16, bounds[1] / 16 - 1) <= 12)
          && (Game.isKeyDown(16388))) {
          setState(41);
          Game.clearKeys();
        }
      } else if (Game.isKeyDown(33024)) {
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
    velocityY = 0;
    if (!onGround) {
      updateOnGround();
    }
    if ((onGround) || (platform != null)) {
      if (Game.tileAt(posX / 16, bounds[1] / 16) >= 10) {
        setState(22);
        return false;
      }
      setState(12);
      if ((footTile != 25) && (footTile != 24) && (footTile != 26) && (footTile != 27)) {
        if (facingLeft) {
          // Wall tiles 18 to 23 ahead slow the start of a run from 1706 to 682.
          velocityX = ((leftWallTile < 18) || (leftWallTile > 23) ? -1706 : -682);
        } else {
          velocityX = ((rightWallTile < 18) || (rightWallTile > 23) ? 1706 : 682);
        }
      } else if (facingLeft) {
        if ((footTile == 25) || (footTile == 24)) {
          velocityX = -341;
        } else {
          velocityX = -2048;
        }
      } else if ((footTile == 26) || (footTile == 27)) {
        velocityX = 341;
      } else {
        velocityX = 2048;
      }

      // follow the slope of the tile under the feet
      if ((footTile == 14) || (footTile == 15) || (footTile == 24) || (footTile == 25)) {
        // Slope tiles set a vertical speed proportional to the horizontal one: half, equal, or one
        // third. Only downward components survive the clamp below, so walking uphill relies on
        // collision handling.
        velocityY = (velocityX >> 1);
      } else if ((footTile == 17) || (footTile == 16) || (footTile == 27) || (footTile == 26)) {
        velocityY = (-velocityX >> 1);
      } else if (footTile == 12) {
        velocityY = velocityX;
      } else if (footTile == 13) {
        velocityY = (-velocityX);
      } else if ((footTile == 28) || (footTile == 29) || (footTile == 30)) {
        velocityY = (velocityX / 3);
      } else if ((footTile == 33) || (footTile == 32) || (footTile == 31)) {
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
    climbLeftSpeed = 1365;
    climbRightSpeed = 1365;
    climbUpSpeed = 1365;
    climbDownSpeed = 1365;
    climbLiftSpeed = 0;
    int leftTile = bounds[0] / 16;
    int rightTile = bounds[2] / 16;
    int topTile = bounds[1] / 16;
    int bottomTile = posY / 16;

    boolean leftClear = true;
    boolean rightClear = true;
    for (int row = topTile; row <= bottomTile; row++) {
      if (Game.tileAt(leftTile - 1, row) >= 12) {
        leftClear = false;
      }
      if (Game.tileAt(rightTile + 1, row) >= 12) {
        rightClear = false;
      }
    }

    boolean wallFreeDir = (Game.tileAt(leftTile, topTile - 0) < 12)
      && (Game.tileAt(rightTile, topTile - 0) < 12);

    boolean leftFree = (leftClear) && (Game.tileAt(leftTile - 1, topTile) != 8)
      && (Game.tileAt(leftTile - 1, bottomTile) != 8);

    boolean rightFree = (rightClear) && (Game.tileAt(rightTile + 1, topTile) != 8)
      && (Game.tileAt(rightTile + 1, bottomTile) != 8);

    boolean topFree = (wallFreeDir) && (Game.tileAt(leftTile, topTile - 0) != 8)
      && (Game.tileAt(rightTile, topTile - 0) != 8);
    int centerTile = posX / 16;
    int feetTile = (bounds[3] + 1) / 16;

    boolean wallSupportDir = (Game.tileAt(centerTile, feetTile + 1) < 10)
      && (Game.tileAt(centerTile, feetTile + 2) < 10);
    if (!leftFree) {
      // The distance to the blocked side, in pixels within the tile, is scaled by 2/3 and shifted
      // by 8 into velocity units, so the climber slows to stop at the wall edge. For example,
      // bounds[0] % 16 = 9 gives 6 << 8 = 1536, which is clamped to 1365. A value of 3 gives 512.
      climbLeftSpeed = (bounds[0] % 16 * 2 / 3 << 8);
      if (climbLeftSpeed > 1365) {
        climbLeftSpeed = 1365;
      }
    }
    if (!rightFree) {
      // Mirrors the left case using the pixels remaining to the tile's right edge, 15 - bounds[2]
      // % 16.
      climbRightSpeed = ((15 - bounds[2] % 16) * 2 / 3 << 8);
      if (climbRightSpeed > 1365) {
        climbRightSpeed = 1365;
      }
    }

    if (!topFree) {
      climbUpSpeed = 0;
    }
    if ((Game.mainSprite.state == 73) && (climbUpSpeed > 512)) {
      climbUpSpeed = 512;
    }

    if (!wallSupportDir) {
      // Without support below, downward speed is limited to the pixels left to the bottom of the
      // current tile. For example, posY % 16 = 14 gives 1 << 8 = 256.
      climbDownSpeed = (15 - posY % 16 << 8);
      if (climbDownSpeed > 1365) {
        climbDownSpeed = 1365;
      }
    }

    canClimbDown = true;
    // A solid tile just below either edge blocks climbing down. If the top is free, the climber is
    // lifted by at most the pixels needed to clear that tile, posY % 16 + 1. For example, 3 gives
    // 4 << 8 = 1024.
    if ((Game.tileAt(leftTile, posY / 16 + 1) >= 12) || (Game.tileAt(rightTile, posY / 16 + 1) >= 12)) {
      if (topFree) {
        climbLiftSpeed = 1365;
        if (climbLiftSpeed > posY % 16 + 1 << 8) {
          climbLiftSpeed = (posY % 16 + 1 << 8);
        }
      }
      canClimbDown = false;
    }
  }

  /**
   * Switches the soft-key layout to 15 plus the given offset. While inputLocked is true, the
   * generic key branch at the top of updatePlayer is skipped, so the current state's own case
   * handles input.
   */
  static final void lockInput(int layout) {
    inputLocked = true;
    Game.softKeys.setLayout(15 + layout);
  }

  /**
   * Reverses lockInput and restores layout 14. Every state that ends an input-locked action
   * (aiming, throwing, climbing, carrying) calls this, so a path that skips it leaves the player
   * ignoring the generic key branch.
   */
  static final void unlockInput() {
    inputLocked = false;
    Game.softKeys.setLayout(14);
  }

  final void findHazardBox() {
    hazardBox = null;
    for (int index = 0; index < Game.spriteCount; index++) {
      if ((Game.sprites[index] != null)
        && ((Game.sprites[index].type == 49) || (Game.sprites[index].type == 52))
        && (Game.sprites[index].isNearCamera())) {
        hazardBox = Game.sprites[index].computeBounds();
        break;
      }
    }
  }

  // walks along the aiming line until it leaves the screen or hits a wall or the hazard box
  final void computeTrajectory() {
    findHazardBox();
    int dir = facingLeft ? -1 : 1;
    int x;
    for (x = aimX;; x += dir) {
      // Doubles the rise before halving so the next line can round it half away from zero. For
      // example, a rise of 3 gives a half of 2, and a rise of -3 gives -2. Game.cos(aimAngle) must
      // not be zero. aimAngle stays within -44..44 here, which only holds that off if Game.cos is
      // in degrees.
      int rise = 2 * (x - aimX) * Game.sin(aimAngle) / Game.cos(aimAngle) * dir;
      int half = rise >= 0 ? (rise + 1) / 2 : (rise - 1) / 2;
      int y = aimY - half;
      // hazardBox is refreshed by findHazardBox before the scan, and holds the bounds of the first
      // near-camera sprite of type 49 or 52.
      if ((x < Game.cameraX) || (x > Game.cameraX + 208) || (Game.tileAt(x / 16, y / 16) >= 12) || ((hazardBox != null) && (containsPoint(x, y, hazardBox)))) {
        break;
      }
    }
    aimEndX = (x - dir);
    // Uses plain truncating division, not the doubled-and-rounded form from the loop. The end y
    // can therefore differ by one pixel from the last y the loop tested.
    aimEndY = (aimY - (aimEndX - aimX) * Game.sin(aimAngle) / Game.cos(aimAngle) * dir);
  }

  static final boolean containsPoint(int x, int y, int[] box) {
    if ((x >= box[0]) && (x <= box[2]) && (y >= box[1]) && (y <= box[3])) {
      return true;
    }
    return false;
  }

  static final void updateProjectile() {
    if (projectile != null) {
      projectile.posX += projectile.velocityX;
      // Uses the same rounding as computeTrajectory, so the flying projectile follows the
      // previewed aim line. Its start point and angle were captured when it was created in state
      // 37.
      int rise = 2 * (projectile.posX - projectileStartX) * Game.sin(projectileAngle) / Game.cos(projectileAngle) * (projectile.velocityX < 0 ? -1 : 1);
      int half = rise >= 0 ? (rise + 1) / 2 : (rise - 1) / 2;
      projectile.posY = (projectileStartY - half);
      projectile.updateAnimation();
      if ((!projectile.isNearCamera()) || (Game.tileAt(projectile.posX / 16, projectile.posY / 16) >= 12)) {
        projectile = null;
      }
    }
  }

  private void updateAttackState() {
    if (type != 15) {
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

        if (targetsActiveSprite) {
          target = Game.activeSprite;
        } else {
          target = Game.mainSprite;
        }
        // attackHit allows only one hit per attack cycle. It is static, so it is shared by every
        // attacking sprite and is reset only in state 3.
        if ((rectsOverlap(activeBox, target.bounds)) && (!attackHit)) {
          target.decideAction(42, 4, 0, this);
          attackHit = true;
        }
        if ((repeatMode != 2) && (checkFrameEnd())) {
          setState(3);
        }
        break;
      case 3:
        checkFrameEnd();
        // Fires when the frame counter's remainder matches phase. period must not be zero. State 5
        // then counts timer down from timerReset before restarting.
        if (Game.frameCounter % period == phase) {
          timer = timerReset;
          attackHit = false;
          setState(5);
        }
        break;
      case 5:
        timer -= 1;
        if (timer < 0) {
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
    if (((param == 10) && (bounds[0] == Game.limitLeft)) || ((param == 11) && (bounds[2] == Game.limitRight)) || ((param == 12) && (bounds[1] == Game.limitTop)) || ((param == 13) && (bounds[3] == Game.limitBottom))) {
      switch (param) {
        case 10:
          Game.limitLeft = 0;
          break;
        case 11:
          Game.limitRight = 0;
          break;
        case 12:
          Game.limitTop = 0;
          break;
        case 13:
          Game.limitBottom = 0;
          break;
      }
    }
    if (!rectsOverlap(bounds, Game.viewBox)) {
      return;
    }
    Sprite sprite = Game.mainSprite;
    // Type 1 triggers act only while the main sprite overlaps activeBox. The other types act
    // whenever the trigger is in view.
    if ((param != 1) || (rectsOverlap(sprite.bounds, activeBox))) {
      switch (param) {
        case 0:
        case 2:
          if (rectsOverlap(sprite.bounds, bounds)) {
            Game.setActiveTrigger(this);
          } else if (Game.activeTrigger != null && !rectsOverlap(sprite.bounds, Game.activeTrigger.bounds)) {
            Game.clearActiveTrigger();
          }
          if ((rectsOverlap(sprite.bounds, bounds)) && (Game.activeTrigger != null) && (Game.findSprite(Game.activeTrigger.targetId) != null) && (canEnter(Game.findSprite(Game.activeTrigger.targetId)))) {
            Game.clearActiveTrigger();
            Game.fireTrigger(this);
          }

          break;
        case 1:
          if ((Game.activeTrigger == null) && (rectsOverlap(sprite.bounds, activeBox))) {
            Game.setActiveTrigger(this);
          }
          if ((Game.activeTrigger != null) && (canEnter(Game.findSprite(Game.activeTrigger.targetId)))) {
            Game.clearActiveTrigger();
            Game.fireTrigger(this);
          }
          break;
        case 3:
          if (rectsOverlap(sprite.bounds, bounds)) {
            // The warp keeps the offset between activeBox's far corner and posX, so the
            // destination is shifted relative to warpTarget.
            if (activeBox[2] - posX != 0) {
              Game.warpX = (Game.warpTarget.posX - (activeBox[2] - posX));
            }
            if (activeBox[3] - posY != 0) {
              Game.warpY = (Game.warpTarget.posY - (activeBox[3] - posY));
            }
            Game.fireTrigger(this);
          }
          break;
        case 10:
          if (rectsOverlap(bounds, Game.viewBox)) {
            Game.limitLeft = bounds[0];
          }
          break;
        case 11:
          if (rectsOverlap(bounds, Game.viewBox)) {
            Game.limitRight = bounds[2];
          }
          break;
        case 12:
          if (rectsOverlap(bounds, Game.viewBox)) {
            Game.limitTop = bounds[1];
          }
          break;
        case 13:
          if (rectsOverlap(bounds, Game.viewBox)) {
            Game.limitBottom = bounds[3];
          }
          break;
      }
    }
  }
}
