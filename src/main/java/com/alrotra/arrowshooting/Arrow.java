/*
 * Mutable flight state; the tests treat stuck as the sign that a shot is over.
 */
package com.alrotra.arrowshooting;

/**
 * A shot arrow: position, speed per tick, angle, and whether it is stuck (hidden, ready to shoot).
 */
public class Arrow {
    float   x, y;
    float   dx, dy;
    double  angle;
    boolean stuck;
}
