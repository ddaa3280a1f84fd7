package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.elvishew.xlog.XLog;

/**
 * The app's static facade over xlog's XLog (init and logging) and androidx.core's ContextCompat
 * (permission checks, receiver registration).
 */
public final class MetadataParser {
    private MetadataParser() {
    }

    public static void log(String message) {
        XLog.i(message);
    }

    public static void info(String message) {
        XLog.i(message);
    }

    public static void logInfo(String message) {
        XLog.i(message);
    }

    public static void warn(String message) {
        XLog.w(message);
    }

    public static void logWarning(String message) {
        XLog.w(message);
    }

    public static void logError(String message, Throwable error) {
        XLog.e(message, error);
    }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this app. */
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /** Registers receiver for broadcasts from this app only (not exported). */
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
