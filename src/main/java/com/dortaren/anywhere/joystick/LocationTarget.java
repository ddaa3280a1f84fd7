package com.dortaren.anywhere.joystick;

/**
 * Receives joystick moves: speed in metres per second and the offsets of one step.
 */
public interface LocationTarget {
    void onMove(double speed, double dx, double dy);
}
