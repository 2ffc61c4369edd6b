import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The pause menu and losing focus, run as a player runs them: keys sent to the real MIDlet's
 * canvas, and the host's pause and resume of the MIDlet (what the window does when it is
 * iconified and restored). One MIDlet run, so the tests go in name order; the exit goes last.
 * Each key waits for its effect, so that two keys never fall into one frame.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	private static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, DOWN = -2;
	private static final int MAIN_MENU = 2, PLAY = 8, PAUSE = 14;

	interface Check {
		boolean holds() throws Exception;
	}

	@BeforeClass
	public static void startAtTheMainMenu() throws Exception {
		Emulator.start();
		assertEquals(23, Emulator.waitForScreen(23)); // sound prompt
		Emulator.press(LEFT_SOFT);
		assertEquals(18, Emulator.waitForScreen(18)); // title
		Emulator.press(FIRE);
		assertEquals(MAIN_MENU, Emulator.waitForScreen(MAIN_MENU));
	}

	@Test
	public void aLosingFocusOutsidePlayKeepsTheScreenAndGoesOn() throws Exception {
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue((Boolean) Emulator.get("Game", "paused"));
		MIDletBridge.getMIDletAccess().startApp();
		int frames = Emulator.getInt("Game", "frameCounter");
		assertTrue(until(() -> Emulator.getInt("Game", "frameCounter") > frames + 2));
		assertEquals(MAIN_MENU, Emulator.getInt("Game", "screenState"));
	}

	@Test
	public void bLosingFocusInPlayStopsTheMusicAndOpensThePauseMenu() throws Exception {
		startPlay();
		assertTrue(until(() -> Emulator.getInt("Game", "currentTrack") == 3)); // the stage music
		assertTrue(until(() -> Emulator.getInt("Game", "loadPhase") == -1));
		Object player = Emulator.get("Game", "musicPlayer");
		// Where the host can't play MIDI, its player reports started with nothing playing, or
		// fails to start inside Game's try; either way the game goes on.
		boolean started = player != null && ((javax.microedition.media.Player) player).getState() == 400;
		MIDletBridge.getMIDletAccess().pauseApp();
		assertNull(Emulator.get("Game", "musicPlayer"));
		MIDletBridge.getMIDletAccess().startApp();
		assertEquals(PAUSE, Emulator.waitForScreen(PAUSE));
		Emulator.press(FIRE); // resume
		assertEquals(PLAY, Emulator.waitForScreen(PLAY));
		assertEquals(started ? 3 : -1, Emulator.getInt("Game", "currentTrack"));
	}

	@Test
	public void bPauseKeyInPlayStopsTheMusicAndResumeStartsItAgain() throws Exception {
		Emulator.call("Game", "playTrackOnce", new Class<?>[] {int.class, int.class}, 3, 1);
		Object player = Emulator.get("Game", "musicPlayer");
		boolean started = player != null && ((javax.microedition.media.Player) player).getState() == 400;
		pause();
		assertNull(Emulator.get("Game", "musicPlayer"));
		Emulator.press(FIRE); // resume
		assertEquals(PLAY, Emulator.waitForScreen(PLAY));
		assertEquals(started ? 3 : -1, Emulator.getInt("Game", "currentTrack"));
	}

	@Test
	public void cHiddenSequencesInThePauseMenuToggleTheirFlags() throws Exception {
		pause();
		keys(49, 48, 48, 54);
		assertTrue((Boolean) Emulator.get("Game", "allStagesOpen"));
		keys(55, 52, 48, 57);
		assertTrue((Boolean) Emulator.get("Sprite", "debug"));
		keys(54, 55, 51, 42);
		assertTrue((Boolean) Emulator.get("Game", "cheatMode"));
		keys(54, 55, 51, 48); // one key off: nothing changes
		assertTrue((Boolean) Emulator.get("Game", "cheatMode"));
	}

	@Test
	public void dOptionsSoundAndHelpComeBackToThePauseMenu() throws Exception {
		row(2);
		assertTrue(until(() -> Emulator.getInt("Game", "menuIndex") == 6));
		row(1); // sound off
		assertTrue(until(() -> !(Boolean) Emulator.get("Game", "soundOn")));
		Emulator.press(RIGHT_SOFT);
		assertTrue(until(() -> Emulator.getInt("Game", "menuIndex") == 1));
		assertEquals(1, ((byte[]) Emulator.get("Game", "saveData"))[2]);
		row(3);
		assertTrue(until(() -> Emulator.getInt("Game", "menuIndex") == 7));
		Emulator.press(FIRE);
		assertEquals(5, Emulator.waitForScreen(5)); // help text
		Emulator.press(RIGHT_SOFT);
		assertEquals(PAUSE, Emulator.waitForScreen(PAUSE));
		Emulator.press(RIGHT_SOFT);
		assertTrue(until(() -> Emulator.getInt("Game", "menuIndex") == 1));
	}

	@Test
	public void eRestartAsksFirstThenRestartsTheStage() throws Exception {
		row(1);
		assertTrue(until(PauseTest::boxOpen));
		Emulator.press(RIGHT_SOFT);
		assertTrue(until(() -> !boxOpen()));
		assertEquals(PAUSE, Emulator.getInt("Game", "screenState"));
		Emulator.press(FIRE);
		assertTrue(until(PauseTest::boxOpen));
		Emulator.press(LEFT_SOFT);
		assertEquals(PLAY, Emulator.waitForScreen(PLAY));
	}

	@Test
	public void fQuitToTheMainMenuAsksFirst() throws Exception {
		pause();
		row(4);
		assertTrue(until(PauseTest::boxOpen));
		Emulator.press(LEFT_SOFT);
		assertEquals(MAIN_MENU, Emulator.waitForScreen(MAIN_MENU));
	}

	@Test
	public void gExitAsksFirstThenEndsTheMidlet() throws Exception {
		startPlay();
		pause();
		row(5);
		assertTrue(until(PauseTest::boxOpen));
		Emulator.press(LEFT_SOFT);
		// The host shows its launcher in place of the ended MIDlet.
		assertTrue(until(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GloftPOPZ)));
	}

	/** From the main menu: new game, Easy, the story skipped, the loading screen's key. */
	private static void startPlay() throws Exception {
		Emulator.set("Game", "selectedRow", 0);
		Emulator.press(FIRE);
		assertTrue(until(() -> Emulator.getInt("Game", "menuIndex") == 4));
		Emulator.press(FIRE);
		assertEquals(20, Emulator.waitForScreen(20));
		Emulator.press(LEFT_SOFT);
		assertEquals(9, Emulator.waitForScreen(9));
		for (int i = 0; i < 100 && Emulator.getInt("Game", "screenState") == 9; i++) {
			Emulator.press(53);
		}
		assertEquals(PLAY, Emulator.waitForScreen(PLAY));
	}

	/** Play takes keys once the first frames after the stage start are over. */
	private static void pause() throws Exception {
		assertTrue(until(() -> Emulator.getInt("Game", "loadPhase") == -1));
		Emulator.press(LEFT_SOFT);
		assertEquals(PAUSE, Emulator.waitForScreen(PAUSE));
	}

	/** Selects a row of the menu shown, from its top. */
	private static void row(int row) throws Exception {
		Emulator.set("Game", "selectedRow", 0);
		for (int i = 1; i <= row; i++) {
			final int next = i;
			Emulator.press(DOWN);
			assertTrue(until(() -> Emulator.getInt("Game", "selectedRow") == next));
		}
		Emulator.press(FIRE);
	}

	/** Digit and star keys, each waiting until the sequence history has taken it. */
	private static void keys(int... codes) throws Exception {
		for (int code : codes) {
			final int bit = code == 42 ? 2048 : 1 << (code - 48);
			Emulator.press(code);
			assertTrue(until(() -> {
				int[] history = (int[]) Emulator.get("Game", "comboHistory");
				return history == null || history[3] == bit || history[3] == 0;
			}));
		}
	}

	private static boolean boxOpen() throws Exception {
		return (Boolean) Emulator.get("Game", "confirmBoxOpen");
	}

	/** Waits at most ten seconds for the check to hold; returns whether it holds. */
	private static boolean until(Check check) throws Exception {
		for (int i = 0; i < 1000 && !check.holds(); i++) {
			Thread.sleep(10);
		}
		return check.holds();
	}
}
