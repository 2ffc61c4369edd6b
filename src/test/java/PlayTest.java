import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Stage 1 on Easy played as a player plays it: keys sent to the canvas of the real MIDlet, state
 * read from Game and Sprite. One MIDlet run, so the cases go in name order along the stage.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	private static final int FIRE = -5, LEFT_SOFT = -6, UP = -1, RIGHT = -4;
	private static final int PLAY = 8, DIALOGUE = 21, CONFIRM = 12, RESULT = 15, STAGE_STORY = 20;

	@BeforeClass
	public static void startStageOneFromTheMenu() throws Exception {
		Emulator.start();
		assertEquals(23, Emulator.waitForScreen(23)); // sound prompt
		Emulator.press(LEFT_SOFT);
		assertEquals(18, Emulator.waitForScreen(18)); // title
		Emulator.press(FIRE);
		assertEquals(2, Emulator.waitForScreen(2));
		Emulator.press(FIRE); // new game
		Thread.sleep(300);
		Emulator.press(FIRE); // Easy
		assertEquals(STAGE_STORY, Emulator.waitForScreen(STAGE_STORY));
		Emulator.press(LEFT_SOFT);
		assertEquals(9, Emulator.waitForScreen(9)); // loading
		for (int i = 0; i < 300 && Emulator.getInt("Game", "frameCounter") <= 75; i++) {
			Thread.sleep(100); // the bar fills over 71 frames
		}
		Emulator.press('5');
		assertEquals(PLAY, Emulator.waitForScreen(PLAY));
		Thread.sleep(1000);
	}

	@Test
	public void aTheHeroWalksIntoTheOpeningScriptAndItsDialogueShows() throws Exception {
		int x = hero("posX");
		assertTrue(holdUntil(RIGHT, () -> Emulator.getInt("Game", "screenState") == DIALOGUE));
		assertTrue(hero("posX") > x);
		// Each page needs two confirms: one completes the text, one turns the page.
		for (int i = 0; i < 12 && Emulator.getInt("Game", "screenState") == DIALOGUE; i++) {
			Emulator.press(LEFT_SOFT);
		}
		assertEquals(PLAY, Emulator.getInt("Game", "screenState"));
	}

	@Test
	public void bTheHeroStepsUpTheTwoTileBlockTheCameraFollowsAndAPickUpRaisesHealth() throws Exception {
		// The block's top (row 9) is at y 144, so standing on it puts the feet at 143.
		assertTrue(holdUntil(RIGHT, () -> hero("action") == 31));
		assertTrue(holdUntil(RIGHT, () -> hero("posY") == 143));
		assertTrue(Emulator.getInt("Game", "cameraX") > 0);
		// Walking off its far side the hero falls (24) and lands on the floor again.
		assertTrue(holdUntil(RIGHT, () -> hero("posY") == 175 && hero("posX") > 200));
		// The pick-up at x 216 raises the health tier, marks its bit and plays its effect, all in
		// one frame. The effect lasts a few frames, and frames may follow each other at once, so
		// the screen is watched for while the key is held, not after its release.
		assertTrue(holdUntil(RIGHT, () -> Emulator.getInt("Game", "screenState") == 17));
		assertEquals(1, Emulator.getInt("Game", "levelTier"));
		assertEquals(1, Emulator.getInt("Game", "collectedUpgrades"));
		assertEquals(PLAY, Emulator.waitForScreen(PLAY));
	}

	@Test
	public void cTheHeroJumpsAndLands() throws Exception {
		// Each of a few jumps lands on the floor, none through it (y 191) however the fall's
		// fractions add up.
		for (int i = 0; i < 4; i++) {
			assertTrue(waitUntil(() -> hero("action") == 0)); // a jump starts from a new press while standing
			Thread.sleep(100);
			assertTrue(holdUntil(UP, () -> hero("posY") < 175)); // the crouch (14) may go straight to the fall (16)
			assertTrue(waitUntil(() -> hero("posY") == 175 && hero("action") == 0));
		}
	}

	@Test
	public void dABlowHurtsAnEnemyStandingInReach() throws Exception {
		Object enemy = Emulator.call("Game", "findObjectById", new Class<?>[] {int.class}, 340);
		int health = field(enemy, "health");
		// One time in four it dodges the first hit that reaches it (maxX 0 while its dodge is
		// unused), and the blow's next hit only knocks it out of reach: left alive, it strikes the
		// hero off the ladder beside it in the next case. With its dodge used, the blow's two hits
		// defeat it.
		Emulator.setField(enemy, "maxX", 1);
		Emulator.setField(Emulator.get("Game", "hero"), "posX", field(enemy, "posX") - 24);
		// It turns to him (4), then waits 5 to 15 frames (5) and strikes (6); the blow lands while
		// it stands turned, before its strike.
		assertTrue(waitUntil(() -> field(enemy, "action") == 4));
		Emulator.press(FIRE);
		assertTrue(waitUntil(() -> field(enemy, "health") < health));
	}

	@Test
	public void dBTheHeroClimbsTheLadderOntoTheUpperFloor() throws Exception {
		// The ladder (columns 25 and 26) ends in the ladder top tiles of the upper floor, whose top is
		// y 80. A press steps about 20 pixels, so the hero may stop anywhere from x 407 to 424 on it,
		// both sides of him on ladder tiles; 420 is past the first column. The blow of the case
		// before ends first: moved during it, he would miss its second hit, and the enemy left
		// alive would strike him off the ladder.
		assertTrue(waitUntil(() -> hero("action") == 0));
		Emulator.setField(Emulator.get("Game", "hero"), "posX", 420);
		Thread.sleep(300);
		assertTrue(waitUntil(() -> hero("action") == 0));
		Emulator.press(UP); // the jump takes hold of the ladder; climbing needs a new press
		assertTrue(waitUntil(() -> hero("action") == 81));
		// Climbing off at the top tile (84) sets the feet to the top of the row the head reached;
		// Up still held then jumps from there (14).
		assertTrue(holdUntil(UP, () -> hero("posY") == 80));
	}

	@Test
	public void eLosingAllHealthOffersRetryAndRetryRestartsTheStage() throws Exception {
		Emulator.setField(Emulator.get("Game", "hero"), "health", 0);
		assertTrue(waitUntil(() -> hero("action") == 38));
		assertEquals(CONFIRM, Emulator.waitForScreen(CONFIRM));
		Emulator.press(LEFT_SOFT);
		assertEquals(PLAY, Emulator.waitForScreen(PLAY));
		assertEquals(40, hero("posX"));
		assertEquals(Emulator.getInt("Game", "barWidth"), hero("health"));
	}

	@Test
	public void eTheEnemySensesTheHeroChasesHimAndItsStrikeHurtsHim() throws Exception {
		Object enemy = Emulator.call("Game", "findObjectById", new Class<?>[] {int.class}, 340);
		int x = field(enemy, "posX"), health = hero("health");
		Emulator.setField(Emulator.get("Game", "hero"), "posX", x - 90);
		assertTrue(waitUntil(() -> field(enemy, "posX") < x));
		assertTrue(waitUntil(() -> hero("health") < health));
		// Standing, it strikes across its whole close range: 23 px between the boxes.
		assertTrue(waitUntil(() -> hero("action") == 0 && field(enemy, "action") == 7));
		Emulator.setField(Emulator.get("Game", "hero"), "posX", field(enemy, "posX") - 38);
		int before = hero("health");
		assertTrue(waitUntil(() -> field(enemy, "action") == 6));
		assertTrue(waitUntil(() -> field(enemy, "action") != 6));
		assertTrue(hero("health") < before);
	}

	@Test
	public void fReachingTheExitShowsTheTallySavesItAndGoesOnToStageTwo() throws Exception {
		Emulator.setField(Emulator.get("Game", "hero"), "posX", 560);
		assertTrue(holdUntil(RIGHT, () -> Emulator.getInt("Game", "screenState") == RESULT));
		Thread.sleep(500);
		int[] stats = (int[]) Emulator.get("Game", "stats");
		// Easy: 200 points, 50 for each item, and 150 for a stage cleared within three minutes.
		int total = 200 + stats[0] * 50 + stats[3] * 50 + (stats[2] / 1000 < 180 ? 150 : 0);
		byte[] save = (byte[]) Emulator.get("Game", "saveData");
		assertEquals(total, (save[36] & 0xff) | save[37] << 8);
		assertEquals(1, save[9]); // resume at stage 2
		assertEquals(1, save[6]); // one stage cleared
		Emulator.press(LEFT_SOFT);
		assertEquals(STAGE_STORY, Emulator.waitForScreen(STAGE_STORY));
		assertEquals(1, Emulator.getInt("Game", "stageIndex"));
	}

	private static int hero(String name) throws Exception {
		return field(Emulator.get("Game", "hero"), name);
	}

	private static int field(Object sprite, String name) throws Exception {
		return ((Number) Emulator.get(sprite, name)).intValue();
	}

	/** Checks after every frame for up to five seconds. */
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
