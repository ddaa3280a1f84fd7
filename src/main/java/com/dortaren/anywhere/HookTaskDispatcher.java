package com.dortaren.anywhere;

/**
 * The target of hook reports: the module with the package and process it runs in. kind is the
 * selector its makers pass; hook reports use 5.
 */
public final class HookTaskDispatcher {
    public final Object module;
    public final String packageName;
    public final Object processName;
    public final byte kind;

    public HookTaskDispatcher(Object module, String packageName, String processName, byte kind) {
        this.module = module;
        this.packageName = packageName;
        this.processName = processName;
        this.kind = kind;
    }
}
