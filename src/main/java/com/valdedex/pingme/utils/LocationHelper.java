/*
 * Gets one device location and delivers it through a LocationResult callback. getLocation records
 * which of the GPS and network providers are enabled and registers a listener for each enabled
 * one. It also schedules a fallback on a Handler. The first fix from either listener cancels the
 * fallback, is delivered, and unregisters both listeners. If no fix arrives within the delay, the
 * fallback delivers the newer last-known location, or null when there is none. The provider flags,
 * the LocationManager and the callback are shared state set by the most recent call.
 */
package com.valdedex.pingme.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

public class LocationHelper {
	/**
	 * Wait, in milliseconds, before giving up on a live fix and using a last-known location.
	 */
	private static final int DELAY_MILLIS = 60000;
	
	public interface LocationResult {
		public void gotLocation(Location location);
	}

	private LocationResult locationResult;

	private LocationManager lm;
	
	/**
	 * Set by isLocationAvailable and getLocation and read later by the fallback; if checking a
	 * provider throws, its flag keeps its previous value.
	 */
	boolean gps_enabled = false;
	boolean network_enabled = false;
	
	private Runnable getLocationRunnable = new GetLastLocation();
	/**
	 * Created with the constructing thread's Looper, so the instance must be built on a thread
	 * that has one, and the fallback runs on that thread.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Also lazily sets up the LocationManager and updates both provider flags, which a later
	 * fallback run reads.
	 */
	public boolean isLocationAvailable(Context context)
	{
		if (lm == null) {
			lm = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
		}

		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			Logger.info(this,"GPS Provider error");
		}

		try {
			network_enabled = lm
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			Logger.info(this, "NETWORK provider error");
		}
		
		return (gps_enabled||network_enabled);
	}
	
	/**
	 * Does nothing before the first getLocation or isLocationAvailable call; afterwards it cancels
	 * the pending fallback and both listeners, so no callback follows.
	 */
	public void stopUpdates()
	{
		if (lm != null) {
			handler.removeCallbacks(getLocationRunnable);
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);
		}
	}
	
	/**
	 * Returns false, and never calls result, when neither provider is enabled; otherwise it
	 * returns true and result is called exactly once unless stopUpdates runs first.
	 */
	public boolean getLocation(Context context, LocationResult result) {
		locationResult = result;
		if (lm == null) {
			lm = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
		}

		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			Logger.info(this,"GPS Provider error");
		}

		try {
			network_enabled = lm
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			Logger.info(this, "NETWORK provider error");
		}

		boolean retValue = false;
		if (!gps_enabled && !network_enabled) {
			retValue = false;
		} else {
			// A minimum time and distance of 0 ask for updates as soon as the provider has any
			// fix.
			if (gps_enabled)
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
						locationListenerGps);
			if (network_enabled)
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0,
						0, locationListenerNetwork);
			// Fall back to the last known location if no update arrives in time
			handler.postDelayed(getLocationRunnable, DELAY_MILLIS);
			retValue = true;
		}

		return retValue;
	}

	/**
	 * The first fix from either provider wins: the fallback is cancelled and both listeners are
	 * removed, so only one result is delivered.
	 */
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(android.location.Location location) {
			handler.removeCallbacks(getLocationRunnable);
			locationResult.gotLocation(location);
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerNetwork);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(android.location.Location location) {
			handler.removeCallbacks(getLocationRunnable);
			locationResult.gotLocation(location);
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerGps);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Runs only if no live fix arrived within DELAY_MILLIS; it removes both listeners first so a
	 * late fix can't produce a second result.
	 */
	class GetLastLocation implements Runnable {
		public void run() {
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);

			Location net_loc = null, gps_loc = null;
			if (gps_enabled)
				gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (network_enabled)
				net_loc = lm
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			// When both providers have a cached fix, the one with the later timestamp is
			// delivered; on equal times the network fix is used.
			if (gps_loc != null && net_loc != null) {
				if (gps_loc.getTime() > net_loc.getTime()) {
					locationResult.gotLocation(gps_loc);
				} else {
					locationResult.gotLocation(net_loc);
				}
			} else {
				if (gps_loc != null) {
					locationResult.gotLocation(gps_loc);
				} else if (net_loc != null) {
					locationResult.gotLocation(net_loc);
				} else {
					// The callback must handle null, which means neither enabled provider had a
					// cached location.
					locationResult.gotLocation(null);
				}
			}
		}
	}
}
