/*
 * Drives the game through its menus with real key presses: the language screen, the main menu,
 * options, help, about, high scores and exit. The Game lives in the emulator's class loader, so
 * every check reads a field by name through Emulator.get rather than through a cast. Each test
 * gets a fresh session on its own temporary record-store folder, and the @After stops that
 * session. Tests that check what is kept stop the session and start again on the same folder.
 * Other tests write the "s" store themselves before or during a run.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Language, main menu, options kept in the record store, help, about, high scores and exit, driven by keys. */
public class MenuTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Object game;

	@After public void stop() { Emulator.stop(); }

	private int screen() { return Emulator.get(game, "screen"); }
	/**
	 * Looks up a string in the table of the language picked right now, so the same index gives a
	 * different caption after a language change.
	 */
	private String text(int i) { return ((String[][]) Emulator.get(game, "texts"))[(Integer) Emulator.get(game, "languageIndex")][i]; }
	private String[] lines(int screen) { return ((String[][]) Emulator.get(game, "dialogLines"))[screen]; }

	/** Moves the cursor of the current menu to item and presses key there. */
	private void choose(int item, int key) {
		// The cursor moves one tap at a time, and menuIndex is read again after each tap. The item
		// must therefore exist in the current menu, or this loop keeps tapping.
		while ((Integer) Emulator.get(game, "menuIndex") != item)
			Emulator.tap((Integer) Emulator.get(game, "menuIndex") < item ? Emulator.DOWN : Emulator.UP);
		Emulator.tap(key);
	}

	private void waitScreen(int screen) { Emulator.until("screen " + screen, () -> screen() == screen, 5000); }

	@Test
	public void languageMenuOpensTheMainMenuInTheChosenLanguage() {
		Emulator.start(tmp.getRoot());
		game = Emulator.game();
		// Only gameState is awaited here. Screen 5 is then checked separately as the language
		// menu.
		Emulator.until("the language menu", () -> (Integer) Emulator.get(game, "gameState") == 0, 20000);
		assertEquals(5, screen());
		String[] names = lines(5);
		for (int i = 0; i < 5; i++) assertTrue(names[i].length() > 0);
		// -1 from Emulator.track means no player has been opened yet, so no music plays before a
		// language is chosen.
		assertEquals(-1, Emulator.track());
		choose(2, Emulator.FIRE);
		waitScreen(0);
		assertEquals(2, (int) Emulator.get(game, "languageIndex"));
		// Entry 96 of the chosen language is the first main-menu line. Comparing it with language
		// 0's entry proves that the menu was rebuilt in language 2.
		assertEquals(((String[][]) Emulator.get(game, "texts"))[2][96], lines(0)[0]);
		assertNotEquals(((String[][]) Emulator.get(game, "texts"))[0][96], lines(0)[0]);
		assertNotNull("menu background", Emulator.get(game, "background"));
		assertEquals(0, Emulator.track());
		assertTrue(Emulator.playing());
	}

	@Test
	public void aTrackThatCannotBeLoadedPlaysNothing() throws Exception {
		game = Emulator.startToMenu(tmp.getRoot());
		Object music = Emulator.get(game, "soundPlayer");
		// Builds a second SoundPlayer of the running class with the same arguments the Game uses,
		// so it starts with no player at all.
		Object first = music.getClass().getConstructors()[0].newInstance(7, game); // as the Game builds it: no player yet
		Emulator.call(first, "play", 1, true, true); // there is no /1.mid
		assertNull(Emulator.get(first, "player"));
		// The game's own player has already opened track 0. A failed load of track 1 must leave it
		// silent, and the next call must still play track 0 again.
		Emulator.call(music, "play", 1, true, true);
		assertFalse(Emulator.playing());
		Emulator.call(music, "play", 0, false, true);
		assertEquals(0, Emulator.track());
		assertTrue(Emulator.playing());
	}

	@Test
	public void mainMenuMovesStopsAtItsEndsAndOpensEachItem() {
		game = Emulator.startToMenu(tmp.getRoot());
		// UP at item 0 keeps the cursor at 0. Seven DOWN taps from 0 stop at 5, the sixth and last
		// item.
		Emulator.tap(Emulator.UP);
		assertEquals("no wrap at the top", 0, (int) Emulator.get(game, "menuIndex"));
		for (int i = 0; i < 7; i++) Emulator.tap(Emulator.DOWN);
		assertEquals("no wrap at the bottom", 5, (int) Emulator.get(game, "menuIndex"));
		// The left soft key opens an item just as FIRE does: item 1 leads to the options screen 3.
		choose(1, Emulator.SOFT_LEFT);
		waitScreen(3);
		Emulator.tap(Emulator.SOFT_RIGHT);
		waitScreen(0);
		choose(2, Emulator.FIRE);
		Emulator.until("high scores", () -> (Boolean) Emulator.get(game, "showingHighScores"), 5000);
		Emulator.tap(Emulator.SOFT_RIGHT);
		waitScreen(0);
		choose(3, Emulator.FIRE);
		Emulator.until("help", () -> text(29).equals(Emulator.get(game, "textTitle")), 5000);
		Emulator.tap(Emulator.SOFT_RIGHT);
		waitScreen(0);
		choose(4, Emulator.FIRE);
		Emulator.until("about", () -> text(28).equals(Emulator.get(game, "textTitle")), 5000);
		Emulator.tap(Emulator.SOFT_RIGHT);
		waitScreen(0);
		choose(0, Emulator.FIRE);
		Emulator.until("stage 1 loading", () -> (Integer) Emulator.get(game, "gameState") == 1, 5000);
		assertEquals(1, (int) Emulator.get(game, "stage"));
	}

	@Test
	public void optionsChangeTheirCaptionsAndComeBackAfterARestart() {
		game = Emulator.startToMenu(tmp.getRoot());
		choose(1, Emulator.FIRE);
		waitScreen(3);
		String loud = lines(3)[0];
		// The caption is saved before the change so that a new text can be detected after volume 3
		// turns into 0.
		choose(0, Emulator.FIRE); // volume 3 -> 0: silent
		assertEquals(0, (int) Emulator.get(Emulator.get(game, "soundPlayer"), "volumeLevel"));
		assertNotEquals(loud, lines(3)[0]);
		assertFalse(Emulator.playing());
		Emulator.tap(Emulator.FIRE); // 0 -> 1: track 0 plays
		assertEquals(1, (int) Emulator.get(Emulator.get(game, "soundPlayer"), "volumeLevel"));
		assertEquals(0, Emulator.track());
		assertTrue(Emulator.playing());
		String vibration = lines(3)[1];
		// Item 1 clears soundEnabled and rewrites the second caption line.
		choose(1, Emulator.FIRE);
		assertFalse(Emulator.get(Emulator.get(game, "soundPlayer"), "soundEnabled"));
		assertNotEquals(vibration, lines(3)[1]);
		choose(2, Emulator.FIRE);
		assertFalse(Emulator.get(game, "autoFire"));
		// Item 3 of the options opens screen 4. Picking its item 3 switches to language 3, which
		// the main menu's first line then shows.
		choose(3, Emulator.FIRE);
		waitScreen(4);
		choose(3, Emulator.FIRE);
		waitScreen(0);
		assertEquals(((String[][]) Emulator.get(game, "texts"))[3][96], lines(0)[0]);
		choose(1, Emulator.FIRE);
		waitScreen(3);
		Emulator.tap(Emulator.SOFT_RIGHT);
		waitScreen(0);

		// Emulator.stop sets exitRequested and joins the game loop, so the settings are written to
		// tmp before the restart reads them.
		Emulator.stop(); // destroyApp saves the settings
		game = Emulator.startToMenu(tmp.getRoot());
		assertEquals(1, (int) Emulator.get(Emulator.get(game, "soundPlayer"), "volumeLevel"));
		assertFalse(Emulator.get(Emulator.get(game, "soundPlayer"), "soundEnabled"));
		assertFalse(Emulator.get(game, "autoFire"));
	}

	@Test
	public void helpShowsTheKeypadTextAndScrolls() {
		game = Emulator.startToMenu(tmp.getRoot());
		choose(3, Emulator.FIRE);
		Emulator.until("help", () -> text(29).equals(Emulator.get(game, "textTitle")), 5000);
		assertEquals(0, (int) Emulator.get(game, "platformType"));
		String shown = String.join(" ", (String[]) Emulator.get(game, "textLines"));
		assertTrue(shown.contains(text(0).split(" ")[0]));
		assertTrue(shown.contains(text(77).split(" ")[0]));
		// linesPerPage is only set while the page is drawn, so two frames are awaited before
		// reading it.
		Emulator.waitFrames(2); // the page size is measured when drawn
		// Scrolling is possible only when the text is longer than one page less a line. For
		// example, 30 lines with linesPerPage 12 give 11, so one DOWN sets textScroll to 1. The
		// second UP then checks that the scroll stops at 0.
		int pageLines = (Integer) Emulator.get(game, "linesPerPage") - 1;
		int length = ((String[]) Emulator.get(game, "textLines")).length;
		Emulator.tap(Emulator.DOWN);
		assertEquals(length > pageLines ? 1 : 0, (int) Emulator.get(game, "textScroll"));
		Emulator.tap(Emulator.UP);
		Emulator.tap(Emulator.UP);
		assertEquals(0, (int) Emulator.get(game, "textScroll"));
		Emulator.tap(Emulator.SOFT_RIGHT);
		waitScreen(0);
	}

	@Test
	public void aboutShowsTheVersionFromTheJad() {
		game = Emulator.startToMenu(tmp.getRoot());
		choose(4, Emulator.FIRE);
		Emulator.until("about", () -> text(28).equals(Emulator.get(game, "textTitle")), 5000);
		// Emulator.start writes the same property, with default 1.0.0, into app.jad as
		// MIDlet-Version.
		assertTrue(String.join("|", (String[]) Emulator.get(game, "textLines")).contains("v" + System.getProperty("midlet.version", "1.0.0")));
	}

	@Test
	public void highScoresListTenNamesBestFirst() {
		game = Emulator.startToMenu(tmp.getRoot());
		choose(2, Emulator.FIRE);
		Emulator.until("high scores", () -> (Boolean) Emulator.get(game, "showingHighScores"), 5000);
		String[] shown = Emulator.get(game, "textLines");
		assertEquals(10, shown.length);
		int last = Integer.MAX_VALUE;
		for (int i = 0; i < 10; i++) {
			assertTrue(shown[i], shown[i].startsWith((i + 1) + ". "));
			// Names are kept padded with '_', as in "B9_____", but the table shows spaces in their
			// place.
			assertFalse(shown[i].contains("_"));
			// The score is the text after the last space, for example 99000 in "6. B9      -
			// 99000". Each score must be no greater than the one above it.
			int score = Integer.parseInt(shown[i].substring(shown[i].lastIndexOf(' ') + 1));
			assertTrue(score <= last);
			last = score;
		}
	}

	@Test
	public void exitEndsTheMidletAndSavesTheSettings() throws Exception {
		game = Emulator.startToMenu(tmp.getRoot());
		// The thread is read before exit is chosen. Joining it afterwards proves the loop ended by
		// itself.
		Thread loop = Emulator.get(Emulator.midlet(), "gameThread");
		choose(5, Emulator.FIRE);
		loop.join(5000);
		assertFalse("the game loop ended", loop.isAlive());
		// A store named "s" is kept as suite-null/s.rs under the folder given to start.
		assertTrue(new File(tmp.getRoot(), "suite-null/s.rs").exists());
	}

	@Test
	public void unreadableOrShortRecordsLeaveTheDefaults() throws Exception {
		File store = new File(tmp.getRoot(), "suite-null/s.rs");
		store.getParentFile().mkdirs();
		// Three bytes that are not a valid store file: startup must still reach the menu, with
		// volume 3 and a top score of 174500.
		Files.write(store.toPath(), new byte[] {1, 2, 3});
		game = Emulator.startToMenu(tmp.getRoot());
		assertEquals(3, (int) Emulator.get(Emulator.get(game, "soundPlayer"), "volumeLevel"));
		assertEquals(174500, ((int[]) Emulator.get(game, "highScores"))[0]);

		// a record cut after the volume and the vibration flag: those two load, the rest keep their values
		RecordStore.deleteRecordStore("s");
		RecordStore rs = RecordStore.openRecordStore("s", true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(2);
		out.writeBoolean(false);
		rs.addRecord(bytes.toByteArray(), 0, bytes.size());
		rs.closeRecordStore();
		// loadSettings is called directly. The volume and the flag change, while autoFire and the
		// high scores keep the values already loaded.
		Emulator.call(game, "loadSettings");
		assertEquals(2, (int) Emulator.get(Emulator.get(game, "soundPlayer"), "volumeLevel"));
		assertFalse(Emulator.get(Emulator.get(game, "soundPlayer"), "soundEnabled"));
		assertTrue(Emulator.get(game, "autoFire"));
		assertEquals(174500, ((int[]) Emulator.get(game, "highScores"))[0]);
	}
}
