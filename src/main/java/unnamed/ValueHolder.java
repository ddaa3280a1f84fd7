package unnamed;

/**
 * A mutable int passed between setup steps (a theme overlay resource, a retention time in ms).
 */
public final class ValueHolder {
    public int value;
}
