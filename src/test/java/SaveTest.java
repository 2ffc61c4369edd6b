import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The record store /pop.sav kept in files (--rms file) across two runs of the MIDlet, and the
 * save layout's read and write rules. The first run is a JVM of its own (this class's main).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	private static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, DOWN = -2, MAIN_MENU = 2;
	private static File home;

	/** The first run: sound turned off in the options, then the first Easy stage cleared. */
	public static void main(String[] args) throws Exception {
		toMainMenu();
		for (int i = 0; i < 4; i++) {
			Emulator.press(DOWN);
		}
		Emulator.press(FIRE); // options
		Emulator.press(DOWN);
		Emulator.press(FIRE); // sound off
		Emulator.press(RIGHT_SOFT);
		// The stage's end opens the result screen, which stores the progress.
		Emulator.call("Game", "changeScreen", new Class<?>[] {int.class}, 15);
		for (int i = 0; i < 1000 && Emulator.getInt("Game", "stageIndex") != 1; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(500);
		System.exit(0);
	}

	private static void toMainMenu() throws Exception {
		Emulator.startWithFileStore();
		assertEquals(23, Emulator.waitForScreen(23)); // sound prompt
		Emulator.press(LEFT_SOFT);
		assertEquals(18, Emulator.waitForScreen(18));
		Emulator.press(FIRE);
		assertEquals(MAIN_MENU, Emulator.waitForScreen(MAIN_MENU));
	}

	@Test
	public void aSecondRunFindsTheFirstRunsProgressAndSoundFlag() throws Exception {
		home = Files.createTempDirectory("save").toFile();
		Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "SaveTest").inheritIO().start();
		assertEquals(0, first.waitFor());
		System.setProperty("user.home", home.getPath());
		toMainMenu();
		byte[] save = (byte[]) Emulator.get("Game", "saveData");
		assertEquals(1, save[2]); // sound off
		assertFalse((Boolean) Emulator.get("Game", "soundOn"));
		assertEquals(1, save[6]); // one Easy stage cleared
		assertEquals(1, save[9]); // next stage
		assertTrue(readShort(save, 36) > 0); // best score of Easy stage 1
		assertEquals(3, Emulator.getInt("Game", "menuIndex")); // the menu with continue
	}

	@Test
	public void bANewSaveStartsFromTheDefaultsThatSaveRecordWrites() throws Exception {
		Emulator.call("javax.microedition.rms.RecordStore", "deleteRecordStore", new Class<?>[] {String.class}, "/pop.sav");
		byte[] defaults = new byte[512];
		Emulator.set("Game", "saveData", defaults.clone());
		save(false); // no record yet: the buffer stays as it is
		assertArrayEquals(defaults, (byte[]) Emulator.get("Game", "saveData"));
		save(true);
		((byte[]) Emulator.get("Game", "saveData"))[6] = 5;
		save(false);
		assertArrayEquals(defaults, (byte[]) Emulator.get("Game", "saveData"));
	}

	@Test
	public void cShortsAreLittleEndianAndSignedAndAResetKeepsTheFirstTwoBytes() throws Exception {
		byte[] save = (byte[]) Emulator.get("Game", "saveData");
		Emulator.call("Game", "writeShortSave", new Class<?>[] {byte[].class, int.class, short.class}, save, 36, (short) -2);
		assertEquals((byte) 0xfe, save[36]);
		assertEquals((byte) 0xff, save[37]);
		assertEquals(-2, readShort(save, 36));
		save[0] = 1;
		save[1] = 2;
		save[2] = 1;
		Emulator.set("Game", "soundOn", false);
		Emulator.call("Game", "resetSaveData", new Class<?>[0]);
		byte[] reset = (byte[]) Emulator.get("Game", "saveData");
		assertEquals(1, reset[0]);
		assertEquals(2, reset[1]);
		assertEquals(0, reset[2] + reset[36] + reset[37]);
		assertTrue((Boolean) Emulator.get("Game", "soundOn"));
	}

	private static void save(boolean write) throws Exception {
		Emulator.call("Game", "saveRecord", new Class<?>[] {boolean.class}, write);
	}

	private static int readShort(byte[] save, int at) throws Exception {
		return (Short) Emulator.call("Game", "readShortSave", new Class<?>[] {byte[].class, int.class}, save, at);
	}
}
