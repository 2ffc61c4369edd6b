import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The traps, platforms, switches, doors, ropes and pick-ups of stages 0 to 4, played in one MIDlet
 * run: each stage's exit leads to the next. The hero is put next to each object (the camera with
 * him, so the object updates) and keys are sent to the canvas.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageObjectTest {
	private static final int LEFT_SOFT = -6, UP = -1, DOWN = -2, RIGHT = -4;
	private static final int PLAY = 8, CONFIRM = 12, RESULT = 15, STAGE_STORY = 20;

	@BeforeClass
	public static void startStageZero() throws Exception {
		Emulator.playStage(0);
	}

	@Test
	public void aStage0TheLeverDropsTheFallingTrapWhichHurtsTheHeroOnce() throws Exception {
		Object lever = object(18);
		Object trap = object(19);
		Emulator.setField(object(340), "posX", 100);
		moveHero(548, 175);
		Emulator.press('5'); // 5 pulls a lever the hero stands at instead of striking
		assertTrue(waitUntil(() -> field(trap, "action") == 1));
		assertEquals(1, field(lever, "action"));
		int health = hero("health");
		moveHero(578, 175);
		assertTrue(waitUntil(() -> field(trap, "action") == 3)); // it has fallen and lies there
		assertEquals(health - 4, hero("health"));
	}

	@Test
	public void bStage1TheSpikeTrapHurtsTheHeroStandingOnItOncePerThrust() throws Exception {
		nextStage(580, 175, 1);
		Object spikes = object(13);
		moveHero(168, 175);
		int health = hero("health");
		assertTrue(waitUntil(() -> hero("health") < health));
		assertTrue(waitUntil(() -> field(spikes, "action") == 3));
		assertEquals(health - 4, hero("health"));
	}

	@Test
	public void cTheHeroLandsOnTheMovingPlatformAndRidesIt() throws Exception {
		Object platform = object(15);
		moveHero(field(platform, "posX"), 110);
		assertTrue(waitUntil(() -> Emulator.get(Emulator.get("Game", "hero"), "platform") == platform));
		int offset = hero("posX") - field(platform, "posX"), x = field(platform, "posX");
		assertTrue(waitUntil(() -> Math.abs(field(platform, "posX") - x) >= 20));
		assertTrue(Math.abs(hero("posX") - field(platform, "posX") - offset) <= 1);
		assertEquals(129, hero("posY")); // on its top (y 128)
	}

	@Test
	public void dAPickUpFliesToTheCounterAndTheCheckpointSavesWhereTheHeroPasses() throws Exception {
		assertEquals(2, Emulator.getInt("Sprite", "bonusCount"));
		moveHero(200, 127); // the item at (200, 100) above the block
		assertTrue(waitUntil(() -> ((int[]) Emulator.get("Game", "stats"))[3] == 1));
		moveHero(280, 175);
		assertTrue(holdUntil(RIGHT, () -> Emulator.getInt("Game", "lastSaveX") == 296));
	}

	@Test
	public void eTheTimedFloorOpensAndWalkingInKillsRetryRestartsAtTheCheckpointWithTheItemTaken() throws Exception {
		Object floor = object(16);
		// Closed it lays floor tiles over the pit, open it takes them away.
		assertTrue(waitUntil(() -> field(floor, "action") == 0 && tile(24, 11) == 20));
		assertTrue(waitUntil(() -> field(floor, "action") == 1 && tile(24, 11) == 0));
		moveHero(356, 175);
		assertTrue(holdUntil(RIGHT, () -> hero("action") == 38)); // onto the spikes
		assertEquals(CONFIRM, Emulator.waitForScreen(CONFIRM));
		Emulator.press(LEFT_SOFT);
		assertEquals(PLAY, Emulator.waitForScreen(PLAY));
		assertEquals(296, hero("posX"));
		// The pick-up list is built again from its first slot: the item taken stays taken.
		assertEquals(3, Emulator.getInt("Sprite", "commandCount"));
		assertEquals(-1, ((short[]) Emulator.get("Sprite", "commandBuffer"))[1]);
		assertEquals(1, ((int[]) Emulator.get("Game", "stats"))[3]);
	}

	@Test
	public void fStage2TheDoorsLeadToEachOther() throws Exception {
		nextStage(596, 63, 2);
		Object near = object(17);
		Object far = object(18);
		moveHero(410, 175);
		Emulator.press(UP);
		assertTrue(waitUntil(() -> hero("posX") == 488 && hero("posY") == 63));
		assertEquals(0, field(near, "stateValue")); // a door used is shut
		Thread.sleep(300);
		Emulator.press(UP);
		assertTrue(waitUntil(() -> hero("posX") == 408 && hero("posY") == 175));
		assertEquals(0, field(far, "stateValue"));
	}

	@Test
	public void gTheHeroGrabsTheClimbingRopeInAJumpClimbsItAndLeavesItAtItsEnd() throws Exception {
		moveHero(233, 191);
		Emulator.press(UP);
		assertTrue(waitUntil(() -> hero("action") == 79));
		assertEquals(240, hero("posX"));
		assertTrue(holdUntil(UP, () -> hero("action") == 80));
		assertTrue(holdUntil(UP, () -> hero("posY") < 60)); // its top is y 16
		// Off its lower end (y 168) the hero falls onto the dip floor.
		assertTrue(holdUntil(DOWN, () -> hero("posY") == 191 && Emulator.get(Emulator.get("Game", "hero"), "linked") == null));
	}

	@Test
	public void hTheHeroJumpsAtTheRopeClimbsItAndSlidesOffItsEnd() throws Exception {
		Object rope = object(13);
		standUp();
		// Its end (y 160) is at a standing hero's head, so he takes it in a jump from the side.
		moveHero(265, 191);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(RIGHT);
		boolean taken = holdUntil(UP, () -> Emulator.get(Emulator.get("Game", "hero"), "linked") == rope, 2000);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(RIGHT);
		assertTrue(taken);
		int y = hero("posY");
		assertTrue(holdUntil(UP, () -> hero("posY") < y - 20));
		assertTrue(holdUntil(DOWN, () -> hero("action") != 93 && hero("action") != 94));
		assertNull(Emulator.get(Emulator.get("Game", "hero"), "linked"));
		standUp();
		// Off its end he comes down to the dip floor (y 191), or a pixel into it.
		assertTrue(waitUntil(() -> hero("posY") >= 191));
	}

	@Test
	public void iTheHeroHangsOnTheBarAndSwingsOff() throws Exception {
		moveHero(437, 175);
		assertTrue(waitUntil(() -> hero("action") == 0));
		Emulator.press(UP);
		assertTrue(waitUntil(() -> hero("action") == 41));
		assertEquals(440, hero("posX"));
		assertEquals(136, hero("posY"));
		Emulator.press(UP); // the swing (42) throws him forward (43), clear of the bar
		assertTrue(waitUntil(() -> hero("posY") == 175 && hero("action") == 0));
		assertTrue(hero("posX") > 456);
	}

	@Test
	public void jStage3TheClosedGatePushesTheHeroBackTheLeverOpensItTheBoxCentresTheView() throws Exception {
		nextStage(580, 175, 3);
		Object gate = object(17);
		moveHero(436, 175);
		holdUntil(RIGHT, () -> hero("posX") > 448, 1000);
		assertEquals(448, hero("posX"));
		assertEquals(3, field(gate, "action"));
		moveHero(426, 175); // at the lever
		Emulator.press('5');
		assertTrue(waitUntil(() -> field(gate, "action") == 0));
		// Inside the box (x 448-512) the view aims at the box (480 - 104), not 52 behind the hero.
		assertTrue(holdUntil(RIGHT, () -> hero("posX") > 470 && hero("posX") < 512
				&& Emulator.getInt("Game", "targetCameraX") == 376 && Math.abs(Emulator.getInt("Game", "cameraX") - 376) <= 3));
		assertTrue(holdUntil(RIGHT, () -> Emulator.getInt("Game", "cameraX") > 400));
	}

	@Test
	public void kStage4TheLeverStartsTheBridgeBuilderWhosePlanksCloseTheFirePit() throws Exception {
		nextStage(580, 175, 4);
		Object riser = object(15);
		moveHero(194, 175);
		Emulator.press('5');
		assertTrue(waitUntil(() -> tile(19, 11) == 20));
		for (int column = 14; column <= 19; column++) {
			assertEquals(20, tile(column, 11));
		}
		int health = hero("health");
		assertTrue(holdUntil(RIGHT, () -> hero("posX") > 330));
		assertEquals(175, hero("posY"));
		assertEquals(health, hero("health"));
		assertEquals(192, field(riser, "posY")); // the riser (record value 0) stays down
	}

	/** Walks into the exit at (x, y), confirms the result screen and starts the next stage. */
	private static void nextStage(int x, int y, int stage) throws Exception {
		if (Emulator.getInt("Game", "screenState") != RESULT) { // the walk before may have reached it
			moveHero(x, y);
			assertTrue(holdUntil(RIGHT, () -> Emulator.getInt("Game", "screenState") == RESULT));
		}
		Thread.sleep(500);
		Emulator.press(LEFT_SOFT);
		assertEquals(STAGE_STORY, Emulator.waitForScreen(STAGE_STORY));
		assertEquals(stage, Emulator.getInt("Game", "stageIndex"));
		Emulator.press(LEFT_SOFT);
		assertEquals(9, Emulator.waitForScreen(9));
		for (int i = 0; i < 300 && Emulator.getInt("Game", "frameCounter") <= 75; i++) {
			Thread.sleep(100);
		}
		Emulator.press('5');
		assertEquals(PLAY, Emulator.waitForScreen(PLAY));
		Thread.sleep(1000);
	}

	/** Puts the hero at (x, y) and the view with him; the view follows only a moving hero. */
	private static void moveHero(int x, int y) throws Exception {
		Object hero = Emulator.get("Game", "hero");
		Emulator.setPosition(hero, x, y);
		Emulator.set("Game", "cameraX", x - 104);
		Thread.sleep(300);
	}

	/** Waits for the hero to stand: with Down held as he leaves a rope he lands crouching, and Up stands. */
	private static void standUp() throws Exception {
		assertTrue(waitUntil(() -> hero("action") == 0 || hero("action") == 11));
		if (hero("action") == 11) {
			Emulator.press(UP);
		}
		assertTrue(waitUntil(() -> hero("action") == 0));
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

	private static int tile(int column, int row) throws Exception {
		return ((byte[]) Emulator.get("Game", "tileIds"))[column + row * Emulator.getInt("Game", "tileRowStride")];
	}

	private static int hero(String name) throws Exception {
		return field(Emulator.get("Game", "hero"), name);
	}

	private static int field(Object sprite, String name) throws Exception {
		return ((Number) Emulator.get(sprite, name)).intValue();
	}

	/** Waits up to ten seconds, checking after every frame (see Emulator.waitForFrame). */
	private static boolean waitUntil(Callable<Boolean> condition) throws Exception {
		return waitUntil(condition, 10000);
	}

	private static boolean waitUntil(Callable<Boolean> condition, int millis) throws Exception {
		return Emulator.waitForFrame(condition, millis);
	}

	/** Holds a key down until the condition holds, at most five seconds. */
	private static boolean holdUntil(int keyCode, Callable<Boolean> condition) throws Exception {
		return holdUntil(keyCode, condition, 5000);
	}

	private static boolean holdUntil(int keyCode, Callable<Boolean> condition, int millis) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		try {
			return waitUntil(condition, millis);
		} finally {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
			Thread.sleep(150);
		}
	}
}
