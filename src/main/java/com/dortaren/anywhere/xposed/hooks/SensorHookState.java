package com.dortaren.anywhere.xposed.hooks;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sensor listeners recorded in the target process; the unregisterListener hooks remove theirs.
 */
public final class SensorHookState {
    public final CopyOnWriteArrayList<SensorListenerEntry> listeners = new CopyOnWriteArrayList<>();
}
