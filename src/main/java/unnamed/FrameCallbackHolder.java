package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

/**
 * A window together with its platform insets controller, which sets the system bars' icon
 * appearance.
 */
public class FrameCallbackHolder {
    public final Window window;
    public final WindowInsetsController insetsController;

    public FrameCallbackHolder(Window window) {
        this.window = window;
        this.insetsController = window.getInsetsController();
    }
}
