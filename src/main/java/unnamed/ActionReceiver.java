package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortaren.anywhere.service.LocationSimulationService;

/**
 * The simulation service's receiver (kind 2): the notification's Show/Hide joystick actions and
 * the in-app language change.
 */
public final class ActionReceiver extends BroadcastReceiver {
    public final Context service;
    public final byte kind;

    public ActionReceiver(Context service, byte kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationSimulationService owner = (LocationSimulationService) service;
        String action = intent.getAction();
        if ("ShowJoyStick".equals(action)) {
            if (owner.joystickPanel != null) owner.joystickPanel.show();
        } else if ("HideJoyStick".equals(action)) {
            if (owner.joystickPanel != null) owner.joystickPanel.hide();
        } else if ("com.dortaren.anywhere.APP_LANGUAGE_CHANGED".equals(action)) {
            owner.refreshJoystick();
        }
    }
}
