import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The hero's moves on the tile map of stage index 1, keys sent to the real MIDlet's canvas: the
 * ledge of the three-tile block (columns 14-16, top row 8 at y 128: hanging puts the feet on
 * y 127), the stage wall, a thin floor, the spike pit (columns 23-25, spikes in row 12) under the timed floor. One
 * MIDlet run, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoveTest {
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	private static final int HANG = 27, DEATH = 38;

	@BeforeClass
	public static void playStageOne() throws Exception {
		Emulator.playStage(1);
	}

	@Test
	public void aHangingFromTheLedgeDownDropsTheHeroToTheFloor() throws Exception {
		place(210, 175, false);
		// A jump beside the block takes hold of its top edge; the jump uses up the press.
		assertTrue(holdUntil(UP, () -> hero("action") == HANG));
		assertEquals(224, hero("posX"));
		assertEquals(127, hero("posY"));
		tap(DOWN); // lets go: the fall (24) lasts a frame, and the hero stands on the floor
		assertTrue(waitUntil(() -> hero("posY") == 175 && hero("action") == 0));
	}

	@Test
	public void bFromTheLedgeUpPullsTheHeroOntoIt() throws Exception {
		place(210, 175, false);
		assertTrue(holdUntil(UP, () -> hero("action") == HANG));
		Emulator.press(UP);
		assertTrue(waitUntil(() -> hero("action") == 0 && hero("posY") == 127));
		assertEquals(232, hero("posX")); // the middle of the block's first column
	}

	@Test
	public void cAFallCatchesOnlyTheLedgeTheHeroFaces() throws Exception {
		place(216, 100, true);
		assertTrue(waitUntil(() -> hero("posY") == 175 && hero("action") == 0));
		place(216, 100, false);
		assertTrue(waitUntil(() -> hero("action") == HANG && hero("posY") == 127));
		tap(DOWN);
		assertTrue(waitUntil(() -> hero("posY") == 175 && hero("action") == 0));
	}

	@Test
	public void cWalkingIntoTheBlockClimbsItButNotTheTallerStageWall() throws Exception {
		place(200, 175, false);
		assertTrue(holdUntil(RIGHT, () -> hero("posY") == 127)); // three tiles up (32), on its top
		place(60, 175, true);
		// Column 0 reaches over his head: he runs up it (8) and drops back, inside the stage.
		assertTrue(holdUntil(LEFT, () -> hero("action") == 8));
		assertTrue(waitUntil(() -> hero("action") == 0 && hero("posY") == 175));
		assertEquals(23, hero("posX"));
	}

	@Test
	public void dAJumpFromBelowRisesThroughAThinFloorOntoItsTop() throws Exception {
		// Stage index 1 has no thin floor: three cells of tile 10 ('-') go into row 8, columns 3-5,
		// as high as stage index 0's thin floor (48 pixels over the floor).
		byte[] tiles = (byte[]) Emulator.get("Game", "tileIds");
		int width = Emulator.getInt("Game", "tileRowStride");
		for (int col = 3; col <= 5; col++) {
			tiles[8 * width + col] = 10;
		}
		place(72, 175, false);
		assertTrue(holdUntil(UP, () -> hero("posY") == 127));
	}

	@Test
	public void eTheSpikesUnderTheOpenTimedFloorKill() throws Exception {
		Object floor = Emulator.call("Game", "findObjectById", new Class<?>[] {int.class}, 16);
		place(350, 175, false);
		assertTrue(waitUntil(() -> field(floor, "action") == 1)); // open
		assertTrue(holdUntil(RIGHT, () -> hero("action") == DEATH));
		assertEquals(12, Emulator.waitForScreen(12)); // retry
	}

	private static int hero(String name) throws Exception {
		return field(Emulator.get("Game", "hero"), name);
	}

	private static int field(Object sprite, String name) throws Exception {
		return ((Number) Emulator.get(sprite, name)).intValue();
	}

	/** Puts the hero at rest at x, y (feet), facing as told. */
	private static void place(int x, int y, boolean facingLeft) throws Exception {
		Object hero = Emulator.get("Game", "hero");
		Emulator.setField(hero, "posX", x);
		Emulator.setField(hero, "fixedX", x << 8); // posX in 1/256 pixels
		Emulator.setField(hero, "posY", y);
		Emulator.setField(hero, "fixedY", y << 8);
		java.lang.reflect.Field field = hero.getClass().getDeclaredField("facingLeft");
		field.setAccessible(true);
		field.setBoolean(hero, facingLeft);
		Thread.sleep(200);
	}

	/** A press released at once: the game sees it in one frame only. */
	private static void tap(int keyCode) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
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
