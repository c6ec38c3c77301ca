/*
 * Robolectric tests of what the application does when it starts. They cover the push SDK set-up
 * from the proxy for the centre of the app scheme, and lexical string lookup on the application.
 * They also cover language seeding and the reset of the smart flags on onCreate, the current
 * centre code for consent, and the handling of an incomplete push configuration. The last test
 * starts the app with the stub server stopped. The fields give every test the app, its preferences
 * file named after the scheme, and the notification manager.
 */
package com.pritalia;

import static com.pritalia.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.SharedPreferences;

import com.URApplication;
import com.google.gson.Gson;
import com.prinedor.proxyclient.ProxyClient;
import com.prinedor.proxyclient.model.remote.CenterConfiguration;
import com.prinedor.proxyclient.model.remote.Salesforce;
import com.pritalia.datas.DataManager;
import com.pritalia.helper.UBOneSharedPreferencesHelper;
import com.pritalia.helper.UBSharedPreferencesHelper;
import com.pritalia.stubserver.StubServer;
import com.pritalia.ui.activity.ContainerActivity;
import com.salesforce.marketingcloud.PushModuleInterface;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final URApplication app = (URApplication) RuntimeEnvironment.getApplication();
    /**
     * The preferences file named after the app scheme, which holds the smart map and smart park
     * flags and cmp_scope.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.pritalia.hoefeambruehl", 0);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @BeforeClass
    public static void server() {
        TestSupport.restartServer();
    }

    @Test
    public void startConfiguresThePushSdkWithTheCentreOfTheAppScheme() {
        // Cleared first so the await sees a configuration set by the start's proxy fetch, not one
        // left by an earlier test.
        ProxyClient.pushConfiguration = null;
        await(() -> ProxyClient.pushConfiguration != null);
        assertEquals("app-hoe", ProxyClient.pushConfiguration.getAppId());
        assertNotNull(notifications.getNotificationChannel("salesforce_channel"));
        AtomicReference<PushModuleInterface> push = new AtomicReference<>();
        SFMCSdk.requestSdk(sdk -> sdk.mp(push::set));
        // Waits until the SDK hands out its push module and the registration carries logged=false.
        await(() -> push.get() != null && "false".equals(push.get().getRegistrationManager().getAttributes().get("logged")));
        assertTrue(push.get().getPushMessageManager().isPushEnabled());
        // Both analytics settings stay off because no consent has been given.
        assertFalse(push.get().getConfig().getAnalyticsEnabled() || push.get().getConfig().getPiAnalyticsEnabled()); // no consent
        await(() -> URApplication.Companion.getFwInitialized().getValue());
    }

    @Test // lone and trailing % doubled, %% kept, then the resource of that name, then ""
    public void lexicalStrings() {
        // "k" is found in the stored lexical. "app_scheme" falls back to the string resource, and
        // "none" matches neither, so it gives "".
        UBSharedPreferencesHelper.setLexical("{\"k\":\"Save 20% on %1$s, 5%% more, 100%\"}");
        assertEquals("Save 20% on shoes, 5% more, 100%", app.getString("k", "shoes"));
        assertEquals("hoefeambruehl", app.getString("app_scheme"));
        assertEquals("", app.getString("none"));
    }

    @Test // the system language is seeded once; every start resets the smart map/park flags
    public void startSeedsTheLanguageAndResetsTheSmartFlags() {
        // en-US comes from the system language at first start. After setLang, a second onCreate
        // keeps fr-FR, so seeding happens only once.
        assertEquals("en-US", ProxyClient.INSTANCE.getLang());
        ProxyClient.INSTANCE.setLang("fr-FR");
        String[] flags = {DataManager.SMART_MAP_INTERSTITIAL_DISPLAYED, DataManager.SMART_MAP_LAUNCHED,
                DataManager.SMART_PARK_INTERSTITIAL_DISPLAYED, DataManager.SMART_PARK_LAUNCHED};
        // Every flag is set to true so the reads below, which default to true, can only pass if
        // onCreate wrote false.
        for (String flag : flags) prefs.edit().putBoolean(flag, true).commit();
        app.onCreate();
        assertEquals("fr-FR", ProxyClient.INSTANCE.getLang());
        for (String flag : flags) assertFalse(prefs.getBoolean(flag, true));
    }

    @Test // consent scope "one", then "" when connected without centre, then the selected centre
    public void currentCentrePcCode() {
        // Without a user the consent scope and centre code are "one". A user without a centre gets
        // "", and a selected centre gives its pc code.
        ContainerActivity.user = null;
        assertEquals("one", prefs.getString("cmp_scope", null));
        assertEquals("one", app.getCurrentCenterPcCode());
        TestSupport.signIn("{\"id\":\"v-1\"}");
        assertEquals("", app.getCurrentCenterPcCode());
        UBOneSharedPreferencesHelper.setSelectedCenter(new Gson().fromJson("{\"pcCode\":\"TIL\"}", CenterConfiguration.class));
        assertEquals("TIL", app.getCurrentCenterPcCode());
    }

    @Test // a push configuration missing one value is not handed to the SDK
    public void incompletePushConfigurationIsIgnored() {
        // The last of the five values is null, so no notification channel is created.
        app.initNotificationsSDK$hoefeambruehl(new Salesforce("a", "t", "s", "u", null), true);
        assertNull(notifications.getNotificationChannel("salesforce_channel"));
    }

    @Test // proxy unreachable: the error is logged, nothing is loaded, the start goes on
    public void startWithoutTheProxy() throws Exception {
        // Waits for the normal start to finish so its channel and logs do not mix with the run
        // below.
        await(() -> notifications.getNotificationChannel("salesforce_channel") != null);
        // The stub server is a private static field of TestSupport and is reached by reflection to
        // stop it.
        Field server = TestSupport.class.getDeclaredField("server");
        server.setAccessible(true);
        ((StubServer) server.get(null)).stop();
        try {
            ProxyClient.pushConfiguration = null;
            app.onCreate();
            await(() -> ShadowLog.getLogsForTag("URApplication").stream().anyMatch(log -> log.msg.startsWith("Error in")));
            assertNull(ProxyClient.pushConfiguration);
        } finally {
            // Restarted in finally so later tests have a server even if an assertion here fails.
            TestSupport.restartServer();
        }
    }
}
