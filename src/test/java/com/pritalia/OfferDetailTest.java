package com.pritalia;

import static com.pritalia.R.id.*;
import static com.pritalia.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.pritalia.helper.*;
import com.pritalia.ui.activity.ContainerActivity;
import com.pritalia.ui.fragment.offers.OffersDetailFragment;
import com.prinedor.proxyclient.model.remote.CenterConfiguration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import butterknife.Unbinder;

@RunWith(RobolectricTestRunner.class)
public class OfferDetailTest {
    /**
     * The two sign-up/sign-in buttons; tests loop over them and also index them as 0 and 1.
     */
    private static final int[] BUTTONS = {fragment_offers_detail_sign_up_button, fragment_offers_detail_sign_in_button};
    /**
     * Replaced on each open, so helpers read views of the most recently opened screen.
     */
    private ContainerActivity activity;

    @BeforeClass
    public static void server() {
        TestSupport.restartServer();
    }

    @Before
    public void centre() {
        ContainerActivity.user = null;
        // Gson's fromJson parses leniently, which lets the unquoted name and value pass.
        UBOneSharedPreferencesHelper.setSelectedCenter(new Gson().fromJson("{pcCode:HOE}", CenterConfiguration.class));
    }

    private void open() {
        open("o-1");
        // The store name appears only after the stub answers, so it marks the offer as loaded.
        await(() -> text(offer_store).length() > 0);
    }

    private void open(String id) {
        activity = Robolectric.buildActivity(ContainerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("hoefeambruehl://offers/" + id))).setup().get();
    }

    private String text(int id) {
        // Trimmed so leading or trailing whitespace in the layout does not affect comparisons.
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs work the click posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void bookmark(int icon, String stored) {
        // Checks both the icon's source resource and the stored bookmark list, so the shown state
        // and the kept state must agree.
        assertEquals(icon, shadowOf(((ImageView) activity.findViewById(offer_bookmark)).getDrawable()).getCreatedFromResId());
        assertEquals(stored, UBSharedPreferencesHelper.getString("bookmarkedOffers", ""));
    }

    @Test
    public void deepLinkShowsTheStubOffer() {
        open();
        // Paired by index with ids below, so both arrays must stay in the same order.
        String[] texts = {"Book Corner", "Valid until 31/12/2030", "-10%", "Only this month at Book Corner",
                "Show this offer at the till of Book Corner.", "Offer reserved for members", "Members only"};
        int[] ids = {offer_store, offer_validity, offer_sticker, offer_teaser, offer_content, offer_commercial, offer_eligibility};
        for (int i = 0; i < ids.length; i++) assertEquals(texts[i], text(ids[i]));
        for (int id : new int[]{offer_logo, offer_commercial_logo, offer_eligibility_logo}) {
            // Images load asynchronously, so each one is awaited separately.
            await(() -> ((ImageView) activity.findViewById(id)).getDrawable() != null);
        }
    }

    @Test // the selected centre's offer only: another centre's is an error that shows nothing
    public void linkShowsOnlyTheSelectedCentresOffer() {
        // With GDP selected, GDP's offer o-5 loads; o-1 is then rejected and only logged.
        UBOneSharedPreferencesHelper.setSelectedCenter(new Gson().fromJson("{pcCode:GDP}", CenterConfiguration.class));
        open("o-5");
        await(() -> text(offer_store).equals("Port Bakery"));
        open("o-1");
        await(() -> ShadowLog.getLogsForTag("OffersDetailFragment").stream()
                .anyMatch(log -> log.msg.equals("Error while loading the offer o-1")));
        // After the error is logged the store name stays empty on the newly opened screen.
        assertEquals("", text(offer_store));
    }

    @Test
    public void bookmarkFlipsIsKeptAndShown() {
        open();
        // Trace: off with "" stored, a click gives on with "o-1", a reopen keeps it on, and a
        // second click returns to off and "".
        bookmark(R.drawable.screens_offer_bookmark_off, "");
        click(offer_bookmark);
        bookmark(R.drawable.screens_offer_bookmark_on, "o-1");
        open();
        bookmark(R.drawable.screens_offer_bookmark_on, "o-1");
        click(offer_bookmark);
        bookmark(R.drawable.screens_offer_bookmark_off, "");
    }

    @Test
    public void planOpensTheStoreOnAMap() {
        open();
        click(offer_geoloc);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // A geo URI searching the store name, with the space encoded as %20.
        assertEquals("geo:0,0?q=Book%20Corner", intent.getDataString());
    }

    // Each button connects the stub's visitor; the buttons show only while nobody is connected
    @Test
    public void signUpAndSignInConnectAndHideButtons() {
        for (int button : BUTTONS) {
            // Both the stored session and the static user are cleared so each button starts from a
            // disconnected screen.
            UBSharedPreferencesHelper.disconnectUser();
            ContainerActivity.user = null;
            open();
            // VISIBLE is 0, so the OR is 0 only when both buttons are visible (VISIBLE | GONE
            // would give 8).
            assertEquals(View.VISIBLE, shown(BUTTONS[0]) | shown(BUTTONS[1]));
            click(button);
            await(() -> shown(BUTTONS[0]) == View.GONE && shown(BUTTONS[1]) == View.GONE);
            // Token and visitor email the stub returns for either button.
            assertEquals("token-1", UBSharedPreferencesHelper.getCognitoAccessToken());
            assertEquals("anna@example.com", ContainerActivity.getUser().getEmail());
        }
        open();
        // GONE is 8 and INVISIBLE is 4, so the AND equals 8 only when both are GONE (8 & 4 gives
        // 0).
        assertEquals(View.GONE, shown(BUTTONS[0]) & shown(BUTTONS[1]));
    }

    @Test
    public void useOfferBurnsItOnce() {
        // o-2 is already burnt, so burning o-1 must append with ";" and the second click must not
        // add o-1 again, leaving "o-2;o-1".
        UBSharedPreferencesHelper.putString("burntOffers", "o-2");
        open();
        assertEquals(activity.getString(R.string.screens_offer_use), text(loyalty_button));
        click(loyalty_button);
        assertTrue(UBSharedPreferencesHelper.isOfferBurned("o-1"));
        assertEquals(activity.getString(R.string.screens_offer_used), text(loyalty_button));
        click(loyalty_button);
        assertEquals("o-2;o-1", UBSharedPreferencesHelper.getString("burntOffers", ""));
    }

    @Test
    public void unbindClearsFieldsAndListenersThenThrows() throws Exception {
        open();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(container);
        View view = fragment.requireView();
        // commitNow removes the fragment synchronously, so its view is destroyed and unbinding has
        // run before the checks.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        for (Field field : OffersDetailFragment.class.getDeclaredFields()) {
            field.setAccessible(true);
            // Every View-typed field the fragment declares must be null after its view is
            // destroyed.
            if (View.class.isAssignableFrom(field.getType())) assertNull(field.getName(), field.get(fragment));
        }
        for (int id : new int[]{offer_bookmark, offer_geoloc, BUTTONS[0], BUTTONS[1], loyalty_button}) {
            // The view captured before removal must have no click listeners left on the bound
            // buttons.
            assertFalse(view.findViewById(id).hasOnClickListeners());
        }
        Field unbinder = OffersDetailFragment.class.getDeclaredField("unbinder");
        unbinder.setAccessible(true);
        // A second unbind throwing shows the fragment's own unbind already ran.
        assertThrows(IllegalStateException.class, ((Unbinder) unbinder.get(fragment))::unbind);
    }
}
