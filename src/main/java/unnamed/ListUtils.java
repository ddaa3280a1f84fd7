package unnamed;

import java.util.concurrent.TimeUnit;

/**
 * Timeout conversion as OkHttp checks it: a duration becomes whole milliseconds for an int
 * setting.
 */
public final class ListUtils {
    private ListUtils() {
    }

    /**
     * duration in unit as ms. Throws IllegalArgumentException for a negative duration, one too
     * large for an int, or one that is not zero but rounds to 0 ms.
     */
    public static int toTimeout(long duration, TimeUnit unit) {
        if (duration < 0) {
            throw new IllegalArgumentException("timeout < 0");
        }
        long millis = unit.toMillis(duration);
        if (millis > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("timeout too large.");
        }
        if (millis == 0 && duration > 0) {
            throw new IllegalArgumentException("timeout too small.");
        }
        return (int) millis;
    }
}
