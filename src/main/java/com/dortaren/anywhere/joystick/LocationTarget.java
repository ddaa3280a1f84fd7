package com.dortaren.anywhere.joystick;

/**
 * Marker interface with no methods.
 */
public interface LocationTarget {
}
