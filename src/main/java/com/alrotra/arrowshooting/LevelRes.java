/*
 * With three pairs, pair k starts at index 2*(k-1), so the third world's images sit at 4 and 5.
 */
package com.alrotra.arrowshooting;

/**
 * Level drawables in pairs, one pair a world: the normal image, then the image drawn when hit or
 * defeated.
 */
public class LevelRes {
    static int ids[] = { R.drawable.level_1, R.drawable.level_1_hit,
                         R.drawable.level_2, R.drawable.level_2_hit,
                         R.drawable.level_3, R.drawable.level_3_hit };
}
