/*
 * Runnable that performs one of three service actions chosen by a kind byte. Kind 0 refreshes the
 * mock providers, kind 1 shuts the simulation down after a permission error, and any other value
 * ends the step counter baseline wait.
 */
package com.dortaren.anywhere.service;

import android.content.Intent;

import com.dortaren.anywhere.R;
import com.dortaren.anywhere.joystick.JoystickController;
import com.dortaren.anywhere.utils.AppUtils;

import com.elvishew.xlog.XLog;

public final class ServiceActionTask implements Runnable {
    public final byte kind;
    public final LocationSimulationService owner;

    public ServiceActionTask(LocationSimulationService service, byte kind) {
        this.kind = kind;
        this.owner = service;
    }

    @Override
    public final void run() {
        byte type = this.kind;
        LocationSimulationService service = this.owner;
        switch (type) {
            case 0:
                if (!service.stopping) {
                    try {
                        // A refresh failure goes to onMockProviderFailed and does not propagate
                        // out of the posted task.
                        service.mockProviders.refresh(service.usesGnssReplay());
                    } catch (RuntimeException e) {
                        service.onMockProviderFailed(e);
                    }
                }
                return;
            case 1:
                JoystickController panel = service.joystickPanel;
                if (panel != null) {
                    panel.hide();
                }
                // Flag 1 is STOP_FOREGROUND_REMOVE, which also removes the notification.
                service.stopForeground(1);
                AppUtils.showToast(service, AppUtils.localizedContext(service).getString(R.string.app_error_permission));
                // setPackage limits the stop broadcast to this app's own package.
                service.sendBroadcast(new Intent("com.dortaren.anywhere.SIMULATION_STOPPED")
                        .setPackage(service.getPackageName()));
                service.stopSelf();
                return;
            default:
                // RouteStartTask posts this with a 1.5 s delay. If the flag is still set at that
                // point, the wait is treated as timed out and counting starts from zero.
                if (service.stepSensorActive) {
                    XLog.w("LOCATION_SERVICE: 计步器基准读取超时，本次从 0 开始累计");
                    service.unregisterStepSensor();
                }
                return;
        }
    }
}
