/*
 * Locale helpers: a context wrapped in the user's chosen language from app preferences, and the
 * device locale's country code.
 */
package com.pritalia.ui.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.pritalia.helper.BaseSharedPreferencesHelper;

import java.util.Locale;

public class LocaleUtils {

    private static final String APP_NAME = "com.pritalia.hoefeambruehl";

    private static final String SELECTED_LANGUAGE = "module_selected_language";

    /**
     * A context in the selected language; the base itself when none is selected.
     */
    public static Context setLocale(Context base) {
        String language = BaseSharedPreferencesHelper.getString(base, APP_NAME, SELECTED_LANGUAGE, null);
        if (TextUtils.isEmpty(language)) {
            return base;
        }
        // The configuration is copied so that the base context's own resources stay unchanged.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        // The stored value is parsed as a BCP 47 tag, such as "fr" or "fr-FR".
        configuration.setLocale(Locale.forLanguageTag(language));
        return base.createConfigurationContext(configuration);
    }

    public static String getCurrentDeviceCountry() {
        // This is the country of the default locale, for example "GB" for en_GB.
        return Locale.getDefault().getCountry();
    }
}
