/*
 * Stand-in for the Xposed framework's module API (io.github.libxposed:api), which no registry here
 * serves. The Xposed framework is a host program; XposedFramework plays it here.
 */
package io.github.libxposed.api;

/**
 * The callbacks the framework makes on a loaded module.
 */
public interface XposedModuleInterface {
    /** Once per process, right after the module is loaded. */
    void onModuleLoaded(ModuleLoadedParam param);

    /** For each package loaded into the process. */
    void onPackageLoaded(PackageLoadedParam param);

    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageLoadedParam {
        String getPackageName();

        /** True for the first package of the process, the one it was started for. */
        boolean isFirstPackage();
    }
}
