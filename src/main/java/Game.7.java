import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game implements Runnable {

    // ═══════════════════════════════════════════════════════════════
    // 屏幕 / 显示相关
    // ═══════════════════════════════════════════════════════════════

    String text = "";

    /** 屏幕宽度 */
    int screenWidth = 320;

    /** 屏幕高度 */
    int screenHeight = 240;

    public boolean active;

    public int score2;

    /** 默认字体 */
    private Font font = Font.getFont(0, 0, 16);

    // ═══════════════════════════════════════════════════════════════
    // 游戏状态标志
    // ═══════════════════════════════════════════════════════════════

    private boolean paused;

    boolean gameOver;

    boolean hasNext;

    boolean hasPrevious;

    boolean attacking;

    boolean dying;

    int[] cycleFrames = {104, 116, 102, 104, 104, 102, 116, 104};

    int cheatIndex = 0;

    public int lives2 = 5;

    /**
     * 分数表，首项作为面板上显示的最高分
     */
    private int[] scoreTable = {174500, 168600, 159700, 117900, 100500, 98900, 92000, 80000, 76000, 75000};

    // ═══════════════════════════════════════════════════════════════
    // 视口 / 摄像机
    // ═══════════════════════════════════════════════════════════════

    /** 视口宽度 */
    public int viewWidth = 320;
    /** 视口高度 */
    public int viewHeight = 160;

    /** 摄像机Y偏移 */
    public int cameraX;
    public int cameraX2;

    int phase;

    public int difficulty2 = 0;

    public int stage;

    int frameCounter;

    public int bonus;

    int difficulty3;

    int timer;

    int recoil;

    int bulletCount;

    boolean autoPlay;

    public int startX;

    public int ammo;

    public int endX;

    public int endY;

    public int combo;

    public int animImageCount;

    // ═══════════════════════════════════════════════════════════════
    // 实体系统（对象池）
    // ═══════════════════════════════════════════════════════════════

    short[] tileTypes;
    short[] animationIds;
    short[] itemType;
    Image[] sprites;

    /** 实体 X 坐标数组 */
    int[] posX;

    /** 实体 Y 坐标数组 */
    int[] posY;

    /** 实体生命值数组 */
    byte[] hitPoints;

    boolean[] active2;

    short[] animTimer;

    /** 实体类型数组 */
    short[] entityKinds;

    /** 颜色亮度数组 */
    int[] alphaLevels;

    final int[][] layoutSlots;

    // ═══════════════════════════════════════════════════════════════
    // 关卡数据
    // ═══════════════════════════════════════════════════════════════

    /** 线条起点X坐标数组 */
    int[] lineXs;

    /** 线条Y坐标数组 */
    int[] lineYs;

    /** 线条长度 */
    int[] lineLengths;

    // ═══════════════════════════════════════════════════════════════
    // 得分 / 计时器相关
    // ═══════════════════════════════════════════════════════════════

    /** 当前得分 */
    public int score;

    int hoverIndex;

    int flashSpan;

    boolean locked;

    /** 横幅显示计时器 */
    long deadlineMillis;

    /** 分数位数 */
    int scoreDigits;

    /** 上次绘制的分数 */
    int keyIndex;

    /** 上次绘制的各位数字 */
    int[] digitCache;

    // ═══════════════════════════════════════════════════════════════
    // 图片资源
    // ═══════════════════════════════════════════════════════════════

    /** 图标图片 */
    Image iconImage;

    /** 数字图片数组 */
    Image[] digitImages;

    /** 提示图片 */
    Image bannerImage;
    
    boolean attacking2;

    boolean explosionActive;

    boolean active3;

    int boardHeight;

    int margin;

    boolean hasLeft;

    boolean hasRight;

    int leftIndex;

    int colIndex;

    boolean bonusReady;

    int allyCount;
    
    int blockY;

    final int barY;

    int targetIndex;

    int enemyIndex;
    
    boolean awake;

    boolean charging;

    boolean exploding;

    boolean cleared;
    
    boolean isBlinking;
    
    final int[] bulletCounts;
    
    /**
     * gridCells and gridFlags hold trail point x and y, and gridCounts and gridWeights hold each
     * point's step. Rows are lanes 0 to 2.
     */
    int[][] gridCells;
    int[][] gridFlags;
    int[][] gridCounts;
    int[][] gridWeights;
    
    final int fontOffsetA;
    final int fontOffsetB;
    final int[] laneIds;
    int[] hitCount2;
    int[] firstAlive;
    int[] cooldown2;
    final int[] bodyOffsets;
    final int[] heights;
    final int[] gradeMinScores;
    final int[] gradeMaxScores;
    final int[] bonusOffsets;
    final int[] bonusWidths;
    final int leftOffset;
    final int marginY;
    
    int[] shiftX;
    int[] shiftY;
    int[] shotTarget;
    /**
     * shotKind -1 marks a free slot among 8. shotLife is indexed by owner 0 to 2.
     */
    int[] shotKind;
    int[] shotOwner;
    boolean[] shotFlag;
    int[] shotLife;
    int barWidth;
    int columnSpan;
    int rowSpan;
    boolean canContinue;
    boolean bossPhase;
    
    
    private void drawShadedRows(Graphics graphics) {
        for (int lane = 0; lane < 11; lane++) {
            for (int step = 0; step < this.lineLengths[lane] / 2 + 1; ++step) {
                // layoutSlots needs a row for each lineLengths/2, and that row needs at least
                // lineLengths/2 + 1 entries.
                int shade = this.alphaLevels[this.layoutSlots[this.lineLengths[lane] / 2][step]];
                if (this.stage == 1) {
                    // On stage 1 the shade fades as bonus + viewWidth/16 rises, with factor 16 at
                    // 88 and 0 at 104. With viewWidth 320 and bonus 76 the sum is 96 and the
                    // factor 8, so shade 200 becomes 12*8 = 96.
                    if (bonus + this.viewWidth / 16 >= 88) {
                        shade = shade / 16 * (104 - (this.bonus + this.viewWidth / 16));
                    }
                }

                graphics.setColor(0, shade, shade);
                // Each step is a segment difficulty3 pixels wide, drawn only where collisionAt
                // returns 0.
                if (this.collisionAt(
                        intToFixed(this.lineXs[lane] + step * this.difficulty3),
                        intToFixed(this.lineYs[lane]), false) == 0) {
                    graphics.drawLine(
                            this.lineXs[lane] + step * this.difficulty3,
                            this.lineYs[lane] - this.cameraX,
                            this.lineXs[lane] + step * this.difficulty3 + (this.difficulty3 * 1 - 1),
                            this.lineYs[lane] - this.cameraX);
                }
            }
        }
    }

    /**
     * 绘制分数面板
     */
    private void drawScore(Graphics graphics, boolean redrawAll) {
        --this.deadlineMillis;
        // deadlineMillis drops by one per call, so it counts draws, not milliseconds. The banner
        // shows for flashSpan calls after the value crosses zero, and only with a positive score.
        // For example, with flashSpan 30 it shows while the value runs from -1 to -30.
        if (this.deadlineMillis >= (long) (-this.flashSpan)
                && this.deadlineMillis < 0L
                && this.score > 0) {
            graphics.drawImage(this.bannerImage,
                    this.screenWidth / 2,
                    this.viewHeight / 2, 3);
        }

        if (redrawAll) {
            graphics.setColor(0);
            graphics.fillRect(0, this.viewHeight, this.screenWidth,
                    this.screenHeight - this.viewHeight);
            graphics.drawImage(this.iconImage, 40,
                    this.viewHeight + 0, 20);
            int unusedSlot = 0;
            int rowY = this.viewHeight + 32;
            // digitImages hold single digits, so a hoverIndex above 9 shows as 9.
            int digitIndex = this.hoverIndex > 9 ? 9 : this.hoverIndex;
            graphics.drawImage(this.digitImages[digitIndex],
                    162, rowY, 20);
        }

        // keyIndex holds the last drawn score, so an unchanged score skips the digit work.
        if (this.keyIndex != this.score || redrawAll) {
            int rowY = this.viewHeight + 55;
            // Digits are right-anchored (anchor 24) and drawn from the lowest digit leftwards, 14
            // pixels apart. Digits of score beyond scoreDigits are not shown.
            int x = 32 + (this.digitImages[0].getWidth() + 3 + 14 * this.scoreDigits);
            int remaining = this.score;
            int threshold = this.scoreTable[0];

            // Only digits that differ from digitCache are redrawn unless redrawAll is set. score
            // must be non-negative for the digit lookup.
            for (int d = 0; d < this.scoreDigits; ++d) {
                int digit = remaining % 10;
                int thresholdDigit = threshold % 10;
                if (digit != this.digitCache[d] || redrawAll) {
                    graphics.drawImage(this.digitImages[digit],
                            x, rowY, 24);
                    // The column at x + 123 shows scoreTable[0]. Once score passes it, that column
                    // shows the score's own digits instead.
                    if (this.score > this.scoreTable[0] || redrawAll) {
                        if (this.score > this.scoreTable[0]) {
                            thresholdDigit = digit;
                        }
                        graphics.drawImage(this.digitImages[thresholdDigit],
                                x + 123, rowY + 0, 24);
                    }
                }

                this.digitCache[d] = digit;
                remaining /= 10;
                threshold /= 10;
                x -= 14;
            }

            this.keyIndex = this.score;
        }

        this.drawProgressBar(graphics, 94,
                this.viewHeight + 20 + 1, this.blockY, this.barY);
    }
    
    
	private void resetState() {
		this.margin = 0;
		this.hasLeft = false;
		this.hasRight = false;
		this.bonusReady = false;
		this.allyCount = 0;
		this.explosionActive = false;
		this.blockY = 0;
		this.targetIndex = -1;
		this.enemyIndex = -1;
		this.awake = false;
		this.charging = false;
		this.exploding = false;
		this.cleared = false;
		this.isBlinking = true;

		for (int lane = 0; lane < 3; ++lane) {
			for (int slot = 0; slot < 2; ++slot) {
				this.cooldown2[lane] = 0;
				this.hitCount2[lane] = 0;
				// The inner loop writes the same lane twice, so firstAlive ends at
				// bulletCounts[1]. A firstAlive at or past the trail length marks the lane as
				// idle.
				this.firstAlive[lane] = this.bulletCounts[slot];
			}
		}

		// shotKind -1 marks a free slot, and all 8 slots are freed here.
		for (int shot = 0; shot < 8; ++shot) {
			this.clearShot(shot);
		}

		for (int lane = 0; lane < 3; ++lane) {
			this.shotLife[lane] = 0;
		}

		// barWidth is the next owner id for mode-3 volleys and cycles from 0 to 2.
		this.barWidth = 0;
	}
	
	private void updateGame() {
        int extra = 0;
        // extra shifts spawns 16 pixels right when enemyIndex lies right of entity 0. The
        // allyCount and awake checks run before posX[enemyIndex] is read.
        if (allyCount > 0 && awake && this.posX[enemyIndex] > this.posX[0]) {
            extra = 0 + intToFixed(16);
        }

        advanceTick();

        updateExplosion(extra);
        ++this.boardHeight;
        if (this.blockY > 0) {
            // spawnPickups can run twice per update, but its zero-count check still allows only
            // one 29/30 pair at a time.
            spawnPickups();
        }
  

        if ((this.attacking2 || this.active3) && !this.bossPhase && !this.locked && this.entityKinds[0] == 1) {
            // Type 33 is capped at 3 live copies.
            if (countType(33) < 3) {
                spawnEntity(this.posX[0] + extra, this.posY[0], 33);
            }
            spawnPickups();
            if (!this.awake) {
                // These cases read posX[enemyIndex], so enemyIndex must be a valid slot whenever
                // allyCount is 1 to 3. Each type is capped at 2 live copies.
                switch (this.allyCount) {
                    case 1:
                        if (countType(31) < 2) {
                            spawnEntity(this.posX[this.enemyIndex], this.posY[this.enemyIndex], 31);
                        }
                        break;
                    case 2:
                        if (countType(42) < 2) {
                            spawnEntity(this.posX[this.enemyIndex], this.posY[this.enemyIndex], 42);
                        }
                        if (countType(43) < 2) {
                            spawnEntity(this.posX[this.enemyIndex], this.posY[this.enemyIndex], 43);
                        }
                        break;
                    case 3:
                        if (countType(44) < 2) {
                            spawnEntity(this.posX[this.enemyIndex], this.posY[this.enemyIndex], 44);
                        }
                        if (countType(45) < 2) {
                            spawnEntity(this.posX[this.enemyIndex], this.posY[this.enemyIndex], 45);
                        }
                        if (countType(46) < 2) {
                            spawnEntity(this.posX[this.enemyIndex], this.posY[this.enemyIndex], 46);
                        }
                        if (countType(47) < 2) {
                            spawnEntity(this.posX[this.enemyIndex], this.posY[this.enemyIndex], 47);
                        }
                }
            } else {
                // While awake, margin picks the attack: 1 for trails, 2 for shots, 3 for special
                // volleys. Each one needs allyCount above 1.
                if (this.margin == 1 && this.allyCount > 1) {
                    fireTrails();
                }
                if (this.margin == 2 && this.allyCount > 1) {
                    fireShots();
                }
                if (this.margin == 3 && this.allyCount > 1) {
                    fireSpecial();
                }
            }
        }
        
        updateShots();
        
        advanceTrails();

    }

    
    private void spawnPickups() {
        if (this.bonusReady) {
            if (countType(29) == 0 && countType(30) == 0 && this.boardHeight > 0) {
                spawnEntity(this.posX[0], this.posY[0], 29);
                spawnEntity(this.posX[0], this.posY[0], 30);
            }
        }
    }


    private void fireTrails() {
        for (int lane = 0; lane < 3; ++lane) {
            // A lane restarts only once it is idle, with firstAlive at or past L. allyCount must
            // be 2 or 3 here because it indexes bulletCounts[allyCount - 2].
            if (this.firstAlive[lane] >= this.bulletCounts[this.allyCount - 2]) {
                this.firstAlive[lane] = 0;
                this.hitCount2[lane] = 0;
                this.cooldown2[lane] = 56;

                for (int slot = 0; slot < this.bulletCounts[this.allyCount - 2]; ++slot) {
                    this.gridCells[lane][slot] = 0;
                    this.gridFlags[lane][slot] = 0;
                }

                // The head starts fontOffsetA to the side facing enemyIndex and steps fontOffsetB
                // that way each tick. The vertical step laneIds[lane] fans the three lanes apart.
                if (this.posX[this.enemyIndex] > this.posX[0]) {
                    this.gridCells[lane][this.bulletCounts[this.allyCount - 2] - 1] = this.posX[0] + this.fontOffsetA;
                    this.gridCounts[lane][this.bulletCounts[this.allyCount - 2] - 1] = this.fontOffsetB;
                } else {
                    this.gridCells[lane][this.bulletCounts[this.allyCount - 2] - 1] = this.posX[0] - this.fontOffsetA;
                    this.gridCounts[lane][this.bulletCounts[this.allyCount - 2] - 1] = -this.fontOffsetB;
                }

                this.gridFlags[lane][this.bulletCounts[this.allyCount - 2] - 1] = this.posY[0];
                this.gridWeights[lane][this.bulletCounts[this.allyCount - 2] - 1] = this.laneIds[lane];
            }
        }
    }


    private void fireShots() {
        if (this.hasLeft) {
            if (this.posX[this.enemyIndex] > this.posX[0]) {
                // Each projectile type is capped at columnSpan live copies. The type chosen
                // depends on which side of entity 0 enemyIndex is.
                if (countType(48) < this.columnSpan) {
                    spawnEntity(this.posX[this.leftIndex], this.posY[this.leftIndex], 48);
                }
            } else if (countType(56) < this.columnSpan) {
                spawnEntity(this.posX[this.leftIndex], this.posY[this.leftIndex], 56);
            }
        }

        if (this.hasRight) {
            if (this.posX[this.enemyIndex] > this.posX[0]) {
                if (countType(61) < this.columnSpan) {
                    spawnEntity(this.posX[this.colIndex], this.posY[this.colIndex], 61);
                }
            } else if (countType(60) < this.columnSpan) {
                spawnEntity(this.posX[this.colIndex], this.posY[this.colIndex], 60);
            }
        }

        if (this.allyCount == 2) {
            if (this.posX[this.enemyIndex] > this.posX[0]) {
                if (countType(28) < this.columnSpan) {
                    spawnEntity(this.posX[this.enemyIndex], this.posY[this.enemyIndex], 28);
                }
                if (countType(32) < this.columnSpan) {
                    spawnEntity(this.posX[this.enemyIndex], this.posY[this.enemyIndex], 32);
                }
            } else {
                if (countType(54) < this.columnSpan) {
                    spawnEntity(this.posX[this.enemyIndex], this.posY[this.enemyIndex], 54);
                }
                if (countType(55) < this.columnSpan) {
                    spawnEntity(this.posX[this.enemyIndex], this.posY[this.enemyIndex], 55);
                }
            }
        } else if (this.allyCount == 3 && countShots() < this.rowSpan) {
            int unusedSlot = 0;
            int offsetX;
            if (this.posX[this.enemyIndex] < this.posX[0]) {
                offsetX = -this.bodyOffsets[0] + this.marginY;
            } else {
                offsetX = this.leftOffset;
            }

            allocShot(-1, fixedToInt(this.posX[0]) + offsetX,
                    fixedToInt(this.posY[0]) - this.heights[0] / 2, 0, this.barWidth,
                    false);
            // Each volley gets a damage budget of 6, stored per owner. Owners cycle 0, 1, 2
            // through barWidth, so a fourth volley reuses owner 0 and resets its budget.
            this.shotLife[this.barWidth] = 6;
            ++this.barWidth;
            if (this.barWidth == 3) {
                this.barWidth = 0;
            }
        }
    }
    private void advanceTrails() {
        if (this.allyCount > 1) {
            for (int lane = 0; lane < 3; ++lane) {
                // Shifts every trail one slot toward index 0 and drops the oldest point. Slot L-1
                // keeps its old step until the bounce below rewrites it.
                for (int slot = 0; slot < this.bulletCounts[this.allyCount - 2] - 1; ++slot) {
                    this.gridCells[lane][slot] = this.gridCells[lane][slot + 1];
                    this.gridFlags[lane][slot] = this.gridFlags[lane][slot + 1];
                    this.gridCounts[lane][slot] = this.gridCounts[lane][slot + 1];
                    this.gridWeights[lane][slot] = this.gridWeights[lane][slot + 1];
                }

                // The new head continues from the previous head, now at slot L-2, by that slot's
                // step, where L is bulletCounts[allyCount - 2]. L must be at least 2. For example,
                // a head at x 5000 with step 300 gives a new head at 5300.
                this.gridCells[lane][this.bulletCounts[this.allyCount - 2] - 1] = this.gridCells[lane][this.bulletCounts[this.allyCount - 2] - 2];
                this.gridFlags[lane][this.bulletCounts[this.allyCount - 2] - 1] = this.gridFlags[lane][this.bulletCounts[this.allyCount - 2] - 2];
                this.gridCells[lane][this.bulletCounts[this.allyCount - 2] - 1] += this.gridCounts[lane][this.bulletCounts[this.allyCount - 2] - 2];
                this.gridFlags[lane][this.bulletCounts[this.allyCount - 2] - 1] += this.gridWeights[lane][this.bulletCounts[this.allyCount - 2] - 2];

                if (this.hitCount2[lane] > 0) {
                    int cellX = this.gridCells[lane][this.bulletCounts[this.allyCount - 2] - 1];
                    int cellY = this.gridFlags[lane][this.bulletCounts[this.allyCount - 2] - 1];
                    int dx = this.gridCounts[lane][this.bulletCounts[this.allyCount - 2] - 2];
                    int dy = this.gridWeights[lane][this.bulletCounts[this.allyCount - 2] - 2];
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

                    this.gridCounts[lane][this.bulletCounts[this.allyCount - 2] - 1] = dx;
                    this.gridWeights[lane][this.bulletCounts[this.allyCount - 2] - 1] = dy;
                }

                if (!this.autoPlay) {
                    for (int slot = 0; slot < this.bulletCounts[this.allyCount - 2]; ++slot) {
                        this.gridCells[lane][slot] -= intToFixed(this.difficulty3);
                    }
                }

                // hitCount2 counts the segments laid so far and caps at L. checkTrailHits and
                // drawTrails start from slot L - hitCount2.
                if (this.hitCount2[lane] < this.bulletCounts[this.allyCount - 2]) {
                    ++this.hitCount2[lane];
                }

                boolean offScreen = true;

                for (int idx = this.firstAlive[lane]; idx < this.bulletCounts[this.allyCount - 2]; ++idx) {
                    if (this.gridCells[lane][idx] > 0
                            && this.gridCells[lane][idx] < intToFixed(this.screenWidth)
                            && this.gridFlags[lane][idx] > 0
                            && this.gridFlags[lane][idx] < intToFixed(240)) {
                        offScreen = false;
                    }
                }

                // A lane with no point on screen is marked idle by setting firstAlive to L, which
                // lets fireTrails restart it.
                if (offScreen) {
                    this.firstAlive[lane] = this.bulletCounts[this.allyCount - 2];
                }

                // cooldown2 starts at 56 in fireTrails. Once it goes negative, the tail shortens
                // by one slot per tick, so a trail keeps full length for about 56 ticks.
                if (--this.cooldown2[lane] < 0) {
                    ++this.firstAlive[lane];
                }
            }

            this.checkTrailHits();
        }
    }
    private void fireSpecial() {
        int count = 6;
        // allyCount 3 gives one leader and five followers. Fewer allies give one leader and two
        // followers.
        if (this.allyCount < 3) {
            count = 3;
        }

        int keyA = 34;
        int keyB = 57;
        if (this.posX[this.enemyIndex] < this.posX[0]) {
            keyA = 62;
            keyB = 63;
        }

        // A volley starts only when neither type of the pair is alive. Followers get animTimer
        // values -1, -2 and so on, so their starts are staggered behind the leader.
        if (countType(keyA) == 0 && countType(keyB) == 0) {
            spawnEntity(this.posX[0], this.posY[0], keyA);

            for (int k = 1; k < count; ++k) {
                int spawned = spawnEntity(this.posX[0], this.posY[0], keyB);
                this.animTimer[spawned] = (short) (-k);
            }
        }

        keyA = 58;
        keyB = 59;
        if (this.posX[this.enemyIndex] < this.posX[0]) {
            keyA = 64;
            keyB = 65;
        }

        if (countType(keyA) == 0 && countType(keyB) == 0) {
            spawnEntity(this.posX[0], this.posY[0], keyA);

            for (int k = 1; k < count; ++k) {
                int spawned = spawnEntity(this.posX[0], this.posY[0], keyB);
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
                    if (this.firstAlive[lane] < this.bulletCounts[this.allyCount - 2]) {
                        int slot = this.bulletCounts[this.allyCount - 2] - this.hitCount2[lane];

                        while (slot < this.bulletCounts[this.allyCount - 2]) {
                            int cellX1;
                            // Rechecked for each segment, because a hit below advances firstAlive
                            // and can use up the lane partway through the scan.
                            if (this.firstAlive[lane] < this.bulletCounts[this.allyCount - 2]) {
                                int leftX;
                                // The segment's box spans the point plus its step, ordered so left
                                // is at most right and top at most bottom whatever the signs.
                                int rightX = leftX = this.gridCells[lane][slot];
                                if (this.gridCounts[lane][slot] < 0) {
                                    leftX += this.gridCounts[lane][slot];
                                } else {
                                    rightX += this.gridCounts[lane][slot];
                                }

                                int topY;
                                int bottomY = topY = this.gridFlags[lane][slot];
                                if (this.gridWeights[lane][slot] < 0) {
                                    topY += this.gridWeights[lane][slot];
                                } else {
                                    bottomY += this.gridWeights[lane][slot];
                                }

                                if (rectsOverlap(leftX, topY, rightX, bottomY,
                                        this.posX[enemy] - this.sprites[Animations.frames[this.animationIds[this.entityKinds[enemy]]][0]].getWidth() / 2 * 1000,
                                        this.posY[enemy] - this.sprites[Animations.frames[this.animationIds[this.entityKinds[enemy]]][0]].getHeight() / 2 * 1000,
                                        this.posX[enemy] + this.sprites[Animations.frames[this.animationIds[this.entityKinds[enemy]]][0]].getWidth() / 2 * 1000,
                                        this.posY[enemy] + this.sprites[Animations.frames[this.animationIds[this.entityKinds[enemy]]][0]].getHeight() / 2 * 1000)) {
                                    // itemType 1 loses one hit point per overlapping segment and
                                    // leaves the trail intact. Other kinds shorten the trail by
                                    // one slot. They take damage and set active2 only when score2
                                    // is a multiple of 3 and itemType is not 127.
                                    if (this.itemType[this.entityKinds[enemy]] == 1) {
                                        this.hitPoints[enemy]--;
                                    } else {
                                        ++this.firstAlive[lane];
                                        if (this.score2 % 3 == 0
                                                && this.itemType[this.entityKinds[enemy]] != 127) {
                                            this.hitPoints[enemy]--;
                                            this.active2[enemy] = true;
                                        }
                                    }
                                }
                            }

                            cellX1 = slot++;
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
            // The visible part starts at L - hitCount2 and skips the firstAlive eroded tail slots.
            // An idle lane, with firstAlive of at least L, draws nothing.
            int slot = this.bulletCounts[this.allyCount - 2] - this.hitCount2[lane]
                    + this.firstAlive[lane];

            while (slot < this.bulletCounts[this.allyCount - 2]) {
                int step;
                // 把方向相同的连续段合并成一条线
                for (step = 1; slot + step < this.bulletCounts[this.allyCount - 2] - 1
                        && this.gridCells[lane][slot]
                        + this.gridCounts[lane][slot] * (step + 1) == this.gridCells[lane][slot + step]
                        + this.gridCounts[lane][slot + step]
                        && this.gridFlags[lane][slot]
                        + this.gridWeights[lane][slot] * (step + 1) == this.gridFlags[lane][slot + step]
                        + this.gridWeights[lane][slot + step]; ++step) {
                }

                // Draws a white centre line with blue lines one pixel above and below it. y is
                // shifted by cameraX like the shaded rows.
                graphics.setColor(255, 255, 255);
                graphics.drawLine(fixedToInt(this.gridCells[lane][slot]),
                        fixedToInt(this.gridFlags[lane][slot]) - this.cameraX,
                        fixedToInt(this.gridCells[lane][slot]
                                + this.gridCounts[lane][slot] * step),
                        fixedToInt(this.gridFlags[lane][slot]
                                + this.gridWeights[lane][slot] * step) - this.cameraX);
                graphics.setColor(99, 99, 255);
                graphics.drawLine(fixedToInt(this.gridCells[lane][slot]),
                        fixedToInt(this.gridFlags[lane][slot]) - 1 - this.cameraX,
                        fixedToInt(this.gridCells[lane][slot]
                                + this.gridCounts[lane][slot] * step),
                        fixedToInt(this.gridFlags[lane][slot]
                                + this.gridWeights[lane][slot] * step) - 1 - this.cameraX);
                graphics.drawLine(fixedToInt(this.gridCells[lane][slot]),
                        fixedToInt(this.gridFlags[lane][slot]) + 1 - this.cameraX,
                        fixedToInt(this.gridCells[lane][slot]
                                + this.gridCounts[lane][slot] * step),
                        fixedToInt(this.gridFlags[lane][slot]
                                + this.gridWeights[lane][slot] * step) + 1 - this.cameraX);
                slot += step;
            }
        }
    }

    private void drawTrailLayer(Graphics graphics) {
        // This guard is needed because drawTrails indexes bulletCounts[allyCount - 2].
        if (this.allyCount > 1) {
            this.drawTrails(graphics);
            this.drawSprites(graphics);
        }

    }

    private int allocShot(int limit, int x, int y, int kind,
                          int owner, boolean flag) {
        int slot = -1;

        // Takes the first slot whose shotKind is -1. When all 8 are in use, the loop ends with
        // slot at 8, and 8 is returned.
        while (++slot < 8) {
            if (this.shotKind[slot] == -1) {
                this.shiftX[slot] = x;
                this.shiftY[slot] = y;
                this.shotKind[slot] = kind;
                this.shotOwner[slot] = owner;
                this.shotFlag[slot] = flag;
                // shotTarget stays -1 unless kind is nonzero and slot is below limit. With limit
                // -1, as fireShots passes, it is always -1.
                if (kind != 0 && slot < limit) {
                    this.shotTarget[slot] = 0;
                } else {
                    this.shotTarget[slot] = -1;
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
                x = this.shiftX[shot];
                y = this.shiftY[shot] + this.heights[this.shotKind[shot]]
                        / 2;
                if (this.collisionAt(intToFixed(x), intToFixed(y), false) == 1) {
                    // Touching a wall removes every shot of the same owner, not only this one.
                    this.clearShotsOf(this.shotOwner[shot]);
                }
            }

            if (this.shotKind[shot] != -1) {
                this.updateSprite(shot);
            }
        }

    }

    private void checkShotHits(int shot) {
        int topY = intToFixed(this.shiftY[shot]);
        int bottomY = intToFixed(this.shiftY[shot]
                + this.heights[this.shotKind[shot]]);
        int leftX;
        int rightX = leftX = intToFixed(this.shiftX[shot]);
        int unusedX = 0;
        int unusedY = 0;
        // Without a target the box has zero width, so leftX equals rightX and the tile loop below
        // runs no iterations.
        if (this.shotTarget[shot] >= 0) {
            int xOffset;
            int yOffset;
            if (this.shotKind[shot] == 0) {
                xOffset = this.gradeMinScores[this.shotTarget[shot]];
                yOffset = this.gradeMaxScores[this.shotTarget[shot]];
            } else {
                xOffset = this.bonusOffsets[this.shotTarget[shot]];
                yOffset = this.bonusWidths[this.shotTarget[shot]];
            }

            leftX += intToFixed(
                    scaleFixed(this.bodyOffsets[this.shotKind[shot]], xOffset));
            rightX += intToFixed(
                    scaleFixed(this.bodyOffsets[this.shotKind[shot]], yOffset));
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
                // Kinds 272, 283 and 300 absorb the whole shot unless canContinue is set.
                if (!this.canContinue && (this.entityKinds[enemy] == 272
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

}
