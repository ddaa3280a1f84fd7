package unnamed;

import com.elvishew.xlog.flattener.Flattener2;
import com.elvishew.xlog.printer.AndroidPrinter;

/**
 * xlog's logcat printer. When formatter is set (a flattener kind of ComponentFactory), each
 * message is laid out by it before it goes to logcat.
 */
public final class ConnectionPool extends AndroidPrinter {
    public ComponentFactory formatter;

    /**
     * @param kind         the caller's printer kind; logcat is the only one
     * @param autoSeparate whether long messages are split at line ends
     */
    public ConnectionPool(byte kind, boolean autoSeparate) {
        super(autoSeparate);
    }

    @Override
    public void println(int logLevel, String tag, String msg) {
        if (formatter != null) {
            msg = formatter.as(Flattener2.class).flatten(System.currentTimeMillis(), logLevel, tag, msg).toString();
        }
        super.println(logLevel, tag, msg);
    }
}
