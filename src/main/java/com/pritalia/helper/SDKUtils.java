package com.pritalia.helper;

import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;

public class SDKUtils {

    /**
     * Records the language as the push registration attribute "language", once the push SDK is
     * configured.
     */
    public static void updateSdksLanguage(String lang) {
        SFMCSdk.requestSdk(sdk -> sdk.mp(push -> push.getRegistrationManager().edit()
                .setAttribute("language", lang)
                .commit()));
    }
}
