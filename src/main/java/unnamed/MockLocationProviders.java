package unnamed;

import android.location.Criteria;
import android.location.LocationManager;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The test providers that the simulation pushes to: network and fused always, gps only while the
 * GNSS mode asks for it. Every method locks this object, as pushMockLocation does.
 */
public final class MockLocationProviders {
    public final LocationManager locationManager;
    public final Set<String> providers = new LinkedHashSet<>();
    public boolean removed;

    public MockLocationProviders(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    public synchronized void registerProviders(boolean withGps) {
        removed = false;
        registerProvider(LocationManager.NETWORK_PROVIDER);
        registerProvider(LocationManager.FUSED_PROVIDER);
        if (withGps) registerProvider(LocationManager.GPS_PROVIDER);
    }

    /** Adds or drops gps after a GNSS mode change; the other providers stay. */
    public synchronized void refresh(boolean withGps) {
        if (removed) return;
        if (withGps && !providers.contains(LocationManager.GPS_PROVIDER)) {
            registerProvider(LocationManager.GPS_PROVIDER);
        } else if (!withGps && providers.remove(LocationManager.GPS_PROVIDER)) {
            removeProvider(LocationManager.GPS_PROVIDER);
        }
    }

    public synchronized void removeProviders() {
        removed = true;
        for (String provider : providers) removeProvider(provider);
        providers.clear();
    }

    /** Replaces any earlier test provider of that name and enables it. */
    public synchronized void registerProvider(String provider) {
        removeProvider(provider);
        boolean gps = LocationManager.GPS_PROVIDER.equals(provider);
        locationManager.addTestProvider(provider, !gps, gps, false, false, true, true, true,
                gps ? Criteria.POWER_HIGH : Criteria.POWER_LOW,
                gps ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
        locationManager.setTestProviderEnabled(provider, true);
        providers.add(provider);
    }

    private void removeProvider(String provider) {
        try {
            locationManager.removeTestProvider(provider);
        } catch (IllegalArgumentException | SecurityException gone) {
            // No test provider of that name exists, or mock-location access is already revoked.
        }
    }
}
