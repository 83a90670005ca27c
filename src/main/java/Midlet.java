import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet implements Runnable {
	public Display display;

	private GameView gameView;

	private Thread gameThread;
	private boolean exitRequested = false;
	private boolean firstRun = true;

	public Midlet() {
		display = Display.getDisplay(this);

		gameView = new GameView(display);
		gameThread = new Thread(this);
	}

	public void startApp() {
		// An empty display means nothing has been shown yet, so this is the first start; any later
		// call is a resume and must not start the thread a second time.
		// cold start
		if (display.getCurrent() == null) {
			display.setCurrent(gameView);
			gameThread.start();
		}
		// resume: the game opens its pause menu
		else if (gameView.game != null)
			gameView.game.pauseGame();
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {
		// Ends the game loop when the system destroys the MIDlet.
		exitRequested = true;
		// Game is still null while the intro runs, so sound and music are only shut down once it
		// exists.
		if (gameView.game != null) { // game is null if app destroyed during intro
			gameView.game.soundPlayer.close();
			if (gameView.game.settingsChecked)
				gameView.game.saveSettings();
		}

		notifyDestroyed();
	}

	public void run() {
		long start = 0;

		while (!exitRequested) {
			start = System.currentTimeMillis();

			// retrieve data stored in jad
			if (firstRun && gameView.game != null) {
				gameView.game.version = getAppProperty("MIDlet-Version");

				try {	gameView.game.presetLanguage = Integer.parseInt(getAppProperty("Gyrox-Language")); }
				catch (Exception e) {}

				try {	gameView.game.buildId = Integer.parseInt(getAppProperty("Gyrox-Build_ID")); }
				catch (Exception e) {}

				firstRun = false;
			}

			if (gameView.game != null && gameView.game.finished)
				exitRequested = true;

			// pause when not shown
			if (!gameView.isShown() && gameView.game != null)
				gameView.game.pauseGame();

			gameView.renderFrame();

			// limit fps
			if (gameView.game != null && gameView.game.limitFrames) {
				long delta = System.currentTimeMillis() - start;
				// Pads each frame to at least 36 ms, capping the loop near 27 fps.
				if (delta < 36)
					try { Thread.sleep(36 - delta); }
					catch (Exception e) {}
			}
		} // while !exitRequested
		// Reached after the game reports finished, or once the system has destroyed the MIDlet.
		destroyApp(false);
	}
}
