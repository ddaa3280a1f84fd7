package com.dortaren.anywhere;

/**
 * Holds the MainActivity. No methods are defined here.
 */
public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
