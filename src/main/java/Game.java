import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Game implements Runnable {
    String message = "";
    public SoundPlayer soundPlayer;
    public Random random = new Random();
    public Display display;
    int screenWidth = 320;
    int screenHeight = 240;
    public boolean finished;
    public boolean limitFrames;
    public int frameCount;
    public String version;
    public int presetLanguage = -1;
    public int buildId = 0;
    private Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    private Font loadingFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public int gameState;
    private int phase;
    private boolean resourcesLoaded;
    private Image splashImage;
    /**
     * Number of frames the loader holds on phase 4.
     */
    private int phaseTimer = 24;
    private int platformType;
    boolean keyFire;
    boolean leftSoftPressed;
    boolean rightSoftPressed;
    boolean upPressed;
    boolean downPressed;
    boolean leftPressed;
    boolean rightPressed;
    boolean actionPressed;
    boolean keyAction;
    int[] cheatCode = {104, 116, 102, 104, 104, 102, 116, 104};
    int cheatProgress = 0;
    public int startVolume = 7;
    public int volumeOffset = 5;
    public int screen;
    private Image background;
    private String[][] dialogLines;
    private int menuIndex;
    private int tickerX;
    private String[] highScoreNames;
    /**
     * Ten scores kept in descending order.
     */
    private int[] highScores = {174500, 168600, 159700, 117900, 100500, 98900, 92000, 80000, 76000, 75000};
    /**
     * Seven name places, each starting as '_', which is also the first character of nameChars.
     */
    private String playerName = "_______";
    private int highScoreRank;
    private int nameCursor;
    private String nameChars = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ.!*-0123456789";
    private int charIndex;
    private String textTitle;
    private String[] textLines;
    private int textScroll;
    private int linesPerPage;
    private int leftSoftTarget;
    private int rightSoftTarget;
    private String rightSoftLabel;
    private String leftSoftLabel;
    private int blinkTick = 0;
    private int languageIndex = -1;
    private String[][] texts;
    public int viewWidth = 320;
    public int viewHeight = 160;
    public int cameraY;
    public int fieldHeight;
    int playState;
    public int episode = 0;
    public int stage;
    private int unlockedEpisode = 0;
    private int[] levelProgress = {1, 1, 1, 1};
    private boolean restartPending;
    boolean levelLoaded;
    public int[] backgroundModes = {1, 1, 0, 2, 1, 1, 0};
    public boolean[] hasStars;
    public Thread loaderThread;
    int frameCounter;
    private MapRenderer mapRenderer;
    public int backgroundMode;
    int mapWidth;
    int[] mapWidths;
    public short[][] tileMap;
    public int mapCol;
    public int scrollCol;
    public int columns;
    public int pixelOffset;
    int scrollSpeed;
    int scrollHold;
    int[] levelTileCounts;
    int[] extraTileCounts;
    short[] tileRemap;
    byte[] tileTransform;
    byte[] tileShapes;
    byte[] spawnColumns;
    byte[] spawnRows;
    short[] spawnKinds;
    int nextSpawn;
    int[] checkpointColumns;
    int[] checkpointSpawns;
    int checkpointIndex;
    boolean autoPlay;
    public int chainLength;
    public int chainLinksLeft;
    public int chainX;
    public int chainY;
    public int baseImageCount;
    public int animImageCount;
    short[] tileTypes;
    short[] animationIds;
    short[] enemyXs;
    short[] behaviorIds;
    short[] spawnShifts;
    short[] childKinds;
    short[] kindOffsetX;
    short[] kindOffsetY;
    short[] fireModes;
    short[] baseHitPoints;
    Image[] sprites;
    Image[] flashSprites;
    byte[][] frameData;
    boolean[] loadPending;
    boolean[] rawPending;
    boolean[] flashPending;
    boolean dragWithScroll;
    boolean frozen;
    int[] posX;
    int[] posY;
    short[] entityDX;
    short[] entityDY;
    boolean[] facingRight;
    boolean[] entityVisible;
    byte[] hitPoints;
    boolean[] wasHit;
    short[] animTimer;
    byte[] entityFrame;
    short[] entityKinds;
    short[] cooldown;
    final int[] orbitSpeed;
    final int[] orbitStep;
    final int[] orbitPhase;
    final int groupCount;
    int[] shadeLevels;
    final int[][] shadeIndexes;
    int[] lineXs;
    int[] lineYs;
    int[] lineSpeeds;
    int speedLevel;
    int[] playerSpeeds;
    int spawnInvulnerability;
    int[] extraLifeScores;
    int extraLifeIndex;
    public int score;
    public int[] stageScores;
    int lives;
    int invulnerableTimer;
    int flashSpan;
    boolean locked;
    int escortSlot;
    long waitTimer;
    int[][] hitBoxes;
    int scoreDigits;
    int drawnScore;
    int[] digitCache;
    boolean redrawHud;
    Image hudImage;
    Image[] digitImages;
    Image bannerImage;
    Image gameOverImage;
    boolean autoFire;
    int autoFireTimer;
    boolean autoFireShot;
    boolean fireHeld;
    boolean shotRequested;
    int homingDelay;
    int homingTimer;
    int homingTargetA;
    int homingTargetB;
    int directionFrames;
    int animPhase;
    int weaponType;
    boolean hasFirstCompanion;
    boolean hasSecondCompanion;
    int firstCompanionSlot;
    int secondCompanionSlot;
    boolean homingEnabled;
    int partnerLevel;
    int chargeLevel;
    final int chargeThreshold;
    final int chargeStep;
    final int maxCharge;
    int chargeEffect;
    int partnerSlot;
    boolean partnerAttached;
    boolean partnerToggle;
    boolean partnerReturning;
    boolean partnerLaunchPending;
    boolean partnerDashing;
    boolean partnerOnLeft;
    final int[] segmentCounts;
    final int[] trailLengths;
    int[][] trailX;
    int[][] trailY;
    int[][] trailDX;
    int[][] trailDY;
    final int trailStartOffset;
    final int trailStepX;
    final int[] trailStepsY;
    int[] segmentsLaid;
    int[] firstAlive;
    int[] trailTimers;
    final int[] slashWidths;
    final int[] slashHeights;
    final int[][] slashStartAngles;
    final int[][] slashArcAngles;
    final int[] largeSlashHitStarts;
    final int[] largeSlashHitEnds;
    final int[] smallSlashHitStarts;
    final int[] smallSlashHitEnds;
    final int rightSlashOffset;
    final int leftSlashOffset;
    int[] slashX;
    int[] slashY;
    int[] slashFrame;
    int[] shotKind;
    int[] shotOwner;
    boolean[] slashFriendly;
    int[] shotLife;
    int nextShotOwner;
    int projectileLimit;
    int slashLimit;
    int difficultyScale;
    boolean bossVulnerable;
    byte savedHitPoints;
    boolean bossPhase;
    final int bossPhaseLength;
    int bossPhaseTicks;
    boolean[][] occupied;
    int maxTicks;
    int autoPlayTicks;
    int dirSign;
    int maxMembers;
    int savedX;
    int savedY;
    int altX;
    int altY;
    int roundCount;
    int roundLimit;
    int fireTimer;
    int baseFireDelay;
    boolean waveComplete;
    int waveCount;
    short[] sineTable;
    private DataInputStream packStream;
    private int headerInsertPos;
    private int headerLength;
    private byte[] sharedHeader;
    private int entryCount;
    private int packPosition;
    public int[] entryOffsets;
    public int[] entrySizes;
    private boolean showingHighScores;
    public boolean settingsChecked;

    public Game(Display display, Image splashImage) {
        hasStars = new boolean[]{true, false, true, false, false, false, false};
        // mapWidths, levelTileCounts and extraTileCounts each hold one entry per level, seven in all, as do
        // backgroundModes and hasStars.
        mapWidths = new int[]{270, 188, 192, 192, 192, 192, 192};
        levelTileCounts = new int[]{576, 288, 192, 192, 192, 416, 384};
        extraTileCounts = new int[]{96, 128, 0, 0, 0, 0, 384};
        tileRemap = new short[768];
        tileTransform = new byte[768];
        tileShapes = new byte[768];
        chainLength = 10;
        chainX = 0;
        chainY = 0;
        baseImageCount = 210;
        animImageCount = 248;
        orbitSpeed = new int[]{7500, 4500, 2812};
        orbitStep = new int[]{6, 10, 16};
        orbitPhase = new int[]{12, 20, 32};
        groupCount = toShort(10);
        // Six fade levels falling from 255 in steps of about 41.
        shadeLevels = new int[]{255, 214, 172, 131, 89, 48};
        // Row n lists n + 1 of six lights, indexed 0 to 5.
        shadeIndexes = new int[][]{{3}, {1, 4}, {0, 3, 5}, {0, 2, 4, 5}, {0, 1, 3, 4, 5}, {0, 1, 2, 3, 4, 5}};
        playerSpeeds = new int[]{4000, 6000, 8000, 12000, 15000};
        spawnInvulnerability = 50;
        extraLifeScores = new int[]{50000, 150000, 250000, 400000, 600000, 999999999};
        stageScores = new int[8];
        flashSpan = 16;
        hitBoxes = new int[][]{{toShort(-9), toShort(-1), toShort(5), toShort(3)}};
        scoreDigits = 7;
        digitCache = new int[scoreDigits];
        digitImages = new Image[10];
        autoFire = true;
        homingDelay = 16;
        directionFrames = 8;
        chargeThreshold = toShort(49);
        chargeStep = toShort(16);
        maxCharge = toShort(128);
        segmentCounts = new int[]{1, 4};
        // Totals are four times the counts, {4, 16}; every segment table is sized for the larger
        // of the two.
        trailLengths = new int[]{segmentCounts[0] * 4, segmentCounts[1] * 4};
        trailX = new int[3][trailLengths[1]];
        trailY = new int[3][trailLengths[1]];
        trailDX = new int[3][trailLengths[1]];
        trailDY = new int[3][trailLengths[1]];
        trailStartOffset = intToFixed(24);
        trailStepX = intToFixed(8);
        trailStepsY = new int[]{intToFixed(-8), 0, intToFixed(8)};
        segmentsLaid = new int[3];
        firstAlive = new int[3];
        trailTimers = new int[3];
        slashWidths = new int[]{toShort(60), toShort(32)};
        slashHeights = new int[]{toShort(52), toShort(28)};
        slashStartAngles = new int[][]{{135, 90, 54, 180, 135, 90, 45}, {90, 180, 180, 180, 90}};
        slashArcAngles = new int[][]{{90, 180, 270, -360, -270, -180, -90}, {180, -360, -360, -360, -180}};
        largeSlashHitStarts = new int[]{0, 0, 0, 0, 25, 50, 75};
        largeSlashHitEnds = new int[]{25, 50, 75, 100, 100, 100, 100};
        smallSlashHitStarts = new int[]{0, 0, 0, 0, 50};
        smallSlashHitEnds = new int[]{50, 100, 100, 100, 100};
        rightSlashOffset = toShort(18);
        leftSlashOffset = toShort(-20);
        slashX = new int[8];
        slashY = new int[8];
        slashFrame = new int[8];
        shotKind = new int[8];
        shotOwner = new int[8];
        slashFriendly = new boolean[8];
        shotLife = new int[3];
        projectileLimit = 2;
        slashLimit = 1;
        bossPhaseLength = toShort(200);
        occupied = new boolean[21][11];
        maxTicks = toShort(2000);
        maxMembers = 10;
        roundLimit = 24;
        baseFireDelay = toShort(80);
        headerInsertPos = 37;
        headerLength = 772;
        showingHighScores = false;
        settingsChecked = false;
        this.display = display;
        this.splashImage = splashImage;
        // volumeOffset is zeroed before the sound player is built, so it receives 7 + 0.
        volumeOffset = 0;
        soundPlayer = new SoundPlayer(startVolume + volumeOffset, this);
        // Construction ends in the splash state, which the first paint draws.
        setGameState(-2);
    }

    private void advancePhase() {
        switch (phase) {
            case 0:
                loadResources();
                mapRenderer = new MapRenderer(this);
                return;
            case 2:
                loadSettings();
                return;
            case 3:
                detectPlatform();
                return;
            case 4:
                // Holding phase 4 takes 23 extra frames: each pass decrements phase and paint's
                // phase++ restores it, until phaseTimer drops from 1 to 0 and the switch falls
                // through so phase moves on to 5.
                if (--phaseTimer > 0) {
                    clearKeys();
                    phase--;
                    return;
                }
                break;
            case 5:
                // Last loading step: the splash is released and the menu state begins.
                limitFrames = true;
                splashImage = null;
                setGameState(0);
                break;
            default:
                break;
        }
    }

    public final void paint(Graphics graphics) {
        frameCount++;
        switch (gameState) {
            case -2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (splashImage != null) {
                    // Centres the image on the screen midpoint.
                    graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                // The splash is painted once, then loading begins on the next paint.
                setGameState(-1);
                break;
            case -1:
                // No splash or bar is drawn while phase 4 is held, so that wait paints nothing.
                if (phase != 4) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (splashImage != null) {
                        graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    // The bar shows how far phase has got out of 6 loading steps.
                    drawProgressBar(graphics, -1, screenHeight - 7, phase, 6);
                }
                // advancePhase runs before phase++, so a step that decrements phase repeats on the
                // next frame instead of moving on.
                advancePhase();
                phase++;
                break;
            case 0:
            case 2:
                paintMenu(graphics);
                break;
            case 1:
                MessageLog.log("111" + playState);
                renderState(graphics);
                break;
            default:
                break;
        }
        int i;
        // blinkTick counts 0 to 15 and then wraps, giving a 16-frame cycle.
        if (blinkTick == 15) {
            i = 0;
        } else {
            blinkTick = i = blinkTick + 1;
        }
        blinkTick = i;
        MessageLog.log("tu");
        // The debug message is drawn in red, anchored top-left, only when cheatIndex is -1.
        if (cheatProgress == -1 && message != "") {
            graphics.setColor(16711680);
            graphics.setFont(font);
            graphics.drawString(message, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        MessageLog.log("tu2");
    }

    private void setGameState(int newMode) {
        this.gameState = newMode;
        switch (this.gameState) {
            case -2:
                if (splashImage == null) {
                    // A splash is loaded from misc.dat only when none was passed in.
                    splashImage = loadImage("/misc.dat", 1);
                    return;
                }
                break;
            case -1:
                return;
            case 0:
                clearKeys();
                // refreshLabels indexes texts by languageIndex, so with no selection and no
                // language yet it would fail on -1; screen 5 is shown instead and labels are left
                // alone.
                if (presetLanguage == -1 && languageIndex == -1) {
                    setScreen(5);
                    return;
                }
                refreshLabels();
                setScreen(0);
                soundPlayer.play(0, false, true);
                return;
            case 1:
                setPlayState(0);
                break;
            default:
                break;
        }
    }

    public final void pauseGame() {
        clearKeys();
        // Sound is stopped before setPlayState(2) is entered.
        if (gameState == 1 && playState == 1) {
            soundPlayer.stop();
            setPlayState(2);
        }
    }

    private void loadResources() {
        dialogLines = new String[8][];
        dialogLines[0] = new String[6];
        dialogLines[1] = new String[8];
        dialogLines[2] = new String[5];
        dialogLines[3] = new String[5];
        dialogLines[4] = new String[6];
        dialogLines[5] = new String[5];
        dialogLines[6] = new String[4];
        dialogLines[7] = new String[4];
        loadBackground();
        try {
            packStream = new DataInputStream(getClass().getResourceAsStream("/l.dat"));
            entryCount = packStream.readInt();
            // The count covers five leading strings plus five equal tables; for example 555 gives
            // 110 entries per table.
            entryCount = (entryCount - 5) / 5;
            for (int i = 0; i < 5; i++) {
                dialogLines[4][i] = packStream.readUTF();
                // Groups 4 and 5 share the same five leading strings; slot 5 of group 4 is filled
                // later by refreshLabels.
                dialogLines[5][i] = dialogLines[4][i];
            }
            texts = new String[5][entryCount];
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < entryCount; j++) {
                    texts[i][j] = packStream.readUTF();
                }
            }
        } catch (Exception ignored) {}
        closePack();
        highScoreNames = new String[10];
        for (int i = 0; i < 10; i++) {
            // The default high-score names come from entries 67 to 76 of the first table, whatever language is
            // chosen later.
            highScoreNames[i] = texts[0][i + 67];
        }
        // languageIndex stays -1 until presetLanguage is set, and must then be 0 to 4 to index the
        // five tables.
        languageIndex = presetLanguage;
    }

    private void refreshLabels() {
        // Reads entries up to 108, so every table needs at least 109 strings.
        dialogLines[0][0] = texts[languageIndex][96];
        dialogLines[0][1] = texts[languageIndex][97];
        dialogLines[0][2] = texts[languageIndex][98];
        dialogLines[0][3] = texts[languageIndex][99];
        dialogLines[0][4] = texts[languageIndex][100];
        dialogLines[0][5] = texts[languageIndex][101];
        dialogLines[1][7] = texts[languageIndex][103];
        // Slot 4 holds entry 95; the unlockedEpisode loop below writes 91 + 4 = 95 there too when
        // unlockedEpisode is 4, so the order does not matter.
        dialogLines[2][4] = texts[languageIndex][95];
        dialogLines[3][4] = texts[languageIndex][108];
        dialogLines[4][5] = texts[languageIndex][108];
        dialogLines[6][0] = texts[languageIndex][46];
        dialogLines[6][1] = texts[languageIndex][47];
        dialogLines[6][2] = texts[languageIndex][48];
        dialogLines[6][3] = texts[languageIndex][49];
        dialogLines[7][3] = texts[languageIndex][53];
        // Option lines are a label plus a state word: 56 + volumeLevel names the volume, 55 stands
        // for on and 54 for off.
        dialogLines[3][0] = texts[languageIndex][104] + texts[languageIndex][56 + soundPlayer.volumeLevel];
        dialogLines[7][0] = texts[languageIndex][50] + texts[languageIndex][56 + soundPlayer.volumeLevel];
        if (soundPlayer.soundEnabled) {
            dialogLines[3][1] = texts[languageIndex][105] + texts[languageIndex][55];
            dialogLines[7][1] = texts[languageIndex][51] + texts[languageIndex][55];
        } else {
            dialogLines[3][1] = texts[languageIndex][105] + texts[languageIndex][54];
            dialogLines[7][1] = texts[languageIndex][51] + texts[languageIndex][54];
        }
        // Slot 3 of group 3 is set only when nothing is selected; otherwise it keeps its previous
        // text.
        if (presetLanguage == -1) {
            dialogLines[3][3] = texts[languageIndex][107];
        }
        if (autoFire) {
            dialogLines[3][2] = texts[languageIndex][106] + texts[languageIndex][55];
            dialogLines[7][2] = texts[languageIndex][52] + texts[languageIndex][55];
        } else {
            dialogLines[3][2] = texts[languageIndex][106] + texts[languageIndex][54];
            dialogLines[7][2] = texts[languageIndex][52] + texts[languageIndex][54];
        }
        // Fills one line per episode up to unlockedEpisode, so unlockedEpisode must not exceed 4.
        for (int i = 0; i <= unlockedEpisode; i++) {
            dialogLines[2][i] = texts[languageIndex][91 + i];
        }
        // Slots 0 to 6 are cleared before refilling so a lower count leaves no stale entries; slot
        // 7 keeps its fixed text.
        for (int i = 0; i < 7; i++) {
            dialogLines[1][i] = null;
        }
        // Writes numbered entries such as "<label>1", "<label>2" for a count of 2; the count must
        // be at most 7.
        for (int i = 0; i < levelProgress[episode]; i++) {
            dialogLines[1][i] = texts[languageIndex][102] + (i + 1);
        }
    }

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
							finished = true;
							break;
						default:
							break;
					}
					return;
				}
				drawBackground(graphics);
				drawDialog(graphics, false);
				drawSoftKey(graphics, -1);
				return;
			case 1:
			{
				// A fresh episode skips stage selection and starts at stage 1.
				if (levelProgress[episode] == 1)
				{
					background = null;
					setLevel(1);
					setGameState(1);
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
							setLevel(menuIndex + 1);
							setGameState(1);
							return;
					}
				}
				drawBackground(graphics);
				drawDialog(graphics, false);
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
							refreshLabels();
							setScreen(1);
							return;
					}
				}
				drawBackground(graphics);
				drawDialog(graphics, false);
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
							soundPlayer.volumeLevel = soundPlayer.volumeLevel == 3 ? 0 : soundPlayer.volumeLevel + 1;
							if (soundPlayer.volumeLevel > 0)
							{
								soundPlayer.play(0, false, true);
							}
							else
							{
								soundPlayer.stop();
							}
							refreshLabels();
							break menu;
						}
						case 1:
							soundPlayer.soundEnabled = !soundPlayer.soundEnabled;
							if (soundPlayer.soundEnabled)
							{
								soundPlayer.vibrate();
							}
							refreshLabels();
							break menu;
						case 2:
							autoFire = !autoFire;
							refreshLabels();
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
				drawDialog(graphics, false);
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
						languageIndex = menuIndex;
						refreshLabels();
					}
					if (screen == 5)
					{
						soundPlayer.play(0, false, true);
					}
					setScreen(0);
					return;
				}
				drawBackground(graphics);
				drawDialog(graphics, false);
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
					soundPlayer.start();
					setPlayState(1);
				}
				else if (key == -1)
				{
					switch (menuIndex)
					{
						case 0:
							clearKeys();
							soundPlayer.start();
							setPlayState(1);
							break;
						case 1:
							setScreen(7);
							break;
						case 2:
							resetSprites();
							loadBackground();
							setGameState(0);
							break;
						case 3:
							finished = true;
							break;
						default:
							break;
					}
				}
				drawDialog(graphics, true);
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
								soundPlayer.volumeLevel = soundPlayer.volumeLevel == 3 ? 0 : soundPlayer.volumeLevel + 1;
								if (soundPlayer.volumeLevel > 0)
								{
									// Stage music: stage 1 plays track 2, stage 7 plays track 8,
									// and stage 8 wraps back to track 2.
									soundPlayer.play((stage - 1) % 7 + 2, true, true);
								}
								else
								{
									soundPlayer.stop();
								}
								refreshLabels();
								break;
							}
							case 1:
								soundPlayer.soundEnabled = !soundPlayer.soundEnabled;
								if (soundPlayer.soundEnabled)
								{
									soundPlayer.vibrate();
								}
								refreshLabels();
								break;
							case 2:
								autoFire = !autoFire;
								refreshLabels();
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
				drawDialog(graphics, true);
				drawSoftKey(graphics, -1);
				drawSoftKey(graphics, 1);
				return;
			}
			case 11:
			{
				// High score name entry
				drawLineList(graphics, false);
				drawSoftKey(graphics, -1);
				drawSoftKey(graphics, 1);
				graphics.setColor(8947967);
				for (int i = 0; i < playerName.length(); i++)
				{
					// Cells are 308 / 7 = 44 pixels wide for the 7-character name, and letter i is
					// centred at 44 * i + 29. The loop runs over playerName's length, so the edited
					// name must be just as long.
					graphics.drawSubstring(highScoreNames[highScoreRank], i, 1,
							1 + 308 / playerName.length() * i + 308 / playerName.length() / 2 + 6,
							screenHeight / 8 * 5, Graphics.HCENTER | Graphics.TOP);
				}
				// Blinking arrows above and below the edited character
				if (blinkTick % 8 < 4)
				{
					drawChevron(graphics, 308 / playerName.length() * nameCursor + 308 / playerName.length() / 2 + 6,
							screenHeight / 8 * 5 - 6, 3, 0, 1, 16777215);
					drawChevron(graphics, 308 / playerName.length() * nameCursor + 308 / playerName.length() / 2 + 6,
							screenHeight / 8 * 5 + font.getHeight() + 3, 3, 0, -1, 16777215);
				}
				if (upPressed)
				{
					// Cycles through nameChars in both directions and rebuilds the name with the
					// new character at the cursor.
					if (--charIndex < 0)
					{
						charIndex = nameChars.length() - 1;
					}
					highScoreNames[highScoreRank] = highScoreNames[highScoreRank].substring(0, nameCursor)
							+ nameChars.substring(charIndex, charIndex + 1)
							+ highScoreNames[highScoreRank].substring(nameCursor + 1, highScoreNames[highScoreRank].length());
					clearKeys();
				}
				if (downPressed)
				{
					if (++charIndex == nameChars.length())
					{
						charIndex = 0;
					}
					highScoreNames[highScoreRank] = highScoreNames[highScoreRank].substring(0, nameCursor)
							+ nameChars.substring(charIndex, charIndex + 1)
							+ highScoreNames[highScoreRank].substring(nameCursor + 1, highScoreNames[highScoreRank].length());
					clearKeys();
				}
				if (leftPressed)
				{
					if (nameCursor > 0)
					{
						nameCursor--;
						charIndex = nameChars.indexOf(highScoreNames[highScoreRank].substring(nameCursor, nameCursor + 1));
					}
					clearKeys();
				}
				if (rightPressed || actionPressed || keyFire)
				{
					if (nameCursor < playerName.length() - 1)
					{
						nameCursor++;
						charIndex = nameChars.indexOf(highScoreNames[highScoreRank].substring(nameCursor, nameCursor + 1));
					}
					clearKeys();
				}
				switch (readSoftKey(false))
				{
					case -1:
						// The confirmed name becomes the default for the next entry.
						playerName = highScoreNames[highScoreRank];
						saveSettings();
						setScreen(10);
						soundPlayer.play(0, false, true);
						break menu;
					case 1:
						// Erase the current character and step back
						highScoreNames[highScoreRank] = highScoreNames[highScoreRank].substring(0, nameCursor) + "_"
								+ highScoreNames[highScoreRank].substring(nameCursor + 1, highScoreNames[highScoreRank].length());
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
				drawLineList(graphics, true);
				drawSoftKey(graphics, -1);
				// Stays on this screen until 8 seconds have passed or confirm is pressed.
				if (waitTimer + 8000L >= System.currentTimeMillis() && readSoftKey(false) != -1)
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
				if (buildId != 42)
				{
					setScreen(19);
					return;
				}
				setLevel(stage + 1);
				setPlayState(4);
				setGameState(1);
				return;
			}
			case 19:
			{
				drawLineList(graphics, true);
				drawSoftKey(graphics, -1);
				if (readSoftKey(false) == -1)
				{
					resetSprites();
					loadBackground();
					setGameState(0);
				}
				break;
			}
			case 20:
			{
				// Generic text screen; soft keys lead to the stored targets
				int key = readSoftKey(false);
				drawLineList(graphics, true);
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
				restartPending = true;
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
				textTitle = texts[languageIndex][29];
				System.arraycopy(texts[languageIndex], platformType * 4, lines, 0, 4);
				System.arraycopy(texts[languageIndex], 77, lines, 4, 7);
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
				textTitle = texts[languageIndex][28];
				String[] lines = new String[13];
				System.arraycopy(texts[languageIndex], 16, lines, 0, 1);
				lines[1] = "v" + version;
				System.arraycopy(texts[languageIndex], 17, lines, 2, 11);
				textLines = wrapText(lines, font, 308);
				textScroll = 0;
				this.screen = 20;
				leftSoftTarget = -1;
				rightSoftTarget = 0;
				return;
			}
			case 10:
				showingHighScores = true;
				textTitle = texts[languageIndex][62];
				textLines = new String[highScoreNames.length];
				for (int i = 0; i < highScoreNames.length; i++)
				{
					textLines[i] = (i + 1) + ". " + highScoreNames[i] + " - "
							+ highScores[i];
					// Underscores mark blank cells in stored names. They turn into spaces only
					// here, for display.
					textLines[i] = textLines[i].replace('_', ' ');
				}
				textScroll = 0;
				this.screen = 20;
				leftSoftTarget = -1;
				rightSoftTarget = 0;
				rightSoftLabel = null;
				leftSoftLabel = null;
				return;
			case 11:
			{
				textTitle = texts[languageIndex][61];
				nameCursor = 0;
				// indexOf gives -1 when the character is not in nameChars; the next up or down
				// press then wraps to the last or first character.
				charIndex = nameChars.indexOf(highScoreNames[highScoreRank].substring(nameCursor, nameCursor + 1));
				String[] lines = {"", ""};
				// Short screens put the prompt on the first line; taller ones lead with a blank
				// line.
				if (linesPerPage < 8)
				{
					lines[0] = texts[languageIndex][60];
				}
				else
				{
					lines[1] = texts[languageIndex][60];
				}
				textLines = null;
				textLines = wrapText(lines, font, 308);
				textScroll = 0;
				rightSoftLabel = texts[languageIndex][63];
				leftSoftLabel = texts[languageIndex][64];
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
				setGameState(0);
				soundPlayer.play(0, false, true);
				return;
			case 14:
			{
				textTitle = texts[languageIndex][40];
				textLines = wrapText(new String[]{texts[languageIndex][35], texts[languageIndex][36], texts[languageIndex][37],
						texts[languageIndex][38], texts[languageIndex][39]}, font, 308);
				textScroll = 0;
				soundPlayer.play(13, false, true);
				this.screen = 20;
				leftSoftTarget = 15;
				rightSoftTarget = -1;
				speedLevel = 0;
				clearEntities(true);
				spawnEntity(intToFixed(screenWidth / 4), intToFixed(fieldHeight / 2), 1);
				resetWeapons();
				return;
			}
			case 15:
				textTitle = texts[languageIndex][34];
				textLines = wrapText(new String[]{" ", texts[languageIndex][30 + episode]}, font, 308);
				textScroll = 0;
				// The episode stops at 3, the last slot of levelProgress. The unlock grows by at
				// most one per ending and is saved only when it grows.
				if (episode < 3)
				{
					episode++;
				}
				if (unlockedEpisode < episode)
				{
					unlockedEpisode++;
					refreshLabels();
				}
				// Stage is reset to 0 before the save.
				stage = 0;
				saveSettings();
				this.screen = 20;
				leftSoftTarget = 16;
				rightSoftTarget = -1;
				return;
			case 16:
				setGameState(1);
				setPlayState(4);
				return;
			case 17:
				soundPlayer.play((stage - 1) % 7 + 2, true, true);
				setGameState(1);
				setPlayState(1);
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
				textTitle = texts[languageIndex][87];
				textLines = wrapText(new String[]{
						texts[languageIndex][84] + stage + texts[languageIndex][85],
						" ", texts[languageIndex][86] + stageScores[stage]}, font, 308);
				textScroll = 0;
				soundPlayer.play(9, false, true);
				leftSoftTarget = -1;
				rightSoftTarget = -1;
				waitTimer = System.currentTimeMillis();
				return;
			}
			case 19:
				textTitle = texts[languageIndex][43];
				textLines = wrapText(new String[]{texts[languageIndex][44]}, font, 308);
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
		if (upPressed)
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
					} while (dialogLines[screen][menuIndex] == null);
				}
			}
			else if (textScroll > 0)
			{
				textScroll--;
			}
			clearKeys();
		}
		if (downPressed)
		{
			if (menu)
			{
				if (menuIndex < dialogLines[screen].length - 1)
				{
					// Likewise, the last entry of every menu must be non-null.
					do
					{
						menuIndex++;
					} while (dialogLines[screen][menuIndex] == null);
				}
			}
			else if ((textScroll + 1) * (linesPerPage - 1) < textLines.length)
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
		if (leftSoftPressed)
		{
			clearKeys();
			return -1;
		}
		if (rightSoftPressed)
		{
			clearKeys();
			return 1;
		}
		// Callers that pass false react to the soft keys only; the name entry needs this because
		// it uses fire to move the cursor.
		if (allowFire && (keyFire || actionPressed || keyAction))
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
		graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private void drawDialog(Graphics g, boolean inGame) {
		int lineY;
		if (inGame) {
			lineY = viewHeight / 2;
		} else {
			lineY = screenHeight - menuFont.getHeight() * 7 / 2;
		}

		g.setFont(menuFont);
		g.setColor(255);
		// Blue one pixel down-right, then white twice one pixel apart, gives a shadowed, thickened
		// line.
		g.drawString(dialogLines[screen][menuIndex], screenWidth / 2 + 1, lineY + 1, Graphics.HCENTER | Graphics.TOP);
		g.setColor(16777215);
		g.drawString(dialogLines[screen][menuIndex], screenWidth / 2, lineY, Graphics.HCENTER | Graphics.TOP);
		g.drawString(dialogLines[screen][menuIndex], screenWidth / 2 - 1, lineY, Graphics.HCENTER | Graphics.TOP);
		g.setFont(font);
		int nextIndex;
		// Skip empty entries to find the next line
		for (nextIndex = menuIndex + 1; nextIndex < dialogLines[screen].length
				&& dialogLines[screen][nextIndex] == null; ++nextIndex) {
			;
		}
		if (nextIndex < dialogLines[screen].length) {
			g.setColor(170);
			g.drawString(dialogLines[screen][nextIndex], screenWidth / 2 + 1, lineY + 1 + menuFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
			g.setColor(11184810);
			g.drawString(dialogLines[screen][nextIndex], screenWidth / 2, lineY + menuFont.getHeight(),
                    Graphics.HCENTER | Graphics.TOP);
			if (blinkTick % 8 < 4) {
				int chevronY = lineY + menuFont.getHeight() + font.getHeight() * 2;
				drawChevron(g, screenWidth / 2, chevronY, menuFont.getHeight() / 4, 0, -2, 16777215);
			}
		}

		int prevIndex;
		// Skip empty entries to find the previous line
		for (prevIndex = menuIndex - 1; prevIndex > 0 && dialogLines[screen][prevIndex] == null; --prevIndex) {
			;
		}

		if (prevIndex >= 0) {
			g.setColor(170);
			g.drawString(dialogLines[screen][prevIndex], screenWidth / 2 + 1, lineY + 1, Graphics.HCENTER | Graphics.BOTTOM);
			g.setColor(11184810);
			g.drawString(dialogLines[screen][prevIndex], screenWidth / 2, lineY, Graphics.HCENTER | Graphics.BOTTOM);
			if (blinkTick % 8 < 4) {
				int chevronY = lineY - font.getHeight() * 2;
				drawChevron(g, screenWidth / 2, chevronY, menuFont.getHeight() / 4, 0, 2, 16777215);
			}
		}
		if (inGame) {
			g.setFont(menuFont);
			g.setColor(255);
			g.drawString(texts[languageIndex][45], tickerX + 1, menuFont.getHeight() + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(16777215);
			g.drawString(texts[languageIndex][45], tickerX, menuFont.getHeight(), Graphics.TOP | Graphics.LEFT);
			g.drawString(texts[languageIndex][45], tickerX - 1, menuFont.getHeight(), Graphics.TOP | Graphics.LEFT);
			// Scrolling ticker: wrap around once the text has left the screen
			if (tickerX == -menuFont.stringWidth(texts[languageIndex][45])) {
				tickerX = screenWidth;
			} else {
				--tickerX;
			}
		}
	}

	private boolean drawLineList(Graphics g, boolean blink) {
		linesPerPage = 176 / font.getHeight() - 1;
		drawBackground(g);
		g.setColor(51);
		g.fillRect(6, 28, 308, 176);
		g.setColor(16777215);
		g.drawRect(6, 28, 308, 176);
		if (textLines != null) {
			// textScroll is a page index; row 0 holds the header, so a page shows linesPerPage - 1
			// entries. With a 16-pixel font that is 9, and page 2 starts at entry 18.
			if (textScroll * (linesPerPage - 1) >= textLines.length) {
				return false;
			} else {
				Font fontToUse = showingHighScores ? largeFont : font;
				g.setFont(fontToUse);
				g.setColor(8947967);
				for (int pageRow = 1; pageRow < linesPerPage; ++pageRow) {
					if (pageRow - 1 + textScroll * (linesPerPage - 1) < textLines.length) {
						g.drawString(textLines[pageRow - 1 + textScroll * (linesPerPage - 1)], screenWidth / 2, 28 + (pageRow + 1) * font.getHeight(),
								Graphics.HCENTER | Graphics.TOP);
						// The blinking cursor follows the last entry of the list or of the page.
						if ((pageRow - 1 + textScroll * (linesPerPage - 1) == textLines.length - 1 || pageRow == linesPerPage - 1) && blinkTick % 8 < 4 && blink) {
							int textWidth = fontToUse.stringWidth(textLines[pageRow - 1 + textScroll * (linesPerPage - 1)]);
							g.fillRect((screenWidth - textWidth) / 2 + textWidth + fontToUse.stringWidth(" ") / 2,
									28 + (pageRow + 1) * font.getHeight(), fontToUse.stringWidth(" ") / 2, fontToUse.getHeight());
						}
					}
				}
			}
		}
		g.drawString(textTitle, screenWidth / 2, 28 + font.getHeight() - 1, Graphics.HCENTER | Graphics.TOP);
		g.drawString(textTitle, screenWidth / 2 - 1, 28 + font.getHeight() - 1, Graphics.HCENTER | Graphics.TOP);
		if (blinkTick % 8 < 4 && blink) {
			if (textScroll > 0) {
				drawChevron(g, screenWidth / 2, 28 - menuFont.getHeight() / 2, menuFont.getHeight() / 4, 0, 2, 16777215);
			}
			if (textLines != null && (textScroll + 1) * (linesPerPage - 1) < textLines.length) {
				drawChevron(g, screenWidth / 2, 204 + menuFont.getHeight() / 2, menuFont.getHeight() / 4, 0, -2, 16777215);
			}
		}
		return true;
	}

	private void drawSoftKey(Graphics g, int side) {
		int xInset = 0;
		int outerColor = 0;
		int innerColor = 0;
		// -1 gives white on white, 1 white with a black inner chevron, any other value black for
		// both.
		switch (side) {
		case -1:
			outerColor = 16777215;
			innerColor = 16777215;
			break;
		case 1:
			outerColor = 16777215;
			innerColor = 0;
			break;
		default:
			break;
		}
		int xPos;
		int anchor;
		int labelX;
		if (side == -1) {
			xPos = screenWidth / 16 + xInset;
			anchor = Graphics.LEFT;
			labelX = 1;
		} else {
			xPos = screenWidth - screenWidth / 16 - xInset;
			anchor = Graphics.RIGHT;
			labelX = screenWidth - 1 - xInset;
		}

		if (blinkTick < 8) {
			// The larger chevron in the top colour, one pixel lower, is drawn first so the smaller
			// one outlines inside it.
			drawChevron(g, xPos, screenHeight - 2 + 1, screenHeight / 32 + 2, 0, -1, outerColor);
			drawChevron(g, xPos, screenHeight - 2, screenHeight / 32, 0, -1, innerColor);
		}
		String softLabel = rightSoftLabel;
		if (side == -1) {
			softLabel = leftSoftLabel;
		}
		if (softLabel != null) {
			g.setColor(outerColor);
			g.drawString(softLabel, labelX, screenHeight - 2 + 1 - (screenHeight / 32 + 2), anchor | Graphics.BOTTOM);
		}
	}

	/**
	 * Draws len lines, line i spanning 2*i*stepY pixels (with stepX 0) and stepping stepY
	 * pixels down; a positive stepY makes an upward chevron, a negative one a downward chevron.
	 */
	private static void drawChevron(Graphics g, int xPos, int yPos, int len, int stepX, int stepY, int color) {
		g.setColor(color);
		for (int i = 0; i < len; ++i) {
			g.drawLine(xPos + stepX * i + stepY * i * -1, yPos + stepY * i + stepX * i * -1, xPos + stepX * i + stepY * i * 1,
					yPos + stepY * i + stepX * i * 1);
		}
	}

	private void drawProgressBar(Graphics g, int xPos, int yPos, int progress, int maxProgress) {
		// Each of maxProgress segments is 3/4 of the screen over maxProgress: with 320 px and
		// maxProgress = 8 that is 30 px, and xPos -1 centres the bar at x = 40.
		int width = screenWidth / 4 * 3 / maxProgress;
		if (xPos == -1) {
			xPos = (screenWidth - width * maxProgress) / 2;
		}
		g.setColor(0, 0, 115);
		g.fillRect(xPos, yPos, width * progress, 5);
		g.setColor(57, 57, 181);
		g.fillRect(xPos, yPos + 1, width * progress, 3);
		g.setColor(140, 140, 255);
		g.fillRect(xPos, yPos + 2, width * progress, 1);
	}

    private void renderState(Graphics g) {
        switch (playState) {
            case 0:
                drawLoading(g);
                if (levelLoaded) {
                    loaderThread = null;
                    setGameState(2);
                    this.screen = 20;
                    this.leftSoftTarget = 17;
                    this.rightSoftTarget = -1;
                    return;
                }
                break;
            case 1:
                updateWeapons();
                updateEntities();
                checkTerrainCollisions();
                clampCamera();
                updateStars();
                updateScrolling();
                spawnSprites();
                recalcDifficultyAndMove();
                mapRenderer.drawTiles();
                if ((this.frameCount % 1) == 0) {
                    g.setClip(0, 0, this.screenWidth, this.viewHeight);
                    drawScene(g);
                    drawTrailLayer(g);
                    drawEntities(g);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    drawScore(g, this.redrawHud);
                    return;
                }
                break;
            case 2:
                if ((this.frameCount % 1) == 0) {
                    g.setClip(0, 0, this.screenWidth, this.viewHeight);
                    drawScene(g);
                    drawTrailLayer(g);
                    drawEntities(g);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    drawScore(g, true);
                }
                paintMenu(g);
                return;
            case 4:
                // Advance to the next level and show the loading state
                setLevel(stage + 1);
                setPlayState(0);
                return;
            case 6:
                // Here waitTimer counts frames, not milliseconds; below zero it drops by two
                // per frame, so the banner shows for about flashSpan / 2 frames.
                if (--waitTimer <= 0L) {
                    if (--waitTimer >= -flashSpan) {
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, screenWidth, viewHeight);
                        g.drawImage(bannerImage, screenWidth / 2, viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        MessageLog.log("22" + waitTimer + " " + flashSpan);
                        return;
                    }

                    MessageLog.log("2");

                    // Restart from the last checkpoint
                    mapCol = checkpointColumns[checkpointIndex] + 9;
                    pixelOffset = 0;
                    scrollCol = 0;
                    nextSpawn = checkpointSpawns[checkpointIndex];
                    autoPlay = false;
                    MessageLog.log("3");

                    chainLinksLeft = chainLength;
                    chainX = 0;
                    chainY = 0;
                    mapRenderer.reloadStage();
                    // One life is spent per restart; setPlayState(5) takes the game-over path once
                    // this reaches 0.
                    lives--;
                    MessageLog.log("4");
                    beginPlay(1);
                    MessageLog.log("5");
                    waitTimer = flashSpan;
                    setPlayState(1);
                    MessageLog.log("6");
                    // Tracks cycle over 2 to 8, so stage 8 wraps back to track 2.
                    soundPlayer.play((stage - 1) % 7 + 2, true, true);
                    MessageLog.log("7");
                    return;
                }
                break;
            case 7:
                g.drawImage(gameOverImage, screenWidth / 2, viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                drawScore(g, true);
                drawSoftKey(g, -1);

                // waitTimer holds wall-clock time here, set in setPlayState(5); after 6000 ms,
                // or when readSoftKey returns -1, play moves to screen 13.
                if (!(waitTimer + 6000L < System.currentTimeMillis())) {
                    if (readSoftKey(false) != -1) {
                        break;
                    }
                }

                setScreen(13);
                setGameState(2);
                break;
            default:
                break;
        }
    }

    private void setPlayState(int newState) {
		playState = newState;
		switch (playState) {
		case 0:
			return;
		case 1:
			clearKeys();
			redrawHud = true;
			return;
		case 2:
			tickerX = screenWidth;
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
				setGameState(2);
				return;
			}
			// Unlock the next stage for this episode
			if (stage + 1 > levelProgress[episode]) {
				++levelProgress[episode];
				refreshLabels();
				saveSettings();
				return;
			}
			break;
		case 5:
			soundPlayer.close();
			// With no lives left the wait is timed in real milliseconds; otherwise waitTimer
			// becomes a frame countdown for state 6.
			if (lives == 0) {
				waitTimer = System.currentTimeMillis();
				soundPlayer.play(10, false, true);
				setPlayState(7);
				return;
			}
			waitTimer = flashSpan;
			MessageLog.log("fgt" + waitTimer);
			setPlayState(6);
			break;
		}
	}

	private void clampCamera() {
		if (hitPoints[0] > 0) {
			// Centres the player, clamped to 0 .. fieldHeight - viewHeight (0 .. 80 with
			// initView's values); skipped while the player has no hit points, so the camera holds
			// still.
			cameraY = fixedToInt(posY[0]) - viewHeight / 2;
			if (cameraY < 0) {
				cameraY = 0;
			} else if (cameraY > fieldHeight - viewHeight) {
				cameraY = fieldHeight - viewHeight;
			}
		}
	}

	private static short toShort(int number) {
        return (short) number;
    }

	private void resetSprites() {
		// Sprites below baseImageCount are kept. If baseImageCount is not below sprites.length the loop never runs
		// and the screen's tile arrays survive too.
		for (int i = baseImageCount; i < sprites.length; ++i) {
			sprites[i] = null;
			flashSprites[i] = null;
			frameData[i] = null;
			mapRenderer.bgTiles = null;
			mapRenderer.tiles = null;
			mapRenderer.extraTiles = null;
		}
		clearKeys();
	}

	private void beginPlay(int phaseId) {
		invulnerableTimer = spawnInvulnerability;
		switch (phaseId) {
		case 0:
			// A new level sets 5 - episode lives and clears score and collected items; phase 1
			// keeps them.
			lives = 5 - episode;
			score = 0;
			for (int i = 0; i < 7; ++i) {
				stageScores[i] = 0;
			}
			extraLifeIndex = 0;
			speedLevel = 0;
			locked = false;
			clearEntities(true);
			spawnEntity(intToFixed(screenWidth / 4), intToFixed(fieldHeight / 2), 1);
			// Stage 1 starts the player off-screen left and locked, with a kind-8 entity at the
			// same spot whose index is kept in escortSlot.
			if (stage == 1) {
				invulnerableTimer = 0;
				locked = true;
				posX[0] = -(getHalfWidth(0) * 2);
				escortSlot = spawnEntity(posX[0], posY[0], 8);
			}

			resetWeapons();
			break;
		case 1:
			speedLevel = 0;
			clearEntities(true);
			spawnEntity(intToFixed(screenWidth / 4), intToFixed(fieldHeight / 2), 1);

			resetWeapons();
			break;
		case 2:
			// Entities of tile type 3 move by the player's offset to the spawn point, keeping
			// their position relative to the player.
			if (stage == 6) {
				int deltaX = intToFixed(screenWidth / 4) - posX[0];
				int deltaY = intToFixed(fieldHeight / 2) - posY[0];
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

	private void setLevel(int newStage) {
		soundPlayer.close();
		stage = newStage;
		phase = 0;
		String[] status = new String[1];
		// Text 90 followed by the stage number; the body is wrapped to the 308-pixel box.
		textTitle = texts[languageIndex][90] + stage;
		status[0] = texts[languageIndex][89];
		textLines = null;
		textLines = wrapText(status, font, 308);
		textScroll = 0;
	}

	private void drawLoading(Graphics g) {
		// The first frame starts the loader thread; renderState leaves this state once levelLoaded is
		// set.
		if (loaderThread == null) {
			levelLoaded = false;
			frameCounter = 0;
			loaderThread = new Thread(this);
			loaderThread.start();
			drawBackground(g);
			g.setFont(loadingFont);
			g.setColor(255);
			g.drawString(texts[languageIndex][88], screenWidth / 2 + 1, screenHeight / 2 + 1, Graphics.HCENTER | Graphics.TOP);
			g.setColor(16777215);
			g.drawString(texts[languageIndex][88], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
			g.drawString(texts[languageIndex][88], screenWidth / 2 - 1, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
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
		fieldHeight = 240;
		columns = viewWidth / 16 + 2;
	}

	private void loadLevel() {
		backgroundMode = backgroundModes[stage - 1];
		scrollSpeed = 1;

        short tileAttributes[] = loadShorts("Map_Tile_Attributes_numberFile.dat");
		// Each stage block holds 1728 entries: 576 ids, 576 tile flags, 576 sprite flags; stage 3
		// starts at 3456.
		int blockStart = 12 * 12 * 12 * (stage - 1);
		for (int i = 0; i < 576; ++i) {
			tileRemap[i] = tileAttributes[blockStart + i];
			tileTransform[i] = (byte) tileAttributes[blockStart + 576 + i];
			tileShapes[i] = (byte) tileAttributes[blockStart + 1152 + i];
		}

		// Stages 1, 2 and 7 overlay extra tiles from a later block of the table
		if (stage == 1 || stage == 2 || stage == 7) {
			blockStart = 12095;
			if (stage == 2) {
				blockStart += 12 * 12 * 12;
			} else if (stage == 7) {
				blockStart += 12 * 12 * 12 * 2;
			}

			// extraTileCounts gives how many entries to overwrite from index levelTileCounts - 1; non-zero ids are
			// shifted by levelTileCounts.
			for (int i = 0; i < extraTileCounts[stage - 1]; ++i) {
				tileRemap[levelTileCounts[stage - 1] - 1 + i] = tileAttributes[blockStart + i];
				if (tileRemap[levelTileCounts[stage - 1] - 1 + i] != 0) {
					tileRemap[levelTileCounts[stage - 1] - 1 + i] += levelTileCounts[stage - 1];
				}
				tileTransform[levelTileCounts[stage - 1] - 1 + i] = (byte) tileAttributes[blockStart + 576 + i];
				tileShapes[levelTileCounts[stage - 1] - 1 + i] = (byte) tileAttributes[blockStart + 1152 + i];
			}
		}
		buildSpawnList();
		mapCol = 9;
		scrollCol = 0;
		pixelOffset = 0;
		scrollHold = 0;
		autoPlay = false;
	}

	private void buildSpawnList() {
		short map[][] = loadLevelMap(stage, true);
		nextSpawn = 0;
		checkpointIndex = 0;
		// First pass counts checkpoints (383) and sprites, second pass fills the arrays
		for (int i = 0; i < mapWidth; ++i) {
			for (int j = 0; j < 15; ++j) {
				if (map[i][j] == 383) {
					checkpointIndex++;
				} else if (map[i][j] > 0) {
					nextSpawn++;
				}
			}
		}
		spawnColumns = new byte[nextSpawn];
		spawnRows = new byte[nextSpawn];
		spawnKinds = new short[nextSpawn];
		nextSpawn = 0;
		checkpointColumns = new int[checkpointIndex];
		checkpointSpawns = new int[checkpointIndex];
		checkpointIndex = 0;
		for (int j = 0; j < mapWidth; ++j) {
			for (int k = 0; k < 15; ++k) {
				if (map[j][k] == 383) {
					checkpointColumns[checkpointIndex] = j;
					// A checkpoint records its column and the spawn cursor to resume from: the
					// first keeps the count of spawns before it, later ones that count plus one.
					checkpointSpawns[checkpointIndex] = nextSpawn + 1;
					if (checkpointIndex == 0) {
						checkpointSpawns[checkpointIndex] -= 1;
					}
					checkpointIndex++;
				} else if (map[j][k] > 0) {
					// Columns are stored minus 128 so values 0 to 255 fit a signed byte; every
					// reader adds 128 back.
					spawnColumns[nextSpawn] = (byte) (j - 128);
					spawnRows[nextSpawn] = (byte) k;
					spawnKinds[nextSpawn] = map[j][k];
					nextSpawn++;
				}
			}
		}
		// Both counters are reset because play reuses them as cursors: nextSpawn for the next spawn,
		// checkpointIndex for the current checkpoint.
		nextSpawn = 0;
		checkpointIndex = 0;
	}

	public final short[][] loadLevelMap(int mapNumber, boolean spriteLayer) {
		// mapWidth comes from the current stage while the file name uses mapNumber.
		mapWidth = mapWidths[stage - 1];
		String prefix = "Level";
		if (spriteLayer) {
			prefix = "Sprite";
		}
        short[] map = loadSwappedShorts("/" + prefix + mapNumber + ".map", mapWidth * 15);
		int m = 0;
		short layerMap[][] = new short[mapWidth][15];
		// The file stores the map column by column
		for (int i = 0; i < 15; ++i) {
			for (int k = 0; k < mapWidth; ++k) {
				layerMap[k][i] = map[m];
				++m;
			}
		}
		return layerMap;
	}

	private void updateScrolling() {
		if (mapCol != 0 || pixelOffset != 0) {
			advanceScroll();
		}
	}

	private void advanceScroll() {
		if (scrollHold == 0 && !autoPlay) {
			// pixelOffset counts pixels within a column, 16 per column, so with scrollSpeed = 1 the map
			// advances one column every 16 frames.
			pixelOffset += scrollSpeed;
			int columnsAdvanced;
			if (pixelOffset >= 16) {
				columnsAdvanced = pixelOffset / 16;
				mapCol += columnsAdvanced;
				pixelOffset -= 16 * columnsAdvanced;
				scrollCol += columnsAdvanced;
				// scrollCol follows mapCol modulo columns.
				if (scrollCol >= columns) {
					scrollCol -= columns;
				}
				// A checkpoint is taken once the view is 9 columns past it; when the next is the
				// last, coming within 9 columns starts auto-play, which the guard above turns into
				// a scroll stop.
				if (checkpointIndex < checkpointColumns.length - 1 && mapCol + 9 >= checkpointColumns[checkpointIndex + 1]) {
					if (checkpointIndex < checkpointColumns.length - 2) {
						if (mapCol - 9 >= checkpointColumns[checkpointIndex + 1]) {
							++checkpointIndex;
						}
					} else {
						autoPlay = true;
						for (int entitySlot = 0; entitySlot < 60; ++entitySlot) {
							if (entityKinds[entitySlot] == 272 || entityKinds[entitySlot] == 283) {
								posX[entitySlot] -= 1000;
							}
						}
						soundPlayer.play(12, true, true);
					}
				}
			}
		}
	}

	private void spawnSprites() {
		if (mapRenderer.dirty) {
			int i;
			// After a full redraw the cursor skips spawns whose column is already left of the
			// entry column, so they are not spawned late.
			for (i = 0; i < spawnColumns.length
					&& spawnColumns[i] + 128 < mapCol + 1 + viewWidth / mapRenderer.tileSize; ++i)
				;
			nextSpawn = i;
			pixelOffset++;
		}

		// Spawns run only as a new column enters (pixelOffset back to 0) or after a redraw; the cursor
		// relies on the list being sorted by column then row, as buildSpawnList builds it.
		if (pixelOffset == 0 || mapRenderer.dirty) {
			int startRow;
			if (mapRenderer.dirty) {
				startRow = 0;
			} else {
				startRow = pixelOffset / scrollSpeed * 15;
			}
			for (int i = startRow; i < startRow + 15; ++i) {
				if (nextSpawn < spawnKinds.length
						&& spawnColumns[nextSpawn] + 128 == mapCol + 1 + viewWidth
								/ mapRenderer.tileSize && spawnRows[nextSpawn] == i) {
					// Entities enter just past the right edge, moved left by the pixels already
					// scrolled into this column.
					spawnEntity(intToFixed(viewWidth + mapRenderer.tileSize - pixelOffset + (0)
							* mapRenderer.tileSize + 1), intToFixed(spawnRows[nextSpawn]
							* mapRenderer.tileSize), spawnKinds[nextSpawn]);
					nextSpawn++;
				}
			}
		}
	}

    /**
     * Slot 0 is checked against terrain on its own; the later passes cover slots 1 to 59.
     */
    private void checkTerrainCollisions() {
        if (this.fixedToInt(this.posX[0]) < this.screenWidth && this.hitPoints[0] > 0) {
            int touchesTerrain = 0;
            // The probes sit half of getHalfWidth to each side of the centre, at centre height.
            if (this.collisionAt(this.posX[0] - this.getHalfWidth(0) / 2, this.posY[0], false) == 1 || this.collisionAt(this.posX[0] + this.getHalfWidth(0) / 2, this.posY[0], false) == 1) {
                touchesTerrain = 1;
            }
            // Damage is taken only while invulnerableTimer is 0.
            if (touchesTerrain != 0 && this.invulnerableTimer == 0) {
                this.hitPoints[0] = (byte)(this.hitPoints[0] - 1);
                this.soundPlayer.vibrate();
                this.spawnEntity(this.posX[0], this.posY[0], 37);
                int slot = 0;
                // On a hit every tileType 3 entity is emptied, starting from slot 0.
                while (slot < 60) {
                    if (this.tileTypes[this.entityKinds[slot]] == 3) {
                        this.entityKinds[slot] = 0;
                    }
                    ++slot;
                }
            }
        }
        // Stage 3 only: entities erase map tile 59 where they touch it, compared as raw tile ids.
        if (this.stage == 3) {
            int slot = 1;
            while (slot < 60) {
                if (this.entityKinds[slot] != 0) {
                    // Kinds 169 to 174 test only their centre and skip the corner tests below.
                    if ((this.entityKinds[slot] == 169 || this.entityKinds[slot] == 170 || this.entityKinds[slot] == 171 || this.entityKinds[slot] == 172 || this.entityKinds[slot] == 173 || this.entityKinds[slot] == 174) && this.collisionAt(this.posX[slot], this.posY[slot], true) == 59) {
                        this.setTile(this.posX[slot], this.posY[slot], (short)0);
                    } else {
                        if (this.tileTypes[this.entityKinds[slot]] == 3 || this.tileTypes[this.entityKinds[slot]] == 1) {
                            int erasedTile = 0;
                            if (this.collisionAt(this.posX[slot] - this.getHalfWidth(slot), this.posY[slot] - this.getHalfHeight(slot), true) == 59) {
                                this.setTile(this.posX[slot] - this.getHalfWidth(slot), this.posY[slot] - this.getHalfHeight(slot), (short)0);
                                erasedTile = 1;
                            }
                            if (this.collisionAt(this.posX[slot] + this.getHalfWidth(slot), this.posY[slot] - this.getHalfHeight(slot), true) == 59) {
                                this.setTile(this.posX[slot] + this.getHalfWidth(slot), this.posY[slot] - this.getHalfHeight(slot), (short)0);
                                erasedTile = 1;
                            }
                            if (this.collisionAt(this.posX[slot] - this.getHalfWidth(slot), this.posY[slot] + this.getHalfHeight(slot), true) == 59) {
                                this.setTile(this.posX[slot] - this.getHalfWidth(slot), this.posY[slot] + this.getHalfHeight(slot), (short)0);
                                erasedTile = 1;
                            }
                            if (this.collisionAt(this.posX[slot] + this.getHalfWidth(slot), this.posY[slot] + this.getHalfHeight(slot), true) == 59) {
                                this.setTile(this.posX[slot] + this.getHalfWidth(slot), this.posY[slot] + this.getHalfHeight(slot), (short)0);
                                erasedTile = 1;
                            }
                            if (this.collisionAt(this.posX[slot], this.posY[slot], true) == 59) {
                                this.setTile(this.posX[slot], this.posY[slot], (short)0);
                                erasedTile = 1;
                            }
                            // The listed kinds are removed after erasing at least one tile.
                            if (erasedTile != 0 && (this.entityKinds[slot] == 29 || this.entityKinds[slot] == 30 || this.entityKinds[slot] == 33 || this.entityKinds[slot] == 31 || this.entityKinds[slot] == 42 || this.entityKinds[slot] == 43 || this.entityKinds[slot] == 44 || this.entityKinds[slot] == 45 || this.entityKinds[slot] == 46 || this.entityKinds[slot] == 47)) {
                                this.removeEntity(slot);
                            }
                        }
                    }
                }
                ++slot;
            }
        }
        int slot = 1;
        while (slot < 60) {
            if (this.entityKinds[slot] != 0) {
                // && binds tighter than ||, so every tileType 1 entity is tested, while tileType 4
                // is tested only while animTimer is not negative.
                if (this.tileTypes[this.entityKinds[slot]] == 1 || this.tileTypes[this.entityKinds[slot]] == 4 && this.animTimer[slot] >= 0) {
                    // Any entity reaching this point that touches solid terrain at its centre is
                    // removed; the listed kinds leave an effect first.
                    if (this.collisionAt(this.posX[slot], this.posY[slot], false) == 1) {
                        switch (this.entityKinds[slot]) {
                            case 48:
                            case 54:
                            case 55:
                            case 56:
                            case 60:
                            case 61: 
                            case 28: 
                            case 32: {
                                this.spawnEntity(this.posX[slot], this.posY[slot], 13);
                                break;
                            }
                            case 16: 
                            case 66: 
                            case 67: {
                                this.spawnEntity(this.posX[slot], this.posY[slot], 36);
                                break;
                            }
                            case 23: 
                            case 24: 
                            case 25: 
                            case 26: 
                            case 27: {
                                this.spawnEntity(this.posX[slot], this.posY[slot], 35);
                                break;
                            }
                            case 29: 
                            case 30: {
                                this.spawnEntity(this.posX[slot], this.posY[slot], 36);
                                this.homingTimer = -this.homingDelay;
                                break;
                            }
                            case 15: {
                                this.spawnEntity(this.posX[slot], this.posY[slot], 10);
                                break;
                            }
                            case 31: 
                            case 42: 
                            case 43: 
                            case 44: 
                            case 45: 
                            case 46: 
                            case 47: 
                            case 33: {
                                this.spawnEntity(this.posX[slot], this.posY[slot], 11);
                                break;
                            }
                        }
                        this.removeEntity(slot);
                    }
                }
            }
            ++slot;
        }
    }

    /* При tileMode возвращает номер тайла в точке, иначе 1, если точка попадает в твёрдую часть тайла. */
    private int collisionAt(int pointX, int pointY, boolean tileMode) {
        try {
            // Positions are stored times 1000, so dividing by 1000 gives whole units measured
            // against tileSize. Adding one tileSize here and subtracting one column below keeps
            // the sum non-negative for points up to a tile left of the screen. Without it,
            // truncating division would fold column -1 into column 0. Example with tileSize 16 and
            // pixelOffset 0: x = -5000 gives 11, so column 0 and map column mapCol - 1.
            int shiftedX = pointX / 1000 + this.mapRenderer.tileSize + this.pixelOffset;
            int pixelY = pointY / 1000;
            int viewColumn = shiftedX / this.mapRenderer.tileSize;
            int tileRow = pixelY / this.mapRenderer.tileSize;
            if (tileRow >= 0 && tileRow < 15 && viewColumn < this.mapWidth) {
                int inside = 0;
                int mapColumn = this.mapCol + viewColumn - 1;
                if (mapColumn >= 0 && mapColumn < this.mapWidth && tileRow >= 0 && tileRow < 15) {
                    int tileId = this.tileMap[mapColumn][tileRow];
                    // The rotation comes from the tile as placed, but the shape comes from the
                    // tileRemap redirect when one is set. A tile can therefore borrow another
                    // tile's outline under its own rotation.
                    int tileRotation = this.tileTransform[tileId];
                    if (this.tileRemap[tileId] != 0) {
                        tileId = this.tileRemap[tileId];
                    }
                    int shape = Game.rotateShape(this.tileShapes[tileId], tileRotation);
                    // Tile mode returns the raw map value from before the redirect, so callers
                    // compare real tile ids such as 59.
                    if (tileMode) {
                        return this.tileMap[mapColumn][tileRow];
                    }
                    // Shapes are: 0 empty, 1 solid, 2 to 5 the top-left, top-right, bottom-left
                    // and bottom-right quarter, 6 top half, 7 bottom half, 8 left half, 9 right
                    // half. Any other value counts as empty. Quarters and halves are tested
                    // against the point's offset inside the tile.
                    switch (shape) {
                        case 0: {
                            return 0;
                        }
                        case 1: {
                            return 1;
                        }
                        case 3: {
                            inside = shiftedX % this.mapRenderer.tileSize >= this.mapRenderer.tileSize / 2 && pixelY % this.mapRenderer.tileSize < this.mapRenderer.tileSize / 2 ? 1 : 0;
                            break;
                        }
                        case 8: {
                            inside = shiftedX % this.mapRenderer.tileSize < this.mapRenderer.tileSize / 2 ? 1 : 0;
                            break;
                        }
                        case 9: {
                            inside = shiftedX % this.mapRenderer.tileSize >= this.mapRenderer.tileSize / 2 ? 1 : 0;
                            break;
                        }
                        case 4: {
                            inside = shiftedX % this.mapRenderer.tileSize < this.mapRenderer.tileSize / 2 && pixelY % this.mapRenderer.tileSize >= this.mapRenderer.tileSize / 2 ? 1 : 0;
                            break;
                        }
                        case 5: {
                            inside = shiftedX % this.mapRenderer.tileSize >= this.mapRenderer.tileSize / 2 && pixelY % this.mapRenderer.tileSize >= this.mapRenderer.tileSize / 2 ? 1 : 0;
                            break;
                        }
                        case 7: {
                            inside = pixelY % this.mapRenderer.tileSize >= this.mapRenderer.tileSize / 2 ? 1 : 0;
                            break;
                        }
                        case 6: {
                            inside = pixelY % this.mapRenderer.tileSize < this.mapRenderer.tileSize / 2 ? 1 : 0;
                            break;
                        }
                        case 2: {
                            inside = shiftedX % this.mapRenderer.tileSize < this.mapRenderer.tileSize / 2 && pixelY % this.mapRenderer.tileSize < this.mapRenderer.tileSize / 2 ? 1 : 0;
                        }
                    }
                    return inside != 0 ? 1 : 0;
                }
                return 0;
            }
            return 0;
        }
        catch (Exception exception) {
            return 0;
        }
    }

    /* Тип формы тайла после поворота/отражения (rotation 1..3). */
    private static int rotateShape(int shape, int rotation) {
        // Rotation 1 swaps top and bottom, 2 swaps left and right, and 3 does both. For example,
        // the top-left quarter 2 becomes 4, 3 or 5. Rows are indexed by shape, so a shape above 9
        // throws, and a rotation outside 0..3 yields 0, which is empty.
        if (rotation == 0) return shape;
        int[][] rotatedShapes = new int[][]{
            {0, 0, 0},
            {1, 1, 1},
            {4, 3, 5},
            {5, 2, 4},
            {2, 5, 3},
            {3, 4, 2},
            {7, 6, 7},
            {6, 7, 6},
            {8, 9, 9},
            {9, 8, 8}
        };
        switch (rotation) {
            case 1: return rotatedShapes[shape][0];
            case 2: return rotatedShapes[shape][1];
            case 3: return rotatedShapes[shape][2];
        }
        return 0;
    }

    private void setTile(int x, int y, short tile) {
        // Points above or below the view, or left of 0, are ignored. Any other x must map to an
        // existing column.
        if (y < 0 || y >= Game.intToFixed(this.viewHeight) || x < 0) return;
        int screenX = Game.fixedToInt(x);
        int screenY = Game.fixedToInt(y);
        // This uses the same column arithmetic as collisionAt, so a tile found there in tile mode
        // is the one overwritten here. Keep the two in step.
        int viewColumn = (screenX + this.mapRenderer.tileSize + this.pixelOffset) / this.mapRenderer.tileSize;
        int tileRow = screenY / this.mapRenderer.tileSize;
        int mapColumn = this.mapCol + viewColumn - 1;
        this.tileMap[mapColumn][tileRow] = tile;
        // The map and the drawn scroll change together so the picture matches the new collision.
        this.mapRenderer.drawScroll(x, y, tile, true);
    }

    private void drawScene(Graphics g) {
        this.mapRenderer.paint(g);
        // hasStars is indexed from stage 1. On stage 1 the stars stop once mapCol plus
        // viewWidth/16 reaches 104; with viewWidth 320 that happens at mapCol 84.
        if (this.hasStars[this.stage - 1] && (this.stage != 1 || this.mapCol + this.viewWidth / 16 < 104)) {
            this.drawStars(g);
        }
    }

    private void loadSprites() {
        this.allocEntityArrays();
        // Per-kind tables hold 384 entries, so entity kinds must stay below 384.
        this.tileTypes = new short[384];
        this.animationIds = new short[384];
        this.enemyXs = new short[384];
        this.behaviorIds = new short[384];
        this.spawnShifts = new short[384];
        this.childKinds = new short[384];
        this.kindOffsetX = new short[384];
        this.kindOffsetY = new short[384];
        this.fireModes = new short[384];
        this.baseHitPoints = new short[384];
        this.sprites = new Image[this.baseImageCount + this.animImageCount];
        this.flashSprites = new Image[this.baseImageCount + this.animImageCount];
        this.frameData = new byte[this.baseImageCount + this.animImageCount][];
        this.loadImages(false);
        short[] tableData = loadShorts("1.dat");
        // 1.dat is a run of 384-entry blocks read by offset. The block at 2304 is not read, and
        // the file must hold at least 4224 values.
        System.arraycopy(tableData, 0, this.tileTypes, 0, 384);
        System.arraycopy(tableData, 384, this.animationIds, 0, 384);
        System.arraycopy(tableData, 768, this.enemyXs, 0, 384);
        System.arraycopy(tableData, 1152, this.behaviorIds, 0, 384);
        System.arraycopy(tableData, 1536, this.spawnShifts, 0, 384);
        System.arraycopy(tableData, 1920, this.childKinds, 0, 384);
        System.arraycopy(tableData, 2688, this.kindOffsetX, 0, 384);
        System.arraycopy(tableData, 3072, this.kindOffsetY, 0, 384);
        System.arraycopy(tableData, 3456, this.fireModes, 0, 384);
        System.arraycopy(tableData, 3840, this.baseHitPoints, 0, 384);
    }

    private void loadStageSprites() {
        // The pending flags must exist before preloadFrames marks them. loadImages(true) then
        // drops loadPending and rawPending, so preloading again needs this method to run again.
        this.loadPending = new boolean[this.sprites.length];
        this.rawPending = new boolean[this.sprites.length];
        this.flashPending = new boolean[this.sprites.length];
        for (int spawnIndex = 0; spawnIndex < this.spawnKinds.length; ++spawnIndex) {
            if (this.spawnKinds[spawnIndex] == 0) continue;
            this.preloadFrames(this.spawnKinds[spawnIndex]);
        }
        this.loadImages(true);
        // Everything except tileType 3 entities is cleared once the new images are in place.
        this.clearEntities(false);
    }

    /**
     * With clearAll false only tileType 3 entities survive; with clearAll true every slot is emptied.
     */
    private void clearEntities(boolean clearAll) {
        int slot = 0;
        while (slot < 60) {
            if (this.tileTypes[this.entityKinds[slot]] != 3) {
                this.entityKinds[slot] = 0;
            } else if (clearAll) {
                this.entityKinds[slot] = 0;
            }
            ++slot;
        }
    }

    private void loadImages(boolean pendingOnly) {
        byte[] entryData;
        int entryIndex;
        // Entries in s.dat sit back to back with sizes from entrySizes, so each read resumes where
        // the last one ended.
        this.openPack("/s.dat", true);
        if (pendingOnly) {
            this.skipToEntry(this.baseImageCount);
            int seekNeeded = 0;
            entryIndex = this.baseImageCount;
            while (entryIndex < this.baseImageCount + this.animImageCount) {
                if (this.loadPending[entryIndex] || this.rawPending[entryIndex]) {
                    // Once an entry has been passed without reading, the stream must be
                    // repositioned before the next read. Runs of pending entries are read straight
                    // through.
                    if (seekNeeded != 0) {
                        this.skipToEntry(entryIndex);
                        seekNeeded = 0;
                    }
                    entryData = this.readPackBytes(this.entrySizes[entryIndex], true);
                    if (this.rawPending[entryIndex]) {
                        this.frameData[entryIndex] = entryData;
                    } else {
                        try {
                            try {
                                // A frame that fails to decode stays null without stopping the
                                // load.
                                this.sprites[entryIndex] = Image.createImage(entryData, 0, entryData.length);
                            }
                            catch (Exception exception) {}
                            // The plain image is decoded first because this copy overwrites bytes
                            // 41 through 805 of the same buffer with 0xFF. An entry shorter than
                            // 806 bytes fails here and ends in the RuntimeException.
                            if (this.flashPending[entryIndex]) {
                                for (int i = 41; i < 806; ++i) {
                                    entryData[i] = -1;
                                }
                                this.flashSprites[entryIndex] = Image.createImage(entryData, 0, entryData.length);
                            }
                        }
                        catch (Exception exception) {
                            throw new RuntimeException("i tak zonk");
                        }
                    }
                } else {
                    seekNeeded = 1;
                }
                ++entryIndex;
            }
            this.loadPending = null;
            this.rawPending = null;
        } else {
            entryIndex = 0;
            // On the startup path the first baseImageCount entries are decoded in order, and a
            // decode failure here is not caught.
            while (entryIndex < this.baseImageCount) {
                entryData = this.readPackBytes(this.entrySizes[entryIndex], true);
                this.sprites[entryIndex] = Image.createImage(entryData, 0, entryData.length);
                ++entryIndex;
            }
        }
        this.closePack();
    }

    private void preloadFrames(int entityKind) {
        int frameIndex = 0;
        // Marks every not yet loaded frame of kind entityKind, then follows childKinds, which holds the
        // kind of the attached entity rather than a count. A chain that loops back recurses
        // without end.
        while (frameIndex < FrameTable.frames[this.animationIds[entityKind]].length) {
            if (this.sprites[FrameTable.frames[this.animationIds[entityKind]][frameIndex]] == null) {
                this.loadPending[FrameTable.frames[this.animationIds[entityKind]][frameIndex]] = true;
                // The second copy is requested for the same kinds whose hit points addEntity
                // scales: tileType 5 or 6 with baseHitPoints above 1 and not 127.
                if ((this.tileTypes[entityKind] == 5 || this.tileTypes[entityKind] == 6) && this.baseHitPoints[entityKind] > 1 && (this.baseHitPoints[entityKind] != Byte.MAX_VALUE)) {
                    this.flashPending[FrameTable.frames[this.animationIds[entityKind]][frameIndex]] = true;
                }
            }
            ++frameIndex;
        }
        if (this.childKinds[entityKind] > 0) {
            this.preloadFrames(this.childKinds[entityKind]);
        }
    }

    private int spawnEntity(int startX, int startY, int entityKind) {
        // Spawns at rest with no parent slot.
        return this.addEntity(startX, startY, 0, 0, entityKind, -1);
    }

    private int addEntity(int startX, int startY, int startDX, int startDY, int entityKind, int parentSlot) {
        int slot = -1;
        // Takes the first slot whose kind is 0 and returns its index, or 60 when no slot was
        // taken. Kinds 116 and 119 only ever use slots 59 and 58, and get 60 when theirs is taken.
        while (++slot < 60) {
            if (entityKind == 116) {
                slot = 59;
            }
            if (entityKind == 119) {
                slot = 58;
            }
            if (this.entityKinds[slot] != 0) {
                if (entityKind == 119) {
                    slot = 59;
                }
                continue;
            }
            // kindOffsetX and kindOffsetY are added in whole units, and spawnShifts moves the spawn left in
            // steps of 16. For example, spawnShifts 2 shifts it 32 units.
            this.posX[slot] = startX + Game.intToFixed(this.kindOffsetX[entityKind]);
            this.posX[slot] -= Game.intToFixed(this.spawnShifts[entityKind] * 16);
            this.posY[slot] = startY + Game.intToFixed(this.kindOffsetY[entityKind]);
            // Kind 323 starts 1000 smaller in y, which is one whole unit at the scale used in
            // collisionAt.
            if (entityKind == 323) {
                this.posY[slot] -= 1000;
            }
            this.entityDX[slot] = (short)startDX;
            this.entityDY[slot] = (short)startDY;
            this.facingRight[slot] = entityKind == 133 || entityKind == 135 || entityKind == 136 || entityKind == 188;
            this.entityVisible[slot] = false;
            byte startHitPoints = (byte)this.baseHitPoints[entityKind];
            // This applies to tileType 5 or 6 with more than 1 point, 127 excluded. Half the hit
            // points stay and the other half is scaled by difficultyScale. episode then adds
            // 16 per level only while the total stays under 126, so this addition cannot wrap the
            // byte. Example: 20 points with episode 2 gain 32 only if the scaled value is
            // below 94.
            if (startHitPoints > 1 && startHitPoints != Byte.MAX_VALUE && (this.tileTypes[entityKind] == 6 || this.tileTypes[entityKind] == 5)) {
                startHitPoints =(byte) (startHitPoints / 2 + Game.fixedToInt((startHitPoints / 2 * this.difficultyScale)));
                if (this.episode * 16 + startHitPoints < 126) {
                    startHitPoints =(byte) (startHitPoints + this.episode * 16);
                }
            }
            this.hitPoints[slot] = startHitPoints;
            this.wasHit[slot] = false;
            this.animTimer[slot] = 0;
            this.entityFrame[slot] = 0;
            this.entityKinds[slot] = (short)entityKind;
            // cooldown receives the parent slot, or -1 for standalone spawns.
            this.cooldown[slot] = (short)parentSlot;
            // The child takes childKinds as its kind and starts at the parent's final position
            // with the same velocity. It may land in a lower slot. The slot returned is still the
            // parent's.
            if (this.childKinds[entityKind] > 0) {
                this.addEntity(this.posX[slot], this.posY[slot], startDX, startDY, this.childKinds[entityKind], slot);
            }
            break;
        }
        return slot;
    }

    /**
     * Kind 0 counts empty slots.
     */
    private int countType(int entityKind) {
        int kindCount = 0;
        int slot = 0;
        while (slot < 60) {
            if (this.entityKinds[slot] == entityKind) {
                ++kindCount;
            }
            ++slot;
        }
        return kindCount;
    }

    private void recalcDifficultyAndMove() {
        // The scale grows with episode, with each stage above 1 and with partnerLevel, and the
        // sum is multiplied by 10. Every live entity also moves one step here.
        int n = 33 * this.episode;
        int n2 = 16 * (this.stage - 1);
        int n3 = 33 * this.partnerLevel;
        this.difficultyScale = Game.mulFixed(n, 350) + Game.mulFixed(n2, 250) + Game.mulFixed(n3, 400);
        this.difficultyScale *= 10;
        int slot = 0;
        while (slot < 60) {
            if (this.entityKinds[slot] > 0) {
                this.moveEntity(slot);
            }
            ++slot;
        }
    }

    private void updateEntities() {
        // Entities run grouped by tileType 0 to 10, lower types first, and kinds with any other
        // type never update. The kind is checked again before each step because the step before
        // may have removed the entity.
        int currentType = 0;
        while (currentType < 11) {
            int slot = 0;
            while (slot < 60) {
                if (this.tileTypes[this.entityKinds[slot]] == currentType) {
                    if (this.entityKinds[slot] > 0) {
                        this.despawnIfOffscreen(slot);
                    }
                    if (this.entityKinds[slot] > 0) {
                        this.checkCollisions(slot);
                    }
                    if (this.entityKinds[slot] > 0) {
                        this.handleDefeat(slot);
                    }
                }
                ++slot;
            }
            ++currentType;
        }
        // invulnerableTimer counts down only while nonzero, and a negative value moves further from
        // zero.
        if (this.invulnerableTimer != 0) {
            --this.invulnerableTimer;
        }
        this.updateWave();
    }

    private void drawEntities(Graphics g) {
        // Drawing follows tileType order, so higher types are painted over lower ones. Type 3 is
        // drawn only when invulnerableTimer is even, so it blinks while invulnerableTimer counts, and odd
        // negative values hide it too.
        int currentType = 0;
        while (currentType < 11) {
            int slot = 0;
            while (slot < 60) {
                if (this.tileTypes[this.entityKinds[slot]] == currentType && (currentType == 3 ? this.invulnerableTimer % 2 == 0 : !(Game.fixedToInt(this.posY[slot] + this.getHalfHeight(slot)) - this.cameraY < 0 || Game.fixedToInt(this.posY[slot] - this.getHalfHeight(slot)) - this.cameraY > this.viewHeight))) {
                    this.drawEntity(g, slot);
                }
                ++slot;
            }
            ++currentType;
        }
    }

    private void allocEntityArrays() {
        // Sixty slots share one index across these parallel arrays. A kind of 0 marks a free slot,
        // and checkTerrainCollisions handles slot 0 apart from the rest.
        this.posX = new int[60];
        this.posY = new int[60];
        this.entityDX = new short[60];
        this.entityDY = new short[60];
        this.facingRight = new boolean[60];
        this.entityVisible = new boolean[60];
        this.hitPoints = new byte[60];
        this.wasHit = new boolean[60];
        this.animTimer = new short[60];
        this.entityFrame = new byte[60];
        this.entityKinds = new short[60];
        this.cooldown = new short[60];
    }

    private void handleDefeat(int index) {
        // Acts only once hit points reach 0 or less, chosen by tileType. Types without a case keep
        // the entity.
        if (this.hitPoints[index] <= 0) {
            switch (this.tileTypes[this.entityKinds[index]]) {
                case 4: {
                    switch (this.entityKinds[index]) {
                        case 15: {
                            this.spawnEntity(this.posX[index], this.posY[index], 10);
                            break;
                        }
                    }
                    this.removeEntity(index);
                    break;
                }
                case 5: {
                    // For example, baseHitPoints 3 adds 600.
                    this.score += this.baseHitPoints[this.entityKinds[index]] * 200;
                    switch (this.entityKinds[index]) {
                        case 20: 
                        case 21: {
                            this.spawnEntity(this.posX[index], this.posY[index], 36);
                            break;
                        }
                        default: {
                            // The drop is chosen by group, and the switch after it adds a second,
                            // separate drop for kinds 193 to 197 and 97.
                            switch (this.entityKinds[index]) {
                                case 89: 
                                case 90: 
                                case 91: 
                                case 92: 
                                case 93: 
                                case 110: 
                                case 111: 
                                case 112: 
                                case 113: 
                                case 116: 
                                case 119: 
                                case 126: 
                                case 175: 
                                case 176: 
                                case 177: 
                                case 178: 
                                case 179: 
                                case 180: 
                                case 181: 
                                case 182: 
                                case 183: 
                                case 184: 
                                case 185: 
                                case 186: 
                                case 187: 
                                case 201: 
                                case 200: {
                                    this.spawnEntity(this.posX[index], this.posY[index], 38);
                                    break;
                                }
                                case 139: 
                                case 140: 
                                case 141: 
                                case 142: 
                                case 143: 
                                case 144: 
                                case 145: 
                                case 146: 
                                case 147: 
                                case 148: 
                                case 149: 
                                case 150: 
                                case 151: 
                                case 152: 
                                case 153: 
                                case 154: 
                                case 155: 
                                case 156: 
                                case 157: 
                                case 158: 
                                case 159: 
                                case 160: 
                                case 161: 
                                case 162: 
                                case 163: 
                                case 164: {
                                    this.spawnEntity(this.posX[index], this.posY[index], 137);
                                    break;
                                }
                                default: {
                                    this.spawnEntity(this.posX[index], this.posY[index], 39);
                                }
                            }
                            switch (this.entityKinds[index]) {
                                case 193: {
                                    this.spawnEntity(this.posX[index], this.posY[index], 50);
                                    break;
                                }
                                case 194: {
                                    this.spawnEntity(this.posX[index], this.posY[index], 51);
                                    break;
                                }
                                case 195: {
                                    this.spawnEntity(this.posX[index], this.posY[index], 53);
                                    break;
                                }
                                case 196: {
                                    this.spawnEntity(this.posX[index], this.posY[index], 52);
                                    break;
                                }
                                case 197: {
                                    this.spawnEntity(this.posX[index], this.posY[index], 40);
                                    break;
                                }
                                case 97: {
                                    this.spawnEntity(this.posX[index], this.posY[index], 49);
                                }
                            }
                        }
                    }
                    this.removeEntity(index);
                    break;
                }
                case 8: {
                    break;
                }
                case 6: {
                    // Once boss phase has begun, a defeated type 6 entity is left as it is.
                    if (this.bossPhase) break;
                    if (this.stage == 3) {
                        // When exactly one entity of kinds 291, 293 or 295 is left across all
                        // slots, this death starts boss phase instead of removing the entity;
                        // otherwise the entity explodes.
                        if (this.countType(291) + this.countType(293) + this.countType(295) == 1) {
                            // Without bossVulnerable the entity stays at 0 or fewer hit points and is
                            // checked again on the next call.
                            if (!this.bossVulnerable) break;
                            this.bossPhase = true;
                            this.buildOccupancyGrid();
                            this.score += 15000;
                            // A value of -1 only counts further down, so the terrain damage in
                            // checkTerrainCollisions stays off.
                            this.invulnerableTimer = -1;
                            break;
                        }
                        this.spawnEntity(this.posX[index], this.posY[index], 38);
                        this.removeEntity(index);
                        break;
                    }
                    // The stage 4 and 6 bosses are kinds 300 and 312. On other stages any type 6
                    // starts boss phase.
                    if (this.stage == 4) {
                        if (this.entityKinds[index] == 300) {
                            if (!this.bossVulnerable) break;
                            this.bossPhase = true;
                            this.buildOccupancyGrid();
                            this.score += 5000;
                            this.invulnerableTimer = -1;
                            break;
                        }
                        this.spawnEntity(this.posX[index], this.posY[index], 39);
                        this.removeEntity(index);
                        break;
                    }
                    if (this.stage == 6) {
                        if (this.entityKinds[index] == 312) {
                            if (!this.bossVulnerable) break;
                            this.bossPhase = true;
                            this.buildOccupancyGrid();
                            this.score += 5000;
                            this.invulnerableTimer = -1;
                            break;
                        }
                        this.spawnEntity(this.posX[index], this.posY[index], 39);
                        this.removeEntity(index);
                        break;
                    }
                    if (!this.bossVulnerable) break;
                    this.bossPhase = true;
                    this.buildOccupancyGrid();
                    this.score += 5000;
                    this.invulnerableTimer = -1;
                    break;
                }
                case 1: {
                    switch (this.entityKinds[index]) {
                        case 29: 
                        case 30: {
                            this.spawnEntity(this.posX[index], this.posY[index], 36);
                            this.homingTimer = -this.homingDelay;
                            break;
                        }
                    }
                    this.removeEntity(index);
                }
            }
        }
    }

    private void moveEntity(int index) {
        if (this.bossPhase && this.tileTypes[this.entityKinds[index]] == 6) {
            this.entityDX[index] = 0;
            this.entityDY[index] = 0;
            // In boss phase type 6 entities stop, and the frame is stepped back so the advance
            // below leaves it unchanged.
            this.entityFrame[index]--;
        } else {
            this.updateBehavior(index);
            this.stepEntity(index);
        }
        this.posX[index] += this.entityDX[index];
        this.posY[index] += this.entityDY[index];
        // animTimer is a short. Past 32767 it turns negative, which ends the tileType 4 terrain
        // check in checkTerrainCollisions.
        this.animTimer[index]++;
        // This method only sets entityVisible and addEntity clears it, so it records that the
        // entity has entered the view at least once.
        if (this.posX[index] + this.getHalfWidth(index) >= 0 && this.posX[index] - this.getHalfWidth(index) <= Game.intToFixed(this.viewWidth) && this.posY[index] + this.getHalfHeight(index) >= 0 && this.posY[index] - this.getHalfHeight(index) <= Game.intToFixed(this.viewHeight)) {
            this.entityVisible[index] = true;
        }
        if (this.entityKinds[index] != 1) {
            this.entityFrame[index]++;
            if (this.entityFrame[index] == FrameTable.frames[this.animationIds[this.entityKinds[index]]].length) {
                // At the end of its frame list a tileType 8 entity is removed, so it plays once;
                // other types loop.
                if (this.tileTypes[this.entityKinds[index]] == 8) {
                    this.removeEntity(index);
                } else {
                    this.entityFrame[index] = 0;
                }
            }
        }
        // animPhase cycles 0 to 3 and advances once per moved entity, not once per frame.
        ++this.animPhase;
        if (this.animPhase == 4) {
            this.animPhase = 0;
        }
    }


    // Per-entity behaviour update, chosen by the behaviour id of the entity's kind.
    private void stepEntity(int index) {
        // stopped: the entity only moves along with the scrolling background
        int stopped = 0;
        // dragged: the scroll speed is added to the entity's own motion
        int dragged = 0;
        // Both flags are reset on every call, so a value set for one entity never carries over
        // into the next entity's update.
        frozen = false;
        dragWithScroll = false;
        // Dispatch is on the behaviour id of the entity's kind, not on the kind. Many cases then
        // branch again on entityKinds[index] for per-kind variants.
        switch (behaviorIds[entityKinds[index]]) {
            case 0:
                if (leftSoftPressed) {
                    pauseGame();
                }
                // extraLifeScores is read at extraLifeIndex with no bound check. The array needs an
                // entry for every index extraLifeIndex can reach, or the read throws
                // ArrayIndexOutOfBoundsException.
                if (score >= extraLifeScores[extraLifeIndex]) {
                    lives++;
                    extraLifeIndex++;
                    redrawHud = true;
                }
                // Only kind 1 is steered by the direction flags below. Other behaviour-0 kinds
                // only watch for the end of their animation.
                if (entityKinds[index] == 1) {
                    // The step size comes from playerSpeeds[speedLevel]. The locked branch below sets
                    // speedLevel to 1 or 0, which changes the speed from the next tick on.
                    short step = toShort(playerSpeeds[speedLevel]);
                    // With bossPhase set, the four direction flags are recomputed here. Slot 0 is
                    // steered toward x = screenWidth/4 and y = fieldHeight/2, with a dead zone of
                    // plus or minus step so it does not jitter around the target.
                    if (bossPhase) {
                        upPressed = false;
                        downPressed = false;
                        leftPressed = false;
                        this.rightPressed = false;
                        actionPressed = false;
                        // Whenever bossPhase steers, partnerToggle ends up as the negation of partnerAttached.
                        // Behaviour 4 consumes it.
                        if (partnerAttached) {
                            partnerToggle = false;
                        } else {
                            partnerToggle = true;
                        }

                        // Worked: screenWidth 320 gives a target x of intToFixed(80). Slot 0 moves
                        // only while it is more than step away from that.
                        if (posX[0] > intToFixed(screenWidth / 4) + step) {
                            leftPressed = true;
                        } else if (posX[0] < intToFixed(screenWidth / 4) - step) {
                            this.rightPressed = true;
                        }
                        if (posY[0] > intToFixed(fieldHeight / 2) + step) {
                            upPressed = true;
                        } else if (posY[0] < intToFixed(fieldHeight / 2) - step) {
                            downPressed = true;
                        }
                    }

                    // locked replaces this tick's flags with a scripted sequence. It clears itself
                    // in the final else once none of the conditions hold.
                    if (locked) {
                        upPressed = false;
                        downPressed = false;
                        leftPressed = false;
                        this.rightPressed = false;
                        // animTimer[0] at 0 starts the sequence by moving right and switching to
                        // the second drop time.
                        if (animTimer[0] == 0) {
                            this.rightPressed = true;
                            speedLevel = 1;
                        } else if ((posX[0] < intToFixed(viewWidth) - (getHalfWidth(0) * 2)) && entityDX[0] > 0) {
                            this.rightPressed = true;
                            // The tilt frame comes from horizontal position, with the view cut
                            // into fifths. Worked: viewWidth 320 gives 64-pixel bands. At x = 100
                            // the band is 1, and with 9 frames (9 - 1) / 4 = 2, so the frame is (4
                            // - 1) * 2 = 6.
                            entityFrame[0] = (byte) ((4 - (fixedToInt(posX[index]) / (viewWidth / 5))) * ((FrameTable.frames[0].length - 1) / 4));
                        } else if (posX[0] >= intToFixed(viewWidth) - (getHalfWidth(0) * 2)) {
                            leftPressed = true;
                            speedLevel = 0;
                            removeEntity(escortSlot);
                        } else if ((posX[0] > intToFixed(viewWidth / 3)) && entityDX[0] < 0) {
                            leftPressed = true;
                        } else {
                            locked = false;
                        }
                    }

                    // Velocity is rebuilt from the flags every tick, so slot 0 stops as soon as no
                    // flag is set.
                    entityDX[0] = 0;
                    entityDY[0] = 0;
                    int idle = 1;

                    // Flag mapping: upPressed moves up (dy = -step), downPressed down, leftPressed
                    // left, rightPressed right. Each move is gated by an edge check so slot 0 stays
                    // on screen.
                    if (upPressed && (posY[0] - getHalfHeight(0)) > 0) {
                        if (entityFrame[0] > 0) {
                            entityFrame[0]--;
                        }
                        idle = 0;
                        entityDY[0] = (short) -step;
                    }
                    // Here the lower limit is fieldHeight, compared in pixels after fixedToInt. The
                    // upper limit above compares the fixed-point top edge with 0.
                    if (downPressed && fixedToInt(posY[0] + getHalfHeight(0)) < fieldHeight) {
                        if (entityFrame[0] < FrameTable.frames[0].length - 1) {
                            entityFrame[0]++;
                        }
                        idle = 0;
                        entityDY[0] = step;
                    }
                    if (leftPressed && (posX[0] - getHalfWidth(0)) > 0) {
                        entityDX[0] = (short) -step;
                    }
                    // Moving right is allowed past screenWidth while scrollHold is 2.
                    if (this.rightPressed && ((fixedToInt(posX[0] + getHalfWidth(0)) < screenWidth) || scrollHold == 2)) {
                        entityDX[0] = step;
                    }
                    // With no vertical move, the tilt frame steps one per tick toward the middle
                    // frame (length - 1) / 2; with 5 frames that is frame 2.
                    if (idle != 0) {
                        if (entityFrame[0] < (FrameTable.frames[0].length - 1) / 2) {
                            entityFrame[0]++;
                        } else {
                            if (entityFrame[0] > (FrameTable.frames[0].length - 1) / 2) {
                                entityFrame[0]--;
                            }
                        }
                    }

                } else if (entityFrame[index] == FrameTable.frames[animationIds[entityKinds[index]]].length - 1) {
                    setPlayState(5);
                }
                break;

            case 1:
                stopped = 1;
                break;

            case 3:
                // cooldown holds a slot index here. The entity copies that slot's velocity, so
                // cooldown must name a valid slot.
                entityDX[index] = entityDX[cooldown[index]];
                entityDY[index] = entityDY[cooldown[index]];
                break;

            // This follower holds either a left or a right line, dashes across on request, and
            // chases slot 0 while partnerReturning. partnerOnLeft picks the side: true holds near
            // screenWidth/4, false near three quarters.
            case 4: {
                short dashSpeed = toShort(11250);
                short leftSpeed = toShort(-1563);
                short rightSpeed = toShort(1875);
                short trackSpeed = toShort(2000);
                int leftLineX;
                int rightLineX;
                int leftSwitchX;
                int rightSwitchX;
                // Worked: with screenWidth 320 the holding lines are x = 80 and x = 240, each with
                // a 4-pixel dead zone. leftSwitchX and rightSwitchX are both the middle, 160.
                leftLineX = intToFixed(screenWidth / 4);
                rightLineX = intToFixed((screenWidth / 4) * 3);
                leftSwitchX = intToFixed(screenWidth / 2);
                rightSwitchX = intToFixed(screenWidth / 2);
                boolean stepBlocked = false;
                // While a dash (partnerDashing) runs, the horizontal speed is kept from the previous
                // tick; otherwise it is rebuilt from zero.
                if (!partnerDashing) {
                    entityDX[index] = 0;
                }
                entityDY[index] = 0;
                // partnerToggle is consumed once: partnerAttached selects an explosion dash, otherwise a chase.
                // Clearing it here keeps it from retriggering.
                if (partnerToggle) {
                    if (partnerAttached) {
                        partnerLaunchPending = true;
                    } else {
                        partnerReturning = true;
                    }
                    partnerToggle = false;
                }
                if (partnerReturning && !partnerDashing) {
                    if (posX[index] < posX[0]) {
                        entityDX[index] = rightSpeed;
                    } else if (posX[index] > posX[0]) {
                        entityDX[index] = leftSpeed;
                    }
                } else if (partnerDashing) {
                    // A dash keeps going until the next dashSpeed step would take either edge past the
                    // screen.
                    if ((posX[index] - getHalfWidth(index)) - dashSpeed < 0 || (posX[index] + getHalfWidth(index)) + dashSpeed > intToFixed(screenWidth)) {
                        partnerDashing = false;
                    }
                } else if (partnerAttached) {
                    // The dash heads away from slot 0 and sets partnerOnLeft to the side it heads
                    // toward. partnerAttached is cleared so the dash is started only once.
                    if (partnerLaunchPending) {
                        if (posX[index] > posX[0]) {
                            entityDX[index] = dashSpeed;
                            partnerOnLeft = false;
                            if (chargeEffect != -1) {
                                // A chargeEffect of -1 means no entity. Any other value names a slot
                                // that is shifted 16 pixels left once when the dash heads right.
                                posX[chargeEffect] -= intToFixed(16);
                            }
                        } else {
                            entityDX[index] = (short) -dashSpeed;
                            partnerOnLeft = true;
                        }
                        partnerDashing = true;
                        partnerLaunchPending = false;
                        partnerAttached = false;
                    } else {
                        // While partnerAttached and not partnerLaunchPending, the follower copies slot 0's velocity
                        // exactly.
                        entityDX[index] = entityDX[0];
                        entityDY[index] = entityDY[0];
                    }
                } else {
                    if (partnerOnLeft) {
                        if (posX[index] < leftLineX - intToFixed(4)) {
                            entityDX[index] = rightSpeed;
                        } else if (posX[index] > leftLineX + intToFixed(4)) {
                            entityDX[index] = leftSpeed;
                        }
                    } else if (posX[index] < rightLineX - intToFixed(4)) {
                        entityDX[index] = rightSpeed;
                    } else if (posX[index] > rightLineX + intToFixed(4)) {
                        entityDX[index] = leftSpeed;
                    }
                    // Side switching: while moving, the side flips only when slot 0 moves the same
                    // way and is already past the follower. At rest, it flips when slot 0 moves
                    // across the middle of the screen.
                    if (entityDX[index] != 0) {
                        if (this.rightPressed) {
                            if (posX[0] > posX[index]) {
                                partnerOnLeft = true;
                            }
                        }

                        if (leftPressed) {
                            if (posX[0] < posX[index]) {
                                partnerOnLeft = false;
                            }
                        }
                    } else {
                        if (this.rightPressed && posX[0] > rightSwitchX && !partnerOnLeft) {
                            partnerOnLeft = true;
                        }

                        if (leftPressed && posX[0] < leftSwitchX) {
                            if (partnerOnLeft) {
                                partnerOnLeft = false;
                            }
                        }
                    }
                }
                if (!partnerAttached) {
                    // A probe blocks only when the solid test is positive and the true-flag lookup
                    // is not 59, so tile 59 never blocks. A blocked step pushes the position back
                    // by the velocity plus intToFixed(scrollSpeed), and stepBlocked then allows the
                    // vertical correction below.
                    if ((entityDX[index] < 0 && collisionAt((posX[index] - getHalfWidth(index)) + leftSpeed, posY[index], false) > 0 && collisionAt((posX[index] - getHalfWidth(index)) + leftSpeed, posY[index], true) != 59) || (entityDX[index] > 0 && collisionAt((posX[index] + getHalfWidth(index)) + rightSpeed, posY[index], false) > 0 && collisionAt((posX[index] + getHalfWidth(index)) + rightSpeed, posY[index], true) != 59)) {
                        posX[index] -= entityDX[index] + (intToFixed(scrollSpeed));
                        partnerDashing = false;
                        stepBlocked = true;
                    } else if (entityDX[index] == 0 && collisionAt((posX[index] + getHalfWidth(index)) + intToFixed(scrollSpeed), posY[index], false) > 0 && collisionAt((posX[index] + getHalfWidth(index)) + intToFixed(scrollSpeed), posY[index], true) != 59) {
                        posX[index] -= intToFixed(scrollSpeed);
                        stepBlocked = true;
                    }
                }
                // Vertical tracking toward slot 0, with a 4-pixel dead zone, happens only when not
                // moving sideways, when a sideways step was just blocked, or while partnerReturning.
                if (!partnerAttached && (entityDX[index] == 0 || ((entityDX[index] != 0) && stepBlocked) || partnerReturning)) {
                    if (posY[index] < posY[0] - intToFixed(4)) {
                        entityDY[index] = trackSpeed;
                    } else if (posY[index] > posY[0] + intToFixed(4)) {
                        entityDY[index] = (short) -trackSpeed;
                    }
                }
                if (!partnerAttached) {
                    if ((entityDY[index] < 0 && collisionAt(posX[index], (posY[index] - getHalfHeight(index)) - trackSpeed, false) > 0 && collisionAt(posX[index], (posY[index] - getHalfHeight(index)) - trackSpeed, true) != 59) || (entityDY[index] > 0 && collisionAt(posX[index], (posY[index] + getHalfHeight(index)) + trackSpeed, false) > 0 && collisionAt(posX[index], (posY[index] + getHalfHeight(index)) + trackSpeed, true) != 59)) {
                        posY[index] -= entityDY[index];
                    }
                    // Once fully past the left edge, the follower reappears at the left edge at
                    // mid-height of the view and holds the left line unless partnerReturning.
                    if ((posX[index] + intToFixed(getSpriteWidth(index))) < 0) {
                        posX[index] = -intToFixed(getSpriteWidth(index));
                        posY[index] = intToFixed(viewHeight / 2);
                        if (!partnerReturning) {
                            partnerOnLeft = true;
                        }
                    }
                }

                break;
            }

            // Copies slot 0's velocity, so this entity moves rigidly with it.
            case 8:
                entityDX[index] = entityDX[0];
                entityDY[index] = entityDY[0];
                break;

            // Trails slot 0 at a per-kind offset, with kindOffsetX and kindOffsetY in pixels. While slot 0
            // moves on an axis, the entity falls behind by nudge per tick up to the reach. With no
            // move on that axis it closes the gap by nudge per tick.
            case 9: {
                entityDX[index] = entityDX[0];
                entityDY[index] = entityDY[0];

                int offsetDX = (posX[index] - intToFixed(kindOffsetX[entityKinds[index]])) - posX[0];
                int offsetDY = (posY[index] - intToFixed(kindOffsetY[entityKinds[index]])) - posY[0];
                short reachX = toShort(20000);
                short reachY = toShort(15000);
                short nudge = toShort(5000);

                if (leftPressed || this.rightPressed) {
                    if (leftPressed && offsetDX < reachX) {
                        entityDX[index] += nudge;
                    } else if (this.rightPressed && offsetDX > -reachX) {
                        entityDX[index] -= nudge;
                    }
                } else if (offsetDX < 0) {
                    entityDX[index] += nudge;
                } else if (offsetDX > 0) {
                    entityDX[index] -= nudge;
                }

                if (upPressed || downPressed) {
                    if (upPressed && offsetDY < reachY) {
                        entityDY[index] += nudge;
                    } else if (downPressed && offsetDY > -reachY) {
                        entityDY[index] -= nudge;
                    }
                } else if (offsetDY < 0) {
                    entityDY[index] += nudge;
                } else if (offsetDY > 0) {
                    entityDY[index] -= nudge;
                }
                break;
            }

            // For the first 64 ticks dy follows sinScaled with a phase offset of 32. After that,
            // the previous dy is passed through mulFixed with 1200 every tick. The amplitude
            // depends on kind: 66 gives 4000, 16 gives 3000, others 5000.
            case 16: {
                int amplitude = 5000;
                if (entityKinds[index] == 66) {
                    amplitude = 4000;
                } else if (entityKinds[index] == 16) {
                    amplitude = 3000;
                }
                if (animTimer[index] < 64) {
                    entityDY[index] = (short) -toShort(sinScaled(amplitude, 2812, animTimer[index] + 32));
                } else {
                    entityDY[index] = (short) mulFixed(entityDY[index], 1200);
                }

                entityFrame[index] = (byte) (getDirection(index) - 1);
                break;
            }

            // Each base speed gets an extra term that grows with difficultyScale. Kind 68 moves
            // left fast, kind 17 left slowly, and any other kind moves right.
            case 17: {
                int fastSpeed = -10000 + fixedToInt(-10000 * difficultyScale);
                int slowSpeed = -6000 + fixedToInt(-6000 * difficultyScale);
                int reverseSpeed = 3000 + fixedToInt(3000 * difficultyScale);
                if (entityKinds[index] == 68) {
                    entityDX[index] = toShort(fastSpeed);
                } else if (entityKinds[index] == 17) {
                    entityDX[index] = toShort(slowSpeed);
                } else {
                    entityDX[index] = toShort(reverseSpeed);
                }
                break;
            }

            // Loses one hit point on every tick its position reads collision value 1. It keeps
            // moving, so a long overlap drains several points.
            case 20:
                entityDX[index] = toShort(-9000);
                if (collisionAt(posX[index], posY[index], false) == 1) {
                    hitPoints[index]--;
                }
                break;

            // Steers toward slot 0 through turnToward and takes the same tile damage as behaviour
            // 20.
            case 21:
                turnToward(index, 0, toShort(4000), 4000);
                if (collisionAt(posX[index], posY[index], false) == 1) {
                    hitPoints[index]--;
                }
                entityFrame[index] = (byte) (getDirection(index) - 1);
                break;

            case 22:
                entityDX[index] = entityDX[cooldown[index]];
                entityDY[index] = entityDY[cooldown[index]];
                // Frame -1 during the first 4 ticks; the velocity comes from the parent slot in
                // cooldown as in behaviour 3.
                if (animTimer[index] < 4) {
                    entityFrame[index] = -1;
                }
                break;

            case 23:
                entityDX[index] = toShort(10313);
                break;

            case 28:
                entityDX[index] = toShort(10000);
                break;

            // Homing pair for kinds 29 and 30. homingTargetA (kind 29) and homingTargetB (kind 30) hold -1
            // while searching, -2 once the target's hit points are gone, and otherwise the target
            // slot. Both are shared fields, so any entity of this behaviour in its first 4 ticks
            // resets both searches.
            case 29: {
                short startSpeed = toShort(2000);
                short chaseSpeed = toShort(6000);

                if (animTimer[index] < 4) {
                    entityDX[index] = startSpeed;
                    entityDY[index] = startSpeed;
                    if (entityKinds[index] == 29) {
                        entityDY[index] = (short) -entityDY[index];
                    }
                    homingTargetA = -1;
                    homingTargetB = -1;
                } else {
                    if (animTimer[index] >= 4) {
                        // While searching, the entity speeds up through mulFixed with 1200 until
                        // it reaches chaseSpeed, with a small fixed climb (kind 29) or sink (kind
                        // 30). It looks for a target only once at chaseSpeed.
                        if ((entityKinds[index] == 29 && homingTargetA == -1) || (entityKinds[index] == 30 && homingTargetB == -1)) {
                            if (entityDX[index] < mulFixed(chaseSpeed, 1200)) {
                                entityDX[index] = (short) mulFixed(entityDX[index], 1200);
                            }
                            entityDY[index] = toShort(125);
                            if (entityKinds[index] == 29) {
                                entityDY[index] = (short) -entityDY[index];
                            }
                            if (entityDX[index] >= chaseSpeed) {
                                // Scans slots 0 to 59 for an entity that has tile type 5 or 6 and
                                // hit points above 0, and is not claimed by the other leader. It
                                // must also overlap a strip from this entity's x to x plus sprite
                                // width, spanning the whole view height. The first match wins.
                                int scan = 0;
                                while (scan < 60) {
                                    if ((tileTypes[entityKinds[scan]] == 5 || tileTypes[entityKinds[scan]] == 6) && rectsOverlap(posX[index], 0, (posX[index] + intToFixed(getSpriteWidth(index))), intToFixed(viewHeight), (posX[scan] - getHalfWidth(scan)), (posY[scan] - getHalfHeight(scan)), (posX[scan] + getHalfWidth(scan)), (posY[scan] + getHalfHeight(scan))) && hitPoints[scan] > 0 && scan != homingTargetA && scan != homingTargetB) {
                                        if (entityKinds[index] == 29) {
                                            homingTargetA = scan;
                                            break;
                                        }
                                        homingTargetB = scan;
                                        break;
                                    }
                                    scan++;
                                }
                            }
                        } else if (entityKinds[index] == 29) {
                            // At -2 the entity stops steering and keeps its last velocity. It does
                            // not search again until a new entity resets the leaders.
                            if (homingTargetA != -2) {
                                if (hitPoints[homingTargetA] <= 0) {
                                    homingTargetA = -2;
                                } else {
                                    turnToward(index, homingTargetA, chaseSpeed, 15000);
                                }
                            }
                        } else if (homingTargetB != -2) {
                            if (hitPoints[homingTargetB] <= 0) {
                                homingTargetB = -2;
                            } else {
                                turnToward(index, homingTargetB, chaseSpeed, 15000);
                            }
                        }
                    }
                }
                // animPhase * directionFrames offsets the direction frame into another block of frames.
                entityFrame[index] = (byte) ((getDirection(index) - 1) + (animPhase * directionFrames));
                break;
            }

            case 31:
                entityDX[index] = toShort(16250);
                break;

            case 33:
                entityDX[index] = toShort(22500);
                break;

            // Wall crawler with four orientations chosen by kind: kinds 62 to 65 run with x
            // reversed, and kinds 58, 59, 64 and 65 with y reversed. Each tick it tries, in order:
            // turn onto the preferred y, continue along x, turn onto the opposite y, reverse x,
            // else stop. A move is allowed where collisionAt reads 0.
            case 34: {
                short speed = toShort(16000);
                int signX = 1;
                if (entityKinds[index] == 62 || entityKinds[index] == 63 || entityKinds[index] == 64 || entityKinds[index] == 65) {
                    signX = -1;
                }
                int signY = -1;
                if (entityKinds[index] == 58 || entityKinds[index] == 59 || entityKinds[index] == 64 || entityKinds[index] == 65) {
                    signY = 1;
                }

                // A negative animTimer delays the crawl. At tick 32 hit points drop to 0.
                if (animTimer[index] >= 0) {
                    if (animTimer[index] == 32) {
                        hitPoints[index] = 0;
                    }

                    // The second condition keeps it from turning straight back onto the preferred
                    // y while it is moving along the opposite y.
                    if (collisionAt(posX[index], posY[index] + speed * signY, false) == 0 && entityDY[index] != speed * -signY) {
                        entityDY[index] = (short) (speed * signY);
                        stopped = 1;
                    } else if (collisionAt((posX[index] - scrollSpeed * 1000) + speed * signX, posY[index], false) == 0 && entityDX[index] * signX + scrollSpeed * 1000 >= 0) {
                        entityDY[index] = 0;
                        entityDX[index] = (short) (speed * signX);
                        dragged = 1;
                    } else if (collisionAt(posX[index], posY[index] + speed * -signY, false) == 0) {
                        stopped = 1;
                        entityDY[index] = (short) (speed * -signY);
                    } else if (collisionAt((posX[index] - scrollSpeed * 1000) - speed * signX, posY[index], false) == 0) {
                        entityDY[index] = 0;
                        entityDX[index] = (short) -(speed * signX);
                        dragged = 1;
                    } else {
                        stopped = 1;
                        entityDY[index] = 0;
                    }
                }
                break;
            }

            case 40:
                stopped = 1;
                break;

            case 42:
                entityDX[index] = toShort(15000);
                entityDY[index] = toShort(-4500);
                break;

            case 43:
                entityDX[index] = toShort(15000);
                entityDY[index] = toShort(4500);
                break;

            case 44:
                entityDY[index] = toShort(-20000);
                break;

            case 45:
                entityDY[index] = toShort(20000);
                break;

            case 54:
                entityDX[index] = toShort(-10000);
                break;

            // Walker that stays between a third and a half of the view width ahead of slot 0, then
            // pauses and shoots. The walk decision is made every 6 ticks, probing 6 steps ahead
            // for collision value 1.
            case 65: {
                short walkSpeed = toShort(2875);
                if (animTimer[index] < 96) {
                    if (animTimer[index] % 6 == 0) {
                        entityDX[index] = (short) -intToFixed(scrollSpeed);
                        if (posX[index] < posX[0] + intToFixed(viewWidth / 3)) {
                            if (collisionAt((posX[index] + getHalfWidth(index)) + walkSpeed * 6, posY[index], false) != 1) {
                                entityDX[index] = walkSpeed;
                            }
                        } else if (posX[index] > posX[0] + intToFixed(viewWidth / 2)) {
                            if (collisionAt((posX[index] - getHalfWidth(index)) - walkSpeed * 6, posY[index], false) != 1) {
                                entityDX[index] -= walkSpeed;
                            }
                        }
                    }

                    // On a tick where the speed is only the drift, the frame steps back, so the
                    // walk cycle does not advance while standing.
                    if (entityDX[index] == (short) -intToFixed(scrollSpeed)) {
                        entityFrame[index]--;
                    }
                    // Frames 17 and above belong to the later phases, so the walk cycle is cut off
                    // before them.
                    if (entityFrame[index] >= 17) {
                        entityFrame[index] = -1;
                    }
                } else if (animTimer[index] < 100) {
                    stopped = 1;
                    entityFrame[index] = 0;
                } else if (animTimer[index] < 108) {
                    entityFrame[index] = 17;
                    if (posX[0] < posX[index]) {
                        cooldown[index] = toShort(-2000);
                    } else {
                        cooldown[index] = toShort(1000);
                    }
                } else if (animTimer[index] < 180) {
                    if (entityFrame[index] == 27) {
                        entityFrame[index] = 18;
                        int pick;
                        // random.nextInt() % 3 lies in -2..2, so Math.abs gives 0, 1 or 2 with
                        // roughly equal odds.
                        if ((pick = Math.abs(random.nextInt() % 3)) == 0) {
                            addEntity(posX[index], posY[index], cooldown[index], 0, 16, -1);
                        } else {
                            if (pick == 1) {
                                addEntity(posX[index], posY[index], cooldown[index], 0, 66, -1);
                            } else {
                                addEntity(posX[index], posY[index], cooldown[index], 0, 67, -1);
                            }
                        }
                    }
                } else if (animTimer[index] < 188) {
                    entityFrame[index] = 17;
                } else if (animTimer[index] < 192) {
                    entityFrame[index] = 0;
                } else {
                    // At 192 the whole cycle restarts from 0.
                    animTimer[index] = 0;
                }
                break;
            }

            // Ground walker with a fall, walk, stop and hop cycle kept in animTimer. facingRight
            // picks the direction: right at 1563 when set, left at -938 otherwise. The base
            // horizontal speed is the drift, -(scrollSpeed * 1000).
            case 66: {
                short leftStep = toShort(-938);
                short rightStep = toShort(1563);
                short walk;
                if (!facingRight[index]) {
                    walk = leftStep;
                } else {
                    walk = rightStep;
                }
                entityDX[index] = (short) -(scrollSpeed * 1000);
                if (animTimer[index] == 0) {
                    short drop;
                    // Probes 1000 to 6000 below the feet, a third of the width to each side.
                    // Worked: ground found at 3000 gives dy = 3000, so the entity lands exactly.
                    // No ground before 6000 keeps it falling at 6000; the loop either ends at 7000
                    // or breaks at 6000.
                    for (drop = 1000; drop <= 6000; drop += 1000) {
                        if (collisionAt(posX[index] - intToFixed(getSpriteWidth(index) / 3), (posY[index] + getHalfHeight(index)) + drop, false) == 1 || collisionAt(posX[index] + intToFixed(getSpriteWidth(index) / 3), (posY[index] + getHalfHeight(index)) + drop, false) == 1) {
                            break;
                        }
                    }
                    if (drop >= 6000) {
                        entityDY[index] = 6000;
                        // The decrement holds animTimer where it is while the timer advances one
                        // per tick, so the fall repeats until ground is found.
                        animTimer[index]--;
                    } else {
                        entityDY[index] = drop;
                    }
                    if (entityFrame[index] >= 5) {
                        entityFrame[index] = -1;
                    }
                } else if (animTimer[index] == 1) {
                    entityFrame[index] = 17;
                    entityDY[index] = 0;
                } else if (animTimer[index] == 2) {
                    int facing = -1;
                    if (facingRight[index]) {
                        facing = 1;
                    }
                    // A block at body height ahead sends it to state 3. No ground 16 pixels below
                    // the next step sends it to 4. Otherwise it walks and holds state 2.
                    if (collisionAt((posX[index] + facing * getHalfWidth(index)) + walk, posY[index] + intToFixed(getSpriteHeight(index) / 3), false) == 1) {
                        animTimer[index] = 3;
                    } else if (collisionAt(((posX[index] + facing * getHalfWidth(index)) + walk), (posY[index] + intToFixed(getSpriteHeight(index) / 3)) + intToFixed(16), false) == 0) {
                        animTimer[index] = 4;
                    } else {
                        entityDX[index] += walk;
                        animTimer[index]--;
                        if (entityFrame[index] >= 17) {
                            entityFrame[index] = 5;
                        }
                    }

                    entityDY[index] = 0;
                } else if (animTimer[index] == 4) {
                    entityDY[index] = 0;
                    entityFrame[index] = 18;
                    animTimer[index]--;
                } else if (animTimer[index] >= 5 && animTimer[index] < 7) {
                    entityFrame[index] = 16;
                } else {
                    // Ticks 7 to 29 move at twice the walk speed on a sinScaled arc. At 30 the
                    // timer goes to -1, so the cycle restarts.
                    if (animTimer[index] >= 7 && animTimer[index] < 30) {
                        entityDX[index] += walk * 2;
                        entityDY[index] = (short) -sinScaled(2000, 16000, animTimer[index] - 7);
                        if (entityFrame[index] >= 5) {
                            entityFrame[index] = -1;
                        }
                    } else {
                        if (animTimer[index] == 30) {
                            animTimer[index] = -1;
                        }
                    }
                }
                break;
            }

            // Kind 83 waves from the start. Kind 94 starts the same wave once its timer reaches
            // toShort(8) and keeps its velocity before that.
            case 67:
                if (entityKinds[index] == 83) {
                    entityDX[index] = toShort(-3125);
                    entityDY[index] = toShort(sinScaled(2000, 8000, animTimer[index]));
                } else if (entityKinds[index] == 94 && animTimer[index] >= toShort(8)) {
                    entityDX[index] = toShort(-3125);
                    entityDY[index] = toShort(sinScaled(2000, 8000, animTimer[index] - toShort(8)));
                }
                entityFrame[index] = (byte) (getDirection(index) - 1);
                break;

            // Bounces off walls. The direction toward slot 0 is picked at tick 0, and at 64 the
            // timer goes to -1 so a new direction is picked. A blocked step is cancelled by moving
            // the position back one push. Outside stage 4 it also sets dragged.
            case 68: {
                short pushX = toShort(1500);
                short pushY = toShort(2000);
                if (animTimer[index] == 0) {
                    if (stage != 4) {
                        dragged = 1;
                    }
                    if (posX[0] < posX[index]) {
                        entityDX[index] = (short) -pushX;
                    } else {
                        entityDX[index] = pushX;
                    }
                    if (posY[0] < posY[index]) {
                        entityDY[index] = (short) -pushY;
                    } else {
                        entityDY[index] = pushY;
                    }
                }
                if (entityDX[index] < 0 && collisionAt((posX[index] - getHalfWidth(index)) - pushX, posY[index], false) > 0) {
                    posX[index] += pushX;
                } else if (entityDX[index] > 0 && collisionAt((posX[index] + getHalfWidth(index)) + pushX, posY[index], false) > 0) {
                    posX[index] -= pushX;
                }
                if (entityDY[index] < 0 && collisionAt(posX[index], (posY[index] - getHalfHeight(index)) - pushY, false) > 0) {
                    posY[index] += pushY;
                } else if (entityDY[index] > 0 && collisionAt(posX[index], (posY[index] + getHalfHeight(index)) + pushY, false) > 0) {
                    posY[index] -= pushY;
                }
                if (animTimer[index] == 64) {
                    animTimer[index] = -1;
                }
                break;
            }

            case 69:
                // Kind 125 waits until tick 8 before moving; every other kind moves from its first
                // tick.
                if (entityKinds[index] != 125 || animTimer[index] >= 8) {
                    dragged = 1;
                    entityDX[index] = toShort(-1875);
                }
                break;

            case 70:
                entityDX[index] = toShort(-3125);
                entityDY[index] = toShort(sinScaled(2000, 8000, animTimer[index] + 8));
                break;

            // Only picks a facing frame. It is 1 when slot 0 is to the right along a mostly
            // horizontal line, -1 when it is to the left, and 0 when the vertical distance is
            // larger.
            case 72: {
                stopped = 1;
                int dx = posX[index] - posX[0];
                int dy = posY[index] - posY[0];
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (dx < 0) {
                        entityFrame[index] = 1;
                    } else {
                        entityFrame[index] = -1;
                    }
                } else {
                    entityFrame[index] = 0;
                }
                break;
            }

            // Keeps a gap to the right of slot 0, then lunges. On ticks 0 and 16, with the
            // horizontal distance inside nearDistance..farDistance, it moves diagonally toward the
            // alignMin..alignMax band and, once there, vertically toward slot 0's row. Outside the
            // band it moves straight back into it.
            case 73: {
                short nearDistance = toShort(48);
                short alignMin = toShort(80);
                short alignMax = toShort(128);
                short farDistance = toShort(160);
                short approachSpeed = toShort(2000);
                short verticalSpeed = toShort(2700);
                short diagonalSpeed = toShort(1500);
                if (animTimer[index] != 0 && animTimer[index] != 16) {
                    if (animTimer[index] < 32) {
                        if (animTimer[index] != 15 && animTimer[index] != 31) {
                            int distance;
                            // During ticks 1 to 14, coming within one pixel of slot 0's row stops
                            // it and jumps the timer to 31, so the lunge follows. Reaching 15 or
                            // 31 any other way sets the timer to -1.
                            if (animTimer[index] < 15 && (distance = fixedToInt(posY[index] - posY[0])) >= -1 && distance <= 1) {
                                entityDX[index] = 0;
                                entityDY[index] = 0;
                                animTimer[index] = 31;
                            }
                        } else {
                            animTimer[index] = -1;
                        }
                    } else if (animTimer[index] >= 32) {
                        // Lunge ticks count from 32. Ticks 2 to 7 move right at 2000 and ticks 8
                        // to 13 move left at 2000. At tick 15 the timer is set to 15 to return to
                        // positioning.
                        int attackTick = animTimer[index] - 32;
                        entityDY[index] = 0;
                        if (attackTick >= 2 && attackTick <= 13) {
                            if (attackTick <= 1 || attackTick >= 8) {
                                if (attackTick > 7 && attackTick < 14) {
                                    entityDX[index] = toShort(-2000);
                                }
                            } else {
                                if (attackTick == 2) {
                                    // On tick 2 it fires kinds 18 and 19. At episode 0 or
                                    // below, a cooldown of -1 is instead turned into -2, so that
                                    // lunge fires nothing.
                                    if (cooldown[index] == -1 && episode <= 0) {
                                        cooldown[index] = -2;
                                    } else {
                                        addEntity(posX[index], posY[index], -6000, 0, 18, -1);
                                        addEntity(posX[index], posY[index], 0, 0, 19, -1);
                                    }
                                }
                                entityDX[index] = toShort(2000);
                            }
                        } else {
                            entityDX[index] = 0;
                            if (attackTick == 15) {
                                animTimer[index] = 15;
                            }
                        }
                    }
                } else {
                    int distance;
                    if ((distance = fixedToInt(posX[index] - posX[0])) >= nearDistance && distance <= farDistance) {
                        if (distance >= alignMin && distance <= alignMax) {
                            entityDX[index] = 0;
                            if (posY[index] < posY[0]) {
                                entityDY[index] = verticalSpeed;
                            } else {
                                entityDY[index] = (short) -verticalSpeed;
                            }
                        } else {
                            if (distance < alignMin) {
                                entityDX[index] = diagonalSpeed;
                            } else {
                                entityDX[index] = (short) -diagonalSpeed;
                            }
                            if (posY[index] < posY[0]) {
                                entityDY[index] = diagonalSpeed;
                            } else {
                                entityDY[index] = (short) -diagonalSpeed;
                            }
                        }
                    } else {
                        entityDY[index] = 0;
                        if (distance < nearDistance) {
                            entityDX[index] = approachSpeed;
                        } else {
                            entityDX[index] = (short) -approachSpeed;
                        }
                    }
                }
                // A blocked step is cancelled by moving the position back by the velocity. The
                // frame then follows vertical motion, and horizontal motion overrides it.
                if ((entityDX[index] < 0 && collisionAt((posX[index] - getHalfWidth(index)) + entityDX[index], posY[index], false) > 0) || (entityDX[index] > 0 && collisionAt((posX[index] + getHalfWidth(index)) + entityDX[index], posY[index], false) > 0)) {
                    posX[index] -= entityDX[index];
                }
                if ((entityDY[index] < 0 && collisionAt(posX[index], (posY[index] - getHalfHeight(index)) + entityDY[index], false) > 0) || (entityDY[index] > 0 && collisionAt(posX[index], (posY[index] + getHalfHeight(index)) + entityDY[index], false) > 0)) {
                    posY[index] -= entityDY[index];
                }
                entityFrame[index] = 2;
                if (entityDY[index] < 0) {
                    entityFrame[index] = 1;
                } else if (entityDY[index] > 0) {
                    entityFrame[index] = 0;
                }
                if (entityDX[index] < 0) {
                    entityFrame[index] = 1;
                } else if (entityDX[index] > 0) {
                    entityFrame[index] = 0;
                }
                break;
            }

            case 74: {
                entityDX[index] = 0;
                dragged = 1;
                entityDY[index] = 0;
                // While the timer is below 1 it falls 2000 per tick until ground lies within 1000,
                // holding the timer the same way as behaviour 66.
                if (animTimer[index] < 1) {
                    short drop;
                    for (drop = 1000; drop <= 2000; drop += 1000) {
                        if (collisionAt(posX[index], (posY[index] + getHalfHeight(index)) + drop, false) == 1) {
                            break;
                        }
                    }
                    if (drop >= 2000) {
                        entityDY[index] = 2000;
                        animTimer[index]--;
                    } else {
                        entityDY[index] = 1000;
                    }
                    if (entityFrame[index] < 1) {
                        entityFrame[index] = 1;
                    }
                    if (entityFrame[index] == FrameTable.frames[animationIds[entityKinds[index]]].length - 1) {
                        entityFrame[index] = 1;
                    }
                } else if (animTimer[index] < 3) {
                    entityFrame[index] = 0;
                } else if (animTimer[index] >= 35 && animTimer[index] >= 71) {
                    if (animTimer[index] < 103) {
                        entityDY[index] = toShort(-2000);
                        entityDX[index] += 1000;
                        if (entityFrame[index] < 1) {
                            entityFrame[index] = 1;
                        }
                        if (entityFrame[index] == FrameTable.frames[animationIds[entityKinds[index]]].length - 1) {
                            entityFrame[index] = 1;
                        }
                    } else if (animTimer[index] < 135) {
                        if (entityFrame[index] < 1) {
                            entityFrame[index] = 1;
                        }
                        if (entityFrame[index] == FrameTable.frames[animationIds[entityKinds[index]]].length - 1) {
                            entityFrame[index] = 1;
                        }
                    } else if (animTimer[index] < 199) {
                        entityDX[index] += toShort(3000);
                        if (entityFrame[index] < 1) {
                            entityFrame[index] = 1;
                        }
                        if (entityFrame[index] == FrameTable.frames[animationIds[entityKinds[index]]].length - 1) {
                            entityFrame[index] = 1;
                        }
                    } else if (animTimer[index] < 231) {
                        if (entityFrame[index] < 1) {
                            entityFrame[index] = 1;
                        }
                        if (entityFrame[index] == FrameTable.frames[animationIds[entityKinds[index]]].length - 1) {
                            entityFrame[index] = 1;
                        }
                    } else if (animTimer[index] < 232) {
                        entityDX[index] += toShort(2000);
                        short drop;
                        for (drop = 1000; drop <= 2000; drop += 1000) {
                            if (collisionAt(posX[index], (posY[index] + getHalfHeight(index)) + drop, false) == 1) {
                                break;
                            }
                        }
                        if (drop >= 2000) {
                            entityDY[index] = 2000;
                            animTimer[index]--;
                        } else {
                            entityDY[index] = 1000;
                        }
                        if (entityFrame[index] < 1) {
                            entityFrame[index] = 1;
                        }
                        if (entityFrame[index] == FrameTable.frames[animationIds[entityKinds[index]]].length - 1) {
                            entityFrame[index] = 1;
                        }
                    } else if (animTimer[index] < 234) {
                        entityFrame[index] = 0;
                    } else {
                        entityFrame[index] = -1;
                    }
                } else {
                    entityFrame[index] = -1;
                }
                // Every 80 ticks it releases kind-21 shots. Each of episode or partnerLevel being
                // above 0, 1 and 2 adds one more direction, up to four.
                if (animTimer[index] % 80 == 0) {
                    addEntity(posX[index], posY[index], -1, 0, 21, -1);
                    if (episode > 0 || partnerLevel > 0) {
                        addEntity(posX[index], posY[index], -1, -1, 21, -1);
                    }
                    if (episode > 1 || partnerLevel > 1) {
                        addEntity(posX[index], posY[index], 0, -1, 21, -1);
                    }
                    if (episode > 2 || partnerLevel > 2) {
                        addEntity(posX[index], posY[index], 1, -1, 21, -1);
                    }
                }
                // episode must stay below 9. The interval is 9 - episode, so at 9 the
                // modulo divides by zero and throws ArithmeticException. Worked: episode 2
                // fires every 7 ticks while slot 0 is to the left and roughly level.
                int fireInterval = 9 - episode;
                if (animTimer[index] % fireInterval == 0 && posX[0] < posX[index] && posY[0] > posY[index] - getHalfHeight(index) * 2 && posY[0] < posY[index] + (getHalfHeight(index) / 2)) {
                    spawnEntity(posX[index], posY[index], 20);
                }
                break;
            }

            case 75:
                dragged = 1;
                entityDX[index] = toShort(-625);
                break;

            // Follows tile edges around an obstacle, clockwise or not depending on kind. drift is
            // the scroll compensation, -(scrollSpeed * 250) outside autoPlay. Kinds 186 and 187
            // take 6 passes instead of 4, so they cover more ground per tick.
            case 76: {
                int passes = 4;
                short drift = 0;
                if (!autoPlay) {
                    drift = (short) (-scrollSpeed * 250);
                }
                int probeOffset = intToFixed(41);
                if (entityKinds[index] == 186 || entityKinds[index] == 187) {
                    passes = 6;
                }
                if (animTimer[index] == 0) {
                    entityDX[index] = drift;
                    if (entityKinds[index] == 92 || entityKinds[index] == 175 || entityKinds[index] == 187) {
                        entityDX[index] -= 1000;
                    } else if (entityKinds[index] == 176 || entityKinds[index] == 177 || entityKinds[index] == 186) {
                        entityDX[index] += 1000;
                    } else if (entityKinds[index] == 178 || entityKinds[index] == 179 || entityKinds[index] == 185 || entityKinds[index] == 180 || entityKinds[index] == 200 || entityKinds[index] == 201) {
                        entityDY[index] = 1000;
                    } else {
                        entityDY[index] = -1000;
                    }
                }
                boolean clockwise = false;
                if (entityKinds[index] == 175 || entityKinds[index] == 176 || entityKinds[index] == 178 || entityKinds[index] == 179 || entityKinds[index] == 185 || entityKinds[index] == 181 || entityKinds[index] == 182 || entityKinds[index] == 200) {
                    clockwise = true;
                }
                // Each pass picks a new heading from walls probed ahead, turning along the edge it
                // meets.
                for (int pass = 0; pass < passes; pass++) {
                    if ((clockwise && entityDX[index] < drift && collisionAt((posX[index] - getHalfWidth(index)) - probeOffset + entityDX[index], posY[index] - intToFixed(getSpriteHeight(index) / 3), false) > 0) || (!clockwise && entityDX[index] > drift && collisionAt(posX[index] + getHalfWidth(index) + entityDX[index], posY[index] - intToFixed(getSpriteHeight(index) / 3), false) > 0)) {
                        entityDX[index] = drift;
                        entityDY[index] = -1000;
                    } else if ((clockwise && entityDY[index] > 0 && collisionAt(posX[index] - (probeOffset / 2), (posY[index] + getHalfHeight(index)) + entityDY[index], false) > 0) || (!clockwise && entityDY[index] < 0 && collisionAt(posX[index] - (probeOffset / 2), (posY[index] - getHalfHeight(index)) + entityDY[index], false) > 0)) {
                        entityDX[index] = (short) (drift - 1000);
                        entityDY[index] = 0;
                    } else if ((clockwise && entityDX[index] > drift && collisionAt((posX[index] + getHalfWidth(index)) + entityDX[index], posY[index] - intToFixed(getSpriteHeight(index) / 3), false) > 0) || (!clockwise && entityDX[index] < drift && collisionAt((posX[index] - getHalfWidth(index)) - probeOffset + entityDX[index], posY[index] - intToFixed(getSpriteHeight(index) / 3), false) > 0)) {
                        entityDX[index] = drift;
                        entityDY[index] = 1000;
                    } else if ((clockwise && entityDY[index] < 0 && collisionAt(posX[index] - (probeOffset / 2), (posY[index] - getHalfHeight(index)) + entityDY[index], false) > 0) || (!clockwise && entityDY[index] > 0 && collisionAt(posX[index] - (probeOffset / 2), (posY[index] + getHalfHeight(index)) + entityDY[index], false) > 0)) {
                        entityDX[index] = (short) (drift + 1000);
                        entityDY[index] = 0;
                    }
                    int linked = 0;
                    // A kind-199 entity whose cooldown names this slot is carried along with it.
                    // linked 0 doubles as "none found", so slot 0 can never be carried.
                    for (int other = 0; other < 60; other++) {
                        if (entityKinds[other] == 199 && cooldown[other] == index) {
                            linked = other;
                            break;
                        }
                    }
                    if (linked > 0) {
                        entityDX[linked] = entityDX[index];
                        entityDY[linked] = entityDY[index];
                    }
                    // All passes but the last move the position directly; the last pass only sets
                    // the velocity. With 4 passes the position is advanced three times here.
                    if (pass < passes - 1) {
                        posX[index] += entityDX[index];
                        posY[index] += entityDY[index];
                        if (linked > 0) {
                            posX[linked] += entityDX[index];
                            posY[linked] += entityDY[index];
                        }
                    }
                }
                break;
            }

            case 77:
                entityDX[index] = 0;
                dragged = 1;
                if (collisionAt(posX[index] + getHalfWidth(index) + entityDX[index], posY[index], false) == 0) {
                    entityDX[index] = 1500;
                }
                break;

            // Hopping walker; facingRight set means facing right. A kind-250 entity that is not
            // visible is turned to face right. animTimer 0 and up is the hop arc, ended at -2 on
            // contact. -1 probes for ground, -2 walks one step at a time, and -9 to -3 is a short
            // hop.
            case 81: {
                if (!entityVisible[index] && (entityKinds[index] == 250)) {
                    facingRight[index] = true;
                }
                dragged = 1;
                entityDX[index] = 0;
                short stepSpeed = toShort(675);
                short hopSpeed = toShort(1250);
                if (animTimer[index] >= 0) {
                    if (!facingRight[index]) {
                        entityDX[index] -= hopSpeed;
                    } else {
                        entityDX[index] += hopSpeed;
                    }
                    entityDY[index] = toShort(sinScaled(4000, 8000, animTimer[index]));
                    if ((entityDY[index] > 0 && collisionAt(posX[index], (posY[index] + getHalfHeight(index)) + entityDY[index], false) > 0) || (entityDY[index] < 0 && collisionAt(posX[index], (posY[index] - getHalfHeight(index)) + entityDY[index], false) > 0)) {
                        entityDY[index] = 0;
                        animTimer[index] = -2;
                    }
                    if (entityFrame[index] != 12) {
                        entityFrame[index] = 12;
                    }
                } else if (animTimer[index] == -1) {
                    short drop;
                    for (drop = 1000; drop <= 2000; drop += 1000) {
                        if (collisionAt(posX[index] - getHalfWidth(index), (posY[index] + getHalfHeight(index)) + drop, false) == 1 || collisionAt(posX[index] + getHalfWidth(index), (posY[index] + getHalfHeight(index)) + drop, false) == 1) {
                            break;
                        }
                    }
                    // As in behaviour 66, no ground within 1000 keeps it falling at 2000 and holds
                    // the timer. Ground found sets dy to 1000 and moves to -3.
                    if (drop >= 2000) {
                        entityDY[index] = 2000;
                        animTimer[index]--;
                    } else {
                        entityDY[index] = 1000;
                        animTimer[index] = -3;
                    }
                    if (entityFrame[index] != 12) {
                        entityFrame[index] = 12;
                    }
                } else if (animTimer[index] == -2) {
                    int probeX;
                    if (!facingRight[index]) {
                        probeX = (posX[index] - getHalfWidth(index)) - stepSpeed;
                    } else {
                        probeX = (posX[index] + getHalfWidth(index)) + stepSpeed;
                    }
                    // A block at body height turns it around. No ground 16 pixels below the next
                    // step starts the short hop.
                    if (collisionAt(probeX, posY[index] + intToFixed(getSpriteHeight(index) / 3), false) == 1) {
                        if (!facingRight[index]) {
                            facingRight[index] = true;
                        } else {
                            facingRight[index] = false;
                        }
                        animTimer[index] = -10;
                    } else if (collisionAt(probeX, (posY[index] + intToFixed(getSpriteHeight(index) / 3)) + intToFixed(16), false) == 0) {
                        animTimer[index] = -10;
                    } else {
                        if (!facingRight[index]) {
                            entityDX[index] -= stepSpeed;
                        } else {
                            entityDX[index] += stepSpeed;
                        }
                    }
                    entityDY[index] = 0;
                    animTimer[index]--;
                    if (entityFrame[index] >= 11) {
                        entityFrame[index] = -1;
                    }
                } else if (animTimer[index] >= -9 && animTimer[index] <= -3) {
                    if (!facingRight[index]) {
                        entityDX[index] -= hopSpeed;
                    } else {
                        entityDX[index] += hopSpeed;
                    }
                    entityDY[index] = -1000;
                    if (animTimer[index] < -7) {
                        entityFrame[index] = 13;
                    } else if (animTimer[index] < -5) {
                        entityFrame[index] = 11;
                    } else {
                        entityFrame[index] = 12;
                    }
                    // After the short hop, the timer jumps to 25 inside the arc phase.
                    if (animTimer[index] == -3) {
                        animTimer[index] = 25;
                    }
                }
                break;
            }

            // Even kinds 98 to 106 start from -9 and the others from 1, so the even ones begin
            // their path 8 ticks later: -9 counts up to -1, which is then set to 1. The path is
            // down at 4000 until 16, a curve until 36, then left at 4000.
            case 82:
                if (animTimer[index] == 0) {
                    if (entityKinds[index] == 98 || entityKinds[index] == 100 || entityKinds[index] == 102 || entityKinds[index] == 104 || entityKinds[index] == 106) {
                        animTimer[index] = toShort(-9);
                    } else {
                        animTimer[index] = 1;
                    }
                }
                if (animTimer[index] == -1) {
                    animTimer[index] = 1;
                }
                dragged = 1;
                entityDX[index] = 0;
                if (animTimer[index] > 0) {
                    if (animTimer[index] < 16) {
                        entityDY[index] = toShort(4000);
                    } else if (animTimer[index] < 36) {
                        entityDX[index] -= toShort(sinScaled(4000, 4500, animTimer[index] - 16));
                        entityDY[index] = toShort(sinScaled(4000, 4500, animTimer[index] + 4));
                    } else {
                        entityDX[index] -= toShort(4000);
                        entityDY[index] = 0;
                    }
                }
                entityFrame[index] = (byte) (getDirection(index) - 1);
                break;

            // Kind 108 starts 8 ticks after kind 109, using the same -9 to -1 delay.
            case 93:
                if (animTimer[index] == 0) {
                    if (entityKinds[index] == 108) {
                        animTimer[index] = toShort(-9);
                    }
                }
                if (animTimer[index] == -1 || entityKinds[index] == 109 && animTimer[index] == 0) {
                    animTimer[index] = 1;
                }
                if (animTimer[index] > 0) {
                    dragged = 1;
                    entityDX[index] = 0;
                    entityDX[index] -= toShort(2500);
                    if (animTimer[index] < toShort(37)) {
                        entityDY[index] = toShort(-2000);
                    } else if (animTimer[index] < toShort(63)) {
                        entityDY[index] = toShort(sinScaled(4000, 4500, animTimer[index] + 37));
                    } else {
                        entityDY[index] = toShort(4000);
                    }
                }
                entityFrame[index] = (byte) (getDirection(index) - 1);
                break;

            // After riseStart it climbs on a curve, holds at riseSpeed, curves again, then glides
            // at half speed, and at glideEnd posX is set to -screenWidth. The horizontal speed
            // follows the vertical one through mulFixed(488, dy). Kinds 111 and 113 mirror x; 112
            // and 113 mirror y. wasHit stops the path but not the drift added at the end.
            case 94: {
                short riseSpeed = toShort(-4000);
                short riseStart = toShort(128);
                int firstRiseEnd = toShort(128) + 24;
                int holdEnd = toShort(128) + 24 + 20;
                int secondRiseEnd = toShort(128) + 24 + 20 + 24;
                int glideEnd = toShort(128) + 24 + 20 + 24 + 64;
                entityDX[index] = 0;
                entityDY[index] = 0;
                if (!wasHit[index]) {
                    if (animTimer[index] >= riseStart) {
                        if (animTimer[index] < firstRiseEnd) {
                            entityDY[index] = toShort(-sinScaled(4000, 2800, animTimer[index] - riseStart));
                        } else if (animTimer[index] < holdEnd) {
                            entityDY[index] = riseSpeed;
                        } else if (animTimer[index] < secondRiseEnd) {
                            entityDY[index] = toShort(-sinScaled(4000, 2800, animTimer[index] - firstRiseEnd));
                        } else if (animTimer[index] < glideEnd) {
                            entityDY[index] = (short) (riseSpeed / 2);
                        } else {
                            posX[index] = 0 - screenWidth;
                        }
                    }
                    entityDX[index] -= mulFixed(488, entityDY[index]);
                    if (entityKinds[index] == 111 || entityKinds[index] == 113) {
                        entityDX[index] = (short) -entityDX[index];
                    }
                    if (entityKinds[index] == 113 || entityKinds[index] == 112) {
                        entityDY[index] = (short) -entityDY[index];
                    }
                }
                entityDX[index] -= scrollSpeed * 1000;
                break;
            }

            // Aimed single shot. elapsed = 3 * animTimer / 16. Worked: animTimer 48 gives 9, which
            // meets kind 165's delay. Unlisted kinds wait for 99, which is animTimer 528.
            case 98: {
                int elapsed = 3 * animTimer[index] / 16;
                int fireDelay = 99;
                switch (entityKinds[index]) {
                    case 115:
                        fireDelay = 2;
                        break;

                    case 165:
                        fireDelay = 9;
                        break;

                    case 166:
                        fireDelay = 14;
                        break;

                    case 167:
                        fireDelay = 18;
                        break;

                    case 168:
                        fireDelay = 21;
                        break;

                    default:
                        break;
                }
                if (animTimer[index] < 999) {
                    // With episode at 0 it never fires and keeps bobbing left with dragged
                    // set.
                    if (elapsed >= fireDelay && episode > 0) {
                        int dy = posY[0] - posY[index];
                        int dx;
                        // dx is nudged to 1 when slot 0 is exactly above or below, so the slope
                        // 1000 * dy / dx cannot divide by zero.
                        if ((dx = posX[0] - posX[index]) == 0) {
                            dx++;
                        }
                        // The angle comes from the absolute slope, so it lies in one quadrant. The
                        // signs are restored below from slot 0's relative position.
                        int angle = atan(Math.abs((1000 * dy) / dx));
                        int speedX = 2500 + fixedToInt(2500 * difficultyScale);
                        int speedY = 3750 + fixedToInt(3750 * difficultyScale);
                        int velocityX = toShort(mulFixed(cos(angle), speedX));
                        int velocityY = toShort(mulFixed(sin(angle), speedY));
                        if (posX[0] < posX[index]) {
                            velocityX = -velocityX;
                        }
                        if (posY[0] < posY[index]) {
                            velocityY = -velocityY;
                        }
                        entityDX[index] = (short) velocityX;
                        entityDY[index] = (short) velocityY;
                        // 999 latches the shot: later ticks skip this block and the aimed velocity
                        // stays.
                        animTimer[index] = 999;
                    } else {
                        dragged = 1;
                        entityDX[index] = toShort(-1875);
                        entityDY[index] = toShort(-sinScaled(800, 7000, animTimer[index]));
                    }
                }
                break;
            }

            // Kind 116 rises during ticks 32 to 47 and the others sink. From tick 128 the frame
            // runs down two per tick to -1.
            case 100:
                stopped = 1;
                if (animTimer[index] < 32) {
                    entityFrame[index] = -1;
                } else if (animTimer[index] < 48) {
                    if (entityKinds[index] == 116) {
                        entityDY[index] = toShort(-1000);
                    } else {
                        entityDY[index] = toShort(1000);
                    }
                    entityFrame[index] = -1;
                } else if (animTimer[index] < 128) {
                    entityDY[index] = 0;
                    if (entityFrame[index] == FrameTable.frames[animationIds[entityKinds[index]]].length - 1) {
                        entityFrame[index]--;
                    }
                } else if (entityFrame[index] > 1) {
                    entityFrame[index] -= 2;
                } else {
                    entityFrame[index] = -1;
                }
                break;

            // Swoop whose phases are built from orbitPhase and orbitStep: wait, rise, two
            // placeOrbit turns, hover, then wander. Kinds above 118 mirror vertically. While
            // wasHit is set it skips to secondTurnEnd, gains one hit point per hover tick, and
            // then starts a dive.
            case 101: {
                short waitEnd = toShort(96);
                short riseEnd = (short) (waitEnd + 32);
                short firstTurnEnd = (short) (riseEnd + orbitPhase[0] * 3);
                short secondTurnEnd = (short) (firstTurnEnd + orbitStep[2]);
                short hoverEnd = (short) (secondTurnEnd + 16);
                short wanderEnd = (short) (hoverEnd + 64);
                if (animTimer[index] < waitEnd) {
                    // dragWithScroll makes the code after the switch subtract the drift. It stays
                    // set until the wander phase.
                    dragWithScroll = true;
                    entityDX[index] = 0;
                    entityFrame[index] = -1;
                } else if (animTimer[index] < riseEnd) {
                    dragWithScroll = true;
                    entityDX[index] = 0;
                    entityDY[index] = toShort(-5000);
                    if (wasHit[index]) {
                        animTimer[index] = secondTurnEnd;
                    }
                    if (entityFrame[index] == 7) {
                        entityFrame[index] = -1;
                    }
                    if (entityKinds[index] > 118) {
                        entityDY[index] = (short) -entityDY[index];
                    }
                } else if (animTimer[index] < firstTurnEnd) {
                    dragWithScroll = true;
                    placeOrbit(0, 4, animTimer[index] - riseEnd, false, index);
                    if (wasHit[index]) {
                        animTimer[index] = secondTurnEnd;
                    }
                    if (entityFrame[index] == 7) {
                        entityFrame[index] = -1;
                    }
                    if (entityKinds[index] > 118) {
                        entityDY[index] = (short) -entityDY[index];
                    }
                } else if (animTimer[index] < secondTurnEnd) {
                    dragWithScroll = true;
                    placeOrbit(2, 6, animTimer[index] - firstTurnEnd, true, index);
                    if (wasHit[index]) {
                        animTimer[index] = secondTurnEnd;
                    }
                    if (entityFrame[index] == 7) {
                        entityFrame[index] = -1;
                    }
                    if (entityKinds[index] > 118) {
                        entityDY[index] = (short) -entityDY[index];
                    }
                } else if (animTimer[index] < hoverEnd) {
                    dragWithScroll = true;
                    entityDX[index] = 0;
                    entityDY[index] = 0;
                    if (entityFrame[index] <= 7) {
                        entityFrame[index] = 8;
                    }
                    if (wasHit[index]) {
                        hitPoints[index]++;
                    }
                } else if (animTimer[index] <= wanderEnd) {
                    dragWithScroll = false;
                    if (animTimer[index] == wanderEnd) {
                        animTimer[index] = (short) (hoverEnd - 1);
                    }
                    if (entityFrame[index] == 35) {
                        entityFrame[index] = 23;
                    }
                    // A dy of exactly 8000 marks the dive. Past y 232000 the dive ends and the
                    // timer goes back to the hover.
                    if (entityDY[index] == 8000) {
                        entityFrame[index] = 23;
                        if (posY[index] > 232000) {
                            animTimer[index] = (short) (hoverEnd - 1);
                            entityDY[index] = 0;
                        }
                    } else if (wasHit[index]) {
                        entityDX[index] = 0;
                        entityDY[index] = 8000;
                    } else if (animTimer[index] == hoverEnd) {
                        // The velocity is redrawn until 64 ticks of it keep the sprite inside x 0
                        // to 132000 and y 0 to 240000. random.nextInt() % 3250 ranges from -3249
                        // to 3249. The loop ends only when some draw fits; a zero draw fits
                        // whenever the current position does.
                        do {
                            entityDX[index] = toShort(random.nextInt() % 3250);
                        } while (posX[index] + entityDX[index] * 64 - getSpriteWidth(index) * 1000 < 0 || posX[index] + entityDX[index] * 64 + getSpriteWidth(index) * 1000 > 132000);
                        do {
                            entityDY[index] = toShort(random.nextInt() % 2000);
                        } while (posY[index] + entityDY[index] * 64 - getSpriteHeight(index) * 1000 < 0 || posY[index] + entityDY[index] * 64 + getSpriteHeight(index) * 1000 > 240000);
                    }
                } else {
                    animTimer[index] = riseEnd;
                }
                break;
            }

            // Chain builder that shares chainLinksLeft, chainX and chainY across links. Each new link records
            // its spawn point, moves itself right by 16 pixels times the remaining chainLinksLeft, and uses
            // one chainLinksLeft. At tick 16 it spawns the next link intToFixed(toShort(64)) left of the
            // recorded point while chainLinksLeft remains.
            case 106:
                dragged = 1;
                entityDY[index] = toShort(sinScaled(2800, 1882, animTimer[index]));
                entityDX[index] = toShort(sinScaled(3000, 1882, animTimer[index] + 48));
                if (animTimer[index] == 0) {
                    chainX = posX[index];
                    chainY = posY[index];
                    posX[index] += intToFixed(16) * chainLinksLeft;
                    chainLinksLeft--;
                }
                if (animTimer[index] == 16 && chainLinksLeft > 0) {
                    spawnEntity(chainX - intToFixed(toShort(64)), chainY, entityKinds[index]);
                }
                break;

            // Slides left until a corner of its left edge reads collision value 1. Then it moves
            // vertically, up for kind 123 and down otherwise.
            case 107:
                dragged = 1;
                if (collisionAt(posX[index] - getHalfWidth(index), posY[index] - getHalfHeight(index), false) == 1 || collisionAt(posX[index] - getHalfWidth(index), posY[index] + getHalfHeight(index), false) == 1) {
                    entityDX[index] = 0;
                    if (entityKinds[index] == 123) {
                        entityDY[index] = toShort(-2000);
                    } else {
                        entityDY[index] = toShort(2000);
                    }
                } else {
                    entityDY[index] = 0;
                    entityDX[index] = toShort(-1250);
                }
                break;

            // Behaviours 108 to 121 are fixed straight-line velocities. They step through fourteen
            // directions, starting straight up and turning clockwise in screen coordinates.
            case 108:
                entityDX[index] = 0;
                entityDY[index] = toShort(-4500);
                break;

            case 109:
                entityDX[index] = toShort(1750);
                entityDY[index] = toShort(-4250);
                break;

            case 110:
                entityDX[index] = toShort(3500);
                entityDY[index] = toShort(-3500);
                break;

            case 111:
                entityDX[index] = toShort(4500);
                entityDY[index] = toShort(-2000);
                break;

            case 112:
                entityDX[index] = toShort(4500);
                entityDY[index] = toShort(2000);
                break;

            case 113:
                entityDX[index] = toShort(3500);
                entityDY[index] = toShort(3500);
                break;

            case 114:
                entityDX[index] = toShort(1750);
                entityDY[index] = toShort(4250);
                break;

            case 115:
                entityDX[index] = 0;
                entityDY[index] = toShort(4500);
                break;

            case 116:
                entityDX[index] = toShort(-1750);
                entityDY[index] = toShort(4250);
                break;

            case 117:
                entityDX[index] = toShort(-3500);
                entityDY[index] = toShort(3500);
                break;

            case 118:
                entityDX[index] = toShort(-4500);
                entityDY[index] = toShort(2000);
                break;

            case 119:
                entityDX[index] = toShort(-4500);
                entityDY[index] = toShort(-2000);
                break;

            case 120:
                entityDX[index] = toShort(-3500);
                entityDY[index] = toShort(-3500);
                break;

            case 121:
                entityDX[index] = toShort(-1750);
                entityDY[index] = toShort(-4250);
                break;

            // Moves in an L toward slot 0. State 2 closes the vertical gap and state 1 the
            // horizontal one, and the decrement holds each state. Kind 174 starts horizontal.
            // Coming within speed of slot 0 on the current axis switches state.
            case 153: {
                short speed = toShort(2000);
                dragged = 1;
                entityDX[index] = 0;
                if (animTimer[index] == 0) {
                    if (entityKinds[index] == 174) {
                        animTimer[index] = 1;
                    } else {
                        animTimer[index] = 2;
                    }
                }

                if (animTimer[index] == 2) {
                    if (entityDY[index] == 0) {
                        if (posY[index] < posY[0]) {
                            entityDY[index] = speed;
                        } else if (posY[index] > posY[0]) {
                            entityDY[index] = (short) -speed;
                        }
                    }

                    if (posY[index] >= posY[0] - speed && posY[index] <= posY[0] + speed) {
                        entityDY[index] = 0;
                        animTimer[index] = 1;
                    }
                    animTimer[index]--;
                } else {
                    if (entityDX[index] == 0) {
                        if (posX[index] < posX[0]) {
                            entityDX[index] += speed;
                        } else if (posX[index] > posX[0]) {
                            entityDX[index] -= speed;
                        }
                    }

                    if (posX[index] >= posX[0] - speed && posX[index] <= posX[0] + speed) {
                        animTimer[index] = 2;
                    }
                    animTimer[index]--;
                }
                break;
            }

            // Patrol: kind 189 moves horizontally, 190 up and 191 down. The direction is set at
            // tick 0 and flips when the next step would leave the screen or reach a point where
            // collisionAt reads 0.
            case 173: {
                short verticalSpeed = toShort(1750);
                short horizontalSpeed = toShort(2000);
                if (animTimer[index] == 0) {
                    dragged = 1;
                    entityDX[index] = 0;
                    switch (entityKinds[index]) {
                        case 189:
                            entityDX[index] -= horizontalSpeed;
                            break;

                        case 190:
                            entityDY[index] = (short) -verticalSpeed;
                            break;

                        case 191:
                            entityDY[index] = verticalSpeed;
                            break;
                    }
                } else if (entityKinds[index] == 189) {
                    // In autoPlay, a horizontal speed that is not exactly plus or minus
                    // horizontalSpeed gets intToFixed(scrollSpeed) added.
                    if (autoPlay && (entityDX[index] + horizontalSpeed) != 0 && (entityDX[index] - horizontalSpeed) != 0) {
                        entityDX[index] += intToFixed(scrollSpeed);
                    }
                    // Outside autoPlay the flip is done on speed relative to the ground: the drift
                    // is added back, the sign flipped, and the drift taken off again. Worked with
                    // a drift of 1000: -3000 becomes -2000, then 2000, then 1000.
                    if ((posX[index] + entityDX[index]) - getHalfWidth(index) < 0 || (posX[index] + entityDX[index]) + getHalfWidth(index) > intToFixed(screenWidth) || ((collisionAt((posX[index] + entityDX[index]) + getHalfWidth(index), posY[index], false) == 0 && entityDX[index] + intToFixed(scrollSpeed) > 0) || (collisionAt((posX[index] + entityDX[index]) - getHalfWidth(index), posY[index], false) == 0 && entityDX[index] + intToFixed(scrollSpeed) < 0))) {
                        if (!autoPlay) {
                            entityDX[index] += intToFixed(scrollSpeed);
                        }
                        entityDX[index] = (short) -entityDX[index];
                        if (!autoPlay) {
                            entityDX[index] -= intToFixed(scrollSpeed);
                        }
                    }
                } else if (collisionAt(posX[index], (posY[index] + entityDY[index]) + getHalfHeight(index), false) == 0 || collisionAt(posX[index], (posY[index] + entityDY[index]) - getHalfHeight(index), false) == 0) {
                    entityDY[index] = (short) -entityDY[index];
                }
                break;
            }

            // The starting unit velocities only give turnToward an initial heading; it then steers
            // toward slot 0.
            case 192:
                if (animTimer[index] == 0) {
                    switch (entityKinds[index]) {
                        case 192:
                            entityDX[index] = 1;
                            entityDY[index] = 1;
                            break;

                        case 251:
                            entityDY[index] = 1;
                            break;

                        case 252:
                        case 253:
                            entityDX[index] = -1;
                            entityDY[index] = 1;
                            break;

                        case 254:
                        case 255:
                            entityDX[index] = -1;
                            entityDY[index] = -1;
                            break;

                        case 256:
                            entityDY[index] = -1;
                            break;
                    }
                }
                turnToward(index, 0, toShort(4500), 3500);
                entityFrame[index] = (byte) (getDirection(index) - 1);
                break;

            // Bursts into eight kind-284 pieces with timers 0, -8, ... -56, so they start one
            // after another. The spawner removes itself in the same tick.
            case 202:
                for (int piece = 0; piece < 8; piece++) {
                    int child = spawnEntity(posX[index], posY[index], 284);
                    animTimer[child] = (short) -(piece * 8);
                }

                removeEntity(index);
                break;

            // Behaviours 203 to 206 move in a fixed direction and write tile 59 wherever the
            // true-flag lookup reads 0, leaving a trail.
            case 203:
                dragged = 1;
                entityDX[index] = toShort(-3125);
                if (collisionAt(posX[index], posY[index], true) == 0) {
                    setTile(posX[index], posY[index], (short) 59);
                }
                break;

            case 204:
                dragged = 1;
                entityDX[index] = toShort(3125);
                if (collisionAt(posX[index], posY[index], true) == 0) {
                    setTile(posX[index], posY[index], (short) 59);
                }
                break;

            case 205:
                dragged = 1;
                entityDX[index] = 0;
                entityDY[index] = toShort(5000);
                if (collisionAt(posX[index], posY[index], true) == 0) {
                    setTile(posX[index], posY[index], (short) 59);
                }
                break;

            case 206:
                dragged = 1;
                entityDX[index] = 0;
                entityDY[index] = toShort(-5000);
                if (collisionAt(posX[index], posY[index], true) == 0) {
                    setTile(posX[index], posY[index], (short) 59);
                }
                break;

            // Drops at 4200 until orbitPhase[1], then turns with placeOrbit for seven orbitStep[1]
            // units. After that it clears dragged, so the drift is no longer subtracted.
            case 208: {
                dragged = 1;
                int phase1 = orbitPhase[1];
                int phase2 = phase1 + orbitStep[1] * 7;
                if (animTimer[index] < phase1) {
                    entityDX[index] = 0;
                    entityDY[index] = toShort(4200);
                } else if (animTimer[index] < phase2) {
                    placeOrbit(1, 0, animTimer[index] - phase1, true, index);
                } else {
                    dragged = 0;
                }

                if (collisionAt(posX[index], posY[index], true) == 0) {
                    setTile(posX[index], posY[index], (short) 59);
                }
                break;
            }

            // One kind+1 entity and five kind+2 entities with timers -5 to -25 are spawned, then
            // the spawner is removed.
            case 210:
                for (int piece = 0; piece < 6; piece++) {
                    if (piece == 0) {
                        spawnEntity(posX[index], posY[index], entityKinds[index] + 1);
                    } else {
                        int child = spawnEntity(posX[index], posY[index], entityKinds[index] + 2);
                        animTimer[child] = (short) (piece * -5);
                    }
                }

                removeEntity(index);
                break;

            // The path scripts share a pattern. Phase boundaries are sums of orbitStep and
            // orbitPhase entries, each segment passes placeOrbit the time since its own start, and
            // negative timers wait.
            case 211:
                if (animTimer[index] >= 0) {
                    int phase1 = orbitStep[1];
                    int phase2 = phase1 + orbitPhase[1];
                    int phase3 = phase2 + orbitStep[1] * 3;
                    if (animTimer[index] < phase1) {
                        placeOrbit(1, 2, animTimer[index] - 0, true, index);
                    } else if (animTimer[index] < phase2) {
                        placeOrbit(1, 5, animTimer[index] - phase1, false, index);
                    } else if (animTimer[index] <= phase3) {
                        placeOrbit(1, 1, animTimer[index] - phase2, true, index);
                    }
                }
                break;

            case 212:
                if (animTimer[index] >= 0) {
                    int phase1 = orbitStep[0];
                    int phase2 = phase1 + orbitPhase[1];
                    int phase3 = phase2 + orbitStep[1] * 2;
                    int phase4 = phase3 + orbitStep[1] * 3;
                    int phase5 = phase4 + orbitStep[0];
                    int phase6 = phase5 + orbitStep[0] * 3;
                    int phase7 = phase6 + orbitStep[0];
                    int phase8 = phase7 + orbitPhase[1];
                    int phase9 = phase8 + orbitPhase[0] * 2;
                    if (animTimer[index] < phase1) {
                        placeOrbit(0, 3, animTimer[index] - 0, true, index);
                    } else if (animTimer[index] < phase2) {
                        placeOrbit(1, 5, animTimer[index] - phase1, false, index);
                    } else if (animTimer[index] < phase3) {
                        // pause between the turns
                    } else if (animTimer[index] < phase4) {
                        placeOrbit(1, 1, animTimer[index] - phase3, true, index);
                    } else if (animTimer[index] < phase5) {
                        // pause between the turns
                    } else if (animTimer[index] < phase6) {
                        placeOrbit(0, 4, animTimer[index] - phase5, true, index);
                    } else if (animTimer[index] < phase7) {
                        placeOrbit(0, 1, animTimer[index] - phase6, false, index);
                    } else if (animTimer[index] < phase8) {
                        placeOrbit(1, 6, animTimer[index] - phase7, true, index);
                    } else if (animTimer[index] <= phase9) {
                        placeOrbit(0, 0, animTimer[index] - phase8, false, index);
                    }
                }
                break;

            case 213:
                if (animTimer[index] >= 0) {
                    int phase1 = orbitPhase[1];
                    int phase2 = phase1 + orbitPhase[0] * 2;
                    if (animTimer[index] < phase1) {
                        entityDY[index] = toShort(-4200);
                    } else if (animTimer[index] <= phase2) {
                        placeOrbit(0, 4, animTimer[index] - phase1, true, index);
                    }
                }
                break;

            case 214:
                if (animTimer[index] >= 0) {
                    int phase1 = orbitPhase[1] * 2;
                    int phase2 = phase1 + orbitPhase[0] * 2;
                    int phase3 = phase2 + orbitPhase[1] + orbitStep[0];
                    int phase4 = phase3 + orbitPhase[0];
                    if (animTimer[index] < phase1) {
                        entityDY[index] = toShort(4200);
                    } else if (animTimer[index] <= phase2) {
                        placeOrbit(0, 0, animTimer[index] - phase1, false, index);
                    } else if (animTimer[index] > phase3) {
                        if (animTimer[index] <= phase4) {
                            placeOrbit(0, 4, animTimer[index] - phase3, true, index);
                        }
                    }
                }
                break;

            case 215:
                if (animTimer[index] >= 0) {
                    int phase1 = orbitStep[0];
                    int phase2 = phase1 + orbitPhase[1];
                    int phase3 = phase2 + orbitPhase[1];
                    if (animTimer[index] < phase1) {
                        placeOrbit(0, 2, animTimer[index] - 0, true, index);
                    } else if (animTimer[index] < phase2) {
                        placeOrbit(1, 5, animTimer[index] - phase1, false, index);
                    } else {
                        placeOrbit(1, 1, animTimer[index] - phase2, true, index);
                        // One tick before phase3 the timer returns to phase1 - 1, so the second
                        // and third turns repeat indefinitely.
                        if (animTimer[index] == phase3 - 1) {
                            animTimer[index] = (short) (phase1 - 1);
                        }
                    }

                }
                break;

            case 216:
                if (animTimer[index] >= 0) {
                    int phase1 = orbitPhase[1];
                    int phase2 = phase1 + orbitPhase[0] * 2;
                    if (animTimer[index] < phase1) {
                        entityDY[index] = toShort(4200);
                    } else if (animTimer[index] <= phase2) {
                        placeOrbit(0, 0, animTimer[index] - phase1, true, index);
                    }
                }
                break;

            case 217:
                if (animTimer[index] >= 0) {
                    int phase1 = orbitPhase[1] * 2;
                    int phase2 = phase1 + orbitPhase[0] * 2;
                    if (animTimer[index] < phase1) {
                        entityDX[index] = toShort(-4200);
                    } else if (animTimer[index] <= phase2) {
                        placeOrbit(0, 6, animTimer[index] - phase1, false, index);
                    }
                }
                // Kinds 235 and 236 mirror the whole path vertically by negating dy after it is
                // set.
                if (entityKinds[index] == 235 || entityKinds[index] == 236) {
                    entityDY[index] = (short) -entityDY[index];
                }
                break;

            case 230:
                stopped = 1;
                if (animTimer[index] < toShort(64)) {
                    entityFrame[index] = -1;
                } else if (animTimer[index] < toShort(80)) {
                    entityFrame[index] = 0;
                } else if (animTimer[index] < toShort(144)) {
                    entityFrame[index] = 1;
                } else if (animTimer[index] < toShort(160)) {
                    entityFrame[index] = 0;
                } else {
                    animTimer[index] = -1;
                    entityFrame[index] = -1;
                }
                break;

            case 231:
                // dirSign 99 means no direction chosen. At tick 6 it is fixed to -1, 1 or 0,
                // depending on whether slot 0 is more than one sprite height above, below, or
                // neither. dirSign is shared, so the first entity to reach tick 6 decides for all
                // until behaviour 232 resets it to 99.
                if (animTimer[index] == 6 && dirSign == 99) {
                    if (posY[0] < posY[index] - intToFixed(getSpriteHeight(index))) {
                        dirSign = -1;
                    } else if (posY[0] > posY[index] + intToFixed(getSpriteHeight(index))) {
                        dirSign = 1;
                    } else {
                        dirSign = 0;
                    }
                }
                entityDX[index] = toShort(-8000);
                if (animTimer[index] >= 6) {
                    entityDY[index] = toShort(sinScaled(3000, 6000, animTimer[index] - 6) * dirSign);
                }
                break;

            // Before toShort(256) it keeps bossVulnerable off and copies its hit points into
            // savedHitPoints, and at toShort(128) three kind-39 entities appear around it. From
            // toShort(280) it fires kind 271 on every third tick of its second dozen ticks, then
            // holds frame 24 and loops back with bossVulnerable on.
            case 232:
                stopped = 1;
                if (animTimer[index] < toShort(256)) {
                    dirSign = 99;
                    bossVulnerable = false;
                    savedHitPoints = hitPoints[index];
                    entityFrame[index] = -1;
                    if (animTimer[index] == toShort(128)) {
                        spawnEntity(posX[index], posY[index] - getHalfHeight(index) / 2, 39);
                        spawnEntity(posX[index] - getHalfWidth(index) / 2, posY[index], 39);
                        spawnEntity(posX[index] + getHalfWidth(index) / 2, posY[index] + getHalfHeight(index) / 2, 39);
                    }
                } else if (animTimer[index] >= toShort(280)) {
                    if (animTimer[index] < toShort(280) + 24) {
                        if (animTimer[index] >= toShort(280) + 12 && animTimer[index] % 3 == 0) {
                            spawnEntity(posX[index], posY[index], 271);
                        }
                    } else if (animTimer[index] < toShort(280) + 24 + toShort(64)) {
                        entityFrame[index] = 24;
                    } else {
                        dirSign = 99;
                        bossVulnerable = true;
                        entityFrame[index] = 24;
                        animTimer[index] = toShort(280);
                    }
                }
                break;

            case 233: {
                dragged = 1;
                // rank = kind - 272, so kind 273 is rank 1. The radius grows with rank and is
                // divided by maxMembers, which must not be 0. Both curves shift by 2 ticks per rank
                // so the members trail one another.
                int rank = entityKinds[index] - 273 + 1;
                int radius = intToFixed(rank) / maxMembers;
                entityDX[index] = toShort(mulFixed(radius, sinScaled(3000, 5000, (animTimer[index] + (rank * 2)) - 18)));
                entityDY[index] = toShort(mulFixed(radius, -sinScaled(3000, 5000, (animTimer[index] + (rank * 2)) - 20)));
                break;
            }

            // Same start delay as behaviour 82: even kinds 240 to 248 begin 8 ticks later.
            case 240:
                if (animTimer[index] == 0) {
                    if (entityKinds[index] == 240 || entityKinds[index] == 242 || entityKinds[index] == 244 || entityKinds[index] == 246 || entityKinds[index] == 248) {
                        animTimer[index] = toShort(-9);
                    } else {
                        animTimer[index] = 1;
                    }
                }
                if (animTimer[index] == -1) {
                    animTimer[index] = 1;
                }
                dragged = 1;
                entityDX[index] = 0;
                if (animTimer[index] >= 0) {
                    int phase1 = orbitStep[1];
                    int phase2 = phase1 + orbitPhase[1];
                    int phase3 = phase2 + orbitStep[1];
                    int phase4 = phase3 + orbitPhase[2];
                    int phase5 = phase4 + orbitPhase[1];
                    if (animTimer[index] < phase1) {
                        entityDY[index] = toShort(4200);
                    } else if (animTimer[index] <= phase2) {
                        placeOrbit(1, 0, animTimer[index] - phase1, true, index);
                    } else if (animTimer[index] < phase3) {
                        entityDX[index] = toShort(-4200);
                    } else if (animTimer[index] < phase4) {
                        placeOrbit(2, 6, animTimer[index] - phase3, false, index);
                    } else if (animTimer[index] <= phase5) {
                        placeOrbit(1, 0, animTimer[index] - phase4, true, index);
                    }
                }
                entityFrame[index] = (byte) (getDirection(index) - 1);
                break;

            // The timer is tied to the hit points. Negative timers keep bossVulnerable off and copy
            // hit points into savedHitPoints. At -1 the timer becomes hit points + 1, and a
            // non-negative timer that no longer matches restarts the wait at -128.
            case 243:
                stopped = 1;
                if (animTimer[index] == 0) {
                    animTimer[index] = toShort(-128);
                }
                if (animTimer[index] == -1) {
                    animTimer[index] = (short) (hitPoints[index] + 1);
                }

                if (animTimer[index] < 0) {
                    bossVulnerable = false;
                    savedHitPoints = hitPoints[index];
                    if (entityFrame[index] == 0) {
                        entityFrame[index] = -1;
                    }
                } else {
                    bossVulnerable = true;
                    if ((animTimer[index] - 1) != hitPoints[index]) {
                        animTimer[index] = toShort(-128);
                    } else {
                        animTimer[index] = hitPoints[index];
                    }
                }

                // In autoPlay, fireTimer counts ticks toward a delay that shrinks with
                // difficultyScale. Then six kind-290 shots leave one randomly chosen kind-284
                // marker, at angles 0 to 300000 in equal steps of 60000.
                if (autoPlay) {
                    fireTimer++;
                    int fireDelay = baseFireDelay - fixedToInt(baseFireDelay / 2 * difficultyScale);
                    if (fireTimer >= fireDelay) {
                        int count = 0;
                        int[] markers = new int[maxMembers];
                        for (int other = 0; other < 60; other++) {
                            if (entityKinds[other] == 284) {
                                markers[count] = other;
                                count++;
                            }
                        }

                        // Needs at least one kind-284 entity, since a count of 0 makes the modulo
                        // throw ArithmeticException. It also needs no more than maxMembers of them,
                        // the size of markers.
                        int pick = Math.abs(random.nextInt() % count);
                        short shotSpeed = toShort(3000 + fixedToInt(3000 * difficultyScale));
                        addEntity(posX[markers[pick]], posY[markers[pick]], mulFixed(cos(0), shotSpeed), mulFixed(sin(0), shotSpeed), 290, -1);
                        addEntity(posX[markers[pick]], posY[markers[pick]], mulFixed(cos(60000), shotSpeed), mulFixed(sin(60000), shotSpeed), 290, -1);
                        addEntity(posX[markers[pick]], posY[markers[pick]], mulFixed(cos(120000), shotSpeed), mulFixed(sin(120000), shotSpeed), 290, -1);
                        addEntity(posX[markers[pick]], posY[markers[pick]], mulFixed(cos(180000), shotSpeed), mulFixed(sin(180000), shotSpeed), 290, -1);
                        addEntity(posX[markers[pick]], posY[markers[pick]], mulFixed(cos(240000), shotSpeed), mulFixed(sin(240000), shotSpeed), 290, -1);
                        addEntity(posX[markers[pick]], posY[markers[pick]], mulFixed(cos(300000), shotSpeed), mulFixed(sin(300000), shotSpeed), 290, -1);
                        fireTimer = 0;
                    }
                }
                break;

            // Long scripted path. savedX/savedY and altX/altY are reused as saved positions,
            // with -1 meaning not yet saved, and are reset during the first segment.
            case 244: {
                int phase1 = orbitPhase[0];
                int phase2 = phase1 + orbitPhase[0];
                int phase3 = phase2 + orbitPhase[0];
                int phase4 = phase3 + orbitPhase[0];
                int phase5 = phase4 + orbitPhase[0] + orbitStep[0];
                int phase6 = phase5 + orbitPhase[0];
                int phase7 = phase6 + orbitPhase[1] * 2;
                int phase8 = phase7 + orbitPhase[1];
                int phase9 = phase8 + orbitPhase[0] * 2;
                int phase10 = phase9 + orbitPhase[0];
                int phase11 = phase10 + orbitStep[0];
                int phase12 = phase11 + orbitStep[1] * 7;
                int phase13 = phase12 + orbitStep[1] * 5 + orbitStep[0];
                int phase14 = phase13 + orbitPhase[1] * 2;
                int phase15 = phase14 + orbitPhase[1] * 3 + orbitStep[1];
                int phase16 = phase15 + orbitPhase[1] * 3;
                int phase17 = phase16 + orbitStep[1] + orbitPhase[1];
                int phase18 = phase17 + orbitPhase[0] * 4;
                int phase19 = phase18 + orbitPhase[0] * 2;
                int phase20 = phase19 + orbitPhase[1];
                int phase21 = phase20 + orbitPhase[1] * 3;
                int phase22 = phase21 + orbitPhase[0] * 2;
                int phase23 = phase22 + orbitPhase[0] * 5;
                int phase24 = phase23 + orbitPhase[1];
                int phase25 = phase24 + orbitPhase[1] * 8;
                int phase26 = phase25 + orbitStep[2];
                int phase27 = phase26 + orbitPhase[0] * 5;
                int phase28 = phase27 + orbitPhase[1] + orbitPhase[0];
                int phase29 = phase28 + orbitPhase[1];
                int phase30 = phase29 + orbitPhase[1];
                int phase31 = phase30 + orbitPhase[1] * 8;
                int phase32 = phase31 + orbitPhase[2];
                int phase33 = phase32 + orbitStep[0];
                int phase34 = phase33 + orbitPhase[0] * 4;
                int phase35 = phase34 + orbitPhase[2];
                int phase36 = phase35 + orbitPhase[0];
                int phase37 = phase36 + orbitPhase[1];
                if (animTimer[index] >= 0) {
                    if (animTimer[index] < phase1) {
                        savedX = -1;
                        savedY = -1;
                        altX = -1;
                        altY = -1;
                        roundCount = 0;
                        placeOrbit(0, 5, animTimer[index] - 0, false, index);
                    } else if (animTimer[index] < phase2) {
                        placeOrbit(0, 1, animTimer[index] - phase1, true, index);
                    } else if (animTimer[index] < phase3) {
                        placeOrbit(0, 5, animTimer[index] - phase2, false, index);
                    } else if (animTimer[index] < phase4) {
                        placeOrbit(0, 1, animTimer[index] - phase3, true, index);
                    } else if (animTimer[index] < phase5) {
                        placeOrbit(0, 5, animTimer[index] - phase4, false, index);
                    } else if (animTimer[index] < phase6) {
                        if (animTimer[index] == phase5) {
                            placeOrbit(0, 0, animTimer[index] - phase5, false, index);
                        }
                    } else if (animTimer[index] < phase7) {
                        placeOrbit(1, 0, animTimer[index] - phase6, false, index);
                    } else if (animTimer[index] < phase8) {
                        if (animTimer[index] == phase7) {
                            placeOrbit(1, 4, animTimer[index] - phase7, false, index);
                        }
                    } else if (animTimer[index] < phase9) {
                        placeOrbit(0, 4, animTimer[index] - phase8, true, index);
                    } else if (animTimer[index] >= phase10) {
                        if (animTimer[index] < phase11) {
                            if (animTimer[index] == phase11 - 1) {
                                placeOrbit(0, 7, animTimer[index] - phase10, true, index);
                            }
                        } else if (animTimer[index] < phase12) {
                            placeOrbit(1, 0, animTimer[index] - phase11, true, index);
                        } else if (animTimer[index] < phase13) {
                            placeOrbit(1, 1, animTimer[index] - phase12, false, index);
                        } else if (animTimer[index] >= phase14) {
                            if (animTimer[index] < phase15) {
                                placeOrbit(1, 7, animTimer[index] - phase14, false, index);
                            } else if (animTimer[index] < phase16) {
                                placeOrbit(1, 2, animTimer[index] - phase15, true, index);
                            } else if (animTimer[index] < phase17) {
                                placeOrbit(1, 0, animTimer[index] - phase16, false, index);
                            } else if (animTimer[index] < phase18) {
                                placeOrbit(0, 5, animTimer[index] - phase17, true, index);
                            } else if (animTimer[index] < phase19) {
                                placeOrbit(0, 3, animTimer[index] - phase18, false, index);
                            } else if (animTimer[index] >= phase20) {
                                if (animTimer[index] < phase21) {
                                    placeOrbit(1, 1, animTimer[index] - phase20, true, index);
                                } else if (animTimer[index] >= phase22) {
                                    if (animTimer[index] < phase23) {
                                        placeOrbit(0, 1, animTimer[index] - phase22, false, index);
                                    } else if (animTimer[index] >= phase24) {
                                        if (animTimer[index] < phase25) {
                                            // Holds still: the first tick of the hold saves the
                                            // position and later ticks restore it.
                                            if (savedX == -1) {
                                                savedX = posX[index];
                                                savedY = posY[index];
                                            }
                                            posX[index] = savedX;
                                            posY[index] = savedY;
                                        } else if (animTimer[index] < phase26) {
                                            placeOrbit(2, 6, animTimer[index] - phase25, false, index);
                                        } else if (animTimer[index] < phase27) {
                                            placeOrbit(0, 0, animTimer[index] - phase26, true, index);
                                        } else if (animTimer[index] >= phase28) {
                                            if (animTimer[index] < phase29) {
                                                placeOrbit(1, 6, animTimer[index] - phase28, false, index);
                                            } else if (animTimer[index] < phase30) {
                                                placeOrbit(1, 0, animTimer[index] - phase29, true, index);
                                            } else if (animTimer[index] < phase31) {
                                                if (altX == -1) {
                                                    altX = posX[index];
                                                    altY = posY[index];
                                                }
                                                posX[index] = altX;
                                                posY[index] = altY;
                                            } else if (animTimer[index] < phase32) {
                                                placeOrbit(2, 2, animTimer[index] - phase31, false, index);
                                            } else if (animTimer[index] < phase33) {
                                                placeOrbit(0, 4, animTimer[index] - phase32, true, index);
                                            } else if (animTimer[index] < phase34) {
                                                placeOrbit(0, 3, animTimer[index] - phase33, false, index);
                                            } else if (animTimer[index] < phase35) {
                                                placeOrbit(2, 5, animTimer[index] - phase34, true, index);
                                            } else if (animTimer[index] < phase36) {
                                                placeOrbit(0, 1, animTimer[index] - phase35, false, index);
                                            } else if (animTimer[index] >= phase37) {
                                                // roundCount counts completed rounds. Until it reaches
                                                // roundLimit the script restarts at phase24; after that
                                                // hit points drop to 0.
                                                if (++roundCount < roundLimit) {
                                                    animTimer[index] = (short) phase24;
                                                } else {
                                                    hitPoints[index] = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // A frame at the last index of the animation wraps to 0.
                if (entityFrame[index] + 1 == FrameTable.frames[animationIds[entityKinds[index]]].length) {
                    entityFrame[index] = 0;
                }

                break;
            }

            // Turrets that ride a parent slot named by cooldown. Kinds 292 and 296 fire kind 69
            // when slot 0 is to the right along a mostly horizontal line. Kinds 297 to 299 face
            // slot 0 and fire an aimed kind 15 when it is to the left. The delay shrinks as
            // difficultyScale grows.
            case 251:
            case 252: {
                short baseDelay;
                int fireDelay = (baseDelay = toShort(80)) - fixedToInt(baseDelay / 2 * difficultyScale);
                entityDX[index] = entityDX[cooldown[index]];
                entityDY[index] = entityDY[cooldown[index]];
                if ((entityKinds[index] == 292 || entityKinds[index] == 296) && Math.abs(posY[index] - posY[0]) < Math.abs(posX[index] - posX[0]) && posX[0] > posX[index]) {
                    if (animTimer[index] > fireDelay) {
                        spawnEntity(posX[index], posY[index], 69);
                        animTimer[index] = 0;
                    }
                }
                if (entityKinds[index] == 299 || entityKinds[index] == 297 || entityKinds[index] == 298) {
                    int dx = posX[index] - posX[0];
                    int dy = posY[index] - posY[0];
                    if (Math.abs(dy) > Math.abs(dx)) {
                        if (dy < 0) {
                            entityFrame[index] = 1;
                        } else {
                            entityFrame[index] = -1;
                        }
                    } else {
                        entityFrame[index] = 0;
                        if (posX[0] < posX[index] && animTimer[index] > fireDelay) {
                            int shotSpeed = 3000 + fixedToInt(3000 * difficultyScale);
                            int[] velocity = computeVelocity(posX[index], posY[index], posX[0], posY[0], shotSpeed);
                            addEntity(posX[index], posY[index], velocity[0], velocity[1], 15, -1);
                            animTimer[index] = 0;
                        }
                    }
                }
                break;
            }

            // After toShort(315), every spawnInterval ticks there are about even odds to spawn one
            // of kinds 314 to 319. After such a spawn there are even odds to add a kind 321 when
            // none exists.
            case 260:
            case 271: {
                short baseDelay;
                int spawnInterval = (baseDelay = toShort(90)) / 2 + fixedToInt(baseDelay / 2 * (1000 - difficultyScale));
                stopped = 1;
                if (animTimer[index] < toShort(256)) {
                    entityFrame[index] = -1;
                } else if (animTimer[index] > toShort(315)) {
                    entityFrame[index]--;
                    if (animTimer[index] % spawnInterval == 0 && random.nextInt() % 2 == 0) {
                        int variant;
                        // nextInt() % 6 lies in -5..5; negating negatives gives 0..5.
                        if ((variant = random.nextInt() % 6) < 0) {
                            variant = -variant;
                        }
                        spawnEntity(posX[index], posY[index], 314 + variant);
                        if (random.nextInt() % 2 == 0 && countType(321) == 0) {
                            spawnEntity(posX[index], posY[index], 321);
                        }
                    }
                }
                break;
            }

            // Follows its parent slot. In autoPlay, bossVulnerable tracks whether its left edge is
            // inside the view, and hit points are copied into savedHitPoints each time it leaves.
            case 272:
                entityDX[index] = entityDX[cooldown[index]];
                entityDY[index] = entityDY[cooldown[index]];
                if (animTimer[index] == 0) {
                    bossVulnerable = false;
                    savedHitPoints = hitPoints[index];
                } else if (autoPlay) {
                    if (bossVulnerable && posX[index] - getHalfWidth(index) >= intToFixed(viewWidth)) {
                        bossVulnerable = false;
                        savedHitPoints = hitPoints[index];
                    } else if (!bossVulnerable && posX[index] - getHalfWidth(index) < intToFixed(viewWidth)) {
                        bossVulnerable = true;
                    }
                }
                break;

            // Step pattern: still until 256, left for 32 ticks, still for 64, right for 32, still
            // for 64, then back to 255 to repeat. Kind 313 spawns a kind 328 once per loop at tick
            // 256.
            case 273:
                dragged = 1;
                if (animTimer[index] < 256) {
                    entityDX[index] = 0;
                } else if (animTimer[index] < 256 + 32) {
                    if (animTimer[index] == 256 && entityKinds[index] == 313) {
                        spawnEntity(posX[index], posY[index], 328);
                    }
                    entityDX[index] = toShort(-2000);
                } else if (animTimer[index] < 256 + 96) {
                    entityDX[index] = 0;
                } else if (animTimer[index] < 256 + 96 + 32) {
                    entityDX[index] = toShort(2000);
                } else if (animTimer[index] < 256 + 96 + 32 + 64) {
                    entityDX[index] = 0;
                } else {
                    animTimer[index] = 255;
                }
                break;

            case 274: {
                short baseSpeed;
                int fallSpeed = (baseSpeed = toShort(5000)) / 2 + fixedToInt(baseSpeed / 2 * difficultyScale);
                entityDY[index] = (short) fallSpeed;
                // Loses a hit point each tick on collision value 1 or while below the view.
                if (collisionAt(posX[index], posY[index], false) == 1 || posY[index] > intToFixed(viewHeight)) {
                    hitPoints[index]--;
                }
                break;
            }

            case 275:
                entityDX[index] = entityDX[cooldown[index]];
                entityDY[index] = entityDY[cooldown[index]];
                break;

            case 276: {
                // Rises until 62, fires two aimed kind-15 shots at 105 and 148, sinks until 252,
                // then hit points drop to 0.
                if (animTimer[index] < 62) {
                    entityDY[index] = toShort(-1000);
                } else if (animTimer[index] < 190) {
                    entityDY[index] = 0;
                    if (animTimer[index] == 105 || animTimer[index] == 148) {
                        int shotSpeed = 3000 + fixedToInt(3000 * difficultyScale);
                        int[] velocity = computeVelocity(posX[index], posY[index], posX[0], posY[0], shotSpeed);
                        addEntity(posX[index], posY[index], toShort(velocity[0]), toShort(velocity[1]), 15, -1);
                    }
                } else if (animTimer[index] < 252) {
                    entityDY[index] = toShort(1000);
                } else {
                    hitPoints[index] = 0;
                }
                int dx = posX[index] - posX[0];
                int dy = posY[index] - posY[0];
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (dx < 0) {
                        entityFrame[index] = 1;
                    } else {
                        entityFrame[index] = -1;
                    }
                } else {
                    entityFrame[index] = 0;
                }
                break;
            }

            case 282:
                stopped = 1;
                bossVulnerable = true;
                // Wave counter: each pass that reaches tick 162 counts. When waveCount equals 3 -
                // episode, the first of kinds 325, 326 and 327 not present is spawned and the
                // count restarts. Worked: episode 0 spawns on every fourth pass and 3 on every
                // pass; above 3 it never matches.
                if (animTimer[index] < 163) {
                    entityFrame[index] = -1;
                    if (animTimer[index] + 1 == 163) {
                        if (waveCount == 3 - episode) {
                            if (countType(325) == 0) {
                                spawnEntity(posX[index], posY[index], 325);
                                waveComplete = false;
                            } else {
                                if (countType(326) == 0) {
                                    spawnEntity(posX[index], posY[index], 326);
                                } else {
                                    if (countType(327) == 0) {
                                        spawnEntity(posX[index], posY[index], 327);
                                    }
                                }
                            }
                            waveCount = 0;
                        } else {
                            waveCount++;
                        }
                    }
                } else {
                    if (animTimer[index] < 227) {
                        if (waveComplete) {
                            entityFrame[index] = -1;
                        } else if (entityFrame[index] > 28) {
                            entityFrame[index] = 28;
                        }
                    } else {
                        if (animTimer[index] < 308) {
                            if (waveComplete) {
                                entityFrame[index] = -1;
                            } else if (entityFrame[index] == 0) {
                                entityFrame[index] = -1;
                            }
                        } else {
                            if (countType(327) == 1) {
                                waveComplete = true;
                            }
                            animTimer[index] = -1;
                            entityFrame[index] = -1;
                        }
                    }
                }
                break;

            // Shifts out by viewWidth at tick 162 and back at tick 290.
            case 283:
                stopped = 1;
                if (animTimer[index] < 152) {
                    if (animTimer[index] % 19 == 0) {
                        entityFrame[index] = 0;
                    }
                } else if (animTimer[index] < 163) {
                    if (animTimer[index] == 152) {
                        entityFrame[index] = 19;
                    }
                    if (animTimer[index] + 1 == 163) {
                        posX[index] += intToFixed(viewWidth);
                    }
                } else if (animTimer[index] < 291) {
                    entityFrame[index] = 32;
                    if (animTimer[index] + 1 == 291) {
                        posX[index] -= intToFixed(viewWidth);
                    }
                } else if (animTimer[index] < 308) {
                    entityFrame[index] = (byte) (entityFrame[index] % 175);
                } else {
                    animTimer[index] = -1;
                    entityFrame[index] = 0;
                }
                break;

            // Enters from the right at -6800 for two orbitStep[1] units, turns, pauses, then
            // repeats the second turn indefinitely by sending the timer back to phase3 - 1.
            case 285: {
                short phase1 = (short) (orbitStep[1] * 2);
                short phase2 = (short) (phase1 + orbitStep[0]);
                short phase3 = (short) (phase2 + orbitStep[0]);
                short phase4 = (short) (phase3 + orbitPhase[0] * 4);
                if (animTimer[index] < phase1) {
                    entityDX[index] = toShort(-6800);
                } else if (animTimer[index] < phase2) {
                    placeOrbit(0, 2, animTimer[index] - phase1, true, index);
                } else if (animTimer[index] < phase3) {
                    // pause before the looping turn
                } else {
                    placeOrbit(0, 3, animTimer[index] - phase3, true, index);
                    if (animTimer[index] == phase4 - 1) {
                        animTimer[index] = (short) (phase3 - 1);
                    }
                }

                break;
            }

            case 286: {
                short phase1 = (short) (orbitStep[1] * 2);
                short phase2 = (short) (phase1 + orbitStep[0]);
                short phase3 = (short) (phase2 + orbitStep[0]);
                short phase4 = (short) (phase3 + orbitStep[0] * 3);
                short phase5 = (short) (phase4 + orbitPhase[1] * 4);
                if (animTimer[index] < phase1) {
                    entityDX[index] = toShort(-6800);
                } else if (animTimer[index] < phase2) {
                    placeOrbit(0, 2, animTimer[index] - phase1, true, index);
                } else if (animTimer[index] < phase3) {
                    // pause before the turns
                } else if (animTimer[index] < phase4) {
                    placeOrbit(0, 3, animTimer[index] - phase3, true, index);
                } else {
                    placeOrbit(1, 6, animTimer[index] - phase4, true, index);
                    if (animTimer[index] == phase5 - 1) {
                        animTimer[index] = (short) (phase4 - 1);
                    }
                }

                break;
            }

            // Kind 327 pauses one orbitPhase[0] between turns instead of two. Kind 198 enters
            // faster and mirrors every turn vertically. After the last pause the timer goes back
            // to phase3 - 1.
            case 287: {
                int pauseScale = 2;
                if (entityKinds[index] == 327) {
                    pauseScale = 1;
                }
                short phase1 = (short) (orbitStep[1] * 2);
                short phase2 = (short) (phase1 + orbitStep[0]);
                short phase3 = (short) (phase2 + orbitStep[0] * 2);
                short phase4 = (short) (phase3 + orbitPhase[0] * 2);
                short phase5 = (short) (phase4 + orbitPhase[0] * pauseScale);
                short phase6 = (short) (phase5 + orbitPhase[0] * 2);
                short phase7 = (short) (phase6 + orbitPhase[0] * pauseScale);
                if (animTimer[index] < phase1) {
                    entityDX[index] = toShort(-6800);
                    if (entityKinds[index] == 198) {
                        entityDX[index] = toShort(-9800);
                    }
                } else if (animTimer[index] < phase2) {
                    placeOrbit(0, 6, animTimer[index] - phase1, false, index);
                    if (entityKinds[index] == 198) {
                        entityDY[index] = (short) -entityDY[index];
                    }
                } else if (animTimer[index] < phase3) {
                    // pause between the turns
                } else if (animTimer[index] < phase4) {
                    placeOrbit(0, 7, animTimer[index] - phase3, false, index);
                    if (entityKinds[index] == 198) {
                        entityDY[index] = (short) -entityDY[index];
                    }
                } else if (animTimer[index] < phase5) {
                    // pause between the turns
                } else if (animTimer[index] < phase6) {
                    placeOrbit(0, 3, animTimer[index] - phase5, false, index);
                    if (entityKinds[index] == 198) {
                        entityDY[index] = (short) -entityDY[index];
                    }
                } else {
                    if (animTimer[index] == phase7 - 1) {
                        animTimer[index] = (short) (phase3 - 1);
                    }
                }

                break;
            }

            // Slides in, stops for 32 ticks, then dives. dy only grows, taking the curve value
            // while it is larger.
            case 288:
                if (animTimer[index] < 32) {
                    entityDX[index] = toShort(-2000);
                } else if (animTimer[index] < 32 + 32) {
                    entityDX[index] = 0;
                } else {
                    entityDX[index] = toShort(-2500);
                    if (toShort(sinScaled(4000, 4500, animTimer[index] - (32 + 32))) > entityDY[index]) {
                        entityDY[index] = toShort(sinScaled(4000, 4500, animTimer[index] - (32 + 32)));
                    }
                }
                break;

            case 289:
                // The decrement holds the timer while it advances one per tick, so the timeline
                // waits until autoPlay is on.
                if (!autoPlay) {
                    animTimer[index]--;
                } else {
                    MessageLog.log("checkpoint");
                    // Every 64 ticks from 64 to 1024 a kind-200 or kind-201 entity enters at the
                    // right edge of the view. At 1280 bossPhase is set, which switches behaviour 0
                    // to automatic steering.
                    if (animTimer[index] == 64) {
                        spawnEntity(intToFixed(viewWidth), 0, 200);
                    } else if (animTimer[index] == 128) {
                        spawnEntity(intToFixed(viewWidth), 0, 201);
                    } else if (animTimer[index] == 192) {
                        spawnEntity(intToFixed(viewWidth), 0, 201);
                    } else if (animTimer[index] == 256) {
                        spawnEntity(intToFixed(viewWidth), 0, 200);
                    } else if (animTimer[index] == 320) {
                        spawnEntity(intToFixed(viewWidth), 0, 201);
                    } else if (animTimer[index] == 384) {
                        spawnEntity(intToFixed(viewWidth), 0, 200);
                    } else if (animTimer[index] == 448) {
                        spawnEntity(intToFixed(viewWidth), 0, 200);
                    } else if (animTimer[index] == 512) {
                        spawnEntity(intToFixed(viewWidth), 0, 201);
                    } else if (animTimer[index] == 576) {
                        spawnEntity(intToFixed(viewWidth), 0, 200);
                    } else if (animTimer[index] == 640) {
                        spawnEntity(intToFixed(viewWidth), 0, 201);
                    } else if (animTimer[index] == 704) {
                        spawnEntity(intToFixed(viewWidth), 0, 201);
                    } else if (animTimer[index] == 768) {
                        spawnEntity(intToFixed(viewWidth), 0, 201);
                    } else if (animTimer[index] == 832) {
                        spawnEntity(intToFixed(viewWidth), 0, 200);
                    } else if (animTimer[index] == 896) {
                        spawnEntity(intToFixed(viewWidth), 0, 201);
                    } else if (animTimer[index] == 960) {
                        spawnEntity(intToFixed(viewWidth), 0, 200);
                    } else if (animTimer[index] == 1024) {
                        spawnEntity(intToFixed(viewWidth), 0, 200);
                    } else if (animTimer[index] == 1280) {
                        bossPhase = true;
                    }
                }
                break;

            default:
                break;
        }
        // The adjustments below run after the switch in this order: dragWithScroll subtracts, frozen
        // overwrites, dragged subtracts, stopped overwrites. So stopped beats every earlier one in
        // the same tick, and it only touches horizontal speed.
        if (dragWithScroll && !autoPlay) {
            // This subtracts rather than assigns: the horizontal speed chosen by the case is kept
            // and the drift is added on top. It applies only outside autoPlay.
            entityDX[index] -= scrollSpeed * 1000;
        }
        // frozen is cleared at the top of every call, so only code run during this call can set it
        // before this check.
        if (frozen) {
            if (autoPlay) {
                entityDX[index] = 0;
            } else {
                entityDX[index] = (short) -(scrollSpeed * 1000);
            }
        }
        // In autoPlay no drift is subtracted, so dragged entities move by their own velocity
        // alone.
        if (dragged != 0 && !autoPlay) {
            entityDX[index] -= intToFixed(scrollSpeed);
        }
        if (stopped != 0) {
            // In autoPlay a stopped entity gets zero horizontal speed. The method returns early so
            // the non-autoPlay line below is skipped.
            if (autoPlay) {
                entityDX[index] = 0;
                return;
            }
            // Outside autoPlay a stopped entity's horizontal speed is exactly the negative drift,
            // discarding any speed the case set alongside dragged.
            entityDX[index] = (short) -intToFixed(scrollSpeed);
        }
    }

    private short sinScaled(int amplitude, int speed, int time) {
        // The angle is reduced to whole degrees, wrapped to 0..359, then scaled by 1000, which is
        // the thousandths-of-a-degree unit turnToward also uses. The result is sin of that
        // angle scaled by amplitude/1000, so amplitude 1000 returns the raw sine.
        return (short) (sin(time * speed * 100 / 100000 % 360 * 1000) * amplitude / 1000);
    }


    private void placeOrbit(int orbitIdx, int count, int offset, boolean flip, int index) {
        // Each member of a group is placed further along the same curve by count steps of
        // orbitStep.
        int orbitTime = offset + (count * this.orbitStep[orbitIdx]);
        this.entityDX[index] = toShort(sinScaled(4200, this.orbitSpeed[orbitIdx], orbitTime));
        // Y follows the same curve as X, shifted by orbitPhase. The phase gap sets the shape of
        // the orbit.
        this.entityDY[index] = toShort(sinScaled(4200, this.orbitSpeed[orbitIdx], this.orbitPhase[orbitIdx] + orbitTime));
        // Flipping mirrors the orbit horizontally only, so the vertical motion is unchanged.
        if (flip) {
            this.entityDX[index] = (short) (-this.entityDX[index]);
        }
    }


    private int getDirection(int index) {
        // The heading is split into eight 45-degree sectors.
        int sector = fixedToInt(angleOf(this.entityDX[index], this.entityDY[index]) / 45);
        // A negative result maps to sector 7 and anything above 7 wraps to 0, so the caller always
        // gets 0..7.
        if (sector < 0) {
            sector = 7;
        }
        return sector > 7 ? 0 : sector;
    }



    private int getSpriteWidth(int index) {
        int frame = 0;
        // A state of -1 means no frame is selected, and frame 0 is used for the size.
        if (this.entityFrame[index] != -1) {
            frame = this.entityFrame[index];
        }
        return this.sprites[FrameTable.frames[this.animationIds[this.entityKinds[index]]][frame]].getWidth();
    }

    private int getSpriteHeight(int index) {
        int frame = 0;
        if (this.entityFrame[index] != -1) {
            frame = this.entityFrame[index];
        }
        return this.sprites[FrameTable.frames[this.animationIds[this.entityKinds[index]]][frame]].getHeight();
    }

    private int getHalfWidth(int index) {
        int frame = 0;
        if (this.entityFrame[index] != -1) {
            frame = this.entityFrame[index];
        }
        return intToFixed(this.sprites[FrameTable.frames[this.animationIds[this.entityKinds[index]]][frame]].getWidth() / 2);
    }

    private int getHalfHeight(int index) {
        int frame = 0;
        if (this.entityFrame[index] != -1) {
            frame = this.entityFrame[index];
        }
        return intToFixed(this.sprites[FrameTable.frames[this.animationIds[this.entityKinds[index]]][frame]].getHeight() / 2);
    }

    private void updateBehavior(int index) {
        switch (this.fireModes[this.entityKinds[index]]) {
            case 0:
                return;
            case 1:
                // posX is fixed point, so the two-thirds mark is converted before the comparison.
                // This mode fires only once the entity is in the left two thirds of the view.
                if (this.posX[index] < intToFixed((this.viewWidth * 2) / 3)) {
                    tryFire(index);
                }
                return;
            case 2:
                tryFire(index);
                return;
            case 3:
                // The timer must be positive, and a spawn happens once every 30 ticks.
                if (this.animTimer[index] > 0 && this.animTimer[index] % 30 == 0) {
                    spawnEntity(this.posX[index], this.posY[index], 68);
                    return;
                }
                return;
            case 4: {
                int spawnY = -1;
                // Five spawns come 24 ticks apart at different heights around the centre. A spawnY
                // of -1 means no spawn this tick.
                if (this.animTimer[index] == 24) {
                    spawnY = this.posY[index];
                } else if (this.animTimer[index] == 48) {
                    spawnY = this.posY[index] + getHalfHeight(index) / 3 * 2;
                } else if (this.animTimer[index] == 72) {
                    spawnY = this.posY[index] - getHalfHeight(index) / 2;
                } else if (this.animTimer[index] == 96) {
                    spawnY = this.posY[index] - getHalfHeight(index) / 3 * 2;
                } else if (this.animTimer[index] == 120) {
                    spawnY = this.posY[index] + getHalfHeight(index) / 2;
                }
                if (spawnY != -1) {
                    spawnEntity(this.posX[index], spawnY, 17);
                    return;
                }
                return;
            }
            case 5: {
                int shot = tryFire(index);
                if (shot > -1) {
                    // This gives the new shot a negative timer.
                    this.animTimer[shot] = -6;
                    return;
                }
                return;
            }
            case 6:
                // tryFire steps the cooldown once per call, so two calls per tick halve the firing
                // interval and three calls divide it by three.
                tryFire(index);
                tryFire(index);
                return;
            case 7:
                tryFire(index);
                tryFire(index);
                tryFire(index);
                return;
            default:
                return;
        }
    }

    private int tryFire(int index) {
        int fireDelay = toShort(32);
        int difficultyRange = fixedToInt(toShort(32) * (1000 - this.difficultyScale));
        int velocity = toShort(3000 + fixedToInt(3000 * this.difficultyScale));
        // Chance falls as episode rises, so higher difficulty fires more often. It is clamped
        // to at least 1 because it is used as a modulo divisor.
        int chance = fixedToInt(12 * (1000 - this.difficultyScale)) / (this.episode + 1);
        if (chance < 1) {
            chance = 1;
        }
        int shot = -1;
        // Compara con el valor anterior al decremento
        if (this.cooldown[index]-- == -fireDelay - 2) {
            if (Math.abs(this.random.nextInt()) % chance == 0) {
                // The shot aims at entity 0, with a random offset of up to difficultyRange on each
                // axis.
                int[] vel = computeVelocity(this.posX[index], this.posY[index], this.posX[0] + intToFixed(this.random.nextInt() % difficultyRange), this.posY[0] + intToFixed(this.random.nextInt() % difficultyRange), velocity);
                shot = addEntity(this.posX[index], this.posY[index], vel[0], vel[1], 15, -1);
            }
            // The cooldown restarts whether or not the random check let a shot out.
            this.cooldown[index] = -2;
        }
        // The result is the slot of the new shot, or -1 when none was fired.
        return shot;
    }

    /**
     * Angles are in thousandths of a degree (0..360000). The heading turns at most maxAngle per
     * call toward the other entity.
     */
    private void turnToward(int index, int other, int velocity, int maxAngle) {
        int angle = angleOf(this.entityDX[index], this.entityDY[index]);
        int dif = angle - angleOf(this.posX[other] - this.posX[index], this.posY[other] - this.posY[index]);
        // When the heading is already within maxAngle of the target, it is kept as it is and only
        // the speed is reapplied.
        if (dif <= (-maxAngle) || dif >= maxAngle) {
            if (dif >= -180000 && (dif <= 0 || dif >= 180000)) {
                angle += maxAngle;
            } else {
                angle -= maxAngle;
                if (angle < 0) {
                    angle = 360000 + angle;
                }
            }
        }
        this.entityDX[index] = (short) mulFixed(cos(angle), velocity);
        // Y is negated because screen Y grows downward.
        this.entityDY[index] = (short) (-mulFixed(sin(angle), velocity));
    }

    private void removeEntity(int index) {
        // For types that have children, cooldown holds the parent's slot index. Only the first
        // matching child found from this slot onward is removed, recursively.
        if (this.childKinds[this.entityKinds[index]] > 0) {
            for (int j = index; j < 60; j++) {
                if (this.cooldown[j] == index) {
                    removeEntity(j);
                    break;
                }
            }
        }
        // Type 0 marks the slot as free.
        this.entityKinds[index] = 0;
    }

    private void despawnIfOffscreen(int index) {
        int spriteWidth = this.sprites[FrameTable.frames[this.animationIds[this.entityKinds[index]]][this.entityFrame[index]]].getWidth();
        int spriteHeight = this.sprites[FrameTable.frames[this.animationIds[this.entityKinds[index]]][this.entityFrame[index]]].getHeight();
        int px = fixedToInt(this.posX[index]);
        int py = fixedToInt(this.posY[index]);
        int screenW = this.screenWidth;
        int viewTop = this.cameraY;
        int viewBottom = viewTop + this.viewHeight;
        // Tile types 1 and 4 test their vertical bounds against the camera window. The other
        // listed types use the field height, fieldHeight.
        if (this.tileTypes[this.entityKinds[index]] == 1) {
            // Each test keeps a margin of one full sprite size, so the entity is fully out of view
            // before it is removed.
            if (px + spriteWidth < 0 || px - spriteWidth > screenW || py + spriteHeight < viewTop || py - spriteHeight > viewBottom) {
                removeEntity(index);
            }
        } else if (this.tileTypes[this.entityKinds[index]] == 5 || this.tileTypes[this.entityKinds[index]] == 7 || this.tileTypes[this.entityKinds[index]] == 8 || this.tileTypes[this.entityKinds[index]] == 0 || this.tileTypes[this.entityKinds[index]] == 9) {
            if (this.entityKinds[index] == 122) {
                // Type 122 is removed only after it has moved more than a full screen width past
                // the left edge.
                if (px < (-screenW)) {
                    removeEntity(index);
                }
            } else if ((px + spriteWidth < 0 || px - spriteWidth > screenW || py + spriteHeight < 0 || py - spriteHeight > this.fieldHeight) && this.entityVisible[index]) {
                removeEntity(index);
            }
        } else if (this.tileTypes[this.entityKinds[index]] == 4 && (px + spriteWidth < 0 || px - spriteWidth > screenW || py + spriteHeight < viewTop || py - spriteHeight > viewBottom)) {
            removeEntity(index);
        }
    }

    private int[] computeVelocity(int srcX, int srcY, int dstX, int dstY, int velocity) {
        int dy = dstY - srcY;
        int dx = dstX - srcX;
        // dx is nudged by one unit so the ratio below never divides by zero.
        if (dx == 0) {
            dx++;
        }
        // The angle is taken from |dy/dx| and lies in the first quadrant. The signs of the two
        // components are restored from the direction of the target.
        int angle = atan(Math.abs(intToFixed(dy) / dx));
        int velX = mulFixed(cos(angle), velocity);
        int velY = mulFixed(sin(angle), velocity);
        if (dstX < srcX) {
            velX = -velX;
        }
        if (dstY < srcY) {
            velY = -velY;
        }
        return new int[]{velX, velY};
    }

    private void checkCollisions(int index) {
        // Collision handling runs only for entities whose x is left of the right screen edge.
        if (fixedToInt(this.posX[index]) < this.screenWidth) {
            if (this.tileTypes[this.entityKinds[index]] == 3 && this.hitPoints[0] > 0) {
                if (this.entityKinds[index] != 1) {
                    int other = 0;
                    while (other < 60) {
                        if (this.tileTypes[this.entityKinds[other]] == 4) {
                            // The first overlapping tile-type-4 entity ends the whole check, even
                            // when its type has no matching case.
                            if (rectsOverlap(this.posX[index] - getHalfWidth(index), this.posY[index] - getHalfHeight(index), this.posX[index] + getHalfWidth(index), this.posY[index] + getHalfHeight(index), this.posX[other] - getHalfWidth(other), this.posY[other] - getHalfHeight(other), this.posX[other] + getHalfWidth(other), this.posY[other] + getHalfHeight(other))) {
                                switch (this.entityKinds[other]) {
                                    case 15:
                                        spawnEntity(this.posX[other], this.posY[other], 10);
                                        removeEntity(other);
                                        return;
                                    case 16:
                                    case 66:
                                    case 67:
                                    case 290:
                                        spawnEntity(this.posX[other], this.posY[other], 36);
                                        removeEntity(other);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        } else if (this.tileTypes[this.entityKinds[other]] == 5 || this.tileTypes[this.entityKinds[other]] == 6) {
                            if (rectsOverlap(this.posX[index] - getHalfWidth(index), this.posY[index] - getHalfHeight(index), this.posX[index] + getHalfWidth(index), this.posY[index] + getHalfHeight(index), this.posX[other] - getHalfWidth(other), this.posY[other] - getHalfHeight(other), this.posX[other] + getHalfWidth(other), this.posY[other] + getHalfHeight(other))) {
                                if (this.baseHitPoints[this.entityKinds[other]] == 1) {
                                    this.hitPoints[other] = (byte) (this.hitPoints[other] - 1);
                                } else if (this.baseHitPoints[this.entityKinds[other]] == Byte.MAX_VALUE) {
                                    if (!this.partnerAttached) {
                                        this.partnerDashing = false;
                                        this.partnerToggle = true;
                                    }
                                } else if (this.frameCount % 3 == 0) {
                                    this.hitPoints[other] = (byte) (this.hitPoints[other] - 1);
                                    this.wasHit[other] = true;
                                }
                            }
                        }
                        other++;
                    }
                    return;
                }
                if (this.invulnerableTimer == 0) {
                    int i = 0;
                    while (i < this.hitBoxes.length) {
                        int other = 0;
                        while (other < 60) {
                            // hitBoxes boxes are in whole pixels relative to the entity and are
                            // scaled by 1000 into fixed point. Only targets with health left
                            // count.
                            if ((this.tileTypes[this.entityKinds[other]] == 5 || this.tileTypes[this.entityKinds[other]] == 7 || this.tileTypes[this.entityKinds[other]] == 4 || this.tileTypes[this.entityKinds[other]] == 6) && rectsOverlap(this.posX[index] + (this.hitBoxes[i][0] * 1000), this.posY[index] + (this.hitBoxes[i][1] * 1000), this.posX[index] + (this.hitBoxes[i][2] * 1000), this.posY[index] + (this.hitBoxes[i][3] * 1000), this.posX[other] - getHalfWidth(other), this.posY[other] - getHalfHeight(other), this.posX[other] + getHalfWidth(other), this.posY[other] + getHalfHeight(other)) && this.hitPoints[other] > 0) {
                                boolean dangerous = true;
                                if (this.entityKinds[other] == 110 || this.entityKinds[other] == 113 || this.entityKinds[other] == 111 || this.entityKinds[other] == 112) {
                                    int deltaX = this.posX[index] - this.posX[other];
                                    int deltaY = this.posY[index] - this.posY[other];
                                    // For types 110/113 and 111/112 only a diagonal band counts as
                                    // a hit. The band is where the sum or the difference of the
                                    // offsets lies within half the target's width.
                                    if ((this.entityKinds[other] == 110 || this.entityKinds[other] == 113) && (deltaX + deltaY < (-getHalfWidth(other)) || deltaX + deltaY > getHalfWidth(other))) {
                                        dangerous = false;
                                    }
                                    if ((this.entityKinds[other] == 111 || this.entityKinds[other] == 112) && (deltaX - deltaY < (-getHalfWidth(other)) || deltaX - deltaY > getHalfWidth(other))) {
                                        dangerous = false;
                                    }
                                }
                                if (dangerous) {
                                    resolveDuel(index, other);
                                    this.soundPlayer.vibrate();
                                    spawnEntity(this.posX[index], this.posY[index], 37);
                                    // After a hit, every tile-type-3 entity is cleared, including
                                    // this one.
                                    for (int j = 0; j < 60; j++) {
                                        if (this.tileTypes[this.entityKinds[j]] == 3) {
                                            this.entityKinds[j] = 0;
                                        }
                                    }
                                }
                                // Only the first overlapping target per box is handled.
                                break;
                            }
                            other++;
                        }
                        // Once entity 0 has no health, the remaining boxes are skipped.
                        if (this.hitPoints[0] <= 0) {
                            break;
                        }
                        i++;
                    }
                }
                if (this.hitPoints[0] > 0) {
                    int other = 0;
                    while (other < 60) {
                        if (this.tileTypes[this.entityKinds[other]] == 0) {
                            if (rectsOverlap(this.posX[index] - getHalfWidth(index), this.posY[index] - getHalfHeight(index), this.posX[index] + getHalfWidth(index), this.posY[index] + getHalfHeight(index), this.posX[other] - getHalfWidth(other), this.posY[other] - getHalfHeight(other), this.posX[other] + getHalfWidth(other), this.posY[other] + getHalfHeight(other))) {
                                switch (this.entityKinds[other]) {
                                    case 40:
                                        spawnCompanions();
                                        break;
                                    case 49:
                                        this.weaponType = 1;
                                        advancePartner();
                                        break;
                                    case 50:
                                        this.weaponType = 2;
                                        advancePartner();
                                        break;
                                    case 51:
                                        this.weaponType = 3;
                                        advancePartner();
                                        break;
                                    case 52:
                                        this.homingEnabled = true;
                                        break;
                                    case 53:
                                        // speedLevel is capped at playerSpeeds.length - 1 so it stays a
                                        // valid index into playerSpeeds.
                                        if (this.speedLevel < this.playerSpeeds.length - 1) {
                                            this.speedLevel++;
                                            spawnEntity(this.posX[index], this.posY[index], 70);
                                            break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Every overlapped pickup is removed, whether or not its type has
                                // a case.
                                removeEntity(other);
                            }
                        }
                        other++;
                    }
                }
                if (this.partnerLevel > 0 && rectsOverlap(this.posX[0] - getHalfWidth(0), this.posY[0] - getHalfHeight(0), this.posX[0] + getHalfWidth(0), this.posY[0] + getHalfHeight(0), this.posX[this.partnerSlot] - getHalfWidth(this.partnerSlot), this.posY[this.partnerSlot] - getHalfHeight(this.partnerSlot), this.posX[this.partnerSlot] + getHalfWidth(this.partnerSlot), this.posY[this.partnerSlot] + getHalfHeight(this.partnerSlot)) && !this.partnerAttached) {
                    if (this.posX[this.partnerSlot] < this.posX[0]) {
                        // The attached entity is placed at its offset from entity 0, and 48 pixels
                        // further left when it came from the left side.
                        this.posX[this.partnerSlot] = (this.posX[0] + intToFixed(this.kindOffsetX[this.entityKinds[this.partnerSlot]])) - intToFixed(48);
                    } else {
                        this.posX[this.partnerSlot] = this.posX[0] + intToFixed(this.kindOffsetX[this.entityKinds[this.partnerSlot]]);
                        // A chargeEffect of -1 means there is no slot to push.
                        if (this.chargeEffect != -1) {
                            this.posX[this.chargeEffect] += intToFixed(16);
                        }
                    }
                    this.posY[this.partnerSlot] = this.posY[0] + intToFixed(this.kindOffsetY[this.entityKinds[this.partnerSlot]]);
                    this.partnerAttached = true;
                    this.partnerReturning = false;
                    this.partnerDashing = false;
                    return;
                }
            } else {
                if (this.tileTypes[this.entityKinds[index]] == 1) {
                    int other = 0;
                    while (other < 60) {
                        // Type-6 targets count only while they have health. The first overlap
                        // found is the only one resolved.
                        if ((this.tileTypes[this.entityKinds[other]] == 5 || this.tileTypes[this.entityKinds[other]] == 7 || (this.tileTypes[this.entityKinds[other]] == 6 && this.hitPoints[other] > 0)) && rectsOverlap(this.posX[index] - getHalfWidth(index), this.posY[index] - getHalfHeight(index), this.posX[index] + getHalfWidth(index), this.posY[index] + getHalfHeight(index), this.posX[other] - getHalfWidth(other), this.posY[other] - getHalfHeight(other), this.posX[other] + getHalfWidth(other), this.posY[other] + getHalfHeight(other))) {
                            resolveDuel(index, other);
                            this.wasHit[other] = true;
                            return;
                        }
                        other++;
                    }
                    return;
                }
                // As written, this branch runs only for tile type 7, which duels every overlapping
                // tile-type-4 entity.
                if ((this.tileTypes[this.entityKinds[index]] == 5 || this.tileTypes[this.entityKinds[index]] == 7 || (this.tileTypes[this.entityKinds[index]] == 6 && this.hitPoints[index] > 0)) && this.tileTypes[this.entityKinds[index]] == 7) {
                    int other = 0;
                    while (other < 60) {
                        if (this.tileTypes[this.entityKinds[other]] == 4) {
                            if (rectsOverlap(this.posX[other] - getHalfWidth(other), this.posY[other] - getHalfHeight(other), this.posX[other] + getHalfWidth(other), this.posY[other] + getHalfHeight(other), this.posX[index] - getHalfWidth(index), this.posY[index] - getHalfHeight(index), this.posX[index] + getHalfWidth(index), this.posY[index] + getHalfHeight(index))) {
                                resolveDuel(index, other);
                            }
                        }
                        other++;
                    }
                }
            }
        }
    }

    // Interseccion de dos rectangulos dados por sus esquinas
    private static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        // Edges are inclusive, so rectangles that only touch still count as overlapping.
        if (bottom1 < top2) {
            return false;
        }
        if (top1 > bottom2) {
            return false;
        }
        if (right1 < left2) {
            return false;
        }
        if (left1 > right2) {
            return false;
        }
        return true;
    }

    private void resolveDuel(int index, int other) {
        // The entity with more health takes damage equal to the other's health and keeps the
        // difference. On a tie, index is the one reduced.
        if (this.hitPoints[index] > this.hitPoints[other]) {
            this.hitPoints[other] = (byte) (this.hitPoints[other] - applyDamage(index, this.hitPoints[other]));
        } else {
            this.hitPoints[index] = (byte) (this.hitPoints[index] - applyDamage(other, this.hitPoints[index]));
        }
    }

    /**
     * hitPoints[index] is reduced by damage, and the damage actually absorbed is returned. For example,
     * health 2 and damage 5 leave -3 and return 2. Health of Byte.MAX_VALUE is never reduced and
     * returns 127. Health of 0 or less returns 0.
     */
    private int applyDamage(int index, int damage) {
        if (this.hitPoints[index] == Byte.MAX_VALUE) {
            return Byte.MAX_VALUE;
        }
        if (this.hitPoints[index] > 0) {
            this.hitPoints[index] = (byte) (this.hitPoints[index] - damage);
            if (this.hitPoints[index] < 0) {
                return damage + this.hitPoints[index];
            }
            return damage;
        }
        return 0;
    }

    private void drawEntity(Graphics g, int index) {
        try {
            // The hit sprite is used only when one exists for the frame. Otherwise the normal
            // sprite is drawn.
            if (!this.wasHit[index] || this.flashSprites[FrameTable.frames[this.animationIds[this.entityKinds[index]]][this.entityFrame[index]]] == null) {
                // The anchor centres the sprite, so posX/posY is the sprite centre. Y is shifted by
                // cameraY.
                g.drawImage(this.sprites[FrameTable.frames[this.animationIds[this.entityKinds[index]]][this.entityFrame[index]]], fixedToInt(this.posX[index]), fixedToInt(this.posY[index]) - this.cameraY, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(this.flashSprites[FrameTable.frames[this.animationIds[this.entityKinds[index]]][this.entityFrame[index]]], fixedToInt(this.posX[index]), fixedToInt(this.posY[index]) - this.cameraY, Graphics.HCENTER | Graphics.VCENTER);
            }
            this.wasHit[index] = false;
        } catch (Exception e) {
        }
    }

    private void resetWaveState() {
        this.bossPhase = false;
        this.autoPlayTicks = 0;
        this.waveCount = 0;
    }

    private void buildOccupancyGrid() {
        // The grid has 16-pixel cells covering 320x160, which is 20x10 cells. stage must be at
        // least 1 to index levelTileCounts.
        for (int i = 0; i < 320; i += 16) {
            for (int j = 0; j < 160; j += 16) {
                this.occupied[i / 16][j / 16] = false;
                for (int index = 0; index < 60; index++) {
                    // A cell is occupied when any tile-type-6 entity overlaps it.
                    if (this.tileTypes[this.entityKinds[index]] == 6 && rectsOverlap(this.posX[index] - getHalfWidth(index), this.posY[index] - getHalfHeight(index), this.posX[index] + getHalfWidth(index), this.posY[index] + getHalfHeight(index), intToFixed(i), intToFixed(j), intToFixed(i) + intToFixed(16), intToFixed(j) + intToFixed(16))) {
                        this.occupied[i / 16][j / 16] = true;
                    }
                }
                if (collisionAt(intToFixed(i), intToFixed(j), true) > this.levelTileCounts[this.stage - 1]) {
                    this.occupied[i / 16][j / 16] = true;
                }
            }
        }
        this.bossPhaseTicks = 0;
        this.soundPlayer.vibrate();
    }

    private void updateWave() {
        if (this.bossPhase) {
            if (this.stage != 5) {
                for (int i = 0; i < 60; i++) {
                    if (this.tileTypes[this.entityKinds[i]] == 6) {
                        this.entityDX[i] = 0;
                        this.entityDY[i] = 0;
                    }
                }
                int cellX = 0;
                int cellY = 0;
                // The search starts at cell (0,0) and keeps drawing random cells until it finds an
                // occupied one. At least one cell must be occupied for the loop to end.
                while (!this.occupied[cellX][cellY]) {
                    // nextInt() % 320 lies in -319..319. Dividing by 16 and taking the absolute
                    // value gives 0..19, and the rows come out as 0..9.
                    cellX = (this.random.nextInt() % 320) / 16;
                    cellY = (this.random.nextInt() % 160) / 16;
                    if (cellX < 0) {
                        cellX = -cellX;
                    }
                    if (cellY < 0) {
                        cellY = -cellY;
                    }
                }
                int type = 39;
                if (this.random.nextInt() % 16 == 0) {
                    type = 38;
                }
                // The spawn goes at the cell centre, 8 pixels into the cell.
                spawnEntity(intToFixed((cellX * 16) + 8), intToFixed((cellY * 16) + 8), type);
            }
            // The comparison uses the value before the increment. Stage 5 ends the boss phase on
            // the first tick.
            if (this.bossPhaseTicks++ == this.bossPhaseLength || this.stage == 5) {
                setScreen(18);
                setGameState(2);
                return;
            }
            return;
        }
        if (!this.bossVulnerable) {
            for (int index = 0; index < 60; index++) {
                // While bossVulnerable is false, these types have their health refilled every tick.
                if (this.entityKinds[index] == 272 || this.entityKinds[index] == 283 || this.entityKinds[index] == 300 || this.entityKinds[index] == 312) {
                    this.hitPoints[index] = this.savedHitPoints;
                    this.wasHit[index] = false;
                }
            }
        }
        if (this.autoPlay) {
            this.autoPlayTicks++;
            // The == check makes the boss phase start exactly once, when autoPlayTicks reaches
            // maxTicks.
            if (this.autoPlayTicks == this.maxTicks) {
                this.bossPhase = true;
                buildOccupancyGrid();
                this.invulnerableTimer = -1;
            }
        }
    }

    private void initStars() {
        this.lineXs = new int[11];
        this.lineYs = new int[11];
        this.lineSpeeds = new int[11];
        for (int i = 0; i < 11; i++) {
            this.lineXs[i] = this.random.nextInt() % this.screenWidth;
            this.lineYs[i] = this.random.nextInt() % 240;
            // Lines are split into speed groups. For example, groupCount 3 gives 11/3 = 3 lines
            // per step and speeds 1,1,1,2,2,2,3,3,3,4,4. groupCount must be between 1 and 11.
            this.lineSpeeds[i] = i / (11 / this.groupCount) + 1;
            // A negative remainder is mirrored, so x stays in 0..screenWidth-1 and y in 0..239.
            if (this.lineXs[i] < 0) {
                this.lineXs[i] = -this.lineXs[i];
            }
            if (this.lineYs[i] < 0) {
                this.lineYs[i] = -this.lineYs[i];
            }
        }
    }

    private void updateStars() {
        for (int i = 0; i < 11; i++) {
            this.lineXs[i] -= this.lineSpeeds[i] * this.scrollSpeed;
            if (this.lineXs[i] < 0) {
                // A wrapped line is placed one step past the right edge, so after the next step it
                // sits exactly at screenWidth. It also gets a new random row.
                this.lineXs[i] = this.screenWidth + this.lineSpeeds[i] * this.scrollSpeed;
                this.lineYs[i] = this.random.nextInt() % 240;
                if (this.lineYs[i] < 0) {
                    this.lineYs[i] = -this.lineYs[i];
                }
            }
        }
    }
































    // ═══════════════════════════════════════════════════════════════
    // 屏幕 / 显示相关
    // ═══════════════════════════════════════════════════════════════







    // ═══════════════════════════════════════════════════════════════
    // 游戏状态标志
    // ═══════════════════════════════════════════════════════════════











    // ═══════════════════════════════════════════════════════════════
    // 视口 / 摄像机
    // ═══════════════════════════════════════════════════════════════



















    // ═══════════════════════════════════════════════════════════════
    // 实体系统（对象池）
    // ═══════════════════════════════════════════════════════════════










    // ═══════════════════════════════════════════════════════════════
    // 关卡数据
    // ═══════════════════════════════════════════════════════════════




    // ═══════════════════════════════════════════════════════════════
    // 得分 / 计时器相关
    // ═══════════════════════════════════════════════════════════════









    // ═══════════════════════════════════════════════════════════════
    // 图片资源
    // ═══════════════════════════════════════════════════════════════



    










    



    



    
    
    
    
    
    
    
    private void drawStars(Graphics graphics) {
        for (int lane = 0; lane < 11; lane++) {
            for (int step = 0; step < this.lineSpeeds[lane] / 2 + 1; ++step) {
                // shadeIndexes needs a row for each lineSpeeds/2, and that row needs at least
                // lineSpeeds/2 + 1 entries.
                int shade = this.shadeLevels[this.shadeIndexes[this.lineSpeeds[lane] / 2][step]];
                if (this.stage == 1) {
                    // On stage 1 the shade fades as mapCol + viewWidth/16 rises, with factor 16 at
                    // 88 and 0 at 104. With viewWidth 320 and mapCol 76 the sum is 96 and the
                    // factor 8, so shade 200 becomes 12*8 = 96.
                    if (mapCol + this.viewWidth / 16 >= 88) {
                        shade = shade / 16 * (104 - (this.mapCol + this.viewWidth / 16));
                    }
                }

                graphics.setColor(0, shade, shade);
                // Each step is a segment scrollSpeed pixels wide, drawn only where collisionAt
                // returns 0.
                if (this.collisionAt(
                        intToFixed(this.lineXs[lane] + step * this.scrollSpeed),
                        intToFixed(this.lineYs[lane]), false) == 0) {
                    graphics.drawLine(
                            this.lineXs[lane] + step * this.scrollSpeed,
                            this.lineYs[lane] - this.cameraY,
                            this.lineXs[lane] + step * this.scrollSpeed + (this.scrollSpeed * 1 - 1),
                            this.lineYs[lane] - this.cameraY);
                }
            }
        }
    }

    /**
     * 绘制分数面板
     */
    private void drawScore(Graphics graphics, boolean redrawAll) {
        --this.waitTimer;
        // waitTimer drops by one per call, so it counts draws, not milliseconds. The banner
        // shows for flashSpan calls after the value crosses zero, and only with a positive score.
        // For example, with flashSpan 30 it shows while the value runs from -1 to -30.
        if (this.waitTimer >= -this.flashSpan
                && this.waitTimer < 0L
                && this.score > 0) {
            graphics.drawImage(this.bannerImage,
                    this.screenWidth / 2,
                    this.viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }

        if (redrawAll) {
            graphics.setColor(0);
            graphics.fillRect(0, this.viewHeight, this.screenWidth,
                    this.screenHeight - this.viewHeight);
            graphics.drawImage(this.hudImage, 40,
                    this.viewHeight, Graphics.TOP | Graphics.LEFT);
            int rowY = this.viewHeight + 32;
            // digitImages hold single digits, so a lives above 9 shows as 9.
            int digitIndex = this.lives > 9 ? 9 : this.lives;
            graphics.drawImage(this.digitImages[digitIndex],
                    162, rowY, Graphics.TOP | Graphics.LEFT);
        }

        // drawnScore holds the last drawn score, so an unchanged score skips the digit work.
        if (this.drawnScore != this.score || redrawAll) {
            int rowY = this.viewHeight + 55;
            // Digits are right-anchored and drawn from the lowest digit leftwards, 14
            // pixels apart. Digits of score beyond scoreDigits are not shown.
            int x = 32 + (this.digitImages[0].getWidth() + 3 + 14 * this.scoreDigits);
            int remaining = this.score;
            int topScore = this.highScores[0];

            // Only digits that differ from digitCache are redrawn unless redrawAll is set. score
            // must be non-negative for the digit lookup.
            for (int d = 0; d < this.scoreDigits; ++d) {
                int digit = remaining % 10;
                int topScoreDigit = topScore % 10;
                if (digit != this.digitCache[d] || redrawAll) {
                    graphics.drawImage(this.digitImages[digit],
                            x, rowY, Graphics.TOP | Graphics.RIGHT);
                    // The column at x + 123 shows highScores[0]. Once score passes it, that column
                    // shows the score's own digits instead.
                    if (this.score > this.highScores[0] || redrawAll) {
                        if (this.score > this.highScores[0]) {
                            topScoreDigit = digit;
                        }
                        graphics.drawImage(this.digitImages[topScoreDigit],
                                x + 123, rowY, Graphics.TOP | Graphics.RIGHT);
                    }
                }

                this.digitCache[d] = digit;
                remaining /= 10;
                topScore /= 10;
                x -= 14;
            }

            this.drawnScore = this.score;
        }

        this.drawProgressBar(graphics, 94,
                this.viewHeight + 20 + 1, this.chargeLevel, this.maxCharge);
    }
    
    
	private void resetWeapons() {
		this.weaponType = 0;
		this.hasFirstCompanion = false;
		this.hasSecondCompanion = false;
		this.homingEnabled = false;
		this.partnerLevel = 0;
		this.fireHeld = false;
		this.chargeLevel = 0;
		this.chargeEffect = -1;
		this.partnerSlot = -1;
		this.partnerAttached = false;
		this.partnerReturning = false;
		this.partnerLaunchPending = false;
		this.partnerDashing = false;
		this.partnerOnLeft = true;

		for (int lane = 0; lane < 3; ++lane) {
			for (int slot = 0; slot < 2; ++slot) {
				this.trailTimers[lane] = 0;
				this.segmentsLaid[lane] = 0;
				// The inner loop writes the same lane twice, so firstAlive ends at
				// trailLengths[1]. A firstAlive at or past the trail length marks the lane as
				// idle.
				this.firstAlive[lane] = this.trailLengths[slot];
			}
		}

		// shotKind -1 marks a free slot, and all 8 slots are freed here.
		for (int shot = 0; shot < 8; ++shot) {
			this.clearShot(shot);
		}

		for (int lane = 0; lane < 3; ++lane) {
			this.shotLife[lane] = 0;
		}

		// nextShotOwner is the next owner id for mode-3 volleys and cycles from 0 to 2.
		this.nextShotOwner = 0;
	}
	
	private void updateWeapons() {
        int spawnOffsetX = 0;
        // spawnOffsetX shifts spawns 16 pixels right when partnerSlot lies right of entity 0. The
        // partnerLevel and partnerAttached checks run before posX[partnerSlot] is read.
        if (partnerLevel > 0 && partnerAttached && this.posX[partnerSlot] > this.posX[0]) {
            spawnOffsetX = 0 + intToFixed(16);
        }

        updateAutoFire();

        updateCharge(spawnOffsetX);
        ++this.homingTimer;
        if (this.chargeLevel > 0) {
            // fireHoming can run twice per update, but its zero-count check still allows only
            // one 29/30 pair at a time.
            fireHoming();
        }
  

        if ((this.autoFireShot || this.shotRequested) && !this.bossPhase && !this.locked && this.entityKinds[0] == 1) {
            // Type 33 is capped at 3 live copies.
            if (countType(33) < 3) {
                spawnEntity(this.posX[0] + spawnOffsetX, this.posY[0], 33);
            }
            fireHoming();
            if (!this.partnerAttached) {
                // These cases read posX[partnerSlot], so partnerSlot must be a valid slot whenever
                // partnerLevel is 1 to 3. Each type is capped at 2 live copies.
                switch (this.partnerLevel) {
                    case 1:
                        if (countType(31) < 2) {
                            spawnEntity(this.posX[this.partnerSlot], this.posY[this.partnerSlot], 31);
                        }
                        break;
                    case 2:
                        if (countType(42) < 2) {
                            spawnEntity(this.posX[this.partnerSlot], this.posY[this.partnerSlot], 42);
                        }
                        if (countType(43) < 2) {
                            spawnEntity(this.posX[this.partnerSlot], this.posY[this.partnerSlot], 43);
                        }
                        break;
                    case 3:
                        if (countType(44) < 2) {
                            spawnEntity(this.posX[this.partnerSlot], this.posY[this.partnerSlot], 44);
                        }
                        if (countType(45) < 2) {
                            spawnEntity(this.posX[this.partnerSlot], this.posY[this.partnerSlot], 45);
                        }
                        if (countType(46) < 2) {
                            spawnEntity(this.posX[this.partnerSlot], this.posY[this.partnerSlot], 46);
                        }
                        if (countType(47) < 2) {
                            spawnEntity(this.posX[this.partnerSlot], this.posY[this.partnerSlot], 47);
                        }
                }
            } else {
                // While partnerAttached, weaponType picks the attack: 1 for trails, 2 for shots, 3 for special
                // volleys. Each one needs partnerLevel above 1.
                if (this.weaponType == 1 && this.partnerLevel > 1) {
                    fireTrails();
                }
                if (this.weaponType == 2 && this.partnerLevel > 1) {
                    fireShots();
                }
                if (this.weaponType == 3 && this.partnerLevel > 1) {
                    fireSpecial();
                }
            }
        }
        
        updateShots();
        
        advanceTrails();

    }

    
    private void fireHoming() {
        if (this.homingEnabled) {
            if (countType(29) == 0 && countType(30) == 0 && this.homingTimer > 0) {
                spawnEntity(this.posX[0], this.posY[0], 29);
                spawnEntity(this.posX[0], this.posY[0], 30);
            }
        }
    }


    private void fireTrails() {
        for (int lane = 0; lane < 3; ++lane) {
            // A lane restarts only once it is idle, with firstAlive at or past L. partnerLevel must
            // be 2 or 3 here because it indexes trailLengths[partnerLevel - 2].
            if (this.firstAlive[lane] >= this.trailLengths[this.partnerLevel - 2]) {
                this.firstAlive[lane] = 0;
                this.segmentsLaid[lane] = 0;
                this.trailTimers[lane] = 56;

                for (int slot = 0; slot < this.trailLengths[this.partnerLevel - 2]; ++slot) {
                    this.trailX[lane][slot] = 0;
                    this.trailY[lane][slot] = 0;
                }

                // The head starts trailStartOffset to the side facing partnerSlot and steps trailStepX
                // that way each tick. The vertical step trailStepsY[lane] fans the three lanes apart.
                if (this.posX[this.partnerSlot] > this.posX[0]) {
                    this.trailX[lane][this.trailLengths[this.partnerLevel - 2] - 1] = this.posX[0] + this.trailStartOffset;
                    this.trailDX[lane][this.trailLengths[this.partnerLevel - 2] - 1] = this.trailStepX;
                } else {
                    this.trailX[lane][this.trailLengths[this.partnerLevel - 2] - 1] = this.posX[0] - this.trailStartOffset;
                    this.trailDX[lane][this.trailLengths[this.partnerLevel - 2] - 1] = -this.trailStepX;
                }

                this.trailY[lane][this.trailLengths[this.partnerLevel - 2] - 1] = this.posY[0];
                this.trailDY[lane][this.trailLengths[this.partnerLevel - 2] - 1] = this.trailStepsY[lane];
            }
        }
    }


    private void fireShots() {
        if (this.hasFirstCompanion) {
            if (this.posX[this.partnerSlot] > this.posX[0]) {
                // Each projectile type is capped at projectileLimit live copies. The type chosen
                // depends on which side of entity 0 partnerSlot is.
                if (countType(48) < this.projectileLimit) {
                    spawnEntity(this.posX[this.firstCompanionSlot], this.posY[this.firstCompanionSlot], 48);
                }
            } else if (countType(56) < this.projectileLimit) {
                spawnEntity(this.posX[this.firstCompanionSlot], this.posY[this.firstCompanionSlot], 56);
            }
        }

        if (this.hasSecondCompanion) {
            if (this.posX[this.partnerSlot] > this.posX[0]) {
                if (countType(61) < this.projectileLimit) {
                    spawnEntity(this.posX[this.secondCompanionSlot], this.posY[this.secondCompanionSlot], 61);
                }
            } else if (countType(60) < this.projectileLimit) {
                spawnEntity(this.posX[this.secondCompanionSlot], this.posY[this.secondCompanionSlot], 60);
            }
        }

        if (this.partnerLevel == 2) {
            if (this.posX[this.partnerSlot] > this.posX[0]) {
                if (countType(28) < this.projectileLimit) {
                    spawnEntity(this.posX[this.partnerSlot], this.posY[this.partnerSlot], 28);
                }
                if (countType(32) < this.projectileLimit) {
                    spawnEntity(this.posX[this.partnerSlot], this.posY[this.partnerSlot], 32);
                }
            } else {
                if (countType(54) < this.projectileLimit) {
                    spawnEntity(this.posX[this.partnerSlot], this.posY[this.partnerSlot], 54);
                }
                if (countType(55) < this.projectileLimit) {
                    spawnEntity(this.posX[this.partnerSlot], this.posY[this.partnerSlot], 55);
                }
            }
        } else if (this.partnerLevel == 3 && countShots() < this.slashLimit) {
            int slashOffsetX;
            if (this.posX[this.partnerSlot] < this.posX[0]) {
                slashOffsetX = -this.slashWidths[0] + this.leftSlashOffset;
            } else {
                slashOffsetX = this.rightSlashOffset;
            }

            allocShot(-1, fixedToInt(this.posX[0]) + slashOffsetX,
                    fixedToInt(this.posY[0]) - this.slashHeights[0] / 2, 0, this.nextShotOwner,
                    false);
            // Each volley gets a damage budget of 6, stored per owner. Owners cycle 0, 1, 2
            // through nextShotOwner, so a fourth volley reuses owner 0 and resets its budget.
            this.shotLife[this.nextShotOwner] = 6;
            ++this.nextShotOwner;
            if (this.nextShotOwner == 3) {
                this.nextShotOwner = 0;
            }
        }
    }
    private void advanceTrails() {
        if (this.partnerLevel > 1) {
            for (int lane = 0; lane < 3; ++lane) {
                // Shifts every trail one slot toward index 0 and drops the oldest point. Slot L-1
                // keeps its old step until the bounce below rewrites it.
                for (int slot = 0; slot < this.trailLengths[this.partnerLevel - 2] - 1; ++slot) {
                    this.trailX[lane][slot] = this.trailX[lane][slot + 1];
                    this.trailY[lane][slot] = this.trailY[lane][slot + 1];
                    this.trailDX[lane][slot] = this.trailDX[lane][slot + 1];
                    this.trailDY[lane][slot] = this.trailDY[lane][slot + 1];
                }

                // The new head continues from the previous head, now at slot L-2, by that slot's
                // step, where L is trailLengths[partnerLevel - 2]. L must be at least 2. For example,
                // a head at x 5000 with step 300 gives a new head at 5300.
                this.trailX[lane][this.trailLengths[this.partnerLevel - 2] - 1] = this.trailX[lane][this.trailLengths[this.partnerLevel - 2] - 2];
                this.trailY[lane][this.trailLengths[this.partnerLevel - 2] - 1] = this.trailY[lane][this.trailLengths[this.partnerLevel - 2] - 2];
                this.trailX[lane][this.trailLengths[this.partnerLevel - 2] - 1] += this.trailDX[lane][this.trailLengths[this.partnerLevel - 2] - 2];
                this.trailY[lane][this.trailLengths[this.partnerLevel - 2] - 1] += this.trailDY[lane][this.trailLengths[this.partnerLevel - 2] - 2];

                if (this.segmentsLaid[lane] > 0) {
                    int cellX = this.trailX[lane][this.trailLengths[this.partnerLevel - 2] - 1];
                    int cellY = this.trailY[lane][this.trailLengths[this.partnerLevel - 2] - 1];
                    int dx = this.trailDX[lane][this.trailLengths[this.partnerLevel - 2] - 2];
                    int dy = this.trailDY[lane][this.trailLengths[this.partnerLevel - 2] - 2];
                    // The bounce test probes one step ahead of the head, and a result of 1 means
                    // solid. If both mirror probes are blocked, the trail reverses. Otherwise the
                    // component that leads into an open cell is flipped.
                    if (this.collisionAt(cellX + dx, cellY + dy, false) == 1) {
                        // Pure horizontal motion reverses dx before the mirror probes, so those
                        // probes use the reversed direction.
                        if (dy == 0) {
                            dx = -dx;
                        }

                        if (this.collisionAt(cellX + dx, cellY - dy, false) == 1
                                && this.collisionAt(cellX - dx, cellY + dy, false) == 1) {
                            dx = -dx;
                            dy = -dy;
                        } else if (dx == dy) {
                            if (this.collisionAt(cellX + dx, cellY - dy, false) != 1) {
                                dy = -dy;
                            } else {
                                dx = -dx;
                            }
                        } else if (this.collisionAt(cellX - dx, cellY + dy, false) == 1) {
                            dy = -dy;
                        } else {
                            dx = -dx;
                        }
                    }

                    this.trailDX[lane][this.trailLengths[this.partnerLevel - 2] - 1] = dx;
                    this.trailDY[lane][this.trailLengths[this.partnerLevel - 2] - 1] = dy;
                }

                if (!this.autoPlay) {
                    for (int slot = 0; slot < this.trailLengths[this.partnerLevel - 2]; ++slot) {
                        this.trailX[lane][slot] -= intToFixed(this.scrollSpeed);
                    }
                }

                // segmentsLaid counts the segments laid so far and caps at L. checkTrailHits and
                // drawTrails start from slot L - segmentsLaid + firstAlive.
                if (this.segmentsLaid[lane] < this.trailLengths[this.partnerLevel - 2]) {
                    ++this.segmentsLaid[lane];
                }

                boolean offScreen = true;

                for (int idx = this.firstAlive[lane]; idx < this.trailLengths[this.partnerLevel - 2]; ++idx) {
                    if (this.trailX[lane][idx] > 0
                            && this.trailX[lane][idx] < intToFixed(this.screenWidth)
                            && this.trailY[lane][idx] > 0
                            && this.trailY[lane][idx] < intToFixed(240)) {
                        offScreen = false;
                    }
                }

                // A lane with no point on screen is marked idle by setting firstAlive to L, which
                // lets fireTrails restart it.
                if (offScreen) {
                    this.firstAlive[lane] = this.trailLengths[this.partnerLevel - 2];
                }

                // trailTimers starts at 56 in fireTrails. Once it goes negative, the tail shortens
                // by one slot per tick, so a trail keeps full length for about 56 ticks.
                if (--this.trailTimers[lane] < 0) {
                    ++this.firstAlive[lane];
                }
            }

            this.checkTrailHits();
        }
    }
    private void fireSpecial() {
        int count = 6;
        // partnerLevel 3 gives one leader and five followers. Fewer allies give one leader and two
        // followers.
        if (this.partnerLevel < 3) {
            count = 3;
        }

        int leaderKind = 34;
        int followerKind = 57;
        if (this.posX[this.partnerSlot] < this.posX[0]) {
            leaderKind = 62;
            followerKind = 63;
        }

        // A volley starts only when neither type of the pair is alive. Followers get animTimer
        // values -1, -2 and so on, so their starts are staggered behind the leader.
        if (countType(leaderKind) == 0 && countType(followerKind) == 0) {
            spawnEntity(this.posX[0], this.posY[0], leaderKind);

            for (int k = 1; k < count; ++k) {
                int spawned = spawnEntity(this.posX[0], this.posY[0], followerKind);
                this.animTimer[spawned] = (short) (-k);
            }
        }

        leaderKind = 58;
        followerKind = 59;
        if (this.posX[this.partnerSlot] < this.posX[0]) {
            leaderKind = 64;
            followerKind = 65;
        }

        if (countType(leaderKind) == 0 && countType(followerKind) == 0) {
            spawnEntity(this.posX[0], this.posY[0], leaderKind);

            for (int k = 1; k < count; ++k) {
                int spawned = spawnEntity(this.posX[0], this.posY[0], followerKind);
                this.animTimer[spawned] = (short) (-k);
            }
        }
    }

    /**
     * 检查轨迹与敌人的碰撞
     */
    private void checkTrailHits() {
        for (int enemy = 0; enemy < 60; ++enemy) {
            // Only kinds whose tile type is 5 or 6, that still have hit points and lie
            // horizontally inside the view are tested.
            if ((this.tileTypes[this.entityKinds[enemy]] == 5
                    || this.tileTypes[this.entityKinds[enemy]] == 6)
                    && this.hitPoints[enemy] > 0
                    && this.posX[enemy] > 0
                    && this.posX[enemy] < intToFixed(this.viewWidth)) {
                for (int lane = 0; lane < 3; ++lane) {
                    if (this.firstAlive[lane] < this.trailLengths[this.partnerLevel - 2]) {
                        // Like drawTrails, this skips the firstAlive eroded tail slots.
                        int slot = this.trailLengths[this.partnerLevel - 2] - this.segmentsLaid[lane]
                                + this.firstAlive[lane];

                        while (slot < this.trailLengths[this.partnerLevel - 2]) {
                            // Rechecked for each segment, because a hit below advances firstAlive
                            // and can use up the lane partway through the scan.
                            if (this.firstAlive[lane] < this.trailLengths[this.partnerLevel - 2]) {
                                int leftX;
                                // The segment's box spans the point plus its step, ordered so left
                                // is at most right and top at most bottom whatever the signs.
                                int rightX = leftX = this.trailX[lane][slot];
                                if (this.trailDX[lane][slot] < 0) {
                                    leftX += this.trailDX[lane][slot];
                                } else {
                                    rightX += this.trailDX[lane][slot];
                                }

                                int topY;
                                int bottomY = topY = this.trailY[lane][slot];
                                if (this.trailDY[lane][slot] < 0) {
                                    topY += this.trailDY[lane][slot];
                                } else {
                                    bottomY += this.trailDY[lane][slot];
                                }

                                if (rectsOverlap(leftX, topY, rightX, bottomY,
                                        this.posX[enemy] - this.sprites[FrameTable.frames[this.animationIds[this.entityKinds[enemy]]][0]].getWidth() / 2 * 1000,
                                        this.posY[enemy] - this.sprites[FrameTable.frames[this.animationIds[this.entityKinds[enemy]]][0]].getHeight() / 2 * 1000,
                                        this.posX[enemy] + this.sprites[FrameTable.frames[this.animationIds[this.entityKinds[enemy]]][0]].getWidth() / 2 * 1000,
                                        this.posY[enemy] + this.sprites[FrameTable.frames[this.animationIds[this.entityKinds[enemy]]][0]].getHeight() / 2 * 1000)) {
                                    // baseHitPoints 1 loses one hit point per overlapping segment and
                                    // leaves the trail intact. Other kinds shorten the trail by
                                    // one slot. They take damage and set wasHit only when frameCount
                                    // is a multiple of 3 and baseHitPoints is not 127.
                                    if (this.baseHitPoints[this.entityKinds[enemy]] == 1) {
                                        this.hitPoints[enemy]--;
                                    } else {
                                        ++this.firstAlive[lane];
                                        if (this.frameCount % 3 == 0
                                                && this.baseHitPoints[this.entityKinds[enemy]] != 127) {
                                            this.hitPoints[enemy]--;
                                            this.wasHit[enemy] = true;
                                        }
                                    }
                                }
                            }

                            slot++;
                            if (this.stage == 3 && this.autoPlay) {
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * 绘制轨迹
     */
    private void drawTrails(Graphics graphics) {
        for (int lane = 0; lane < 3; ++lane) {
            // The visible part starts at L - segmentsLaid and skips the firstAlive eroded tail slots.
            // An idle lane, with firstAlive of at least L, draws nothing.
            int slot = this.trailLengths[this.partnerLevel - 2] - this.segmentsLaid[lane]
                    + this.firstAlive[lane];

            while (slot < this.trailLengths[this.partnerLevel - 2]) {
                int step;
                // 把方向相同的连续段合并成一条线
                for (step = 1; slot + step < this.trailLengths[this.partnerLevel - 2] - 1
                        && this.trailX[lane][slot]
                        + this.trailDX[lane][slot] * (step + 1) == this.trailX[lane][slot + step]
                        + this.trailDX[lane][slot + step]
                        && this.trailY[lane][slot]
                        + this.trailDY[lane][slot] * (step + 1) == this.trailY[lane][slot + step]
                        + this.trailDY[lane][slot + step]; ++step) {
                }

                // Draws a white centre line with blue lines one pixel above and below it. y is
                // shifted by cameraY like the stars.
                graphics.setColor(255, 255, 255);
                graphics.drawLine(fixedToInt(this.trailX[lane][slot]),
                        fixedToInt(this.trailY[lane][slot]) - this.cameraY,
                        fixedToInt(this.trailX[lane][slot]
                                + this.trailDX[lane][slot] * step),
                        fixedToInt(this.trailY[lane][slot]
                                + this.trailDY[lane][slot] * step) - this.cameraY);
                graphics.setColor(99, 99, 255);
                graphics.drawLine(fixedToInt(this.trailX[lane][slot]),
                        fixedToInt(this.trailY[lane][slot]) - 1 - this.cameraY,
                        fixedToInt(this.trailX[lane][slot]
                                + this.trailDX[lane][slot] * step),
                        fixedToInt(this.trailY[lane][slot]
                                + this.trailDY[lane][slot] * step) - 1 - this.cameraY);
                graphics.drawLine(fixedToInt(this.trailX[lane][slot]),
                        fixedToInt(this.trailY[lane][slot]) + 1 - this.cameraY,
                        fixedToInt(this.trailX[lane][slot]
                                + this.trailDX[lane][slot] * step),
                        fixedToInt(this.trailY[lane][slot]
                                + this.trailDY[lane][slot] * step) + 1 - this.cameraY);
                slot += step;
            }
        }
    }

    private void drawTrailLayer(Graphics graphics) {
        // This guard is needed because drawTrails indexes trailLengths[partnerLevel - 2].
        if (this.partnerLevel > 1) {
            this.drawTrails(graphics);
            this.drawSlashes(graphics);
        }

    }

    private int allocShot(int parentSlot, int x, int y, int kind,
                          int owner, boolean friendly) {
        int slot = -1;

        // Takes the first slot whose shotKind is -1. When all 8 are in use, the loop ends with
        // slot at 8, and 8 is returned.
        while (++slot < 8) {
            if (this.shotKind[slot] == -1) {
                this.slashX[slot] = x;
                this.slashY[slot] = y;
                this.shotKind[slot] = kind;
                this.shotOwner[slot] = owner;
                this.slashFriendly[slot] = friendly;
                // slashFrame stays -1 unless kind is nonzero and slot is below parentSlot. With parentSlot
                // -1, as fireShots passes, it is always -1.
                if (kind != 0 && slot < parentSlot) {
                    this.slashFrame[slot] = 0;
                } else {
                    this.slashFrame[slot] = -1;
                }
                break;
            }
        }

        return slot;
    }

    private void clearShot(int shot) {
        this.shotKind[shot] = -1;
    }

    private int countShots() {
        int count = 0;

        for (int shot = 0; shot < 8; ++shot) {
            if (this.shotKind[shot] != -1) {
                ++count;
            }
        }

        return count;
    }

    private void clearShotsOf(int owner) {
        for (int shot = 0; shot < 8; ++shot) {
            if (this.shotOwner[shot] == owner) {
                this.clearShot(shot);
            }
        }

    }

    // ═══════════════════════════════════════════════════════════════
    // 玩家射击系统
    // ═══════════════════════════════════════════════════════════════

    /**
     * 更新射出的弹药：检测命中、撞墙并更新。
     */
    private void updateShots() {
        int shot;
        // Each stage rechecks shotKind because the one before can free the slot. The order is a
        // hit that spends shotLife, then a wall at the shot's vertical centre, then an update for
        // a surviving shot.
        for (shot = 0; shot < 8; ++shot) {
            if (this.shotKind[shot] != -1) {
                this.checkShotHits(shot);
            }

            int x;
            int y;
            if (this.shotKind[shot] != -1) {
                x = this.slashX[shot];
                y = this.slashY[shot] + this.slashHeights[this.shotKind[shot]]
                        / 2;
                if (this.collisionAt(intToFixed(x), intToFixed(y), false) == 1) {
                    // Touching a wall removes every shot of the same owner, not only this one.
                    this.clearShotsOf(this.shotOwner[shot]);
                }
            }

            if (this.shotKind[shot] != -1) {
                this.updateSlash(shot);
            }
        }

    }

    private void checkShotHits(int shot) {
        int topY = intToFixed(this.slashY[shot]);
        int bottomY = intToFixed(this.slashY[shot]
                + this.slashHeights[this.shotKind[shot]]);
        int leftX;
        int rightX = leftX = intToFixed(this.slashX[shot]);
        // Without a target the box has zero width, so leftX equals rightX and the tile loop below
        // runs no iterations.
        if (this.slashFrame[shot] >= 0) {
            int leftFactor;
            int rightFactor;
            if (this.shotKind[shot] == 0) {
                leftFactor = this.largeSlashHitStarts[this.slashFrame[shot]];
                rightFactor = this.largeSlashHitEnds[this.slashFrame[shot]];
            } else {
                leftFactor = this.smallSlashHitStarts[this.slashFrame[shot]];
                rightFactor = this.smallSlashHitEnds[this.slashFrame[shot]];
            }

            leftX += intToFixed(
                    scaleFixed(this.slashWidths[this.shotKind[shot]], leftFactor));
            rightX += intToFixed(
                    scaleFixed(this.slashWidths[this.shotKind[shot]], rightFactor));
        }

        for (int enemy = 0; enemy < 60; ++enemy) {
            if ((this.tileTypes[this.entityKinds[enemy]] == 5
                    || this.tileTypes[this.entityKinds[enemy]] == 6)
                    && this.hitPoints[enemy] > 0
                    && rectsOverlap(leftX, topY, rightX, bottomY,
                    this.posX[enemy] - this.getHalfWidth(enemy),
                    this.posY[enemy] - this.getHalfHeight(enemy),
                    this.posX[enemy] + this.getHalfWidth(enemy),
                    this.posY[enemy] + this.getHalfHeight(enemy))) {
                // Kinds 272, 283 and 300 absorb the whole shot unless bossVulnerable is set.
                if (!this.bossVulnerable && (this.entityKinds[enemy] == 272
                        || this.entityKinds[enemy] == 283
                        || this.entityKinds[enemy] == 300)) {
                    this.shotLife[this.shotOwner[shot]] = 0;
                } else if (this.hitPoints[enemy] < 127) {
                    this.shotLife[this.shotOwner[shot]] -= this
                            .applyDamage(enemy,
                                    this.shotLife[this.shotOwner[shot]]);
                } else {
                    this.shotLife[this.shotOwner[shot]] = 0;
                }

                // A shot with budget left goes on to later entities. Once the budget is spent, all
                // the owner's shots are removed and the scan stops.
                if (this.shotLife[this.shotOwner[shot]] <= 0) {
                    this.clearShotsOf(this.shotOwner[shot]);
                    break;
                }
            }
        }

        // Walks the box in 16-pixel steps and clears tiles for which collisionAt with true returns
        // 59. It runs even when the shot was removed above, since it reads only local bounds.
        for (int x = leftX; x < rightX; x += intToFixed(16)) {
            for (int y = topY; y < bottomY; y += intToFixed(16)) {
                if (this.collisionAt(x, y, true) == 59) {
                    this.setTile(x, y, (short) 0);
                }
            }
        }

    }


    private void updateSlash(int index) {
        int direction = 1;
        // Direction comes from where the partner object sits relative to object 0: -1 when it is
        // to the left.
        if (posX[partnerSlot] < posX[0]) {
            direction = -1;
        }
        // The frame is advanced before use. A slash is removed once its frame reaches the length
        // of its angle table, so drawSlash always indexes inside that table.
        slashFrame[index]++;
        switch (shotKind[index]) {
            case 0:
                // A type 0 slash follows object 0's velocity for its first three frames. On frame
                // 4 it emits a hit ahead of it in the facing direction.
                if (slashFrame[index] < 4) {
                    slashX[index] += fixedToInt(entityDX[0]);
                    slashY[index] += fixedToInt(entityDY[0]);
                }
                if (slashFrame[index] == 4) {
                    int offset;
                    if (direction == -1) {
                        offset = 0 - slashWidths[1];
                    } else {
                        offset = 0 + slashWidths[0];
                    }
                    allocShot(index, slashX[index] + offset, fixedToInt(posY[0]) - slashHeights[1] / 2, 1, shotOwner[index], true);
                }
                if (slashFrame[index] == slashStartAngles[0].length) {
                    clearShot(index);
                    return;
                }
                break;
            case 1:
                // A type 1 slash hits only on frame 2, and only while still on screen in its
                // direction. The friendly flag is passed inverted.
                if (slashFrame[index] == 2 && (slashX[index] < screenWidth && direction == 1 || slashX[index] > 0 && direction == -1)) {
                    allocShot(index, slashX[index] + slashWidths[1] * direction, slashY[index], 1, shotOwner[index], !slashFriendly[index]);
                }
                if (slashFrame[index] == slashStartAngles[1].length) {
                    clearShot(index);
                }
                break;
            default:
                break;
        }
    }

    private void drawSlashes(Graphics graphics) {
        // There are eight slash slots, and a type of -1 marks a free slot.
        for (int i = 0; i < 8; i++) {
            if (shotKind[i] != -1) {
                drawSlash(graphics, i);
            }
        }
    }

    private void drawSlash(Graphics graphics, int index) {
        int step = slashFrame[index];
        // the animation runs backwards when facing left
        if (posX[partnerSlot] < posX[0]) {
            step = slashStartAngles[shotKind[index]].length - step - 1;
        }
        int x = slashX[index];
        int y = slashY[index];
        int width = slashWidths[shotKind[index]];
        int height = slashHeights[shotKind[index]];
        int startAngle = slashStartAngles[shotKind[index]][step];
        int arcAngle = slashArcAngles[shotKind[index]][step];
        if (slashFriendly[index]) {
            graphics.setColor(0, 148, 148);
        } else {
            graphics.setColor(239, 0, 0);
        }
        // Five arcs, offset horizontally from -2 to +2, give the stroke thickness: outer colour,
        // inner colour, then white in the centre. Only the vertical scroll is applied.
        graphics.drawArc(x - 2, y - cameraY, width, height, startAngle, arcAngle);
        graphics.drawArc(x + 2, y - cameraY, width, height, startAngle, arcAngle);
        if (slashFriendly[index]) {
            graphics.setColor(107, 189, 255);
        } else {
            graphics.setColor(239, 156, 156);
        }
        graphics.drawArc(x - 1, y - cameraY, width, height, startAngle, arcAngle);
        graphics.drawArc(x + 1, y - cameraY, width, height, startAngle, arcAngle);
        graphics.setColor(255, 255, 255);
        graphics.drawArc(x, y - cameraY, width, height, startAngle, arcAngle);
    }

    private void updateAutoFire() {
        autoFireShot = false;
        // The timer keeps counting while action is held. After release, the next shot can come at
        // once, then every 4th call.
        if (++autoFireTimer >= 4 && autoFire && !actionPressed) {
            autoFireShot = true;
            autoFireTimer = 0;
        }
    }

    private void updateCharge(int spawnOffsetX) {
        shotRequested = false;
        if (actionPressed) {
            // The level grows by 4 per call and can pass maxCharge by up to 3. chargeEffect is -1
            // when no effect object exists.
            if (chargeLevel < maxCharge) {
                chargeLevel += 4;
            }
            if (chargeEffect == -1 && chargeLevel > chargeThreshold / 2) {
                chargeEffect = addEntity(posX[0] + spawnOffsetX, posY[0], 0, 0, 2, 0);
            }
            fireHeld = true;
            return;
        }
        if (fireHeld) {
            if (chargeLevel < chargeThreshold) {
                // With auto-fire on, plain shots come from updateAutoFire, so a short press
                // requests none.
                if (!autoFire) {
                    shotRequested = true;
                }
            } else {
                // For example, with a threshold of 60 and a step of 20, a level of 100 gives power
                // 2 and spawn type 25.
                int power = (chargeLevel - chargeThreshold) / chargeStep;
                spawnEntity(posX[0] + spawnOffsetX, posY[0], 23 + power);
            }
            fireHeld = false;
            chargeLevel = 0;
            if (chargeEffect != -1) {
                removeEntity(chargeEffect);
                chargeEffect = -1;
            }
        }
    }

    private void spawnCompanions() {
        // The first call spawns type 9 and the second type 41. Later calls do nothing.
        if (hasFirstCompanion) {
            if (!hasSecondCompanion) {
                secondCompanionSlot = spawnEntity(posX[0], posY[0], 41);
                hasSecondCompanion = true;
                return;
            }
        } else {
            firstCompanionSlot = spawnEntity(posX[0], posY[0], 9);
            hasFirstCompanion = true;
        }
    }

    private void advancePartner() {
        if (partnerLevel < 3) {
            partnerLevel++;
            if (partnerLevel == 1) {
                // Stage 1 spawns the partner 32 pixels left of the origin, at half the view
                // height.
                partnerSlot = spawnEntity(-intToFixed(32), intToFixed(viewHeight / 2), 7);
                return;
            }
            int shift;
            if (partnerLevel == 2) {
                entityKinds[partnerSlot] = 6;
                // The x shift is the difference between the animation offsets, so the sprite stays
                // anchored when its animation changes. The shift is mirrored when the partner is
                // left of object 0.
                shift = kindOffsetX[6] - kindOffsetX[7];
            } else {
                entityKinds[partnerSlot] = 4;
                shift = kindOffsetX[4] - kindOffsetX[6];
            }
            if (posX[partnerSlot] < posX[0]) {
                shift = -shift;
            }
            posX[partnerSlot] += intToFixed(shift);
            entityFrame[partnerSlot] = 0;
        }
    }

    private void loadSineTable() {
        sineTable = loadShorts("4.dat");
    }

    // rounds a fixed-point value (three decimal digits) to the nearest integer
    public static int fixedToInt(int value) {
        // Java's / and % both truncate toward zero, so halves round away from zero: 1500 gives 2,
        // -1500 gives -2, and 1499 gives 1.
        int fraction = value % 1000;
        int rounding = 0;
        if (fraction <= -500) {
            rounding = -1;
        } else if (fraction >= 500) {
            rounding = 1;
        }
        return value / 1000 + rounding;
    }

    private static int intToFixed(int value) {
        return value * 1000;
    }

    /**
     * The factor acts as a percentage: value 250 with factor 40 gives fixedToInt(100000), which is
     * 100.
     */
    private int scaleFixed(int value, int factor) {
        return fixedToInt(value * (factor * 10));
    }

    private static int mulFixed(int a, int b) {
        // The product is truncated, e.g. 2500 * 3000 / 1000 = 7500. It overflows once a * b passes
        // the int range.
        return a * b / 1000;
    }

    private static int divFixed(int a, int b) {
        // A zero b throws ArithmeticException, and a beyond about 2.1 million overflows before the
        // divide. For example, 3 and 4 give 750.
        return a * 1000 / b;
    }

    // angle in fixed-point degrees
    private int sin(int angle) {
        // The fraction of a degree is dropped. The table is indexed 0..90, so it must hold at
        // least 91 entries. The other quadrants mirror or negate the first, e.g. 120 degrees reads
        // entry 60, and -30 degrees is read as 330.
        int degrees = angle / 1000 % 360;
        if (degrees < 0) {
            degrees += 360;
        }
        if (degrees >= 0 && degrees < 90) {
            return sineTable[degrees];
        }
        if (degrees >= 90 && degrees < 180) {
            return sineTable[90 - (degrees - 90)];
        }
        if (degrees >= 180 && degrees < 270) {
            return -sineTable[degrees - 180];
        }
        return -sineTable[90 - (degrees - 270)];
    }

    private int cos(int angle) {
        // 90000 is 90 degrees in fixed point.
        return sin(angle + 90000);
    }

    // approximate arctangent of a fixed-point ratio, result in fixed-point degrees
    private static int atan(int value) {
        if (value < 0) {
            value = -value;
        }
        // This uses atan(x) ≈ x / (1 + 0.28x²) in radians, times 57.296 for degrees. For 500:
        // 500000 / 1070 = 467, and 467 * 57296 / 1000 = 26757, about 26.8 degrees. Ratios of 1 or
        // more use 90 degrees minus the reciprocal form. The result always lies in 0..90 degrees.
        if (value < 1000) {
            int radians = value * 1000 / (1000 + 280 * (value * value) / 1000000);
            return radians * 57296 / 1000;
        }
        return 90000 - value * 1000 / (value * value / 1000 + 280) * 57;
    }

    private int angleOf(int dx, int dy) {
        // Screen y grows downward, so it is negated. Angles run counter-clockwise from the
        // positive x axis, with 90000 pointing up.
        int up = -dy;
        if (dx == 0) {
            if (up < 0) {
                return 270000;
            }
            return 90000;
        }
        if (up == 0) {
            if (dx < 0) {
                return 180000;
            }
            return 0;
        }
        // atan(dx/up) is measured from the vertical axis, so each quadrant converts it. For
        // example, dx = 10, dy = -10 gives atan(1000) = 44517 and a result of 45483, about 45
        // degrees.
        int angle = atan(divFixed(dx, up));
        if (dx > 0) {
            if (up > 0) {
                return 90000 - angle;
            }
            return 270000 + angle;
        }
        if (up > 0) {
            return 90000 + angle;
        }
        return 270000 - angle;
    }

    private static int readBigEndian(byte[] data, int offset, int length) {
        int result = 0;
        for (int i = 0; i < length; i++) {
            // The first byte is most significant, and & 0xff stops sign extension. Bytes 00 00 01
            // 02 give 258. length must not exceed 4.
            result |= (data[offset + length - i - 1] & 0xff) << 8 * i;
        }
        return result;
    }

    private void openPack(String path, boolean readHeader) {
        try {
            packStream = new DataInputStream(getClass().getResourceAsStream(path));
        } catch (Exception e) {}
        try {
            // The pack layout is an int entry count, then an 8-byte offset and size pair per
            // entry, then an optional shared header of headerLength bytes.
            entryCount = packStream.readInt();
        } catch (Exception e) {}
        entryOffsets = new int[entryCount];
        entrySizes = new int[entryCount];
        byte[] table = readPackBytes(entryCount * 2 * 4, false);
        for (int i = 0; i < entryCount; i++) {
            entryOffsets[i] = readBigEndian(table, i * 8, 4);
            entrySizes[i] = readBigEndian(table, i * 8 + 4, 4);
        }
        if (readHeader) {
            sharedHeader = readPackBytes(headerLength, false);
        }
        // The table and header reads advanced packPosition. Resetting it makes entry offsets count
        // from the first byte after them.
        packPosition = 0;
    }

    private void closePack() {
        try {
            packStream.close();
        } catch (Exception e) {}
        sharedHeader = null;
    }

    // reads bytes from the pack; optionally inserts the shared header into the result
    private byte[] readPackBytes(int length, boolean withHeader) {
        byte[] data = new byte[length];
        int read = 0;
        int total = 0;
        // A stream may return fewer bytes than asked, so reading repeats until the buffer is full
        // or the stream ends. A zero-byte read waits a second before retrying.
        while (read != -1 && total < data.length) {
            try {
                read = packStream.read(data, total, data.length - total);
            } catch (Exception e) {}
            if (read == 0) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {}
            }
            total += read;
            if (read == -1 || total >= data.length) {
                break;
            }
        }
        // This advances by the requested length, not by the bytes actually read.
        packPosition += length;
        // The entries are stored without the bytes they all share. Those bytes are spliced back in
        // at headerInsertPos, so the result is sharedHeader.length bytes longer. This needs a pack
        // opened with readHeader true and headerInsertPos no larger than length.
        if (withHeader) {
            byte[] merged = new byte[data.length + sharedHeader.length];
            System.arraycopy(data, 0, merged, 0, headerInsertPos);
            System.arraycopy(sharedHeader, 0, merged, headerInsertPos, sharedHeader.length);
            System.arraycopy(data, headerInsertPos, merged, headerInsertPos + sharedHeader.length, data.length - headerInsertPos);
            return merged;
        }
        return data;
    }

    public final Image loadImage(String path, int entry) {
        openPack(path, true);
        skipToEntry(entry);
        byte[] data = readPackBytes(entrySizes[entry], true);
        closePack();
        return Image.createImage(data, 0, data.length);
    }

    private void skipToEntry(int entry) {
        // Skipping only moves forward. Within one open pack, entries must be read in increasing
        // offset order.
        int distance = entryOffsets[entry] - packPosition;
        int skipped = 0;
        int total = 0;
        do {
            try {
                skipped = packStream.skipBytes(distance);
            } catch (Exception e) {}
            total += skipped;
        } while (skipped != -1 && total < distance);
        packPosition = entryOffsets[entry];
    }

    public final void saveSettings() {
        // While cheats are active nothing is saved, so cheat unlocks never reach the record store.
        if (cheatProgress == -1) {
            return;
        }
        try {
            // Deleting first keeps the store to a single record, which loadSettings reads as
            // record 1.
            RecordStore.deleteRecordStore("s");
        } catch (Exception e) {}
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("s", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            // The field order here must match loadSettings exactly.
            output.writeInt(soundPlayer.volumeLevel);
            output.writeBoolean(soundPlayer.soundEnabled);
            output.writeBoolean(autoFire);
            // Only the first three levelProgress entries are stored.
            for (int i = 0; i < 3; i++) {
                output.writeInt(levelProgress[i]);
            }
            output.writeInt(unlockedEpisode);
            output.writeInt(episode);
            output.writeUTF(playerName);
            for (int i = 0; i < highScoreNames.length; i++) {
                output.writeUTF(highScoreNames[i]);
                output.writeInt(highScores[i]);
            }
            byte[] data = stream.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            try { store.closeRecordStore(); } catch (Exception ignored) {}
            Alert alert = new Alert(texts[languageIndex][110], texts[languageIndex][109], null, AlertType.WARNING);
            // The warning stays until dismissed.
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert);
            return;
        }
    }

    private void loadSettings() {
        // This is set before reading, so it is true even when no store exists yet.
        settingsChecked = true;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("s", false);
            byte[] record = store.getRecord(1);
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(stream);
            // If a read fails partway, fields already read keep their loaded values and the rest
            // keep their defaults.
            soundPlayer.volumeLevel = input.readInt();
            soundPlayer.soundEnabled = input.readBoolean();
            autoFire = input.readBoolean();
            for (int i = 0; i < 3; i++) {
                levelProgress[i] = input.readInt();
            }
            unlockedEpisode = input.readInt();
            episode = input.readInt();
            playerName = input.readUTF();
            for (int i = 0; i < highScoreNames.length; i++) {
                highScoreNames[i] = input.readUTF();
                highScores[i] = input.readInt();
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            // A failed read (a shorter or older record) still closes the store.
            try { store.closeRecordStore(); } catch (Exception ignored) {}
            return;
        }
    }

    private short[] loadShorts(String path) {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
        int count = 0;
        try {
            count = stream.readInt();
        } catch (Exception e) {}
        short[] values = new short[count];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = stream.readShort();
            }
            stream.close();
        } catch (Exception e) {}
        return values;
    }

    // reads little-endian shorts
    private short[] loadSwappedShorts(String path, int count) {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
        short[] values = new short[count];
        try {
            for (int i = 0; i < values.length; i++) {
                int raw = stream.readUnsignedShort();
                // This swaps the two bytes: 258 becomes 1 + 2 * 256 = 513. The short cast keeps
                // values of 32768 and up negative.
                values[i] = (short) (raw / 256 + raw % 256 * 256);
            }
            stream.close();
        } catch (Exception e) {}
        return values;
    }

    private void detectPlatform() {
        // platformType selects which keypad codes keyEvent maps to directions and action. It is 0
        // when neither string matches.
        platformType = 0;
        String property;
        if ((property = System.getProperty("microedition.platform")) != null) {
            property.trim();
            if (property.indexOf("3650") != -1) {
                platformType = 1;
                return;
            }
            if (property.toLowerCase().indexOf("n-gage") != -1) {
                platformType = 2;
            }
        }
    }

    public final void keyEvent(int keyCode, boolean pressed, boolean fromKeypad) {
        if (gameState >= 0) {
            // Cheat input counts only key presses from the keypad on screen 42 with no overlay.
            // Once the code is complete, cheatProgress stays -1 and this check is skipped.
            if (screen == 0 && cheatProgress >= 0 && pressed && fromKeypad && buildId == 42) {
                if (keyCode == cheatCode[cheatProgress]) {
                    cheatProgress++;
                    if (cheatProgress == cheatCode.length) {
                        cheatProgress = -1;
                        unlockedEpisode = 3;
                        // The loop covers all four entries of levelProgress.
                        for (int i = 0; i <= 3; i++) {
                            levelProgress[i] = 7;
                        }
                        refreshLabels();
                    }
                } else {
                    // A wrong key restarts the sequence from the beginning, even if it matches the
                    // first code.
                    cheatProgress = 0;
                }
            }
            // Presses from the keypad are always handled. Releases, and events not from the
            // keypad, are handled only in gameState 1 with playState 1. Elsewhere a flag stays set
            // until clearKeys.
            if (fromKeypad && pressed || fromKeypad && !pressed && gameState == 1 && playState == 1 || !fromKeypad && gameState == 1 && playState == 1) {
                switch (keyCode) {
                    case -7:
                        rightSoftPressed = pressed;
                        return;
                    case -6:
                        leftSoftPressed = pressed;
                        // With cheats on, this press ends invincibility and is not kept as
                        // soft-key input.
                        if (cheatProgress == -1 && invulnerableTimer > 0 && pressed) {
                            invulnerableTimer = 0;
                            clearKeys();
                            return;
                        }
                        break;
                    case -5:
                        keyFire = pressed;
                        // This key sets both select and action.
                        actionPressed = pressed;
                        return;
                    case -4:
                        rightPressed = pressed;
                        return;
                    case -3:
                        leftPressed = pressed;
                        return;
                    case -2:
                        downPressed = pressed;
                        return;
                    case -1:
                        upPressed = pressed;
                        return;
                    case 98:
                        if (platformType == 0) {
                            downPressed = pressed;
                            return;
                        }
                        break;
                    case 102:
                        if (platformType == 0) {
                            leftPressed = pressed;
                            return;
                        }
                        break;
                    case 103:
                        if (platformType != 0 && platformType != 2) {
                            break;
                        }
                        actionPressed = pressed;
                        return;
                    case 104:
                        if (platformType == 0) {
                            rightPressed = pressed;
                            return;
                        }
                        break;
                    case 106:
                        if (cheatProgress == -1 && pressed) {
                            spawnCompanions();
                            clearKeys();
                        }
                        if (platformType == 1) {
                            actionPressed = pressed;
                            return;
                        }
                        break;
                    case 109:
                        if (pressed) {
                            // This sets partnerToggle on any press, whatever the cheat state.
                            partnerToggle = true;
                            clearKeys();
                            return;
                        }
                        break;
                    case 110:
                        if (cheatProgress == -1 && pressed) {
                            limitFrames = !limitFrames;
                            clearKeys();
                            return;
                        }
                        break;
                    case 114:
                        if (cheatProgress == -1 && pressed) {
                            if (weaponType == 3) {
                                weaponType = 0;
                            } else {
                                weaponType++;
                            }
                            clearKeys();
                        }
                        if (platformType == 1) {
                            upPressed = pressed;
                            return;
                        }
                        break;
                    case 116:
                        if (platformType == 0) {
                            upPressed = pressed;
                            return;
                        }
                        if (platformType == 1) {
                            leftPressed = pressed;
                            return;
                        }
                        break;
                    case 117:
                        if (cheatProgress == -1 && pressed) {
                            advancePartner();
                            clearKeys();
                        }
                        if (platformType == 1) {
                            rightPressed = pressed;
                        }
                        break;
                    case 118:
                        if (cheatProgress == -1 && invulnerableTimer > 0 && pressed) {
                            invulnerableTimer = 0;
                            clearKeys();
                            return;
                        }
                        if (cheatProgress == -1 && invulnerableTimer == 0 && pressed) {
                            // 9999 marks invincibility as switched on. The first branch above
                            // switches it off again.
                            invulnerableTimer = 9999;
                            clearKeys();
                            return;
                        }
                        break;
                    case 121:
                        if (cheatProgress == -1 && pressed) {
                            homingEnabled = !homingEnabled;
                            clearKeys();
                        }
                        if (platformType == 1) {
                            downPressed = pressed;
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called after cheat keys so the same press is not also read as game input.
     */
    private void clearKeys() {
        keyFire = false;
        leftSoftPressed = false;
        rightSoftPressed = false;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        actionPressed = false;
        keyAction = false;
    }

    public final void run() {
        // Resources load only on the first run. The per-level setup below repeats on every run.
        if (!resourcesLoaded) {
            hudImage = loadImage("/misc.dat", 2);
            bannerImage = loadImage("/misc.dat", 3);
            gameOverImage = loadImage("/misc.dat", 4);
            openPack("/misc.dat", true);
            skipToEntry(5);
            // Digit images are entries 5 to 14, read back to back without skipping. They must be
            // stored contiguously and in order. digitImages must already hold 10 slots.
            for (int i = 0; i < 10; i++) {
                byte[] data = readPackBytes(entrySizes[5 + i], true);
                digitImages[i] = Image.createImage(data, 0, data.length);
            }
            closePack();
            initView();
            loadSprites();
            initStars();
            loadSineTable();
            resourcesLoaded = true;
        }
        System.out.print("Begin Map_init()...");
        loadLevel();
        System.out.print("Begin SpriteManager_init()...");
        loadStageSprites();
        System.out.print("Begin mapRenderer.init()...");
        mapRenderer.reloadStage();
        System.out.print("Begin misc tasks...");
        autoPlay = false;
        chainLinksLeft = chainLength;
        chainX = 0;
        chainY = 0;
        if (restartPending) {
            beginPlay(0);
            restartPending = false;
        } else {
            beginPlay(2);
        }
        redrawHud = true;
        // Clearing keys keeps presses made during loading from carrying into the new state. levelLoaded
        // is set last, once everything else is in place.
        clearKeys();
        levelLoaded = true;
    }
}
