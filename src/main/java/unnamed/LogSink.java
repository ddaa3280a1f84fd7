package unnamed;

import com.elvishew.xlog.printer.Printer;

/**
 * A receiver of log lines (priority, tag, message); it also serves as an xlog printer.
 */
public interface LogSink extends Printer {
    void log(int level, String tag, String message);

    @Override
    default void println(int logLevel, String tag, String msg) {
        log(logLevel, tag, msg);
    }
}
