package com.dortaren.anywhere.xposed.motion;

/**
 * Step model for simulated walking and running.
 */
public final class MotionMath {
    private MotionMath() {
    }

    /**
     * Steps per second at a speed in metres per second. The stride grows with speed, from 0.35 m
     * when barely moving to 1.5 m when running: 1.3 m/s gives about 1.9 steps/s, 4.5 m/s 3.0.
     */
    public static double cadenceForSpeed(double speed) {
        if (!Double.isFinite(speed) || speed <= 0.0d) {
            return 0.0d;
        }
        double stride = Math.max(0.35d, Math.min(1.5d, 0.3d + 0.3d * speed));
        return speed / stride;
    }

    /**
     * Steps taken at a cadence (steps per second) over an interval in seconds.
     */
    public static double stepsForInterval(double cadence, double seconds) {
        if (!Double.isFinite(cadence) || !Double.isFinite(seconds) || cadence <= 0.0d || seconds <= 0.0d) {
            return 0.0d;
        }
        return cadence * seconds;
    }
}
