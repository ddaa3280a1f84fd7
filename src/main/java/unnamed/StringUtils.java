package unnamed;

/**
 * Small helpers for strings and for enums held as ints (value = ordinal + 1, 0 = null).
 */
public final class StringUtils {
    /**
     * RouteMode values in declaration order: 1 once, 2 loop.
     */
    public static final int[] modeValues = {1, 2};

    private StringUtils() {
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * Ordinal of an enum held as an int value: value 1 is ordinal 0, value 2 is ordinal 1.
     */
    public static int ordinal(int value) {
        return value - 1;
    }
}
