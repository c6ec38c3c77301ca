/*
 * Checks the statically imported UBSharedPreferencesHelper against Robolectric's application and
 * the stub server. It covers configuration caching, JSON values parsed on each call, sign-in
 * tokens, burnt offers, language choice, and the feature flags read from the One configuration.
 * The helper's cached configurations and ProxyClient.INSTANCE are static, so tests that depend on
 * them first set them explicitly, either to null or to a known value. Several checks only hold
 * with a specific order of setter and getter calls, traced in the comments below.
 */
package com.pritalia;

import static com.pritalia.TestSupport.await;
import static com.pritalia.helper.UBSharedPreferencesHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import com.URApplication;
import com.google.gson.Gson;
import com.prinedor.proxyclient.ProxyClient;
import com.prinedor.proxyclient.model.remote.AppOneConfiguration;
import com.prinedor.proxyclient.model.remote.CenterConfiguration;
import com.prinedor.proxyclient.model.remote.ConfigurationData;
import com.prinedor.proxyclient.model.remote.OneConfigurationData;
import com.pritalia.datas.bean.Connect;
import com.pritalia.datas.bean.User;
import com.pritalia.helper.UBOneSharedPreferencesHelper;
import com.pritalia.ui.activity.ContainerActivity;
import com.pritalia.ui.activity.FeatureDisplayActivity;
import com.pritalia.ui.activity.SplashActivity;
import com.salesforce.marketingcloud.PushModuleInterface;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * Robolectric creates the application class declared in the manifest, which this cast requires
     * to be URApplication.
     */
    private final URApplication app = (URApplication) RuntimeEnvironment.getApplication();
    private final Gson gson = new Gson();

    @BeforeClass
    public static void server() {
        TestSupport.restartServer();
    }

    private <T> T json(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    @Test // the launcher stores the configurations and lexical the screens read, and keeps the selected centre
    public void launcherFillsThePreferences() {
        // Null makes the getters fall back to what is stored, so the values checked below must
        // come from the splash launch.
        setOneConfiguration(null);
        setAppConfiguration(null);
        UBOneSharedPreferencesHelper.setSelectedCenter(json("{\"pcCode\":\"HOE\"}", CenterConfiguration.class));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With a centre selected the splash finishes and routes to FeatureDisplayActivity; by then
        // the configurations are stored.
        await(splash::isFinishing);
        assertEquals(FeatureDisplayActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ProxyClient.INSTANCE.getOneConfiguration(), getOneConfiguration());
        assertEquals("HOE", getAppConfiguration().getDetails().getPcCode());
        assertEquals("Services at Hoefe am Bruehl", getLexical().get("screens_services_title"));
        // The stub's LP configuration lists two services.
        assertEquals(2, getConfigLP().getServices().size());
    }

    @Test // setters store and cache, getters read the cache only, null / "" reloads the stored JSON
    public void configurationCaches() {
        AppOneConfiguration one = json("{\"data\":{\"nbCountries\":3}}", AppOneConfiguration.class);
        ConfigurationData centre = json("{\"details\":{\"pcCode\":\"HOE\"}}", ConfigurationData.class);
        setOneConfiguration(one);
        setAppConfiguration(centre);
        // Null reloads from the stored JSON, so the result is equal to the earlier object but a
        // new instance.
        setOneConfiguration(null);
        setAppConfiguration(null);
        assertNotSame(one, getOneConfiguration());
        assertEquals(one, getOneConfiguration());
        assertEquals(centre, getAppConfiguration());
        AppOneConfiguration cached = getOneConfiguration();
        // Writing the stored JSON directly bypasses the cache: the getter still returns the cached
        // object with 3, not 5.
        putString("oneConfigurationPreferences", "{\"data\":{\"nbCountries\":5}}");
        assertSame(cached, getOneConfiguration());
        setConfigLP("{\"services\":[]}");
        putString("config_lp", "{\"services\":[{\"id\":\"s-1\"}]}");
        // The cache still holds the empty list set above, not the one just stored.
        assertEquals(0, getConfigLP().getServices().size());
        // An empty string reloads the stored value, which now has one service.
        setConfigLP("");
        assertEquals(1, getConfigLP().getServices().size());
    }

    @Test // parsed on each call, null when nothing is stored or the JSON is malformed
    public void parsedValues() {
        assertNull(getConfig());
        assertNull(getInfos());
        assertNull(getLexical());
        // Malformed JSON must give null from the getters, not an exception.
        setConfig("{x");
        setInfos("{x");
        setLexical("{x");
        assertNull(getConfig());
        assertNull(getInfos());
        assertNull(getLexical());
        setConfig("{\"details\":{\"pcCode\":\"A\"}}");
        setInfos("{\"pcCode\":\"B\"}");
        setLexical("{\"k\":\"C\"}");
        assertEquals("A", getConfig().getDetails().getPcCode());
        assertEquals("B", getInfos().getPcCode());
        assertEquals("C", getLexical().get("k"));
    }

    @Test // tokens, user, fidelity token and burnt offers
    public void signInAndOffers() {
        connectUser(json("{access_token:a,refresh_token:r}", Connect.TokenResponse.class), app);
        // A null response leaves the tokens from the first call in place.
        connectUser(null, app);
        assertEquals("a", getCognitoAccessToken());
        assertEquals("r", getCognitoRefreshToken());
        setLocalFirebasePushToken("local");
        setRemoteFirebasePushToken("remote");
        setConnectedUser(json("{\"id\":\"v-1\"}", User.class));
        ContainerActivity.user = getConnectedUser();
        assertEquals("v-1", ContainerActivity.user.getId());
        // Disconnecting clears the user, both tokens and the remote push token but keeps the local
        // push token.
        disconnectUser();
        assertNull(getConnectedUser());
        assertNull(getCognitoAccessToken());
        assertNull(getCognitoRefreshToken());
        assertNull(getRemoteFirebasePushToken());
        assertEquals("local", getLocalFirebasePushToken());
        assertEquals("", getAccessToken());
        // getAccessToken reads a separate preferences file and gives "" until that key is set.
        app.getSharedPreferences("com.pritalia.fidelite.SHARED_PREF", 0).edit()
                .putString("com.pritalia.fidelite.SHARED_PREF_AUTHORIZATION", "t").commit();
        assertEquals("t", getAccessToken());
        putString("burntOffers", "12;345");
        assertTrue(isOfferBurned("12"));
        // Matching is per ";"-separated entry, so "34" is not burnt although "345" contains it.
        assertFalse(isOfferBurned("34"));
    }

    @Test // selection, else first default, else first, else "en"; selecting updates the SDKs, proxy and consent
    public void languages() {
        assertEquals("en", getSelectedOrDefaultLanguage());
        setLanguages("{x");
        // Malformed language JSON falls back to "en" like no stored languages.
        assertEquals("en", getSelectedOrDefaultLanguage());
        setLanguages("[{\"code\":\"de\"},{\"code\":\"fr\",\"defaultLanguage\":true}]");
        // The entry marked as default wins over the first entry.
        assertEquals("fr", getSelectedOrDefaultLanguage());
        setLanguages("[{\"code\":\"de\"},{\"code\":\"it\"}]");
        // Without a default the first entry, "de", is used.
        assertEquals("de", getSelectedOrDefaultLanguage());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The push SDK's notification channel appearing is awaited before the SDK is requested, so
        // the push module is captured afterwards.
        await(() -> notifications.getNotificationChannel("salesforce_channel") != null);
        AtomicReference<PushModuleInterface> pm = new AtomicReference<>();
        SFMCSdk.requestSdk(sdk -> sdk.mp(pm::set));
        UBOneSharedPreferencesHelper.setSelectedCenter(json("{\"pcCode\":\"TIL\"}", CenterConfiguration.class));
        // Selecting a language also pushes it to the proxy and the SDK and stores the selected
        // centre's code as "cmp_scope", checked below.
        setSelectedLanguage("fr-FR", app);
        assertEquals("fr-FR", getSelectedOrDefaultLanguage());
        // The short form keeps only the part before the region, "fr" from "fr-FR".
        assertEquals("fr", getSelectedOrDefaultLanguageShort());
        assertEquals("fr-FR", ProxyClient.INSTANCE.getLang());
        assertEquals("fr-FR", pm.get().getRegistrationManager().getAttributes().get("language"));
        assertEquals("TIL", app.getSharedPreferences("com.pritalia.hoefeambruehl", 0).getString("cmp_scope", null));
    }

    @Test // first global feature matching ignoring case; active "cmp" values in order; nothing while no One configuration
    public void oneConfigurationFlags() {
        OneConfigurationData data = json("{\"globalFeatures\":[{\"name\":\"ISPHONENUMBERVISIBLE\",\"active\":true},"
                + "{\"name\":\"isPhoneNumberVisible\",\"active\":false},{\"name\":\"isparktabvisible\",\"active\":true},"
                + "{\"name\":\"cmp\",\"active\":true,\"additionals\":[{\"value\":\"a\"},{\"value\":\"b\"}]},"
                + "{\"name\":\"CMP\",\"active\":false,\"additionals\":[{\"value\":\"x\"}]},"
                + "{\"name\":\"Cmp\",\"active\":true,\"additionals\":[{\"value\":\"a\"}]}]}", OneConfigurationData.class);
        OneConfigurationData none = json("{\"globalFeatures\":[]}", OneConfigurationData.class);
        ProxyClient.INSTANCE.setOneConfiguration(new AppOneConfiguration(data));
        // Names match ignoring case and the first match decides: the active upper-case entry comes
        // before the inactive one.
        assertTrue(data.isPhoneNumberVisible());
        assertTrue(data.isParkingTabVisible());
        // Active "cmp" entries in order, with duplicates kept: "a" and "b" from the first and "a"
        // from the last; the inactive "CMP" is skipped.
        assertEquals(Arrays.asList("a", "b", "a"), data.getCMPIds());
        assertFalse(none.isPhoneNumberVisible());
        assertFalse(none.isParkingTabVisible());
        ProxyClient.INSTANCE.setOneConfiguration(null);
        // With no One configuration in ProxyClient the same data reports all flags off and no ids.
        assertFalse(data.isPhoneNumberVisible());
        assertFalse(data.isParkingTabVisible());
        assertTrue(data.getCMPIds().isEmpty());
    }
}
