/*
 * Runnable that clears the LogRecords flush-scheduled flag, then flushes the pending log records.
 */
package com.dortaren.anywhere.telemetry;

public final class TelemetryFlushTask implements Runnable {
    @Override
    public final void run() {
        LogRecords.flushScheduled.set(false);
        LogRecords.flushPending();
    }
}
