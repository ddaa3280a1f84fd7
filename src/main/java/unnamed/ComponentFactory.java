package unnamed;

import com.elvishew.xlog.internal.DefaultsFactory;

/**
 * One of xlog's default log formatters, picked by kind: 21 border, 22 flattener (log line
 * layout), 23 JSON, 24 stack trace, 25 thread, 26 throwable, 27 XML.
 */
public final class ComponentFactory {
    final Object component;

    public ComponentFactory(byte kind) {
        switch (kind) {
            case 21:
                component = DefaultsFactory.createBorderFormatter();
                break;
            case 22:
                component = DefaultsFactory.createFlattener2();
                break;
            case 23:
                component = DefaultsFactory.createJsonFormatter();
                break;
            case 24:
                component = DefaultsFactory.createStackTraceFormatter();
                break;
            case 25:
                component = DefaultsFactory.createThreadFormatter();
                break;
            case 26:
                component = DefaultsFactory.createThrowableFormatter();
                break;
            case 27:
                component = DefaultsFactory.createXmlFormatter();
                break;
            default:
                throw new IllegalArgumentException("Unknown formatter kind " + kind);
        }
    }

    /** The formatter as the type its kind gives; a wrong type throws ClassCastException. */
    <T> T as(Class<T> type) {
        return type.cast(component);
    }
}
