package com.dortaren.anywhere.joystick;

/**
 * Receives RockerView's thumb position: angle in degrees counter-clockwise from the right,
 * strength from 0 to 1, and moving false when the thumb springs back to the centre.
 */
public interface RockerListener {
    void onRockerMoved(double angle, double strength, boolean moving);
}
