package com.dortaren.anywhere.xposed;

/**
 * The framework's log as ModuleLogger writes to it; the module's XposedInterface.log methods
 * implement it.
 */
public interface ModuleHost {
    void log(int priority, String tag, String message);

    void log(int priority, String tag, String message, Throwable throwable);
}
