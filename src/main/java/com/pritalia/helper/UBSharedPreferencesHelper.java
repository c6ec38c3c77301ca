/*
 * Stores app settings, session tokens and downloaded configuration as key-value entries in one
 * preferences file named by APP_NAME, and reads them back. Every accessor goes through the static
 * get/put/remove wrappers near the end, which pass the application instance and that file name to
 * the base class helpers. Configuration objects are kept as Gson JSON, and three of them are also
 * cached in static fields that stay null until their setter runs. Language lookups fall back from
 * the stored selection to the default in the stored language list, then to "en".
 */
package com.pritalia.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.URApplication;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.pritalia.datas.bean.CenterInfo;
import com.pritalia.datas.bean.Connect.TokenResponse;
import com.pritalia.datas.bean.User;
import com.pritalia.injection.ApplicationContext;
import com.pritalia.ui.activity.ContainerActivity;
import com.pritalia.ui.utils.CMPUtils;
import com.prinedor.proxyclient.ProxyClient;
import com.prinedor.proxyclient.model.remote.AppOneConfiguration;
import com.prinedor.proxyclient.model.remote.CenterLexical;
import com.prinedor.proxyclient.model.remote.CenterLoyaltyConfig;
import com.prinedor.proxyclient.model.remote.ConfigurationData;
import com.prinedor.proxyclient.model.remote.Language;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

public class UBSharedPreferencesHelper extends BaseSharedPreferencesHelper {

    private static final Logger LOGGER = Logger.getLogger(UBSharedPreferencesHelper.class);
    private static final String TAG = UBSharedPreferencesHelper.class.getSimpleName();

    public final static String NEW_STORES_IDS     = "new_stores_ids";
    public final static String NEW_STORES_SEEN_FLAG     = "new_stores_flag";

    public final static String NEW_RESTAURANTS_IDS        = "new_restaurants_ids";
    public final static String NEW_RESTAURANTS_SEEN_FLAG  = "new_restaurants_flag";


    private static final String SELECTED_LANGUAGE = "module_selected_language";

    private static final String LANGUAGES = "languages";

    private static final String LEXICAL_KEY = "lexical";

    private static final String CONFIG_KEY  = "config_6.0.22";

    private static final String INFOS_KEY   = "infos";

    private static final String CONFIG_LP  = "config_lp";

    private static final String APP_NAME = "com.pritalia.hoefeambruehl";

    private static final String COGNITO_ACCESS_TOKEN = "cognito_access_token";

    private static final String COGNITO_REFRESH_TOKEN = "cognito_refresh_token";

    private static final String LOCAL_FIREBASE_PUSH_TOKEN = "local_firebase_push_token";

    private static final String REMOTE_FIREBASE_PUSH_TOKEN = "remote_firebase_push_token";

    /**
     * Cached copies filled only by their setters: passing null (or an empty string for the loyalty
     * config) reloads the cache from its stored JSON, and the getters return the cache without
     * reading storage.
     */
    private static AppOneConfiguration _appOneConfiguration;

    private static ConfigurationData _configurationData;

    private static CenterLoyaltyConfig _centerLoyaltyConfig;

    private static final String AUTH_REDIRECT_IN_APP_URL = "auth_redirect_in_app_url";

    public static void setAuthRedirectInAppUrl(String url) {
        putString(AUTH_REDIRECT_IN_APP_URL, url);
    }

    public static String getAuthRedirectInAppUrl() {
        return getString(AUTH_REDIRECT_IN_APP_URL, null);
    }

    public static void setGatewayToken(String token) {
        putString("gatewayJWT", token);
    }

    public static String getGatewayToken() {
        // An empty string, not null, is returned when no gateway token is stored.
        return getString("gatewayJWT", "");
    }

    /**
     * On startup, calling with null restores the cache from the last saved JSON; when nothing was
     * saved, Gson gets a null string and the cache becomes null.
     */
    public static void setOneConfiguration(AppOneConfiguration appOneConfiguration) {
        if (appOneConfiguration==null) {
            Gson gson = new Gson();
            String json =getString("oneConfigurationPreferences", null);
           _appOneConfiguration= gson.fromJson(json, AppOneConfiguration.class);
        } else {
            Gson gson = new Gson();
            String json = gson.toJson(appOneConfiguration);
            putString("oneConfigurationPreferences", json);
            _appOneConfiguration = appOneConfiguration;
        }
    }

    public static AppOneConfiguration getOneConfiguration() {
        return _appOneConfiguration;
    }

    /**
     * Same save-or-reload pattern as setOneConfiguration, under its own preference key.
     */
    public static void setAppConfiguration(ConfigurationData appConfiguration) {
        if (appConfiguration==null) {
            Gson gson = new Gson();
            String json =getString("appConfigurationPreferences", null);
            _configurationData= gson.fromJson(json, ConfigurationData.class);
        } else {
            Gson gson = new Gson();
            String json = gson.toJson(appConfiguration);
            putString("appConfigurationPreferences", json);
            _configurationData = appConfiguration;
        }
    }

    public static ConfigurationData getAppConfiguration() {
        return _configurationData;
    }

    /**
     * Removes the stored user JSON and both auth tokens along with the remote push token, while
     * the local push token stays stored.
     */
    public static void disconnectUser() {

        remove("com.pritalia.fidelite.SHARED_PREF_USER");
        remove(COGNITO_ACCESS_TOKEN);
        remove(COGNITO_REFRESH_TOKEN);
        remove(REMOTE_FIREBASE_PUSH_TOKEN);
    }

    /**
     * A null response leaves any previously stored tokens unchanged.
     */
    public static void connectUser(TokenResponse tokenResponse,Context context) {

        if (tokenResponse != null){
            setCognitoAccessToken(tokenResponse.getAccess_token());
            setCognitoRefreshToken(tokenResponse.getRefresh_token());
        }
    }

    /**
     * The user comes from ContainerActivity.getStoredUser(), which reads the preference written
     * by setConnectedUser. Any exception there is logged and yields null.
     */
    public static User getConnectedUser() {

        try {
            final User loadedUser = ContainerActivity.getStoredUser();
            if (loadedUser!=null) {
                return loadedUser;
            }
        } catch (Exception e) {
            LOGGER.e("Error converting stored json user to user object", e);
        }
        return null;
    }

    /**
     * A serialization failure is logged and the previously stored user JSON is kept.
     */
    public static void setConnectedUser(final User user) {
        try {
            final Gson gson = new Gson();
            final String strJson = gson.toJson(user);
            putString("com.pritalia.fidelite.SHARED_PREF_USER", strJson);
        } catch (Exception e) {
            LOGGER.e("Error converting user to json", e);
        }
    }

    public static String getCognitoAccessToken() {
        return getString(COGNITO_ACCESS_TOKEN, null);
    }

    public static void setCognitoAccessToken(String token) {
        putString(COGNITO_ACCESS_TOKEN, token);
    }


    public static String getCognitoRefreshToken() {
        return getString(COGNITO_REFRESH_TOKEN, null);
    }

    public static void setCognitoRefreshToken(String token) {
        putString(COGNITO_REFRESH_TOKEN, token);
    }

    public static void setLocalFirebasePushToken(String token) {
        putString(LOCAL_FIREBASE_PUSH_TOKEN, token);
    }

    public static String getLocalFirebasePushToken() {
        return getString(LOCAL_FIREBASE_PUSH_TOKEN, null);
    }

    public static void setRemoteFirebasePushToken(String token) {
        putString(REMOTE_FIREBASE_PUSH_TOKEN, token);
    }

    public static String getRemoteFirebasePushToken() {
        return getString(REMOTE_FIREBASE_PUSH_TOKEN, null);
    }

    /**
     * Injected instance field that the static methods here do not read.
     */
    @Inject
    @ApplicationContext
    Context mContext;

    public static String getLanguages() {
        return getString(LANGUAGES, null);
    }

    public static void setLanguages(String languages) {
        putString(LANGUAGES, languages);
    }

    private static String getSelectedLanguage() {
        return getString(SELECTED_LANGUAGE, null);
    }

    /**
     * The split install is only started and not awaited, so the language resources may still be
     * missing while the SDK, proxy client and CMP updates below run. The CMP setup needs a
     * selected center, because it reads that center's code.
     */
    public static void setSelectedLanguage(final String language, Context context) {
        downloadLanguage(language, context);
        SDKUtils.updateSdksLanguage(language);
        putString(SELECTED_LANGUAGE, language);
        ProxyClient.INSTANCE.setLang(language);
        CMPUtils.initCMPSDK(UBOneSharedPreferencesHelper.getSelectedCenter().getPcCode(), context);
    }

    private static void downloadLanguage(String language, Context context) {
        SplitInstallManager manager =
                SplitInstallManagerFactory.create(context);
        // The stored language string is compared as-is against the installed language set, and an
        // install request is sent only when it is absent.
        java.util.Set<String> installedLanguages = manager.getInstalledLanguages();
        if (!installedLanguages.contains(language)) {
            SplitInstallRequest request = SplitInstallRequest.newBuilder().addLanguage(Locale.forLanguageTag(language)).build();
            manager.startInstall(request);
        }
    }

    /**
     * Keeps the first two characters of the selected or default code, so "fr-FR" becomes "fr".
     */
    public static String getSelectedOrDefaultLanguageShort() {
        String language = getSelectedOrDefaultLanguage();
        return language.substring(0, 2);
    }

    /**
     * Picks the first entry flagged as default in the stored JSON list, otherwise the first entry.
     * For example, [de (not default), fr (default)] gives "fr", and [de, it] with no flag gives
     * "de".
     */
    private static String getDefaultLanguage() {
        try {
            final Type collectionType = new TypeToken<ArrayList<Language>>() {
            }.getType();
            final Gson gson = new Gson();
            final List<Language> languagesList = gson.fromJson(getLanguages(), collectionType);

            if (languagesList != null) {
                if (!languagesList.isEmpty()) {
                    for (final Language language : languagesList) {
                        if (language.getDefaultLanguage()) {
                            return language.getCode();
                        }
                    }
                    return languagesList.get(0).getCode();
                }
            }
        } catch (final JsonSyntaxException exception) {
            LOGGER.e("No language found, or not in the good format", exception);
        }
        // Reached when the list is missing, empty or malformed.
        return "en";
    }

    public static String getSelectedOrDefaultLanguage() {
        final String language = getSelectedLanguage();
        return language == null ? getDefaultLanguage() : language;
    }

    /**
     * Parses on every call without caching. Nothing stored gives null, and malformed JSON prints
     * its stack trace and also gives null.
     */
    public static ConfigurationData getConfig() {
        try {
            Gson gson = new Gson();
            String json = getString(CONFIG_KEY, null);
            return gson.fromJson(json, ConfigurationData.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes raw JSON, which is stored unparsed and only checked when getConfig reads it.
     */
    public static void setConfig(String config) {
        putString(CONFIG_KEY, config);
    }

    public static CenterLoyaltyConfig getConfigLP() {
        return _centerLoyaltyConfig;
    }

    /**
     * A non-empty string is written to storage before it is parsed into the cache, so a string
     * that fails to parse is already stored when Gson throws.
     */
    public static void setConfigLP(String configLP) {
        if (TextUtils.isEmpty(configLP)) {
            Gson gson = new Gson();
            String json =getString(CONFIG_LP, null);
            _centerLoyaltyConfig= gson.fromJson(json, CenterLoyaltyConfig.class);
        } else {
            putString(CONFIG_LP, configLP);
            Gson gson = new Gson();
            _centerLoyaltyConfig = gson.fromJson(configLP, CenterLoyaltyConfig.class);
        }
    }

    /**
     * Same read-and-parse behaviour as getConfig, but for the center info key.
     */
    public static CenterInfo getInfos() {
        try {
            Gson gson = new Gson();
            String json = getString(INFOS_KEY, null);
            return gson.fromJson(json, CenterInfo.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setInfos(String infos) {
        putString(INFOS_KEY, infos);
    }

    // Reads the authorization token from the fidelity shared preferences
    public static String getAccessToken(){

        // Reads from a separate preferences file, not the APP_NAME file used by the wrappers
        // below.
        String sharedPrefsName = "com.pritalia.fidelite.SHARED_PREF";
        String sharePrefsKeyAuthorization = "com.pritalia.fidelite.SHARED_PREF_AUTHORIZATION";
        try {

            SharedPreferences pref;
            // Without an application instance there is no Context to open the file, so an empty
            // string is returned.
            if (URApplication.Companion.getInstance() != null) {
                pref = URApplication.Companion.getInstance()
                        .getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
                return pref.getString(sharePrefsKeyAuthorization, "");
            }

        } catch(Exception e){
            LOGGER.e("CATCH - Error getting access token");
            return "";
        }
        return "";
    }

    /**
     * Parsed on each call, the same way as getConfig, returning null when the value is absent or
     * malformed.
     */
    public static CenterLexical getLexical() {
        try {
            final Gson gson = new Gson();
            final String json = getString(LEXICAL_KEY, null);
            return gson.fromJson(json, CenterLexical.class);
        } catch (final JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setLexical(final String lexical) {
        putString(LEXICAL_KEY, lexical);
    }

    /**
     * The wrappers below are the single entry point to storage for the whole class, binding every
     * key to the application instance and the APP_NAME file. All the static getters and setters
     * above depend on them.
     */
    public static Boolean getBoolean(String key, Boolean defaultValue) {
        return getBoolean(URApplication.Companion.getInstance(), APP_NAME, key, defaultValue);
    }

    public static void putBoolean(String key, Boolean value) {
        putBoolean(URApplication.Companion.getInstance(), APP_NAME, key, value);
    }

    public static int getInt(String key, int defaultValue) {
        return getInt(URApplication.Companion.getInstance(), APP_NAME, key, defaultValue);
    }

    public static void putInt(String key, int value) {
        putInt(URApplication.Companion.getInstance(), APP_NAME, key, value);
    }

    public static String getString(String key, String defaultValue) {
        return getString(URApplication.Companion.getInstance(), APP_NAME, key, defaultValue);
    }

    public static void putString(String key, String value) {
        putString(URApplication.Companion.getInstance(), APP_NAME, key, value);
    }

    public static void remove(String key) {
        remove(URApplication.Companion.getInstance(), APP_NAME, key);
    }

    /**
     * The stored value is a semicolon-separated list of ids. For example, "a1;b2" splits into [a1,
     * b2], so "b2" gives true and "c3" gives false, and only whole-id matches count.
     */
    public static boolean isOfferBurned(final String offerId) {
        final String listOfBurnedOffersString =  getString("burntOffers", "");
        final List<String> listOfBurnedOffers = new ArrayList<String>(Arrays.asList(listOfBurnedOffersString.split(";")));
        return listOfBurnedOffers.contains(offerId);
    }
}
