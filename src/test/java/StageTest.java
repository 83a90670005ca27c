/*
 * Checks that stage 1, once loaded by the game's own code, matches the raw map resources, and that
 * tiles past the stage's own count are drawn from the extras sheet. map() reads a map file into a
 * column-major array. The first test scans the sprite map for checkpoints and spawns in column
 * order, then compares them, the tile map, the end marker and each spawned kind's first frame with
 * the game's loaded fields. The second plays stage 1, swaps in a blank extras sheet, points a
 * whole tile row past the stage's count and checks the redrawn buffer.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Image;
import org.microemu.device.j2se.J2SEMutableImage;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Stage 1 loads through the game's own loading code, with its checkpoints, spawns and end where the data puts them. */
public class StageTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@After public void stop() { Emulator.stop(); }

	/** A map file as the data has it: [column][row], 15 rows of little-endian shorts. */
	private static int[][] map(String name, int width) throws Exception {
		DataInputStream in = new DataInputStream(StageTest.class.getResourceAsStream(name));
		int[][] map = new int[width][15];
		// The file stores rows one after another, while the array is indexed column first.
		for (int r = 0; r < 15; r++)
			for (int c = 0; c < width; c++) map[c][r] = Short.reverseBytes(in.readShort()) & 0xFFFF;
		return map;
	}

	@Test
	public void stage1LoadsItsMapCheckpointsSpawnsAndEnd() throws Exception {
		Object game = Emulator.startToMenu(tmp.getRoot());
		Emulator.tap(Emulator.FIRE);
		Emulator.until("the loader thread", () -> (Boolean) Emulator.get(game, "levelLoaded"), 20000);
		// Width of stage 1 as the game loaded it, used for both map files.
		int width = ((int[]) Emulator.get(game, "mapWidths"))[0];
		int[][] sprites = map("/Sprite1.map", width), level = map("/Level1.map", width);

		List<Integer> checkpoints = new ArrayList<>(), columns = new ArrayList<>(), kinds = new ArrayList<>();
		// Scans column by column, so spawns are listed in the order the loaded arrays are compared
		// against; cells equal to 383 are checkpoints, any other positive cell is a spawn of that
		// kind.
		for (int c = 0; c < width; c++)
			for (int r = 0; r < 15; r++)
				if (sprites[c][r] == 383) checkpoints.add(c);
				else if (sprites[c][r] > 0) { columns.add(c); kinds.add(sprites[c][r]); }
		int[] loadedCheckpoints = Emulator.get(game, "checkpointColumns");
		byte[] loadedColumns = Emulator.get(game, "spawnColumns");
		short[] loadedKinds = Emulator.get(game, "spawnKinds");
		assertTrue("at least two checkpoints", checkpoints.size() >= 2);
		assertEquals(0, (int) checkpoints.get(0));
		assertEquals(checkpoints.size(), loadedCheckpoints.length);
		for (int i = 0; i < checkpoints.size(); i++) assertEquals((int) checkpoints.get(i), loadedCheckpoints[i]);
		assertEquals(kinds.size(), loadedKinds.length);
		for (int i = 0; i < kinds.size(); i++) {
			// Spawn columns are stored as signed bytes offset by -128, so column 0 is held as -128
			// and column 255 as 127.
			assertEquals((int) columns.get(i), loadedColumns[i] + 128);
			assertEquals((int) kinds.get(i), loadedKinds[i]);
		}
		short[][] tiles = Emulator.get(game, "tileMap");
		for (int c = 0; c < width; c++)
			for (int r = 0; r < 15; r++) assertEquals(level[c][r], tiles[c][r]);

		// the end: scrolling stops at the last checkpoint - 9, and a boss-type (6) kind waits on that screen
		int stop = checkpoints.get(checkpoints.size() - 1) - 9;
		// The 21 columns from the stop must still lie inside the map.
		assertTrue(stop + 21 < width);
		short[] tileTypes = Emulator.get(game, "tileTypes");
		boolean end = false;
		for (int i = 0; i < kinds.size(); i++)
			end |= tileTypes[kinds.get(i)] == 6 && columns.get(i) > stop && columns.get(i) <= stop + 20;
		assertTrue("an end marker on the last screen", end);
		// every kind placed on the map has a drawable first frame
		Object[] images = Emulator.get(game, "sprites");
		short[] animations = Emulator.get(game, "animationIds");
		// FrameTable is loaded through the game's class loader, so its static table is the one the
		// running game uses.
		int[][] frames = Emulator.get(Class.forName("FrameTable", true, game.getClass().getClassLoader()), "frames");
		// Each kind's animation id picks a row of the frame table, whose first entry indexes the
		// sprite images.
		for (int kind : kinds) assertNotNull("kind " + kind, images[frames[animations[kind]][0]]);
	}

	@Test
	public void aFullRedrawTakesTilesPastTheStagesCountFromTheExtrasSheet() {
		Object game = Emulator.startToMenu(tmp.getRoot());
		Emulator.playStage1();
		Emulator.set(game, "invulnerableTimer", -1); // out of harm's way
		Object renderer = Emulator.get(game, "mapRenderer");
		Emulator.set(renderer, "extraTiles", Image.createImage(512, 384)); // a blank (white) extras sheet
		for (short[] column : (short[][]) Emulator.get(game, "tileMap")) column[3] = 600; // stage 1 has 576 tiles
		for (int redraw = 0; redraw < 2; redraw++) {
			Emulator.set(renderer, "dirty", true);
			// Each round waits until the renderer clears the dirty flag, so a full redraw has run
			// after the row was changed.
			Emulator.until("the full redraw", () -> !(Boolean) Emulator.get(renderer, "dirty"), 5000);
		}
		BufferedImage buffer = (BufferedImage) ((J2SEMutableImage) Emulator.get(renderer, "buffer")).getImage();
		// Samples the centre of each 16-pixel cell in row 3 across 21 columns, for example column
		// 2 at 40,56; the mask drops alpha, so only a white pixel passes.
		for (int col = 0; col < 21; col++) assertEquals("column " + col, 0xFFFFFF, buffer.getRGB(col * 16 + 8, 3 * 16 + 8) & 0xFFFFFF);
	}
}
