package com.pritalia.helper;

import com.URApplication;
import com.google.gson.Gson;
import com.prinedor.proxyclient.model.remote.CenterConfiguration;

/**
 * The centre the visitor selected, stored as JSON in the app preference file.
 */
public class UBOneSharedPreferencesHelper extends BaseSharedPreferencesHelper {

    private static final String APP_NAME = "com.pritalia.hoefeambruehl";

    private static final String SELECTED_CENTER = "selected_center";

    /**
     * Null when no centre has been selected.
     */
    public static CenterConfiguration getSelectedCenter() {
        String json = getString(URApplication.Companion.getInstance(), APP_NAME, SELECTED_CENTER, null);
        return new Gson().fromJson(json, CenterConfiguration.class);
    }

    public static void setSelectedCenter(CenterConfiguration center) {
        putString(URApplication.Companion.getInstance(), APP_NAME, SELECTED_CENTER, new Gson().toJson(center));
    }
}
