package com.drabevex.photometer;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Gets one location fix from the enabled providers (GPS, network). The first fix is handed to the
 * LocationResult; when none comes within TIMEOUT_MS, the newest last known location is, or null.
 * The result is always delivered later on the main thread, never from inside getLocation.
 */
public class MyLocation {

	/** How long to wait for a fix before falling back to the last known location. */
	public static final long TIMEOUT_MS = 20000;

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationManager locationManager;
	private LocationResult locationResult;

	public abstract static class LocationResult {
		public abstract void gotLocation(Location location);
	}

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Location newest = null;
			for (String provider : PROVIDERS) {
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && (newest == null || last.getTime() > newest.getTime())) {
					newest = last;
				}
			}
			deliver(newest);
		}
	};

	public void getLocation(Context context, LocationResult result) {
		locationResult = result;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean listening = false;
		for (String provider : PROVIDERS) {
			if (locationManager.isProviderEnabled(provider)) {
				locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
				listening = true;
			}
		}
		// With no provider enabled, no fix can come: fall back at once.
		handler.postDelayed(timeout, listening ? TIMEOUT_MS : 0);
	}

	private void deliver(Location location) {
		LocationResult result = locationResult;
		if (result == null) {
			return;
		}
		locationResult = null;
		handler.removeCallbacks(timeout);
		locationManager.removeUpdates(listener);
		result.gotLocation(location);
	}
}
