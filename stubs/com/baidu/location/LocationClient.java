/*
 * Stand-in for the Baidu location SDK's LocationClient (com.baidu.location), which no package
 * registry serves. Each start() and requestLocation() reports one location, on the main thread, to
 * the registered listeners: the newest last known fix of Android's LocationManager among the GPS
 * (when the option opens it), network and passive providers, with its address from Geocoder when
 * the option asks for one. Without any fix the report has type BDLocation.TypeCriteriaException.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			BDLocation location = locate();
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		started = true;
		mainHandler.post(report);
	}

	public void requestLocation() {
		if (started) {
			mainHandler.post(report);
		}
	}

	public void stop() {
		started = false;
		mainHandler.removeCallbacks(report);
	}

	private BDLocation locate() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = new ArrayList<String>();
		if (option.openGps) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		providers.add(LocationManager.NETWORK_PROVIDER);
		providers.add(LocationManager.PASSIVE_PROVIDER);

		Location best = null;
		List<String> existing = manager.getAllProviders();
		for (String provider : providers) {
			if (!existing.contains(provider)) {
				continue;
			}
			Location fix;
			try {
				fix = manager.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				// no location permission: no fix from this provider
				continue;
			}
			if (fix != null && (best == null || fix.getTime() > best.getTime())) {
				best = fix;
			}
		}
		if (best == null) {
			return new BDLocation(BDLocation.TypeCriteriaException);
		}

		int type;
		if (LocationManager.GPS_PROVIDER.equals(best.getProvider())) {
			type = BDLocation.TypeGpsLocation;
		} else if (LocationManager.NETWORK_PROVIDER.equals(best.getProvider())) {
			type = BDLocation.TypeNetWorkLocation;
		} else {
			type = BDLocation.TypeOffLineLocation;
		}
		String addr = option.isNeedAddress ? address(best) : null;
		return new BDLocation(type, best.getLatitude(), best.getLongitude(), addr);
	}

	/** The first address line Geocoder gives for the fix, or null. */
	private String address(Location fix) {
		if (!Geocoder.isPresent()) {
			return null;
		}
		try {
			List<Address> addresses = new Geocoder(context).getFromLocation(
					fix.getLatitude(), fix.getLongitude(), 1);
			if (addresses == null || addresses.isEmpty()) {
				return null;
			}
			return addresses.get(0).getAddressLine(0);
		} catch (IOException e) {
			return null;
		}
	}
}
