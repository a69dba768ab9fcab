/*
 * Mutable aim state for the bow; its angle turns positive when aiming downward.
 */
package com.alrotra.arrowshooting;

/**
 * The bow at the centre of the view: the angle it points at and its animation frame.
 */
public class Aimer {
    double angle;
    float  frame;
}
