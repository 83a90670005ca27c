/*
 * Plays stage 1 through the keys and checks the game's state arrays: entity slots in entityKinds,
 * positions in posX and posY, and the spawn tables. Each test starts a fresh session on its own
 * folder. To reach late parts in time, some tests set fields directly: invulnerableTimer to -1 and
 * limitFrames to false. Slot 0 is the player's ship throughout, and ship kind 1 is back there
 * after a restart.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Stage 1 played with the keys: flying, shooting, enemies, being hit, pause and the end of the stage. */
public class PlayTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Object game;

	@After public void stop() { Emulator.stop(); }

	private int field(String name) { return Emulator.get(game, name); }
	/**
	 * Positions are stored scaled by 1000, so 305000 reads as 305 px.
	 */
	private int x(int slot) { return ((int[]) Emulator.get(game, "posX"))[slot] / 1000; }
	private int y(int slot) { return ((int[]) Emulator.get(game, "posY"))[slot] / 1000; }
	private int kind(int slot) { return ((short[]) Emulator.get(game, "entityKinds"))[slot]; }

	/** The first entity slot holding a kind in [from, to], or -1. */
	private int find(int from, int to) {
		// Scans the 60 slots from 0 and returns the lowest match.
		for (int i = 0; i < 60; i++) if (kind(i) >= from && kind(i) <= to) return i;
		return -1;
	}

	/**
	 * Emulator.release waits a further 100 ms, so the key is held for ms and the call takes about
	 * ms + 100.
	 */
	private void hold(int key, long ms) {
		Emulator.press(key);
		Emulator.waitMs(ms);
		Emulator.release(key);
	}

	private void untilFlying() {
		Emulator.until("the intro flight", () -> !(Boolean) Emulator.get(game, "locked"), 20000);
	}

	@Test
	public void playStartsStage1WithItsIntroThenTheShipFliesAndShoots() {
		game = Emulator.startToMenu(tmp.getRoot());
		// DOWN to Options and FIRE to open it, then two DOWNs to item 2, where FIRE switches
		// auto-fire off.
		Emulator.tap(Emulator.DOWN); // Options: auto-fire off
		Emulator.tap(Emulator.FIRE);
		Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.FIRE);
		assertFalse(Emulator.get(game, "autoFire"));
		Emulator.tap(Emulator.SOFT_RIGHT);
		// menuIndex must be back at 0 so that the next FIRE picks Play.
		Emulator.until("main menu", () -> field("screen") == 0 && field("menuIndex") == 0, 5000);
		Emulator.tap(Emulator.FIRE);
		Emulator.until("press to start", () -> (Boolean) Emulator.get(game, "levelLoaded") && field("screen") == 20, 20000);
		assertTrue("the loading bar ran", field("frameCounter") > 0);
		assertTrue(((String) Emulator.get(game, "textTitle")).endsWith("1"));
		Emulator.tap(Emulator.SOFT_LEFT);
		Emulator.until("play", () -> field("playState") == 1, 5000);
		assertEquals(2, Emulator.track());
		assertTrue(Emulator.playing());
		assertTrue("the intro locks the ship", Emulator.get(game, "locked"));
		assertTrue("it enters from the left", x(0) < 0);
		assertEquals(8, kind(field("escortSlot")));
		int column = field("mapCol");
		untilFlying();
		assertTrue("the map scrolls", field("mapCol") > column);
		assertTrue(x(0) > 0);

		int x = x(0), y = y(0);
		hold(Emulator.RIGHT, 300);
		assertTrue(x(0) > x);
		hold(Emulator.DOWN, 300);
		assertTrue(y(0) > y);
		// Three seconds of LEFT would carry the ship well past the edge unless its x were clamped.
		hold(Emulator.LEFT, 3000);
		assertTrue("stays on screen", x(0) > 0);

		Emulator.waitMs(300);
		// With auto-fire off, no kind-33 shot may exist until FIRE is tapped.
		assertEquals("no shot without fire", -1, find(33, 33));
		Emulator.tap(Emulator.FIRE);
		Emulator.until("a shot", () -> find(33, 33) >= 0, 2000);
		// Holding FIRE raises chargeLevel. Releasing it at or past chargeThreshold gives a charged
		// shot of kind 23 to 27 instead of a plain one.
		Emulator.press(Emulator.FIRE); // held: charging
		Emulator.until("charged", () -> field("chargeLevel") >= field("chargeThreshold"), 3000);
		Emulator.release(Emulator.FIRE);
		Emulator.until("a charged shot", () -> find(23, 27) >= 0, 2000);
	}

	@Test
	public void enemiesComeFromTheMapAndShotsDestroyThemAndAPickupArmsTheShip() {
		game = Emulator.startToMenu(tmp.getRoot());
		Emulator.playStage1();
		assertTrue(Emulator.get(game, "autoFire")); // auto-fire on: shots with no key
		untilFlying();
		Emulator.until("auto-fire", () -> find(33, 33) >= 0, 2000);
		short[] types = Emulator.get(game, "tileTypes");
		byte[] rows = Emulator.get(game, "spawnRows"), columns = Emulator.get(game, "spawnColumns");
		short[] kinds = Emulator.get(game, "spawnKinds");
		int first = 0; // the next enemy still to enter
		while (types[kinds[first]] != 5 || columns[first] + 128 <= field("mapCol") + 22) first++;
		int kind = kinds[first], row = rows[first];
		int spawn = first;
		// nextSpawn passes this index once the entry has been placed in a slot.
		Emulator.until("the enemy", () -> field("nextSpawn") > spawn, 20000);
		int enemy = find(kind, kind);
		for (int i = enemy; i < 60; i++) if (kind(i) == kind && x(i) > x(enemy)) enemy = i; // the newest is rightmost
		assertTrue("enters at the right edge: " + x(enemy), x(enemy) > 300);
		// The expected y is 16 px per row plus the kind's offset, within 16 px. For example, row 5
		// with offset 4 gives 84.
		assertEquals(16 * row + ((short[]) Emulator.get(game, "kindOffsetY"))[kind], y(enemy), 16);
		Emulator.until("a kill scores", () -> field("score") > 0, 30000);
		assertFalse(Emulator.get(game, "homingEnabled"));
		// steer to the homing pickup (kind 52) when it comes, and touch it
		Emulator.set(game, "invulnerableTimer", -1); // the ship is kept out of harm's way for this part
		Emulator.until("the pickup", () -> find(52, 52) >= 0, 60000);
		// On each poll the ship is nudged by one tap toward the pickup's y. The wait ends once no
		// kind-52 entity is left.
		Emulator.until("picked up", () -> {
			int p = find(52, 52);
			if (p < 0) return true;
			Emulator.tap(y(p) < y(0) ? Emulator.UP : Emulator.DOWN);
			return false;
		}, 30000);
		assertTrue("homing missiles on", Emulator.get(game, "homingEnabled"));
	}

	@Test
	public void beingHitCostsALifeAndRestartsAtTheCheckpoint() {
		game = Emulator.startToMenu(tmp.getRoot());
		Emulator.playStage1();
		untilFlying();
		int lives = field("lives");
		// Holding UP flies the ship into the ceiling. Kind 37 appears as the death effect.
		Emulator.press(Emulator.UP); // into the ceiling
		Emulator.until("the death effect", () -> find(37, 37) >= 0, 5000);
		Emulator.release(Emulator.UP);
		Emulator.until("the banner", () -> field("playState") == 6, 10000);
		Emulator.until("the restart", () -> field("playState") == 1, 10000);
		assertEquals(lives - 1, field("lives"));
		int checkpoint = ((int[]) Emulator.get(game, "checkpointColumns"))[field("checkpointIndex")];
		// After the restart the map stands about 9 columns past the current checkpoint, give or
		// take 1.
		assertEquals(checkpoint + 9, field("mapCol"), 1);
		assertEquals(1, kind(0));
		Emulator.untilTrack(2);
	}

	@Test
	public void pauseMenuContinuesOpensOptionsLeavesToTheMenuAndExits() throws Exception {
		game = Emulator.startToMenu(tmp.getRoot());
		Emulator.playStage1();
		Emulator.tap(Emulator.SOFT_LEFT);
		Emulator.until("pause", () -> field("playState") == 2 && field("screen") == 6, 5000);
		// While paused, tickerX keeps falling frame by frame, but mapCol stays still.
		int ticker = field("tickerX");
		Emulator.waitFrames(3);
		assertTrue("the ticker runs", field("tickerX") < ticker);
		int column = field("mapCol");
		Emulator.waitMs(500);
		assertEquals("paused", column, field("mapCol"));
		Emulator.tap(Emulator.FIRE); // continue
		Emulator.until("play", () -> field("playState") == 1, 5000);

		// hideNotify is called directly, as when the MIDlet is hidden, and must pause the game
		// just as the soft key does.
		Emulator.call(Emulator.view(), "hideNotify"); // the MIDlet is hidden
		Emulator.until("pause", () -> field("playState") == 2, 5000);
		// Item 1 of the pause menu opens options screen 7. There item 2 switches auto-fire and
		// item 3 goes back.
		Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.FIRE);
		Emulator.until("options", () -> field("screen") == 7, 5000);
		String[] options = ((String[][]) Emulator.get(game, "dialogLines"))[7];
		assertEquals(4, options.length);
		Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.FIRE);
		assertFalse("auto-fire switched off", Emulator.get(game, "autoFire"));
		Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.FIRE); // back
		Emulator.until("pause", () -> field("screen") == 6, 5000);
		// Item 2 of the pause menu leads to the main menu. Item 3, reached with three DOWNs below,
		// exits.
		Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.FIRE); // main menu
		Emulator.until("main menu", () -> field("gameState") == 0 && field("screen") == 0, 5000);

		Emulator.playStage1();
		Emulator.tap(Emulator.SOFT_LEFT);
		Emulator.until("pause", () -> field("screen") == 6, 5000);
		Thread loop = Emulator.get(Emulator.midlet(), "gameThread");
		for (int i = 0; i < 3; i++) Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.FIRE); // exit
		loop.join(5000);
		assertFalse(loop.isAlive());
	}

	@Test
	public void stage1EndsWithTheResultThenTheDemoEndAndTheMenu() {
		game = Emulator.startToMenu(tmp.getRoot());
		// The code is keyed in on the menu, where cheatProgress must stay at 0.
		for (int key : (int[]) Emulator.get(game, "cheatCode")) Emulator.tap(key);
		assertEquals("cheat keys do nothing in the demo", 0, field("cheatProgress"));
		Emulator.playStage1();
		// to reach the end in a test's time the ship is kept out of harm's way and the frame limiter is off
		Emulator.set(game, "invulnerableTimer", -1);
		Emulator.set(game, "limitFrames", false);
		int[] checkpoints = Emulator.get(game, "checkpointColumns");
		// autoPlay turns true when the scroll stops, which must be 9 columns short of the last
		// checkpoint.
		Emulator.until("the scroll stops", () -> (Boolean) Emulator.get(game, "autoPlay"), 240000);
		assertEquals(checkpoints[checkpoints.length - 1] - 9, field("mapCol"));
		Emulator.untilTrack(12);
		Emulator.until("the explosions", () -> (Boolean) Emulator.get(game, "bossPhase") && find(38, 39) >= 0, 240000);
		Emulator.until("the stage result", () -> field("screen") == 18, 60000);
		Emulator.untilTrack(9);
		// The result screen stores this stage's score in stageScores[1] and shows it in its text.
		int stageScore = ((int[]) Emulator.get(game, "stageScores"))[1];
		assertEquals(field("score"), stageScore);
		assertTrue(String.join(" ", (String[]) Emulator.get(game, "textLines")).contains(String.valueOf(stageScore)));
		Emulator.tap(Emulator.SOFT_LEFT);
		Emulator.until("the demo end", () -> field("screen") == 19, 5000);
		Emulator.untilTrack(13);
		// levelProgress[0] is 1 once stage 1 has been finished.
		assertEquals(1, ((int[]) Emulator.get(game, "levelProgress"))[0]);
		Emulator.tap(Emulator.SOFT_LEFT);
		Emulator.until("main menu", () -> field("gameState") == 0 && field("screen") == 0, 5000);
	}
}
