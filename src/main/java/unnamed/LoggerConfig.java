package unnamed;

import java.util.Map;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.formatter.border.BorderFormatter;
import com.elvishew.xlog.formatter.message.json.JsonFormatter;
import com.elvishew.xlog.formatter.message.object.ObjectFormatter;
import com.elvishew.xlog.formatter.message.throwable.ThrowableFormatter;
import com.elvishew.xlog.formatter.message.xml.XmlFormatter;
import com.elvishew.xlog.formatter.stacktrace.StackTraceFormatter;
import com.elvishew.xlog.formatter.thread.ThreadFormatter;

/**
 * The xlog LogConfiguration built from a LoggerConfigBuilder.
 */
public final class LoggerConfig {
    public final LogConfiguration configuration;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public LoggerConfig(LoggerConfigBuilder settings) {
        LogConfiguration.Builder builder = new LogConfiguration.Builder()
                .logLevel(settings.logLevel)
                .tag(settings.tag);
        if (settings.jsonFormatter != null) {
            builder.jsonFormatter(settings.jsonFormatter.as(JsonFormatter.class));
        }
        if (settings.xmlFormatter != null) {
            builder.xmlFormatter(settings.xmlFormatter.as(XmlFormatter.class));
        }
        if (settings.throwableFormatter != null) {
            builder.throwableFormatter(settings.throwableFormatter.as(ThrowableFormatter.class));
        }
        if (settings.threadFormatter != null) {
            builder.threadFormatter(settings.threadFormatter.as(ThreadFormatter.class));
        }
        if (settings.stackTraceFormatter != null) {
            builder.stackTraceFormatter(settings.stackTraceFormatter.as(StackTraceFormatter.class));
        }
        if (settings.borderFormatter != null) {
            builder.borderFormatter(settings.borderFormatter.as(BorderFormatter.class));
        }
        if (settings.objectFormatters != null) {
            for (Map.Entry<Class<?>, ObjectFormatter<?>> entry : settings.objectFormatters.entrySet()) {
                builder.addObjectFormatter((Class) entry.getKey(), (ObjectFormatter) entry.getValue());
            }
        }
        this.configuration = builder.build();
    }
}
