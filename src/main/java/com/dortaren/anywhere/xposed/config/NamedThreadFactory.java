package com.dortaren.anywhere.xposed.config;

/**
 * The same factory as unnamed.NamedThreadFactory, for the hook side: named daemon threads.
 */
public final class NamedThreadFactory extends unnamed.NamedThreadFactory {
    public NamedThreadFactory(byte daemon) {
        super("AnyWhere-hook-report", daemon);
    }
}
