/*
 * Drives the app's launch chain under Robolectric, hop by hop: splash, feature display, feature
 * needs and container activities. At each hop it checks which activity is started next and that
 * the deep link and the "_od" and "openFromNotification" extras travel with it. Each hop is
 * launched with setup(), and started then takes the intent that hop queued, so a test chains hops
 * by passing one result into the next launch. Routing depends on state the tests set beforehand:
 * the app's preferences, the static ContainerActivity.user, the selected centre, and the location
 * permission and setting.
 */
package com.pritalia;

import static com.pritalia.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.pritalia.helper.*;
import com.pritalia.ui.activity.*;
import com.pritalia.ui.fragment.account.EditPersonalInformationFragment;
import com.pritalia.ui.fragment.offers.OffersDetailFragment;
import com.pritalia.ui.fragment.services.ServicesFragment;
import com.prinedor.proxyclient.ProxyClient;
import com.prinedor.proxyclient.model.remote.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchRoutingTest {
    /**
     * Offer o-1 as a deep link; assertCarried requires every routed intent to hand it on
     * unchanged.
     */
    private static final Uri LINK = Uri.parse("hoefeambruehl://offers/o-1");
    /**
     * Preference key the routing writes on launches; the tests read it back (5 after five routed
     * launches, 0 once needs are met).
     */
    private static final String COUNT = "notification_permission_count";

    @BeforeClass
    public static void server() {
        TestSupport.restartServer();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        // Must be the same preferences file the routing reads "itinerary_started" from and writes
        // the count to, or the tests would set and read values the app never sees.
        return app().getSharedPreferences("com.pritalia.hoefeambruehl", Context.MODE_PRIVATE);
    }

    private static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so routing started
        // from those callbacks has already run or been scheduled when this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent started(Activity activity) {
        // Routing can start the next activity asynchronously, so poll until an intent is queued;
        // the hop must also finish the activity that made it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(activity.isFinishing());
        // Unlike peek, this removes the queued intent, so a second call on the same activity waits
        // for a new one, which metNeedsResetTheCountAndAResultGoesOn relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent linked(Intent intent) {
        // The incoming link intent; the same three values are checked on every hop by
        // assertCarried.
        return intent.setData(LINK).putExtra("_od", "od-1").putExtra("openFromNotification", "true");
    }

    private static Intent route() {
        // Each call is a new FeatureDisplayActivity launch with a fresh linked intent, so repeated
        // calls count as separate launches.
        return started(launch(FeatureDisplayActivity.class, linked(new Intent())));
    }

    private static void assertCarried(Intent intent, Class<?> to) {
        assertEquals(to.getName(), intent.getComponent().getClassName());
        assertEquals(LINK, intent.getData());
        assertEquals("od-1", intent.getStringExtra("_od"));
        assertEquals("true", intent.getStringExtra("openFromNotification"));
    }

    private static void grantNeeds() {
        // With fine location granted and location switched on, FeatureDisplayActivity forwards
        // straight to ContainerActivity, as the met-needs tests expect.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    private static Fragment screen(Uri data) {
        FragmentActivity container = launch(ContainerActivity.class, new Intent().setData(data));
        // Returns whatever fragment ContainerActivity places in R.id.container for the given link;
        // null data checks the default screen.
        return container.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void launcherSelectsACentreFirstThenGoesThroughToTheLinkedScreen() {
        ContainerActivity.user = null;
        grantNeeds();
        // The launcher intent without link data; with no centre selected yet in this test it must
        // lead to centre selection.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(OneSelectCenterActivity.class.getName(),
                started(launch(SplashActivity.class, launch)).getComponent().getClassName());
        // Once centre HOE is selected, the same launcher intent plus link values goes to
        // FeatureDisplayActivity instead.
        UBOneSharedPreferencesHelper.setSelectedCenter(OneUtils.getCenterConfig("HOE"));
        SplashActivity splash = launch(SplashActivity.class, linked(new Intent(launch)));
        Intent display = started(splash);
        assertCarried(display, FeatureDisplayActivity.class);
        // The splash text includes the selected centre's name, here "Hoefe am Bruehl".
        assertTrue(((TextView) splash.findViewById(R.id.splash_text)).getText().toString().contains("Hoefe am Bruehl"));
        // Needs were granted above, so the display hop forwards the link to ContainerActivity.
        Intent container = started(launch(FeatureDisplayActivity.class, display));
        assertCarried(container, ContainerActivity.class);
        Fragment offer = ((FragmentActivity) launch(ContainerActivity.class, container))
                .getSupportFragmentManager().findFragmentById(R.id.container);
        // The offer id comes from the link path "offers/o-1" and reaches the detail fragment as
        // its "id" argument.
        assertEquals("o-1", ((OffersDetailFragment) offer).getArguments().getString("id"));
    }

    @Test
    public void unmetNeedsAskForPushThenSmartParkThenGoOnCountingEachLaunch() {
        // Needs are not granted here, so with "itinerary_started" at 1 the first three launches
        // ask for geolocated push and the fourth for smart park.
        prefs().edit().putInt("itinerary_started", 1).apply();
        Intent push = route();
        assertCarried(push, FeatureNeedsActivity.class);
        assertEquals("feature_geolocated_push", push.getStringExtra("argument_feature"));
        assertTrue(push.getBooleanExtra("notification_first_run", false));
        // Default true, so false proves the second launch sets the first-run flag explicitly to
        // false.
        assertFalse(route().getBooleanExtra("notification_first_run", true));
        assertEquals("feature_geolocated_push", route().getStringExtra("argument_feature"));
        Intent park = route();
        assertCarried(park, FeatureNeedsActivity.class);
        assertEquals("feature_smartpark_newuser", park.getStringExtra("argument_feature"));
        // With "itinerary_started" back to 0 the fifth launch goes on to the container even though
        // needs are still unmet.
        prefs().edit().putInt("itinerary_started", 0).apply();
        assertCarried(route(), ContainerActivity.class);
        // Five route() calls above, one count each, including the launch that went to the
        // container.
        assertEquals(5, prefs().getInt(COUNT, 0));
    }

    @Test
    public void metNeedsResetTheCountAndAResultGoesOn() {
        // Count starts at 2; met needs must reset it. The default of -1 shows the key was written
        // as 0 rather than being absent.
        prefs().edit().putInt(COUNT, 2).apply();
        grantNeeds();
        FeatureDisplayActivity display = launch(FeatureDisplayActivity.class, linked(new Intent()));
        assertCarried(started(display), ContainerActivity.class);
        assertEquals(0, prefs().getInt(COUNT, -1));
        // An activity result (request code 1, RESULT_OK) makes the same activity route again;
        // started waits for this second intent because the first was already taken.
        shadowOf(display).callOnActivityResult(1, Activity.RESULT_OK, null);
        assertCarried(started(display), ContainerActivity.class);
    }

    @Test
    public void featureNeedsGoesOnAndTheMainScreenOpensTheLinkedScreen() {
        Gson gson = new Gson();
        // Lenient-enough minimal JSON: only the centre code and the configuration flag the needs
        // screen reads are set.
        UBOneSharedPreferencesHelper.setSelectedCenter(gson.fromJson("{\"pcCode\":\"HOE\"}", CenterConfiguration.class));
        ProxyClient.INSTANCE.setAppConfiguration(gson.fromJson("{\"details\":{\"isWestfield\":true}}", ConfigurationData.class));
        FeatureNeedsActivity needs = launch(FeatureNeedsActivity.class,
                linked(new Intent()).putExtra("argument_feature", "feature_smartpark_newuser"));
        // The screen text is the string resource whose name matches the "argument_feature" value.
        assertEquals(app().getString(R.string.feature_smartpark_newuser),
                ((TextView) needs.findViewById(R.id.feature_needs_text)).getText().toString());
        needs.findViewById(R.id.feature_needs_continue).performClick();
        assertCarried(started(needs), ContainerActivity.class);
        // A "profile/edit" link opens the profile editor, and a container without link data shows
        // the services screen.
        assertTrue(screen(Uri.parse("hoefeambruehl://profile/edit")) instanceof EditPersonalInformationFragment);
        assertTrue(screen(null) instanceof ServicesFragment);
    }
}
