package com.dortaren.anywhere.telemetry;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.elvishew.xlog.XLog;

/**
 * Writes one log line per activity lifecycle step. The lines go through the app's logger, so they
 * reach the log file and the log export like any other line (and not when logging is off).
 */
public final class LogLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private static void log(Activity activity, String step) {
        XLog.i("lifecycle: " + activity.getClass().getSimpleName() + " " + step);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        log(activity, savedInstanceState == null ? "created" : "recreated");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        log(activity, "started");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        log(activity, "resumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        log(activity, "paused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        log(activity, "stopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        log(activity, "saving state");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        log(activity, "destroyed");
    }
}
