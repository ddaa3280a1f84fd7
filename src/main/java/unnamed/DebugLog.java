package unnamed;

/**
 * Throw helpers for rejected input and unreachable states. Callers write
 * {@code DebugLog.fail(msg); throw null;}: the call itself always throws.
 */
public final class DebugLog {
    private DebugLog() {
    }

    /**
     * Rejects bad input: always throws IllegalArgumentException with the message.
     */
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    /**
     * Same as fail, for argument checks in colour code.
     */
    public static void error(String message) {
        throw new IllegalArgumentException(message);
    }

    /**
     * A call made on an object in the wrong state: throws IllegalStateException with the message
     * followed by the object.
     */
    public static void failFor(Object target, String message) {
        throw new IllegalStateException(message + target);
    }

    public static void failUnsupported() {
        throw new UnsupportedOperationException();
    }
}
