import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The keeper, the boss of stage 7 (index 6), fought on Easy with keys sent to the canvas of the
 * real MIDlet: its grab, the stunned window in which the hero climbs on and vaults over it to
 * strike its back, the ride under the falling block that hands the keys to the partner, its death
 * and the exit. One MIDlet run, so the cases go in name order along the fight.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
	private static final int FIRE = -5, LEFT_SOFT = -6, UP = -1, LEFT = -3, RIGHT = -4, AIM = '0';
	private static final int PLAY = 8, DIALOGUE = 21, RESULT = 15;
	private static Object boss;

	@BeforeClass
	public static void startStageSeven() throws Exception {
		Emulator.playStage(6);
		boss = object(14);
	}

	@Test
	public void aAfterTheIntroTheBossSensesTheHeroComesAtHimAndItsGrabHurtsHim() throws Exception {
		boolean intro = false;
		for (int i = 0; i < 20 && hero("posX") < 300; i++) {
			holdUntil(RIGHT, () -> Emulator.getInt("Game", "screenState") != PLAY || hero("posX") >= 300);
			intro |= Emulator.getInt("Game", "dialogueMode") == 8; // the two-line intro of script 901
			for (int j = 0; j < 12 && Emulator.getInt("Game", "screenState") == DIALOGUE; j++) {
				Emulator.press(LEFT_SOFT);
			}
		}
		assertTrue(intro);
		assertTrue(waitUntil(() -> (Boolean) Emulator.get(boss, "showHealthBar")));
		int health = hero("health");
		// Walked into, it grabs (13): the blow hurts him and shoves him back.
		assertTrue(holdUntil(RIGHT, () -> field(boss, "action") == 13));
		assertTrue(waitUntil(() -> hero("health") < health));
	}

	@Test
	public void bInTheStunnedWindowTheHeroVaultsOverTheBossAndStrikesItsBack() throws Exception {
		for (int round = 0; round < 2; round++) {
			boolean left = climbOn();
			// The short window (70) throws him over its back (59, 60), turned to face it.
			assertTrue(waitUntil(() -> hero("action") == 0 && hero("posY") == 175 && hero("posX") < field(boss, "posX") != left));
			assertEquals(70, field(boss, "cameraMode"));
			assertEquals(left, (Boolean) Emulator.get(Emulator.get("Game", "hero"), "facingLeft"));
			int health = field(boss, "health");
			Emulator.press(FIRE);
			assertTrue(waitUntil(() -> field(boss, "health") == health - 10));
		}
	}

	@Test
	public void cAfterTwoBlowsTheHeroRidesTheBossUnderTheBlockAndThePartnerTakesTheKeys() throws Exception {
		climbOn();
		assertTrue(waitUntil(() -> hero("action") == 105));
		assertEquals(140, field(boss, "cameraMode"));
		// Each press charges it a little way toward the block, with the hero on its back.
		for (int i = 0; i < 15 && !(Boolean) Emulator.get("Sprite", "inHero"); i++) {
			Emulator.press(FIRE);
			waitUntil(() -> field(boss, "action") == 16 || field(boss, "action") == 18);
		}
		assertTrue((Boolean) Emulator.get("Sprite", "inHero"));
		assertEquals(18, field(boss, "action"));
		assertTrue(Math.abs(field(boss, "posX") - 504) < 18); // under the block
		assertEquals(105, hero("action"));
		assertEquals(field(boss, "posY") - 46, hero("posY"));
		continueAfterBanner();
	}

	@Test
	public void dTheBlockThatTakesItsLastHealthKillsTheBossAndTheKeysComeBack() throws Exception {
		Object partner = Emulator.get("Game", "partner");
		Emulator.press(AIM); // in flight this sets it down
		assertTrue(waitUntil(() -> field(partner, "action") == 10 && field(partner, "posY") == 175));
		Emulator.setField(partner, "posX", 392); // where a shot at 44 degrees passes the ledge into the block
		Emulator.press(AIM);
		assertTrue(holdUntil(UP, () -> Emulator.getInt("Sprite", "ropeAngle") == 44));
		// What two earlier rounds (four blows, two blocks) leave: one more block kills it.
		Emulator.setField(boss, "health", 1000 - 40 - 2 * 334);
		Emulator.press(FIRE);
		assertTrue(waitUntil(() -> field(boss, "health") <= 0));
		assertTrue(waitUntil(() -> Emulator.getInt("Game", "swapFrames") == 7)); // its fall (10) ends
		assertFalse((Boolean) Emulator.get("Sprite", "inHero"));
		assertEquals(90, hero("action"));
		continueAfterBanner();
		assertTrue(waitUntil(() -> object(14) == null)); // 12 removes it
		assertTrue(waitUntil(() -> hero("action") == 0 && hero("posY") == 175));
	}

	@Test
	public void eTheHeroClimbsToTheUpperFloorAndItsExitShowsTheResult() throws Exception {
		Emulator.setField(Emulator.get("Game", "hero"), "posX", 568); // the ladder, column 35
		Thread.sleep(300);
		assertTrue(waitUntil(() -> hero("action") == 0));
		Emulator.press(UP); // the jump takes hold of the ladder
		assertTrue(waitUntil(() -> hero("action") == 81));
		assertTrue(holdUntil(UP, () -> hero("posY") == 64)); // climbed off (84) onto the ladder top
		// He stands on the upper floor (y 63), or where the climb ends a pixel into it.
		assertTrue(waitUntil(() -> hero("action") == 0 && (hero("posY") == 63 || hero("posY") == 64)));
		assertTrue(holdUntil(LEFT, () -> Emulator.getInt("Game", "screenState") == RESULT));
	}

	/** Waits for a fresh stunned window and walks into the boss, then up climbs on; true from its left. */
	private static boolean climbOn() throws Exception {
		assertTrue(waitUntil(() -> field(boss, "action") == 16 && field(boss, "countdown") < 30));
		int key = hero("posX") < field(boss, "posX") ? RIGHT : LEFT;
		// It keeps him 43 pixels from its middle, which is inside its box.
		assertTrue(holdUntil(key, () -> {
			int[] box = (int[]) Emulator.get(boss, "bounds");
			return hero("posX") > box[0] && hero("posX") < box[2];
		}));
		Emulator.press(UP);
		return key == RIGHT;
	}

	/** The hand-over banner holds play until the continue key. */
	private static void continueAfterBanner() throws Exception {
		assertTrue(waitUntil(() -> Emulator.getInt("Game", "swapFrames") == 7));
		Emulator.press(FIRE);
		assertTrue(waitUntil(() -> Emulator.getInt("Game", "swapFrames") == 0));
	}

	/** The stage object with this id, read without calling into the MIDlet. */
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

	/** Polls for up to ten seconds. */
	private static boolean waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 2000; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(5);
		}
		return false;
	}

	/** Holds a key down until the condition holds, at most ten seconds. */
	private static boolean holdUntil(int keyCode, Callable<Boolean> condition) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		try {
			return waitUntil(condition);
		} finally {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
			Thread.sleep(150);
		}
	}
}
