/*
 * Looks up an address for a recorded coordinate and stores it in the history entry keyed by the
 * recording timestamp.
 */
package com.dortaren.anywhere;

import android.content.Context;

import com.dortaren.anywhere.map.GeocodeService;
import com.dortaren.anywhere.xposed.fake.FakeConfigCodec;

import com.elvishew.xlog.XLog;

public final class RecordLocationTask implements Runnable {
	public final MainActivity activity;
	public final double latitude;
	public final double longitude;
	public final long timestamp;

	public RecordLocationTask(MainActivity activity, double latitude, double longitude, long timestamp) {
		this.activity = activity;
		this.latitude = latitude;
		this.longitude = longitude;
		this.timestamp = timestamp;
	}

	@Override
	public final void run() {
		Context context = activity;
		double lat = latitude;
		double lon = longitude;
		long ts = timestamp;

		try {
			String address = GeocodeService.reverseGeocode(context.getApplicationContext(), lat, lon);
			// If no address is found, the history entry is left as it was.
			if (address == null) {
				return;
			}
			FakeConfigCodec.updateHistoryAddress(context.getApplicationContext(), ts, address);
		} catch (Exception e) {
			XLog.e("recordCurrentLocation: reverse geocoding failed", e);
		}
	}
}
