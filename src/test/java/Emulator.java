import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Runs the MIDlet in MicroEmulator without a window, as a player would start it, and reads and
 * sets the game's static state through the MIDlet's own class loader.
 */
final class Emulator {
	private static ClassLoader loader;

	static synchronized void start() throws Exception {
		if (loader != null) {
			return;
		}
		Headless.main(new String[] {"--resizableDevice", "208", "208", "GloftPOPZ", "--propertiesjad", "GloftPOPZ.jad"});
		for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == null; i++) {
			Thread.sleep(10);
		}
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/** As start(), with the record store kept in files under user.home, as the window run keeps it. */
	static synchronized void startWithFileStore() throws Exception {
		Headless.main(new String[] {"--rms", "file", "--resizableDevice", "208", "208", "GloftPOPZ", "--propertiesjad", "GloftPOPZ.jad"});
		for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == null; i++) {
			Thread.sleep(10);
		}
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	static Object get(String owner, String name) throws Exception {
		Field field = loader.loadClass(owner).getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static Object get(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	static int getInt(String owner, String name) throws Exception {
		return ((Number) get(owner, name)).intValue();
	}

	static void set(String owner, String name, Object value) throws Exception {
		Field field = loader.loadClass(owner).getDeclaredField(name);
		field.setAccessible(true);
		betweenFrames(() -> field.set(null, value));
	}

	/** Sets a field of a sprite, as set() sets a static one. */
	static void setField(Object sprite, String name, int value) throws Exception {
		Field field = sprite.getClass().getDeclaredField(name);
		field.setAccessible(true);
		betweenFrames(() -> field.setInt(sprite, value));
	}

	/** Puts a sprite at (x, y) in one write, so that no frame sees it moved on one axis only. */
	static void setPosition(Object sprite, int x, int y) throws Exception {
		Field posX = sprite.getClass().getDeclaredField("posX");
		Field posY = sprite.getClass().getDeclaredField("posY");
		posX.setAccessible(true);
		posY.setAccessible(true);
		betweenFrames(() -> {
			posX.setInt(sprite, x);
			posY.setInt(sprite, y);
		});
	}

	private interface Write {
		void run() throws ReflectiveOperationException;
	}

	/**
	 * Makes the write in the display's event thread, which runs the game's frames in paint, and
	 * waits for it: each frame writes the sprites' positions back from their fixed-point copies,
	 * so a write from this thread that landed inside a frame would be lost. What the write throws
	 * is thrown here.
	 */
	private static void betweenFrames(Write write) throws Exception {
		CountDownLatch written = new CountDownLatch(1);
		ReflectiveOperationException[] failure = new ReflectiveOperationException[1];
		MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(() -> {
			try {
				write.run();
			} catch (ReflectiveOperationException e) {
				failure[0] = e;
			} finally {
				written.countDown();
			}
		});
		if (!written.await(10, TimeUnit.SECONDS)) {
			throw new IllegalStateException("the display ran no events");
		}
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/**
	 * Calls a static method between frames, as the game's own calls run: a screen change made
	 * from this thread in the middle of a frame lets that frame draw the old screen with the new
	 * screen's state, and an exception it throws there leaves the font's text range set, so that
	 * every later frame fails before it takes the keys.
	 */
	static Object call(String owner, String name, Class<?>[] types, Object... args) throws Exception {
		Method method = loader.loadClass(owner).getDeclaredMethod(name, types);
		method.setAccessible(true);
		Object[] result = new Object[1];
		betweenFrames(() -> result[0] = method.invoke(null, args));
		return result[0];
	}

	/** Presses and releases a key on the canvas, as the device's keypad does. */
	static void press(int keyCode) throws Exception {
		// The same display takes the release, even when the press has ended the MIDlet.
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		Thread.sleep(150);
		display.keyReleased(keyCode);
		Thread.sleep(150);
	}

	/** Waits until the game shows the screen, at most ten seconds; returns the screen shown. */
	static int waitForScreen(int screen) throws Exception {
		for (int i = 0; i < 1000 && getInt("Game", "screenState") != screen; i++) {
			Thread.sleep(10);
		}
		return getInt("Game", "screenState");
	}

	/** Run by the display after each frame it draws, while a waitForFrame is waiting. */
	private static volatile Runnable afterFrame;
	private static boolean watching;

	/**
	 * Waits until the condition holds, at most the given time. It is checked after every frame, in
	 * the display's event thread as soon as the frame is drawn: a frame that follows the one before
	 * within the same millisecond skips the game's frame cap, so a state that lasts a few frames
	 * can come and go between two polls from this thread. What the condition throws is thrown here.
	 */
	static boolean waitForFrame(Callable<Boolean> condition, long millis) throws Exception {
		if (condition.call()) {
			return true;
		}
		CountDownLatch held = new CountDownLatch(1);
		Exception[] failure = new Exception[1];
		afterFrame = () -> {
			try {
				if (held.getCount() > 0 && condition.call()) {
					held.countDown();
				}
			} catch (Exception e) {
				failure[0] = e;
				held.countDown();
			}
		};
		watchFrames();
		try {
			boolean met = held.await(millis, TimeUnit.MILLISECONDS);
			if (failure[0] != null) {
				throw failure[0];
			}
			return met;
		} finally {
			afterFrame = null;
		}
	}

	/** Has the display run afterFrame after each frame; the display keeps the one listener. */
	private static synchronized void watchFrames() throws Exception {
		if (watching) {
			return;
		}
		Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
		context.setAccessible(true);
		DisplayComponent display = ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent();
		display.addDisplayRepaintListener(image -> {
			Runnable check = afterFrame;
			if (check != null) {
				check.run();
			}
		});
		watching = true;
	}

	/** From the start to play on the given stage (0-6) on Easy, through the menu's new game. */
	static void playStage(int stage) throws Exception {
		start();
		waitForScreen(23); // sound prompt
		press(-6);
		waitForScreen(18); // title
		press(-5);
		waitForScreen(2);
		press(-5); // new game
		Thread.sleep(300);
		press(-5); // Easy
		waitForScreen(20); // stage story, which stage play begins with
		// The story of that stage, opened as the menu's stage select opens it: the story lays out its
		// text once, so a stage index changed under it leaves it drawing the new text by the old
		// line breaks, which fails in every frame once it reaches a line past the text's end.
		call("Game", "startStage", new Class<?>[] {int.class}, stage);
		press(-6);
		waitForScreen(9); // loading; the bar fills over 71 frames
		for (int i = 0; i < 300 && getInt("Game", "frameCounter") <= 75; i++) {
			Thread.sleep(100);
		}
		press('5');
		waitForScreen(8);
		Thread.sleep(1000);
	}
}
