package me.banter.android.util;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import me.banter.android.BanterApplication;

/**
 * Static, process-wide location requester. Callers queue a callback and receive it once a location
 * is ready; one shared GoogleApiClient serves every caller.
 */
public class LocationUtil {
	static ArrayList<RequestLocationResponse> sRequestLocationResponses = new ArrayList<RequestLocationResponse>();

	static boolean sLocationServiceAvailable = false;
	static GoogleApiClient sGoogleApiClient;

	public interface RequestLocationResponse {
		public void onLocationReady(Location location);

		public void onLocationUnavailable();
	}

	private static final int ONE_SECOND = 1000;
	private static final int ONE_MINUTE = ONE_SECOND * 60;
	private static final int LOCATION_EXPIRE_TIME = ONE_MINUTE * 30; // 30
																		// minutes
	private static final int HALF_AN_HOUR = ONE_MINUTE * 30;

	public boolean isLocationServiceAvailable() {
		return sLocationServiceAvailable;
	}

	/**
	 * The callback is queued before connecting so that onConnected finds it. A call made while a
	 * connection is still pending waits for that connection.
	 */
	public static void requestLocation(RequestLocationResponse requestLocationResponse) {
		sRequestLocationResponses.add(requestLocationResponse);

		if ((sGoogleApiClient != null) && sGoogleApiClient.isConnected()) {
			handleLocation();
		}
		else if ((sGoogleApiClient == null) || !sGoogleApiClient.isConnecting()) {
			sGoogleApiClient = new GoogleApiClient.Builder(BanterApplication.getInstance()).addApi(LocationServices.API).addConnectionCallbacks(new ConnectionCallbacks())
					.addOnConnectionFailedListener(new OnConnectionFailedListener()).build();
			sGoogleApiClient.connect();
		}
	}

	private static void handleLocation() {
		// Check last known location from Fused Location Provider.
		Location location = LocationServices.FusedLocationApi.getLastLocation(sGoogleApiClient);
		// With no cached fix, every waiting callback gets onLocationUnavailable but stays queued.
		// If a fresh fix arrives afterwards, the same callbacks also get onLocationReady.
		if (location == null) {
			// No last known location, tell listeners
			sLocationServiceAvailable = false;
			for (RequestLocationResponse requestLocationResponse : sRequestLocationResponses) {
				requestLocationResponse.onLocationUnavailable();
			}
		}
		else {
			sLocationServiceAvailable = true;
		}

		// If the location is missing or old, request a new location from the
		// Fused Location Provider.
		if (sGoogleApiClient.isConnected()) {
			// A cached fix counts as stale once it is more than 30 minutes old (1,800,000 ms). For
			// example, a fix taken 31 minutes ago triggers a new high-accuracy request.
			if ((location == null) || (((System.currentTimeMillis() - location.getTime()) > LOCATION_EXPIRE_TIME))) {
				LocationRequest locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				LocationServices.FusedLocationApi.requestLocationUpdates(sGoogleApiClient, locationRequest, new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						// Tell listeners that we have a new location
						for (RequestLocationResponse requestLocationResponse : sRequestLocationResponses) {
							requestLocationResponse.onLocationReady(location);
						}
						// The queue is cleared only after every callback has been notified, so
						// each caller hears about a ready location exactly once.
						sRequestLocationResponses.clear();
						sLocationServiceAvailable = true;

						// The listener unregisters itself after the first update, so each request
						// turns into a single fix rather than a stream of updates.
						LocationServices.FusedLocationApi.removeLocationUpdates(sGoogleApiClient, this);
					}
				});
			}
			else {
				// Tell listeners that we have a usable location
				for (RequestLocationResponse requestLocationResponse : sRequestLocationResponses) {
					// A cached fix that is fresh enough is delivered right away, without asking
					// the provider for an update.
					requestLocationResponse.onLocationReady(location);
				}
				sRequestLocationResponses.clear();
			}
		}
	}

	static class OnConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			// No location comes from this connection, so every waiting callback is told now.
			sLocationServiceAvailable = false;
			for (RequestLocationResponse requestLocationResponse : sRequestLocationResponses) {
				requestLocationResponse.onLocationUnavailable();
			}
			sRequestLocationResponses.clear();
		}
	}

	static class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
		@Override
		public void onConnected(Bundle bundle) {
			handleLocation();
		}

		@Override
		public void onConnectionSuspended(int cause) {

		}
	}
}
