import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game implements Runnable {
    String message = "";
    public SoundPlayer data;
    public Random random = new Random();
    public Display display;
    int screenWidth = 320;
    int screenHeight = 240;
    public boolean ready;
    public boolean finished;
    public int score2;
    public String statusText;
    public int selectedIndex = -1;
    public int keyProgress = 0;
    private Font largeFont = Font.getFont(0, 0, 16);
    private Font defaultFont = Font.getFont(0, 0, 0);
    private Font titleFont = Font.getFont(0, 0, 16);
    private Font menuFont = Font.getFont(0, 0, 16);
    public int mode;
    private int phase;
    private boolean initialized;
    private Image splashImage;
    /**
     * Number of frames the loader holds on phase 4.
     */
    private int phaseTimer = 24;
    private int menuCursor;
    boolean keyUp;
    boolean keyDown;
    boolean keyLeft;
    boolean keyRight;
    boolean keyFire;
    boolean keySoft1;
    boolean keySoft2;
    boolean keyStar;
    boolean keyPound;
    int[] cheatSequence = {104, 116, 102, 104, 104, 102, 116, 104};
    int cheatIndex = 0;
    public int lives = 7;
    public int lives2 = 5;
    public int continues;
    private Image cursorImage;
    private String[][] dialogLines;
    private int dialogIndex;
    private int dialogSelection;
    private String[] buttonLabels;
    /**
     * Ten scores kept in descending order.
     */
    private int[] highScores = {174500, 168600, 159700, 117900, 100500, 98900, 92000, 80000, 76000, 75000};
    /**
     * Seven name places, each starting as '_', which is also the first character of charset.
     */
    private String nameEntry = "_______";
    private int nameCursor;
    private int charIndex;
    private String charset = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ.!*-0123456789";
    private int cursorTimer;
    private String infoText;
    private String[] wrappedLines;
    private int textScroll;
    private int textLineCount;
    private int textX;
    private int textY;
    private String infoLine1;
    private String infoLine2;
    private int blinkTick = 0;
    private int languageIndex = -1;
    private String[][] levelTexts;
    public int viewWidth = 320;
    public int viewHeight = 160;
    public int offsetX;
    public int offsetY;
    int lives3;
    public int difficulty2 = 0;
    public int stage;
    private int difficulty = 0;
    private int[] carSlots = {1, 1, 1, 1};
    private boolean viewReady;
    boolean musicOn;
    public int[] trackModes = {1, 1, 0, 2, 1, 1, 0};
    public boolean[] trackLoops;
    public Thread thread;
    int sleepTime;
    private MapRenderer currentScreen;
    public int state;
    int subState;
    int[] levelWidths;
    public short[][] levelMap;
    public int mapColumns;
    public int mapRows;
    public int mapX;
    public int mapY;
    int tileWidth;
    int tileHeight;
    int[] levelHeights;
    int[] levelOffsets;
    short[] tileIds;
    byte[] tileFlags;
    byte[] tileTypes;
    byte[] tileData;
    byte[] tileAttributes;
    short[] tileIndexes;
    int tileCount;
    int[] rowStarts;
    int[] rowEnds;
    int rowCount;
    boolean mapLoaded;
    public int speed;
    public int distance;
    public int cameraX;
    public int cameraY;
    public int horizonY;
    public int groundY;
    short[] objectX;
    short[] objectY;
    short[] objectZ;
    short[] objectSpeed;
    short[] objectType;
    short[] objectFrame;
    short[] objectLane;
    short[] objectTimer;
    short[] objectState;
    short[] objectValue;
    Image[] sprites;
    Image[] flippedSprites;
    byte[][] spriteData;
    boolean[] objectActive;
    boolean[] objectVisible;
    boolean[] objectHit;
    boolean collision;
    boolean crashed;
    int[] enemyX;
    int[] enemyY;
    short[] enemySpeed;
    short[] enemyType;
    boolean[] enemyActive;
    boolean[] enemyPassed;
    byte[] enemyFrame;
    boolean[] enemyHit;
    short[] enemyLane;
    byte[] enemyState;
    short[] enemyTimer;
    short[] enemyTarget;
    final int[] gearTimes;
    final int[] gearSteps;
    final int[] gearLimits;
    final int baseStep;
    int[] fadeLevels;
    final int[][] lightPatterns;
    int[] lapTimes;
    int[] bestTimes;
    int[] checkpointTimes;
    int checkpointIndex;
    int[] bonusTimes;
    int bonusStep;
    int[] scoreThresholds;
    int thresholdIndex;
    public int score;
    public int[] scoreDigits;
    int displayedScore;
    int scoreTimer;
    int scoreStep;
    boolean scoreChanged;
    int bonus;
    long lastTime;
    int[][] hitBoxes;
    int trailLength;
    int trailIndex;
    int[] trail;
    boolean trailActive;
    Image background;
    Image[] digitImages;
    Image hudImage;
    Image frameImage;
    boolean hintsOn;
    int hintTimer;
    boolean braking;
    boolean accelerating;
    boolean steering;
    int steerLimit;
    int steerAngle;
    int playerX;
    int playerY;
    int steerStep;
    int playerSpeed;
    int playerLane;
    boolean turningLeft;
    boolean turningRight;
    int turnTimer;
    int turnSpeed;
    boolean skidding;
    int skidTimer;
    int skidOffset;
    final int speedLimit;
    final int speedStep;
    final int speedMax;
    int roadCurve;
    int roadHill;
    boolean onRoad;
    boolean offRoadLeft;
    boolean offRoadRight;
    boolean inTunnel;
    boolean onBridge;
    boolean finishReached;
    final int[] segmentCounts;
    final int[] segmentTotals;
    int[][] segmentX;
    int[][] segmentY;
    int[][] segmentWidth;
    int[][] segmentColor;
    final int laneWidth;
    final int laneMargin;
    final int[] laneOffsets;
    int[] laneX;
    int[] laneY;
    int[] laneScale;
    final int[] spriteWidths;
    final int[] spriteHeights;
    final int[][] turnAngles;
    final int[][] turnDeltas;
    final int[] curveStart;
    final int[] curveEnd;
    final int[] hillStart;
    final int[] hillEnd;
    final int cameraHeight;
    final int cameraDepth;
    int[] rivalX;
    int[] rivalY;
    int[] rivalSpeed;
    int[] rivalLane;
    int[] rivalFrame;
    boolean[] rivalActive;
    int[] positions;
    int raceTimer;
    int lapCount;
    int currentLap;
    int lapTimer;
    boolean raceOver;
    byte resultCode;
    boolean newRecord;
    final int viewDistance;
    int frameTick;
    boolean[][] visibilityGrid;
    int farPlane;
    int shakeX;
    int shakeY;
    int shakeTime;
    int flashTimer;
    int messageTimer;
    int messageX;
    int messageY;
    int countdown;
    int countdownStep;
    int countdownTimer;
    int nearPlane;
    boolean countdownActive;
    int countdownValue;
    short[] soundQueue;
    private DataInputStream dataStream;
    private int headerSize;
    private int dataSize;
    private byte[] saveData;
    private int entryCount;
    private int saveOffset;
    public int[] lapRecords;
    public int[] raceRecords;
    private boolean saving;
    public boolean saveLoaded;

    public Game(Display display, Image splashImage) {
        int[] indexMap = {0, 1, -1, 2, 3, 4, -1};
        trackLoops = new boolean[]{true, false, true, false, false, false, false};
        // Widths, heights and offsets each hold one entry per level, seven in all, as do
        // trackModes and trackLoops.
        levelWidths = new int[]{270, 188, 192, 192, 192, 192, 192};
        levelHeights = new int[]{576, 288, 192, 192, 192, 416, 384};
        levelOffsets = new int[]{96, 128, 0, 0, 0, 0, 384};
        tileIds = new short[768];
        tileFlags = new byte[768];
        tileTypes = new byte[768];
        speed = 10;
        cameraX = 0;
        cameraY = 0;
        horizonY = 210;
        groundY = 248;
        gearTimes = new int[]{7500, 4500, 2812};
        gearSteps = new int[]{6, 10, 16};
        gearLimits = new int[]{12, 20, 32};
        int[][] pairs = {{4, 4}, {5, 3}, {6, 2}, {7, 1}, {8, 8}, {1, 7}, {2, 6}, {3, 5}};
        baseStep = scaleShort(10);
        // Six fade levels falling from 255 in steps of about 41.
        fadeLevels = new int[]{255, 214, 172, 131, 89, 48};
        // Row n lists n + 1 of six lights, indexed 0 to 5.
        lightPatterns = new int[][]{{3}, {1, 4}, {0, 3, 5}, {0, 2, 4, 5}, {0, 1, 3, 4, 5}, {0, 1, 2, 3, 4, 5}};
        bonusTimes = new int[]{4000, 6000, 8000, 12000, 15000};
        bonusStep = 50;
        scoreThresholds = new int[]{50000, 150000, 250000, 400000, 600000, 999999999};
        scoreDigits = new int[8];
        scoreStep = 16;
        hitBoxes = new int[][]{{scaleShort(-9), scaleShort(-1), scaleShort(5), scaleShort(3)}};
        trailLength = 7;
        trail = new int[trailLength];
        digitImages = new Image[10];
        hintsOn = true;
        steerLimit = 16;
        steerStep = 8;
        speedLimit = scaleShort(49);
        speedStep = scaleShort(16);
        speedMax = scaleShort(128);
        segmentCounts = new int[]{1, 4};
        // Totals are four times the counts, {4, 16}; every segment table is sized for the larger
        // of the two.
        segmentTotals = new int[]{segmentCounts[0] * 4, segmentCounts[1] * 4};
        segmentX = new int[3][segmentTotals[1]];
        segmentY = new int[3][segmentTotals[1]];
        segmentWidth = new int[3][segmentTotals[1]];
        segmentColor = new int[3][segmentTotals[1]];
        laneWidth = scaleInt(24);
        laneMargin = scaleInt(8);
        laneOffsets = new int[]{scaleInt(-8), 0, scaleInt(8)};
        laneX = new int[3];
        laneY = new int[3];
        laneScale = new int[3];
        spriteWidths = new int[]{scaleShort(60), scaleShort(32)};
        spriteHeights = new int[]{scaleShort(52), scaleShort(28)};
        turnAngles = new int[][]{{135, 90, 54, 180, 135, 90, 45}, {90, 180, 180, 180, 90}};
        turnDeltas = new int[][]{{90, 180, 270, -360, -270, -180, -90}, {180, -360, -360, -360, -180}};
        curveStart = new int[]{0, 0, 0, 0, 25, 50, 75};
        curveEnd = new int[]{25, 50, 75, 100, 100, 100, 100};
        hillStart = new int[]{0, 0, 0, 0, 50};
        hillEnd = new int[]{50, 100, 100, 100, 100};
        cameraHeight = scaleShort(18);
        cameraDepth = scaleShort(-20);
        rivalX = new int[8];
        rivalY = new int[8];
        rivalSpeed = new int[8];
        rivalLane = new int[8];
        rivalFrame = new int[8];
        rivalActive = new boolean[8];
        positions = new int[3];
        lapCount = 2;
        currentLap = 1;
        viewDistance = scaleShort(200);
        visibilityGrid = new boolean[21][11];
        farPlane = scaleShort(2000);
        shakeTime = 10;
        countdownStep = 24;
        nearPlane = scaleShort(80);
        headerSize = 37;
        dataSize = 772;
        saving = false;
        saveLoaded = false;
        this.display = display;
        this.splashImage = splashImage;
        // lives2 is zeroed before the sound player is built, so it receives 7 + 0.
        lives2 = 0;
        data = new SoundPlayer(lives + lives2, this);
        // Construction ends in the splash state, which the first paint draws.
        setState(-2);
    }

    private void advancePhase() {
        switch (phase) {
            case 0:
                loadResources();
                currentScreen = new MapRenderer(this);
                return;
            case 2:
                loadGame();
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
                finished = true;
                splashImage = null;
                setState(0);
                break;
            default:
                break;
        }
    }

    public final void paint(Graphics graphics) {
        score2++;
        switch (mode) {
            case -2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (splashImage != null) {
                    // Anchor 3 centres the image on the screen midpoint.
                    graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
                }
                // The splash is painted once, then loading begins on the next paint.
                setState(-1);
                break;
            case -1:
                // No splash or bar is drawn while phase 4 is held, so that wait paints nothing.
                if (phase != 4) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (splashImage != null) {
                        graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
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
                updateScreen(graphics);
                break;
            case 1:
                MessageLog.log(new StringBuffer().append("111").append(lives3).toString());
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
        if (cheatIndex == -1 && message != "") {
            graphics.setColor(16711680);
            graphics.setFont(defaultFont);
            graphics.drawString(message, 0, 0, 20);
        }
        MessageLog.log("tu2");
    }

    private void setState(int newMode) {
        this.mode = newMode;
        switch (this.mode) {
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
                // refreshLabels indexes levelTexts by languageIndex, so with no selection and no
                // language yet it would fail on -1; screen 5 is shown instead and labels are left
                // alone.
                if (selectedIndex == -1 && languageIndex == -1) {
                    setScreen(5);
                    return;
                }
                refreshLabels();
                setScreen(0);
                data.play(0, false, true);
                return;
            case 1:
                setState2(0);
                break;
            default:
                break;
        }
    }

    public final void tick() {
        clearKeys();
        // Sound is stopped before setState2(2) is entered.
        if (mode == 1 && lives3 == 1) {
            data.stop();
            setState2(2);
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
            dataStream = new DataInputStream(getClass().getResourceAsStream("/l.dat"));
            entryCount = dataStream.readInt();
            // The count covers five leading strings plus five equal tables; for example 555 gives
            // 110 entries per table.
            entryCount = (entryCount - 5) / 5;
            for (int i = 0; i < 5; i++) {
                dialogLines[4][i] = dataStream.readUTF();
                // Groups 4 and 5 share the same five leading strings; slot 5 of group 4 is filled
                // later by refreshLabels.
                dialogLines[5][i] = dialogLines[4][i];
            }
            levelTexts = new String[5][entryCount];
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < entryCount; j++) {
                    levelTexts[i][j] = dataStream.readUTF();
                }
            }
        } catch (Exception ignored) {}
        closeResource();
        buttonLabels = new String[10];
        for (int i = 0; i < 10; i++) {
            // Button labels come from entries 67 to 76 of the first table, whatever language is
            // chosen later.
            buttonLabels[i] = levelTexts[0][i + 67];
        }
        // languageIndex stays -1 until selectedIndex is set, and must then be 0 to 4 to index the
        // five tables.
        languageIndex = selectedIndex;
    }

    private void refreshLabels() {
        // Reads entries up to 108, so every table needs at least 109 strings.
        dialogLines[0][0] = levelTexts[languageIndex][96];
        dialogLines[0][1] = levelTexts[languageIndex][97];
        dialogLines[0][2] = levelTexts[languageIndex][98];
        dialogLines[0][3] = levelTexts[languageIndex][99];
        dialogLines[0][4] = levelTexts[languageIndex][100];
        dialogLines[0][5] = levelTexts[languageIndex][101];
        dialogLines[1][7] = levelTexts[languageIndex][103];
        // Slot 4 holds entry 95; the difficulty loop below writes 91 + 4 = 95 there too when
        // difficulty is 4, so the order does not matter.
        dialogLines[2][4] = levelTexts[languageIndex][95];
        dialogLines[3][4] = levelTexts[languageIndex][108];
        dialogLines[4][5] = levelTexts[languageIndex][108];
        dialogLines[6][0] = levelTexts[languageIndex][46];
        dialogLines[6][1] = levelTexts[languageIndex][47];
        dialogLines[6][2] = levelTexts[languageIndex][48];
        dialogLines[6][3] = levelTexts[languageIndex][49];
        dialogLines[7][3] = levelTexts[languageIndex][53];
        // Option lines are a label plus a state word: 56 + volumeLevel names the volume, 55 stands
        // for on and 54 for off.
        dialogLines[3][0] = new StringBuffer().append(levelTexts[languageIndex][104]).append(levelTexts[languageIndex][56 + data.volumeLevel]).toString();
        dialogLines[7][0] = new StringBuffer().append(levelTexts[languageIndex][50]).append(levelTexts[languageIndex][56 + data.volumeLevel]).toString();
        if (data.soundEnabled) {
            dialogLines[3][1] = new StringBuffer().append(levelTexts[languageIndex][105]).append(levelTexts[languageIndex][55]).toString();
            dialogLines[7][1] = new StringBuffer().append(levelTexts[languageIndex][51]).append(levelTexts[languageIndex][55]).toString();
        } else {
            dialogLines[3][1] = new StringBuffer().append(levelTexts[languageIndex][105]).append(levelTexts[languageIndex][54]).toString();
            dialogLines[7][1] = new StringBuffer().append(levelTexts[languageIndex][51]).append(levelTexts[languageIndex][54]).toString();
        }
        // Slot 3 of group 3 is set only when nothing is selected; otherwise it keeps its previous
        // text.
        if (selectedIndex == -1) {
            dialogLines[3][3] = levelTexts[languageIndex][107];
        }
        if (hintsOn) {
            dialogLines[3][2] = new StringBuffer().append(levelTexts[languageIndex][106]).append(levelTexts[languageIndex][55]).toString();
            dialogLines[7][2] = new StringBuffer().append(levelTexts[languageIndex][52]).append(levelTexts[languageIndex][55]).toString();
        } else {
            dialogLines[3][2] = new StringBuffer().append(levelTexts[languageIndex][106]).append(levelTexts[languageIndex][54]).toString();
            dialogLines[7][2] = new StringBuffer().append(levelTexts[languageIndex][52]).append(levelTexts[languageIndex][54]).toString();
        }
        // Fills one line per level up to the current difficulty, so difficulty must not exceed 4.
        for (int i = 0; i <= difficulty; i++) {
            dialogLines[2][i] = levelTexts[languageIndex][91 + i];
        }
        // Slots 0 to 6 are cleared before refilling so a lower count leaves no stale entries; slot
        // 7 keeps its fixed text.
        for (int i = 0; i < 7; i++) {
            dialogLines[1][i] = null;
        }
        // Writes numbered entries such as "<label>1", "<label>2" for a count of 2; the count must
        // be at most 7.
        for (int i = 0; i < carSlots[difficulty2]; i++) {
            dialogLines[1][i] = new StringBuffer().append(levelTexts[languageIndex][102]).append(i + 1).toString();
        }
    }
}
