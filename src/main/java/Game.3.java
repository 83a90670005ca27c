import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game implements Runnable {

	String message = "";
	public SoundPlayer data;
	public Random randomiser = new Random();
	public Display display;
	int screenWidth = 320;
	int screenHeight = 240;
	public int drawOffset;
	public int selectedOption = -1;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	private Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	private Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	private int phase;
	boolean end;
	boolean done2;
	boolean action;
	boolean held;
	boolean released;
	boolean repeating;
	int[] levelValues = {104, 116, 102, 104, 104, 102, 116, 104};
	public int optionCount = 5;
	public int menuItem;
	private String[][] dialogLines;
	private int isLooping;
	private int maxLabels;
	private String[] stateTexts;
	private String header;
	private String[] enteredNames;
	private int lineOffset;
	private int linesPerPage;
	private int menuItemCount;
	private int selectedItem;
	private String hiScoreText;
	private String infoLine2;
	private int blinkTick = 0;
	private int languageIndex = -1;
	private String[][] levelTexts;
	public int viewWidth = 320;
	public int viewHeight = 160;
	public int cameraY;
	public int viewHeight2;
	int totalStates;
	public int difficulty2 = 0;
	public int stage;
	private int[] carSlots = {1, 1, 1, 1};
	boolean dead;
	public int[] animFrames = {1, 1, 0, 2, 1, 1, 0};
	public Thread gameThread;
	int frameCounter;
	private MapRenderer currentScreen;
	public int animFrame;
	int lineCount;
	int[] itemHeights;
	public int bonus;
	public int ammo2;
	public int mapRight;
	public int kills;
	int difficulty3;
	int timer;
	int[] spawnX;
	int[] spawnY;
	short[] spriteIds;
	byte[] tileFlags;
	byte[] spriteFlags;
	byte[] spawnColumns;
	byte[] spawnRows;
	short[] preloadList;
	int recoil;
	int[] spriteVX;
	int[] spriteVY;
	int bulletCount;
	boolean autoPlay;
	public int fixedPointFallingSpeed;
	public int forceX;
	public int crystalsCollected;
	public int inclineFraction;
	public int combo;
	short[] tileTypes;
	Image[] sprites;
	Image[] spriteImages;
	byte[][] frameData;
	int[] posX;
	int[] posY;
	byte[] hitPoints;
	short[] entityKinds;
	int hitCount;
	int currentMode;
	int bulletCount2;
	public int score;
	public int[] collected;
	int hoverIndex;
	int attackPhase;
	int flashSpan;
	boolean locked;
	int direction;
	long deadlineMillis;
	boolean gameStarted;
	Image bannerImage;
	Image cursorImage;
	private boolean isInitialised;

	private void drawDialog(Graphics g, boolean bool) {
		int i;
		if (bool) {
			i = viewHeight / 2;
		} else {
			i = screenHeight - mediumFont.getHeight() * 7 / 2;
		}

		g.setFont(mediumFont);
		g.setColor(255);
		// Blue one pixel down-right, then white twice one pixel apart, gives a shadowed, thickened
		// line.
		g.drawString(dialogLines[menuItem][isLooping], screenWidth / 2 + 1, i + 1, Graphics.HCENTER | Graphics.TOP);
		g.setColor(16777215);
		g.drawString(dialogLines[menuItem][isLooping], screenWidth / 2, i, Graphics.HCENTER | Graphics.TOP);
		g.drawString(dialogLines[menuItem][isLooping], screenWidth / 2 - 1, i, Graphics.HCENTER | Graphics.TOP);
		g.setFont(defaultFont);
		int l;
		// Skip empty entries to find the next line
		for (l = isLooping + 1; l < dialogLines[menuItem].length
				&& dialogLines[menuItem][l] == null; ++l) {
			;
		}
		if (l < dialogLines[menuItem].length) {
			g.setColor(170);
			g.drawString(dialogLines[menuItem][l], screenWidth / 2 + 1, i + 1 + mediumFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
			g.setColor(11184810);
			g.drawString(dialogLines[menuItem][l], screenWidth / 2, i + mediumFont.getHeight(),
                    Graphics.HCENTER | Graphics.TOP);
			if (blinkTick % 8 < 4) {
				int chevronY = i + mediumFont.getHeight() + defaultFont.getHeight() * 2;
				drawChevron(g, screenWidth / 2, chevronY, mediumFont.getHeight() / 4, 0, -2, 16777215);
			}
		}

		int m;
		// Skip empty entries to find the previous line
		for (m = isLooping - 1; m > 0 && dialogLines[menuItem][m] == null; --m) {
			;
		}

		if (m >= 0) {
			g.setColor(170);
			g.drawString(dialogLines[menuItem][m], screenWidth / 2 + 1, i + 1, Graphics.HCENTER | Graphics.BOTTOM);
			g.setColor(11184810);
			g.drawString(dialogLines[menuItem][m], screenWidth / 2, i, Graphics.HCENTER | Graphics.BOTTOM);
			if (blinkTick % 8 < 4) {
				int chevronY = i - defaultFont.getHeight() * 2;
				drawChevron(g, screenWidth / 2, chevronY, mediumFont.getHeight() / 4, 0, 2, 16777215);
			}
		}
		if (bool) {
			g.setFont(mediumFont);
			g.setColor(255);
			g.drawString(levelTexts[languageIndex][45], maxLabels + 1, mediumFont.getHeight() + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(16777215);
			g.drawString(levelTexts[languageIndex][45], maxLabels, mediumFont.getHeight(), Graphics.TOP | Graphics.LEFT);
			g.drawString(levelTexts[languageIndex][45], maxLabels - 1, mediumFont.getHeight(), Graphics.TOP | Graphics.LEFT);
			// Scrolling ticker: wrap around once the text has left the screen
			if (maxLabels == -mediumFont.stringWidth(levelTexts[languageIndex][45])) {
				maxLabels = screenWidth;
			} else {
				--maxLabels;
			}
		}
	}

	private boolean drawLineList(Graphics g, boolean blink) {
		linesPerPage = 176 / defaultFont.getHeight() - 1;
		drawBackground(g);
		g.setColor(51);
		g.fillRect(6, 28, 308, 176);
		g.setColor(16777215);
		g.drawRect(6, 28, 308, 176);
		if (enteredNames != null) {
			// lineOffset is a page index; row 0 holds the header, so a page shows linesPerPage - 1
			// entries. With a 16-pixel font that is 9, and page 2 starts at entry 18.
			if (lineOffset * (linesPerPage - 1) >= enteredNames.length) {
				return false;
			} else {
				Font fontToUse = isInitialised ? font : defaultFont;
				g.setFont(fontToUse);
				g.setColor(8947967);
				for (int m = 1; m < linesPerPage; ++m) {
					if (m - 1 + lineOffset * (linesPerPage - 1) < enteredNames.length) {
						g.drawString(enteredNames[m - 1 + lineOffset * (linesPerPage - 1)], screenWidth / 2, 28 + (m + 1) * defaultFont.getHeight(),
								Graphics.HCENTER | Graphics.TOP);
						// The blinking cursor follows the last entry of the list or of the page.
						if ((m - 1 + lineOffset * (linesPerPage - 1) == enteredNames.length - 1 || m == linesPerPage - 1) && blinkTick % 8 < 4 && blink) {
							int textWidth = fontToUse.stringWidth(enteredNames[m - 1 + lineOffset * (linesPerPage - 1)]);
							g.fillRect((screenWidth - textWidth) / 2 + textWidth + fontToUse.stringWidth(" ") / 2,
									28 + (m + 1) * defaultFont.getHeight(), fontToUse.stringWidth(" ") / 2, fontToUse.getHeight());
						}
					}
				}
			}
		}
		g.drawString(header, screenWidth / 2, 28 + defaultFont.getHeight() - 1, Graphics.HCENTER | Graphics.TOP);
		g.drawString(header, screenWidth / 2 - 1, 28 + defaultFont.getHeight() - 1, Graphics.HCENTER | Graphics.TOP);
		if (blinkTick % 8 < 4 && blink) {
			if (lineOffset > 0) {
				drawChevron(g, screenWidth / 2, 28 - mediumFont.getHeight() / 2, mediumFont.getHeight() / 4, 0, 2, 16777215);
			}
			if ((lineOffset + 1) * (linesPerPage - 1) < enteredNames.length) {
				drawChevron(g, screenWidth / 2, 204 + mediumFont.getHeight() / 2, mediumFont.getHeight() / 4, 0, -2, 16777215);
			}
		}
		return true;
	}

	private void drawSoftKeys(Graphics g, int manySelected) {
		int softKeyColor = 0;
		int top = 0;
		int bottom = 0;
		// -1 gives white on white, 1 white with a black inner chevron, any other value black for
		// both.
		switch (manySelected) {
		case -1:
			top = 16777215;
			bottom = 16777215;
			break;
		case 1:
			top = 16777215;
			bottom = 0;
			break;
		default:
			break;
		}
		int xPos;
		int anchor;
		int rot;
		if (manySelected == -1) {
			xPos = screenWidth / 16 + softKeyColor;
			anchor = Graphics.LEFT;
			rot = 1;
		} else {
			xPos = screenWidth - screenWidth / 16 - softKeyColor;
			anchor = Graphics.RIGHT;
			rot = screenWidth - 1 - softKeyColor;
		}

		if (blinkTick < 8) {
			// The larger chevron in the top colour, one pixel lower, is drawn first so the smaller
			// one outlines inside it.
			drawChevron(g, xPos, screenHeight - 2 + 1, screenHeight / 32 + 2, 0, -1, top);
			drawChevron(g, xPos, screenHeight - 2, screenHeight / 32, 0, -1, bottom);
		}
		String softKey2 = hiScoreText;
		if (manySelected == -1) {
			softKey2 = infoLine2;
		}
		if (softKey2 != null) {
			g.setColor(top);
			g.drawString(softKey2, rot, screenHeight - 2 + 1 - (screenHeight / 32 + 2), anchor | Graphics.BOTTOM);
		}
	}

	/**
	 * Draws len lines, line i spanning 2*i*offset pixels (with offders 0) and stepping offset
	 * pixels down; a positive offset makes an upward chevron, a negative one a downward chevron.
	 */
	private static void drawChevron(Graphics g, int xPos, int yPos, int len, int offders, int offset, int color) {
		g.setColor(color);
		for (int i = 0; i < len; ++i) {
			g.drawLine(xPos + offders * i + offset * i * -1, yPos + offset * i + offders * i * -1, xPos + offders * i + offset * i * 1,
					yPos + offset * i + offders * i * 1);
		}
	}

	private void drawProgressBar(Graphics g, int xPos, int yPos, int m, int n) {
		// Each of n segments is 3/4 of the screen over n: with 320 px and n = 8 that is 30 px, and
		// xPos -1 centres the bar at x = 40.
		int width = screenWidth / 4 * 3 / n;
		if (xPos == -1) {
			xPos = (screenWidth - width * n) / 2;
		}
		g.setColor(0, 0, 115);
		g.fillRect(xPos, yPos, width * m, 5);
		g.setColor(57, 57, 181);
		g.fillRect(xPos, yPos + 1, width * m, 3);
		g.setColor(140, 140, 255);
		g.fillRect(xPos, yPos + 2, width * m, 1);
	}

    private void renderState(Graphics g) {
        switch (totalStates) {
            case 0:
                drawLoading(g);
                if (dead) {
                    gameThread = null;
                    setState(2);
                    this.menuItem = 20;
                    this.menuItemCount = 17;
                    this.selectedItem = -1;
                    return;
                }
                break;
            case 1:
                updateGame();
                updateEntities();
                updateHazards();
                clampCamera();
                scrollStars();
                updateScrolling();
                spawnSprites();
                recalcDifficulty();
                currentScreen.drawTiles();
                if ((this.drawOffset % 1) == 0) {
                    g.setClip(0, 0, this.screenWidth, this.viewHeight);
                    drawScene(g);
                    drawTrailLayer(g);
                    drawEntities(g);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    drawScore(g, this.gameStarted);
                    return;
                }
                break;
            case 2:
                if ((this.drawOffset % 1) == 0) {
                    g.setClip(0, 0, this.screenWidth, this.viewHeight);
                    drawScene(g);
                    drawTrailLayer(g);
                    drawEntities(g);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    drawScore(g, true);
                }
                updateScreen(g);
                return;
            case 4:
                // Advance to the next level and show the loading state
                setLevel(stage + 1);
                setState2(0);
                return;
            case 6:
                // Here deadlineMillis counts frames, not milliseconds; below zero it drops by two
                // per frame, so the banner shows for about flashSpan / 2 frames.
                if (--deadlineMillis <= 0L) {
                    if (--deadlineMillis >= -flashSpan) {
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, screenWidth, viewHeight);
                        g.drawImage(bannerImage, screenWidth / 2, viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        MessageLog.log((new StringBuffer()).append("22").append(deadlineMillis).append(" ").append(flashSpan).toString());
                        return;
                    }

                    MessageLog.log("2");

                    // Restart from the last checkpoint
                    bonus = spriteVX[bulletCount] + 9;
                    kills = 0;
                    ammo2 = 0;
                    recoil = spriteVY[bulletCount];
                    autoPlay = false;
                    MessageLog.log("3");

                    forceX = fixedPointFallingSpeed;
                    crystalsCollected = 0;
                    inclineFraction = 0;
                    currentScreen.reset();
                    // One life is spent per restart; setState2(5) takes the game-over path once
                    // this reaches 0.
                    hoverIndex--;
                    MessageLog.log("4");
                    enterPhase(1);
                    MessageLog.log("5");
                    deadlineMillis = flashSpan;
                    setState2(1);
                    MessageLog.log("6");
                    // Tracks cycle over 2 to 8, so stage 8 wraps back to track 2.
                    data.play((stage - 1) % 7 + 2, true, true);
                    MessageLog.log("7");
                    return;
                }
                break;
            case 7:
                g.drawImage(cursorImage, screenWidth / 2, viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                drawScore(g, true);
                drawSoftKeys(g, -1);

                // deadlineMillis holds wall-clock time here, set in setState2(5); after 6000 ms,
                // or when readInput returns -1, play moves to screen 13.
                if (!(deadlineMillis + 6000L < System.currentTimeMillis())) {
                    int line = readInput(false);

                    if (line != -1) {
                        break;
                    }
                }

                setScreen(13);
                setState(2);
                break;
            default:
                break;
        }
    }

    private void setState2(int state) {
		totalStates = state;
		switch (totalStates) {
		case 0:
			return;
		case 1:
			clearKeys();
			gameStarted = true;
			return;
		case 2:
			maxLabels = screenWidth;
			setScreen(6);
			return;
		case 3:
		default:
			break;
		case 4:
			resetSprites();
			// Stage 8 is the last; finishing it leads to screen 14.
			if (stage == 8) {
				setScreen(14);
				setState(2);
				return;
			}
			// Unlock the next stage for this difficulty
			if (stage + 1 > carSlots[difficulty2]) {
				++carSlots[difficulty2];
				refreshLabels();
				saveGame();
				return;
			}
			break;
		case 5:
			data.close();
			// With no lives left the wait is timed in real milliseconds; otherwise deadlineMillis
			// becomes a frame countdown for state 6.
			if (hoverIndex == 0) {
				deadlineMillis = System.currentTimeMillis();
				data.play(10, false, true);
				setState2(7);
				return;
			}
			deadlineMillis = flashSpan;
			MessageLog.log((new StringBuffer()).append("fgt").append(deadlineMillis).toString());
			setState2(6);
			break;
		}
	}

	private void clampCamera() {
		if (hitPoints[0] > 0) {
			// Centres the player, clamped to 0 .. viewHeight2 - viewHeight (0 .. 80 with
			// initView's values); skipped while the player has no hit points, so the camera holds
			// still.
			cameraY = fixedToInt(posY[0]) - viewHeight / 2;
			if (cameraY < 0) {
				cameraY = 0;
			} else if (cameraY > viewHeight2 - viewHeight) {
				cameraY = viewHeight2 - viewHeight;
			}
		}
	}

	private static short toShort(int number) {
        return (short) number;
    }

	private void resetSprites() {
		// Sprites below combo are kept. If combo is not below sprites.length the loop never runs
		// and the screen's tile arrays survive too.
		for (int i = combo; i < sprites.length; ++i) {
			sprites[i] = null;
			spriteImages[i] = null;
			frameData[i] = null;
			currentScreen.bgTiles = null;
			currentScreen.tiles = null;
			currentScreen.extraTiles = null;
		}
		clearKeys();
	}

	private void enterPhase(int phaseId) {
		attackPhase = currentMode;
		switch (phaseId) {
		case 0:
			// A new level sets 5 - difficulty2 lives and clears score and collected items; phase 1
			// keeps them.
			hoverIndex = 5 - difficulty2;
			score = 0;
			for (int i = 0; i < 7; ++i) {
				collected[i] = 0;
			}
			bulletCount2 = 0;
			hitCount = 0;
			locked = false;
			clearEntities(true);
			spawnEntity(intToFixed(screenWidth / 4), intToFixed(viewHeight2 / 2), 1);
			// Stage 1 starts the player off-screen left and locked, with a kind-8 entity at the
			// same spot whose index is kept in direction.
			if (stage == 1) {
				attackPhase = 0;
				locked = true;
				posX[0] = -(getHalfWidth(0) * 2);
				direction = spawnEntity(posX[0], posY[0], 8);
			}

			resetState();
			break;
		case 1:
			hitCount = 0;
			clearEntities(true);
			spawnEntity(intToFixed(screenWidth / 4), intToFixed(viewHeight2 / 2), 1);

			resetState();
			break;
		case 2:
			// Entities of tile type 3 move by the player's offset to the spawn point, keeping
			// their position relative to the player.
			if (stage == 6) {
				int deltaX = intToFixed(screenWidth / 4) - posX[0];
				int deltaY = intToFixed(viewHeight2 / 2) - posY[0];
				for (int i = 0; i < 60; ++i) {
					if (tileTypes[entityKinds[i]] == 3) {
						posX[i] += deltaX;
						posY[i] += deltaY;
					}
				}
			}
			break;

		default:
			break;
		}

		resetWaveState();
	}

	private void setLevel(int value) {
		data.close();
		stage = value;
		phase = 0;
		String[] status = new String[1];
		// Text 90 followed by the stage number; the body is wrapped to the 308-pixel box.
		header = (new StringBuffer()).append(levelTexts[languageIndex][90]).append(stage).toString();
		status[0] = levelTexts[languageIndex][89];
		enteredNames = null;
		enteredNames = wrapText(status, defaultFont, 308);
		lineOffset = 0;
	}

	private void drawLoading(Graphics g) {
		// The first frame starts the loader thread; renderState leaves this state once dead is
		// set.
		if (gameThread == null) {
			dead = false;
			frameCounter = 0;
			gameThread = new Thread(this);
			gameThread.start();
			drawBackground(g);
			g.setFont(boldFont);
			g.setColor(255);
			g.drawString(levelTexts[languageIndex][88], screenWidth / 2 + 1, screenHeight / 2 + 1, Graphics.HCENTER | Graphics.TOP);
			g.setColor(16777215);
			g.drawString(levelTexts[languageIndex][88], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
			g.drawString(levelTexts[languageIndex][88], screenWidth / 2 - 1, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
		}

		int[] colors = {255, 3355647, 7829503, 12303359, 16777215, 12303359, 7829503, 3355647, 255, 255, 255, 255};

		// Six bars take 12 cycling colours, shifted each frame so the highlight moves; at 320 px
		// each is 36 px wide at x = 40*i + 2.
		for (int i = 1; i <= 6; ++i) {
			g.setColor(colors[(frameCounter + i) % colors.length]);
			g.fillRect(screenWidth / 8 * i + 2, screenHeight / 4 * 3, screenWidth / 8 - 4, screenHeight / 32);
		}
		++frameCounter;
	}

	private void initView() {
		viewHeight2 = 240;
		mapRight = viewWidth / 16 + 2;
	}

	private void loadLevel() {
		animFrame = animFrames[stage - 1];
		difficulty3 = 1;

        short maps[] = readShortTable("Map_Tile_Attributes_numberFile.dat");
		// Each stage block holds 1728 entries: 576 ids, 576 tile flags, 576 sprite flags; stage 3
		// starts at 3456.
		int l = 12 * 12 * 12 * (stage - 1);
		for (int i = 0; i < 576; ++i) {
			spriteIds[i] = maps[l + i];
			tileFlags[i] = (byte) maps[l + 576 + i];
			spriteFlags[i] = (byte) maps[l + 1152 + i];
		}

		// Stages 1, 2 and 7 overlay extra tiles from a later block of the table
		if (stage == 1 || stage == 2 || stage == 7) {
			l = 12095;
			if (stage == 2) {
				l += 12 * 12 * 12;
			} else if (stage == 7) {
				l += 12 * 12 * 12 * 2;
			}

			// spawnY gives how many entries to overwrite from index spawnX - 1; non-zero ids are
			// shifted by spawnX.
			for (int i = 0; i < spawnY[stage - 1]; ++i) {
				spriteIds[spawnX[stage - 1] - 1 + i] = maps[l + i];
				if (spriteIds[spawnX[stage - 1] - 1 + i] != 0) {
					spriteIds[spawnX[stage - 1] - 1 + i] += spawnX[stage - 1];
				}
				tileFlags[spawnX[stage - 1] - 1 + i] = (byte) maps[l + 576 + i];
				spriteFlags[spawnX[stage - 1] - 1 + i] = (byte) maps[l + 1152 + i];
			}
		}
		countSpawns();
		bonus = 9;
		ammo2 = 0;
		kills = 0;
		timer = 0;
		autoPlay = false;
	}

	private void countSpawns() {
		short map[][] = loadLevelMap(stage, true);
		recoil = 0;
		bulletCount = 0;
		// First pass counts checkpoints (383) and sprites, second pass fills the arrays
		for (int i = 0; i < lineCount; ++i) {
			for (int j = 0; j < 15; ++j) {
				if (map[i][j] == 383) {
					bulletCount++;
				} else if (map[i][j] > 0) {
					recoil++;
				}
			}
		}
		spawnColumns = new byte[recoil];
		spawnRows = new byte[recoil];
		preloadList = new short[recoil];
		recoil = 0;
		spriteVX = new int[bulletCount];
		spriteVY = new int[bulletCount];
		bulletCount = 0;
		for (int j = 0; j < lineCount; ++j) {
			for (int k = 0; k < 15; ++k) {
				if (map[j][k] == 383) {
					spriteVX[bulletCount] = j;
					// A checkpoint records its column and the spawn cursor to resume from: the
					// first keeps the count of spawns before it, later ones that count plus one.
					spriteVY[bulletCount] = recoil + 1;
					if (bulletCount == 0) {
						spriteVY[bulletCount] -= 1;
					}
					bulletCount++;
				} else if (map[j][k] > 0) {
					// Columns are stored minus 128 so values 0 to 255 fit a signed byte; every
					// reader adds 128 back.
					spawnColumns[recoil] = (byte) (j - 128);
					spawnRows[recoil] = (byte) k;
					preloadList[recoil] = map[j][k];
					recoil++;
				}
			}
		}
		// Both counters are reset because play reuses them as cursors: recoil for the next spawn,
		// bulletCount for the current checkpoint.
		recoil = 0;
		bulletCount = 0;
	}

	public final short[][] loadLevelMap(int l, boolean bool) {
		// lineCount comes from the current stage while the file name uses l.
		lineCount = itemHeights[stage - 1];
		String s = "Level";
		if (bool) {
			s = "Sprite";
		}
        short[] map = readUnsignedShortTable((new StringBuffer()).append("/").append(s).append(l).append(".map")
				.toString(), lineCount * 15);
		int m = 0;
		short s2[][] = new short[lineCount][15];
		// The file stores the map column by column
		for (int i = 0; i < 15; ++i) {
			for (int k = 0; k < lineCount; ++k) {
				s2[k][i] = map[m];
				++m;
			}
		}
		return s2;
	}

	private void updateScrolling() {
		if (bonus != 0 || kills != 0) {
			advanceScroll();
		}
	}

	private void advanceScroll() {
		if (timer == 0 && !autoPlay) {
			// kills counts pixels within a column, 16 per column, so with difficulty3 = 1 the map
			// advances one column every 16 frames.
			kills += difficulty3;
			int i;
			if (kills >= 16) {
				i = kills / 16;
				bonus += i;
				kills -= 16 * i;
				ammo2 += i;
				// ammo2 follows bonus modulo mapRight.
				if (ammo2 >= mapRight) {
					ammo2 -= mapRight;
				}
				// A checkpoint is taken once the view is 9 columns past it; when the next is the
				// last, coming within 9 columns starts auto-play, which the guard above turns into
				// a scroll stop.
				if (bulletCount < spriteVX.length - 1 && bonus + 9 >= spriteVX[bulletCount + 1]) {
					if (bulletCount < spriteVX.length - 2) {
						if (bonus - 9 >= spriteVX[bulletCount + 1]) {
							++bulletCount;
						}
					} else {
						autoPlay = true;
						for (int i2 = 0; i2 < 60; ++i2) {
							if (entityKinds[i2] == 272 || entityKinds[i2] == 283) {
								posX[i2] -= 1000;
							}
						}
						data.play(12, true, true);
					}
				}
			}
		}
	}

	private void spawnSprites() {
		if (currentScreen.dirty) {
			int i;
			// After a full redraw the cursor skips spawns whose column is already left of the
			// entry column, so they are not spawned late.
			for (i = 0; i < spawnColumns.length
					&& spawnColumns[i] + 128 < bonus + 1 + viewWidth / currentScreen.tileSize; ++i)
				;
			recoil = i;
			kills++;
		}

		// Spawns run only as a new column enters (kills back to 0) or after a redraw; the cursor
		// relies on the list being sorted by column then row, as countSpawns builds it.
		if (kills == 0 || currentScreen.dirty) {
			int startRow;
			if (currentScreen.dirty) {
				startRow = 0;
			} else {
				startRow = kills / difficulty3 * 15;
			}
			for (int i = startRow; i < startRow + 15; ++i) {
				if (recoil < preloadList.length
						&& spawnColumns[recoil] + 128 == bonus + 1 + viewWidth
								/ currentScreen.tileSize && spawnRows[recoil] == i) {
					// Entities enter just past the right edge, moved left by the pixels already
					// scrolled into this column.
					spawnEntity(intToFixed(viewWidth + currentScreen.tileSize - kills + (0)
							* currentScreen.tileSize + 1), intToFixed(spawnRows[recoil]
							* currentScreen.tileSize), preloadList[recoil]);
					recoil++;
				}
			}
		}
	}
}
