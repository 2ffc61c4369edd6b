import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one Game canvas, shows it and runs its frame loop on a thread.
 */
public final class GloftPOPZ extends MIDlet {
	static GloftPOPZ instance;
	static Display display;
	private Game game;

	public GloftPOPZ() {
		instance = this;
	}

	protected final void startApp() {
		display = Display.getDisplay(this);
		// A resumed MIDlet still shows its canvas and its loop is still running: the host does not
		// tell the canvas of the pause, so the MIDlet does (setCurrent on the same canvas would
		// queue its hideNotify after its showNotify and leave the game paused).
		if (game == null) {
			game = new Game();
			display.setCurrent(game);
			new Thread(game).start();
			return;
		}
		game.showNotify();
	}

	protected final void pauseApp() {
		game.hideNotify();
	}

	protected final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
