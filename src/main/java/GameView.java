/*
 * Shows an intro logo centered on black for two renderFrame calls, builds the Game on the third
 * and from then on has the game paint and flushes each frame; keys and hiding are ignored until
 * the game exists.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas {
	public Game game;
	private Display display;

	private int introStep;

	public Image logo;
	private Graphics graphics;

	public GameView(Display display) {
		// Passing false keeps key events delivered to keyPressed and keyReleased.
		super(false);

		this.display = display;

		setFullScreenMode(true);

		try { logo = Image.createImage("/01gyroxlogo.png"); }
		catch (Exception e) {}

		graphics = getGraphics();
	}

	public final void renderFrame() {
		// Returning before the increment keeps introStep at 3, so later calls always paint the
		// game.
		if (introStep == 3) { // game
			for (int paintFrame = 0; paintFrame < 1; paintFrame++) {
				game.paint(graphics);
			}
			flushGraphics();
			return;
		} else if (introStep == 2) {
			// This call creates the game but draws nothing.
			game = new Game(display, logo);
		} else { // logo
			graphics.setColor(0);
			graphics.fillRect(0, 0, 320, 240);
			if (logo != null)
				graphics.drawImage(logo, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
			flushGraphics();
		}
		++introStep;
	}

	/**
	 * Called by the platform; game is null during the intro, which ignores this and the keys.
	 */
	public final void hideNotify() { if (game != null) game.pauseGame(); }

	public final void keyPressed(int keyCode) {
		if (game != null)
			game.keyEvent(keyCode, true, true);
	}
	public final void keyReleased(int keyCode) {
		if (game != null)
			game.keyEvent(keyCode, false, true);
	}
}
