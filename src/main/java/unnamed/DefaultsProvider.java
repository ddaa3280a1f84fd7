package unnamed;

import java.util.Map;

import com.elvishew.xlog.formatter.message.object.ObjectFormatter;
import com.elvishew.xlog.internal.DefaultsFactory;

/**
 * xlog's built-in defaults.
 */
public final class DefaultsProvider {
    public static final DefaultsProvider INSTANCE = new DefaultsProvider();

    private DefaultsProvider() {
    }

    /** xlog's built-in object formatters (Bundle and Intent), a fresh map on every call. */
    public Map<Class<?>, ObjectFormatter<?>> defaultFormatters() {
        return DefaultsFactory.builtinObjectFormatters();
    }
}
