import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

/**
 * Holds the game state as parallel per-slot arrays: posX, posY, entityDX, entityDY and the rest
 * share one slot index. Slot 0 is the slot the direction flags steer and the one the other
 * behaviours chase or aim at.
 */
public final class Game implements Runnable {
    String message = "";
    public Random random = new Random();
    public Display display;
    int screenWidth = 320;
    public boolean finished;
    public int score2;
    public int selectedIndex = -1;
    private Font mediumFont = Font.getFont(0, 0, 16);
    private Font boldFont = Font.getFont(0, 0, 16);
    boolean keyLeft;
    boolean gameOver;
    boolean downPressed;
    boolean hasNext;
    boolean hasPrevious;
    boolean attacking;
    boolean dying;
    int[] cycleFrames = {104, 116, 102, 104, 104, 102, 116, 104};
    int cheatIndex = 0;
    public int lives2 = 5;
    public int cursor;
    public int viewWidth = 320;
    public int viewHeight = 160;
    public int cameraX2;
    public int difficulty2 = 0;
    public int stage;
    boolean dead;
    public int cameraY;
    int difficulty3;
    int timer;
    boolean autoPlay;
    public int ammo;
    public int endX;
    public int endY;
    short[] tileTypes;
    short[] animationIds;
    short[] behaviorIds;
    short[] offsetX;
    short[] offsetY;
    boolean skipMovement;
    boolean frozen;
    int[] posX;
    int[] posY;
    short[] entityDX;
    short[] entityDY;
    boolean[] entityFlag;
    boolean[] entityVisible;
    byte[] hitPoints;
    boolean[] active2;
    short[] animTimer;
    byte[] entityFrame;
    short[] entityKinds;
    /**
     * Besides a timer, cooldown serves some behaviours as a parent slot index and behaviour 65 as
     * a shot speed.
     */
    short[] cooldown;
    /**
     * Phase lengths for every placeOrbit script; indices 0, 1 and 2 are read.
     */
    final int[] orbitStep;
    final int[] orbitPhase;
    int hitCount;
    int[] dropTimes;
    int[] routeDistances;
    int bulletCount2;
    public int score;
    int hoverIndex;
    boolean locked;
    int direction;
    boolean gameStarted;
    /**
     * leaderA and leaderB: -1 while searching, -2 once the target's hit points are gone, otherwise
     * the target slot.
     */
    int leaderA;
    int leaderB;
    int multiplier;
    int animPhase;
    int allyCount;
    /**
     * deathCount -1 means no entity.
     */
    int deathCount;
    boolean awake;
    boolean bossAlert;
    boolean charging;
    boolean exploding;
    boolean cleared;
    boolean isBlinking;
    int difficultyScale;
    boolean canContinue;
    byte defaultEnergy;
    boolean bossPhase;
    /**
     * 99 means no wave direction chosen yet.
     */
    int dirSign;
    int maxRows;
    /**
     * maxCols, cellSize, altX and altY serve behaviour 244 as saved positions, with -1 meaning
     * unsaved.
     */
    int maxCols;
    int cellSize;
    int altX;
    int altY;
    int cellLeft;
    int cellTop;
    int cellRight;
    int cellBottom;
    boolean defeated;
    int waveCount;

    // Per-entity behaviour update, chosen by the behaviour id of the entity's kind.
    private void stepEntity(int index) {
        // stopped: the entity only moves along with the scrolling background
        int stopped = 0;
        // dragged: the scroll speed is added to the entity's own motion
        int dragged = 0;
        // Both flags are reset on every call, so a value set for one entity never carries over
        // into the next entity's update.
        frozen = false;
        skipMovement = false;
        // Dispatch is on the behaviour id of the entity's kind, not on the kind. Many cases then
        // branch again on entityKinds[index] for per-kind variants.
        switch (behaviorIds[entityKinds[index]]) {
            case 0:
                if (keyLeft) {
                    tick();
                }
                // routeDistances is read at bulletCount2 with no bound check. The array needs an
                // entry for every index bulletCount2 can reach, or the read throws
                // ArrayIndexOutOfBoundsException.
                if (score >= routeDistances[bulletCount2]) {
                    hoverIndex++;
                    bulletCount2++;
                    gameStarted = true;
                }
                // Only kind 1 is steered by the direction flags below. Other behaviour-0 kinds
                // only watch for the end of their animation.
                if (entityKinds[index] == 1) {
                    // The step size comes from dropTimes[hitCount]. The locked branch below sets
                    // hitCount to 1 or 0, which changes the speed from the next tick on.
                    short step = toShort(dropTimes[hitCount]);
                    // With bossPhase set, the four direction flags are recomputed here. Slot 0 is
                    // steered toward x = screenWidth/4 and y = cameraX2/2, with a dead zone of
                    // plus or minus step so it does not jitter around the target.
                    if (bossPhase) {
                        gameOver = false;
                        downPressed = false;
                        hasNext = false;
                        this.hasPrevious = false;
                        attacking = false;
                        // Whenever bossPhase steers, bossAlert ends up as the negation of awake.
                        // Behaviour 4 consumes it.
                        if (awake) {
                            bossAlert = false;
                        } else {
                            bossAlert = true;
                        }

                        // Worked: screenWidth 320 gives a target x of intToFixed(80). Slot 0 moves
                        // only while it is more than step away from that.
                        if (posX[0] > intToFixed((int) screenWidth / 4) + step) {
                            hasNext = true;
                        } else if (posX[0] < intToFixed((int) screenWidth / 4) - step) {
                            this.hasPrevious = true;
                        }
                        if (posY[0] > intToFixed((int) cameraX2 / 2) + step) {
                            gameOver = true;
                        } else if (posY[0] < intToFixed((int) cameraX2 / 2) - step) {
                            downPressed = true;
                        }
                    }

                    // locked replaces this tick's flags with a scripted sequence. It clears itself
                    // in the final else once none of the conditions hold.
                    if (locked) {
                        gameOver = false;
                        downPressed = false;
                        hasNext = false;
                        this.hasPrevious = false;
                        // animTimer[0] at 0 starts the sequence by moving right and switching to
                        // the second drop time.
                        if (animTimer[0] == 0) {
                            this.hasPrevious = true;
                            hitCount = 1;
                        } else if ((posX[0] < intToFixed(viewWidth) - (getHalfWidth(0) * 2)) && entityDX[0] > 0) {
                            this.hasPrevious = true;
                            // The tilt frame comes from horizontal position, with the view cut
                            // into fifths. Worked: viewWidth 320 gives 64-pixel bands. At x = 100
                            // the band is 1, and with 9 frames (9 - 1) / 4 = 2, so the frame is (4
                            // - 1) * 2 = 6.
                            entityFrame[0] = (byte) ((4 - (fixedToInt(posX[index]) / (int) (viewWidth / 5))) * ((FrameTable.frames[0].length - 1) / 4));
                        } else if (posX[0] >= intToFixed(viewWidth) - (getHalfWidth(0) * 2)) {
                            hasNext = true;
                            hitCount = 0;
                            removeEnemy(direction);
                        } else if ((posX[0] > intToFixed((int) viewWidth / 3)) && entityDX[0] < 0) {
                            hasNext = true;
                        } else {
                            locked = false;
                        }
                    }

                    // Velocity is rebuilt from the flags every tick, so slot 0 stops as soon as no
                    // flag is set.
                    entityDX[0] = 0;
                    entityDY[0] = 0;
                    int idle = 1;

                    // Flag mapping: gameOver moves up (dy = -step), downPressed down, hasNext
                    // left, hasPrevious right. Each move is gated by an edge check so slot 0 stays
                    // on screen.
                    if (gameOver && (posY[0] - getHalfHeight(0)) > 0) {
                        if (entityFrame[0] > 0) {
                            entityFrame[0]--;
                        }
                        idle = 0;
                        entityDY[0] = (short) -step;
                    }
                    // Here the lower limit is cameraX2, compared in pixels after fixedToInt. The
                    // upper limit above compares the fixed-point top edge with 0.
                    if (downPressed && fixedToInt(posY[0] + getHalfHeight(0)) < cameraX2) {
                        if (entityFrame[0] < FrameTable.frames[0].length - 1) {
                            entityFrame[0]++;
                        }
                        idle = 0;
                        entityDY[0] = step;
                    }
                    if (hasNext && (posX[0] - getHalfWidth(0)) > 0) {
                        entityDX[0] = (short) -step;
                    }
                    // Moving right is allowed past screenWidth while timer is 2.
                    if (this.hasPrevious && ((fixedToInt(posX[0] + getHalfWidth(0)) < screenWidth) || timer == 2)) {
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
                    setState2(5);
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
            // chases slot 0 while charging. isBlinking picks the side: true holds near
            // screenWidth/4, false near three quarters.
            case 4: {
                short d1 = toShort(11250);
                short d2 = toShort(-1563);
                short d3 = toShort(1875);
                short d4 = toShort(2000);
                int threshold1;
                int threshold2;
                int threshold3;
                int threshold4;
                // Worked: with screenWidth 320 the holding lines are x = 80 and x = 240, each with
                // a 4-pixel dead zone. threshold3 and threshold4 are both the middle, 160.
                threshold1 = intToFixed((int) (screenWidth / 4));
                threshold2 = intToFixed((int) ((screenWidth / 4) * 3));
                threshold3 = intToFixed((int) (screenWidth / 2));
                threshold4 = intToFixed((int) (screenWidth / 2));
                boolean jumped = false;
                // While a dash (cleared) runs, the horizontal speed is kept from the previous
                // tick; otherwise it is rebuilt from zero.
                if (!cleared) {
                    entityDX[index] = 0;
                }
                entityDY[index] = 0;
                // bossAlert is consumed once: awake selects an explosion dash, otherwise a chase.
                // Clearing it here keeps it from retriggering.
                if (bossAlert) {
                    if (awake) {
                        exploding = true;
                    } else {
                        charging = true;
                    }
                    bossAlert = false;
                }
                if (charging && !cleared) {
                    if (posX[index] < posX[0]) {
                        entityDX[index] = d3;
                    } else if (posX[index] > posX[0]) {
                        entityDX[index] = d2;
                    }
                } else if (cleared) {
                    // A dash keeps going until the next d1 step would take either edge past the
                    // screen.
                    if ((posX[index] - getHalfWidth(index)) - d1 < 0 || (posX[index] + getHalfWidth(index)) + d1 > intToFixed((int) screenWidth)) {
                        cleared = false;
                    }
                } else if (awake) {
                    // The dash heads away from slot 0 and sets isBlinking to the side it heads
                    // toward. awake is cleared so the dash is started only once.
                    if (exploding) {
                        if (posX[index] > posX[0]) {
                            entityDX[index] = d1;
                            isBlinking = false;
                            if (deathCount != -1) {
                                // A deathCount of -1 means no entity. Any other value names a slot
                                // that is shifted 16 pixels left once when the dash heads right.
                                posX[deathCount] -= intToFixed(16);
                            }
                        } else {
                            entityDX[index] = (short) -d1;
                            isBlinking = true;
                        }
                        cleared = true;
                        exploding = false;
                        awake = false;
                    } else {
                        // While awake and not exploding, the follower copies slot 0's velocity
                        // exactly.
                        entityDX[index] = entityDX[0];
                        entityDY[index] = entityDY[0];
                    }
                } else {
                    if (isBlinking) {
                        if (posX[index] < threshold1 - intToFixed(4)) {
                            entityDX[index] = d3;
                        } else if (posX[index] > threshold1 + intToFixed(4)) {
                            entityDX[index] = d2;
                        }
                    } else if (posX[index] < threshold2 - intToFixed(4)) {
                        entityDX[index] = d3;
                    } else if (posX[index] > threshold2 + intToFixed(4)) {
                        entityDX[index] = d2;
                    }
                    // Side switching: while moving, the side flips only when slot 0 moves the same
                    // way and is already past the follower. At rest, it flips when slot 0 moves
                    // across the middle of the screen.
                    if (entityDX[index] != 0) {
                        if (this.hasPrevious) {
                            if (posX[0] > posX[index]) {
                                isBlinking = true;
                            }
                        }

                        if (hasNext) {
                            if (posX[0] < posX[index]) {
                                isBlinking = false;
                            }
                        }
                    } else {
                        if (this.hasPrevious && posX[0] > threshold4 && !isBlinking) {
                            isBlinking = true;
                        }

                        if (hasNext && posX[0] < threshold3) {
                            if (isBlinking) {
                                isBlinking = false;
                            }
                        }
                    }
                }
                if (!awake) {
                    // A probe blocks only when the solid test is positive and the true-flag lookup
                    // is not 59, so tile 59 never blocks. A blocked step pushes the position back
                    // by the velocity plus intToFixed(difficulty3), and jumped then allows the
                    // vertical correction below.
                    if ((entityDX[index] < 0 && collisionAt((posX[index] - getHalfWidth(index)) + d2, posY[index], false) > 0 && collisionAt((posX[index] - getHalfWidth(index)) + d2, posY[index], true) != 59) || (entityDX[index] > 0 && collisionAt((posX[index] + getHalfWidth(index)) + d3, posY[index], false) > 0 && collisionAt((posX[index] + getHalfWidth(index)) + d3, posY[index], true) != 59)) {
                        posX[index] -= entityDX[index] + (intToFixed(difficulty3));
                        cleared = false;
                        jumped = true;
                    } else if (entityDX[index] == 0 && collisionAt((posX[index] + getHalfWidth(index)) + intToFixed(difficulty3), posY[index], false) > 0 && collisionAt((posX[index] + getHalfWidth(index)) + intToFixed(difficulty3), posY[index], true) != 59) {
                        posX[index] -= intToFixed(difficulty3);
                        jumped = true;
                    }
                }
                // Vertical tracking toward slot 0, with a 4-pixel dead zone, happens only when not
                // moving sideways, when a sideways step was just blocked, or while charging.
                if (!awake && (entityDX[index] == 0 || ((entityDX[index] != 0) && jumped) || charging)) {
                    if (posY[index] < posY[0] - intToFixed(4)) {
                        entityDY[index] = d4;
                    } else if (posY[index] > posY[0] + intToFixed(4)) {
                        entityDY[index] = (short) -d4;
                    }
                }
                if (!awake) {
                    if ((entityDY[index] < 0 && collisionAt(posX[index], (posY[index] - getHalfHeight(index)) - d4, false) > 0 && collisionAt(posX[index], (posY[index] - getHalfHeight(index)) - d4, true) != 59) || (entityDY[index] > 0 && collisionAt(posX[index], (posY[index] + getHalfHeight(index)) + d4, false) > 0 && collisionAt(posX[index], (posY[index] + getHalfHeight(index)) + d4, true) != 59)) {
                        posY[index] -= entityDY[index];
                    }
                    // Once fully past the left edge, the follower reappears at the left edge at
                    // mid-height of the view and holds the left line unless charging.
                    if ((posX[index] + intToFixed(getSpriteWidth(index))) < 0) {
                        posX[index] = -intToFixed(getSpriteWidth(index));
                        posY[index] = intToFixed((int) (viewHeight / 2));
                        if (!charging) {
                            isBlinking = true;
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

            // Trails slot 0 at a per-kind offset, with offsetX and offsetY in pixels. While slot 0
            // moves on an axis, the entity falls behind by nudge per tick up to the reach. With no
            // move on that axis it closes the gap by nudge per tick.
            case 9: {
                entityDX[index] = entityDX[0];
                entityDY[index] = entityDY[0];

                int offsetDX = (posX[index] - intToFixed(offsetX[entityKinds[index]])) - posX[0];
                int offsetDY = (posY[index] - intToFixed(offsetY[entityKinds[index]])) - posY[0];
                short reachX = toShort(20000);
                short reachY = toShort(15000);
                short nudge = toShort(5000);

                if (hasNext || this.hasPrevious) {
                    if (hasNext && offsetDX < reachX) {
                        entityDX[index] += nudge;
                    } else if (this.hasPrevious && offsetDX > -reachX) {
                        entityDX[index] -= nudge;
                    }
                } else if (offsetDX < 0) {
                    entityDX[index] += nudge;
                } else if (offsetDX > 0) {
                    entityDX[index] -= nudge;
                }

                if (gameOver || downPressed) {
                    if (gameOver && offsetDY < reachY) {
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

            // For the first 64 ticks dy follows cosScaled with a phase offset of 32. After that,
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
                    entityDY[index] = (short) -toShort(cosScaled(amplitude, 2812, animTimer[index] + 32));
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

            // Homing pair for kinds 29 and 30. leaderA (kind 29) and leaderB (kind 30) hold -1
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
                    leaderA = -1;
                    leaderB = -1;
                } else {
                    if (animTimer[index] >= 4) {
                        // While searching, the entity speeds up through mulFixed with 1200 until
                        // it reaches chaseSpeed, with a small fixed climb (kind 29) or sink (kind
                        // 30). It looks for a target only once at chaseSpeed.
                        if ((entityKinds[index] == 29 && leaderA == -1) || (entityKinds[index] == 30 && leaderB == -1)) {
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
                                    if ((tileTypes[entityKinds[scan]] == 5 || tileTypes[entityKinds[scan]] == 6) && rectsOverlap(posX[index], 0, (posX[index] + intToFixed(getSpriteWidth(index))), intToFixed(viewHeight), (posX[scan] - getHalfWidth(scan)), (posY[scan] - getHalfHeight(scan)), (posX[scan] + getHalfWidth(scan)), (posY[scan] + getHalfHeight(scan))) && hitPoints[scan] > 0 && scan != leaderA && scan != leaderB) {
                                        if (entityKinds[index] == 29) {
                                            leaderA = scan;
                                            break;
                                        }
                                        leaderB = scan;
                                        break;
                                    }
                                    scan++;
                                }
                            }
                        } else if (entityKinds[index] == 29) {
                            // At -2 the entity stops steering and keeps its last velocity. It does
                            // not search again until a new entity resets the leaders.
                            if (leaderA != -2) {
                                if (hitPoints[leaderA] <= 0) {
                                    leaderA = -2;
                                } else {
                                    turnToward(index, leaderA, chaseSpeed, 15000);
                                }
                            }
                        } else if (leaderB != -2) {
                            if (hitPoints[leaderB] <= 0) {
                                leaderB = -2;
                            } else {
                                turnToward(index, leaderB, chaseSpeed, 15000);
                            }
                        }
                    }
                }
                // animPhase * multiplier offsets the direction frame into another block of frames.
                entityFrame[index] = (byte) ((getDirection(index) - 1) + (animPhase * multiplier));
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
                int playerMultiplierX = 1;
                if (entityKinds[index] == 62 || entityKinds[index] == 63 || entityKinds[index] == 64 || entityKinds[index] == 65) {
                    playerMultiplierX = -1;
                }
                int playerMultiplierY = -1;
                if (entityKinds[index] == 58 || entityKinds[index] == 59 || entityKinds[index] == 64 || entityKinds[index] == 65) {
                    playerMultiplierY = 1;
                }

                // A negative animTimer delays the crawl. At tick 32 hit points drop to 0.
                if (animTimer[index] >= 0) {
                    if (animTimer[index] == 32) {
                        hitPoints[index] = 0;
                    }

                    // The second condition keeps it from turning straight back onto the preferred
                    // y while it is moving along the opposite y.
                    if (collisionAt(posX[index], posY[index] + speed * playerMultiplierY, false) == 0 && entityDY[index] != speed * -playerMultiplierY) {
                        entityDY[index] = (short) (speed * playerMultiplierY);
                        stopped = 1;
                    } else if (collisionAt((posX[index] - difficulty3 * 1000) + speed * playerMultiplierX, posY[index], false) == 0 && entityDX[index] * playerMultiplierX + difficulty3 * 1000 >= 0) {
                        entityDY[index] = 0;
                        entityDX[index] = (short) (speed * playerMultiplierX);
                        dragged = 1;
                    } else if (collisionAt(posX[index], posY[index] + speed * -playerMultiplierY, false) == 0) {
                        stopped = 1;
                        entityDY[index] = (short) (speed * -playerMultiplierY);
                    } else if (collisionAt((posX[index] - difficulty3 * 1000) - speed * playerMultiplierX, posY[index], false) == 0) {
                        entityDY[index] = 0;
                        entityDX[index] = (short) -(speed * playerMultiplierX);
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
                        entityDX[index] = (short) -intToFixed(difficulty3);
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
                    if (entityDX[index] == (short) -intToFixed(difficulty3)) {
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

            // Ground walker with a fall, walk, stop and hop cycle kept in animTimer. entityFlag
            // picks the direction: right at 1563 when set, left at -938 otherwise. The base
            // horizontal speed is the drift, -(difficulty3 * 1000).
            case 66: {
                short leftStep = toShort(-938);
                short rightStep = toShort(1563);
                short walk;
                if (!entityFlag[index]) {
                    walk = leftStep;
                } else {
                    walk = rightStep;
                }
                entityDX[index] = (short) -(difficulty3 * 1000);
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
                    if (entityFlag[index]) {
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
                    // Ticks 7 to 29 move at twice the walk speed on a cosScaled arc. At 30 the
                    // timer goes to -1, so the cycle restarts.
                    if (animTimer[index] >= 7 && animTimer[index] < 30) {
                        entityDX[index] += walk * 2;
                        entityDY[index] = (short) -cosScaled(2000, 16000, animTimer[index] - 7);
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
                    entityDY[index] = toShort(cosScaled(2000, 8000, animTimer[index]));
                } else if (entityKinds[index] == 94 && animTimer[index] >= toShort(8)) {
                    entityDX[index] = toShort(-3125);
                    entityDY[index] = toShort(cosScaled(2000, 8000, animTimer[index] - toShort(8)));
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
                entityDY[index] = toShort(cosScaled(2000, 8000, animTimer[index] + 8));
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
                                    // On tick 2 it fires kinds 18 and 19. At difficulty2 0 or
                                    // below, a cooldown of -1 is instead turned into -2, so that
                                    // lunge fires nothing.
                                    if (cooldown[index] == -1 && difficulty2 <= 0) {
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
                // Every 80 ticks it releases kind-21 shots. Each of difficulty2 or allyCount being
                // above 0, 1 and 2 adds one more direction, up to four.
                if (animTimer[index] % 80 == 0) {
                    addEntity(posX[index], posY[index], -1, 0, 21, -1);
                    if (difficulty2 > 0 || allyCount > 0) {
                        addEntity(posX[index], posY[index], -1, -1, 21, -1);
                    }
                    if (difficulty2 > 1 || allyCount > 1) {
                        addEntity(posX[index], posY[index], 0, -1, 21, -1);
                    }
                    if (difficulty2 > 2 || allyCount > 2) {
                        addEntity(posX[index], posY[index], 1, -1, 21, -1);
                    }
                }
                // difficulty2 must stay below 9. The interval is 9 - difficulty2, so at 9 the
                // modulo divides by zero and throws ArithmeticException. Worked: difficulty2 2
                // fires every 7 ticks while slot 0 is to the left and roughly level.
                int fireInterval = 9 - difficulty2;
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
            // the scroll compensation, -(difficulty3 * 250) outside autoPlay. Kinds 186 and 187
            // take 6 passes instead of 4, so they cover more ground per tick.
            case 76: {
                int passes = 4;
                short drift = 0;
                if (!autoPlay) {
                    drift = (short) (-difficulty3 * 250);
                }
                int jumpSpeed = intToFixed(41);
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
                    if ((clockwise && entityDX[index] < drift && collisionAt((posX[index] - getHalfWidth(index)) - jumpSpeed + entityDX[index], posY[index] - intToFixed(getSpriteHeight(index) / 3), false) > 0) || (!clockwise && entityDX[index] > drift && collisionAt(posX[index] + getHalfWidth(index) + entityDX[index], posY[index] - intToFixed(getSpriteHeight(index) / 3), false) > 0)) {
                        entityDX[index] = drift;
                        entityDY[index] = -1000;
                    } else if ((clockwise && entityDY[index] > 0 && collisionAt(posX[index] - (jumpSpeed / 2), (posY[index] + getHalfHeight(index)) + entityDY[index], false) > 0) || (!clockwise && entityDY[index] < 0 && collisionAt(posX[index] - (jumpSpeed / 2), (posY[index] - getHalfHeight(index)) + entityDY[index], false) > 0)) {
                        entityDX[index] = (short) (drift - 1000);
                        entityDY[index] = 0;
                    } else if ((clockwise && entityDX[index] > drift && collisionAt((posX[index] + getHalfWidth(index)) + entityDX[index], posY[index] - intToFixed(getSpriteHeight(index) / 3), false) > 0) || (!clockwise && entityDX[index] < drift && collisionAt((posX[index] - getHalfWidth(index)) - jumpSpeed + entityDX[index], posY[index] - intToFixed(getSpriteHeight(index) / 3), false) > 0)) {
                        entityDX[index] = drift;
                        entityDY[index] = 1000;
                    } else if ((clockwise && entityDY[index] < 0 && collisionAt(posX[index] - (jumpSpeed / 2), (posY[index] - getHalfHeight(index)) + entityDY[index], false) > 0) || (!clockwise && entityDY[index] > 0 && collisionAt(posX[index] - (jumpSpeed / 2), (posY[index] + getHalfHeight(index)) + entityDY[index], false) > 0)) {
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
                    entityDX[index] = (short) 1500;
                }
                break;

            // Hopping walker; entityFlag set means facing right. A kind-250 entity that is not
            // visible is turned to face right. animTimer 0 and up is the hop arc, ended at -2 on
            // contact. -1 probes for ground, -2 walks one step at a time, and -9 to -3 is a short
            // hop.
            case 81: {
                if (!entityVisible[index] && (entityKinds[index] == 250)) {
                    entityFlag[index] = true;
                }
                dragged = 1;
                entityDX[index] = 0;
                short stepSpeed = toShort(675);
                short hopSpeed = toShort(1250);
                if (animTimer[index] >= 0) {
                    if (!entityFlag[index]) {
                        entityDX[index] -= hopSpeed;
                    } else {
                        entityDX[index] += hopSpeed;
                    }
                    entityDY[index] = toShort(cosScaled(4000, 8000, animTimer[index]));
                    if ((entityDY[index] > 0 && collisionAt(posX[index], (posY[index] + getHalfHeight(index)) + entityDY[index], false) > 0) || (entityDY[index] < 0 && collisionAt(posX[index], (posY[index] - getHalfHeight(index)) - entityDY[index], false) > 0)) {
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
                    if (!entityFlag[index]) {
                        probeX = (posX[index] - getHalfWidth(index)) - stepSpeed;
                    } else {
                        probeX = (posX[index] + getHalfWidth(index)) + stepSpeed;
                    }
                    // A block at body height turns it around. No ground 16 pixels below the next
                    // step starts the short hop.
                    if (collisionAt(probeX, posY[index] + intToFixed(getSpriteHeight(index) / 3), false) == 1) {
                        if (!entityFlag[index]) {
                            entityFlag[index] = true;
                        } else {
                            entityFlag[index] = false;
                        }
                        animTimer[index] = -10;
                    } else if (collisionAt(probeX, (posY[index] + intToFixed(getSpriteHeight(index) / 3)) + intToFixed(16), false) == 0) {
                        animTimer[index] = -10;
                    } else {
                        if (!entityFlag[index]) {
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
                    if (!entityFlag[index]) {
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
                        entityDX[index] -= toShort(cosScaled(4000, 4500, animTimer[index] - 16));
                        entityDY[index] = toShort(cosScaled(4000, 4500, animTimer[index] + 4));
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
                        entityDY[index] = toShort(cosScaled(4000, 4500, animTimer[index] + 37));
                    } else {
                        entityDY[index] = toShort(4000);
                    }
                }
                entityFrame[index] = (byte) (getDirection(index) - 1);
                break;

            // After riseStart it climbs on a curve, holds at riseSpeed, curves again, then glides
            // at half speed, and at glideEnd posX is set to -screenWidth. The horizontal speed
            // follows the vertical one through mulFixed(488, dy). Kinds 111 and 113 mirror x; 112
            // and 113 mirror y. active2 stops the path but not the drift added at the end.
            case 94: {
                short riseSpeed = toShort(-4000);
                short riseStart = toShort(128);
                int firstRiseEnd = toShort(128) + 24;
                int holdEnd = toShort(128) + 24 + 20;
                int secondRiseEnd = toShort(128) + 24 + 20 + 24;
                int glideEnd = toShort(128) + 24 + 20 + 24 + 64;
                entityDX[index] = 0;
                entityDY[index] = 0;
                if (!active2[index]) {
                    if (animTimer[index] >= riseStart) {
                        if (animTimer[index] < firstRiseEnd) {
                            entityDY[index] = toShort(-cosScaled(4000, 2800, animTimer[index] - riseStart));
                        } else if (animTimer[index] < holdEnd) {
                            entityDY[index] = riseSpeed;
                        } else if (animTimer[index] < secondRiseEnd) {
                            entityDY[index] = toShort(-cosScaled(4000, 2800, animTimer[index] - firstRiseEnd));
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
                entityDX[index] += (short) -(difficulty3 * 1000);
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
                    // With difficulty2 at 0 it never fires and keeps bobbing left with dragged
                    // set.
                    if (elapsed >= fireDelay && difficulty2 > 0) {
                        int dy = posY[0] - posY[index];
                        int dx;
                        // dx is nudged to 1 when slot 0 is exactly above or below, so the slope
                        // 1000 * dy / dx cannot divide by zero.
                        if ((dx = posX[0] - posX[index]) == 0) {
                            dx++;
                        }
                        // The angle comes from the absolute slope, so it lies in one quadrant. The
                        // signs are restored below from slot 0's relative position.
                        int angle = atanFixed(Math.abs((1000 * dy) / dx));
                        int speedX = 2500 + fixedToInt(2500 * difficultyScale);
                        int speedY = 3750 + fixedToInt(3750 * difficultyScale);
                        int velocityX = toShort(mulFixed(cosFixed(angle), speedX));
                        int velocityY = toShort(mulFixed(sinFixed(angle), speedY));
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
                        entityDY[index] = toShort(-cosScaled(800, 7000, animTimer[index]));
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
            // active2 is set it skips to secondTurnEnd, gains one hit point per hover tick, and
            // then starts a dive.
            case 101: {
                short waitEnd = toShort(96);
                short riseEnd = (short) (waitEnd + 32);
                short firstTurnEnd = (short) (riseEnd + (short) (orbitPhase[0] * 3));
                short secondTurnEnd = (short) (firstTurnEnd + (short) orbitStep[2]);
                short hoverEnd = (short) (secondTurnEnd + 16);
                short wanderEnd = (short) (hoverEnd + 64);
                if (animTimer[index] < waitEnd) {
                    // skipMovement makes the code after the switch subtract the drift. It stays
                    // set until the wander phase.
                    skipMovement = true;
                    entityDX[index] = 0;
                    entityFrame[index] = -1;
                } else if (animTimer[index] < riseEnd) {
                    skipMovement = true;
                    entityDX[index] = 0;
                    entityDY[index] = toShort(-5000);
                    if (active2[index]) {
                        animTimer[index] = secondTurnEnd;
                    }
                    if (entityFrame[index] == 7) {
                        entityFrame[index] = -1;
                    }
                    if (entityKinds[index] > 118) {
                        entityDY[index] = (short) -entityDY[index];
                    }
                } else if (animTimer[index] < firstTurnEnd) {
                    skipMovement = true;
                    placeOrbit(0, 4, animTimer[index] - riseEnd, false, index);
                    if (active2[index]) {
                        animTimer[index] = secondTurnEnd;
                    }
                    if (entityFrame[index] == 7) {
                        entityFrame[index] = -1;
                    }
                    if (entityKinds[index] > 118) {
                        entityDY[index] = (short) -entityDY[index];
                    }
                } else if (animTimer[index] < secondTurnEnd) {
                    skipMovement = true;
                    placeOrbit(2, 6, animTimer[index] - firstTurnEnd, true, index);
                    if (active2[index]) {
                        animTimer[index] = secondTurnEnd;
                    }
                    if (entityFrame[index] == 7) {
                        entityFrame[index] = -1;
                    }
                    if (entityKinds[index] > 118) {
                        entityDY[index] = (short) -entityDY[index];
                    }
                } else if (animTimer[index] < hoverEnd) {
                    skipMovement = true;
                    entityDX[index] = 0;
                    entityDY[index] = 0;
                    if (entityFrame[index] <= 7) {
                        entityFrame[index] = 8;
                    }
                    if (active2[index]) {
                        hitPoints[index]++;
                    }
                } else if (animTimer[index] <= wanderEnd) {
                    skipMovement = false;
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
                    } else if (active2[index]) {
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
                    } else {
                        animTimer[index] = riseEnd;
                    }
                }
                break;
            }

            // Chain builder that shares ammo, endX and endY across links. Each new link records
            // its spawn point, moves itself right by 16 pixels times the remaining ammo, and uses
            // one ammo. At tick 16 it spawns the next link intToFixed(toShort(64)) left of the
            // recorded point while ammo remains.
            case 106:
                dragged = 1;
                entityDY[index] = toShort(cosScaled(2800, 1882, animTimer[index]));
                entityDX[index] = toShort(cosScaled(3000, 1882, animTimer[index] + 48));
                if (animTimer[index] == 0) {
                    endX = posX[index];
                    endY = posY[index];
                    posX[index] += intToFixed(16) * ammo;
                    ammo--;
                }
                if (animTimer[index] == 16 && ammo > 0) {
                    spawnEntity(endX - intToFixed(toShort(64)), endY, (int) entityKinds[index]);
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
                    // horizontalSpeed gets intToFixed(difficulty3) added.
                    if (autoPlay && (entityDX[index] + horizontalSpeed) != 0 && (entityDX[index] - horizontalSpeed) != 0) {
                        entityDX[index] += intToFixed(difficulty3);
                    }
                    // Outside autoPlay the flip is done on speed relative to the ground: the drift
                    // is added back, the sign flipped, and the drift taken off again. Worked with
                    // a drift of 1000: -3000 becomes -2000, then 2000, then 1000.
                    if ((posX[index] + entityDX[index]) - getHalfWidth(index) < 0 || (posX[index] + entityDX[index]) + getHalfWidth(index) > intToFixed(screenWidth) || ((collisionAt((posX[index] + entityDX[index]) + getHalfWidth(index), posY[index], false) == 0 && entityDX[index] + intToFixed(difficulty3) > 0) || (collisionAt((posX[index] + entityDX[index]) - getHalfWidth(index), posY[index], false) == 0 && entityDX[index] + intToFixed(difficulty3) < 0))) {
                        if (!autoPlay) {
                            entityDX[index] += intToFixed(difficulty3);
                        }
                        entityDX[index] = (short) -entityDX[index];
                        if (!autoPlay) {
                            entityDX[index] -= intToFixed(difficulty3);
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

                removeEnemy(index);
                break;

            // Behaviours 203 to 206 move in a fixed direction and write tile 59 wherever the
            // true-flag lookup reads 0, leaving a trail.
            case 203:
                dragged = 1;
                entityDX[index] = toShort(-3125);
                if (collisionAt(posX[index], posY[index], true) == 0) {
                    setTileAt(posX[index], posY[index], (short) 59);
                }
                break;

            case 204:
                dragged = 1;
                entityDX[index] = toShort(3125);
                if (collisionAt(posX[index], posY[index], true) == 0) {
                    setTileAt(posX[index], posY[index], (short) 59);
                }
                break;

            case 205:
                dragged = 1;
                entityDX[index] = 0;
                entityDY[index] = toShort(5000);
                if (collisionAt(posX[index], posY[index], true) == 0) {
                    setTileAt(posX[index], posY[index], (short) 59);
                }
                break;

            case 206:
                dragged = 1;
                entityDX[index] = 0;
                entityDY[index] = toShort(-5000);
                if (collisionAt(posX[index], posY[index], true) == 0) {
                    setTileAt(posX[index], posY[index], (short) 59);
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
                    setTileAt(posX[index], posY[index], (short) 59);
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

                removeEnemy(index);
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
                    entityDY[index] = toShort(cosScaled(3000, 6000, animTimer[index] - 6) * dirSign);
                }
                break;

            // Before toShort(256) it keeps canContinue off and copies its hit points into
            // defaultEnergy, and at toShort(128) three kind-39 entities appear around it. From
            // toShort(280) it fires kind 271 on every third tick of its second dozen ticks, then
            // holds frame 24 and loops back with canContinue on.
            case 232:
                stopped = 1;
                if (animTimer[index] < toShort(256)) {
                    dirSign = 99;
                    canContinue = false;
                    defaultEnergy = hitPoints[index];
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
                        canContinue = true;
                        entityFrame[index] = 24;
                        animTimer[index] = toShort(280);
                    }
                }
                break;

            case 233: {
                dragged = 1;
                // rank = kind - 272, so kind 273 is rank 1. The radius grows with rank and is
                // divided by maxRows, which must not be 0. Both curves shift by 2 ticks per rank
                // so the members trail one another.
                int rank = entityKinds[index] - 273 + 1;
                int radius = intToFixed(rank) / maxRows;
                entityDX[index] = toShort(mulFixed(radius, cosScaled(3000, 5000, (animTimer[index] + (rank * 2)) - 18)));
                entityDY[index] = toShort(mulFixed(radius, -cosScaled(3000, 5000, (animTimer[index] + (rank * 2)) - 20)));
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

            // The timer is tied to the hit points. Negative timers keep canContinue off and copy
            // hit points into defaultEnergy. At -1 the timer becomes hit points + 1, and a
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
                    canContinue = false;
                    defaultEnergy = hitPoints[index];
                    if (entityFrame[index] == 0) {
                        entityFrame[index] = -1;
                    }
                } else {
                    canContinue = true;
                    if ((animTimer[index] - 1) != hitPoints[index]) {
                        animTimer[index] = toShort(-128);
                    } else {
                        animTimer[index] = (short) hitPoints[index];
                    }
                }

                // In autoPlay, cellRight counts ticks toward a delay that shrinks with
                // difficultyScale. Then six kind-290 shots leave one randomly chosen kind-284
                // marker, at angles 0 to 300000 in equal steps of 60000.
                if (autoPlay) {
                    cellRight++;
                    int fireDelay = cellBottom - fixedToInt(cellBottom / 2 * difficultyScale);
                    if (cellRight >= fireDelay) {
                        int count = 0;
                        int[] markers = new int[maxRows];
                        for (int other = 0; other < 60; other++) {
                            if (entityKinds[other] == 284) {
                                markers[count] = other;
                                count++;
                            }
                        }

                        // Needs at least one kind-284 entity, since a count of 0 makes the modulo
                        // throw ArithmeticException. It also needs no more than maxRows of them,
                        // the size of markers.
                        int pick = Math.abs(random.nextInt() % count);
                        short shotSpeed = toShort(3000 + fixedToInt(3000 * difficultyScale));
                        addEntity(posX[markers[pick]], posY[markers[pick]], mulFixed(cosFixed(0), shotSpeed), mulFixed(sinFixed(0), shotSpeed), 290, -1);
                        addEntity(posX[markers[pick]], posY[markers[pick]], mulFixed(cosFixed(60000), shotSpeed), mulFixed(sinFixed(60000), shotSpeed), 290, -1);
                        addEntity(posX[markers[pick]], posY[markers[pick]], mulFixed(cosFixed(120000), shotSpeed), mulFixed(sinFixed(120000), shotSpeed), 290, -1);
                        addEntity(posX[markers[pick]], posY[markers[pick]], mulFixed(cosFixed(180000), shotSpeed), mulFixed(sinFixed(180000), shotSpeed), 290, -1);
                        addEntity(posX[markers[pick]], posY[markers[pick]], mulFixed(cosFixed(240000), shotSpeed), mulFixed(sinFixed(240000), shotSpeed), 290, -1);
                        addEntity(posX[markers[pick]], posY[markers[pick]], mulFixed(cosFixed(300000), shotSpeed), mulFixed(sinFixed(300000), shotSpeed), 290, -1);
                        cellRight = 0;
                    }
                }
                break;

            // Long scripted path. maxCols/cellSize and altX/altY are reused as saved positions,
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
                        maxCols = -1;
                        cellSize = -1;
                        altX = -1;
                        altY = -1;
                        cellLeft = 0;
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
                                            if (maxCols == -1) {
                                                maxCols = posX[index];
                                                cellSize = posY[index];
                                            }
                                            posX[index] = maxCols;
                                            posY[index] = cellSize;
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
                                                // cellLeft counts completed rounds. Until it reaches
                                                // cellTop the script restarts at phase24; after that
                                                // hit points drop to 0.
                                                if (++cellLeft < cellTop) {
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

            // Follows its parent slot. In autoPlay, canContinue tracks whether its left edge is
            // inside the view, and hit points are copied into defaultEnergy each time it leaves.
            case 272:
                entityDX[index] = entityDX[cooldown[index]];
                entityDY[index] = entityDY[cooldown[index]];
                if (animTimer[index] == 0) {
                    canContinue = false;
                    defaultEnergy = hitPoints[index];
                } else if (autoPlay) {
                    if (canContinue && posX[index] - getHalfWidth(index) >= intToFixed(viewWidth)) {
                        canContinue = false;
                        defaultEnergy = hitPoints[index];
                    } else if (!canContinue && posX[index] - getHalfWidth(index) < intToFixed(viewWidth)) {
                        canContinue = true;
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
                        addEntity(posX[index], posY[index], (int) toShort(velocity[0]), (int) toShort(velocity[1]), 15, -1);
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
                canContinue = true;
                // Wave counter: each pass that reaches tick 162 counts. When waveCount equals 3 -
                // difficulty2, the first of kinds 325, 326 and 327 not present is spawned and the
                // count restarts. Worked: difficulty2 0 spawns on every fourth pass and 3 on every
                // pass; above 3 it never matches.
                if (animTimer[index] < 163) {
                    entityFrame[index] = -1;
                    if (animTimer[index] + 1 == 163) {
                        if (waveCount == 3 - difficulty2) {
                            if (countType(325) == 0) {
                                spawnEntity(posX[index], posY[index], 325);
                                defeated = false;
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
                        if (defeated) {
                            entityFrame[index] = -1;
                        } else if (entityFrame[index] > 28) {
                            entityFrame[index] = 28;
                        }
                    } else {
                        if (animTimer[index] < 308) {
                            if (defeated) {
                                entityFrame[index] = -1;
                            } else if (entityFrame[index] == 0) {
                                entityFrame[index] = -1;
                            }
                        } else {
                            if (countType(327) == 1) {
                                defeated = true;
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
                    if (toShort(cosScaled(4000, 4500, animTimer[index] - (32 + 32))) > entityDY[index]) {
                        entityDY[index] = toShort(cosScaled(4000, 4500, animTimer[index] - (32 + 32)));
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
        // The adjustments below run after the switch in this order: skipMovement subtracts, frozen
        // overwrites, dragged subtracts, stopped overwrites. So stopped beats every earlier one in
        // the same tick, and it only touches horizontal speed.
        if (skipMovement && !autoPlay) {
            // This subtracts rather than assigns: the horizontal speed chosen by the case is kept
            // and the drift is added on top. It applies only outside autoPlay.
            entityDX[index] -= difficulty3 * 1000;
        }
        // frozen is cleared at the top of every call, so only code run during this call can set it
        // before this check.
        if (frozen) {
            if (autoPlay) {
                entityDX[index] = 0;
            } else {
                entityDX[index] = (short) -(difficulty3 * 1000);
            }
        }
        // In autoPlay no drift is subtracted, so dragged entities move by their own velocity
        // alone.
        if (dragged != 0 && !autoPlay) {
            entityDX[index] -= intToFixed(difficulty3);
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
            entityDX[index] = (short) -intToFixed(difficulty3);
        }
    }
}
