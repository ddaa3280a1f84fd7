/*
 * Click handler whose action depends on kind, with target and view cast to different types for
 * each kind. Kind 0 hides the given TextView, sets the controller's window flags to 288 and
 * refreshes its search panel. Any other kind opens the release URL with an ACTION_VIEW intent from
 * the given activity.
 */
package com.dortaren.anywhere.joystick;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import unnamed.ReleaseInfo;

public final class ActionClickListener implements View.OnClickListener {

    /**
     * Holds a JoystickController for kind 0 and a ReleaseInfo for any other kind; the wrong type
     * fails with a ClassCastException on click.
     */
    private final Object target;
    private final KeyEvent.Callback view;
    private final byte kind;

    public ActionClickListener(Object target, KeyEvent.Callback view, byte kind) {
        this.kind = kind;
        this.target = target;
        this.view = view;
    }

    @Override
    public void onClick(View view) {
        switch (this.kind) {
            case 0 -> {
                JoystickController controller = (JoystickController) this.target;
                ((TextView) this.view).setVisibility(View.GONE);
                controller.window.flags = 288;
                controller.refreshSearchView(controller.searchPanel);
            }
            default -> {
                ReleaseInfo release = (ReleaseInfo) this.target;
                Activity activity = (Activity) this.view;
                // An empty URL makes the click do nothing.
                if (!release.releaseUrl.isEmpty()) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(release.releaseUrl)));
                }
            }
        }
    }
}
