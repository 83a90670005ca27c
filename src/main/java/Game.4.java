import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game
implements Runnable {
    String message = "";
    public GameApp data;
    int screenWidth = 320;
    int screenHeight = 240;
    public boolean running;
    public int state;
    public int selectedIndex = -1;
    boolean gameOver;
    boolean downPressed;
    boolean upPressed;
    boolean leftPressed;
    boolean rightPressed;
    boolean firePressed;
    int[] stageTable = {104, 116, 102, 104, 104, 102, 116, 104};
    int frameCounter = 0;
    public int lives = 5;
    private String[][] texts;
    public int viewWidth = 320;
    public int viewHeight = 160;
    public int cameraX;
    int option;

    /*- настройки сложности -------------------------------------------------*/
    public int difficulty2 = 0;
    public int stage;
    public boolean[] optionEnabled;
    int timer;

    /*- отрисовщик карты ----------------------------------------------------*/
    private MapRenderer currentScreen;
    public int subState;
    int lineCount;
    /**
     * Indexed as mapTiles[column][row] with 15 rows per column; lineCount is the column count.
     */
    public short[][] mapTiles;
    public int bonus;
    public int scrollSpeed;
    public int scrollTarget;
    public int kills;
    /**
     * A nonzero entry makes collisionAt use that tile id's shape instead.
     */
    short[] spriteIds;
    /**
     * Rotation 0 to 3 per tile id, applied by rotateTileType.
     */
    byte[] tileFlags;
    /**
     * Shape 0 to 9 per tile id, tested in collisionAt.
     */
    byte[] spriteFlags;
    short[] preloadList;
    public int baseImageCount;
    public int animImageCount;


    /*- таблицы свойств, читаемые из 1.dat ----------------------------------*/
    short[] tileTypes, animationIds, enemyXs, behaviorIds, enemyTypes, childCount,
    offsetX, offsetY, behavior, itemType;


    /*- спрайты -------------------------------------------------------------*/
    Image[] sprites, spriteImages;
    byte[][] frameData;
    boolean[] loadPending, rawPending, flipPending;


    /*- состояние сущностей -------------------------------------------------*/
    int[] posX, posY;
    short[] entityDX, entityDY;
    boolean[] entityFlag, entityVisible;
    byte[] hitPoints;
    boolean[] active2;
    short[] animTimer;
    byte[] entityFrame;
    short[] entityKinds;
    short[] cooldown;

    public int score;
    int attackPhase;
    int boardWidth;
    int boardHeight;
    int animPhase;
    int allyCount;
    int difficultyScale;
    boolean canContinue;
    boolean bossPhase;
    /**
     * Byte length of each s.dat entry, in file order.
     */
    public int[] entrySizes;

    /**
     * Slot 0 is checked against terrain on its own; the later passes cover slots 1 to 59.
     */
    private void updateHazards() {
        if (this.fixedToInt(this.posX[0]) < this.screenWidth && this.hitPoints[0] > 0) {
            int n5 = 0;
            // The probes sit half of getHalfWidth to each side of the centre, at centre height.
            if (this.collisionAt(this.posX[0] - this.getHalfWidth(0) / 2, this.posY[0], false) == 1 || this.collisionAt(this.posX[0] + this.getHalfWidth(0) / 2, this.posY[0], false) == 1) {
                n5 = 1;
            }
            // Damage is taken only while attackPhase is 0.
            if (n5 != 0 && this.attackPhase == 0) {
                this.hitPoints[0] = (byte)(this.hitPoints[0] - 1);
                this.data.vibrate();
                this.spawnEntity(this.posX[0], this.posY[0], 37);
                int n6 = 0;
                // On a hit every tileType 3 entity is emptied, starting from slot 0.
                while (n6 < 60) {
                    if (this.tileTypes[this.entityKinds[n6]] == 3) {
                        this.entityKinds[n6] = 0;
                    }
                    ++n6;
                }
            }
        }
        // Stage 3 only: entities erase map tile 59 where they touch it, compared as raw tile ids.
        if (this.stage == 3) {
            int n6 = 1;
            while (n6 < 60) {
                if (this.entityKinds[n6] != 0) {
                    // Kinds 169 to 174 test only their centre and skip the corner tests below.
                    if ((this.entityKinds[n6] == 169 || this.entityKinds[n6] == 170 || this.entityKinds[n6] == 171 || this.entityKinds[n6] == 172 || this.entityKinds[n6] == 173 || this.entityKinds[n6] == 174) && this.collisionAt(this.posX[n6], this.posY[n6], true) == 59) {
                        this.setTile(this.posX[n6], this.posY[n6], (short)0);
                    } else {
                        if (this.tileTypes[this.entityKinds[n6]] == 3 || this.tileTypes[this.entityKinds[n6]] == 1) {
                            int n7 = 0;
                            if (this.collisionAt(this.posX[n6] - this.getHalfWidth(n6), this.posY[n6] - this.getHalfHeight(n6), true) == 59) {
                                this.setTile(this.posX[n6] - this.getHalfWidth(n6), this.posY[n6] - this.getHalfHeight(n6), (short)0);
                                n7 = 1;
                            }
                            if (this.collisionAt(this.posX[n6] + this.getHalfWidth(n6), this.posY[n6] - this.getHalfHeight(n6), true) == 59) {
                                this.setTile(this.posX[n6] + this.getHalfWidth(n6), this.posY[n6] - this.getHalfHeight(n6), (short)0);
                                n7 = 1;
                            }
                            if (this.collisionAt(this.posX[n6] - this.getHalfWidth(n6), this.posY[n6] + this.getHalfHeight(n6), true) == 59) {
                                this.setTile(this.posX[n6] - this.getHalfWidth(n6), this.posY[n6] + this.getHalfHeight(n6), (short)0);
                                n7 = 1;
                            }
                            if (this.collisionAt(this.posX[n6] + this.getHalfWidth(n6), this.posY[n6] + this.getHalfHeight(n6), true) == 59) {
                                this.setTile(this.posX[n6] + this.getHalfWidth(n6), this.posY[n6] + this.getHalfHeight(n6), (short)0);
                                n7 = 1;
                            }
                            if (this.collisionAt(this.posX[n6], this.posY[n6], true) == 59) {
                                this.setTile(this.posX[n6], this.posY[n6], (short)0);
                                n7 = 1;
                            }
                            // The listed kinds are removed after erasing at least one tile.
                            if (n7 != 0 && (this.entityKinds[n6] == 29 || this.entityKinds[n6] == 30 || this.entityKinds[n6] == 33 || this.entityKinds[n6] == 31 || this.entityKinds[n6] == 42 || this.entityKinds[n6] == 43 || this.entityKinds[n6] == 44 || this.entityKinds[n6] == 45 || this.entityKinds[n6] == 46 || this.entityKinds[n6] == 47)) {
                                this.removeEnemy(n6);
                            }
                        }
                    }
                }
                ++n6;
            }
        }
        int n = 1;
        while (n < 60) {
            if (this.entityKinds[n] != 0) {
                // && binds tighter than ||, so every tileType 1 entity is tested, while tileType 4
                // is tested only while animTimer is not negative.
                if (this.tileTypes[this.entityKinds[n]] == 1 || this.tileTypes[this.entityKinds[n]] == 4 && this.animTimer[n] >= 0) {
                    // Any entity reaching this point that touches solid terrain at its centre is
                    // removed; the listed kinds leave an effect first.
                    if (this.collisionAt(this.posX[n], this.posY[n], false) == 1) {
                        switch (this.entityKinds[n]) {
                            case 48:
                            case 54:
                            case 55:
                            case 56:
                            case 60:
                            case 61: 
                            case 28: 
                            case 32: {
                                this.spawnEntity(this.posX[n], this.posY[n], 13);
                                break;
                            }
                            case 16: 
                            case 66: 
                            case 67: {
                                this.spawnEntity(this.posX[n], this.posY[n], 36);
                                break;
                            }
                            case 23: 
                            case 24: 
                            case 25: 
                            case 26: 
                            case 27: {
                                this.spawnEntity(this.posX[n], this.posY[n], 35);
                                break;
                            }
                            case 29: 
                            case 30: {
                                this.spawnEntity(this.posX[n], this.posY[n], 36);
                                this.boardHeight = -this.boardWidth;
                                break;
                            }
                            case 15: {
                                this.spawnEntity(this.posX[n], this.posY[n], 10);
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
                                this.spawnEntity(this.posX[n], this.posY[n], 11);
                                break;
                            }
                        }
                        this.removeEnemy(n);
                    }
                }
            }
            ++n;
        }
    }

    /* При bl возвращает номер тайла в точке, иначе 1, если точка попадает в твёрдую часть тайла. */
    private int collisionAt(int n, int n2, boolean bl) {
        try {
            // Positions are stored times 1000, so dividing by 1000 gives whole units measured
            // against tileSize. Adding one tileSize here and subtracting one column below keeps
            // the sum non-negative for points up to a tile left of the screen. Without it,
            // truncating division would fold column -1 into column 0. Example with tileSize 16 and
            // kills 0: x = -5000 gives 11, so column 0 and map column bonus - 1.
            int n3 = n / 1000 + this.currentScreen.tileSize + this.kills;
            int n4 = n2 / 1000;
            int n5 = n3 / this.currentScreen.tileSize;
            int n6 = n4 / this.currentScreen.tileSize;
            if (n6 >= 0 && n6 < 15 && n5 < this.lineCount) {
                int n7 = 0;
                int n8 = this.bonus + n5 - 1;
                int n9 = n6;
                if (n8 >= 0 && n8 < this.lineCount && n9 >= 0 && n9 < 15) {
                    int n10 = this.mapTiles[n8][n9];
                    // The rotation comes from the tile as placed, but the shape comes from the
                    // spriteIds redirect when one is set. A tile can therefore borrow another
                    // tile's outline under its own rotation.
                    int n11 = this.tileFlags[n10];
                    if (this.spriteIds[n10] != 0) {
                        n10 = this.spriteIds[n10];
                    }
                    int n12 = Game.rotateTileType(this.spriteFlags[n10], n11);
                    // Tile mode returns the raw map value from before the redirect, so callers
                    // compare real tile ids such as 59.
                    if (bl) {
                        return this.mapTiles[n8][n9];
                    }
                    // Shapes are: 0 empty, 1 solid, 2 to 5 the top-left, top-right, bottom-left
                    // and bottom-right quarter, 6 top half, 7 bottom half, 8 left half, 9 right
                    // half. Any other value counts as empty. Quarters and halves are tested
                    // against the point's offset inside the tile.
                    switch (n12) {
                        case 0: {
                            return 0;
                        }
                        case 1: {
                            return 1;
                        }
                        case 3: {
                            n7 = n3 % this.currentScreen.tileSize >= this.currentScreen.tileSize / 2 && n4 % this.currentScreen.tileSize < this.currentScreen.tileSize / 2 ? 1 : 0;
                            break;
                        }
                        case 8: {
                            n7 = n3 % this.currentScreen.tileSize < this.currentScreen.tileSize / 2 ? 1 : 0;
                            break;
                        }
                        case 9: {
                            n7 = n3 % this.currentScreen.tileSize >= this.currentScreen.tileSize / 2 ? 1 : 0;
                            break;
                        }
                        case 4: {
                            n7 = n3 % this.currentScreen.tileSize < this.currentScreen.tileSize / 2 && n4 % this.currentScreen.tileSize >= this.currentScreen.tileSize / 2 ? 1 : 0;
                            break;
                        }
                        case 5: {
                            n7 = n3 % this.currentScreen.tileSize >= this.currentScreen.tileSize / 2 && n4 % this.currentScreen.tileSize >= this.currentScreen.tileSize / 2 ? 1 : 0;
                            break;
                        }
                        case 7: {
                            n7 = n4 % this.currentScreen.tileSize >= this.currentScreen.tileSize / 2 ? 1 : 0;
                            break;
                        }
                        case 6: {
                            n7 = n4 % this.currentScreen.tileSize < this.currentScreen.tileSize / 2 ? 1 : 0;
                            break;
                        }
                        case 2: {
                            n7 = n3 % this.currentScreen.tileSize < this.currentScreen.tileSize / 2 && n4 % this.currentScreen.tileSize < this.currentScreen.tileSize / 2 ? 1 : 0;
                        }
                    }
                    return n7 != 0 ? 1 : 0;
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
    private static int rotateTileType(int tileType, int rotation) {
        // Rotation 1 swaps top and bottom, 2 swaps left and right, and 3 does both. For example,
        // the top-left quarter 2 becomes 4, 3 or 5. Rows are indexed by shape, so a shape above 9
        // throws, and a rotation outside 0..3 yields 0, which is empty.
        if (rotation == 0) return tileType;
        int[][] tileRotateA = new int[][]{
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
            case 1: return tileRotateA[tileType][0];
            case 2: return tileRotateA[tileType][1];
            case 3: return tileRotateA[tileType][2];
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
        int worldTileX = (screenX + this.currentScreen.tileSize + this.kills) / this.currentScreen.tileSize;
        int worldTileY = screenY / this.currentScreen.tileSize;
        int screenTileX = this.bonus + worldTileX - 1;
        this.mapTiles[screenTileX][worldTileY] = tile;
        // The map and the drawn scroll change together so the picture matches the new collision.
        this.currentScreen.drawScroll(x, y, tile, true);
    }

    private void drawScene(Graphics g) {
        this.currentScreen.paint(g);
        // optionEnabled is indexed from stage 1. On stage 1 the shaded rows stop once bonus plus
        // viewWidth/16 reaches 104; with viewWidth 320 that happens at bonus 84.
        if (this.optionEnabled[this.stage - 1] && (this.stage != 1 || this.bonus + this.viewWidth / 16 < 104)) {
            this.drawShadedRows(g);
        }
    }

    private void loadSprites() {
        this.allocEntityArrays();
        // Per-kind tables hold 384 entries, so entity kinds must stay below 384.
        this.tileTypes = new short[384];
        this.animationIds = new short[384];
        this.enemyXs = new short[384];
        this.behaviorIds = new short[384];
        this.enemyTypes = new short[384];
        this.childCount = new short[384];
        this.offsetX = new short[384];
        this.offsetY = new short[384];
        this.behavior = new short[384];
        this.itemType = new short[384];
        this.sprites = new Image[this.baseImageCount + this.animImageCount];
        this.spriteImages = new Image[this.baseImageCount + this.animImageCount];
        this.frameData = new byte[this.baseImageCount + this.animImageCount][];
        this.loadImages(false);
        short[] tableData = readShortTable("1.dat");
        // 1.dat is a run of 384-entry blocks read by offset. The block at 2304 is not read, and
        // the file must hold at least 4224 values.
        System.arraycopy(tableData, 0, this.tileTypes, 0, 384);
        System.arraycopy(tableData, 384, this.animationIds, 0, 384);
        System.arraycopy(tableData, 768, this.enemyXs, 0, 384);
        System.arraycopy(tableData, 1152, this.behaviorIds, 0, 384);
        System.arraycopy(tableData, 1536, this.enemyTypes, 0, 384);
        System.arraycopy(tableData, 1920, this.childCount, 0, 384);
        System.arraycopy(tableData, 2688, this.offsetX, 0, 384);
        System.arraycopy(tableData, 3072, this.offsetY, 0, 384);
        System.arraycopy(tableData, 3456, this.behavior, 0, 384);
        System.arraycopy(tableData, 3840, this.itemType, 0, 384);
    }

    private void loadLevel2() {
        // The pending flags must exist before preloadFrames marks them. loadImages(true) then
        // drops loadPending and rawPending, so preloading again needs this method to run again.
        this.loadPending = new boolean[this.sprites.length];
        this.rawPending = new boolean[this.sprites.length];
        this.flipPending = new boolean[this.sprites.length];
        for (int n = 0; n < this.preloadList.length; ++n) {
            if (this.preloadList[n] == 0) continue;
            this.preloadFrames(this.preloadList[n]);
        }
        this.loadImages(true);
        // Everything except tileType 3 entities is cleared once the new images are in place.
        this.clearEntities(false);
    }

    /**
     * With bl false only tileType 3 entities survive; with bl true every slot is emptied.
     */
    private void clearEntities(boolean bl) {
        int n = 0;
        while (n < 60) {
            if (this.tileTypes[this.entityKinds[n]] != 3) {
                this.entityKinds[n] = 0;
            } else if (bl) {
                this.entityKinds[n] = 0;
            }
            ++n;
        }
    }

    private void loadImages(boolean bl) {
        byte[] byArray;
        int n2;
        // Entries in s.dat sit back to back with sizes from entrySizes, so each read resumes where
        // the last one ended.
        this.openResource("/s.dat", true);
        if (bl) {
            this.skipToEntry(this.baseImageCount);
            int n3 = 0;
            n2 = this.baseImageCount;
            while (n2 < this.baseImageCount + this.animImageCount) {
                if (this.loadPending[n2] || this.rawPending[n2]) {
                    // Once an entry has been passed without reading, the stream must be
                    // repositioned before the next read. Runs of pending entries are read straight
                    // through.
                    if (n3 != 0) {
                        this.skipToEntry(n2);
                        n3 = 0;
                    }
                    byArray = this.readBytes(this.entrySizes[n2], true);
                    if (this.rawPending[n2]) {
                        this.frameData[n2] = byArray;
                    } else {
                        try {
                            try {
                                // A frame that fails to decode stays null without stopping the
                                // load.
                                this.sprites[n2] = Image.createImage(byArray, 0, byArray.length);
                            }
                            catch (Exception exception) {}
                            // The plain image is decoded first because this copy overwrites bytes
                            // 41 through 805 of the same buffer with 0xFF. An entry shorter than
                            // 806 bytes fails here and ends in the RuntimeException.
                            if (this.flipPending[n2]) {
                                for (int i = 41; i < 806; ++i) {
                                    byArray[i] = -1;
                                }
                                this.spriteImages[n2] = Image.createImage(byArray, 0, byArray.length);
                            }
                        }
                        catch (Exception exception) {
                            throw new RuntimeException("i tak zonk");
                        }
                    }
                } else {
                    n3 = 1;
                }
                ++n2;
            }
            this.loadPending = null;
            this.rawPending = null;
        } else {
            n2 = 0;
            // On the startup path the first baseImageCount entries are decoded in order, and a
            // decode failure here is not caught.
            while (n2 < this.baseImageCount) {
                byArray = this.readBytes(this.entrySizes[n2], true);
                this.sprites[n2] = Image.createImage(byArray, 0, byArray.length);
                ++n2;
            }
        }
        this.closeResource();
    }

    private void preloadFrames(int n) {
        int n2 = 0;
        // Marks every not yet loaded frame of kind n, then follows childCount, which holds the
        // kind of the attached entity rather than a count. A chain that loops back recurses
        // without end.
        while (n2 < AnimationData.frames[this.animationIds[n]].length) {
            if (this.sprites[AnimationData.frames[this.animationIds[n]][n2]] == null) {
                this.loadPending[AnimationData.frames[this.animationIds[n]][n2]] = true;
                // The second copy is requested for the same kinds whose hit points addEntity
                // scales: tileType 5 or 6 with itemType above 1 and not 127.
                if ((this.tileTypes[n] == 5 || this.tileTypes[n] == 6) && this.itemType[n] > 1 && (this.itemType[n] != Byte.MAX_VALUE)) {
                    this.flipPending[AnimationData.frames[this.animationIds[n]][n2]] = true;
                }
            }
            ++n2;
        }
        if (this.childCount[n] > 0) {
            this.preloadFrames(this.childCount[n]);
        }
    }

    private int spawnEntity(int n, int n2, int n3) {
        // Spawns at rest with no parent slot.
        return this.addEntity(n, n2, 0, 0, n3, -1);
    }

    private int addEntity(int n, int n2, int n3, int n4, int n5, int n6) {
        int n7 = -1;
        // Takes the first slot whose kind is 0 and returns its index, or 60 when no slot was
        // taken. Kinds 116 and 119 only ever use slots 59 and 58.
        while (++n7 < 60) {
            if (n5 == 116) {
                n7 = 59;
            }
            if (n5 == 119) {
                n7 = 58;
            }
            if (this.entityKinds[n7] != 0) continue;
            // offsetX and offsetY are added in whole units, and enemyTypes moves the spawn left in
            // steps of 16. For example, enemyTypes 2 shifts it 32 units.
            this.posX[n7] = n + Game.intToFixed(this.offsetX[n5]);
            int[] nArray = this.posX;
            int n8 = n7;
            nArray[n8] = nArray[n8] - Game.intToFixed(this.enemyTypes[n5] * 16);
            this.posY[n7] = n2 + Game.intToFixed(this.offsetY[n5]);
            // Kind 323 starts 1000 smaller in y, which is one whole unit at the scale used in
            // collisionAt.
            if (n5 == 323) {
                int[] nArray2 = this.posY;
                int n9 = n7;
                nArray2[n9] = nArray2[n9] - 1000;
            }
            this.entityDX[n7] = (short)n3;
            this.entityDY[n7] = (short)n4;
            this.entityFlag[n7] = n5 == 133 || n5 == 135 || n5 == 136 || n5 == 188;
            this.entityVisible[n7] = false;
            byte by = (byte)this.itemType[n5];
            // This applies to tileType 5 or 6 with more than 1 point, 127 excluded. Half the hit
            // points stay and the other half is scaled by difficultyScale. difficulty2 then adds
            // 16 per level only while the total stays under 126, so this addition cannot wrap the
            // byte. Example: 20 points with difficulty2 2 gain 32 only if the scaled value is
            // below 94.
            if (by > 1 && by != Byte.MAX_VALUE && (this.tileTypes[n5] == 6 || this.tileTypes[n5] == 5)) {
                by =(byte) (by / 2 + Game.fixedToInt((by / 2 * this.difficultyScale)));
                if (this.difficulty2 * 16 + by < 126) {
                    by =(byte) (by + this.difficulty2 * 16);
                }
            }
            this.hitPoints[n7] = by;
            this.active2[n7] = false;
            this.animTimer[n7] = 0;
            this.entityFrame[n7] = 0;
            this.entityKinds[n7] = (short)n5;
            // cooldown receives the parent slot, or -1 for standalone spawns.
            this.cooldown[n7] = (short)n6;
            // The child takes childCount as its kind and starts at the parent's final position
            // with the same velocity. It may land in a lower slot. The slot returned is still the
            // parent's.
            if (this.childCount[n5] > 0) {
                this.addEntity(this.posX[n7], this.posY[n7], n3, n4, this.childCount[n5], n7);
            }
            break;
        }
        return n7;
    }

    /**
     * Kind 0 counts empty slots.
     */
    private int countType(int n) {
        int n2 = 0;
        int n3 = 0;
        while (n3 < 60) {
            if (this.entityKinds[n3] == n) {
                ++n2;
            }
            ++n3;
        }
        return n2;
    }

    private void recalcDifficulty() {
        // The scale grows with difficulty2, with each stage above 1 and with allyCount, and the
        // sum is multiplied by 10. Every live entity also moves one step here.
        int n = 33 * this.difficulty2;
        int n2 = 16 * (this.stage - 1);
        int n3 = 33 * this.allyCount;
        this.difficultyScale = Game.mulFixed(n, 350) + Game.mulFixed(n2, 250) + Game.mulFixed(n3, 400);
        this.difficultyScale *= 10;
        int n4 = 0;
        while (n4 < 60) {
            if (this.entityKinds[n4] > 0) {
                this.moveEntity(n4);
            }
            ++n4;
        }
    }

    private void updateEntities() {
        // Entities run grouped by tileType 0 to 10, lower types first, and kinds with any other
        // type never update. The kind is checked again before each step because the step before
        // may have removed the entity.
        int n = 0;
        while (n < 11) {
            int n2 = 0;
            while (n2 < 60) {
                if (this.tileTypes[this.entityKinds[n2]] == n) {
                    if (this.entityKinds[n2] > 0) {
                        this.despawnIfOffscreen(n2);
                    }
                    if (this.entityKinds[n2] > 0) {
                        this.updateEnemyAi(n2);
                    }
                    if (this.entityKinds[n2] > 0) {
                        this.touchEntity(n2);
                    }
                }
                ++n2;
            }
            ++n;
        }
        // attackPhase counts down only while nonzero, and a negative value moves further from
        // zero.
        if (this.attackPhase != 0) {
            --this.attackPhase;
        }
        this.updateWave();
    }

    private void drawEntities(Graphics g) {
        // Drawing follows tileType order, so higher types are painted over lower ones. Type 3 is
        // drawn only when attackPhase is even, so it blinks while attackPhase counts, and odd
        // negative values hide it too.
        int n = 0;
        while (n < 11) {
            int n2 = 0;
            while (n2 < 60) {
                if (this.tileTypes[this.entityKinds[n2]] == n && (n == 3 ? this.attackPhase % 2 == 0 : !(this.posY[n2] + this.getHalfHeight(n2) - this.cameraX < 0 || Game.fixedToInt(this.posY[n2] - this.getHalfHeight(n2)) - this.cameraX > this.viewHeight))) {
                    this.drawEnemy(g, n2);
                }
                ++n2;
            }
            ++n;
        }
    }

    private void allocEntityArrays() {
        // Sixty slots share one index across these parallel arrays. A kind of 0 marks a free slot,
        // and updateHazards handles slot 0 apart from the rest.
        this.posX = new int[60];
        this.posY = new int[60];
        this.entityDX = new short[60];
        this.entityDY = new short[60];
        this.entityFlag = new boolean[60];
        this.entityVisible = new boolean[60];
        this.hitPoints = new byte[60];
        this.active2 = new boolean[60];
        this.animTimer = new short[60];
        this.entityFrame = new byte[60];
        this.entityKinds = new short[60];
        this.cooldown = new short[60];
    }

    private void touchEntity(int n) {
        // Acts only once hit points reach 0 or less, chosen by tileType. Types without a case keep
        // the entity.
        if (this.hitPoints[n] <= 0) {
            switch (this.tileTypes[this.entityKinds[n]]) {
                case 4: {
                    switch (this.entityKinds[n]) {
                        case 15: {
                            this.spawnEntity(this.posX[n], this.posY[n], 10);
                            break;
                        }
                    }
                    this.removeEnemy(n);
                    break;
                }
                case 5: {
                    // For example, itemType 3 adds 600.
                    this.score += this.itemType[this.entityKinds[n]] * 200;
                    switch (this.entityKinds[n]) {
                        case 20: 
                        case 21: {
                            this.spawnEntity(this.posX[n], this.posY[n], 36);
                            break;
                        }
                        default: {
                            // The drop is chosen by group, and the switch after it adds a second,
                            // separate drop for kinds 193 to 197 and 97.
                            switch (this.entityKinds[n]) {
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
                                    this.spawnEntity(this.posX[n], this.posY[n], 38);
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
                                    this.spawnEntity(this.posX[n], this.posY[n], 137);
                                    break;
                                }
                                default: {
                                    this.spawnEntity(this.posX[n], this.posY[n], 39);
                                }
                            }
                            switch (this.entityKinds[n]) {
                                case 193: {
                                    this.spawnEntity(this.posX[n], this.posY[n], 50);
                                    break;
                                }
                                case 194: {
                                    this.spawnEntity(this.posX[n], this.posY[n], 51);
                                    break;
                                }
                                case 195: {
                                    this.spawnEntity(this.posX[n], this.posY[n], 53);
                                    break;
                                }
                                case 196: {
                                    this.spawnEntity(this.posX[n], this.posY[n], 52);
                                    break;
                                }
                                case 197: {
                                    this.spawnEntity(this.posX[n], this.posY[n], 40);
                                    break;
                                }
                                case 97: {
                                    this.spawnEntity(this.posX[n], this.posY[n], 49);
                                }
                            }
                        }
                    }
                    this.removeEnemy(n);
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
                            // Without canContinue the entity stays at 0 or fewer hit points and is
                            // checked again on the next call.
                            if (!this.canContinue) break;
                            this.bossPhase = true;
                            this.buildOccupancyGrid();
                            this.score += 15000;
                            // A value of -1 only counts further down, so the terrain damage in
                            // updateHazards stays off.
                            this.attackPhase = -1;
                            break;
                        }
                        this.spawnEntity(this.posX[n], this.posY[n], 38);
                        this.removeEnemy(n);
                        break;
                    }
                    // The stage 4 and 6 bosses are kinds 300 and 312. On other stages any type 6
                    // starts boss phase.
                    if (this.stage == 4) {
                        if (this.entityKinds[n] == 300) {
                            if (!this.canContinue) break;
                            this.bossPhase = true;
                            this.buildOccupancyGrid();
                            this.score += 5000;
                            this.attackPhase = -1;
                            break;
                        }
                        this.spawnEntity(this.posX[n], this.posY[n], 39);
                        this.removeEnemy(n);
                        break;
                    }
                    if (this.stage == 6) {
                        if (this.entityKinds[n] == 312) {
                            if (!this.canContinue) break;
                            this.bossPhase = true;
                            this.buildOccupancyGrid();
                            this.score += 5000;
                            this.attackPhase = -1;
                            break;
                        }
                        this.spawnEntity(this.posX[n], this.posY[n], 39);
                        this.removeEnemy(n);
                        break;
                    }
                    if (!this.canContinue) break;
                    this.bossPhase = true;
                    this.buildOccupancyGrid();
                    this.score += 5000;
                    this.attackPhase = -1;
                    break;
                }
                case 1: {
                    switch (this.entityKinds[n]) {
                        case 29: 
                        case 30: {
                            this.spawnEntity(this.posX[n], this.posY[n], 36);
                            this.boardHeight = -this.boardWidth;
                            break;
                        }
                    }
                    this.removeEnemy(n);
                }
            }
        }
    }

    private void moveEntity(int n) {
        if (this.bossPhase && this.tileTypes[this.entityKinds[n]] == 6) {
            this.entityDX[n] = 0;
            this.entityDY[n] = 0;
            // In boss phase type 6 entities stop, and the frame is stepped back so the advance
            // below leaves it unchanged.
            int n2 = n;
            this.entityFrame[n2] =(byte) (this.entityFrame[n2] - 1);
        } else {
            this.updateBehavior(n);
            this.stepEntity(n);
        }
        int[] nArray = this.posX;
        int n3 = n;
        nArray[n3] = nArray[n3] + this.entityDX[n];
        int[] nArray2 = this.posY;
        int n4 = n;
        nArray2[n4] = nArray2[n4] + this.entityDY[n];
        short[] sArray = this.animTimer;
        int n5 = n;
        // animTimer is a short. Past 32767 it turns negative, which ends the tileType 4 terrain
        // check in updateHazards.
        sArray[n5] =(short) (sArray[n5] + 1);
        // This method only sets entityVisible and addEntity clears it, so it records that the
        // entity has entered the view at least once.
        if (this.posX[n] + this.getHalfWidth(n) >= 0 && this.posX[n] - this.getHalfWidth(n) <= Game.intToFixed(this.viewWidth) && this.posY[n] + this.getHalfHeight(n) >= 0 && this.posY[n] - this.getHalfHeight(n) <= Game.intToFixed(this.viewHeight)) {
            this.entityVisible[n] = true;
        }
        if (this.entityKinds[n] != 1) {
            int n6 = n;
            this.entityFrame[n6] =(byte) (this.entityFrame[n6] + 1);
            if (this.entityFrame[n] == AnimationData.frames[this.animationIds[this.entityKinds[n]]].length) {
                // At the end of its frame list a tileType 8 entity is removed, so it plays once;
                // other types loop.
                if (this.tileTypes[this.entityKinds[n]] == 8) {
                    this.removeEnemy(n);
                } else {
                    this.entityFrame[n] = 0;
                }
            }
        }
        // animPhase cycles 0 to 3 and advances once per moved entity, not once per frame.
        ++this.animPhase;
        if (this.animPhase == 4) {
            this.animPhase = 0;
        }
    }

}
