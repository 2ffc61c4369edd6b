/*
 * Actor keeps one game object's position, velocity, box and per-kind counters, and its tick
 * routines decide how that object reacts to GameWorld.player or, when the static isPlayer is set,
 * to GameWorld.companion. Most routines refresh bounds with computeRects and then test overlap
 * with intersects against the partner's box, read as left, top, right, bottom. Platform and mover
 * routines set velX or velY first and then call resolveCollision, which carries or pushes the
 * partner with that velocity. Linked actors are looked up by id through GameWorld.findObjectById,
 * using the single linkId or up to eight ids in boundsCache. Sprites made during a tick are passed
 * back through the static grabbedItem slot.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
    public int startX;
    public int startY;
    public int flags;
    /**
     * Both start at -1 rather than 0, because 0 is a real state in several switches below.
     */
    public int prevState = -1;
    public int state = -1;
    public int frameIndex;
    public int frameTick;
    public int animTimer;
    /**
     * Box as left, top, right, bottom, for example (bounds[0] + bounds[2]) / 2 is its horizontal
     * middle. prevBounds is tested as a second region by tickChase and patrolStep.
     */
    public int[] bounds;
    public int[] prevBounds;
    public int[] boxCopy;
    public Animation anim;
    /**
     * Set by spawnChild; the routines below place it relative to its owner right after spawning
     * it.
     */
    public Actor child;
    public Actor linked;
    public int velX;
    public int velY;
    public int pushX;
    public int pushY;
    public int posX;
    public int posY;
    public int fallFrames;
    public boolean facingLeft;
    public int attackType;
    public int kind;
    public int layer;
    public int phase;
    public int cooldown;
    public int timer;
    /**
     * action and idleTicks are reused per routine: they are the low and high travel limits in
     * patrolStep and updateSimpleMover, hold lengths in advanceMovement, and idleTicks is a
     * hit-spacing counter in tickChase.
     */
    public int action;
    public int idleTicks;
    /**
     * homeY is also reused: it is a signed speed in patrolStep and updateSimpleMover, a bottom
     * limit in tickChase, and a launch selector in actOnPlayerContact case 28.
     */
    public int homeY;
    public int counter;
    public int subState;
    public int cycle;
    /**
     * -1 means no link in most routines; tickChase also treats 0 as no link.
     */
    private int linkId;
    private int extraData;
    /**
     * Up to eight linked actor ids, with -1 marking an empty slot; read by updateLinkedChildren.
     */
    private int[] boundsCache;
    public static boolean debugEnabled;
    public static boolean paused;
    public static int frameCounter;
    private static int[] scratch = new int[4];
    public Actor rider;
    /**
     * Hand-off slot: createSprite leaves the new sprite here, the caller sets its fields, adds it
     * to the world and then sets the slot back to null.
     */
    public static Actor grabbedItem;
    public boolean canAct;
    /**
     * True while the partner overlaps a grab target without holding the grab key.
     */
    public static boolean hoverHint;
    private static boolean awaitingPick;
    private static boolean attacking;
    public static int aimX;
    public static int aimY;
    public static boolean clampEnabled;
    public static int forcedTop;
    static byte mode;
    /**
     * When set, routines act against GameWorld.companion instead of GameWorld.player, and the
     * partner receives a different set of state numbers.
     */
    public static boolean isPlayer;
    static boolean ended;
    int keepDistance;
    int leashDistance;
    int attackRange;
    static final int[] costTable;
    public static int contactHitDelay;
    /**
     * True while the partner rides this actor; resolveCollision sets it on landing or a side grab
     * and clears it once the boxes stop overlapping.
     */
    boolean attached = false;
    public static int attackCount;

	/**
	 * Handles touch triggers by state. Cases 5, 28 and 30 always test the player, and the rest
	 * test the partner. Most cases remove this actor after it fires, so each one acts only once.
	 */
	private void actOnPlayerContact() {
		Actor partner = GameWorld.player;
		if (isPlayer)
			partner = GameWorld.companion;

		switch (state) {
			default:
				break;

			case 5: {
				if (intersects(bounds, GameWorld.player.bounds)) {
					// pushing against it while moving toward it
					if ((GameWorld.isKeyHeldNow(16388))
							|| (GameWorld.isKeyPressed(16388))
							|| (GameWorld.player.facingLeft && GameWorld
									.isKeyHeldNow(2))
							|| (!GameWorld.player.facingLeft && GameWorld
									.isKeyHeldNow(8))) {

						GameWorld.player.setState(20);
					}
				}
				break;
			}
			case 12: {
				if (intersects(bounds, partner.bounds)) {
					// Starts a screen shake of strength counter, not sustained, before the actor
					// is removed.
					GameWorld.startShake(counter, false);
					GameWorld.removeObject(this);
				}
				break;
			}
			case 20: {
				if (GameWorld.gameplayActive) {
					// Stays inert until levelIndex reaches the saved byte at index 9 +
					// stageIndex.
					if (GameWorld.levelIndex < GameWorld.readByteAt(GameWorld.saveData, 9 + GameWorld.stageIndex))
						break;

					// Only this case refreshes its own box here; the others use bounds from an
					// earlier computeRects.
					computeRects();
					if (intersects(partner.bounds, bounds)
							&& GameWorld.announceTicks == 0) {
						// When action is 16388 the partner must also be in state 3 or 88; any
						// other action fires on contact alone.
						if ((action != 16388)
								|| (partner.state == 3)
								|| (partner.state == 88)) {
							// The actor is removed even when setDialogLines refuses, so the screen
							// change and dialogKeyMask happen at most once per actor.
							if (GameWorld
									.setDialogLines(0, 4 + GameWorld.levelIndex,
											counter, -1)) {
								GameWorld.setScreen(21);
								GameWorld.dialogKeyMask = this.action;
							}
							GameWorld.removeObject(this);
						}
					}
				}
				break;
			}
			case 21: {
				if ((intersects(partner.bounds, bounds) &&
						(GameWorld.announceTicks == 0))) {
					if (GameWorld.setDialogLines(2, 4 + GameWorld.levelIndex,
							counter, extraData)) {
						GameWorld.setScreen(21);
					}
					// Flag 0x20 is set before removal whether or not the screen opened.
					flags |= 0x20;
					GameWorld.removeObject(this);
				}
				break;
			}
			case 25: {
				if ((intersects(partner.bounds, bounds))) {
					Actor target;
					// Removes the linked kind-36 actor unless its counter is 1. A counter of 10 to
					// 13 picks which bound edge is compared with minViewX, maxViewX, minViewY or
					// maxViewY, and a matching view limit is reset to 0.
					if (linkId != -1) {
						if ((target = GameWorld.findObjectById(linkId)) != null) {
							if (target.kind == 36 && target.counter != 1) {
								if (target.counter == 10
										&& target.bounds[0] == GameWorld.minViewX) {
									GameWorld.minViewX = 0;
								}
								if (target.counter == 11
										&& target.bounds[2] == GameWorld.maxViewX) {
									GameWorld.maxViewX = 0;
								}
								if (target.counter == 12
										&& target.bounds[1] == GameWorld.minViewY) {
									GameWorld.minViewY = 0;
								}
								if (target.counter == 13
										&& target.bounds[3] == GameWorld.maxViewY) {
									GameWorld.maxViewY = 0;
								}
								if (GameWorld.activeTrigger != null)
									GameWorld.activeTrigger = null;
								GameWorld.removeObject(target);
							}
						}
					}
					GameWorld.removeObject(this);
				}
				break;
			}
			case 28:
				if (intersects(GameWorld.player.bounds, bounds)) {
					// Skipped while the player is already in state 46, 47 or 65 to 69, so the
					// launch is not restarted during an ongoing one.
					if (!((GameWorld.player.state == 46)
							|| (GameWorld.player.state == 65)
							|| (GameWorld.player.state == 66)
							|| (GameWorld.player.state == 67)
							|| (GameWorld.player.state == 68)
							|| (GameWorld.player.state == 69) || (GameWorld.player.state == 47))) {
						attacking = false;
						if (linked == null && linkId != -1) {
							linked = GameWorld.findObjectById(linkId);
						}
						// The player is first placed on this actor, then moved to the linked
						// actor's x and 3 units past its posY, facing opposite to it.
						GameWorld.player.posX = posX;
						GameWorld.player.posY = posY;
						if (linked != null) {
							GameWorld.player.pushY = 0;
							GameWorld.player.posX = linked.posX;
							GameWorld.player.posY = linked.posY + 3;
							GameWorld.player.facingLeft = !linked.facingLeft;
						}
						// Both launches use velY 664 and velX 1280 when the linked actor faces
						// left, -1280 otherwise. homeY 0 gives state 46; any other value gives
						// state 65, resets attackCount and adds a child 41 units above the player.
						if (linked.homeY == 0) {
							GameWorld.player.velX = linked.facingLeft ? 1280
									: -1280;
							GameWorld.player.velY = 664;
							GameWorld.player.setState(46);
						} else {
							GameWorld.player.velX = linked.facingLeft ? 1280
									: -1280;
							GameWorld.player.velY = 664;
							GameWorld.player.setState(65);
							attackCount = 0;
							GameWorld.player.spawnChild(3, 3, 39, 302);
							GameWorld.player.child.posY = GameWorld.player.posY - 41;
							GameWorld.player.child.posX = GameWorld.player.posX
									+ (GameWorld.player.facingLeft ? 0 : 0);
							GameWorld.player.child.facingLeft = false;
						}
					}
				}
				break;
			case 30:
				if (intersects(GameWorld.player.bounds, bounds)) {
					// Only during states 46 and 65 to 69: keeps one kind-3 child in state 29 above
					// the player, releases it once attacking is set, and stores the linked actor's
					// position in aimX and aimY, or 0 and 0 when unlinked.
					if ((GameWorld.player.state == 46)
							|| (GameWorld.player.state == 65)
							|| (GameWorld.player.state == 66)
							|| (GameWorld.player.state == 67)
							|| (GameWorld.player.state == 68)
							|| (GameWorld.player.state == 69)) {
						if (!attacking
								&& !((GameWorld.player.child != null)
										&& (GameWorld.player.child.kind == 3) && (GameWorld.player.child.state == 29))) {
							GameWorld.player.spawnChild(3, 3, 29, 302);
						}
						if (GameWorld.player.child != null) {
							GameWorld.player.child.posY = GameWorld.player.posY - 41;
							GameWorld.player.child.posX = GameWorld.player.posX
									+ (0);
							GameWorld.player.child.facingLeft = false;
						}
						if (GameWorld.player.child != null && attacking) {
							GameWorld.player.releaseChild();
						}
						if (linked == null && linkId != -1) {
							linked = GameWorld.findObjectById(linkId);
						}
						awaitingPick = true;
						if (linked == null) {
							aimX = 0;
							aimY = 0;
						} else {
							aimX = linked.posX;
							aimY = linked.posY;
						}
					} else {
						// Outside those states any child is dropped, except while the player is in
						// state 104.
						if (GameWorld.player.child != null
								&& GameWorld.player.state != 104) {
							GameWorld.player.releaseChild();
						}
					}
				}
				break;
			case 32:
				if (intersects(bounds, partner.bounds)) {
					if (linkId != -1) {
						Actor target = GameWorld.findObjectById(linkId);
						if (target != null) {
							// Only an idle kind-19 actor in state 0 is woken, with flag 0x10 set;
							// once it has left state 0, later touches leave it alone.
							if ((target.kind == 19) && (target.state == 0)) {
								target.flags |= 0x10;
								target.setState(1);
							}
						}
					}
					GameWorld.removeObject(this);

				}
				break;

		}
	}

	/**
	 * idleTicks grows every tick and is reset on each hit, so damage repeats only after more than
	 * contactHitDelay ticks of contact.
	 */
	private void tickChase() {
		idleTicks++;
		switch (state) {
			case 4: {

				if (isAnimDone()) {
					subState = 0;
					setState(5);
				}

				// Example: with contactHitDelay = 10 an overlapping player is hit at most once every
				// 11 ticks.
				if ((idleTicks > contactHitDelay)
						&& intersects(GameWorld.player.bounds, bounds)) {
					idleTicks = 0;

					GameWorld.player.interact(42, 4, 0, this);
				}
				break;
			}
			case 5: {

				// subState counts up toward counter, and exactly one follow-up sprite is spawned
				// when it equals counter. With counter 3 the spawn comes on the third tick. If
				// bounds[3] has reached homeY, subState jumps to counter + 1, which skips the spawn
				// and stops the count.
				if (subState < counter) {
					subState++;
					if (bounds[3] >= homeY)
						subState = counter + 1;
					if (subState == counter) {
						// spawn a follow-up object at the bottom edge
						createSprite(12, 11, 4, 100);
						grabbedItem.posY = bounds[3];
						grabbedItem.flags |= 0x10;
						grabbedItem.counter = counter;
						grabbedItem.action = action;
						grabbedItem.homeY = homeY;
						GameWorld.addObject(grabbedItem);
						grabbedItem = null;
					}
				}

				if ((idleTicks > contactHitDelay) &&
						intersects(GameWorld.player.bounds, bounds)) {
					idleTicks = 0;
					GameWorld.player.interact(42, 4, 0, this);
				}
				break;

			}
			case 6:
			case 7: {

				if ((linked == null) && (linkId > 0)) {
					linked = GameWorld.findObjectById(linkId);
				}

				// timer stays 0 until a catch and then counts up. After a release it restarts at
				// -15 and counts up until it reaches 0, where it stops, so another catch waits 15
				// ticks.
				if (timer != 0) {
					timer++;
				}

				// A catch needs player.posY below bounds[3], a state accepted by isSolidKind, and
				// overlap.
				if ((GameWorld.player.posY < bounds[3])
						&& isSolidKind(GameWorld.player.state)
						&& intersects(GameWorld.player.bounds, bounds)) {

					if (timer == 0) {
						GameWorld.player.posX = posX;
						GameWorld.player.posY = posY;
						GameWorld.player.velX = GameWorld.player.velY = 0;

						if (linked != null) {
							GameWorld.player.facingLeft = (linked.posX - posX) < 0;
						}
						timer = 1;
						// The state is picked from randomRange(96, 98), but a player already in 98
						// gets 97 and one in 99 gets 96.
						int nextState = GameWorld.randomRange(96, 98);
						if (GameWorld.player.state == 98)
							nextState = 97;
						else if (GameWorld.player.state == 99)
							nextState = 96;
						GameWorld.player.setState(nextState);

						GameWorld.player.linked = this;
					}
				}
				// held long enough: drop the player
				if (timer > counter) {
					// The player is released only if it is still in state 96 or 97.
					if (((GameWorld.player.state == 96) || (GameWorld.player.state == 97))) {
						timer = -15;
						GameWorld.player.setState(23);
					}
				}

				break;
			}
			default: {
				// Attaching also needs flag 0x100 clear, a player not already linked here, and a
				// tile value below 12 two rows under the player's tile (posX / 12, posY / 12 + 2).
				if (isSolidKind(GameWorld.player.state)
						&& intersects(GameWorld.player.bounds, bounds)
						&& (GameWorld.player.linked != this)
						&& ((flags & 0x100) == 0)
						&& GameWorld.tileAtOrZero(GameWorld.player.posX / 12,
								GameWorld.player.posY / 12 + 2) < 12) {

					GameWorld.player.attachTo(this);
					GameWorld.player.setState(79);
					GameWorld.clearInput();

					// The player is centred on the box. Cycle 1 holds it still vertically; other
					// cycles give it velY 768.
					GameWorld.player.posX = (bounds[0] + bounds[2]) / 2;
					GameWorld.player.pushX = 0;
					GameWorld.player.pushY = 0;
					GameWorld.player.velX = 0;
					if (cycle == 1)
						GameWorld.player.velY = 0;
					else
						GameWorld.player.velY = 768;
				}
				if (GameWorld.player.linked == this) {
					// Touching prevBounds detaches the player and moves it 12 units along y into
					// state 23.
					if (intersects(GameWorld.player.bounds, prevBounds)) {
						GameWorld.player.layer = 101;
						GameWorld.player.attachTo(null);
						GameWorld.player.posY += 12;
						GameWorld.player.setState(23);
					}

					// player left the block
					if (!intersects(GameWorld.player.bounds, bounds)) {
						GameWorld.player.layer = 101;
						GameWorld.player.attachTo(null);
					}

					// In cycle 1, subState == -1 arms one spawn at the bottom edge; subState is set to
					// 0 first so the spawn fires once.
					if ((cycle == 1) && (subState == -1)) {
						subState = 0;
						createSprite(12, 11, 4, 100);
						grabbedItem.flags |= 0x10;
						grabbedItem.counter = counter;
						grabbedItem.action = action;
						grabbedItem.homeY = bounds[3];
						GameWorld.addObject(grabbedItem);
						grabbedItem = null;

					}
				}
				break;
			}

		}
	}

	/**
	 * Per-tick logic chosen by kind and then by state; kinds 44 and 46 do nothing here.
	 */
	private void tickStateMachine() {
		switch (kind) {
			case 19: {
				switch (state) {
					case 1: {
						Actor target;
						// wake the linked trigger if it is still idle
						if (linkId != -1) {
							target = GameWorld.findObjectById(linkId);
							if (target != null) {
								if ((target.kind == 19) && (target.state == 0)) {
									target.flags |= 0x10;
									target.setState(1);
								}
							}
						}
						// Countdown: once counter drops below 0 the actor enters state 2 and
						// goToLevel(-1, 1, false) runs. With counter 3 this happens on the fourth
						// tick.
						if (--counter < 0) {
							setState(2);
							GameWorld.goToLevel(-1, 1, false);
						}
						break;
					}
					case 2: {
						// In cycle 0, interact(42, 93, …) fires on every overlapping tick.
						// Otherwise counter left at or below 0 by the countdown is raised to 1, so
						// interact(4, …) fires only once.
						if (intersects(GameWorld.player.bounds, bounds)) {
							if (cycle == 0)
								GameWorld.player.interact(42, 93, 0, this);
							else if (counter <= 0) {
								counter = 1;
								GameWorld.player.interact(4,
										0, 0, this);
							}
						}
						if (isAnimDone()) {
							flags &= ~0x10;
							setState(3);
						}
						break;
					}
					case 3:
					case 4: {
						if (cycle == 0) {
							// Blocks only a player walking into the actor. Facing right, the
							// actor's left edge must be at or past the player's; facing left, its
							// right edge must be at or before the player's. State 38 is exempt.
							setSide(isPlayer);
							if (intersects(GameWorld.player.bounds, bounds)
									&& (GameWorld.player.state != 38)
									&& ((bounds[0] < GameWorld.player.bounds[0] ? false
											: true) || GameWorld.player.facingLeft)
									&& ((bounds[2] > GameWorld.player.bounds[2] ? false
											: true) || !GameWorld.player.facingLeft)) {

								GameWorld.player.setState(0);

								GameWorld.player.velX = 0;
								GameWorld.clearInput();
							}
						}
						break;
					}
					case 5: {
						setState(6);
						// Counts down 25 plus randomRange(0, 8) ticks before state 7, with a child
						// placed 50 units above.
						counter = 25 + GameWorld.randomRange(0, 8);
						spawnChild(3, 3, 44, 302);
						child.posX = posX;
						child.posY = posY - 50;
						break;
					}
					case 6: {
						if (--counter < 0) {
							// The child reference is dropped without a release call when the
							// countdown ends.
							child = null;
							setState(7);
							GameWorld.goToLevel(-1, 1, false);
						}
						break;
					}
					case 7: {
						Actor target;
						// target.timer is a one-shot guard: interact fires only while it is 0 or
						// below, and then it is set to 1.
						if (((target = GameWorld.findObjectById(linkId)) != null)
								&& (target.timer <= 0)
								&& intersects(GameWorld.player.bounds, bounds)) {
							target.timer = 1;
							GameWorld.player.interact(4, 0, 0,
									this);
						}
						if (state == 7) {

							if (isAnimDone()) {
								setState(8);
								// With counter 5, state 8 removes the actor on its sixth tick.
								counter = 5;
							}
						} else {
							if (--counter < 0) {
								GameWorld.removeObject(this);
							}
						}
						break;
					}
					case 8: {
						if (--counter < 0) {
							GameWorld.removeObject(this);
						}
						break;
					}

				}
				break;
			}
			case 44:
				break;

			case 46:
				break;

			case 48: {
				switch (state) {
					// States 1 and 2 are transitions that settle into 3 and 0 once their animation
					// ends; state 3 only updates the side.
					case 1:
					case 2:
					case 3:
						setSide(isPlayer);
						if (isAnimDone()) {
							if (state == 2) {
								setState(0);

							} else if (state == 1) {

								setState(3);
							}
						}
						break;
				}
				break;
			}
		}
	}

	/**
	 * Makes this actor a moving platform for the partner. When not attached, contact is sorted
	 * into standing on top, grabbing the side or touching from below, using boxes built from the
	 * partner's bounds. When attached, the partner is carried with this actor's velocity until the
	 * boxes stop overlapping.
	 */
	final void resolveCollision() {
		Actor partner = GameWorld.player;

		if (isPlayer)
			partner = GameWorld.companion;

		// While the partner hangs (states 27 or 29, or 19 for the companion), only the carry runs,
		// and only if the partner faces this actor's posX.
		if (((!isPlayer) && ((partner.state == 27) || (partner.state == 29)))
				|| ((isPlayer) && (partner.state == 19))) {
			if (attached) {
				if ((!partner.facingLeft && partner.posX < posX)
						|| (partner.facingLeft && partner.posX > posX)) {
					partner.velX += velX;
					partner.velY = velY;
					partner.posY = bounds[1] + 1;
				}
			}
			return;
		}

		computeRects();
		partner.computeRects();

		if (!attached) {
			// partner landing on top, grabbing the side or bumping from below

			boolean standing = false;
			boolean side = false;
			boolean under = false;
			int[] standZone;

			(standZone = new int[4])[0] = partner.bounds[0];
			standZone[1] = partner.bounds[3] - 20;
			standZone[2] = partner.bounds[2];
			standZone[3] = partner.bounds[3];
			if (intersects(standZone, bounds) && bounds[1] >= standZone[1]
					&& bounds[1] <= standZone[3]) {
				standing = true;
			}

			if (!standing) {
				int[] sideZone;
				(sideZone = new int[4])[0] = partner.bounds[0] - 6;
				sideZone[1] = partner.bounds[1] - 20;
				sideZone[2] = partner.bounds[2] + 6;
				sideZone[3] = partner.bounds[3] - 20;

				if ((partner.velX != 0 || (!isPlayer && isSolidKind(partner.state)) || (isPlayer && isStunState(partner.state)))
						&& intersects(sideZone, bounds)
						&& bounds[1] >= sideZone[1]
						&& bounds[1] <= sideZone[3]) {
					// Empty branch: side is set only when a right-facing partner has posX left of
					// bounds[0], or a left-facing one has posX right of bounds[2].
					if ((partner.facingLeft || !(partner.posX < bounds[0]))
							&& (!partner.facingLeft || !(partner.posX > bounds[2])))
						;
					else
						side = true;
				}
			}
			if (!standing && !side && intersects(partner.bounds, bounds))
				under = true;
			if (standing) {
				// Returns without attaching when the partner is interactive, checkFallDamage holds
				// and its cooldown has run out.
				if (partner.isInteractive() && partner.checkFallDamage()
						&& partner.cooldown <= 0)
					return;
				attached = true;
				(partner).rider = this;
				// A moving partner lands. The companion gets state 11 only when velY >= 0, while
				// the player gets state 26 for any nonzero velY.
				if (partner.velY != 0) {
					if (isPlayer) {
						if (partner.velY >= 0) {
							partner.setState(11);
						}
					} else
						partner.setState(26);
				}
				partner.posY = bounds[1] + 1;
				partner.velX += velX;
				partner.velY = velY;
			} else {
				if (side) {
					if (partner.isInteractive() && partner.checkFallDamage()
							&& partner.cooldown <= 0)
						return;
					attached = true;
					(partner).rider = this;
					if (isPlayer)
						partner.setState(19);
					else
						partner.setState(27);
					// The partner snaps to the edge it faces: facing left puts it at bounds[2],
					// facing right at bounds[0], with vertical motion zeroed.
					if (partner.facingLeft)
						partner.posX = bounds[2];
					else
						partner.posX = bounds[0];
					partner.posY = bounds[1];
					partner.pushX = 0;
					partner.pushY = 0;
					partner.velX = velX;
					partner.velY = 0;
				} else if (under) {
					// From below with velY <= 0, the partner's top is set one unit past bounds[3]
					// using its posY-to-top offset. With velY > 0, only a horizontal push happens,
					// and only when the partner faces the way this actor moves.
					if (velY <= 0) {
						partner.velY = 0;
						partner.posY = bounds[3]
								+ (partner.posY - partner.bounds[1]) + 1;
					} else if (!partner.facingLeft && velX > 0) {
						partner.posX = bounds[0]
								- (partner.bounds[2] - partner.posX) - 1;
						partner.pushX = 0;
						partner.velX = 0;
					} else if (partner.facingLeft && velX < 0) {
						partner.posX = bounds[2]
								+ (partner.posX - partner.bounds[0]) + 1;
						partner.pushX = 0;
						partner.velX = 0;
					}
				}
			}

			if (attached)
				return;
		} else {

			// partner is on the platform: carry it along
			if (intersects(partner.bounds, bounds)
					&& (!isPlayer || partner.state != 28 || partner.velY > 0)) {
				if (partner.rider == null) {
					partner.rider = this;
					if (partner.velY > 0) {
						if (isPlayer)
							partner.setState(11);
						else
							partner.setState(26);
					}
				}
				if (!isPlayer && partner.state == 24)
					partner.setState(26);
				partner.posY = bounds[1] + 1;
				// isHorizontalSnap decides whether this actor's velX replaces the partner's or is
				// added to it.
				if (!isHorizontalSnap())
					partner.velX += velX;
				else
					partner.velX = velX;
				partner.velY = velY;
			} else {
				// Leaving the box ends the ride; rider is cleared only if it still points here, so
				// a claim by another platform survives.
				attached = false;
				if (partner.rider == this) {
					partner.rider = null;
				}
			}
		}
	}

	/**
	 * Moves a platform between limits, then resolves contact. action and idleTicks are the low and
	 * high limits, homeY the signed speed, counter the pause length at each end and subState the
	 * pause count. Cycles 0 and 2 move along x, the others along y.
	 */
	final void patrolStep() {
		computeRects();

		// these cycles only move while the player stands in range
		if ((cycle == 2) || (cycle == 3)) {
			// In cycles 2 and 3, phase follows the player: 1 while it overlaps prevBounds with
			// posY inside this actor's vertical span and is not in state 29.
			if ((intersects(GameWorld.player.bounds, prevBounds))
					&& (GameWorld.player.posY >= bounds[1])
					&& (GameWorld.player.posY <= bounds[3])
					&& (GameWorld.player.state != 29)) {
				phase = 1;
			} else {
				phase = 0;
			}
		}
		if (phase != 0) {
			// move back and forth between action and idleTicks, pausing counter ticks at each end
			if ((cycle == 0) || (cycle == 2)) {
				velX = homeY;
				// Example: homeY -2, action 100, counter 3. Once posX <= 100, three ticks of velX
				// 0 follow with subState at 1, 2 and 3. subState then resets and homeY becomes 2.
				if (((velX < 0) && (posX <= action))
						|| ((velX > 0) && (posX >= idleTicks))
						|| ((velX == 0) && (subState > 0))) {
					if (subState < counter) {
						subState++;
						velX = 0;
					} else {
						subState = 0;
						velX = (homeY *= -1);
					}
				}
			} else {
				velY = homeY;
				if (((velY < 0) && (posY <= action))
						|| ((velY > 0) && (posY >= idleTicks))
						|| ((velY == 0) && (subState > 0))) {
					if (subState < counter) {
						subState++;
						velY = 0;
					} else {
						subState = 0;
						velY = (homeY *= -1);
					}
				}
			}
			setState(1);
		}
		// STOP
		else {
			velX = 0;
			velY = 0;
			setState(0);
		}

		// Runs after velocity is set, so a carried partner gets this tick's speed.
		resolveCollision();
	}

	/**
	 * Cycles 0, 3, 1, 2. State 0 writes tile 20 into columns posX / 12 - 1 to + 1 on this row, and
	 * state 1 writes 0 there. States 3 and 2 are animated transitions that end when their
	 * animation does.
	 */
	final void advanceMovement() {
		switch (state) {
			case 0:
				// subState records which value was last written, so the tiles are written once per
				// entry into the state.
				if (subState != 1) {
					subState = 1;
					for (int col = posX / 12 - 1; col <= posX / 12 + 1; col++)
						GameWorld.setTileIfInside(col, posY / 12, 20);
				}

				if (phase != 0) {
					counter++;
					// A negative action pins counter at action - 1, so counter never exceeds
					// action and state 0 holds indefinitely; idleTicks works the same way in state
					// 1.
					if (action < 0)
						counter = action - 1;
					// Example: with action 30, state 0 lasts until counter reaches 31.
					if (counter > action) {
						counter = 0;
						setState(3);
						break;
					}
				}
				break;
			case 1:
				if (subState != 2) {
					subState = 2;
					for (int col = posX / 12 - 1; col <= posX / 12 + 1; col++)
						GameWorld.setTileIfInside(col, posY / 12, 0);

					// When the tiles are cleared, a player hanging in state 27 on this latched
					// actor is stopped.
					if (isLatched() && (GameWorld.player.state == 27))
						GameWorld.player.stopAt(0);
				}

				if (phase != 0) {
					counter++;
					if (idleTicks < 0)
						counter = idleTicks - 1;
					if (counter > idleTicks) {
						counter = 0;
						setState(2);
						break;
					}

				}
				break;
			case 2:
				if (isAnimDone()) {
					counter = 0;
					subState = 0;
					setState(0);
					break;
				}
				break;
			case 3:
				if (isAnimDone()) {
					counter = 0;
					subState = 0;
					setState(1);
					break;
				}
				break;
		}
	}

	/**
	 * In state 0 with phase set, moves at homeY and negates homeY whenever posY is at or past
	 * action or idleTicks; the new speed applies on the same tick.
	 */
	final void updateSimpleMover() {
		switch (state) {
			case 0:

				if (phase != 0) {
					velY = homeY;
					if ((posY <= action) || (posY >= idleTicks)) {
						velY = (homeY *= -1);
						break;
					}
				} else
					velY = 0;
				break;
		}
		resolveCollision();
	}

	/**
	 * Draws frame 1 at this x from bounds[1], stepping 7 units up each time. The frame that
	 * reaches the camera top or a tile value of 12 or more is still drawn before the loop stops.
	 */
	final void drawChain(Graphics graphics) {
		boolean done = false;
		int y = bounds[1];
		// repeat the frame upward until off screen or a solid tile is reached
		while (!done) {
			anim.drawFrame(graphics, 1, posX - GameWorld.cameraX, y - GameWorld.cameraY, 0, 0, 0);
			if (y < GameWorld.cameraY || GameWorld.tileAtOrZero(posX / 12, y / 12) >= 12) {
				done = true;
			}
			y -= 7;
		}
	}

	/**
	 * Drives kinds 43 and 25, which act on the actors listed in boundsCache.
	 */
	final void updateLinkedChildren() {
		if (kind == 43) {
			switch (state) {
				case 0: {
					if (tryGrabPlayer() && GameWorld.player.counter == 0) {
						GameWorld.player.setState(85);
						setState(1);
					}
					// Every tick, each linked kind-24 actor gets phase 1 only while the player is
					// in state 85 and linked to this actor, and 0 otherwise.
					for (int i = 0; i < 8; i++) {
						if (boundsCache != null && boundsCache[i] != -1) {
							Actor target;
							if ((target = GameWorld.findObjectById(boundsCache[i])) != null) {
								if (target.kind == 24) {
									target.phase = 0;
									if (GameWorld.player.state == 85
											&& GameWorld.player.linked == this) {
										target.phase = 1;
									}
								}
							}
						}
					}
					break;
				}
				case 1: {
					if (isAnimDone()) {
						setState(0);
					}
					break;
				}
			}
		} else if (kind == 25) {
			switch (state) {
				case 0:
				case 1: {
					// A grab in state 0 leads to 3 and in state 1 to 2, and the partner gets a
					// matching state; song 23 plays on each switch.
					if (tryGrabPlayer()) {
						if (state == 1) {
							setState(2);
							if (isPlayer)
								GameWorld.companion.setState(30);
							else
								GameWorld.player.setState(86);
						} else {
							setState(3);
							if (isPlayer)
								GameWorld.companion.setState(31);
							else
								GameWorld.player.setState(87);
						}
						GameWorld.playSongOnce(23);
					}
					break;
				}
				case 2:
				case 3: {

					// After the animation, state 2 returns to 0 and state 3 to 1, and each linked
					// actor is toggled once according to its kind.
					if (isAnimDone()) {
						if (state == 2) {
							setState(0);
						} else {
							setState(1);
						}
						// switch every linked actor
						for (int i = 0; i < 8; i++) {
							if (boundsCache != null && boundsCache[i] != -1) {
								Actor target;
								if ((target = GameWorld.findObjectById(boundsCache[i])) != null) {
									switch (target.kind) {
										case 19: {
											switch (target.state) {
												case 0:
													target.setState(1);
													break;
												case 5:
													target.setState(6);
													break;
											}
											break;
										}
										case 37: {
											// A kind-37 target also clears clampEnabled and all
											// four view limits.
											clampEnabled = false;
											GameWorld.minViewX = GameWorld.maxViewX = GameWorld.minViewY = GameWorld.maxViewY = 0;
											target.counter = -1;
											break;
										}
										case 48: {
											switch (target.state) {
												case 3:
													target.setState(2);
													break;
												case 0:
													target.setState(1);
													break;
											}
											break;
										}
										default: {
											if (target.phase == 0)
												target.phase = 1;
											else
												target.phase = 0;
										}
									}
								} else {
									// the linked actor is not loaded
									if (counter >= 0) {
										// counter is set to -1 after the first call, so only one
										// unloaded target per switch gets activateTarget.
										activateTarget(boundsCache[i], counter);
										counter = -1;
									}
								}
							}
						}
						// phase 1 makes tryGrabPlayer refuse until phase is reset.
						phase = 1;
					}
					break;
				}
			}
		}
	}

	/**
	 * Returns true only on the tick the partner holds key 65568 while overlapping, able to act or
	 * riding, not already linked here, with flag 0x100 clear. It then attaches the partner 10
	 * units left of posX with facingLeft false. Leaving the box clears the hint and detaches a
	 * partner linked here. It always returns false in phase 1 or state 1.
	 */
	final boolean tryGrabPlayer() {
		if (phase == 1)
			return false;

		if (state == 1)
			return false;

		Actor partner;
		if (isPlayer)
			partner = GameWorld.companion;
		else
			partner = GameWorld.player;

		if (intersects(partner.bounds, bounds)) {
			if (partner.canAct || partner.rider != null) {
				if (partner.linked != this
						&& ((flags & 0x100) == 0)) {
					// grab on key press, otherwise show the hint
					if (GameWorld
							.isKeyPressed(65568)) {
						hoverHint = false;
						partner.attachTo(this);
						GameWorld.clearInput();
						partner.facingLeft = false;
						partner.posX = posX - 10;
						return true;
					} else {
						hoverHint = true;
					}
				}
			}
		}
		else {
			hoverHint = false;
			if (partner.linked == this) {
				partner.attachTo(null);
			}
		}
		return false;
	}
}
