/*
 * Carries one hook event from the hooking thread to a background run, where it becomes a JSON
 * broadcast to the companion app. The constructor only stores its arguments. run first reads the
 * telemetry nonce through TelemetryReports.readNonce. Only when a nonce exists does it build the
 * JSON with the module's framework details, trim it with capPayloadSize and pass it to
 * broadcastReport, which may wait for an application context before sending.
 */
package com.dortaren.anywhere.xposed.telemetry;

import com.dortaren.anywhere.xposed.AnyWhereModule;

import java.util.Map;

/**
 * Builds a hook report on the telemetry executor and broadcasts it to the app when telemetry
 * is enabled for this process.
 */
public final class ReportTask implements Runnable {
    public final AnyWhereModule module;
    public final String targetPackage;
    public final String targetProcess;
    public final String stage;
    public final String hookId;
    /**
     * Stored as a byte, so the int passed in is narrowed: 5 stays 5, but 300 would become 44.
     * buildReportJson treats 5 as a warning and every other value as an error.
     */
    public final byte severity;
    public final String message;
    public final Throwable throwable;
    public final boolean fromCallback;
    public final long threadId;
    /**
     * Time of the event as given by the caller, not of the send; it is written out as
     * reported_at_millis.
     */
    public final long timestampMillis;
    /**
     * Read only for callback reports, and then only for keys in TelemetryReports.allowedExtraKeys
     * whose values are strings, booleans or numbers.
     */
    public final Map<?, ?> extras;

    public ReportTask(
            AnyWhereModule module,
            String targetPackage,
            String targetProcess,
            String stage,
            String hookId,
            int severity,
            String message,
            Throwable throwable,
            boolean fromCallback,
            long threadId,
            long timestampMillis,
            Map<?, ?> extras) {
        this.module = module;
        this.targetPackage = targetPackage;
        this.targetProcess = targetProcess;
        this.stage = stage;
        this.hookId = hookId;
        this.severity = (byte) severity;
        this.message = message;
        this.throwable = throwable;
        this.fromCallback = fromCallback;
        this.threadId = threadId;
        this.timestampMillis = timestampMillis;
        this.extras = extras;
    }

    @Override
    public void run() {
        AnyWhereModule module = this.module;
        String targetPackage = this.targetPackage;
        String targetProcess = this.targetProcess;
        String stage = this.stage;
        String hookId = this.hookId;
        int severity = this.severity;
        String message = this.message;
        Throwable throwable = this.throwable;
        boolean fromCallback = this.fromCallback;
        long threadId = this.threadId;
        long timestampMillis = this.timestampMillis;
        Map<?, ?> extras = this.extras;
        try {
            // A missing nonce means telemetry is disabled or not yet set up: drop the report.
            String nonce = TelemetryReports.readNonce(module);
            if (nonce != null) {
                TelemetryReports.broadcastReport(
                        TelemetryReports.capPayloadSize(TelemetryReports.buildReportJson(
                                targetPackage,
                                targetProcess,
                                module.getFrameworkName(),
                                module.getFrameworkVersion(),
                                module.getFrameworkVersionCode(),
                                module.getApiVersion(),
                                stage,
                                hookId,
                                severity,
                                message,
                                throwable,
                                fromCallback,
                                threadId,
                                timestampMillis,
                                extras)),
                        nonce,
                        targetPackage);
                return;
            }
        } catch (InterruptedException e) {
            // broadcastReport sleeps while it waits for an application context. An interrupt there
            // ends this report, and the interrupt flag is set again so the executor thread still
            // sees it.
            Thread.currentThread().interrupt();
        } catch (Throwable ignored) {
        }
    }
}
