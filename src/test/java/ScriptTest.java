import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Stage 0, then stage 5, on Easy through the real MIDlet: the camera at the map's ends, the
 * pick-ups and checkpoint kept across a retry, the partner's aim line, the scripts, and the script
 * ops' rules (scripts fed to Game.loadScripts while the game loop is held).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
	private static final int FIRE = -5, LEFT_SOFT = -6, UP = -1, LEFT = -3, RIGHT = -4;
	private static final int PLAY = 8, DIALOGUE = 21, CONFIRM = 12, RESULT = 15;

	@BeforeClass
	public static void playStageZero() throws Exception {
		Emulator.playStage(0);
	}

	@Test
	public void aThePartnersAimLineIsDrawnFromLevelAndRaised() throws Exception {
		// No stage hands the partner to the player, so the hand-off is set here.
		Emulator.set("Sprite", "inHero", true);
		Thread.sleep(300);
		Emulator.press('0');
		assertTrue(waitUntil(() -> partner("action") == 34));
		assertEquals(0, Emulator.getInt("Sprite", "ropeAngle"));
		assertEquals(Emulator.getInt("Sprite", "ropeStartY"), Emulator.getInt("Sprite", "ropeEndY"));
		assertTrue(ropeDrawn());
		assertTrue(holdUntil(UP, () -> Emulator.getInt("Sprite", "ropeAngle") >= 20));
		assertTrue(Emulator.getInt("Sprite", "ropeEndY") < Emulator.getInt("Sprite", "ropeStartY"));
		assertTrue(ropeDrawn());
		Emulator.press(FIRE);
		assertTrue(waitUntil(() -> partner("action") == 10));
		Emulator.set("Sprite", "inHero", false);
	}

	@Test
	public void bTheCameraStopsAtTheMapsLeftAndBottomEdges() throws Exception {
		assertTrue(holdUntil(LEFT, () -> hero("posX") < 30));
		assertTrue(Emulator.getInt("Game", "targetCameraX") < 0);
		// The view eases there over a few frames.
		assertTrue(waitUntil(() -> Emulator.getInt("Game", "cameraX") == 0));
		assertTrue(waitUntil(() -> Emulator.getInt("Game", "cameraY") == 208 - 174)); // the 13-row map's bottom
	}

	@Test
	public void cAPickUpAndTheCheckpointKeepTheirStateAcrossRetries() throws Exception {
		// The item at x 280 flies to the counter; the checkpoint at x 320 stores the stage.
		for (int i = 0; i < 20 && hero("posX") < 340; i++) {
			holdUntil(RIGHT, () -> Emulator.getInt("Game", "screenState") != PLAY || hero("posX") >= 340);
			while (Emulator.getInt("Game", "screenState") == DIALOGUE) {
				Emulator.press(LEFT_SOFT);
			}
		}
		assertTrue(waitUntil(() -> stats(3) == 1));
		assertEquals(320, Emulator.getInt("Game", "lastSaveX"));
		for (int retry = 0; retry < 2; retry++) {
			Emulator.setField(Emulator.get("Game", "hero"), "health", 0);
			assertEquals(CONFIRM, Emulator.waitForScreen(CONFIRM));
			Emulator.press(LEFT_SOFT);
			assertEquals(PLAY, Emulator.waitForScreen(PLAY));
			assertEquals(320, hero("posX"));
			// The stage's two items and checkpoint are read again into the same slots.
			assertEquals(3, Emulator.getInt("Sprite", "commandCount"));
			short[] log = (short[]) Emulator.get("Sprite", "commandBuffer");
			assertEquals(-1, log[2 * 8 + 1]); // the checkpoint stays used
			assertTrue(waitUntil(() -> stats(3) == 1));
		}
	}

	@Test
	public void dACameraTrackMovesTheViewToItsPointInsideTheMapAndShakesIt() throws Exception {
		// Op 11 to x 1000 by frame 4, with op 104 shaking; op 104 with 0 stops it at frame 20.
		run(script(7, track(1, -1, cmd(4, op(11, 1000, 0), op(104, 3)), cmd(20, op(104, 0)))), true);
		assertTrue(waitUntil(() -> Emulator.getInt("Game", "cameraX") == 640 - 208 && Emulator.getInt("Game", "shakeCount") == 3));
		assertTrue(waitUntil(() -> Math.abs(Emulator.getInt("Game", "cameraY")) == 3)); // about the top edge
		assertTrue(waitUntil(() -> Emulator.getInt("Game", "shakeCount") == 0 && stopped(0)));
		assertFalse((Boolean) Emulator.get("Game", "cameraLock"));
	}

	@Test
	public void eAnObjectTrackMovesItsObjectSetsItsActionAndFlagsAndOp100HidesIt() throws Exception {
		Object partner = Emulator.get("Game", "partner");
		int x = field(partner, "posX");
		run(script(7, track(2, 2, cmd(5, op(21, x + 40, 175), op(22, 27), op(23, 1, 0)), cmd(15, op(100, 2, 1, 0)))), true);
		assertTrue(waitUntil(() -> field(partner, "action") == 27 && field(partner, "posX") == x + 40));
		assertTrue((Boolean) Emulator.get(partner, "facingLeft")); // flag 1
		assertTrue(waitUntil(() -> stopped(0)));
		assertEquals(32, field(partner, "flags") & 32);
		run(script(7, track(2, 2, cmd(1, op(24, 1, 0), op(100, 2, 1, 1)))), true);
		assertTrue(waitUntil(() -> stopped(0)));
		assertFalse((Boolean) Emulator.get(partner, "facingLeft"));
		assertEquals(0, field(partner, "flags") & 32);
	}

	@Test
	public void fOp101ChainsTheNextScriptAndOps102And103PlayAndStopMusic() throws Exception {
		run(script(7, track(0, -1, cmd(1, op(101, 8), op(102, 2)))) + script(8, track(0, -1, cmd(3, op(104, 5)), cmd(6, op(103)))), false);
		assertTrue(waitUntil(() -> Emulator.getInt("Game", "currentTrack") == 2));
		assertTrue(waitUntil(() -> Emulator.getInt("Game", "shakeCount") == 5)); // script 8 runs
		assertTrue(waitUntil(() -> Emulator.getInt("Game", "currentTrack") == -1));
		assertTrue(stopped(0));
		// The chained script repeats until another script starts; this one also ends the shake.
		run(script(7, track(0, -1, cmd(1, op(104, 0)))), false);
		assertTrue(waitUntil(() -> stopped(0) && Emulator.getInt("Game", "shakeCount") == 0));
	}

	@Test
	public void gTheCameraStopsAtTheMapsRightEdgeOnTheWayToTheExit() throws Exception {
		Emulator.setField(Emulator.get("Game", "hero"), "posX", 500); // past the enemy, as PlayTest goes
		int[] most = {0};
		assertTrue(holdUntil(RIGHT, () -> {
			most[0] = Math.max(most[0], Emulator.getInt("Game", "cameraX"));
			return Emulator.getInt("Game", "screenState") == RESULT;
		}));
		assertEquals(640 - 208, most[0]);
		assertEquals(640 - 208, Emulator.getInt("Game", "cameraX"));
	}

	@Test
	public void hTheGuardsIntroScriptShowsItsTwoLines() throws Exception {
		Emulator.press(LEFT_SOFT);
		assertEquals(20, Emulator.waitForScreen(20)); // the next stage's story
		Emulator.call("Game", "startStage", new Class<?>[] {int.class}, 5); // see Emulator.playStage
		Emulator.press(LEFT_SOFT);
		assertEquals(9, Emulator.waitForScreen(9));
		assertTrue(waitUntil(() -> Emulator.getInt("Game", "frameCounter") > 75));
		Emulator.press('5');
		assertEquals(PLAY, Emulator.waitForScreen(PLAY));
		// Script 900 (x 168) opens the conversation; script 901 (x 280) the two-line intro.
		for (int i = 0; i < 20 && Emulator.getInt("Game", "dialogueMode") != 8; i++) {
			holdUntil(RIGHT, () -> Emulator.getInt("Game", "screenState") != PLAY);
			if (Emulator.getInt("Game", "dialogueMode") != 8) {
				Emulator.press(LEFT_SOFT);
			}
		}
		assertEquals(DIALOGUE, Emulator.getInt("Game", "screenState"));
		String[] text = (String[]) Emulator.get("Game", "dialoguePages");
		assertEquals(string(3, 0), text[0]);
		assertEquals(string(3, 1), text[1]);
		for (int i = 0; i < 6 && Emulator.getInt("Game", "screenState") == DIALOGUE; i++) {
			Emulator.press(LEFT_SOFT);
		}
		assertEquals(PLAY, Emulator.waitForScreen(PLAY));
		assertTrue(stopped(0) && stopped(1));
	}

	@Test
	public void iAnEventOfValueThreeEndsTheStageUnlessOp35NamesAnObjectThere() throws Exception {
		run(script(7, track(0, -1, cmd(1, op(35, 2, 3, 0)))), false); // the partner has id 2
		assertTrue(waitUntil(() -> stopped(0)));
		assertEquals(PLAY, Emulator.getInt("Game", "screenState"));
		run(script(7, track(0, -1, cmd(1, op(38, 3, 0)))), false);
		assertEquals(RESULT, Emulator.waitForScreen(RESULT));
	}

	/** Holds the game loop, gives Game the scripts and starts the first one, as a trigger does. */
	private static void run(String scripts, boolean blocking) throws Exception {
		Emulator.set("Game", "paused", true);
		Thread.sleep(300);
		String[] parts = scripts.split(",");
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(parts.length);
		for (String part : parts) {
			for (int i = 0; i < part.length(); i += 2) {
				data.write(Integer.parseInt(part.substring(i, i + 2), 16));
			}
		}
		Emulator.call("Game", "loadScripts", new Class<?>[] {byte[].class}, (Object) data.toByteArray());
		Emulator.set("Game", "inCutscene", blocking);
		Emulator.call("Game", "startScript", new Class<?>[] {int.class}, 0);
		Emulator.set("Game", "paused", false);
	}

	// Script bytes as loadScripts reads them, in hex: little-endian shorts, scripts joined by ",".
	private static String script(int id, String track) {
		return s(id) + "010000" + track + ",";
	}

	private static String track(int kind, int target, String... commands) {
		return b(kind) + "00" + (kind == 2 || kind == 3 ? s(target) : "") + s(commands.length) + String.join("", commands);
	}

	private static String cmd(int frame, String... ops) {
		return s(frame) + b(ops.length) + String.join("", ops);
	}

	/** An op and its short arguments (ops 23 and 24 take their four bytes as two shorts). */
	private static String op(int code, int... args) {
		StringBuilder text = new StringBuilder(b(code));
		for (int arg : args) {
			text.append(s(arg));
		}
		return text.toString();
	}

	private static String b(int value) {
		return String.format("%02x", value & 255);
	}

	private static String s(int value) {
		return b(value) + b(value >> 8);
	}

	private static boolean stopped(int script) throws Exception {
		return ((short[]) Emulator.get("Game", "scriptState"))[script] == -2;
	}

	/** Game advances the rope frame after it has drawn every link of the line. */
	private static boolean ropeDrawn() throws Exception {
		int frame = Emulator.getInt("Sprite", "ropeFrame");
		return waitUntil(() -> Emulator.getInt("Sprite", "ropeFrame") != frame);
	}

	private static String string(int table, int index) throws Exception {
		return (String) Emulator.call("Game", "getString", new Class<?>[] {int.class, int.class}, table, index);
	}

	private static int stats(int index) throws Exception {
		return ((int[]) Emulator.get("Game", "stats"))[index];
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

	/** Polls for up to five seconds. */
	private static boolean waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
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
			return waitUntil(condition);
		} finally {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
			Thread.sleep(150);
		}
	}
}
