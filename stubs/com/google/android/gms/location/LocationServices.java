// Stand-in for Google Play services' LocationServices: the fused location API answered by Android's
// LocationManager (newest last-known fix of the GPS/network/passive providers; GPS/network updates on
// the main looper).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

public final class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static class FusedLocationProviderApi {
        private final HashMap<LocationListener, android.location.LocationListener> mListeners =
                new HashMap<LocationListener, android.location.LocationListener>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        /** Like the real API, only a connected client may ask. */
        public Location getLastLocation(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            LocationManager lm = manager(client);
            Location newest = null;
            for (String provider : new String[] {LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                final LocationListener listener) {
            LocationManager lm = manager(client);
            android.location.LocationListener platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            mListeners.put(listener, platformListener);
            for (String provider : lm.getProviders(true)) {
                // the passive provider would only repeat the fixes of the others
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)
                        && (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                        || !LocationManager.GPS_PROVIDER.equals(provider))) {
                    // 0 ms and 0 m ask for every fix the provider gives, because LocationRequest
                    // here carries no interval or displacement; the fused API paces updates by
                    // them.
                    lm.requestLocationUpdates(provider, 0, 0, platformListener, Looper.getMainLooper());
                }
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener platformListener = mListeners.remove(listener);
            if (platformListener != null) {
                manager(client).removeUpdates(platformListener);
            }
        }
    }
}
