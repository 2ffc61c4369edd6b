import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The thrower of stage 1 (id 18 at x 520) in one MIDlet run: its throws and its swing hurt the
 * hero, a guard spares him a high throw, and his blows kill it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ThrowerTest {
	private static final int FIRE = -5, LEFT_SOFT = -6, LEFT = -3, RIGHT = -4, GUARD = '0';
	private static final int PLAY = 8, DIALOGUE = 21;

	@BeforeClass
	public static void startStageOne() throws Exception {
		Emulator.playStage(1);
		// The conversation trigger at x 456 talks once; have it done with.
		moveHero(456);
		assertEquals(DIALOGUE, Emulator.waitForScreen(DIALOGUE));
		for (int i = 0; i < 12 && Emulator.getInt("Game", "screenState") == DIALOGUE; i++) {
			Emulator.press(LEFT_SOFT);
		}
		assertEquals(PLAY, Emulator.getInt("Game", "screenState"));
	}

	@Test
	public void aTheThrowerThrowsHighAndLowEachThrowHurtsTheHeroOnceAndItsSwingReachesHimInCloseRange() throws Exception {
		Object thrower = object(18);
		Emulator.setField(thrower, "posX", 520); // back where it stands, as it came for the hero at 456
		moveHero(430); // 75 px from its body: in throwing range
		assertTrue(waitUntil(() -> throwing(thrower)));
		boolean high = false, low = false;
		for (int i = 0; i < 12 && !(high && low); i++) {
			Emulator.setField(Emulator.get("Game", "hero"), "health", Emulator.getInt("Game", "barWidth"));
			assertEquals(3, throwAtHero(thrower)); // 4 less one while the weapon is out
			assertTrue(lastHit);
			high |= lastHigh;
			low |= !lastHigh;
		}
		assertTrue(high && low);
		// Nearer, up to 23 px between the boxes, it swings instead (30, then 24): the swing
		// reaches that far and lands once.
		Emulator.setField(thrower, "posX", 520);
		moveHero(482);
		int health = hero("health");
		assertTrue(waitUntil(() -> field(thrower, "action") == 24));
		assertTrue(waitUntil(() -> field(thrower, "action") != 24));
		assertEquals(health - 4, hero("health"));
	}

	@Test
	public void bAHighThrowSparesAHeroGuardingFacingTheThrowerALowThrowStillHitsHim() throws Exception {
		Object thrower = object(18);
		Emulator.setField(thrower, "posX", 520);
		moveHero(430);
		Emulator.setField(Emulator.get("Game", "hero"), "health", Emulator.getInt("Game", "barWidth"));
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GUARD); // 0 holds the guard (58)
		try {
			assertTrue(waitUntil(() -> hero("action") == 58));
			assertTrue(!flag(Emulator.get("Game", "hero"), "facingLeft"));
			assertTrue(waitUntil(() -> throwing(thrower)));
			boolean high = false, low = false;
			for (int i = 0; i < 12 && !(high && low); i++) {
				int lost = throwAtHero(thrower);
				assertEquals(lastHigh ? 0 : 3, lost);
				high |= lastHigh;
				low |= !lastHigh;
			}
			assertTrue(high && low);
		} finally {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GUARD);
			Thread.sleep(150);
		}
	}

	@Test
	public void cTheHerosBlowsKillTheThrowerWhichGoesDownIsRemovedAndCounted() throws Exception {
		Object thrower = object(18);
		int kills = ((int[]) Emulator.get("Game", "stats"))[0];
		// As a player fights it: he walks up until it holds him off (its keepDistance between
		// them), where his blows reach it, and taps fire; knocked back, he walks up again. A blow
		// that would take the last health outside its hurt state (7) starts a grab (hero 70-72)
		// won by tapping fire.
		for (int i = 0; i < 300 && field(thrower, "health") > 0; i++) {
			Emulator.setField(Emulator.get("Game", "hero"), "health", Emulator.getInt("Game", "barWidth"));
			if (hero("posX") < 440) {
				Emulator.setField(thrower, "posX", 520); // the fight drifts towards the pit at x 368-415
				Emulator.setField(Emulator.get("Game", "hero"), "posX", 470);
			}
			int apart = field(thrower, "posX") - hero("posX");
			int key = Math.abs(apart) <= field(thrower, "keepDistance") ? FIRE : apart > 0 ? RIGHT : LEFT;
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
			Thread.sleep(40);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
			Thread.sleep(40);
		}
		// Down it goes 11, then 12 (which counts the kill), then 18, which takes it off the stage.
		assertTrue(waitUntil(() -> object(18) == null));
		assertEquals(18, field(thrower, "action"));
		assertEquals(12, field(thrower, "group")); // the state before; only 11 leads to 12
		assertTrue(((int[]) Emulator.get("Game", "stats"))[0] > kills);
	}

	/** The thrower's highThrow (high) and projectileHit (it hit) in the frame its last throw ended. */
	private static boolean lastHigh, lastHit;

	/**
	 * The hero's health lost over the next throw, from the end of one throw to the end of the
	 * next, when the next hit is at least 13 steps away (the aim takes 10, the weapon leaves on
	 * frame 2 of 22 or 23); lastHigh and lastHit then tell of that throw. Each is read in the frame
	 * the throw ends, as the next throw sets them again 11 frames on, which a late read can pass.
	 */
	private static int throwAtHero(Object thrower) throws Exception {
		int[] health = new int[2]; // at the ends of the two throws
		assertTrue(waitUntil(() -> {
			health[0] = hero("health");
			return !throwing(thrower);
		}));
		assertTrue(waitUntil(() -> throwing(thrower)));
		assertTrue(waitUntil(() -> {
			health[1] = hero("health");
			lastHigh = flag(thrower, "highThrow");
			lastHit = flag(thrower, "projectileHit");
			return !throwing(thrower);
		}));
		return health[0] - health[1];
	}

	/** From the throw's start (22, 23) until the weapon is back (27, 28 end with it). */
	private static boolean throwing(Object thrower) throws Exception {
		int action = field(thrower, "action");
		return action == 22 || action == 23 || action == 27 || action == 28;
	}

	/** Puts the hero on the floor at x and the view with him. */
	private static void moveHero(int x) throws Exception {
		Object hero = Emulator.get("Game", "hero");
		Emulator.setPosition(hero, x, 175);
		Emulator.set("Game", "cameraX", x - 104);
		Thread.sleep(300);
	}

	/** The stage object with this id, read from Game.activeObjects without calling into the MIDlet. */
	private static Object object(int id) throws Exception {
		for (Object sprite : (Object[]) Emulator.get("Game", "activeObjects")) {
			if (sprite != null && field(sprite, "id") == id) {
				return sprite;
			}
		}
		return null;
	}

	private static int hero(String name) throws Exception {
		return field(Emulator.get("Game", "hero"), name);
	}

	private static int field(Object sprite, String name) throws Exception {
		return ((Number) Emulator.get(sprite, name)).intValue();
	}

	private static boolean flag(Object sprite, String name) throws Exception {
		return (Boolean) Emulator.get(sprite, name);
	}

	/** Waits up to ten seconds, checking after every frame (see Emulator.waitForFrame). */
	private static boolean waitUntil(Callable<Boolean> condition) throws Exception {
		return Emulator.waitForFrame(condition, 10000);
	}
}
