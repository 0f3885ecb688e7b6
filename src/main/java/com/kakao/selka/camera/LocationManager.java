package com.kakao.selka.camera;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.kakao.selka.util.L;

/**
 * Keeps the latest location fix from the GPS and network providers while recording is on, for
 * tagging captured pictures. Updates are delivered on the looper of the thread that turned
 * recording on. GPS is preferred whenever it has a valid fix.
 */
public class LocationManager {
    private static final int MIN_TIME_MS = 1000;
    private static final float MIN_DISTANCE_M = 0F;

    public interface Listener {
        void showGpsOnScreenIndicator(boolean hasSignal);

        void hideGpsOnScreenIndicator();
    }

    private final Context mContext;
    private final Listener mListener;
    private android.location.LocationManager mLocationManager;
    private boolean mRecordLocation;

    private final LocationRecorder[] mRecorders = new LocationRecorder[]{
            new LocationRecorder(android.location.LocationManager.GPS_PROVIDER),
            new LocationRecorder(android.location.LocationManager.NETWORK_PROVIDER)
    };

    public LocationManager(Context context, Listener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Turning recording off also forgets the last fixes, so getCurrentLocation gives null until a
     * new fix arrives after it is turned on again.
     */
    public void recordLocation(boolean recordLocation) {
        if (mRecordLocation != recordLocation) {
            mRecordLocation = recordLocation;
            if (recordLocation) {
                startReceivingLocationUpdates();
            } else {
                stopReceivingLocationUpdates();
            }
        }
    }

    /**
     * The GPS fix if valid, else the network fix if valid, else null.
     */
    public Location getCurrentLocation() {
        if (!mRecordLocation) {
            return null;
        }

        for (LocationRecorder recorder : mRecorders) {
            Location location = recorder.current();
            if (location != null) {
                return location;
            }
        }
        L.d("LocationManager:getCurrentLocation - no location received yet");
        return null;
    }

    private void startReceivingLocationUpdates() {
        if (mLocationManager == null) {
            mLocationManager = (android.location.LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        }
        if (mLocationManager == null) {
            return;
        }

        for (LocationRecorder recorder : mRecorders) {
            try {
                mLocationManager.requestLocationUpdates(recorder.mProvider, MIN_TIME_MS, MIN_DISTANCE_M, recorder);
            } catch (SecurityException | IllegalArgumentException ex) {
                // No location permission, or the device lacks this provider.
                L.w("LocationManager: cannot request %s updates - %s", recorder.mProvider, ex.getMessage());
            }
        }
        L.d("LocationManager:startReceivingLocationUpdates");
    }

    private void stopReceivingLocationUpdates() {
        if (mLocationManager != null) {
            for (LocationRecorder recorder : mRecorders) {
                try {
                    mLocationManager.removeUpdates(recorder);
                } catch (RuntimeException ex) {
                    L.w("LocationManager: cannot remove %s updates - %s", recorder.mProvider, ex.getMessage());
                }
                recorder.reset();
            }
            L.d("LocationManager:stopReceivingLocationUpdates");
        }
        if (mListener != null) {
            mListener.hideGpsOnScreenIndicator();
        }
    }

    private class LocationRecorder implements LocationListener {
        private final String mProvider;
        private final Location mLastLocation;
        private boolean mValid = false;

        LocationRecorder(String provider) {
            mProvider = provider;
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location newLocation) {
            // A fix at exactly 0,0 is what some providers report before they have a real one.
            if (newLocation.getLatitude() == 0.0 && newLocation.getLongitude() == 0.0) {
                return;
            }
            // The GPS indicator is shown at the first GPS fix after a loss of signal.
            if (mListener != null && mRecordLocation
                    && android.location.LocationManager.GPS_PROVIDER.equals(mProvider) && !mValid) {
                mListener.showGpsOnScreenIndicator(true);
            }
            mLastLocation.set(newLocation);
            mValid = true;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
                case android.location.LocationProvider.OUT_OF_SERVICE:
                case android.location.LocationProvider.TEMPORARILY_UNAVAILABLE:
                    lostSignal();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            lostSignal();
        }

        private void lostSignal() {
            mValid = false;
            if (mListener != null && mRecordLocation
                    && android.location.LocationManager.GPS_PROVIDER.equals(mProvider)) {
                mListener.showGpsOnScreenIndicator(false);
            }
        }

        /**
         * A copy, so later fixes do not change a location already handed out.
         */
        Location current() {
            return mValid ? new Location(mLastLocation) : null;
        }

        void reset() {
            mValid = false;
        }
    }
}
