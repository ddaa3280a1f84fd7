/*
 * Binder returned to bound clients; it exposes the running simulation service directly through its
 * public field.
 */
package com.dortaren.anywhere.service;

import android.os.Binder;

public final class LocalBinder extends Binder {
    public final LocationSimulationService service;

    public LocalBinder(LocationSimulationService service) {
        this.service = service;
    }
}
