/*
 * Stand-in for the maker's online "more games" menu, which can't be had here. It holds only the
 * members Game calls: it is always available, shows the message it was given on a plain screen,
 * and closes on the confirm (25) or back (26) action codes that Game's updateOnlineMenu passes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class OnlineMenu {
	private static int width;
	private static int height;
	private static String message = "";

	static void init(MIDlet midlet, Display display, int screenWidth, int screenHeight) {
		width = screenWidth;
		height = screenHeight;
	}

	static int getVariant() {
		return 0;
	}

	static boolean isAvailable() {
		return true;
	}

	static void showMessage(String text, int mode) {
		message = text;
	}

	static boolean handleKey(int action) {
		return action == 25 || action == 26;
	}

	static void paint(Graphics graphics) {
		graphics.setClip(0, 0, width, height);
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(0xffffff);
		graphics.drawString(message, width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
	}
}
