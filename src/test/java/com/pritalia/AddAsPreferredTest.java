/*
 * Robolectric tests for the dialog that offers to make a centre the visitor's favourite, shown
 * from the splash screen. The stub server is restarted once for the class, and each test drives
 * the real dialog helper against it. The tests then check the selected centre kept in preferences,
 * the push SDK tags, the visitor's centres as stored on the server and how often the redirect
 * callback ran. The last test checks how the dialog's string lookup falls back from the centre
 * lexical to the One lexical and then to app resources.
 */
package com.pritalia;

import static com.pritalia.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.TextView;

import com.URApplication;
import com.google.gson.Gson;
import com.pritalia.helper.*;
import com.pritalia.ui.activity.*;
import com.pritalia.ui.utils.AddAsPreferredSCDialogUtils;
import com.prinedor.proxyclient.ProxyClient;
import com.prinedor.proxyclient.model.remote.*;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.atomic.*;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class AddAsPreferredTest {
    /**
     * Signed-in visitor v-1 whose only centre, HOE, is already the favourite.
     */
    private static final String USER = "{\"id\":\"v-1\",\"visitorId\":\"v-1\",\"visitorCenters\":[{\"pcCode\":\"HOE\",\"favorite\":true}]}";
    /**
     * Counts runs of the redirect callback passed to the dialog. JUnit 4 builds a new instance for
     * each test, so every test starts from zero.
     */
    private final AtomicInteger redirects = new AtomicInteger();

    @BeforeClass
    public static void server() {
        TestSupport.restartServer();
    }

    /**
     * Builds the centre through Gson so only these four fields are set. In the refuse and close
     * test, openInsideApp decides whether the offered centre becomes the selected one.
     */
    private static CenterConfiguration centre(String pcCode, boolean inside) {
        return new Gson().fromJson("{\"pcCode\":\"" + pcCode + "\",\"westfield\":true,\"bundleId\":\"com.pritalia.one\","
                + "\"openInsideApp\":" + inside + "}", CenterConfiguration.class);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Asks the stub server directly, with its own bearer token, so the test sees what the server
     * stored rather than what the app cached.
     */
    private static String visitorCentres() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8089/visitor/v-1/centers").openConnection();
        connection.setRequestProperty("Authorization", "Bearer token-1");
        return new String(connection.getInputStream().readAllBytes());
    }

    private static Set<String> tags() {
        // Starts as an empty set, which is what the caller gets if the SDK callback has not run by
        // the time of the return.
        AtomicReference<Set<String>> tags = new AtomicReference<>(Set.of());
        SFMCSdk.requestSdk(sdk -> sdk.mp(push -> tags.set(push.getRegistrationManager().getTags())));
        return tags.get();
    }

    /** Offers the centre from a splash, clicks the button and returns the selected pc code. */
    private String click(CenterConfiguration centre, int button) {
        // Each click gets a fresh splash to host the dialog. The Kotlin callback counts one
        // redirect and must return Unit.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AddAsPreferredSCDialogUtils.displayAddSCAsAPreferredSCAlertDialog(null, splash, centre,
                URApplication.Companion.get(splash).getComponent().dataManager(), null, () -> {
                    redirects.incrementAndGet();
                    return Unit.INSTANCE;
                });
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Reads the selected centre after the click, which is either the one the click stored or
        // the one already there.
        return UBOneSharedPreferencesHelper.getSelectedCenter().getPcCode();
    }

    @Test
    public void splashOffersTheCentreAndAcceptMakesItFavouriteAndGoesOn() throws Exception {
        // Clears the cached user so the splash works from the visitor just signed in.
        ContainerActivity.user = null;
        TestSupport.signIn(USER);
        // The selected centre LIN is not the visitor's favourite (HOE), and with this set-up the
        // splash offers LIN.
        UBOneSharedPreferencesHelper.setSelectedCenter(centre("LIN", true));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Splashes of earlier tests may still show their own dialog: wait for this one's.
        await(() -> ShadowDialog.getLatestDialog() != null
                && ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext() == splash);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Add as your favourite centre?", text(dialog, R.id.tvTitle));
        assertEquals("Get the news and offers of Lindenhof Galerie first.", text(dialog, R.id.tvBody));
        assertEquals("Add this centre", text(dialog, R.id.btnAccept));
        assertEquals("No thanks", text(dialog, R.id.btnRefuse));
        // The dialog cannot be dismissed by back or by a touch outside; only its buttons end it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        // Tags are cleared first and the test waits for that, so the later check proves that
        // accepting added LIN.
        AtomicBoolean cleared = new AtomicBoolean();
        SFMCSdk.requestSdk(sdk -> sdk.mp(push -> {
            push.getRegistrationManager().edit().clearTags().commit();
            cleared.set(true);
        }));
        await(cleared::get);
        dialog.findViewById(R.id.btnAccept).performClick();
        assertTrue(tags().contains("LIN"));
        // Accepting lets the splash go on, here to FeatureDisplayActivity.
        await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(FeatureDisplayActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(visitorCentres().contains("{\"pcCode\":\"LIN\",\"favorite\":true}"));
    }

    @Test
    public void refuseAndCloseStoreOnlyCentresInsideTheAppAndAlwaysGoOn() {
        // Trace: refusing RIV (outside the app) keeps HOE; refusing LIN (inside) stores LIN;
        // closing on RIV keeps LIN; closing on GDP stores GDP. Each of the four clicks redirects.
        UBOneSharedPreferencesHelper.setSelectedCenter(centre("HOE", true));
        assertEquals("HOE", click(centre("RIV", false), R.id.btnRefuse));
        assertEquals("LIN", click(centre("LIN", true), R.id.btnRefuse));
        assertEquals("LIN", click(centre("RIV", false), R.id.ivClose));
        assertEquals("GDP", click(centre("GDP", true), R.id.ivClose));
        assertEquals(4, redirects.get());
    }

    @Test
    public void acceptNotConnectedStaysAndRefusedByTheServerGoesOn() throws Exception {
        ContainerActivity.user = TestSupport.signIn(USER);
        // With no access token, accepting still stores GDP locally but neither redirects nor saves
        // it on the server.
        UBSharedPreferencesHelper.setCognitoAccessToken(null);
        assertEquals("GDP", click(centre("GDP", true), R.id.btnAccept));
        // Waits 1.5 s of wall time so a late redirect would be counted before the zero is
        // asserted.
        long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(0, redirects.get());
        assertFalse(visitorCentres().contains("GDP"));
        // With an expired token the server refuses the favourite, yet the flow still redirects
        // exactly once.
        UBSharedPreferencesHelper.setCognitoAccessToken("expired");
        assertEquals("HOE", click(centre("HOE", true), R.id.btnAccept));
        await(() -> redirects.get() == 1);
    }

    @Test
    public void getStringFallsBackFromTheCentreLexicalToTheOneLexical() {
        Context context = RuntimeEnvironment.getApplication();
        AddAsPreferredSCDialogUtils utils = AddAsPreferredSCDialogUtils.INSTANCE;
        CenterLexical centre = new CenterLexical();
        // This mixes a positional argument with a lone %, an escaped %% and a trailing %. The
        // expected output keeps each lone % and turns %% into one %.
        centre.put("k", "%1$s at 50% off, 5%% more, 100%");
        CenterLexical one = new CenterLexical();
        one.put("o", "%1$s in One, 5%");
        ProxyClient.INSTANCE.setCenterLexical(centre);
        ProxyClient.INSTANCE.setOneLexical(one);
        assertEquals("Shoes at 50% off, 5% more, 100%", utils.getString(context, "k", "Shoes"));
        // A key found in neither lexical falls back to the app string resource of that name.
        assertEquals(context.getString(R.string.feature_smartpark_newuser), utils.getString(context, "feature_smartpark_newuser"));
        // Here "o" has no resource, and the centre lexical is set but lacks it, so the key itself
        // comes back.
        assertEquals("o", utils.getString(context, "o"));
        ProxyClient.INSTANCE.setCenterLexical(null);
        // With no centre lexical, the One lexical is used, with the argument substituted.
        assertEquals("Shoes in One, 5%", utils.getString(context, "o", "Shoes"));
        assertEquals("", utils.getString(context, "k"));
        ProxyClient.INSTANCE.setOneLexical(null);
        // With both lexicals null, a key resolves to an empty string.
        assertEquals("", utils.getString(context, "o"));
    }
}
