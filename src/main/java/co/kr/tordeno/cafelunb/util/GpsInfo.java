/*
 * Tracks the device location. Construction registers this object for updates from whichever of the
 * network and GPS providers are enabled, and seeds location from their last known fixes. Later
 * fixes overwrite it through onLocationChanged. getLatitude and getLongitude read the latest fix,
 * canGetLocation tells whether there is one, and stopUsingGPS unregisters the listener.
 */
package co.kr.tordeno.cafelunb.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import co.kr.tordeno.cafelunb.R;

/**
 * The device's location from the GPS or network provider. The callers check the location
 * permission before they use it; the page's getLonLat reaches it off the main thread, so updates
 * are delivered on the main looper.
 */
public class GpsInfo implements LocationListener {
    public final Context context;
    public final LocationManager locationManager;
    /**
     * Null until a provider supplies a fix; onLocationChanged writes it on the main looper.
     */
    public Location location;

    public GpsInfo(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        getLocation();
    }

    /**
     * Starts updates from the enabled providers and takes their last known location.
     */
    @SuppressLint("MissingPermission")
    public Location getLocation() {
        // The network provider is tried first, so when both providers have a last known fix, the
        // GPS fix, seen second, wins. Disabled providers are skipped, and if none is enabled the
        // location stays as it was.
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                // Asks for at most one update per 60 seconds, and only after 10 metres of
                // movement.
                locationManager.requestLocationUpdates(provider, 60000, 10, this, Looper.getMainLooper());
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null) {
                    location = last;
                }
            }
        }
        return location;
    }

    public double getLatitude() {
        // Gives 0 when there is no fix, which cannot be told apart from a real 0 degrees, so check
        // canGetLocation first.
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }

    /**
     * Whether a location is known.
     */
    public boolean canGetLocation() {
        return location != null;
    }

    /**
     * Offers the location settings, where location can be turned on.
     */
    public void showSettingsAlert() {
        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle("위치 설정")
                .setMessage("위치 서비스가 꺼져 있습니다. 설정에서 켜시겠습니까?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Needed because context may not be an Activity, and starting an activity
                        // from another kind of context requires a new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void stopUsingGPS() {
        // Without this call, the location manager keeps delivering updates to this object.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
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
}
