import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Game over, the high-score name entry, and the table kept in the record store. */
public class GameOverTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Object game;

	@After public void stop() { Emulator.stop(); }

	private int field(String name) { return Emulator.get(game, name); }
	private String[] names() { return Emulator.get(game, "highScoreNames"); }
	private int[] scores() { return Emulator.get(game, "highScores"); }

	/** Flies into the ceiling. */
	private void crash() {
		// Waits until the intro has released the ship and play has begun, so UP moves it.
		Emulator.until("the intro flight", () -> !(Boolean) Emulator.get(game, "locked") && field("playState") == 1, 20000);
		Emulator.press(Emulator.UP);
		// Slot 0 holds the ship as kind 1 while it flies; any other kind there means it has died.
		Emulator.until("the death effect", () -> ((short[]) Emulator.get(game, "entityKinds"))[0] != 1, 5000);
		Emulator.release(Emulator.UP);
	}

	/** From the main menu: stage 1 played until its last life is lost, ending with that score. */
	private void gameOver(int score) {
		Emulator.playStage1();
		// With no lives in reserve, the next crash ends the game.
		Emulator.set(game, "lives", 0); // the last life
		crash();
		Emulator.until("game over", () -> field("playState") == 7, 10000);
		Emulator.set(game, "score", score); // ranked when the game-over picture ends
	}

	@Test
	public void losingTheLastLifeLeadsToTheNameEntryAndTheSavedTable() {
		game = Emulator.startToMenu(tmp.getRoot());
		Emulator.playStage1();
		// Loses every reserve life; left is a copy the lambda can capture.
		for (int lives = field("lives"); lives > 0; lives--) {
			crash();
			int left = lives - 1;
			Emulator.until("the restart", () -> field("playState") == 1 && field("lives") == left, 10000);
		}
		crash();
		Emulator.until("the game-over picture", () -> field("playState") == 7, 10000);
		Emulator.set(game, "score", 99000); // ranked when the game-over picture ends
		// Track 10 plays with the game-over picture, track 11 with the name entry.
		Emulator.untilTrack(10);
		Emulator.tap(Emulator.SOFT_LEFT);
		Emulator.until("the name entry", () -> field("screen") == 11, 5000);
		Emulator.untilTrack(11);
		int rank = field("highScoreRank");
		// Index 5 is sixth place: 100500 is at index 4, 98900 at index 5 before the move.
		assertEquals("99000 goes between 100500 and 98900", 5, rank);
		Emulator.tap(Emulator.DOWN); // '_' -> 'A'
		Emulator.tap(Emulator.DOWN); // 'B'
		Emulator.tap(Emulator.RIGHT);
		Emulator.tap(Emulator.UP);   // '_' -> '9', the last character
		Emulator.tap(Emulator.FIRE); // fire moves on too
		Emulator.tap(Emulator.DOWN); // 'A'
		Emulator.tap(Emulator.SOFT_RIGHT); // erase it and step back
		assertEquals("B9_____", names()[rank]);
		Emulator.tap(Emulator.SOFT_LEFT); // confirm
		Emulator.until("the table", () -> (Boolean) Emulator.get(game, "showingHighScores"), 5000);
		Emulator.untilTrack(0);
		assertEquals("6. B9      - 99000", ((String[]) Emulator.get(game, "textLines"))[5]);
		// The old sixth entry has moved down one place.
		assertEquals(98900, scores()[6]);
		assertEquals(76000, scores()[9]); // the last entry dropped
		assertEquals("B9_____", Emulator.get(game, "playerName"));

		// A restart on the same folder must read the table and the name back from the record
		// store.
		Emulator.stop();
		game = Emulator.startToMenu(tmp.getRoot());
		assertEquals(99000, scores()[5]);
		assertEquals("B9_____", names()[5]);
		assertEquals("B9_____", Emulator.get(game, "playerName"));
	}

	@Test
	public void aTieRanksBelowAndAScoreNotAboveTheLowestGoesBackToTheMenu() {
		game = Emulator.startToMenu(tmp.getRoot());
		gameOver(100500);
		Emulator.tap(Emulator.SOFT_LEFT);
		Emulator.until("the name entry", () -> field("screen") == 11, 5000);
		// A tie goes after the entry with the same score, so 100500 sits at both index 4 and index
		// 5.
		assertEquals("below the equal score", 5, field("highScoreRank"));
		assertEquals(100500, scores()[4]);
		assertEquals(100500, scores()[5]);
		assertEquals(Emulator.get(game, "playerName"), names()[5]);
		Emulator.tap(Emulator.SOFT_LEFT);
		Emulator.until("the table", () -> (Boolean) Emulator.get(game, "showingHighScores"), 5000);
		Emulator.tap(Emulator.SOFT_RIGHT);
		Emulator.until("main menu", () -> field("screen") == 0, 5000);

		int lowest = scores()[9];
		gameOver(lowest); // equal to the lowest: not entered, and after six seconds the menu comes by itself
		Emulator.until("main menu", () -> field("gameState") == 0 && field("screen") == 0, 10000);
		Emulator.untilTrack(0);
		assertEquals(lowest, scores()[9]);
	}
}
