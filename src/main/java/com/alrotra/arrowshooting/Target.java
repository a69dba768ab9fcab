/*
 * Mutable state for one target; a boss starts with hits equal to maxHits, 30 in world 1 and 60 in
 * world 2.
 */
package com.alrotra.arrowshooting;

/**
 * A wandering target; in a boss stage, the boss with its hit points.
 */
public class Target {
    float   x, y;
    float   speedX, speedY;
    float   riseSpeed;
    float   frame;
    boolean movingLeft;
    boolean movingUp;
    boolean gone;
    boolean defeated;
    int     moveTicksX, moveTicksY;
    int     flashTimer;
    int     flickerTimer;
    int     hits;
    float   maxHits;
    int     sparkOffsets[];
    DamageText texts[] = new DamageText[5];
}
