/*
 * Stand-in for the Tencent location SDK's TencentLocationManager (com.tencent.map.geolocation),
 * which no package registry serves. requestLocationUpdates asks Android's LocationManager for
 * updates from the GPS and network providers at the request's interval, and forwards each fix
 * (error 0) and each provider switch to the listener on the main thread.
 */
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class TencentLocationManager {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER };

	private static TencentLocationManager instance;

	private final LocationManager locationManager;
	private final Map<TencentLocationListener, LocationListener> registered = new HashMap<TencentLocationListener, LocationListener>();

	private TencentLocationManager(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized TencentLocationManager getInstance(Context context) {
		if (instance == null) {
			instance = new TencentLocationManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Replaces an earlier request of the same listener.
	 * 
	 * @return 0 when at least one provider takes the request, 1 when none does (no provider or no
	 *         location permission)
	 */
	public int requestLocationUpdates(TencentLocationRequest request,
			final TencentLocationListener listener) {
		removeUpdates(listener);
		LocationListener forwarder = new LocationListener() {
			@Override
			public void onLocationChanged(final Location location) {
				listener.onLocationChanged(new TencentLocation() {
					@Override
					public double getLatitude() {
						return location.getLatitude();
					}

					@Override
					public double getLongitude() {
						return location.getLongitude();
					}
				}, 0, "OK");
			}

			@Override
			public void onProviderEnabled(String provider) {
				listener.onStatusUpdate(provider, 1, "enabled");
			}

			@Override
			public void onProviderDisabled(String provider) {
				listener.onStatusUpdate(provider, 0, "disabled");
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};

		boolean requested = false;
		for (String provider : PROVIDERS) {
			if (!locationManager.getAllProviders().contains(provider)) {
				continue;
			}
			try {
				locationManager.requestLocationUpdates(provider, request.interval, 0f,
						forwarder, Looper.getMainLooper());
				requested = true;
			} catch (SecurityException e) {
				// no location permission for this provider
			}
		}
		if (!requested) {
			return 1;
		}
		registered.put(listener, forwarder);
		return 0;
	}

	public void removeUpdates(TencentLocationListener listener) {
		LocationListener forwarder = registered.remove(listener);
		if (forwarder != null) {
			locationManager.removeUpdates(forwarder);
		}
	}
}
