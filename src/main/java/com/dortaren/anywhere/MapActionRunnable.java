/*
 * Runs the steps of a follow-my-location request, each guarded by a generation number. A runnable
 * carries the followRequestId it was created for and acts only if the activity's counter still
 * matches.
 */
package com.dortaren.anywhere;

import org.osmdroid.util.GeoPoint;

public final class MapActionRunnable implements Runnable {
	public final byte mode;
	public final MainActivity activity;
	public final int generation;

	public MapActionRunnable(MainActivity activity, int generation, byte mode) {
		this.mode = mode;
		this.activity = activity;
		this.generation = generation;
	}

	@Override
	public final void run() {
		byte mode = this.mode;
		int generation = this.generation;
		MainActivity activity = this.activity;
		switch (mode) {
			case 0: {
				// Re-post on the UI thread as the follow step
				activity.runOnUiThread(new MapActionRunnable(activity, generation, (byte) 2));
				return;
			}
			case 1: {
				// Cancel the pending follow request if it is still the current one
				int counter = activity.followRequestId;
				// Bumping the counter turns every runnable holding the old generation into a
				// no-op. For example, a cancel carrying 5 sets the counter to 6, so a later mode-2
				// step carrying 5 does nothing.
				if (generation == counter) {
					activity.followRequestId = ++counter;
					activity.followPending = false;
				}
				return;
			}
			default: {
				if (generation == activity.followRequestId) {
					GeoPoint myLocation = activity.myLocationOverlay.getMyLocation();
					// With no location fix yet, the request stays pending and the counter is left
					// unchanged.
					if (myLocation != null) {
						activity.followRequestId++;
						activity.followPending = false;
						activity.mapController.animateTo(myLocation);
					}
				}
			}
		}
	}

}
