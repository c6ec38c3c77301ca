/*
 * Picks a country code and puts it in the "countrySelected" argument before ListCenterFragment
 * builds its view. The code is that of the country owning the centre nearest to the device's
 * newest last known location. When there is no location, or no centre at all, it falls back to the
 * device locale's country.
 */
package com.pritalia.ui.fragment.one;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.pritalia.ui.utils.LocaleUtils;
import com.prinedor.proxyclient.ProxyClient;
import com.prinedor.proxyclient.model.remote.CenterConfiguration;
import com.prinedor.proxyclient.model.remote.Country;

/**
 * The centre list of ListCenterFragment for the country of the centre nearest to the device's last
 * known location, or of the device's country when no location is known.
 */
public class SelectCenterWithGeolocFragment extends ListCenterFragment {

    public SelectCenterWithGeolocFragment() {
        super();
        // An empty Bundle is set here so that requireArguments() in onCreateView has a bundle to
        // write into.
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The argument must be written before super.onCreateView, which builds the list for that
        // country.
        requireArguments().putString("countrySelected", getNearestCountryCode());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private String getNearestCountryCode() {
        Location location = getLastKnownLocation();
        if (location != null) {
            String nearestCountryCode = null;
            float nearestDistance = Float.MAX_VALUE;
            float[] distance = new float[1];
            for (Country country : ProxyClient.INSTANCE.getOneConfiguration().getData().getCountries()) {
                for (CenterConfiguration center : country.getCenters()) {
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                            center.getLatitude(), center.getLongitude(), distance);
                    // The strict comparison keeps the first centre found at equal distance. A
                    // country with no centres can never be chosen.
                    if (distance[0] < nearestDistance) {
                        nearestDistance = distance[0];
                        nearestCountryCode = country.getCountryCode();
                    }
                }
            }
            if (nearestCountryCode != null) {
                return nearestCountryCode;
            }
        }
        String deviceCountry = LocaleUtils.getCurrentDeviceCountry();
        // Only "GB", matched in any case, is rewritten as "UK"; every other locale country is
        // returned as is.
        return deviceCountry.equalsIgnoreCase("GB") ? "UK" : deviceCountry;
    }

    /**
     * The most recent last known location of the enabled providers; null without a location
     * permission or a known location.
     */
    private Location getLastKnownLocation() {
        Context context = requireContext();
        // Either the fine or the coarse permission is enough; the method returns null only when
        // both are denied.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // getProviders(true) lists enabled providers only. The fix with the latest getTime() wins,
        // so a newer network fix beats an older GPS one.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
