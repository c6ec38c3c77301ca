package com.pritalia.helper;

import com.prinedor.proxyclient.ProxyClient;
import com.prinedor.proxyclient.model.remote.CenterConfiguration;
import com.prinedor.proxyclient.model.remote.Country;

/**
 * Lookups in the countries of the loaded One configuration.
 */
public class OneUtils {

    public static boolean isOneCountry(String code) {
        for (Country country : ProxyClient.INSTANCE.getOneConfiguration().getData().getCountries()) {
            if (country.getCountryCode().equalsIgnoreCase(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null when no centre of any country has this pc code.
     */
    public static CenterConfiguration getCenterConfig(String pcCode) {
        for (Country country : ProxyClient.INSTANCE.getOneConfiguration().getData().getCountries()) {
            for (CenterConfiguration center : country.getCenters()) {
                if (center.getPcCode().equals(pcCode)) {
                    return center;
                }
            }
        }
        return null;
    }
}
