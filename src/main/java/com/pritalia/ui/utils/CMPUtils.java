package com.pritalia.ui.utils;

import android.content.Context;
import android.text.TextUtils;

import com.pritalia.helper.BaseSharedPreferencesHelper;
import com.prinedor.proxyclient.ProxyClient;
import com.prinedor.proxyclient.model.remote.AppOneConfiguration;

import java.util.Collections;
import java.util.List;

/**
 * Consent kept in the app preferences: the scope of the current centre, the consent ids of the
 * One configuration, and one flag per consent id.
 */
public class CMPUtils {

    private static final String APP_NAME = "com.pritalia.hoefeambruehl";

    private static final String CMP_SCOPE = "cmp_scope";

    private static final String CMP_IDS = "cmp_ids";

    private static final String CMP_CONSENT = "cmp_consent_";

    /**
     * The consent ids are those of the loaded One configuration, none while it is not loaded.
     */
    public static void initCMPSDK(String pcCode, Context context) {
        AppOneConfiguration oneConfiguration = ProxyClient.INSTANCE.getOneConfiguration();
        List<String> ids = oneConfiguration != null
                ? oneConfiguration.getData().getCMPIds() : Collections.<String>emptyList();
        BaseSharedPreferencesHelper.putString(context, APP_NAME, CMP_SCOPE, pcCode);
        BaseSharedPreferencesHelper.putString(context, APP_NAME, CMP_IDS, TextUtils.join(";", ids));
    }

    /**
     * False until a consent is stored for the id.
     */
    public static boolean isCMPConsentGiven(Context context, String id) {
        return BaseSharedPreferencesHelper.getBoolean(context, APP_NAME, CMP_CONSENT + id, false);
    }
}
