/*
 * Finds the most recent position the device already knows, without asking for a new fix. The
 * constructor fetches the location service once from the context. getLastLocation first checks for
 * a location permission, then compares the cached fix of each enabled provider by its time and
 * keeps the newest.
 */
package report;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

/**
 * Reads the device's last known position.
 */
public class LocationHelper {

    private final Context context;
    private final LocationManager locationManager;

    public LocationHelper(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest last known fix over the enabled providers, or null without a location permission
     * or without any fix.
     */
    public Location getLastLocation() {
        // Either fine or coarse permission is enough; null comes back only when both are missing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // A fix must be strictly newer to replace the current pick, so when two times are
            // equal the provider listed first stays.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
