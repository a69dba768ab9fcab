/*
 * Record of one floating damage number; tests reset the shared index before each test.
 */
package com.alrotra.arrowshooting;

/**
 * A damage number that pops off a boss when it is hit.
 */
public class DamageText {
    // next text slot to use, shared by all targets
    static int index = 0;

    int   life;
    int   amount;
    float x, y;
    float dx, dy;
}
