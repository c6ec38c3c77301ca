/*
 * Tests SalesforceUtils against the Marketing Cloud push SDK running under Robolectric and the
 * stub server. It covers the push, geofence and proximity switches, the contact key, tags and
 * attributes, and moving the SDK to a centre's app id. Before each test, startDone waits for the
 * SDK's notification channel, captures the push module into pm, and loads the One and HOE app
 * configurations from the stub with blocking calls. The registration helper compares the contact
 * key, sorted tags and sorted attributes as strings. inSdk writes, by reflection, the private
 * static field that records which centre the SDK is set up for.
 */
package com.pritalia;

import static com.pritalia.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;

import com.URApplication;
import com.prinedor.proxyclient.ProxyClient;
import com.prinedor.proxyclient.api.ApiEndpoint;
import com.pritalia.helper.OneUtils;
import com.pritalia.helper.SalesforceUtils;
import com.pritalia.helper.UBOneSharedPreferencesHelper;
import com.pritalia.ui.activity.ContainerActivity;
import com.pritalia.ui.activity.OneSelectCenterActivity;
import com.salesforce.marketingcloud.PushModuleInterface;
import com.salesforce.marketingcloud.RegistrationManager;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PushManagementTest {
    private final URApplication app = (URApplication) RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Assigned by the requestSdk callback in startDone and read by every test afterwards.
     */
    private PushModuleInterface pm;

    @BeforeClass
    public static void server() {
        TestSupport.restartServer();
    }

    @Before
    public void startDone() {
        ContainerActivity.user = null;
        await(() -> notifications.getNotificationChannel("salesforce_channel") != null);
        SFMCSdk.requestSdk(sdk -> sdk.mp(push -> pm = push));
        ApiEndpoint api = ProxyClient.INSTANCE.getApiEndpoint();
        // Blocking calls so ProxyClient holds both configurations before any test starts.
        ProxyClient.INSTANCE.setOneConfiguration(api.getOneConfiguration().blockingGet());
        ProxyClient.INSTANCE.setAppConfiguration(api.getAppConfiguration("HOE").blockingGet().getData());
    }

    private void registration(String contactKey, String tags, String attributes) {
        RegistrationManager registration = pm.getRegistrationManager();
        assertEquals(contactKey, registration.getContactKey());
        // Sorted copies, so the string comparison does not depend on the SDK's iteration order.
        assertEquals(tags, new TreeSet<>(registration.getTags()).toString());
        assertEquals(attributes, new TreeMap<>(registration.getAttributes()).toString());
    }

    private static void inSdk(String pcCode) throws Exception {
        Field current = SalesforceUtils.class.getDeclaredField("currentSelectedSCInSFMC");
        current.setAccessible(true);
        // Null target because the field is static.
        current.set(null, pcCode);
    }

    @Test // the centre screen turns push on, geofence off (no permission), registers the selected centre
    public void centreScreenUpdatesThePushSdk() {
        UBOneSharedPreferencesHelper.setSelectedCenter(OneUtils.getCenterConfig("TIL"));
        // Push is switched off and region messaging on first, so the assertions below show the
        // centre screen changed them.
        pm.getPushMessageManager().disablePush();
        pm.getRegionMessageManager().enableGeofenceMessaging();
        pm.getRegionMessageManager().enableProximityMessaging();
        Robolectric.buildActivity(OneSelectCenterActivity.class).setup();
        assertTrue(pm.getPushMessageManager().isPushEnabled());
        assertFalse(pm.getRegionMessageManager().isGeofenceMessagingEnabled());
        assertFalse(pm.getRegionMessageManager().isProximityMessagingEnabled());
        // Nobody connected: empty contact key, the selected centre as the only tag, both
        // attributes "false". Fine location was not granted, so region messaging is off.
        registration("", "[TIL]", "{logged=false, migrated=false}");
    }

    @Test // push off; geofence and proximity on with location on and fine location granted
    public void switches() {
        SalesforceUtils.managePushNotificationInSalesForce(false);
        assertFalse(pm.getPushMessageManager().isPushEnabled());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine location granted, updating turns both geofence and proximity messaging on.
        SalesforceUtils.updateGeofenceOfSalesforce(app);
        assertTrue(pm.getRegionMessageManager().isGeofenceMessagingEnabled());
        assertTrue(pm.getRegionMessageManager().isProximityMessagingEnabled());
    }

    @Test // connected: DEV + visitor id, favourite centres as tags, old tags and attributes cleared
    public void contactKeyOfAConnectedVisitor() {
        TestSupport.signIn("{\"id\":\"v-1\",\"visitorId\":\"v-1\",\"visitorCenters\":[{\"pcCode\":\"HOE\",\"favorite\":true},"
                + "{\"pcCode\":\"LIN\",\"favorite\":false},{\"pcCode\":\"TIL\",\"favorite\":true}]}");
        // Stale tag and attributes the next call must clear or reset.
        pm.getRegistrationManager().edit().addTag("old").setAttribute("migrated", "true").setAttribute("x", "1").commit();
        SalesforceUtils.setContactKeyBasedOnUserLoginLogoutStatus();
        // Contact key "DEV" followed by the visitor id; only the favourite centres HOE and TIL
        // become tags, LIN is left out.
        registration("DEVv-1", "[HOE, TIL]", "{logged=true, migrated=false}");
    }

    @Test
    public void preferredCentreTagsKeepTheOthers() {
        pm.getRegistrationManager().edit().clearTags().addTag("A").addTag("B").commit();
        SalesforceUtils.addPreferredSCIntoSFMCTag("C");
        // Adding a preferred centre keeps the existing tags.
        assertEquals("[A, B, C]", new TreeSet<>(pm.getRegistrationManager().getTags()).toString());
        SalesforceUtils.removePreferredSCIntoSFMCTag("A");
        assertEquals("[B, C]", new TreeSet<>(pm.getRegistrationManager().getTags()).toString());
    }

    @Test // last favourite, other country: migrated marked with push off, SDK reconfigured, push back on; then refresh only
    public void migrationToTheLastFavourite() throws Exception {
        // The SDK is marked as set up for a value that is not a centre code, so a migration is
        // expected.
        inSdk("one");
        TestSupport.signIn("{\"id\":\"v-1\",\"visitorId\":\"v-1\",\"visitorCenters\":[{\"pcCode\":\"TIL\",\"favorite\":true},"
                + "{\"pcCode\":\"LIN\",\"favorite\":true},{\"pcCode\":\"GDP\",\"favorite\":false}]}");
        List<Boolean> pushWhenMigrated = new ArrayList<>();
        pm.getRegistrationManager().registerForRegistrationEvents(r -> {
            // Records the push state whenever an event shows "migrated" as "true"; the test
            // requires at least one record and none with push on.
            if ("true".equals(r.getAttributes().get("migrated"))) pushWhenMigrated.add(pm.getPushMessageManager().isPushEnabled());
        });
        SalesforceUtils.checkPreferredSCListAndConfigureSFMCSDK(app);
        // The last favourite is LIN, so the SDK must end on LIN's app id with push turned back on.
        await(() -> "app-lin".equals(pm.getConfig().getApplicationId()) && pm.getPushMessageManager().isPushEnabled());
        assertTrue(!pushWhenMigrated.isEmpty() && !pushWhenMigrated.contains(true));
        assertFalse(pm.getConfig().getAnalyticsEnabled() || pm.getConfig().getPiAnalyticsEnabled()); // no consent
        assertEquals("app-lin", ProxyClient.pushConfiguration.getAppId());
        registration("DEVv-1", "[LIN, TIL]", "{logged=true, migrated=false}");
        pm.getRegistrationManager().edit().addTag("old").commit();
        // A second call with nothing to migrate only refreshes the registration, which drops the
        // "old" tag again.
        SalesforceUtils.checkPreferredSCListAndConfigureSFMCSDK(app);
        registration("DEVv-1", "[LIN, TIL]", "{logged=true, migrated=false}");
    }

    @Test // connected without centres and no centre selected: nothing to migrate to
    public void noCentreToMigrateTo() {
        TestSupport.signIn("{\"id\":\"v-1\",\"visitorCenters\":[]}");
        // No assertion follows: the test passes if the call returns without throwing.
        SalesforceUtils.checkPreferredSCListAndConfigureSFMCSDK(app);
    }

    @Test // nobody connected, same country: selected centre's configuration, push off until the SDK is ready again
    public void migrationToTheSelectedCentre() throws Exception {
        inSdk("TIL");
        UBOneSharedPreferencesHelper.setSelectedCenter(OneUtils.getCenterConfig("GDP"));
        // System notifications are disabled, so push is expected to stay off after the
        // reconfiguration.
        shadowOf(notifications).setNotificationsEnabled(false);
        SalesforceUtils.checkPreferredSCListAndConfigureSFMCSDK(app);
        // With nobody connected the selected centre GDP decides the push configuration.
        await(() -> "app-gdp".equals(ProxyClient.pushConfiguration.getAppId()));
        assertFalse(pm.getPushMessageManager().isPushEnabled());
        assertEquals("false", pm.getRegistrationManager().getAttributes().get("migrated"));
        await(() -> "app-gdp".equals(pm.getConfig().getApplicationId()));
        // Anonymous registration with the selected centre as the only tag.
        registration("", "[GDP]", "{logged=false, migrated=false}");
        assertFalse(pm.getPushMessageManager().isPushEnabled());
    }
}
