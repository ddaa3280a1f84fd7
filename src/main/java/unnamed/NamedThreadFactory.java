package unnamed;

import java.util.concurrent.ThreadFactory;

/**
 * Makes threads that carry the given name; daemon (any non-zero value) threads do not keep the
 * process alive.
 */
public class NamedThreadFactory implements ThreadFactory {
    public final String name;
    public final boolean daemon;

    public NamedThreadFactory(String name, byte daemon) {
        this.name = name;
        this.daemon = daemon != 0;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(daemon);
        return thread;
    }
}
