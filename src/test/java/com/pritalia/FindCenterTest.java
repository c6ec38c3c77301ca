/*
 * Robolectric tests of the first step of centre selection: finding centres by list or by
 * geolocation. It reuses the static helpers of CenterListTest and calls load before each test. The
 * list path picks the country from the default Locale. The geolocation path goes through the
 * rationale dialog, the fine and background location permissions and the system dialog for
 * location settings. Permission requests are answered by reading the pending for-result intent and
 * sending back a result.
 */
package com.pritalia;

import static com.pritalia.CenterListTest.*;
import static com.pritalia.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.location.*;
import android.os.Looper;

import com.pritalia.ui.activity.*;
import com.pritalia.ui.fragment.one.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FindCenterTest {
    static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION, BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @BeforeClass
    public static void server() {
        TestSupport.restartServer();
    }

    @Before
    public void setUp() {
        load();
    }

    /**
     * Runs the tasks queued on the main looper so clicks and results take effect before the
     * asserts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<OneSelectCenterActivity> open() {
        return Robolectric.buildActivity(OneSelectCenterActivity.class).setup();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static void none(Activity a) {
        idle();
        // No request may be waiting once queued work has run.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    /** Answers the pending request, which must be for this permission. */
    void answer(Activity a, String permission, boolean granted) {
        idle();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        // The permission request is an activity-for-result intent whose names extra holds the
        // asked permission first.
        assertEquals(permission, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        // Granted in the shadow app before the result so later permission checks agree with the
        // answer.
        if (granted) shadowOf(app).grantPermissions(permission);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{granted ? 0 : -1}));
        idle();
    }

    /** Answers the system dialog shown for the location settings, then comes back to the screen. */
    static void settingsAnswer(ActivityController<?> c, int result) {
        shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivityForResult().intent, result, null);
        // The pause and resume stand for returning to the screen, where the location state is
        // looked at again.
        c.pause().resume();
    }

    @Test
    public void findByListFromTheSplashOpensTheCentresOfTheDeviceCountry() {
        // The default Locale gives the device country, here DE.
        Locale.setDefault(Locale.GERMANY);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // The one-element array carries the intent out of the lambda.
        await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        ContainerActivity.user = TestSupport.signIn("{\"id\":\"v-1\",\"visitorId\":\"v-1\"}");
        // Push is disabled and geofencing enabled before opening, so the asserts show that the
        // screen turned push on and geofencing off.
        push.getPushMessageManager().disablePush();
        push.getRegionMessageManager().enableGeofenceMessaging();
        OneSelectCenterActivity a = Robolectric.buildActivity(OneSelectCenterActivity.class, next[0]).setup().get();
        assertTrue(shown(a) instanceof OneGeolocPermissionFragment);
        assertTrue(push.getPushMessageManager().isPushEnabled());
        assertFalse(push.getRegionMessageManager().isGeofenceMessagingEnabled());
        assertTrue(push.getRegistrationManager().getContactKey().endsWith("v-1"));
        assertTrue(events().contains("screen_view NAME_FIRST_PAGE first connection"));
        click(a, R.id.button_find_by_list);
        assertEquals("DE", country(a));
        assertEquals("Our shopping centres in Deutschland", text(a, R.id.title_recyclerview));
    }

    @Test
    public void findByListReadsGbAsUkAndOffersTheCountriesForAnUnknownOne() {
        // Locale.UK reports GB, which is read as UK. Japan matches no country, so the country list
        // opens, and its second cell is France.
        Locale.setDefault(Locale.UK);
        OneSelectCenterActivity a = open().get();
        click(a, R.id.button_find_by_list);
        assertEquals("UK", country(a));
        Locale.setDefault(Locale.JAPAN);
        a = open().get();
        click(a, R.id.button_find_by_list);
        assertTrue(shown(a) instanceof ListCountryFragment);
        cell(a, R.id.rv_list_country, 1).performClick();
        assertTrue(shown(a) instanceof ListCenterFragment);
        assertEquals("FR", country(a));
    }

    @Test
    public void aDueRationaleAsksFirstAndCancelEndsTheFlow() {
        lexical();
        // A due rationale shows the dialog before any request. Cancel leaves no request, while OK
        // requests fine location, denied here.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        OneSelectCenterActivity a = open().get();
        click(a, R.id.button_find_by_geoloc);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn on location to find the centres near you", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        none(a);
        click(a, R.id.button_find_by_geoloc);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answer(a, FINE, false);
    }

    @Test
    public void grantedWithLocationOnGoesThroughBackgroundLocationToTheNearbyCentres() {
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.86);
        paris.setLongitude(2.35);
        // A last known GPS fix in Paris lets the nearby list resolve to FR.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, paris);
        OneSelectCenterActivity a = open().get();
        click(a, R.id.button_find_by_geoloc);
        answer(a, FINE, true);
        // Refusing background location still moves on to the nearby centres.
        answer(a, BACKGROUND, false);
        assertTrue(shown(a) instanceof SelectCenterWithGeolocFragment);
        assertEquals("FR", country(a));
    }

    @Test
    public void locationOffGoesOnOnlyOnOkOrWhenBackFromTheSettingsWithLocationOn() {
        shadowOf(app).grantPermissions(FINE);
        shadowOf(lm).setLocationEnabled(false);
        ActivityController<OneSelectCenterActivity> c = open();
        click(c.get(), R.id.button_find_by_geoloc);
        // With location off, cancelling the settings dialog leaves no permission request pending.
        settingsAnswer(c, Activity.RESULT_CANCELED);
        none(c.get());
        click(c.get(), R.id.button_find_by_geoloc);
        shadowOf(lm).setLocationEnabled(true);
        // Turning location on and answering OK goes on to the background location request, and
        // refusing it still opens the nearby centres.
        settingsAnswer(c, Activity.RESULT_OK);
        assertTrue(shown(c.get()) instanceof OneGeolocPermissionFragment);
        answer(c.get(), BACKGROUND, false);
        none(c.get());
        assertTrue(shown(c.get()) instanceof SelectCenterWithGeolocFragment);

        shadowOf(lm).setLocationEnabled(false);
        c = open();
        click(c.get(), R.id.button_find_by_geoloc);
        shadowOf(lm).setLocationEnabled(true);
        settingsAnswer(c, Activity.RESULT_CANCELED);
        // The settings answer was cancelled, but location is now on, so this extra return to the
        // screen lets the flow go on.
        c.pause().resume();
        answer(c.get(), BACKGROUND, true);
        none(c.get());
        assertTrue(shown(c.get()) instanceof SelectCenterWithGeolocFragment);
    }
}
