package unnamed;

import java.util.Map;

import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.formatter.message.object.ObjectFormatter;

/**
 * The settings for an xlog LogConfiguration, filled in as fields and turned into the
 * configuration by LoggerConfig. A formatter left null gets xlog's default.
 */
public final class LoggerConfigBuilder {
    /** Lowest level logged (xlog's LogLevel); LogLevel.ALL logs everything. */
    public int logLevel = LogLevel.ALL;
    public String tag = "X-LOG";
    public ComponentFactory jsonFormatter;
    public ComponentFactory xmlFormatter;
    public ComponentFactory throwableFormatter;
    public ComponentFactory threadFormatter;
    public ComponentFactory stackTraceFormatter;
    public ComponentFactory borderFormatter;
    public Map<Class<?>, ObjectFormatter<?>> objectFormatters;
}
