package unnamed;

import android.view.Window;

/**
 * The holder used from API 35, where the window's insets controller alone decides the bar icon
 * appearance.
 */
public class FrameCallbackHolderApi35 extends FrameCallbackHolder {
    public FrameCallbackHolderApi35(Window window) {
        super(window);
    }
}
