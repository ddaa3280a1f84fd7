package com.dortaren.anywhere.xposed.core;

import android.util.Log;

import com.dortaren.anywhere.xposed.config.ConfigStore;
import com.dortaren.anywhere.xposed.fake.FakeLocationChecker;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.ModuleLogger;

/**
 * Installs the module's hooks through the framework and reports what fails: an install step that
 * throws, and at run time a hooker that throws or returns a value of the wrong type. A hooker that
 * fails before it called the original falls back to the original call.
 */
public final class HookInstaller {
    private static final String TAG = "AnyWhere";

    public final XposedModule module;
    public final ConfigStore config;
    public final ModuleLogger logger;
    public final HookRegistry hookContext;

    public HookInstaller(XposedModule module, ConfigStore config, ModuleLogger logger) {
        this.module = module;
        this.config = config;
        this.logger = logger;
        this.hookContext = new HookRegistry(this);
    }

    /** Runs one install step. */
    public void run(String key, HookAction action) {
        try {
            action.execute();
        } catch (Throwable failure) {
            installFailed(key, null, failure);
        }
    }

    public void installHook(String key, Method method, XposedInterface.Hooker hooker) {
        try {
            module.hook(method).intercept(new GuardedHooker(key, method, hooker));
        } catch (Throwable failure) {
            installFailed(key, method, failure);
        }
    }

    // A member missing on this API level is only logged; anything else is reported too.
    private void installFailed(String key, Method method, Throwable failure) {
        String message = "Hook 安装失败: " + key;
        if (FakeLocationChecker.isExpectedFailure(failure)) {
            logger.logWarningWithCause(message, failure);
            return;
        }
        module.log(Log.ERROR, TAG, message, failure);
        logger.report("install", key, Log.ERROR, message, failure, true,
                method == null ? Collections.emptyMap() : describe(method, "install"));
    }

    private void runtimeFailed(String key, Method method, Throwable failure, Map<String, Object> extras) {
        String message = "Hook 运行失败: " + key;
        module.log(Log.ERROR, TAG, message, failure);
        logger.report("runtime", key, Log.ERROR, message, failure, true, extras);
    }

    private static Map<String, Object> describe(Method method, String stage) {
        Map<String, Object> extras = new LinkedHashMap<>();
        extras.put("hook_method", method.getDeclaringClass().getName() + "." + method.getName());
        extras.put("hook_signature", method.toString());
        extras.put("hook_return_type", method.getReturnType().getName());
        List<String> parameters = new ArrayList<>();
        for (Class<?> type : method.getParameterTypes()) parameters.add(type.getName());
        extras.put("hook_parameter_types", String.join(",", parameters));
        extras.put("hook_execution_stage", stage);
        return extras;
    }

    /** Wraps a hooker, telling its own failures from those of the original it called. */
    private final class GuardedHooker implements XposedInterface.Hooker {
        private final String key;
        private final Method method;
        private final XposedInterface.Hooker hooker;

        GuardedHooker(String key, Method method, XposedInterface.Hooker hooker) {
            this.key = key;
            this.method = method;
            this.hooker = hooker;
        }

        @Override
        public Object intercept(XposedInterface.Chain chain) throws Throwable {
            TrackedChain tracked = new TrackedChain(chain);
            Object result;
            try {
                result = hooker.intercept(tracked);
            } catch (Throwable failure) {
                // The original's own exception goes to the caller unchanged.
                if (failure == tracked.originalFailure) throw failure;
                runtimeFailed(key, method, failure, describe(method, tracked.proceeded ? "after_proceed" : "before_proceed"));
                if (tracked.proceeded) throw failure;
                return chain.proceed();
            }
            Class<?> returnType = method.getReturnType();
            if (result != null && returnType != void.class
                    && !MethodType.methodType(returnType).wrap().returnType().isInstance(result)) {
                Map<String, Object> extras = describe(method, "return");
                extras.put("hook_callback_result_type", result.getClass().getName());
                extras.put("hook_declared_return_classloader", String.valueOf(returnType.getClassLoader()));
                extras.put("hook_callback_result_classloader", String.valueOf(result.getClass().getClassLoader()));
                extras.put("hook_return_type_mismatch", true);
                runtimeFailed(key, method, new ClassCastException(result.getClass().getName()
                        + " cannot be returned as " + returnType.getName()), extras);
                return tracked.proceeded ? tracked.result : chain.proceed();
            }
            return result;
        }
    }

    private static final class TrackedChain implements XposedInterface.Chain {
        private final XposedInterface.Chain chain;
        boolean proceeded;
        Object result;
        Throwable originalFailure;

        TrackedChain(XposedInterface.Chain chain) {
            this.chain = chain;
        }

        @Override
        public Object getThisObject() {
            return chain.getThisObject();
        }

        @Override
        public List<Object> getArgs() {
            return chain.getArgs();
        }

        @Override
        public Object getArg(int index) {
            return chain.getArg(index);
        }

        @Override
        public Object proceed() {
            return proceed(chain.getArgs().toArray());
        }

        @Override
        public Object proceed(Object[] args) {
            proceeded = true;
            try {
                return result = chain.proceed(args);
            } catch (Throwable failure) {
                originalFailure = failure;
                throw failure;
            }
        }
    }
}
