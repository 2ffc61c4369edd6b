public final class Sprite {

    public int fixedX;

    public int fixedY;

    public int tag;

    public int prevState = -1;

    public int state = -1;

    public int frame;

    public int frameTicks;

    public int frameTimer;

    public int[] bounds;

    public int[] attackBounds;

    public int[] hitBounds;

    public boolean visible;

    public Sprite child;

    public int velX;

    public int velY;

    public int posX;

    public int posY;

    public boolean facingLeft;

    public int kind;

    public int health;

    public int countdown;

    public int hp;

    public int tickCount;

    public int hitCount;

    public int mode;

    private int[] stateFlags;

    public static boolean paused;
    public static int frameCounter;
    private static int[] boxBuffer = new int[4];
    public static Sprite lastSpawned;

    public static Sprite focusActor;

    private int anchorX;

    private int anchorY;

    private int headTile;

    private int footTile;

    private int belowFootTile;

    private int leftWallTile;

    private int rightWallTile;

    private int leftEdgeTile;

    private int rightEdgeTile;

    private int leftWallHeight;

    private int rightWallHeight;

    private boolean pushedDown;
    private boolean blockedLeft;
    private boolean blockedRight;
    private boolean snapToWalls;
    private boolean correctVertical;

    public static int cheatFrame;

    private static int jumpStartY;

    private static boolean bossLevelEntered;

    public static boolean autoPlay;

    static boolean godMode;

    static boolean replayMode;

    public static int bonusCount;

    public static int starPower;

    private int cooldown = 0;

    public static int maxHits;

    /**
     * Probes the columns one pixel outside each side of bounds, from the top row down to 8 pixels
     * above the feet. With flag set, it first corrects posY and then pushes posX out of a single
     * blocking wall.
     */
    public final void resolveWalls(boolean flag) {
        snapToWalls = true;
        // fixY() runs here for its side effect on posY. Its return value is the upward correction
        // used when the foot tile is solid.
        int toLeft = fixY();
        int leftX = bounds[0] - 1;
        int rightX = bounds[2] + 1;
        int upperY = bounds[1];
        int floorY = bounds[3] - 8;
        // State 1 scans 8 more pixels clear of the floor.
        if (state == 1)
            floorY -= 8;
        pushedDown = blockedLeft = blockedRight = false;
        leftWallTile = rightWallTile = 0;
        if (flag) {
            if (correctVertical) {
                if (footTile >= 10) {
                    posY -= toLeft;
                } else if (headTile >= 12 && headTile != 23) {
                    pushedDown = true;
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
        int leftAbove = Game.tileAt(leftX / 16, upperY / 16 - 1);
        int rightAbove = Game.tileAt(rightX / 16, upperY / 16 - 1);
        for (int tileY = upperY / 16; tileY <= floorY / 16; tileY++) {
            int tileOnLeft;
            // Keeps only the highest tile value seen down the column. Wall tiles are 18 to 23 and
            // 8, and a taller wall reaches above the sprite when the tile over its head is also a
            // wall.
            if ((tileOnLeft = Game.tileAt(leftX / 16, tileY)) > leftWallTile) {
                leftWallTile = tileOnLeft;
                if ((leftWallTile >= 18 && leftWallTile <= 23) || leftWallTile == 8) {
                    if ((leftAbove >= 18 && leftAbove <= 23))
                        leftWallHeight = floorY / 16 - (upperY / 16 - 1) + 1;
                    else
                        leftWallHeight = floorY / 16 - tileY + 1;
                    blockedLeft = true;
                }
            }
            int tileOnRight;
            if ((tileOnRight = Game.tileAt(rightX / 16, tileY)) > rightWallTile) {
                rightWallTile = tileOnRight;
                if ((rightWallTile >= 18 && rightWallTile <= 23) || rightWallTile == 8) {
                    if ((rightAbove >= 18 && rightAbove <= 23))
                        rightWallHeight = floorY / 16 - (upperY / 16 - 1) + 1;
                    else
                        rightWallHeight = floorY / 16 - tileY + 1;
                    blockedRight = true;
                }
            }
            // Stops at the first row that blocks on either side, so wall height comes from that
            // row.
            if (blockedLeft || blockedRight) {
                break;
            }
        }
        if (flag && snapToWalls) {
            // Walls on both sides, or none, cancel each other and the sprite is not moved.
            if (blockedLeft == blockedRight) {
                blockedRight = blockedLeft = false;
            } else if (velX <= 0) {
                if (blockedLeft) {
                    // Moves right until the left probe leaves its tile. With leftX 33: 16 - 1 - 1
                    // = 14, so posX grows by 14.
                    posX += 16 - (leftX + 16) % 16 - 1;
                    fixY();
                } else {
                    posX -= rightX % 16;
                    fixY();
                }
            } else if (blockedRight) {
                posX -= rightX % 16;
                fixY();
            } else {
                posX += 16 - (leftX + 16) % 16 - 1;
                fixY();
            }
        }
        computeBounds();
        // The centre point uses integer halves, and the shift applies after the add.
        anchorX = bounds[0] + bounds[2] >> 1;
        anchorY = bounds[1] + bounds[3] >> 1;
    }

    private boolean canBounceOff() {
        if (isSpecialTile(footTile))
            return false;
        // Tiles above 18 that are not special allow a bounce, but only when the edge tile ahead is
        // below 12 and no wall blocks on that side.
        if (footTile > 18) {
            if ((facingLeft && leftEdgeTile < 12 && !blockedLeft)
                    || (!facingLeft && rightEdgeTile < 12 && !blockedRight))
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
            return blockedLeft;
        if (velX > 0)
            return blockedRight;
        if (facingLeft)
            return blockedLeft;
        return blockedRight;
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
            if (Game.tileAt(column, row) < 19)
                return false;
        }
        return true;
    }

    private void land(boolean skipSpawn) {
        int oldState = this.state;
        int oldPrevState = this.prevState;
        // Puts posY on the last pixel row of the tile the feet are in. If bounds[3] is 47, (47 +
        // 1) / 16 * 16 - 1 gives 47, and 40 gives 47 too.
        posY = (bounds[3] + 1) / 16 * 16;
        posY--;
        // The feet are over an open tile with a solid one below, so the sprite drops one more tile
        // onto it.
        if (footTile < 12 && belowFootTile >= 12)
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
        if (footTile >= 24 && footTile <= 27) {
            facingLeft = footTile == 27 || footTile == 26;
        } else if (((posY - jumpStartY) / 16 >= 4 && facingLeft == velX < 0 && Math.abs(velX) >= 1536)
                || state == 43) {
            setState(12);
            velX = 0;
            if ((posY - jumpStartY) / 16 >= 4)
                tickCount = 2;
        } else {
            if (state != 15 && state != 25) {
                setState(26);
            } else {
                setState(17);
                bossLevelEntered = true;
            }
            velX = 0;
        }
        int heightDr = (posY - jumpStartY) / 16;
        // This state pair always deals full maxHealth on landing, whatever the height.
        if (oldState == 24 && oldPrevState == 44) {
            handleInteraction(21, Game.maxHealth, 0, this);
            return;
        }
        // Fall damage grows from a sixth to seven tenths of the maximum between 6 and 10 tiles.
        if ((skipSpawn || heightDr < 6)) {
            return;
        } else if (heightDr >= 11) {
            handleInteraction(21, Game.maxHealth, 0, this);
            return;
        } else {
            // Linear ramp from a sixth of maxHealth at 6 tiles to about seven tenths at 10 tiles.
            // With maxHealth 120 and a drop of 8 tiles: (84 - 20) * 2 / 4 = 32, so damage is 20 +
            // 32 = 52.
            int i4 = (Game.maxHealth * 7 / 10 - Game.maxHealth / 6) * (heightDr - 6) / 4;
            handleInteraction(21, Game.maxHealth / 6 + i4, 0, this);
        }
    }

    public final boolean checkHeightDrop() {
        boolean flag = false;
        int heightDr;
        // Uses the same damage ramp as land(), but only reports whether a drop of 6 or more tiles
        // happened.
        if ((heightDr = (posY - jumpStartY) / 16) >= 6) {
            flag = true;
            if (heightDr >= 11) {
                handleInteraction(21, Game.maxHealth, 0, this);
            } else {
                int i4 = (Game.maxHealth * 7 / 10 - Game.maxHealth / 6) * (heightDr - 6) / 4;
                handleInteraction(21, Game.maxHealth / 6 + i4, 0, this);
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
                    if (Game.tileAt(posX / 16, bounds[1] / 16) >= 12
                            || Game.tileAt(posX / 16, (bounds[1] - 8) / 16) >= 12) {
                        settleToFloor();
                        spriteUnderFeet = 99;
                    }
                }

                int i1 = Game.tileAt(bounds[0] / 16, bounds[3] / 16);
                int i2 = Game.tileAt(bounds[2] / 16, bounds[3] / 16);
                int i3 = Game.tileAt(bounds[0] / 16, bounds[1] / 16);
                int i4 = Game.tileAt(bounds[2] / 16, bounds[1] / 16);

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
        // offsets kept. fixedX holds 8 fractional bits.
        posX += 16 - bounds[0] % 16 + i1 * 16;
        fixedX = posX << 8;
    }

    final void alignLeft() {
        int i1 = (bounds[2] - posX) / 16;
        posX -= bounds[2] % 16 + 1 + i1 * 16;
        fixedX = posX << 8;
    }

    final void settleToFloor() {
        int diff = posY - bounds[1];

        // diff keeps the head offset fixed while posY moves up one pixel at a time. This loops
        // until the tile at the head is solid (12 or more), so it relies on one existing in that
        // column.
        while (Game.tileAt(posX / 16, (posY - diff) / 16) < 12)
            posY--;

        fixedY = posY << 8;
    }

    final void snapYToTile() {
        // Rounds to the nearest tile boundary and keeps the last pixel row of the tile above it.
        // posY 25 gives 31, and posY 23 gives 15.
        posY = (posY + 8) / 16 * 16 - 1;
        fixedY = posY << 8;
    }

    private boolean handleEnemyCollision(int dmg) {
        // Hits apply only in frozen states, and only while health or hp remains.
        if (!isFrozenState() || (health <= 0 && hp <= 0))
            return false;
        // No attack box on the player
        if (Game.player.attackBounds[0] == Game.player.attackBounds[2]) {
            return false;
        }
        if (!rectsOverlap(bounds, Game.player.attackBounds))
            return false;
        // The old health is kept so that hits later undone with "health += dmg" count as no damage
        // in the check at the end.
        int hasHealth = health;
        if (health > 0)
            health -= dmg;
        // While hp remains, kinds 18 and 38 only react; the defeat logic is skipped.
        if (hp > 0) {
            if (kind == 18)
                setState(7);
            else if (kind == 38)
                setState(5);
            return true;
        }
        if (kind == 18) {
            if (Game.player.state == 78) {
                setState(13);
                frame = 0;
                frameTicks = 0;
            } else if (state == 26) {
                if (health <= 0 && Game.player.state != 102 && Math.abs(posY - Game.player.posY) <= 5) {
                    health += dmg;
                    setState(16);
                    computeBounds();
                    Game.player.setState(71);
                    Game.player.computeBounds();
                    // Move the player to the far side of this sprite
                    if (Game.player.facingLeft)
                        Game.player.posX = bounds[2] + (Game.player.posX - Game.player.bounds[0]);
                    else
                        Game.player.posX = bounds[0] - (Game.player.bounds[2] - Game.player.posX);
                    starPower = 20;
                } else
                    setState(7);
            } else if (state == 7) {
                if (cooldown > 0 || mode != 1) {
                    if (health <= 0 && Game.player.state != 102 && Math.abs(posY - Game.player.posY) <= 5) {
                        health += dmg;
                        setState(16);
                        computeBounds();
                        Game.player.setState(71);
                        Game.player.computeBounds();
                        // Move the player to the far side of this sprite
                        if (Game.player.facingLeft)
                            Game.player.posX = bounds[2] + (Game.player.posX - Game.player.bounds[0]);
                        else
                            Game.player.posX = bounds[0] - (Game.player.bounds[2] - Game.player.posX);
                        starPower = 20;
                    } else {
                        frame = 0;
                        frameTicks = 0;
                        frameTimer = 0;
                    }
                } else {
                    if (Game.random(0, 4) == 0) {
                        health += dmg;
                        setState(25);
                        hitCount++;
                        Game.player.setState(57);
                        Game.playSound(4);
                    } else
                        setState(7);
                }
            } else if (state == 24 && frame < 6)
                health += dmg;
            else if (mode == 1 && Game.player.facingLeft == facingLeft && (state != 24 || frame < 6)
                    && Game.random(0, 4) == 0) {
                health += dmg;
                setState(25);
                hitCount++;
                Game.player.setState(57);
                Game.playSound(4);
            } else if (health <= 0 && Game.player.state != 102) {
                health += dmg;
                setState(16);
                computeBounds();
                Game.player.setState(71);
                Game.player.computeBounds();
                // Move the player to the far side of this sprite
                if (Game.player.facingLeft)
                    Game.player.posX = bounds[2] + (Game.player.posX - Game.player.bounds[0]);
                else
                    Game.player.posX = bounds[0] - (Game.player.bounds[2] - Game.player.posX);
                starPower = 20;
            } else {
                if (state == 24)
                    cooldown = 36;
                setState(7);
            }
        } else if (kind == 38) {
            if (state == 9) {
                health += dmg;
                Game.player.setState(71);
                setState(14);
                starPower = 20;
            } else if (state == 10) {
                setState(5);
                stateFlags[4] = 1;
            } else if (state == 18 || state == 0 || state == 2 || state == 19) {
                tickCount = 100;
                setState(5);
                countdown = 0;
                stateFlags[4] = 1;
            } else
                health += dmg;
        } else if (kind == 26) {
            if (Game.random(0, 4) <= 0 && state != 6 && hitCount == 0) {
                health += dmg;
                setState(15);
                hitCount = 1;
            } else if (health > 0) {
                setState(8);
            } else if (Game.frameCount % 2 != 0
                    && Game.tileAt(posX / 16 + (facingLeft ? 4 : -4), posY / 16 + 1) >= 12) {
                setState(9);
                posX = Game.player.posX;
                posY = Game.player.posY;
            } else
                setState(9);
        }
        // When real damage lands, the child link is dropped. A defeat subtracts dmg once more, so
        // health stays below zero before the defeat is reported.
        if (hasHealth > health) {
            child = null;
            if (kind == 18 && hitCount > maxHits)
                hitCount = 0;
            if (health <= 0) {
                health -= dmg;
                Game.onEnemyDefeated(0);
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
                int tile = Game.tileAt(c0, r0);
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
                int tile = Game.tileAt(c0, r0);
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
        boxBuffer[0] = cx + lx;
        boxBuffer[1] = cy + top;
        boxBuffer[2] = cx + rx;
        boxBuffer[3] = cy + bottom;
        return pointInRect(ex, ey, boxBuffer);
    }

    public static final void resetStatics() {
        paused = false;
        // frameCounter restarts at 1, not 0.
        frameCounter = 1;
        lastSpawned = null;
        focusActor = null;
        cheatFrame = 0;
        Game.player = null;
        starPower = 0;
    }
}
