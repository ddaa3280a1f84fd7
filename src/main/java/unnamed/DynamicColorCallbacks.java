package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.material.color.DynamicColors;
import com.google.android.material.color.DynamicColorsOptions;

/**
 * Applies Material dynamic colours, with the theme overlay held by the given holder, to every
 * activity before it is created.
 */
public final class DynamicColorCallbacks implements Application.ActivityLifecycleCallbacks {
    private final DynamicColorsOptions options;

    public DynamicColorCallbacks(ValueHolder themeOverlay) {
        this.options = new DynamicColorsOptions.Builder().setThemeOverlay(themeOverlay.value).build();
    }

    @Override
    public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
        DynamicColors.applyToActivityIfAvailable(activity, options);
    }

    // The remaining lifecycle events need nothing.
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
