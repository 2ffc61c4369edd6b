import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The guard of stage 5 (the brute, kind 38, id 14), fought in one MIDlet run: keys sent to the
 * canvas, state read from Game and Sprite. Its attacks: 0 the strike (2, 4, 3), 1 the stomp (17,
 * 18) that makes the ground erupt under the hero, 2 the grab (19).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BruteTest {
	private static final int FIRE = -5, LEFT_SOFT = -6, RIGHT = -4;
	private static final int PLAY = 8, DIALOGUE = 21, CONFIRM = 12, RESULT = 15;

	@BeforeClass
	public static void startStageFive() throws Exception {
		Emulator.playStage(5);
	}

	@Test
	public void aAfterTheIntroTheBruteSensesTheHeroAndItsStrikeAndTheEruptionHurtHim() throws Exception {
		Object brute = object(14);
		// The stage's first conversation, then the guard's intro, both before the block that hides
		// the hero from it.
		for (int script = 0; script < 2; script++) {
			assertTrue(holdUntil(RIGHT, () -> Emulator.getInt("Game", "screenState") == DIALOGUE));
			assertFalse((Boolean) Emulator.get(brute, "showHealthBar"));
			for (int i = 0; i < 12 && Emulator.getInt("Game", "screenState") == DIALOGUE; i++) {
				Emulator.press(LEFT_SOFT);
			}
			assertEquals(PLAY, Emulator.getInt("Game", "screenState"));
		}
		assertTrue(holdUntil(RIGHT, () -> hero("posX") > 300 && hero("posY") == 175));
		assertTrue((Boolean) Emulator.get(brute, "showHealthBar"));
		// The strike: during its wind-up (2) the hero stands 23 px from its body, the farthest it
		// strikes from. It lands: the brute goes on to 11, where a miss goes to 8.
		assertTrue(fightUntil(() -> field(brute, "action") == 2));
		inFront(brute, 42);
		int health = hero("health");
		assertTrue(waitUntil(() -> field(brute, "action") == 8 || field(brute, "action") == 11));
		assertEquals(11, field(brute, "action"));
		assertTrue(hero("health") < health);
		// The stomp: the ground erupts under the hero once the brute's wait after it is over.
		assertTrue(fightUntil(() -> field(brute, "action") == 17));
		int before = hero("health");
		assertTrue(waitUntil(() -> hero("health") < before || field(brute, "action") == 3));
		assertTrue(hero("health") < before);
	}

	@Test
	public void bAGrabHoldsTheHeroAndTheStompAlwaysComesNext() throws Exception {
		Object brute = object(14);
		heal();
		// The grab is the rare pick (one in five, after a stomp), so it is queued as chooseAttack
		// leaves it: last attack 2.
		Emulator.setField(brute, "nextActionId", 19);
		Emulator.setField(brute, "maxX", 2);
		assertTrue(waitUntil(() -> hero("action") == 76));
		int health = hero("health");
		assertTrue(waitUntil(() -> field(brute, "action") == 17 || field(brute, "action") == 2));
		assertEquals(17, field(brute, "action"));
		assertTrue(waitUntil(() -> hero("health") < health));
	}

	@Test
	public void cTheComboFinisherStunsTheBruteAndABlowInTheStunKillsIt() throws Exception {
		Object brute = object(14);
		// Begun at the stomp, the four-blow combo (52-55, 24 ticks) ends in the finisher (102)
		// during its wait, while it is alert within 66 px but out of reach. A press in each
		// blow queues the next, so the key is tapped until the finisher starts; a combo broken
		// off (a frame missed by the test) is tried again at the next wait.
		boolean stunned = false;
		for (int tries = 0; tries < 5 && !stunned; tries++) {
			awaitStomp(brute, () -> field(brute, "action") == 17 || field(brute, "action") == 18 && field(brute, "countdown") >= 26);
			inFront(brute, 50);
			for (int i = 0; i < 100 && hero("action") != 102 && (field(brute, "action") == 17 || field(brute, "action") == 18); i++) {
				tap(FIRE);
				Thread.sleep(20);
			}
			stunned = waitUntil(() -> field(brute, "timer") > 0, 1000);
		}
		assertTrue(stunned);
		assertEquals(0, field(brute, "action")); // stands still in the stun
		Emulator.setField(brute, "health", 60);
		assertTrue(waitUntil(() -> hero("action") == 0));
		inFront(brute, 30);
		tap(FIRE);
		// Dying in the stun, it keeps its death state (6) until the stun ends, and is then removed.
		assertTrue(waitUntil(() -> field(brute, "health") <= 0));
		assertTrue(field(brute, "timer") > 0);
		assertTrue(waitUntil(() -> object(14) == null));
		// Retry builds the stage again, the brute with it.
		Emulator.setField(Emulator.get("Game", "hero"), "health", 0);
		assertEquals(CONFIRM, Emulator.waitForScreen(CONFIRM));
		Emulator.press(LEFT_SOFT);
		assertEquals(PLAY, Emulator.waitForScreen(PLAY));
		assertNotNull(object(14));
		assertEquals(1000, field(object(14), "health"));
	}

	@Test
	public void dTheHerosBlowHurtsTheBruteWhenItsHealthRunsOutItDiesIsCountedAndTheExitEndsTheStage() throws Exception {
		Object brute = object(14);
		moveHero(344, 175);
		blowWhileItWaits(brute);
		assertEquals(1000 - 60, field(brute, "health"));
		Emulator.setField(brute, "health", 60);
		int defeated = ((int[]) Emulator.get("Game", "stats"))[0];
		blowWhileItWaits(brute);
		assertEquals(defeated + 1, ((int[]) Emulator.get("Game", "stats"))[0]);
		assertTrue(waitUntil(() -> object(14) == null)); // after its death states (5, 6, 7)
		moveHero(560, 175);
		assertTrue(holdUntil(RIGHT, () -> Emulator.getInt("Game", "screenState") == RESULT));
	}

	/**
	 * Waits for a moment of the brute's stomp (17) or its wait after it (18, 30 ticks) with the
	 * hero standing. The stomp always follows a grab (b), so the brute is told its last attack
	 * was one.
	 */
	private static void awaitStomp(Object brute, Callable<Boolean> moment) throws Exception {
		assertTrue(fightUntil(() -> {
			if (field(brute, "action") != 0) {
				Emulator.setField(brute, "maxX", 2);
			}
			return moment.call() && hero("action") == 0;
		}));
	}

	/**
	 * Strikes the brute while it waits after a stomp, from where it holds off a hero who walks up
	 * (its keepDistance in front).
	 */
	private static void blowWhileItWaits(Object brute) throws Exception {
		awaitStomp(brute, () -> field(brute, "action") == 18 && field(brute, "countdown") >= 10);
		int health = field(brute, "health");
		inFront(brute, field(brute, "keepDistance"));
		tap(FIRE);
		assertTrue(waitUntil(() -> field(brute, "health") < health));
	}

	/**
	 * Puts the hero this far from the brute on the side it faces (its sight reaches only ahead;
	 * unflipped it faces -x), turned toward it, and the view with them.
	 */
	private static void inFront(Object brute, int distance) throws Exception {
		Object hero = Emulator.get("Game", "hero");
		boolean right = (Boolean) Emulator.get(brute, "facingLeft");
		java.lang.reflect.Field facing = hero.getClass().getDeclaredField("facingLeft");
		facing.setAccessible(true);
		facing.setBoolean(hero, right);
		Emulator.setField(hero, "posX", field(brute, "posX") + (right ? distance : -distance));
		Emulator.set("Game", "cameraX", hero("posX") - 104);
	}

	/** A press shorter than a frame: the game keeps it for the next one. */
	private static void tap(int keyCode) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(30);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
	}

	/** Puts the hero at (x, y) and the view with him; the view follows only a moving hero. */
	private static void moveHero(int x, int y) throws Exception {
		Object hero = Emulator.get("Game", "hero");
		Emulator.setPosition(hero, x, y);
		Emulator.set("Game", "cameraX", x - 104);
		Thread.sleep(300);
	}

	private static void heal() throws Exception {
		Emulator.setField(Emulator.get("Game", "hero"), "health", Emulator.getInt("Game", "barWidth"));
	}

	/** The stage object with this id (as Game.findObjectById, read without calling into the MIDlet). */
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

	/** Polls for up to thirty seconds while the brute fights on, keeping the hero alive. */
	private static boolean fightUntil(Callable<Boolean> condition) throws Exception {
		return waitUntil(() -> {
			if (hero("health") < 30) {
				heal();
			}
			return condition.call();
		}, 30000);
	}

	/** Polls for up to ten seconds. */
	private static boolean waitUntil(Callable<Boolean> condition) throws Exception {
		return waitUntil(condition, 10000);
	}

	private static boolean waitUntil(Callable<Boolean> condition, int millis) throws Exception {
		for (int i = 0; i < millis / 5; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(5);
		}
		return false;
	}

	/** Holds a key down until the condition holds, at most five seconds. */
	private static boolean holdUntil(int keyCode, Callable<Boolean> condition) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		try {
			return waitUntil(condition, 5000);
		} finally {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
			Thread.sleep(150);
		}
	}
}
