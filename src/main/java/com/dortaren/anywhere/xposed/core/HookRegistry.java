package com.dortaren.anywhere.xposed.core;

import com.dortaren.anywhere.xposed.hooks.RegistrationHooker;

import io.github.libxposed.api.XposedInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The hooks registered by key; a key is installed once, however often it is registered.
 */
public final class HookRegistry {
    public final HookInstaller installer;
    public final Map<String, XposedInterface.Hooker> hooks = new ConcurrentHashMap<>();

    public HookRegistry(HookInstaller installer) {
        this.installer = installer;
    }

    public void register(String key, RegistrationHooker hooker) {
        if (hooks.putIfAbsent(key, hooker) == null) {
            installer.installHook(key, hooker.method, hooker);
        }
    }
}
