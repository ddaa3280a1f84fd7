/*
 * Installs hooks on LocationManager's GNSS measurement callback methods; the installed byte picks
 * the registration or the unregistration side. On the registration side, every declared
 * registerGnssMeasurementsCallback overload with a GnssMeasurementsEvent.Callback parameter gets
 * its own RegistrationHooker. That hooker is told which argument holds the callback. The
 * unregistration side hooks only the single-callback unregister method.
 */
package com.dortaren.anywhere.xposed.hooks;

import android.location.GnssMeasurementsEvent;
import android.location.LocationManager;

import com.dortaren.anywhere.gnss.GnssContext;
import com.dortaren.anywhere.xposed.core.HookAction;
import com.dortaren.anywhere.xposed.core.HookInstaller;

import java.lang.reflect.Method;

/**
 * 安装 LocationManager 上 GNSS 测量回调注册与注销方法的 Hook。
 */
public final class GnssCallbackRegistrar implements HookAction {
    public final GnssContext gnssManager;
    public final byte installed;

    /**
     * 创建 GnssCallbackRegistrar。
     *
     * @param gnssManager GNSS 上下文
     * @param installed   类型：0 为注册方法，其他为注销方法
     */
    public GnssCallbackRegistrar(GnssContext gnssManager, byte installed) {
        this.installed = installed;
        this.gnssManager = gnssManager;
    }

    @Override
    public void execute() throws NoSuchMethodException {
        if (installed == 0) {
            Method[] locationManagerMethods = LocationManager.class.getDeclaredMethods();

            int hookCount = 0;
            for (Method method : locationManagerMethods) {
                if (!method.getName().equals("registerGnssMeasurementsCallback")) continue;
                Class<?>[] parameterTypes = method.getParameterTypes();
                // Stays -1 when no parameter is exactly the callback type, and such overloads are
                // skipped.
                int callbackIndex = -1;
                for (int i = 0; i < parameterTypes.length; i++) {
                    if (parameterTypes[i] == GnssMeasurementsEvent.Callback.class) {
                        callbackIndex = i;
                        break;
                    }
                }
                if (callbackIndex < 0) continue;

                // Each parameter's simple name is appended so overloads get distinct keys. For
                // example, parameters (Callback, Handler) give
                // LocationManager.registerGnssMeasurementsCallback.Callback.Handler.
                StringBuilder descBuilder = new StringBuilder("LocationManager.registerGnssMeasurementsCallback");
                for (Class<?> p : method.getParameterTypes()) {
                    descBuilder.append('.').append(p.getSimpleName());
                }
                String baseKey = descBuilder.toString();
                // 为每个带回调参数的重载注册 Hook
                ((HookInstaller) gnssManager.hookInstaller).hookContext.register(baseKey, new RegistrationHooker(gnssManager, baseKey, method, callbackIndex));
                hookCount++;
            }

            // When no overload matched, this throws the same exception that getDeclaredMethod
            // throws on the unregister path.
            if (hookCount == 0) {
                throw new NoSuchMethodException("registerGnssMeasurementsCallback(...)");
            }
            return;
        }

        // getDeclaredMethod requires this exact one-parameter signature and throws
        // NoSuchMethodException if it is absent.
        Class[] hookParams = new Class[]{GnssMeasurementsEvent.Callback.class};
        Method unregisterGnssMeasurementsCallback = LocationManager.class.getDeclaredMethod(
                "unregisterGnssMeasurementsCallback", hookParams);
        GnssContext gnssManager = this.gnssManager;
        ((HookInstaller) gnssManager.hookInstaller).installHook("LocationManager.unregisterGnssMeasurementsCallback", unregisterGnssMeasurementsCallback, new UnregistrationHooker(gnssManager, (byte) 1));
    }
}
