/*
 * Starts the MIDlet under MicroEmulator and checks that its Game boots to the language menu and
 * paints a 320 by 240 screen, and that an intro view built with no Game ignores hide and key
 * events. Each test stops the emulator itself at its end.
 */
import static org.junit.Assert.*;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The MIDlet starts in MicroEmulator, builds its Game and paints it. */
public class StartTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void midletBuildsTheGameAndPaintsThroughTheLoadingPhases() throws Exception {
		Emulator.start(tmp.getRoot());
		Object game = Emulator.game();
		Emulator.until("the boot phases", () -> (Integer) Emulator.get(game, "gameState") == 0, 20000);
		assertNotNull(Emulator.get(game, "mapRenderer"));
		assertEquals(5, (int) Emulator.get(game, "screen")); // no language property: the language menu
		Emulator.waitFrames(3);
		java.awt.image.BufferedImage shown = Emulator.screen();
		assertEquals(320, shown.getWidth());
		assertEquals(240, shown.getHeight());
		// The mask drops alpha, so the centre pixel fails only if it is black.
		assertNotEquals("the menu is painted", 0, shown.getRGB(160, 120) & 0xFFFFFF);
		Emulator.stop();
	}

	@Test
	public void theIntroIgnoresThePlatformAndTheKeysUntilTheGameExists() throws Exception {
		Emulator.start(tmp.getRoot());
		Object display = Emulator.get(Emulator.midlet(), "display");
		// A second view of the current view's class, built from its first public constructor with
		// the display alone.
		Object intro = Emulator.view().getClass().getConstructors()[0].newInstance(display); // no Game yet
		Emulator.call(intro, "hideNotify");
		Emulator.call(intro, "keyPressed", Emulator.FIRE);
		Emulator.call(intro, "keyReleased", Emulator.FIRE);
		assertNull(Emulator.get(intro, "game"));
		Emulator.stop();
	}
}
