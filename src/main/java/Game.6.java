import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game implements Runnable {

    // Array donde guarda los distintos sprites necesarios para los FrameTable
    Image sprites[];
    /**
     * Alternate sprites drawn while an entity is flagged as hit. Null entries fall back to sprites[].
     */
    Image[] spriteImages;
    // Array que controla la posicion x de los sprites
    int[] aX;
    // Array que controla la posicion y de los sprites
    int[] aY;
    short[] aCurrentAnim;
    byte[] aState;
    short[] aTimer;

    boolean autoPlay;

    short tileTypes[];

    private short cosScaled(int amplitude, int speed, int time) {
        // The angle is reduced to whole degrees, wrapped to 0..359, then scaled by 1000, which is
        // the thousandths-of-a-degree unit turnToward also uses. The result is sinFixed of that
        // angle scaled by amplitude/1000, so amplitude 1000 returns the raw sine.
        return (short) (sinFixed(time * speed * 100 / 100000 % 360 * 1000) * amplitude / 1000);
    }

    public SoundPlayer data;

    private void placeOrbit(int orbitIdx, int count, int offset, boolean flip, int index) {
        // Each member of a group is placed further along the same curve by count steps of
        // orbitStep.
        int orbit = offset + (count * this.orbitStep[orbitIdx]);
        this.aVelX[index] = toShort(cosScaled(4200, this.orbitRadius[orbitIdx], orbit));
        // Y follows the same curve as X, shifted by orbitPhase. The phase gap sets the shape of
        // the orbit.
        this.aVelY[index] = toShort(cosScaled(4200, this.orbitRadius[orbitIdx], this.orbitPhase[orbitIdx] + orbit));
        // Flipping mirrors the orbit horizontally only, so the vertical motion is unchanged.
        if (flip) {
            this.aVelX[index] = (short) (-this.aVelX[index]);
        }
    }


    private int getDirection(int en) {
        // The heading is split into eight 45-degree sectors.
        int aDir = fixedToInt(angleOf(this.aVelX[en], this.aVelY[en]) / 45);
        // A negative result maps to sector 7 and anything above 7 wraps to 0, so the caller always
        // gets 0..7.
        if (aDir < 0) {
            aDir = 7;
        }
        return aDir > 7 ? 0 : aDir;
    }

    public Random random = new Random();

    int cheatIndex = 0;

    private int getSpriteWidth(int index) {
        int frame = 0;
        // A state of -1 means no frame is selected, and frame 0 is used for the size.
        if (this.aState[index] != -1) {
            frame = this.aState[index];
        }
        return this.sprites[FrameTable.frames[this.aCurrentAnim[this.enemyType[index]]][frame]].getWidth();
    }

    private int getSpriteHeight(int index) {
        int frame = 0;
        if (this.aState[index] != -1) {
            frame = this.aState[index];
        }
        return this.sprites[FrameTable.frames[this.aCurrentAnim[this.enemyType[index]]][frame]].getHeight();
    }

    private int getHalfWidth(int index) {
        int frame = 0;
        if (this.aState[index] != -1) {
            frame = this.aState[index];
        }
        return intToFixed(this.sprites[FrameTable.frames[this.aCurrentAnim[this.enemyType[index]]][frame]].getWidth() / 2);
    }

    private int getHalfHeight(int index) {
        int frame = 0;
        if (this.aState[index] != -1) {
            frame = this.aState[index];
        }
        return intToFixed(this.sprites[FrameTable.frames[this.aCurrentAnim[this.enemyType[index]]][frame]].getHeight() / 2);
    }

    private void updateBehavior(int en) {
        switch (this.fireMode[this.enemyType[en]]) {
            case 0:
                return;
            case 1:
                // aX is fixed point, so the two-thirds mark is converted before the comparison.
                // This mode fires only once the entity is in the left two thirds of the view.
                if (this.aX[en] < intToFixed((this.viewWidth * 2) / 3)) {
                    tryFire(en);
                }
                return;
            case 2:
                tryFire(en);
                return;
            case 3:
                // The timer must be positive, and a spawn happens once every 30 ticks.
                if (this.aTimer[en] > 0 && this.aTimer[en] % 30 == 0) {
                    spawnEntity(this.aX[en], this.aY[en], 68);
                    return;
                }
                return;
            case 4: {
                int spawnY = -1;
                // Five spawns come 24 ticks apart at different heights around the centre. A spawnY
                // of -1 means no spawn this tick.
                if (this.aTimer[en] == 24) {
                    spawnY = this.aY[en];
                } else if (this.aTimer[en] == 48) {
                    spawnY = this.aY[en] + getHalfHeight(en) / 3 * 2;
                } else if (this.aTimer[en] == 72) {
                    spawnY = this.aY[en] - getHalfHeight(en) / 2;
                } else if (this.aTimer[en] == 96) {
                    spawnY = this.aY[en] - getHalfHeight(en) / 3 * 2;
                } else if (this.aTimer[en] == 120) {
                    spawnY = this.aY[en] + getHalfHeight(en) / 2;
                }
                if (spawnY != -1) {
                    spawnEntity(this.aX[en], spawnY, 17);
                    return;
                }
                return;
            }
            case 5: {
                int shot = tryFire(en);
                if (shot > -1) {
                    // This gives the new shot a negative timer.
                    this.aTimer[shot] = -6;
                    return;
                }
                return;
            }
            case 6:
                // tryFire steps the cooldown once per call, so two calls per tick halve the firing
                // interval and three calls divide it by three.
                tryFire(en);
                tryFire(en);
                return;
            case 7:
                tryFire(en);
                tryFire(en);
                tryFire(en);
                return;
            default:
                return;
        }
    }

    private int tryFire(int en) {
        int fireDelay = toShort(32);
        int difficultyRange = fixedToInt(toShort(32) * (1000 - this.difficultyScale));
        int velocity = toShort(3000 + fixedToInt(3000 * this.difficultyScale));
        // Chance falls as difficulty2 rises, so higher difficulty fires more often. It is clamped
        // to at least 1 because it is used as a modulo divisor.
        int chance = fixedToInt(12 * (1000 - this.difficultyScale)) / (this.difficulty2 + 1);
        if (chance < 1) {
            chance = 1;
        }
        int shot = -1;
        // Compara con el valor anterior al decremento
        if (this.cooldown[en]-- == -fireDelay - 2) {
            if (Math.abs(this.random.nextInt()) % chance == 0) {
                // The shot aims at entity 0, with a random offset of up to difficultyRange on each
                // axis.
                int[] vel = computeVelocity(this.aX[en], this.aY[en], this.aX[0] + intToFixed(this.random.nextInt() % difficultyRange), this.aY[0] + intToFixed(this.random.nextInt() % difficultyRange), velocity);
                shot = addEntity(this.aX[en], this.aY[en], vel[0], vel[1], 15, -1);
            }
            // The cooldown restarts whether or not the random check let a shot out.
            this.cooldown[en] = (short) (-2);
        }
        // The result is the slot of the new shot, or -1 when none was fired.
        return shot;
    }

    /**
     * Angles are in thousandths of a degree (0..360000). The heading turns at most maxAngle per
     * call toward the other entity.
     */
    private void turnToward(int en, int other, int velocity, int maxAngle) {
        int angle = angleOf(this.aVelX[en], this.aVelY[en]);
        int dif = angle - angleOf(this.aX[other] - this.aX[en], this.aY[other] - this.aY[en]);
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
        this.aVelX[en] = (short) mulFixed(cosFixed(angle), velocity);
        // Y is negated because screen Y grows downward.
        this.aVelY[en] = (short) (-mulFixed(sinFixed(angle), velocity));
    }

    private void removeEnemy(int en) {
        // For types that have children, cooldown holds the parent's slot index. Only the first
        // matching child found from this slot onward is removed, recursively.
        if (this.childCount[this.enemyType[en]] > 0) {
            for (int j = en; j < 60; j++) {
                if (this.cooldown[j] == en) {
                    removeEnemy(j);
                    break;
                }
            }
        }
        // Type 0 marks the slot as free.
        this.enemyType[en] = 0;
    }

    private void despawnIfOffscreen(int en) {
        int spriteWidth = this.sprites[FrameTable.frames[this.aCurrentAnim[this.enemyType[en]]][this.aState[en]]].getWidth();
        int spriteHeight = this.sprites[FrameTable.frames[this.aCurrentAnim[this.enemyType[en]]][this.aState[en]]].getHeight();
        int px = fixedToInt(this.aX[en]);
        int py = fixedToInt(this.aY[en]);
        int screenW = this.screenWidth;
        int viewOffset = this.cameraX;
        int viewHeight = viewOffset + this.viewHeight;
        int screenH = 240;
        // Tile types 1 and 4 test their vertical bounds against the camera window. The other
        // listed types use the fixed 240-pixel screen height.
        if (this.tileTypes[this.enemyType[en]] == 1) {
            // Each test keeps a margin of one full sprite size, so the entity is fully out of view
            // before it is removed.
            if (px + spriteWidth < 0 || px - spriteWidth > screenW || py + spriteHeight < viewOffset || py - spriteHeight > viewHeight) {
                removeEnemy(en);
            }
        } else if (this.tileTypes[this.enemyType[en]] == 5 || this.tileTypes[this.enemyType[en]] == 7 || this.tileTypes[this.enemyType[en]] == 8 || this.tileTypes[this.enemyType[en]] == 0 || this.tileTypes[this.enemyType[en]] == 9) {
            if (this.enemyType[en] == 122) {
                // Type 122 is removed only after it has moved more than a full screen width past
                // the left edge.
                if (px < (-screenW)) {
                    removeEnemy(en);
                }
            } else if ((px + spriteWidth < 0 || px - spriteWidth > screenW || py + spriteHeight < 0 || py - spriteHeight > screenH) && this.aWasOnScreen[en]) {
                removeEnemy(en);
            }
        } else if (this.tileTypes[this.enemyType[en]] == 4 && (px + spriteWidth < 0 || px - spriteWidth > screenW || py + spriteHeight < viewOffset || py - spriteHeight > viewHeight)) {
            removeEnemy(en);
        }
    }

    private int[] computeVelocity(int srcX, int srcY, int dstX, int dstY, int velocity) {
        int dy = dstY - srcY;
        int dx = dstX - srcX;
        // dx is nudged by one unit so the ratio below never divides by zero.
        if (dx == 0) {
            dx++;
        }
        int velocity2 = velocity;
        // The angle is taken from |dy/dx| and lies in the first quadrant. The signs of the two
        // components are restored from the direction of the target.
        int atan = atanFixed(Math.abs(intToFixed(dy) / dx));
        int velX = mulFixed(cosFixed(atan), velocity2);
        int velY = mulFixed(sinFixed(atan), velocity2);
        if (dstX < srcX) {
            velX = -velX;
        }
        if (dstY < srcY) {
            velY = -velY;
        }
        return new int[]{velX, velY};
    }

    private void updateEnemyAi(int en) {
        // Collision handling runs only for entities whose x is left of the right screen edge.
        if (fixedToInt(this.aX[en]) < this.screenWidth) {
            if (this.tileTypes[this.enemyType[en]] == 3 && this.health[0] > 0) {
                if (this.enemyType[en] != 1) {
                    int o2 = 0;
                    while (o2 < 60) {
                        if (this.tileTypes[this.enemyType[o2]] == 4) {
                            // The first overlapping tile-type-4 entity ends the whole check, even
                            // when its type has no matching case.
                            if (rectsOverlap(this.aX[en] - getHalfWidth(en), this.aY[en] - getHalfHeight(en), this.aX[en] + getHalfWidth(en), this.aY[en] + getHalfHeight(en), this.aX[o2] - getHalfWidth(o2), this.aY[o2] - getHalfHeight(o2), this.aX[o2] + getHalfWidth(o2), this.aY[o2] + getHalfHeight(o2))) {
                                switch (this.enemyType[o2]) {
                                    case 15:
                                        spawnEntity(this.aX[o2], this.aY[o2], 10);
                                        removeEnemy(o2);
                                        return;
                                    case 16:
                                    case 66:
                                    case 67:
                                    case 290:
                                        spawnEntity(this.aX[o2], this.aY[o2], 36);
                                        removeEnemy(o2);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        } else if (this.tileTypes[this.enemyType[o2]] == 5 || this.tileTypes[this.enemyType[o2]] == 6) {
                            if (rectsOverlap(this.aX[en] - getHalfWidth(en), this.aY[en] - getHalfHeight(en), this.aX[en] + getHalfWidth(en), this.aY[en] + getHalfHeight(en), this.aX[o2] - getHalfWidth(o2), this.aY[o2] - getHalfHeight(o2), this.aX[o2] + getHalfWidth(o2), this.aY[o2] + getHalfHeight(o2))) {
                                if (this.bonusExtra[o2] == 1) {
                                    this.health[o2] = (byte) (this.health[o2] - 1);
                                } else if (this.bonusExtra[o2] == Byte.MAX_VALUE) {
                                    if (!this.awake) {
                                        this.cleared = false;
                                        this.bossAlert = true;
                                    }
                                } else if (this.score2 % 3 == 0) {
                                    this.health[o2] = (byte) (this.health[o2] - 1);
                                    this.aHidden[o2] = true;
                                }
                            }
                        }
                        o2++;
                    }
                    return;
                }
                if (this.attackPhase == 0) {
                    int i = 0;
                    while (i < this.attackDirs.length) {
                        int o3 = 0;
                        while (o3 < 60) {
                            // attackDirs boxes are in whole pixels relative to the entity and are
                            // scaled by 1000 into fixed point. Only targets with health left
                            // count.
                            if ((this.tileTypes[this.enemyType[o3]] == 5 || this.tileTypes[this.enemyType[o3]] == 7 || this.tileTypes[this.enemyType[o3]] == 4 || this.tileTypes[this.enemyType[o3]] == 6) && rectsOverlap(this.aX[en] + (this.attackDirs[i][0] * 1000), this.aY[en] + (this.attackDirs[i][1] * 1000), this.aX[en] + (this.attackDirs[i][2] * 1000), this.aY[en] + (this.attackDirs[i][3] * 1000), this.aX[o3] - getHalfWidth(o3), this.aY[o3] - getHalfHeight(o3), this.aX[o3] + getHalfWidth(o3), this.aY[o3] + getHalfHeight(o3)) && this.health[o3] > 0) {
                                boolean dangerous = true;
                                if (this.enemyType[o3] == 110 || this.enemyType[o3] == 113 || this.enemyType[o3] == 111 || this.enemyType[o3] == 112) {
                                    int deltaX = this.aX[en] - this.aX[o3];
                                    int deltaY = this.aY[en] - this.aY[o3];
                                    // For types 110/113 and 111/112 only a diagonal band counts as
                                    // a hit. The band is where the sum or the difference of the
                                    // offsets lies within half the target's width.
                                    if ((this.enemyType[o3] == 110 || this.enemyType[o3] == 113) && (deltaX + deltaY < (-getHalfWidth(o3)) || deltaX + deltaY > getHalfWidth(o3))) {
                                        dangerous = false;
                                    }
                                    if ((this.enemyType[o3] == 111 || this.enemyType[o3] == 112) && (deltaX - deltaY < (-getHalfWidth(o3)) || deltaX - deltaY > getHalfWidth(o3))) {
                                        dangerous = false;
                                    }
                                }
                                if (dangerous) {
                                    resolveDuel(en, o3);
                                    this.data.vibrate();
                                    spawnEntity(this.aX[en], this.aY[en], 37);
                                    // After a hit, every tile-type-3 entity is cleared, including
                                    // this one.
                                    for (int o4 = 0; o4 < 60; o4++) {
                                        if (this.tileTypes[this.enemyType[o4]] == 3) {
                                            this.enemyType[o4] = 0;
                                        }
                                    }
                                }
                                // Only the first overlapping target per box is handled.
                                break;
                            }
                            o3++;
                        }
                        // Once entity 0 has no health, the remaining boxes are skipped.
                        if (this.health[0] <= 0) {
                            break;
                        }
                        i++;
                    }
                }
                if (this.health[0] > 0) {
                    int o5 = 0;
                    while (o5 < 60) {
                        if (this.tileTypes[this.enemyType[o5]] == 0) {
                            if (rectsOverlap(this.aX[en] - getHalfWidth(en), this.aY[en] - getHalfHeight(en), this.aX[en] + getHalfWidth(en), this.aY[en] + getHalfHeight(en), this.aX[o5] - getHalfWidth(o5), this.aY[o5] - getHalfHeight(o5), this.aX[o5] + getHalfWidth(o5), this.aY[o5] + getHalfHeight(o5))) {
                                switch (this.enemyType[o5]) {
                                    case 40:
                                        spawnMarkers();
                                        break;
                                    case 49:
                                        this.margin = 1;
                                        spawnOpponent();
                                        break;
                                    case 50:
                                        this.margin = 2;
                                        spawnOpponent();
                                        break;
                                    case 51:
                                        this.margin = 3;
                                        spawnOpponent();
                                        break;
                                    case 52:
                                        this.bonusReady = true;
                                        break;
                                    case 53:
                                        // hitCount is capped at dropTimes.length - 1 so it stays a
                                        // valid index into dropTimes.
                                        if (this.hitCount < this.dropTimes.length - 1) {
                                            this.hitCount++;
                                            spawnEntity(this.aX[en], this.aY[en], 70);
                                            break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Every overlapped pickup is removed, whether or not its type has
                                // a case.
                                removeEnemy(o5);
                            }
                        }
                        o5++;
                    }
                }
                if (this.allyCount > 0 && rectsOverlap(this.aX[0] - getHalfWidth(0), this.aY[0] - getHalfHeight(0), this.aX[0] + getHalfWidth(0), this.aY[0] + getHalfHeight(0), this.aX[this.enemyIndex] - getHalfWidth(this.enemyIndex), this.aY[this.enemyIndex] - getHalfHeight(this.enemyIndex), this.aX[this.enemyIndex] + getHalfWidth(this.enemyIndex), this.aY[this.enemyIndex] + getHalfHeight(this.enemyIndex)) && !this.awake) {
                    if (this.aX[this.enemyIndex] < this.aX[0]) {
                        // The attached entity is placed at its offset from entity 0, and 48 pixels
                        // further left when it came from the left side.
                        this.aX[this.enemyIndex] = (this.aX[0] + intToFixed(this.offsetX[this.enemyType[this.enemyIndex]])) - intToFixed(48);
                    } else {
                        this.aX[this.enemyIndex] = this.aX[0] + intToFixed(this.offsetX[this.enemyType[this.enemyIndex]]);
                        // A deathCount of -1 means there is no slot to push.
                        if (this.deathCount != -1) {
                            this.aX[this.deathCount] += intToFixed(16);
                        }
                    }
                    this.aY[this.enemyIndex] = this.aY[0] + intToFixed(this.offsetY[this.enemyType[this.enemyIndex]]);
                    this.awake = true;
                    this.charging = false;
                    this.cleared = false;
                    return;
                }
            } else {
                if (this.tileTypes[this.enemyType[en]] == 1) {
                    int o = 0;
                    while (o < 60) {
                        // Type-6 targets count only while they have health. The first overlap
                        // found is the only one resolved.
                        if ((this.tileTypes[this.enemyType[o]] == 5 || this.tileTypes[this.enemyType[o]] == 7 || (this.tileTypes[this.enemyType[o]] == 6 && this.health[o] > 0)) && rectsOverlap(this.aX[en] - getHalfWidth(en), this.aY[en] - getHalfHeight(en), this.aX[en] + getHalfWidth(en), this.aY[en] + getHalfHeight(en), this.aX[o] - getHalfWidth(o), this.aY[o] - getHalfHeight(o), this.aX[o] + getHalfWidth(o), this.aY[o] + getHalfHeight(o))) {
                            resolveDuel(en, o);
                            this.aHidden[o] = true;
                            return;
                        }
                        o++;
                    }
                    return;
                }
                // As written, this branch runs only for tile type 7, which duels every overlapping
                // tile-type-4 entity.
                if ((this.tileTypes[this.enemyType[en]] == 5 || this.tileTypes[this.enemyType[en]] == 7 || (this.tileTypes[this.enemyType[en]] == 6 && this.health[en] > 0)) && this.tileTypes[this.enemyType[en]] == 7) {
                    int o7 = 0;
                    while (o7 < 60) {
                        if (this.tileTypes[this.enemyType[o7]] == 4) {
                            if (rectsOverlap(this.aX[o7] - getHalfWidth(o7), this.aY[o7] - getHalfHeight(o7), this.aX[o7] + getHalfWidth(o7), this.aY[o7] + getHalfHeight(o7), this.aX[en] - getHalfWidth(en), this.aY[en] - getHalfHeight(en), this.aX[en] + getHalfWidth(en), this.aY[en] + getHalfHeight(en))) {
                                resolveDuel(en, o7);
                            }
                        }
                        o7++;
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

    private void resolveDuel(int en, int other) {
        // The entity with more health takes damage equal to the other's health and keeps the
        // difference. On a tie, en is the one reduced.
        if (this.health[en] > this.health[other]) {
            this.health[other] = (byte) (this.health[other] - applyDamage(en, this.health[other]));
        } else {
            this.health[en] = (byte) (this.health[en] - applyDamage(other, this.health[en]));
        }
    }

    /**
     * health[en] is reduced by damage, and the damage actually absorbed is returned. For example,
     * health 2 and damage 5 leave -3 and return 2. Health of Byte.MAX_VALUE is never reduced and
     * returns 127. Health of 0 or less returns 0.
     */
    private int applyDamage(int en, int damage) {
        if (this.health[en] == Byte.MAX_VALUE) {
            return Byte.MAX_VALUE;
        }
        if (this.health[en] > 0) {
            this.health[en] = (byte) (this.health[en] - damage);
            if (this.health[en] < 0) {
                return damage + this.health[en];
            }
            return damage;
        }
        return 0;
    }

    private void drawEnemy(Graphics g, int index) {
        try {
            // The hit sprite is used only when one exists for the frame. Otherwise the normal
            // sprite is drawn.
            if (!this.aHidden[index] || this.spriteImages[FrameTable.frames[this.aCurrentAnim[this.enemyType[index]]][this.aState[index]]] == null) {
                // Anchor 3 is HCENTER|VCENTER, so aX/aY is the sprite centre. Y is shifted by
                // cameraX.
                g.drawImage(this.sprites[FrameTable.frames[this.aCurrentAnim[this.enemyType[index]]][this.aState[index]]], fixedToInt(this.aX[index]), fixedToInt(this.aY[index]) - this.cameraX, 3);
            } else {
                g.drawImage(this.spriteImages[FrameTable.frames[this.aCurrentAnim[this.enemyType[index]]][this.aState[index]]], fixedToInt(this.aX[index]), fixedToInt(this.aY[index]) - this.cameraX, 3);
            }
            this.aHidden[index] = false;
        } catch (Exception e) {
        }
    }

    private void resetWaveState() {
        this.bossPhase = false;
        this.tickLimit = 0;
        this.waveCount = 0;
    }

    private void buildOccupancyGrid() {
        // The grid has 16-pixel cells covering 320x160, which is 20x10 cells. stage must be at
        // least 1 to index spawnX.
        for (int i = 0; i < 320; i += 16) {
            for (int j = 0; j < 160; j += 16) {
                this.occupied[i / 16][j / 16] = false;
                for (int index = 0; index < 60; index++) {
                    // A cell is occupied when any tile-type-6 entity overlaps it.
                    if (this.tileTypes[this.enemyType[index]] == 6 && rectsOverlap(this.aX[index] - getHalfWidth(index), this.aY[index] - getHalfHeight(index), this.aX[index] + getHalfWidth(index), this.aY[index] + getHalfHeight(index), intToFixed(i), intToFixed(j), intToFixed(i) + intToFixed(16), intToFixed(j) + intToFixed(16))) {
                        this.occupied[i / 16][j / 16] = true;
                    }
                }
                if (collisionAt(intToFixed(i), intToFixed(j), true) > this.spawnX[this.stage - 1]) {
                    this.occupied[i / 16][j / 16] = true;
                }
            }
        }
        this.bonusLevel = 0;
        this.data.vibrate();
    }

    private void updateWave() {
        if (this.bossPhase) {
            if (this.stage != 5) {
                for (int i = 0; i < 60; i++) {
                    if (this.tileTypes[this.enemyType[i]] == 6) {
                        this.aVelX[i] = 0;
                        this.aVelY[i] = 0;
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
            if (this.bonusLevel++ == this.maxBonus || this.stage == 5) {
                setState2(18);
                setState(2);
                return;
            }
            return;
        }
        if (!this.canContinue) {
            for (int index = 0; index < 60; index++) {
                // While canContinue is false, these types have their health refilled every tick.
                if (this.enemyType[index] == 272 || this.enemyType[index] == 283 || this.enemyType[index] == 300 || this.enemyType[index] == 312) {
                    this.health[index] = this.defaultEnergy;
                    this.aHidden[index] = false;
                }
            }
        }
        if (this.autoPlay) {
            this.tickLimit++;
            // The == check makes the boss phase start exactly once, when tickLimit reaches
            // maxTicks.
            if (this.tickLimit == this.maxTicks) {
                this.bossPhase = true;
                buildOccupancyGrid();
                this.attackPhase = -1;
            }
        }
    }

    private void initStars() {
        this.lineXs = new int[11];
        this.lineYs = new int[11];
        this.lineLengths = new int[11];
        for (int i = 0; i < 11; i++) {
            this.lineXs[i] = this.random.nextInt() % this.screenWidth;
            this.lineYs[i] = this.random.nextInt() % 240;
            // Lines are split into speed groups. For example, groupCount 3 gives 11/3 = 3 lines
            // per step and speeds 1,1,1,2,2,2,3,3,3,4,4. groupCount must be between 1 and 11.
            this.lineLengths[i] = i / (11 / this.groupCount) + 1;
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
            this.lineXs[i] -= this.lineLengths[i] * this.scrollSpeed;
            if (this.lineXs[i] < 0) {
                // A wrapped line is placed one step past the right edge, so after the next step it
                // sits exactly at screenWidth. It also gets a new random row.
                this.lineXs[i] = this.screenWidth + this.lineLengths[i] * this.scrollSpeed;
                this.lineYs[i] = this.random.nextInt() % 240;
                if (this.lineYs[i] < 0) {
                    this.lineYs[i] = -this.lineYs[i];
                }
            }
        }
    }

    int screenWidth = 320;
    int screenHeight = 240;
    final int[] orbitRadius;
    final int[] orbitStep;
    final int[] orbitPhase;
    final int groupCount;
    int[] lineXs;
    int[] lineYs;
    // Velocidad de desplazamiento de cada linea
    int[] lineLengths;
    private Font messageFont = Font.getFont(0, 0, 16);
    byte[] health;
    // Marca de impacto: se dibuja con spriteImages durante un frame
    boolean[] aHidden;
    boolean[] aWasOnScreen;

    int[] spawnX;

    int[] dropTimes;

    public int lives = 7;
    short[] offsetX;
    short[] offsetY;
    public int viewWidth = 320;
    public int viewHeight = 160;

    public int score;
    public int score2;

    public int kills;

    boolean dying;

    public int currentMode;
    int attackPhase;
    int[][] attackDirs;

    public int cameraX;

    public int selectedIndex = -1;
    public int cursor;

    public int lives2 = 5;

    public boolean exitRequested;

    boolean cleared;
    int allyCount;
    int deathCount;
    int enemyIndex;
    boolean awake;
    boolean bossAlert;
    boolean charging;
    int margin;

    short[] childCount;
    short[] fireMode;
    short[] aVelX;
    short[] aVelY;
    short[] enemyType;
    short[] cooldown;

    short[] bonusExtra;
    public int difficulty2 = 0;
    int difficultyScale;
    int ammo2;
    boolean gameOver;

    boolean keyLeft;
    String message = "";

    boolean dirty;

    public Display display;

    private Font font = Font.getFont(0, 0, 16);

    boolean attacking;
    boolean canContinue;
    byte defaultEnergy;
    int[] cycleFrames = {104, 116, 102, 104, 104, 102, 116, 104};

    int hitCount;
    int scrollSpeed;

    boolean bonusReady;
    int bonusLevel;
    private boolean hasPrevious;

    public int stage;

    boolean[][] occupied;

    int maxTicks;

    int tickLimit;

    final int maxBonus;

    int waveCount;

    boolean bossPhase;

    public int bonus;

}
