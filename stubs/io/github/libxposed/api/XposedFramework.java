/*
 * Stand-in for the Xposed framework, the host program that loads a module into target apps. It is
 * not part of the module's API: runs and tests use it in place of the framework. It loads the entry
 * classes named in META-INF/xposed/java_init.list, keeps the hooks they register and, since ART
 * method hooking is not available here, dispatches calls of a hooked method through its hookers
 * when a caller goes through call(...). It keeps the remote preferences and binds the Xposed
 * service to the module's app.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedFramework implements XposedInterface {
    public static final String JAVA_INIT_LIST = "META-INF/xposed/java_init.list";

    private final String name;
    private final String version;
    private final long versionCode;
    private final ApplicationInfo moduleInfo;
    private final Map<String, RemotePreferences> preferences = new ConcurrentHashMap<>();
    private final Map<Method, List<Hooker>> hooks = new ConcurrentHashMap<>();
    private final List<XposedModule> modules = new CopyOnWriteArrayList<>();

    public XposedFramework(String name, String version, long versionCode, ApplicationInfo moduleInfo) {
        this.name = name;
        this.version = version;
        this.versionCode = versionCode;
        this.moduleInfo = moduleInfo;
    }

    /**
     * Loads the module into a process started for packageName (once per process) and reports the
     * package to it. Returns the module's entry instances.
     */
    public List<XposedModule> loadModule(String packageName, String processName) throws ReflectiveOperationException, IOException {
        boolean first = modules.isEmpty();
        if (first) {
            for (String className : readEntryClasses()) {
                XposedModule module = (XposedModule) Class.forName(className).getDeclaredConstructor().newInstance();
                module.attachFramework(this);
                module.onModuleLoaded(() -> processName);
                modules.add(module);
            }
        }
        for (XposedModule module : modules) {
            module.onPackageLoaded(new XposedModuleInterface.PackageLoadedParam() {
                @Override
                public String getPackageName() {
                    return packageName;
                }

                @Override
                public boolean isFirstPackage() {
                    return first;
                }
            });
        }
        return Collections.unmodifiableList(modules);
    }

    private static List<String> readEntryClasses() throws IOException {
        InputStream stream = XposedFramework.class.getClassLoader().getResourceAsStream(JAVA_INIT_LIST);
        if (stream == null) throw new IOException(JAVA_INIT_LIST + " not found");
        List<String> classes = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) classes.add(line);
            }
        }
        return classes;
    }

    /** Delivers the Xposed service to the module's app (its XposedServiceHelper listener). */
    public void bindService() {
        XposedServiceHelper.onServiceReceived(new XposedService(this::getRemotePreferences));
    }

    /** The methods that carry at least one hooker. */
    public Set<Method> hookedMethods() {
        return Collections.unmodifiableSet(hooks.keySet());
    }

    /**
     * Calls method on thisObject the way a hooked method runs in the target: through its hookers,
     * last registered first, then the original.
     */
    public Object call(Method method, Object thisObject, Object... args) throws Throwable {
        List<Hooker> hookers = hooks.getOrDefault(method, Collections.emptyList());
        return new CallChain(method, thisObject, args, new ArrayList<>(hookers), 0).run();
    }

    @Override
    public String getFrameworkName() {
        return name;
    }

    @Override
    public String getFrameworkVersion() {
        return version;
    }

    @Override
    public long getFrameworkVersionCode() {
        return versionCode;
    }

    @Override
    public int getApiVersion() {
        return 101;
    }

    @Override
    public HookBuilder hook(Method origin) {
        if (java.lang.reflect.Modifier.isAbstract(origin.getModifiers())) {
            throw new IllegalArgumentException("Cannot hook abstract method " + origin);
        }
        return hooker -> hooks.computeIfAbsent(origin, m -> new CopyOnWriteArrayList<>()).add(0, hooker);
    }

    @Override
    public Invoker getInvoker(Method method) {
        return new Invoker() {
            private Type type = Type.CHAIN;

            @Override
            public Invoker setType(Type type) {
                this.type = type;
                return this;
            }

            @Override
            public Object invoke(Object thisObject, Object... args) throws InvocationTargetException, IllegalAccessException {
                if (type == Type.ORIGIN) {
                    method.setAccessible(true);
                    return method.invoke(thisObject, args);
                }
                try {
                    return call(method, thisObject, args);
                } catch (Throwable thrown) {
                    throw new InvocationTargetException(thrown);
                }
            }
        };
    }

    @Override
    public void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    @Override
    public void log(int priority, String tag, String message, Throwable throwable) {
        Log.println(priority, tag, message + '\n' + Log.getStackTraceString(throwable));
    }

    @Override
    public SharedPreferences getRemotePreferences(String group) {
        return preferences.computeIfAbsent(group, g -> new RemotePreferences());
    }

    @Override
    public ApplicationInfo getModuleApplicationInfo() {
        return moduleInfo;
    }

    /** One step of a hooked call: the hooker at index, or the original past the last hooker. */
    private static final class CallChain implements Chain {
        private final Method method;
        private final Object thisObject;
        private final Object[] args;
        private final List<Hooker> hookers;
        private final int index;

        CallChain(Method method, Object thisObject, Object[] args, List<Hooker> hookers, int index) {
            this.method = method;
            this.thisObject = thisObject;
            this.args = args;
            this.hookers = hookers;
            this.index = index;
        }

        Object run() throws Throwable {
            if (index < hookers.size()) {
                return hookers.get(index).intercept(this);
            }
            method.setAccessible(true);
            try {
                return method.invoke(thisObject, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public Object getArg(int index) {
            return args[index];
        }

        @Override
        public Object proceed() {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] args) {
            try {
                return new CallChain(method, thisObject, args, hookers, index + 1).run();
            } catch (Throwable thrown) {
                throw XposedFramework.<RuntimeException>sneakyThrow(thrown);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
