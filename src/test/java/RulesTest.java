/*
 * Drives the game through the Emulator helpers to check its core rules: fixed-point maths, duels
 * and overlap, slot allocation, trail hits, a swoop's timer, extra lives and the restart
 * checkpoint. Most tests first reach the stage 1 start screen through loaded(), then read or write
 * the game's fields and call its methods by name through field() and call(). The last two tests
 * play stage 1 instead. Each test starts its own emulated game in a fresh temporary folder, and
 * stop() shuts it down afterwards.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules play rests on: fixed point, duels and damage, extra lives, the checkpoint a restart takes. */
public class RulesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The running game that field() and call() act on; each test sets it before using them.
	 */
	private Object game;

	@After public void stop() { Emulator.stop(); }

	private int field(String name) { return Emulator.get(game, name); }
	/**
	 * Only for methods that return an int, since the result is cast to Integer and unboxed.
	 */
	private int call(String method, Object... args) { return (Integer) Emulator.call(game, method, args); }

	/** Stage 1 loaded and waiting on its "press to start" screen, where nothing moves. */
	private void loaded() {
		game = Emulator.startToMenu(tmp.getRoot());
		Emulator.tap(Emulator.FIRE);
		// Waits until the loader has finished and screen 20 is reached, failing with the given
		// label if that does not happen within the 20000 limit.
		Emulator.until("stage 1 loaded", () -> (Boolean) Emulator.get(game, "levelLoaded") && field("screen") == 20, 20000);
	}

	@Test
	public void fixedPointTrigonometryAndArithmetic() {
		loaded();
		// Angles and results are in thousandths: 30000 is 30 degrees and 500 is 0.5, so sin 30
		// gives 0.5.
		assertEquals(500, call("sin", 30000));
		assertEquals(500, call("sin", 150000));
		assertEquals(-500, call("sin", 210000));
		assertEquals(-500, call("sin", 330000));
		assertEquals(1000, call("sin", 450000)); // wraps past 360
		assertEquals(500, call("cos", 60000));
		assertEquals(-1000, call("cos", 180000));
		assertEquals(0, call("atan", 0));
		// atan takes a ratio in thousandths and returns thousandths of a degree: 1000, a ratio of
		// 1, gives about 45000, checked to within one degree.
		assertEquals(45, call("atan", 1000) / 1000, 1);
		assertEquals(63, call("atan", 2000) / 1000, 1);
		assertEquals(call("atan", 500), call("atan", -500));
		// 2.5 times 3.0 is 7.5, kept in thousandths as 7500.
		assertEquals(7500, call("mulFixed", 2500, 3000));
		// The quotient of two values on the same scale comes back in thousandths: 3 / 4 = 0.75, so
		// 750.
		assertEquals(750, call("divFixed", 3, 4));
		// 12000 + 499 = 12499 stays below the half, so it rounds down to 12.
		assertEquals(12, call("fixedToInt", call("intToFixed", 12) + 499));
		assertEquals(2, call("fixedToInt", 1500)); // halves round away from zero
		assertEquals(-2, call("fixedToInt", -1500));
	}

	@Test
	public void aDuelCostsTheStrongerTheWeakersHitPointsAndTheInvulnerableNothing() {
		loaded();
		byte[] hp = Emulator.get(game, "hitPoints");
		// Slots 58 and 59 are written straight into the hit-point array: 5 against 2 leaves the
		// stronger with 5 - 2 = 3 and the weaker at 0.
		hp[58] = 5; hp[59] = 2;
		Emulator.call(game, "resolveDuel", 58, 59);
		assertEquals(3, hp[58]);
		assertEquals(0, hp[59]);
		hp[58] = 4; hp[59] = 4; // a tie destroys both
		Emulator.call(game, "resolveDuel", 58, 59);
		assertEquals(0, hp[58]);
		assertEquals(0, hp[59]);
		// A side at 127 takes no damage, so it keeps 127 while the other ends at zero or below.
		hp[58] = 127; hp[59] = 100;
		Emulator.call(game, "resolveDuel", 58, 59);
		assertEquals(127, hp[58]);
		assertTrue(hp[59] <= 0);
		// The two boxes share only the corner point 10,10; in the next pair the second box starts
		// one unit past the first along x.
		assertTrue((Boolean) Emulator.call(game, "rectsOverlap", 0, 0, 10, 10, 10, 10, 20, 20)); // touching edges count
		assertFalse((Boolean) Emulator.call(game, "rectsOverlap", 0, 0, 10, 10, 11, 0, 20, 10));
	}

	@Test(timeout = 30000)
	public void aKindWithAFixedSlotTakesNoOtherSlot() {
		loaded();
		short[] kinds = Emulator.get(game, "entityKinds");
		kinds[58] = 330; // kind 119 lives in slot 58 only
		// 60 is what addEntity returns when it takes no slot, and slot 58's kind must be left as
		// it was.
		assertEquals("none taken", 60, call("addEntity", 100000, 100000, 0, 0, 119, -1));
		assertEquals(330, kinds[58]);
	}

	@Test
	public void erasedTrailSegmentsHitNothing() {
		loaded();
		// The new entity's slot index is kept so its hit points and position can be read below.
		int enemy = call("addEntity", 100000, 100000, 0, 0, 330, -1);
		byte[] hp = Emulator.get(game, "hitPoints");
		byte before = hp[enemy];
		Emulator.set(game, "partnerLevel", 3); // trails of 16 segments
		int[] segmentsLaid = Emulator.get(game, "segmentsLaid"), firstAlive = Emulator.get(game, "firstAlive");
		int[][] x = Emulator.get(game, "trailX"), y = Emulator.get(game, "trailY");
		segmentsLaid[0] = 16;
		firstAlive[0] = 2; // a full trail whose two tail segments are erased
		firstAlive[1] = firstAlive[2] = 16; // idle lanes
		// Lays the two erased tail segments exactly on the enemy, so a hit would register if
		// erased segments were checked.
		for (int slot = 0; slot < 2; slot++) {
			x[0][slot] = ((int[]) Emulator.get(game, "posX"))[enemy];
			y[0][slot] = ((int[]) Emulator.get(game, "posY"))[enemy];
		}
		Emulator.call(game, "checkTrailHits");
		assertEquals(before, hp[enemy]);
		// checkTrailHits must also leave the first live segment of the full lane at 2.
		assertEquals(2, firstAlive[0]);
	}

	@Test
	public void theSwoopKeepsWanderingAfterItsHover() {
		loaded();
		short[] behaviours = Emulator.get(game, "behaviorIds");
		// Gives kind 331 behaviour 101 before the entity is added.
		behaviours[331] = 101;
		int swoop = call("addEntity", 60000, 120000, 0, 0, 331, -1);
		int[] phase = Emulator.get(game, "orbitPhase"), step = Emulator.get(game, "orbitStep");
		// The timer value where the hover ends, taken from the orbit tables; with phase[0] and
		// step[2] both 0 it would be 96 + 32 + 16 = 144.
		int hoverEnd = 96 + 32 + phase[0] * 3 + step[2] + 16;
		short[] timer = Emulator.get(game, "animTimer");
		timer[swoop] = (short) hoverEnd;
		for (int tick = 1; tick <= 10; tick++) { // (more reflective calls than 15 of one method fail here)
			Emulator.call(game, "moveEntity", swoop);
			// Each move must advance the timer by exactly one past the hover's end, so it keeps
			// counting rather than holding or resetting.
			assertEquals("tick " + tick, hoverEnd + tick, timer[swoop]);
		}
	}

	@Test
	public void extraLivesComeAtEachScoreThresholdOnce() {
		game = Emulator.startToMenu(tmp.getRoot());
		Emulator.playStage1();
		int lives = field("lives");
		// Raising the score straight to 50000 must award one life within the wait.
		Emulator.set(game, "score", 50000);
		Emulator.until("an extra life", () -> field("lives") == lives + 1, 2000);
		Emulator.set(game, "score", 149999);
		// A few frames give any wrong award time to show before the count is checked.
		Emulator.waitFrames(5);
		assertEquals(lives + 1, field("lives"));
		Emulator.set(game, "score", 150000);
		Emulator.until("the second extra life", () -> field("lives") == lives + 2, 2000);
	}

	@Test
	public void aRestartTakesTheLastCheckpointPassed() {
		game = Emulator.startToMenu(tmp.getRoot());
		Emulator.playStage1();
		// to get there in a test's time the ship is kept out of harm's way and the frame limiter is off
		Emulator.set(game, "invulnerableTimer", -1);
		Emulator.set(game, "limitFrames", false);
		int[] checkpoints = Emulator.get(game, "checkpointColumns");
		Emulator.until("the middle checkpoint", () -> field("checkpointIndex") == 1, 120000);
		// The scroll column runs at least 9 past the checkpoint just passed.
		assertTrue(field("mapCol") - 9 >= checkpoints[1]);
		Emulator.set(game, "limitFrames", true);
		// The limiter and harm are restored before the ship is steered with UP.
		Emulator.set(game, "invulnerableTimer", 0);
		// UP is held until playState reaches 6, then released.
		Emulator.press(Emulator.UP);
		Emulator.until("the banner", () -> field("playState") == 6, 10000);
		Emulator.release(Emulator.UP);
		Emulator.until("the restart", () -> field("playState") == 1, 10000);
		// After the restart the map is back at the middle checkpoint plus 9, within one column.
		assertEquals(checkpoints[1] + 9, field("mapCol"), 1);
	}
}
