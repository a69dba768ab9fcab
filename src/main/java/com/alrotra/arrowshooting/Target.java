package com.alrotra.arrowshooting;

/**
 * A wandering target; in a boss stage, the boss with its hit points.
 */
public class Target {
    float   x, y;
    float   speedX, speedY;
    float   fallSpeed;
    float   frame;
    boolean movingRight;
    boolean tilted;
    boolean gone;
    boolean defeated;
    int     moveTicksX, moveTicksY;
    int     flashTimer;
    int     shakeTimer;
    int     hits;
    float   maxHits;
    int     sparkOffsets[];
    DamageText texts[] = new DamageText[5];
}
