/*
 * Toggles automatic route mode from a switch: it saves the choice, resets the activity's route
 * state, then refreshes the route display and controls and shows a toast.
 */
package com.dortaren.anywhere;

import android.widget.CompoundButton;

public final class RouteAutoModeListener implements CompoundButton.OnCheckedChangeListener {
	public final MainActivity activity;

	public RouteAutoModeListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		MainActivity activity = this.activity;
		// Ignores events that carry the value already held, so nothing is reset or saved twice.
		if (activity.routeAutoMode == isChecked) return;
		activity.routeAutoMode = isChecked;

		activity.preferences.edit().putBoolean("route_auto_mode", isChecked).apply();

		// Invalidate the current route state
		activity.routeGeneration++;
		activity.cachedRoute = null;
		activity.cachedRouteKey = null;
		activity.routeDirection = 1;

		if (isChecked) {
			// Only entering auto mode clears the user's route points; leaving it keeps them.
			activity.routePoints.clear();
		}

		activity.refreshRoute();
		activity.refreshRouteControls();

		activity.showToast(isChecked ? R.string.route_auto_enabled : R.string.route_auto_disabled);
	}

}
