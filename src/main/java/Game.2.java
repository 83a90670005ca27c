import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game implements Runnable
{
	String message = "";
	public SoundPlayer soundPlayer;
	public Random random = new Random();
	int screenWidth = 320;
	int screenHeight = 240;
	public boolean exitRequested;
	public int status;
	public String version;
	public int pendingCommand = -1;
	public int unlockCode = 0;
	private Font font = Font.getFont(0, 0, 0);
	private int helpVariant;
	boolean keyFire;
	boolean keyLeftSoft;
	boolean keyRightSoft;
	boolean keyUp;
	boolean keyDown;
	boolean keyLeft;
	boolean keyRight;
	boolean keySelect;
	boolean keyAction;
	public int lives = 5;
	public int screen;
	private Image background;
	private String[][] menuItems;
	private int menuIndex;
	private String[] highScoreNames;
	private int[] highScores = {174500, 168600, 159700, 117900, 100500, 98900, 92000, 80000, 76000, 75000};
	private String playerName = "_______";
	private int highScoreRank;
	private int nameCursor;
	private String nameChars = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ.!*-0123456789";
	private int charIndex;
	private String textTitle;
	private String[] textLines;
	private int textScroll;
	private int visibleLines;
	private int leftSoftTarget;
	private int rightSoftTarget;
	private String leftSoftLabel;
	private String rightSoftLabel;
	private int tick = 0;
	private int language = -1;
	private String[][] texts;
	public int fieldHeight;
	public int episode = 0;
	public int stage;
	private int unlockedEpisode = 0;
	private int[] episodeFresh = {1, 1, 1, 1};
	private boolean menuRefresh;
	int scrollOffset;
	int animFrame;
	public int score;
	public int[] stageScores;
	long timerStart;
	Image overlayImage;
	boolean extraOption;
	byte mode;
	private boolean showingHighScores;

	// Handles input and drawing for the menu and text screens
	private void paintMenu(Graphics graphics)
	{
		menu: switch (screen)
		{
			case 0:
				handleScroll(true);
				if (readSoftKey(true) == -1)
				{
					switch (menuIndex)
					{
						case 0:
							if (unlockedEpisode == 0)
							{
								setScreen(1);
								break menu;
							}
							setScreen(2);
							break menu;
						case 1:
							setScreen(3);
							break menu;
						case 2:
							setScreen(10);
							break menu;
						case 3:
							setScreen(8);
							break menu;
						case 4:
							setScreen(9);
							break menu;
						case 5:
							exitRequested = true;
							break;
						default:
							break;
					}
					return;
				}
				drawBackground(graphics);
				drawMenu(graphics, false);
				drawSoftKey(graphics, -1);
				return;
			case 1:
			{
				// A fresh episode skips stage selection and starts at stage 1.
				if (episodeFresh[episode] == 1)
				{
					background = null;
					loadStage(1);
					setState(1);
					return;
				}
				handleScroll(true);
				int key;
				if ((key = readSoftKey(true)) == 1)
				{
					// Back returns to the episode list only once an episode is unlocked.
					if (unlockedEpisode == 0)
					{
						setScreen(0);
						return;
					}
					setScreen(2);
					return;
				}
				if (key == -1)
				{
					switch (menuIndex)
					{
						case 7:
							setScreen(0);
							return;
						default:
							background = null;
							// Entries 0 to 6 load stages 1 to 7.
							loadStage(menuIndex + 1);
							setState(1);
							return;
					}
				}
				drawBackground(graphics);
				drawMenu(graphics, false);
				drawSoftKey(graphics, -1);
				drawSoftKey(graphics, 1);
				return;
			}
			case 2:
			{
				handleScroll(true);
				int key;
				if ((key = readSoftKey(true)) == 1)
				{
					setScreen(0);
					return;
				}
				if (key == -1)
				{
					switch (menuIndex)
					{
						case 4:
							setScreen(0);
							return;
						default:
							episode = menuIndex;
							saveSettings();
							setScreen(1);
							return;
					}
				}
				drawBackground(graphics);
				drawMenu(graphics, false);
				drawSoftKey(graphics, -1);
				drawSoftKey(graphics, 1);
				return;
			}
			case 3:
			{
				handleScroll(true);
				int key;
				if ((key = readSoftKey(true)) == 1)
				{
					setScreen(0);
					return;
				}
				if (key == -1)
				{
					switch (menuIndex)
					{
						case 0:
						{
							// Volume cycles 0..3, 0 means silent
							soundPlayer.volume = soundPlayer.volume == 3 ? 0 : soundPlayer.volume + 1;
							if (soundPlayer.volume > 0)
							{
								soundPlayer.play(0, false, true);
							}
							else
							{
								soundPlayer.stop();
							}
							saveSettings();
							break menu;
						}
						case 1:
							soundPlayer.vibration = !soundPlayer.vibration;
							if (soundPlayer.vibration)
							{
								soundPlayer.vibrate();
							}
							saveSettings();
							break menu;
						case 2:
							extraOption = !extraOption;
							saveSettings();
							break menu;
						case 3:
							setScreen(4);
							break menu;
						case 4:
							setScreen(0);
							break;
						default:
							break;
					}
					return;
				}
				drawBackground(graphics);
				drawMenu(graphics, false);
				drawSoftKey(graphics, -1);
				drawSoftKey(graphics, 1);
				return;
			}
			case 4:
			case 5:
			{
				handleScroll(true);
				int key;
				// Screen 5 has no back key, so a right soft press is ignored there.
				if ((key = readSoftKey(true)) == 1 && screen == 4)
				{
					setScreen(3);
					return;
				}
				if (key == -1)
				{
					// Only entries below 5 set a language.
					if (menuIndex < 5)
					{
						language = menuIndex;
						saveSettings();
					}
					if (screen == 5)
					{
						soundPlayer.play(0, false, true);
					}
					setScreen(0);
					return;
				}
				drawBackground(graphics);
				drawMenu(graphics, false);
				drawSoftKey(graphics, -1);
				if (screen == 4)
				{
					drawSoftKey(graphics, 1);
					return;
				}
				break;
			}
			case 6:
			{
				handleScroll(true);
				int key;
				if ((key = readSoftKey(true)) == 1)
				{
					soundPlayer.resume();
					setPlayMode(1);
				}
				else if (key == -1)
				{
					switch (menuIndex)
					{
						case 0:
							clearKeys();
							soundPlayer.resume();
							setPlayMode(1);
							break;
						case 1:
							setScreen(7);
							break;
						case 2:
							resetGame();
							loadBackground();
							setState(0);
							break;
						case 3:
							exitRequested = true;
							break;
						default:
							break;
					}
				}
				drawMenu(graphics, true);
				drawSoftKey(graphics, -1);
				drawSoftKey(graphics, 1);
				return;
			}
			case 7:
			{
				handleScroll(true);
				int key;
				if ((key = readSoftKey(true)) != 1)
				{
					if (key == -1)
					{
						switch (menuIndex)
						{
							case 0:
							{
								soundPlayer.volume = soundPlayer.volume == 3 ? 0 : soundPlayer.volume + 1;
								if (soundPlayer.volume > 0)
								{
									// Stage music: stage 1 plays track 2, stage 7 plays track 8,
									// and stage 8 wraps back to track 2.
									soundPlayer.play((stage - 1) % 7 + 2, true, true);
								}
								else
								{
									soundPlayer.stop();
								}
								saveSettings();
								break;
							}
							case 1:
								soundPlayer.vibration = !soundPlayer.vibration;
								if (soundPlayer.vibration)
								{
									soundPlayer.vibrate();
								}
								saveSettings();
								break;
							case 2:
								extraOption = !extraOption;
								saveSettings();
								break;
							case 3:
								setScreen(6);
								break;
							default:
								break;
						}
					}
				}
				else
				{
					setScreen(6);
				}
				drawMenu(graphics, true);
				drawSoftKey(graphics, -1);
				drawSoftKey(graphics, 1);
				return;
			}
			case 11:
			{
				// High score name entry
				drawTextScreen(graphics, false);
				drawSoftKey(graphics, -1);
				drawSoftKey(graphics, 1);
				graphics.setColor(8947967);
				for (int i = 0; i < playerName.length(); i++)
				{
					// Cells are 308 / 7 = 44 pixels wide for the 7-character name, and letter i is
					// centred at 44 * i + 29; anchor 17 is TOP | HCENTER. The loop runs over
					// playerName's length, so the edited name must be just as long.
					graphics.drawSubstring(highScoreNames[highScoreRank], i, 1,
							1 + 308 / playerName.length() * i + 308 / playerName.length() / 2 + 6,
							screenHeight / 8 * 5, 17);
				}
				// Blinking arrows above and below the edited character
				if (tick % 8 < 4)
				{
					drawArrow(graphics, 308 / playerName.length() * nameCursor + 308 / playerName.length() / 2 + 6,
							screenHeight / 8 * 5 - 6, 3, 0, 1, 16777215);
					drawArrow(graphics, 308 / playerName.length() * nameCursor + 308 / playerName.length() / 2 + 6,
							screenHeight / 8 * 5 + font.getHeight() + 3, 3, 0, -1, 16777215);
				}
				if (keyUp)
				{
					// Cycles through nameChars in both directions and rebuilds the name with the
					// new character at the cursor.
					if (--charIndex < 0)
					{
						charIndex = nameChars.length() - 1;
					}
					highScoreNames[highScoreRank] = new StringBuffer()
							.append(highScoreNames[highScoreRank].substring(0, nameCursor))
							.append(nameChars.substring(charIndex, charIndex + 1))
							.append(highScoreNames[highScoreRank].substring(nameCursor + 1, highScoreNames[highScoreRank].length()))
							.toString();
					clearKeys();
				}
				if (keyDown)
				{
					if (++charIndex == nameChars.length())
					{
						charIndex = 0;
					}
					highScoreNames[highScoreRank] = new StringBuffer()
							.append(highScoreNames[highScoreRank].substring(0, nameCursor))
							.append(nameChars.substring(charIndex, charIndex + 1))
							.append(highScoreNames[highScoreRank].substring(nameCursor + 1, highScoreNames[highScoreRank].length()))
							.toString();
					clearKeys();
				}
				if (keyLeft)
				{
					if (nameCursor > 0)
					{
						nameCursor--;
						charIndex = nameChars.indexOf(highScoreNames[highScoreRank].substring(nameCursor, nameCursor + 1));
					}
					clearKeys();
				}
				if (keyRight || keySelect || keyFire)
				{
					if (nameCursor < playerName.length() - 1)
					{
						nameCursor++;
						charIndex = nameChars.indexOf(highScoreNames[highScoreRank].substring(nameCursor, nameCursor + 1));
					}
					clearKeys();
				}
				int key;
				switch (key = readSoftKey(false))
				{
					case -1:
						// The confirmed name becomes the default for the next entry.
						playerName = highScoreNames[highScoreRank];
						saveData();
						setScreen(10);
						soundPlayer.play(0, false, true);
						break menu;
					case 1:
						// Erase the current character and step back
						highScoreNames[highScoreRank] = new StringBuffer()
								.append(highScoreNames[highScoreRank].substring(0, nameCursor)).append("_")
								.append(highScoreNames[highScoreRank].substring(nameCursor + 1, highScoreNames[highScoreRank].length()))
								.toString();
						if (nameCursor > 0)
						{
							nameCursor--;
							charIndex = nameChars.indexOf(highScoreNames[highScoreRank].substring(nameCursor, nameCursor + 1));
						}
						break;
					default:
						break;
				}
				return;
			}
			case 18:
			{
				// Stage result, leaves after 8 seconds or on confirm
				drawTextScreen(graphics, true);
				drawSoftKey(graphics, -1);
				// Stays on this screen until 8 seconds have passed or confirm is pressed.
				if (timerStart + 8000L >= System.currentTimeMillis() && readSoftKey(false) != -1)
				{
					break;
				}
				soundPlayer.stop();
				if (stage == 7)
				{
					setScreen(14);
					return;
				}
				// Only an unlockCode of 42 goes on to the next stage; any other value ends on
				// screen 19.
				if (unlockCode != 42)
				{
					setScreen(19);
					return;
				}
				loadStage(stage + 1);
				setPlayMode(4);
				setState(1);
				return;
			}
			case 19:
			{
				drawTextScreen(graphics, true);
				drawSoftKey(graphics, -1);
				if (readSoftKey(false) == -1)
				{
					resetGame();
					loadBackground();
					setState(0);
				}
				break;
			}
			case 20:
			{
				// Generic text screen; soft keys lead to the stored targets
				int key = readSoftKey(false);
				drawTextScreen(graphics, true);
				if (leftSoftTarget >= 0)
				{
					drawSoftKey(graphics, -1);
					if (key == -1)
					{
						setScreen(leftSoftTarget);
					}
				}
				if (rightSoftTarget >= 0)
				{
					drawSoftKey(graphics, 1);
					if (key == 1)
					{
						setScreen(rightSoftTarget);
					}
				}
				handleScroll(false);
				return;
			}
			default:
				break;
		}
	}

	private void setScreen(int screen)
	{
		// Clears the keys so the press that opened this screen is not read again by the new one.
		clearKeys();
		this.screen = screen;
		showingHighScores = false;
		switch (this.screen)
		{
			case 0:
				menuIndex = 0;
				menuRefresh = true;
				return;
			case 1:
				menuIndex = 0;
				return;
			case 2:
				menuIndex = episode;
				return;
			case 3:
				menuIndex = 0;
				return;
			case 4:
			case 5:
				menuIndex = 0;
				return;
			case 6:
				menuIndex = 0;
				return;
			case 7:
				menuIndex = 0;
				return;
			case 8:
			{
				String[] lines = new String[11];
				textTitle = texts[language][29];
				System.arraycopy(texts[language], helpVariant * 4, lines, 0, 4);
				System.arraycopy(texts[language], 77, lines, 4, 7);
				textLines = wrapText(lines, font, 308);
				textScroll = 0;
				// Text screens run as screen 20; a target of -1 means that soft key is neither
				// drawn nor handled.
				this.screen = 20;
				leftSoftTarget = -1;
				rightSoftTarget = 0;
				return;
			}
			case 9:
			{
				textTitle = texts[language][28];
				String[] lines = new String[13];
				System.arraycopy(texts[language], 16, lines, 0, 1);
				lines[1] = new StringBuffer().append("v").append(version).toString();
				System.arraycopy(texts[language], 17, lines, 2, 11);
				textLines = wrapText(lines, font, 308);
				textScroll = 0;
				this.screen = 20;
				leftSoftTarget = -1;
				rightSoftTarget = 0;
				return;
			}
			case 10:
				showingHighScores = true;
				textTitle = texts[language][62];
				textLines = new String[highScoreNames.length];
				for (int i = 0; i < highScoreNames.length; i++)
				{
					textLines[i] = new StringBuffer().append(i + 1).append(". ").append(highScoreNames[i]).append(" - ")
							.append(highScores[i]).toString();
					// Underscores mark blank cells in stored names. They turn into spaces only
					// here, for display.
					textLines[i] = textLines[i].replace('_', ' ');
				}
				textScroll = 0;
				this.screen = 20;
				leftSoftTarget = -1;
				rightSoftTarget = 0;
				leftSoftLabel = null;
				rightSoftLabel = null;
				return;
			case 11:
			{
				textTitle = texts[language][61];
				nameCursor = 0;
				// indexOf gives -1 when the character is not in nameChars; the next up or down
				// press then wraps to the last or first character.
				charIndex = nameChars.indexOf(highScoreNames[highScoreRank].substring(nameCursor, nameCursor + 1));
				String[] lines = {"", ""};
				// Short screens put the prompt on the first line; taller ones lead with a blank
				// line.
				if (visibleLines < 8)
				{
					lines[0] = texts[language][60];
				}
				else
				{
					lines[1] = texts[language][60];
				}
				textLines = null;
				textLines = wrapText(lines, font, 308);
				textScroll = 0;
				leftSoftLabel = texts[language][63];
				rightSoftLabel = texts[language][64];
				soundPlayer.play(11, false, true);
				return;
			}
			case 13:
				loadBackground();
				// Insert the score into the table if it beats the lowest entry
				if (score > highScores[highScores.length - 1])
				{
					highScoreRank = 0;
					// The score is known to beat the last entry, so the rank stops at 9 at most;
					// ties go below the existing score because of the <=. Example: 99000 passes
					// 100500 and stops at 98900, taking rank 5.
					while (highScoreRank < highScores.length && score <= highScores[highScoreRank])
					{
						highScoreRank++;
					}
					// Shifts entries rank to 8 down one place and drops the last one;
					// System.arraycopy copes with the overlapping source and target. Names and
					// scores must keep equal lengths for the two tables to stay aligned.
					System.arraycopy(highScoreNames, highScoreRank, highScoreNames, highScoreRank + 1,
							highScores.length - highScoreRank - 1);
					System.arraycopy(highScores, highScoreRank, highScores, highScoreRank + 1,
							highScores.length - highScoreRank - 1);
					highScores[highScoreRank] = score;
					highScoreNames[highScoreRank] = playerName;
					setScreen(11);
					return;
				}
				setState(0);
				soundPlayer.play(0, false, true);
				return;
			case 14:
			{
				textTitle = texts[language][40];
				textLines = wrapText(new String[]{texts[language][35], texts[language][36], texts[language][37],
						texts[language][38], texts[language][39]}, font, 308);
				textScroll = 0;
				soundPlayer.play(13, false, true);
				this.screen = 20;
				leftSoftTarget = 15;
				rightSoftTarget = -1;
				animFrame = 0;
				setRunning(true);
				startEffect(toFixed(screenWidth / 4), toFixed(fieldHeight / 2), 1);
				resetEffects();
				return;
			}
			case 15:
				textTitle = texts[language][34];
				textLines = wrapText(new String[]{" ", texts[language][30 + episode]}, font, 308);
				textScroll = 0;
				// The episode stops at 3, the last slot of episodeFresh. The unlock grows by at
				// most one per ending and is saved only when it grows.
				if (episode < 3)
				{
					episode++;
				}
				if (unlockedEpisode < episode)
				{
					unlockedEpisode++;
					saveSettings();
				}
				// Stage is reset to 0 before the save.
				stage = 0;
				saveData();
				this.screen = 20;
				leftSoftTarget = 16;
				rightSoftTarget = -1;
				return;
			case 16:
				setState(1);
				setPlayMode(4);
				return;
			case 17:
				soundPlayer.play((stage - 1) % 7 + 2, true, true);
				setState(1);
				setPlayMode(1);
				break;
			case 18:
			{
				// The stage score is the total minus what the earlier stages scored
				int total = 0;
				for (int i = 0; i < 7; i++)
				{
					total += stageScores[i];
				}
				// The sum covers indices 0 to 6, this stage's own entry included, so that entry
				// must still be zero here. Example: a score of 30000 after earlier stages of 12000
				// and 8000 gives 10000.
				stageScores[stage] = score - total;
				textTitle = texts[language][87];
				textLines = wrapText(new String[]{
						new StringBuffer().append(texts[language][84]).append(stage).append(texts[language][85]).toString(),
						" ", new StringBuffer().append(texts[language][86]).append(stageScores[stage]).toString()}, font, 308);
				textScroll = 0;
				soundPlayer.play(9, false, true);
				leftSoftTarget = -1;
				rightSoftTarget = -1;
				timerStart = System.currentTimeMillis();
				return;
			}
			case 19:
				textTitle = texts[language][43];
				textLines = wrapText(new String[]{texts[language][44]}, font, 308);
				textScroll = 0;
				soundPlayer.play(13, false, true);
				leftSoftTarget = -1;
				rightSoftTarget = -1;
				return;
			default:
				break;
		}
	}

	// Breaks the paragraphs into lines that fit the given width, at most 30 lines
	private static String[] wrapText(String[] paragraphs, Font font, int width)
	{
		String[] lines = new String[30];
		int lineCount = 0;
		int lastSpace = 0;
		int lineStart = 0;
		for (int p = 0; p < paragraphs.length; p++)
		{
			lastSpace = 0;
			lineStart = 0;
			for (int c = 0; c < paragraphs[p].length(); c++)
			{
				// A break happens once the text before c gets wider than the width less four
				// spaces, so every line keeps that margin.
				if (font.stringWidth(paragraphs[p].substring(lineStart, c)) > width - font.stringWidth("    "))
				{
					// Prefers the last space seen on this line. With none, it cuts hard at c and
					// the next line starts with that character.
					if (lastSpace > lineStart)
					{
						lines[lineCount] = paragraphs[p].substring(lineStart, lastSpace);
						lineStart = lastSpace + 1;
					}
					else
					{
						lines[lineCount] = paragraphs[p].substring(lineStart, c);
						lineStart = c;
						lastSpace = c;
					}
					lineCount++;
				}
				else if (paragraphs[p].charAt(c) == ' ')
				{
					lastSpace = c;
				}
			}
			// Every paragraph adds at least one line, so an empty string gives a blank line.
			lines[lineCount] = paragraphs[p].substring(lineStart, paragraphs[p].length());
			lineCount++;
		}
		// Returns only the filled lines, cut at the first unused slot.
		for (int i = 0; i < lines.length; i++)
		{
			if (lines[i] == null)
			{
				String[] result = new String[i];
				System.arraycopy(lines, 0, result, 0, i);
				return result;
			}
		}
		return null;
	}

	// Up/down move the menu selection, or scroll the text when not in a menu
	private void handleScroll(boolean menu)
	{
		if (keyUp)
		{
			if (menu)
			{
				if (menuIndex > 0)
				{
					// Skips null entries; the first entry of every menu must be non-null or the
					// index runs below zero.
					do
					{
						menuIndex--;
					} while (menuItems[screen][menuIndex] == null);
				}
			}
			else if (textScroll > 0)
			{
				textScroll--;
			}
			clearKeys();
		}
		if (keyDown)
		{
			if (menu)
			{
				if (menuIndex < menuItems[screen].length - 1)
				{
					// Likewise, the last entry of every menu must be non-null.
					do
					{
						menuIndex++;
					} while (menuItems[screen][menuIndex] == null);
				}
			}
			else if ((textScroll + 1) * (visibleLines - 1) < textLines.length)
			{
				textScroll++;
			}
			clearKeys();
		}
	}

	// Returns -1 for confirm, 1 for back, 0 for none
	private int readSoftKey(boolean allowFire)
	{
		// The left soft key wins over the right one. Each hit clears the keys so that a press is
		// consumed once.
		if (keyLeftSoft)
		{
			clearKeys();
			return -1;
		}
		if (keyRightSoft)
		{
			clearKeys();
			return 1;
		}
		// Callers that pass false react to the soft keys only; the name entry needs this because
		// it uses fire to move the cursor.
		if (allowFire && (keyFire || keySelect || keyAction))
		{
			clearKeys();
			return -1;
		}
		return 0;
	}

	private void loadBackground()
	{
		// Loads only once. On failure, background stays null and drawBackground falls back to a
		// black fill.
		if (background == null)
		{
			try
			{
				background = Image.createImage("/00logoBackground.png");
				return;
			}
			catch (Exception e)
			{
				return;
			}
		}
	}

	private void drawBackground(Graphics graphics)
	{
		if (background == null)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			return;
		}
		// Anchor 20 is TOP | LEFT.
		graphics.drawImage(background, 0, 0, 20);
	}
}
