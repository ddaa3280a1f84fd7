package com.dortaren.anywhere;

import unnamed.ActivityCallback;

/**
 * Holds the MainActivity for the ActivityCallback interface. No methods are defined here.
 */
public final class ActivityHolder implements ActivityCallback {
    public final MainActivity activity;

    public ActivityHolder(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
