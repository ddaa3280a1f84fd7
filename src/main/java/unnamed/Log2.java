package unnamed;

import android.util.Log;

/**
 * Warnings of hook code in the target process, where no module logger is at hand.
 */
public final class Log2 {
    private Log2() {
    }

    public static void warn(String message) {
        Log.w("AnyWhere", message);
    }
}
