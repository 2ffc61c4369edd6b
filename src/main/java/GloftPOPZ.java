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
		// A resumed MIDlet shows the canvas it already has; its loop is still running.
		if (game == null) {
			game = new Game();
			display.setCurrent(game);
			new Thread(game).start();
			return;
		}
		display.setCurrent(game);
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
