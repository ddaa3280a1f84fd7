package com.dortaren.anywhere.xposed.telemetry;

import java.util.function.LongSupplier;

/**
 * {@link LongSupplier} backed by the wall clock.
 */
public final class MillisClock implements LongSupplier {
    /**
     * Wall-clock time, so readings can jump backwards or forwards when the device clock is
     * changed.
     */
    @Override
    public long getAsLong() {
        return System.currentTimeMillis();
    }
}
