import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void theMidletStartsAndGamesScreenLoopRuns() throws Exception {
		Emulator.start();
		// SCREEN_LOGO is the first screen after the start screen.
		assertEquals(1, Emulator.waitForScreen(1));
		int frames = Emulator.getInt("Game", "frameCounter");
		Thread.sleep(500);
		assertTrue(Emulator.getInt("Game", "frameCounter") > frames);
	}
}
