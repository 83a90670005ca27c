import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {
	private Game game;
	int viewWidth;
	int tileSize = 16;

	public boolean dirty;
	public boolean fullRedraw;

	int lastLevel = -1;

	Image bgTiles;
    Image tiles;
    Image extraTiles;
    Image buffer;
    Graphics bufferGraphics;

	public MapRenderer(Game game) {
		this.game = game;
		viewWidth = game.screenWidth;

		createBuffer();
	}

	public final void reloadStage() {
		// load background, tiles & map for the current level
		loadBackground();
		loadAssets();
		// Records which level the loaded assets belong to.
		lastLevel = game.stage;

		dirty = true;
		fullRedraw = true;
	}

	private void loadBackground() {
		// The background is loaded only in background modes 1 and 2; in mode 0 the renderer paints black
		// instead of using it.
		if (game.backgroundMode == 1 || game.backgroundMode == 2)
			bgTiles = game.loadImage("/b.dat", game.stage - 1);
	}

	private void loadAssets() {
		loadTileImages();
		loadMap();
	}
	private void loadMap() {
		game.tileMap = game.loadLevelMap(game.stage, false);
	}

	private void createBuffer() {
		// The buffer is two columns wider than the view, giving room for the entering column; a
		// 240-pixel view gives (15 + 2) * 16 = 272 pixels. Height is fixed at 15 rows.
		int width = ((viewWidth / tileSize) + 2) * tileSize;
		int height = 15 * tileSize;
		buffer = Image.createImage(width, height);
		bufferGraphics = buffer.getGraphics();
	}

	// load the level's tileset
	private void loadTileImages() {
		tiles = game.loadImage("/t.dat", game.stage - 1);
		// terrain extras
		if (game.stage == 1 || game.stage == 2 || game.stage == 7) {
			// Extras for level L sit at sheet index 7 + L - 1, right after the main sheets.
			extraTiles = game.loadImage("/t.dat", 7 + (game.stage - 1));
		}
	}

	public final void paint(Graphics graphics) {
		// The buffer is drawn shifted left by the scroll position; a second copy starting at x
		// covers the part of the view left uncovered past the buffer's right edge.
		graphics.drawImage(buffer,
			- ((game.scrollCol * tileSize) + game.pixelOffset),
			- game.cameraY,
			Graphics.LEFT | Graphics.TOP);

		int x = -((game.scrollCol - 2) * tileSize + game.pixelOffset) + viewWidth;
        if (viewWidth - x > 0)
            graphics.drawImage(buffer,
				x,
				- game.cameraY,
				Graphics.LEFT | Graphics.TOP);
	}

	// render entire mapscreen
	public final void drawTiles() {
		if (dirty) {
			// level 3 reloads its map before each full redraw
			if (game.stage == 3) {
				loadMap();
			}

			int xCell = 0;
			// Draws one column more than fits on screen, so a partly scrolled view has no gap.
			for (int col = 0; col < ((viewWidth / tileSize) + 1); col++) {
				for (int row = 0; row < 15; row++) {
					// set clip area
					bufferGraphics.setClip(xCell, row * tileSize, tileSize, tileSize);

					// draw background
					if (game.backgroundMode != 0) {
						int xCellBG;
						int xBG;
						int yBG;
						int yCellBG;

						/* L1 only: map columns before 112 and from 220 on are drawn black,
						 * the rest shows the background picture */
						if (game.stage == 1) {
							// The test uses the right-hand edge of the view (mapCol plus the view
							// width in tiles), not the column being drawn, so a whole screen turns
							// black or shows the background at once.
							if (game.mapCol + (viewWidth / tileSize) < 112) { // draw black
								bufferGraphics.setColor(0x0);
								bufferGraphics.fillRect(xCell, row * tileSize, tileSize, tileSize);
							} else if (game.mapCol + (viewWidth / tileSize) >= 220) { // draw black
								bufferGraphics.setColor(0x0);
								bufferGraphics.fillRect(xCell, row * tileSize, tileSize, tileSize);
							} else { // bg
								// The background repeats; col modulo its width in tiles picks the
								// matching piece, and the clip set above limits drawing to one
								// cell.
								xCellBG = col % (bgTiles.getWidth() / tileSize) * tileSize;
								yCellBG = row % (bgTiles.getHeight() / tileSize) * tileSize;
								xBG = xCell - xCellBG; // cell number * tilesize
								yBG = row * tileSize - yCellBG;
								bufferGraphics.drawImage(bgTiles, xBG, yBG, Graphics.LEFT | Graphics.TOP);
							}
						} // level 1
						else {
							// set pixel position on tile inside borders
							xCellBG = col % (bgTiles.getWidth() / tileSize) * tileSize;
							yCellBG = row % (bgTiles.getHeight() / tileSize) * tileSize;
							xBG = xCell - xCellBG; // cell number * tilesize
							yBG = row * tileSize - yCellBG;
							bufferGraphics.drawImage(bgTiles, xBG, yBG, Graphics.LEFT | Graphics.TOP);
						}
					} else { // mode 0: black
						bufferGraphics.setColor(0x0);
						bufferGraphics.fillRect(xCell, row * tileSize, tileSize, tileSize);
					}

					// tiles to be drawn
					int rawTile;
					int tileValue = (rawTile = game.tileMap[col + game.mapCol][row]);
					// A nonzero remap replaces the map value; the original value still indexes the
					// transform.
					if (game.tileRemap[rawTile] != 0)
						tileValue = game.tileRemap[rawTile];

					// select from two different sets (tiles and extras), as drawScroll does
					Image tile = tiles;
					if (tileValue >= game.levelTileCounts[game.stage - 1]) {
						tile = extraTiles;
						tileValue -= game.levelTileCounts[game.stage - 1];
					}

					// get cell position on image (square)
					int xCellTS = (tileValue % 32) * tileSize;
					int yCellTS = (tileValue / 32) * tileSize;
					// draw tile at screen position
					if (tileValue != 0) // 0 = blank
						bufferGraphics.drawRegion(tile, xCellTS, yCellTS, tileSize, tileSize, game.tileTransform[rawTile], xCell, row * tileSize, Graphics.LEFT | Graphics.TOP);
				} // for each row
				xCell += tileSize;
			} // for each col

			dirty = false;
		}
		// draw the column entering on the right
		drawScroll(0, 0, 0, false);
	}

	public final void drawScroll(int fixedX, int fixedY, int newTile,
		boolean replaceCell)
	{
		if (replaceCell) {
			int pixelX = Game.fixedToInt(fixedX);
			int pixelY = Game.fixedToInt(fixedY);

			// buffer position of the replaced cell
			int xBG;
			int yBG;
			// Converts the cell to a buffer column one to the right of the scroll position, then
			// adds the scroll offset and wraps once to stay inside the buffer.
			xBG = ((pixelX + game.pixelOffset) / tileSize + 1) * tileSize;
			yBG = pixelY / tileSize * tileSize;

			// offset by the column left of the scroll position, wrapped around the buffer
            int bufferCol = game.scrollCol - 1;
            if (bufferCol < 0)
                bufferCol += game.columns;
            xBG += tileSize * bufferCol;
            if (xBG >= buffer.getWidth())
                xBG -= buffer.getWidth();

			bufferGraphics.setClip(xBG, yBG, tileSize, tileSize);

			// draw tile at screen position
			int xCellTS = (newTile % 32) * tileSize;
			int yCellTS = (newTile / 32) * tileSize;
			if (newTile != 0) // 0 = blank
				bufferGraphics.drawRegion(tiles, xCellTS, yCellTS, tileSize, tileSize, 0, xBG, yBG, Graphics.LEFT | Graphics.TOP);
			else { // draw black
				bufferGraphics.setColor(0x0);
				bufferGraphics.fillRect(xBG, yBG, tileSize, tileSize);
			}
		} else {
			// Rows per call depend on scrollSpeed; with scrollSpeed 1, 150 / 16 = 9, rounded up to 10, giving
			// one row per call.
			int ySize = 150 / (tileSize / game.scrollSpeed);

			if (ySize % 10 > 0)	ySize = (ySize - (ySize % 10)) + 10; // round up
			int maxIndex = ySize / 10;
			// rows drawn this frame depend on the pixel offset
			int yStart = (game.pixelOffset / game.scrollSpeed * maxIndex);

			// full redraw covers all rows
			if (fullRedraw) {
				yStart = 0;
				maxIndex = 15;
				fullRedraw = false;
			}

			for (int row = yStart; row < yStart + maxIndex; row++) {
                // yStart can pass the last of the 15 rows at large offsets, so drawing stops
                // there.
                if (row >= 15) // stay inside the buffer rows
                    break;

				int bufferCol = game.scrollCol - 1;
				if (bufferCol < 0)
					bufferCol += game.columns;
				bufferGraphics.setClip(tileSize * bufferCol, row * tileSize, tileSize, tileSize);

				background:
				{
				// draw background
				if (game.backgroundMode != 0) {
                    /* L1 only: map columns before 112 and from 220 on are drawn black;
                     * 112 - 128 and 204 - 220 get the background picture and a black bar,
                     * the rest the background picture */
                    if (game.stage == 1) {
                        if (game.mapCol + (viewWidth / tileSize) < 112) { // draw black
                            bufferGraphics.setColor(0x0);
                            bufferGraphics.fillRect(tileSize * bufferCol, tileSize * row, tileSize, tileSize);
                            break background;
                        }
                        else if (game.mapCol + (viewWidth / tileSize) >= 220) { // draw black
                            bufferGraphics.setColor(0x0);
                            bufferGraphics.fillRect(tileSize * bufferCol, tileSize * row, tileSize, tileSize);
                            break background;
                        }
                    }

					// set pixel position on tile inside borders
					int xCellBG = game.mapCol % (bgTiles.getWidth() / tileSize) * tileSize;
					int yCellBG = row % (bgTiles.getHeight() / tileSize) * tileSize;
					int xBG = tileSize * bufferCol - xCellBG; // cell number * tilesize
					int yBG = row * tileSize - yCellBG;
					bufferGraphics.drawImage(bgTiles, xBG, yBG, Graphics.LEFT | Graphics.TOP);

                    if (game.stage == 1) {
                        // Only map-edge ranges 112 to 127 and 204 to 219 fall through to draw the
                        // black bar; everything else keeps just the background.
                        if (!(game.mapCol + (viewWidth / tileSize) >= 112 && game.mapCol + (viewWidth / tileSize) < 128)
                            && ((game.mapCol + (viewWidth / tileSize) < 204)
                            || (game.mapCol + (viewWidth / tileSize) >= 220)))
                                break background;

                        int yInset;
                        // The bar height changes with the view edge position, giving a bar that
                        // shrinks or grows as the view scrolls through these ranges.
                        if (game.mapCol + (viewWidth / tileSize) < 128)
                            yInset = 128 - (game.mapCol + (viewWidth / tileSize));
                        else
                            yInset = tileSize - (220 - (game.mapCol + (viewWidth / tileSize)));
                        bufferGraphics.setColor(0x0);

                        final int offset = tileSize / 2;
                        bufferGraphics.fillRect(tileSize * bufferCol, row * tileSize + (offset - yInset / 2),
                            tileSize, yInset);
                    }
				} else { // mode 0: black
					bufferGraphics.setColor(0x0);
					bufferGraphics.fillRect(tileSize * bufferCol, row * tileSize, tileSize, tileSize);
				}
				}

				// map tile of the column entering on the right
				int rawTile;
				int tileValue = (rawTile = game.tileMap[game.mapCol + 1 + (viewWidth / tileSize)][row]);
				byte orient = game.tileTransform[rawTile];
				if (game.tileRemap[rawTile] != 0)
					tileValue = game.tileRemap[rawTile];

				Image tile;
				// select from two different sets (tiles and extras)
				if (tileValue < game.levelTileCounts[game.stage - 1]) // last count is first of next set
					tile = tiles;
				else {
					tile = extraTiles;
					tileValue -= game.levelTileCounts[game.stage - 1];
				}

				int xCellTS = (tileValue % 32) * tileSize;
				int yCellTS = (tileValue / 32) * tileSize;
				if (tileValue > 0) // 0 = blank
					bufferGraphics.drawRegion(tile, xCellTS, yCellTS, tileSize, tileSize, orient, tileSize * bufferCol, row * tileSize, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
}
