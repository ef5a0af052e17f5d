/*
 * Returns a best current device location from the GPS and network providers, and reports whether
 * location services are on and whether location permission is held. The first time getLocation
 * sees a provider enabled, it registers one static listener for that provider. On later calls it
 * reads the fix that listener holds, falling back to the provider's last known location. The
 * managers and listeners are static and shared by every caller, so updates keep arriving between
 * calls and a later call can return a fresher fix.
 */
package de.dorraren.btb.helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

public class LocationHelper {

	/**
	 * Each manager is fetched from the first context that reaches its branch in getLocation and is
	 * then reused for later calls.
	 */
	private static LocationManager locationManagerGPS;
	private static LocationManager locationManagerInet;
	private static MyLocationListener locationListenerGPS;
	private static MyLocationListener locationListenerInet;
	
	// The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
    
    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 0;
    
	/**
	 * Keeps only the most recent fix it was given and ignores provider status callbacks; it holds
	 * null until the first update arrives.
	 */
	private static class MyLocationListener implements LocationListener {
		private Location lastLocation;
		
		public MyLocationListener() {
			lastLocation = null;
		}
		
		public Location getLastLocation() {
			return lastLocation;
		}

		@Override
		public void onLocationChanged(Location location) {
			lastLocation = location;
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
	/**
	 * Either provider being enabled is enough. An exception while querying keeps whatever flags
	 * were set before it, so a failure before the GPS check yields false.
	 */
	public static boolean locationServicesEnabled(Context context) {
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
        	LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        return gps_enabled || network_enabled;
    }

	public static boolean getLocationPermission(Context context) {
		// Below API 23 permissions are granted at install time, so there is nothing to check at
		// runtime; above it, fine or coarse permission alone counts.
		if (Build.VERSION.SDK_INT < 23) return true;

		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED;
	}

	@SuppressLint("MissingPermission")
	public static Location getLocation(Context context) {
		try {
        	// Get Permission?
			if (!getLocationPermission(context)) return null;

            // getting GPS status
            LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            boolean isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            
            Location locGPS = null;
            if (isGPSEnabled) {
            	// A listener is created and registered only while this static field is null, so
            	// later calls just read the listener that is already stored.
            	if (locationListenerGPS == null) {
            		locationListenerGPS = new MyLocationListener();
            		
            		if (locationManagerGPS == null) {
            			locationManagerGPS = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            		}
                	
        			// Zero time and distance thresholds ask for every fix the provider produces.
        			// This overload delivers callbacks on the calling thread's Looper, so the
        			// first call must come from a thread that has one; otherwise it throws and
        			// getLocation returns null.
        			locationManagerGPS.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES,
                            locationListenerGPS);
            	}

            	// Until the first update arrives the listener holds null, so the provider's cached
            	// last known fix is used instead, and that fix may be old.
            	locGPS = locationListenerGPS.getLastLocation();
            	if (locGPS == null) {
        			locGPS = locationManagerGPS.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        		}
            }
            
            Location locNet = null;
            if (isNetworkEnabled) {
            	if (locationListenerInet == null) {
            		locationListenerInet = new MyLocationListener();
            		
            		if (locationManagerInet == null) {
            			locationManagerInet = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
                	}
            		
        			locationManagerInet.requestLocationUpdates(
        					LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES,
                            locationListenerInet);
            	}
        		
        		// Same fallback as for GPS: the cached network fix is used until the listener
        		// receives an update.
        		locNet = locationListenerInet.getLastLocation();
            	if (locNet == null) {
        			locNet = locationManagerInet.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        		}
            }
            
            // When both fixes exist the more accurate one (smaller radius) is returned; a tie returns the GPS fix.
            if (locGPS != null && locNet != null) {
            	// getAccuracy returns 0.0 for a fix that has no accuracy, so such a fix wins: GPS
            	// at 12 m against a network fix without accuracy returns the network fix.
            	return locGPS.getAccuracy() <= locNet.getAccuracy() ? locGPS : locNet;
            } else if (locGPS != null) return locGPS;
            else return locNet;
        } catch (Exception e) {
            // Any failure, such as a permission revoked mid-call, gives the same null as having no
            // fix at all.
            return null;
        }
	}

}
