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
 * The partner on Easy, played with keys sent to the canvas of the real MIDlet: stage 4 (index 3)
 * from its start, where a trigger hands the keys to the partner and another gives them back,
 * then the launcher of stage 3 and the falling block of stage 7, each reached through an exit.
 * One MIDlet run, so the cases go in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartnerTest {
	private static final int FIRE = -5, LEFT_SOFT = -6, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, AIM = '0';
	private static final int PLAY = 8, DIALOGUE = 21;

	@BeforeClass
	public static void startStageFour() throws Exception {
		Emulator.playStage(3);
	}

	@Test
	public void aThePartnerFollowsTheHero() throws Exception {
		int x = partner("posX");
		assertTrue(holdUntil(RIGHT, () -> Emulator.getInt("Game", "screenState") == DIALOGUE));
		for (int i = 0; i < 12 && Emulator.getInt("Game", "screenState") == DIALOGUE; i++) {
			Emulator.press(LEFT_SOFT);
		}
		assertTrue(holdUntil(RIGHT, () -> hero("posX") >= 160));
		// It runs after him and stands (10) once he is no more than 60 pixels ahead.
		assertTrue(waitUntil(() -> partner("action") == 10 && partner("posX") > x + 40 && hero("posX") - partner("posX") <= 60));
	}

	@Test
	public void bTheHeroHandsTheKeysToThePartnerAndWaits() throws Exception {
		assertTrue(holdUntil(RIGHT, () -> (Boolean) Emulator.get("Sprite", "inHero")));
		assertEquals(90, hero("action"));
		// The banner stops play and holds until the continue key.
		int x = partner("posX");
		assertTrue(holdUntil(RIGHT, () -> Emulator.getInt("Game", "swapFrames") == 7));
		assertEquals(x, partner("posX"));
		Emulator.press(FIRE);
		assertTrue(waitUntil(() -> Emulator.getInt("Game", "swapFrames") == 0));
		int heroX = hero("posX");
		assertTrue(holdUntil(RIGHT, () -> partner("posX") > x + 20));
		assertEquals(heroX, hero("posX"));
		assertEquals(90, hero("action"));
	}

	@Test
	public void cThePartnerWalkingIntoTheStageWallDoesNotClimbIt() throws Exception {
		int x = partner("posX");
		Emulator.setField(Emulator.get("Game", "partner"), "posX", 60);
		// Its box reaches the third tile row over its feet, so the wall reads as too tall.
		assertFalse(holdUntil(LEFT, () -> partner("action") == 25 || partner("posY") != 175));
		assertTrue(partner("posX") < 30);
		Emulator.setField(Emulator.get("Game", "partner"), "posX", x);
	}

	@Test
	public void dThePartnerLiftsCarriesAndSetsDownTheCrate() throws Exception {
		Object crate = object(12);
		assertTrue(holdUntil(RIGHT, () -> field(crate, "action") == 2)); // the partner stands at it
		Emulator.press(FIRE);
		assertTrue(waitUntil(() -> field(crate, "stateValue") == 2 && partner("action") == 43));
		assertTrue(holdUntil(LEFT, () -> field(crate, "posX") < 240));
		Emulator.press(FIRE);
		assertTrue(waitUntil(() -> field(crate, "stateValue") == 0 && field(crate, "posY") == 176));
		assertEquals(10, partner("action"));
	}

	@Test
	public void eThePartnersShotMakesTheVineGrow() throws Exception {
		Object seed = object(13);
		assertTrue(holdUntil(RIGHT, () -> partner("posX") >= 250));
		Emulator.setField(Emulator.get("Game", "partner"), "posX", 278);
		Emulator.press(AIM);
		assertEquals(34, partner("action"));
		// Aimed 44 degrees down, the shot falls into the seed two steps out.
		assertTrue(holdUntil(DOWN, () -> Emulator.getInt("Sprite", "ropeAngle") == -44));
		Emulator.press(FIRE);
		assertTrue(waitUntil(() -> field(seed, "stateValue") == 4)); // grown and set
		assertFalse((Boolean) Emulator.get("Sprite", "levelEnding"));
	}

	@Test
	public void fThePartnerFliesIntoTheSecondTriggerWhichGivesTheKeysBack() throws Exception {
		assertTrue(holdUntil(RIGHT, () -> partner("posX") >= 320));
		Emulator.setField(Emulator.get("Game", "partner"), "posX", 340);
		// Up takes it into flight (28); the trigger hangs 40 pixels over the floor.
		assertTrue(holdUntil(UP, () -> !(Boolean) Emulator.get("Sprite", "inHero")));
		assertTrue(partner("posY") < 160);
		assertTrue(waitUntil(() -> Emulator.getInt("Game", "swapFrames") == 7));
		Emulator.press(FIRE);
		assertTrue(waitUntil(() -> hero("action") == 0));
		// It comes down and back to him, and stands within 60 pixels.
		assertTrue(waitUntil(() -> partner("posY") == 175 && partner("posX") - hero("posX") <= 60 && partner("action") == 10));
		int x = hero("posX");
		assertTrue(holdUntil(RIGHT, () -> hero("posX") > x + 20));
	}

	@Test
	public void gAHeroWhoLandsWhileThePartnerHasTheKeysTakesThemBack() throws Exception {
		Emulator.set("Sprite", "inHero", true);
		Emulator.setField(Emulator.get("Game", "hero"), "posY", 120);
		Emulator.setField(Emulator.get("Game", "hero"), "action", 24); // falling
		assertTrue(waitUntil(() -> !(Boolean) Emulator.get("Sprite", "inHero")));
		assertEquals(175, hero("posY"));
		assertTrue(waitUntil(() -> Emulator.getInt("Game", "swapFrames") == 7)); // the banner again
		Emulator.press(FIRE);
	}

	@Test
	public void hTheLauncherRidesTheHeroIntoTheCatcher() throws Exception {
		playOnTo(2);
		// The launcher stands on the upper floor; the catcher takes him over the dip.
		Emulator.setPosition(Emulator.get("Game", "hero"), 500, 63);
		assertTrue(holdUntil(LEFT, () -> hero("action") == 46));
		assertTrue(waitUntil(() -> hero("action") == 104));
		assertTrue(hero("posX") < 360);
		assertTrue(waitUntil(() -> hero("action") == 0 && hero("posY") == 191)); // dropped into the dip
	}

	@Test
	public void iThePartnerShootsTheFallingBlockOntoTheBoss() throws Exception {
		playOnTo(6);
		Object boss = object(14);
		int health = field(boss, "health");
		Emulator.set("Sprite", "inHero", true); // as when the boss carries the hero off
		// Walked near, so the camera follows, then set where a shot at 44 degrees up passes over
		// the ledge's edge into the block.
		Emulator.setField(Emulator.get("Game", "partner"), "posX", 260);
		assertTrue(holdUntil(RIGHT, () -> partner("posX") >= 380));
		Emulator.setField(Emulator.get("Game", "partner"), "posX", 392);
		Emulator.press(AIM);
		assertTrue(holdUntil(UP, () -> Emulator.getInt("Sprite", "ropeAngle") == 44));
		Emulator.setField(boss, "posX", 504); // under the block
		Emulator.press(FIRE);
		assertTrue(waitUntil(() -> field(boss, "health") < health));
		assertTrue(waitUntil(() -> !(Boolean) Emulator.get("Sprite", "inHero"))); // the hit boss lets go
	}

	/** Walks into the exit, and from the result screen and the next story on to the given stage. */
	private static void playOnTo(int stage) throws Exception {
		Emulator.setField(Emulator.get("Game", "hero"), "posX", 600);
		assertEquals(15, Emulator.waitForScreen(15)); // result
		Thread.sleep(500);
		Emulator.press(LEFT_SOFT);
		assertEquals(20, Emulator.waitForScreen(20)); // story
		Emulator.call("Game", "startStage", new Class<?>[] {int.class}, stage); // see Emulator.playStage
		Emulator.press(LEFT_SOFT);
		assertEquals(9, Emulator.waitForScreen(9)); // loading
		for (int i = 0; i < 300 && Emulator.getInt("Game", "frameCounter") <= 75; i++) {
			Thread.sleep(100);
		}
		Emulator.press('5');
		assertEquals(PLAY, Emulator.waitForScreen(PLAY));
		Thread.sleep(1000);
	}

	private static Object object(int id) throws Exception {
		return Emulator.call("Game", "findObjectById", new Class<?>[] {int.class}, id);
	}

	private static int hero(String name) throws Exception {
		return field(Emulator.get("Game", "hero"), name);
	}

	private static int partner(String name) throws Exception {
		return field(Emulator.get("Game", "partner"), name);
	}

	private static int field(Object sprite, String name) throws Exception {
		return ((Number) Emulator.get(sprite, name)).intValue();
	}

	/** Waits up to five seconds, checking after every frame (see Emulator.waitForFrame). */
	private static boolean waitUntil(Callable<Boolean> condition) throws Exception {
		return Emulator.waitForFrame(condition, 5000);
	}

	/** Holds a key down until the condition holds, at most five seconds. */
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
