import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Every path from the start to the main menu and through its entries, run as a player runs them:
 * keys sent to the canvas of the real MIDlet. One MIDlet run, so the tests go in name order and
 * each goes back to the main menu after; the exit goes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	private static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	private static final int MAIN_MENU = 2, STAGE_STORY = 20;

	@BeforeClass
	public static void startWithTwoStagesClearedOnEasy() throws Exception {
		Emulator.start();
		// No record is stored yet, so loading it leaves this progress in place.
		save()[6] = 2;
		save()[9] = 2;
		assertEquals(26, Emulator.waitForScreen(26)); // splash, after the logo
		assertEquals(23, Emulator.waitForScreen(23)); // sound prompt
		Emulator.press(LEFT_SOFT);
		assertEquals(18, Emulator.waitForScreen(18)); // title, "press 5"
		Emulator.press(FIRE);
		assertEquals(MAIN_MENU, Emulator.waitForScreen(MAIN_MENU));
	}

	@Test
	public void aContinueOpensTheSavedNextStage() throws Exception {
		assertEquals(3, menu()); // the main menu that starts with continue
		open(2);
		assertEquals(STAGE_STORY, Emulator.waitForScreen(STAGE_STORY));
		assertEquals(2, Emulator.getInt("Game", "stageIndex"));
	}

	@Test
	public void bStageSelectListsTheStagesClearedPlusOne() throws Exception {
		open(3);
		Emulator.press(FIRE); // Easy
		assertEquals(2, menu());
		assertEquals(3, Emulator.getInt("Game", "maxStage"));
		Emulator.press(DOWN);
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		assertEquals(STAGE_STORY, Emulator.waitForScreen(STAGE_STORY));
		assertEquals(2, Emulator.getInt("Game", "stageIndex"));
	}

	@Test
	public void bStageSelectThenContinueOnEveryResultScreenOpensEachNextStage() throws Exception {
		open(3);
		Emulator.press(FIRE); // Easy
		Emulator.press(FIRE); // stage 1
		assertEquals(STAGE_STORY, Emulator.waitForScreen(STAGE_STORY));
		for (int stage = 1; stage < 7; stage++) {
			// The stage's end opens the result screen, whose first frame counts the stage cleared.
			Emulator.call("Game", "changeScreen", new Class<?>[] {int.class}, 15);
			for (int i = 0; i < 1000 && Emulator.getInt("Game", "stageIndex") != stage; i++) {
				Thread.sleep(10);
			}
			Emulator.press(LEFT_SOFT); // continue
			assertEquals(STAGE_STORY, Emulator.waitForScreen(STAGE_STORY));
			assertEquals(stage, Emulator.getInt("Game", "stageIndex"));
		}
	}

	@Test
	public void cNewGameAsksBeforeErasingProgress() throws Exception {
		open(1);
		assertEquals(4, menu());
		Emulator.press(FIRE); // Easy has progress
		assertTrue(boxOpen());
		Emulator.press(LEFT_SOFT);
		assertEquals(STAGE_STORY, Emulator.waitForScreen(STAGE_STORY));
		assertEquals(0, Emulator.getInt("Game", "stageIndex"));
		assertEquals(0, save()[6] + save()[9]);
		backToMainMenu();
		assertEquals(MAIN_MENU, Emulator.getInt("Game", "screenState"));
		assertEquals(0, menu()); // nothing left to continue
	}

	@Test
	public void dOnlineEntryAndMoreGamesPromptOpenTheOnlineMenu() throws Exception {
		open(85);
		assertEquals(7, Emulator.waitForScreen(7));
		Emulator.press(FIRE);
		assertEquals(MAIN_MENU, Emulator.waitForScreen(MAIN_MENU));
		// The prompt has no opener in the game; it is entered here as its own screen.
		Emulator.call("Game", "changeScreen", new Class<?>[] {int.class}, 27);
		Emulator.press(FIRE);
		assertEquals(7, Emulator.waitForScreen(7));
		Emulator.press(RIGHT_SOFT);
		assertEquals(MAIN_MENU, Emulator.waitForScreen(MAIN_MENU));
	}

	@Test
	public void eHighScoresTurnThroughTheDifficulties() throws Exception {
		open(5);
		assertEquals(4, Emulator.waitForScreen(4));
		Emulator.press(LEFT);
		assertEquals(2, Emulator.getInt("Game", "highScoreDifficulty"));
		Emulator.press(RIGHT);
		assertEquals(0, Emulator.getInt("Game", "highScoreDifficulty"));
	}

	@Test
	public void fOptionsToggleSoundAndEraseTheSaveAfterItsConfirm() throws Exception {
		save()[4] = 1;
		open(4);
		assertEquals(5, menu());
		boolean music = (Boolean) Emulator.get("Game", "musicOn");
		Emulator.press(FIRE);
		assertEquals(!music, Emulator.get("Game", "musicOn"));
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		assertEquals(false, Emulator.get("Game", "soundOn"));
		Emulator.press(RIGHT_SOFT);
		assertEquals(1, save()[2]); // the sound flag is stored on leaving
		open(4);
		Emulator.press(UP); // wraps to the last row
		Emulator.press(FIRE);
		assertTrue(boxOpen());
		Emulator.press(LEFT_SOFT);
		assertEquals(0, save()[4]);
		assertEquals(true, Emulator.get("Game", "soundOn"));
	}

	@Test
	public void gHelpShowsBothTopicsPageByPage() throws Exception {
		open(6);
		Emulator.press(FIRE);
		assertEquals(5, Emulator.waitForScreen(5));
		Emulator.press(RIGHT);
		assertEquals(1, Emulator.getInt("Game", "selectedRow"));
		Emulator.press(RIGHT_SOFT);
		assertEquals(7, menu());
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		assertEquals(5, Emulator.waitForScreen(5));
		assertEquals(1, Emulator.getInt("Game", "helpPageSet"));
		Emulator.press(LEFT); // wraps to the topic's last page
		assertEquals(5, Emulator.getInt("Game", "selectedRow"));
	}

	@Test
	public void hAboutShowsTheVersionAndScrolls() throws Exception {
		open(7);
		assertEquals(6, Emulator.waitForScreen(6));
		String text = ((String[][]) Emulator.get("Game", "stringTables"))[1][0];
		assertTrue(text.contains(" 1.0.0") && !text.contains("X.X.X"));
		int scroll = Emulator.getInt("Game", "textScrollY");
		Thread.sleep(300);
		assertTrue(Emulator.getInt("Game", "textScrollY") < scroll);
	}

	@Test
	public void mMainMenuWrapsWhileTheDifficultyListStops() throws Exception {
		select(8);
		Emulator.press(DOWN);
		assertEquals(0, Emulator.getInt("Game", "selectedRow"));
		Emulator.press(UP);
		assertEquals(7, Emulator.getInt("Game", "selectedRow"));
		open(1);
		Emulator.press(UP);
		assertEquals(0, Emulator.getInt("Game", "selectedRow"));
		for (int i = 0; i < 3; i++) {
			Emulator.press(DOWN);
		}
		assertEquals(2, Emulator.getInt("Game", "selectedRow"));
	}

	@Test
	public void nLockedDifficultiesRefuseUntilUnlocked() throws Exception {
		open(1);
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		assertEquals(MAIN_MENU, Emulator.getInt("Game", "screenState"));
		assertEquals(4, menu());
		save()[4] = 1;
		Emulator.press(FIRE);
		assertEquals(STAGE_STORY, Emulator.waitForScreen(STAGE_STORY));
		assertEquals(1, Emulator.getInt("Game", "difficulty"));
	}

	@Test
	public void oConfirmBoxHoldsTheSelectionAndBackClosesIt() throws Exception {
		open(8);
		assertTrue(boxOpen());
		Emulator.press(UP);
		assertEquals(7, Emulator.getInt("Game", "selectedRow"));
		Emulator.press(RIGHT_SOFT);
		assertFalse(boxOpen());
		assertEquals(MAIN_MENU, Emulator.getInt("Game", "screenState"));
	}

	@Test
	public void zExitAsksThenEndsTheMidlet() throws Exception {
		open(8);
		Emulator.press(LEFT_SOFT);
		assertEquals(11, Emulator.waitForScreen(11));
		for (int i = 0; i < 300 && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftPOPZ"); i++) {
			Thread.sleep(10);
		}
		// The emulator's launcher takes the place of the ended MIDlet.
		assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftPOPZ"));
	}

	private static byte[] save() throws Exception {
		return (byte[]) Emulator.get("Game", "saveData");
	}

	private static int menu() throws Exception {
		return Emulator.getInt("Game", "menuIndex");
	}

	private static boolean boxOpen() throws Exception {
		return (Boolean) Emulator.get("Game", "confirmBoxOpen");
	}

	/** Moves the selection down to the row holding the item. */
	private static void select(int item) throws Exception {
		int[] items = ((int[][]) Emulator.get("Game", "menuItems"))[menu()];
		for (int i = 0; i < items.length && items[Emulator.getInt("Game", "selectedRow")] != item; i++) {
			Emulator.press(DOWN);
		}
	}

	private static void open(int item) throws Exception {
		select(item);
		Emulator.press(FIRE);
	}

	@After
	public void backToMainMenu() throws Exception {
		for (int i = 0; i < 8 && Emulator.getInt("Game", "stackTop") >= 0; i++) {
			Emulator.press(RIGHT_SOFT);
		}
	}
}
