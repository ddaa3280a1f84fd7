package unnamed;

/**
 * Scratch buffer for sRGB to CIE XYZ conversions, one per thread, as androidx.core's ColorUtils
 * keeps it.
 */
public final class ColorMath {
    public static final ThreadLocal<double[]> XYZ_BUFFER = new ThreadLocal<>();

    private ColorMath() {
    }
}
