/*
 * Animation-frame table: frames[animation id][frame] = s.dat sprite index (0..457).
 * 1.dat block 384 gives each kind its animation id; row 0 is the player's tilt.
 * Written by src/data/generate.py together with s.dat and 1.dat: edit the rows there.
 */
public final class FrameTable {
    /**
     * Rows differ in length: a row's length is its frame count, and a repeated index keeps that
     * sprite on screen for several frames. Rows 12 and 14 both use sprites 18..21, four frames
     * each (16 frames) against three (12), so frames[12][5] and frames[14][5] are both sprite 19.
     * Row order must match the ids 1.dat block 384 gives, and indices must stay within 0..457.
     */
    public static final int[][] frames = {
        // 0 player tilt, up to down
        {0, 1, 2, 3, 4},
        // 1 shot
        {5},
        // 2 charged shot 1
        {6},
        // 3 charged shot 2
        {7},
        // 4 charged shot 3
        {8},
        // 5 charged shot 4
        {9},
        // 6 charged shot 5
        {10},
        // 7 charge glow
        {11},
        // 8 stage-1 escort
        {12},
        // 9 homing missile
        {13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13},
        // 10 enemy shot
        {14},
        // 11 wall hit
        {15, 15, 16, 16, 17, 17},
        // 12 player death
        {18, 18, 18, 18, 19, 19, 19, 19, 20, 20, 20, 20, 21, 21, 21, 21},
        // 13 small explosion
        {22, 22, 23, 23, 24, 24, 25, 25},
        // 14 big explosion
        {18, 18, 18, 19, 19, 19, 20, 20, 20, 21, 21, 21},
        // 15 speed-up flash
        {26, 26, 26, 26, 27, 27, 27, 27},
        // 16 turret
        {28, 28, 28, 28, 28, 28, 28, 28, 29, 29, 29, 29, 29, 29, 29, 29},
        // 17 swooper
        {30, 30, 30, 30, 30, 30, 31, 31, 31, 31, 31, 31},
        // 18 heavy
        {32, 32, 32, 32, 32, 32, 32, 32, 33, 33, 33, 33, 33, 33, 33, 33},
        // 19 carrier
        {34, 34, 34, 34, 34, 34, 35, 35, 35, 35, 35, 35},
        // 20 end marker
        {36},
        // 21 homing pickup
        {37},
        // 22 speed pickup
        {38},
        // 23 any other kind
        {39},
        // 24 empty slot
        {39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39,
         39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39,
         39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39,
         39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39},
    };
}
