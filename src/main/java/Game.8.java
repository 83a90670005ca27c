import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Game implements Runnable {
    String statusText = "";
    public Settings settings;
    public Display display;
    int screenWidth = 320;
    int screenHeight = 240;
    public boolean debugDisplay;
    public int score;
    public int selection = -1;
    public int screenId = 0;
    public int gameState;
    private boolean resourcesLoaded;
    private int platformType;
    boolean selectPressed;
    boolean leftSoftPressed;
    boolean rightSoftPressed;
    boolean upPressed;
    boolean downPressed;
    boolean leftPressed;
    boolean rightPressed;
    boolean actionPressed;
    boolean extraKeyPressed;
    // key codes that have to be typed in order to enable the cheats
    int[] cheatCode = {104, 116, 102, 104, 104, 102, 116, 104};
    // -1 once the cheat code has been entered
    int cheatProgress = 0;
    public int lives = 5;
    public int overlayState;
    private String[][] pages;
    private String[] highScoreNames;
    private int[] highScores = {174500, 168600, 159700, 117900, 100500, 98900, 92000, 80000, 76000, 75000};
    private String playerName = "_______";
    private int languageIndex = -1;
    private String[][] texts;
    public int viewWidth = 320;
    public int viewHeight = 160;
    public int scrollY;
    public int scrollX;
    int subState;
    public int lastLevel = 0;
    public int stage;
    private int unlockedWorld = 0;
    private int[] levelProgress = {1, 1, 1, 1};
    private boolean restartPending;
    boolean ready;
    int timer;
    private MapRenderer mapRenderer;
    public int kills;
    int frame;
    public int targetIndex;
    boolean levelEnded;
    public int maxHealth;
    public int health;
    public int hitCount;
    public int bonus;
    short[] animOffsets;
    int[] objectX;
    int[] objectY;
    short[] objectVelX;
    short[] objectVelY;
    byte[] objectFrame;
    short[] objectAnim;
    int mapWidth;
    int mapHeight;
    public int objectCount;
    int enemyCount;
    int invincibleTimer;
    boolean fullRepaint;
    Image iconImage;
    Image[] digitImages;
    Image bannerImage;
    Image cursorImage;
    boolean autoFire;
    int autoFireTimer;
    boolean autoFireShot;
    boolean charging;
    boolean shotRequested;
    int weaponLevel;
    boolean firstCompanionSpawned;
    boolean secondCompanionSpawned;
    int firstCompanion;
    int secondCompanion;
    boolean debugToggle;
    int partnerStage;
    int chargeLevel;
    final int chargeThreshold;
    final int chargeStep;
    final int maxCharge;
    int chargeEffect;
    int partnerIndex;
    boolean skipLevel;
    final int[] slashWidths;
    final int[] slashHeights;
    final int[][] slashStartAngles;
    final int[][] slashArcAngles;
    int[] slashX;
    int[] slashY;
    int[] slashFrame;
    int[] slashType;
    int[] slashPower;
    boolean[] slashFriendly;
    short[] sineTable;
    private DataInputStream packStream;
    private int headerInsertPos;
    private int headerLength;
    private byte[] sharedHeader;
    private int entryCount;
    private int packPosition;
    public int[] entryOffsets;
    public int[] entrySizes;
    public boolean settingsChecked;

    private void updateSlash(int index) {
        int direction = 1;
        // Direction comes from where the partner object sits relative to object 0: -1 when it is
        // to the left.
        if (objectX[partnerIndex] < objectX[0]) {
            direction = -1;
        }
        // The frame is advanced before use. A slash is removed once its frame reaches the length
        // of its angle table, so drawSlash always indexes inside that table.
        slashFrame[index]++;
        switch (slashType[index]) {
            case 0:
                // A type 0 slash follows object 0's velocity for its first three frames. On frame
                // 4 it emits a hit ahead of it in the facing direction.
                if (slashFrame[index] < 4) {
                    slashX[index] += fixedToInt(objectVelX[0]);
                    slashY[index] += fixedToInt(objectVelY[0]);
                }
                if (slashFrame[index] == 4) {
                    int offset;
                    if (direction == -1) {
                        offset = 0 - slashWidths[1];
                    } else {
                        offset = 0 + slashWidths[0];
                    }
                    spawnHit(index, slashX[index] + offset, fixedToInt(objectY[0]) - slashHeights[1] / 2, 1, slashPower[index], true);
                }
                if (slashFrame[index] == slashStartAngles[0].length) {
                    removeSlash(index);
                    return;
                }
                break;
            case 1:
                // A type 1 slash hits only on frame 2, and only while still on screen in its
                // direction. The friendly flag is passed inverted.
                if (slashFrame[index] == 2 && (slashX[index] < screenWidth && direction == 1 || slashX[index] > 0 && direction == -1)) {
                    spawnHit(index, slashX[index] + slashWidths[1] * direction, slashY[index], 1, slashPower[index], !slashFriendly[index]);
                }
                if (slashFrame[index] == slashStartAngles[1].length) {
                    removeSlash(index);
                }
                break;
            default:
                break;
        }
    }

    private void drawSlashes(Graphics graphics) {
        // There are eight slash slots, and a type of -1 marks a free slot.
        for (int i = 0; i < 8; i++) {
            if (slashType[i] != -1) {
                drawSlash(graphics, i);
            }
        }
    }

    private void drawSlash(Graphics graphics, int index) {
        int step = slashFrame[index];
        // the animation runs backwards when facing left
        if (objectX[partnerIndex] < objectX[0]) {
            step = slashStartAngles[slashType[index]].length - step - 1;
        }
        int x = slashX[index];
        int y = slashY[index];
        int width = slashWidths[slashType[index]];
        int height = slashHeights[slashType[index]];
        int startAngle = slashStartAngles[slashType[index]][step];
        int arcAngle = slashArcAngles[slashType[index]][step];
        if (slashFriendly[index]) {
            graphics.setColor(0, 148, 148);
        } else {
            graphics.setColor(239, 0, 0);
        }
        // Five arcs, offset horizontally from -2 to +2, give the stroke thickness: outer colour,
        // inner colour, then white in the centre. Only the vertical scroll is applied.
        graphics.drawArc(x - 2, y - scrollY, width, height, startAngle, arcAngle);
        graphics.drawArc(x + 2, y - scrollY, width, height, startAngle, arcAngle);
        if (slashFriendly[index]) {
            graphics.setColor(107, 189, 255);
        } else {
            graphics.setColor(239, 156, 156);
        }
        graphics.drawArc(x - 1, y - scrollY, width, height, startAngle, arcAngle);
        graphics.drawArc(x + 1, y - scrollY, width, height, startAngle, arcAngle);
        graphics.setColor(255, 255, 255);
        graphics.drawArc(x, y - scrollY, width, height, startAngle, arcAngle);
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

    private void updateCharge(int offsetX) {
        shotRequested = false;
        if (actionPressed) {
            // The level grows by 4 per call and can pass maxCharge by up to 3. chargeEffect is -1
            // when no effect object exists.
            if (chargeLevel < maxCharge) {
                chargeLevel += 4;
            }
            if (chargeEffect == -1 && chargeLevel > chargeThreshold / 2) {
                chargeEffect = spawnObject(objectX[0] + offsetX, objectY[0], 0, 0, 2, 0);
            }
            charging = true;
            return;
        }
        if (charging) {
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
                spawn(objectX[0] + offsetX, objectY[0], 23 + power);
            }
            charging = false;
            chargeLevel = 0;
            if (chargeEffect != -1) {
                removeObject(chargeEffect);
                chargeEffect = -1;
            }
        }
    }

    private void spawnCompanions() {
        // The first call spawns type 9 and the second type 41. Later calls do nothing.
        if (firstCompanionSpawned) {
            if (!secondCompanionSpawned) {
                secondCompanion = spawn(objectX[0], objectY[0], 41);
                secondCompanionSpawned = true;
                return;
            }
        } else {
            firstCompanion = spawn(objectX[0], objectY[0], 9);
            firstCompanionSpawned = true;
        }
    }

    private void advancePartner() {
        if (partnerStage < 3) {
            partnerStage++;
            if (partnerStage == 1) {
                // Stage 1 spawns the partner 32 pixels left of the origin, at half the view
                // height.
                partnerIndex = spawn(-intToFixed(32), intToFixed(viewHeight / 2), 7);
                return;
            }
            int shift;
            if (partnerStage == 2) {
                objectAnim[partnerIndex] = 6;
                // The x shift is the difference between the animation offsets, so the sprite stays
                // anchored when its animation changes. The shift is mirrored when the partner is
                // left of object 0.
                shift = animOffsets[6] - animOffsets[7];
            } else {
                objectAnim[partnerIndex] = 4;
                shift = animOffsets[4] - animOffsets[6];
            }
            if (objectX[partnerIndex] < objectX[0]) {
                shift = -shift;
            }
            objectX[partnerIndex] += intToFixed(shift);
            objectFrame[partnerIndex] = 0;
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
        // entry 60.
        int degrees = Math.abs(angle) / 1000 % 360;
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
        try {
            RecordStore store = RecordStore.openRecordStore("s", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            // The field order here must match loadSettings exactly.
            output.writeInt(settings.volume);
            output.writeBoolean(settings.soundOn);
            output.writeBoolean(autoFire);
            // Only the first three levelProgress entries are stored.
            for (int i = 0; i < 3; i++) {
                output.writeInt(levelProgress[i]);
            }
            output.writeInt(unlockedWorld);
            output.writeInt(lastLevel);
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
            Alert alert = new Alert(texts[languageIndex][110], texts[languageIndex][109], null, AlertType.WARNING);
            // -2 is Alert.FOREVER, so the warning stays until dismissed.
            alert.setTimeout(-2);
            display.setCurrent(alert);
            return;
        }
    }

    private void loadSettings() {
        // This is set before reading, so it is true even when no store exists yet.
        settingsChecked = true;
        try {
            RecordStore store = RecordStore.openRecordStore("s", false);
            byte[] record = store.getRecord(1);
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(stream);
            // If a read fails partway, fields already read keep their loaded values and the rest
            // keep their defaults.
            settings.volume = input.readInt();
            settings.soundOn = input.readBoolean();
            autoFire = input.readBoolean();
            for (int i = 0; i < 3; i++) {
                levelProgress[i] = input.readInt();
            }
            unlockedWorld = input.readInt();
            lastLevel = input.readInt();
            playerName = input.readUTF();
            for (int i = 0; i < highScoreNames.length; i++) {
                highScoreNames[i] = input.readUTF();
                highScores[i] = input.readInt();
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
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
            if (overlayState == 0 && cheatProgress >= 0 && pressed && fromKeypad && screenId == 42) {
                if (keyCode == cheatCode[cheatProgress]) {
                    cheatProgress++;
                    if (cheatProgress == cheatCode.length) {
                        cheatProgress = -1;
                        unlockedWorld = 3;
                        // The loop covers all four entries of levelProgress.
                        for (int i = 0; i <= 3; i++) {
                            levelProgress[i] = 7;
                        }
                        updateUnlocks();
                    }
                } else {
                    // A wrong key restarts the sequence from the beginning, even if it matches the
                    // first code.
                    cheatProgress = 0;
                }
            }
            // Presses from the keypad are always handled. Releases, and events not from the
            // keypad, are handled only in gameState 1 with subState 1. Elsewhere a flag stays set
            // until clearKeys.
            if (fromKeypad && pressed || fromKeypad && !pressed && gameState == 1 && subState == 1 || !fromKeypad && gameState == 1 && subState == 1) {
                switch (keyCode) {
                    case -7:
                        rightSoftPressed = pressed;
                        return;
                    case -6:
                        leftSoftPressed = pressed;
                        // With cheats on, this press ends invincibility and is not kept as
                        // soft-key input.
                        if (cheatProgress == -1 && invincibleTimer > 0 && pressed) {
                            invincibleTimer = 0;
                            clearKeys();
                            return;
                        }
                        break;
                    case -5:
                        selectPressed = pressed;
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
                            // This sets skipLevel on any press, whatever the cheat state.
                            skipLevel = true;
                            clearKeys();
                            return;
                        }
                        break;
                    case 110:
                        if (cheatProgress == -1 && pressed) {
                            debugDisplay = !debugDisplay;
                            clearKeys();
                            return;
                        }
                        break;
                    case 114:
                        if (cheatProgress == -1 && pressed) {
                            if (weaponLevel == 3) {
                                weaponLevel = 0;
                            } else {
                                weaponLevel++;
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
                        if (cheatProgress == -1 && invincibleTimer > 0 && pressed) {
                            invincibleTimer = 0;
                            clearKeys();
                            return;
                        }
                        if (cheatProgress == -1 && invincibleTimer == 0 && pressed) {
                            // 9999 marks invincibility as switched on. The first branch above
                            // switches it off again.
                            invincibleTimer = 9999;
                            clearKeys();
                            return;
                        }
                        break;
                    case 121:
                        if (cheatProgress == -1 && pressed) {
                            debugToggle = !debugToggle;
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
        selectPressed = false;
        leftSoftPressed = false;
        rightSoftPressed = false;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        actionPressed = false;
        extraKeyPressed = false;
    }

    public final void run() {
        // Resources load only on the first run. The per-level setup below repeats on every run.
        if (!resourcesLoaded) {
            iconImage = loadImage("/misc.dat", 2);
            bannerImage = loadImage("/misc.dat", 3);
            cursorImage = loadImage("/misc.dat", 4);
            openPack("/misc.dat", true);
            skipToEntry(5);
            // Digit images are entries 5 to 14, read back to back without skipping. They must be
            // stored contiguously and in order. digitImages must already hold 10 slots.
            for (int i = 0; i < 10; i++) {
                byte[] data = readPackBytes(entrySizes[5 + i], true);
                digitImages[i] = Image.createImage(data, 0, data.length);
            }
            closePack();
            loadTexts();
            loadLevels();
            loadSprites();
            loadSounds();
            loadSineTable();
            resourcesLoaded = true;
        }
        System.out.print("Begin Map_init()...");
        initMap();
        System.out.print("Begin SpriteManager_init()...");
        initSpriteManager();
        System.out.print("Begin mapRenderer.init()...");
        mapRenderer.init();
        System.out.print("Begin misc tasks...");
        levelEnded = false;
        health = maxHealth;
        hitCount = 0;
        bonus = 0;
        if (restartPending) {
            setState(0);
            restartPending = false;
        } else {
            setState(2);
        }
        fullRepaint = true;
        // Clearing keys keeps presses made during loading from carrying into the new state. ready
        // is set last, once everything else is in place.
        clearKeys();
        ready = true;
    }
}
