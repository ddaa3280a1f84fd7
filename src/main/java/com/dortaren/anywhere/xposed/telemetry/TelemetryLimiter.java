package com.dortaren.anywhere.xposed.telemetry;

import com.dortaren.anywhere.HookTaskDispatcher;
import com.dortaren.anywhere.xposed.AnyWhereModule;
import com.dortaren.anywhere.xposed.config.ConfigStore;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs inside the target process and hands hook reports to the telemetry executor.
 * ModuleLogger keeps its rate-limit windows here (elapsed-realtime starts, counts and drops),
 * under this object's lock.
 */
public final class TelemetryLimiter {
    public int attemptCount;
    public long lastReportMillis;
    // Holds the module together with the target package and process names.
    public final HookTaskDispatcher target;
    public final ConfigStore config;
    public long startMillis;
    public long exceptionWindowStart;
    public int exceptionCount;
    public long droppedExceptions;
    public long logWindowStart;
    public long droppedLogs;
    // Distinct (priority, type, message) keys logged in the current window.
    public final Set<List<?>> loggedKeys = new HashSet<>();

    public TelemetryLimiter(AnyWhereModule module, String targetPackage, String targetProcess, ConfigStore config) {
        target = new HookTaskDispatcher(module, targetPackage, targetProcess, (byte) 5);
        this.config = config;
        startMillis = System.currentTimeMillis();
    }

    /**
     * Queues a report on the telemetry executor; any failure is swallowed.
     */
    public final void submit(
            String stage,
            String hookId,
            int severity,
            String message,
            Throwable throwable,
            boolean fromCallback,
            Map<?, ?> extras) {
        try {
            HookTaskDispatcher target = this.target;
            String safeMessage = message == null ? "" : message;
            AnyWhereModule module = (AnyWhereModule) target.module;
            String targetPackage = target.packageName;
            String targetProcess = (String) target.processName;
            Set<String> unusedKeys = TelemetryReports.allowedExtraKeys;
            // Thread id and time are taken on the calling thread, because the task runs later on
            // the telemetry executor thread.
            long threadId = Thread.currentThread().getId();
            long now = System.currentTimeMillis();
            // Any failure here, including the executor rejecting the task, is swallowed, so
            // reporting never throws into the caller.
            TelemetryReports.reportExecutor.execute(new ReportTask(
                    module,
                    targetPackage,
                    targetProcess,
                    stage, hookId, severity, safeMessage, throwable, fromCallback,
                    threadId, now, extras));
        } catch (Throwable ignored) {
        }
    }
}
