/*
 * Uncaught-exception handler that records a crash event with the thread name, process name,
 * foreground state and simulation flag, flushes the buffered log records, and then passes the
 * throwable to the handler it wraps. Each lookup, and the reporting as a whole, sits in its own
 * try, so a failure while reporting still reaches the previous handler.
 */
package com.dortaren.anywhere.telemetry;

import android.app.ActivityManager;
import android.content.Context;

import java.util.HashMap;

import unnamed.PreferenceHelper;

public final class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReportHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = context;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        Context context = this.context;
        try {
            HashMap<String, Object> extras = new HashMap<>();
            if (thread != null) {
                extras.put("thread_name", thread.getName());
            }
            String processName;
            try {
                // The name is built as package@pid, so pid 4321 gives package@4321; the value is
                // an empty string if this fails.
                processName = context.getPackageName() + '@' + android.os.Process.myPid();
            } catch (Throwable ignored) {
                processName = "";
            }
            extras.put("process_name", processName);
            boolean foreground = false;
            try {
                ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(info);
                // 125 is IMPORTANCE_FOREGROUND_SERVICE, so foreground and foreground-service
                // processes both count as foreground.
                if (info.importance <= 125) {
                    foreground = true;
                }
            } catch (Throwable ignored) {
            }
            extras.put("is_foreground", foreground);
            boolean simulating = false;
            try {
                // Reads the simulation state from the default preferences and falls back to false
                // on any error.
                simulating = PreferenceHelper.getDefault(context).getBoolean("xposed_simulation_active", false);
            } catch (Throwable ignored) {
            }
            extras.put("simulation_active", simulating);
            TelemetryReporter.captureCrash(thread, throwable, extras);
            // Flushes after the crash has been captured, so the stored records include this event.
            LogRecords.flushToStore();
        } catch (Throwable ignored) {
        }
        // This step sits outside the outer try, so the previous handler gets every crash even when
        // reporting threw.
        Thread.UncaughtExceptionHandler fallback = this.defaultHandler;
        if (fallback != null) {
            fallback.uncaughtException(thread, throwable);
        }
    }
}
