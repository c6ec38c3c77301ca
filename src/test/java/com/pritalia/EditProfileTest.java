package com.pritalia;

import static com.pritalia.TestSupport.await;
import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pritalia.databinding.FragmentPersonalInfoEditProfileBinding;
import com.pritalia.helper.UBSharedPreferencesHelper;
import com.pritalia.ui.activity.ContainerActivity;
import com.pritalia.ui.fragment.account.EditPersonalInformationFragment;
import com.prinedor.proxyclient.ProxyClient;
import com.prinedor.proxyclient.model.remote.AppOneConfiguration;
import com.prinedor.proxyclient.model.remote.GlobalFeatures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.stream.StreamSupport;

@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {
    /**
     * Set by open. The controller drives the activity's lifecycle, and b is the binding of the
     * fragment it shows.
     */
    private ActivityController<ContainerActivity> screen;
    private FragmentPersonalInfoEditProfileBinding b;

    @Before
    public void server() {
        TestSupport.restartServer();
    }

    /**
     * IOException is rethrown unchecked so this can be called inside the lambdas given to await.
     */
    private static JsonElement get(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089/" + path).openConnection();
            c.setRequestProperty("Authorization", "Bearer token-1");
            return JsonParser.parseReader(new InputStreamReader(c.getInputStream()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject visitor() {
        return get("visitor/me").getAsJsonObject().getAsJsonObject("data");
    }

    private static long activeSmsOptins() {
        JsonElement optins = get("visitor/me/optins"); // 204 without optins
        // Gson parses an empty body to JsonNull, which counts as zero. Otherwise the method counts
        // the opt-ins whose channel is SMS and that are active.
        return optins.isJsonNull() ? 0 : StreamSupport.stream(optins.getAsJsonObject().getAsJsonArray("data").spliterator(), false)
                .map(JsonElement::getAsJsonObject)
                .filter(o -> o.get("optinChannel").getAsString().equals("SMS") && o.get("active").getAsBoolean()).count();
    }

    private void open(boolean phoneFeature, JsonObject user) {
        ContainerActivity.user = null;
        UBSharedPreferencesHelper.setLexical(get("proxy/one/lexical").toString());
        AppOneConfiguration one = new Gson().fromJson(get("proxy/one/configuration"), AppOneConfiguration.class);
        // Replaces the first global feature with a disabled isPhoneNumberVisible entry, treating
        // slot 0 as the phone feature.
        if (!phoneFeature) one.getData().getGlobalFeature().set(0, new GlobalFeatures(false, "isPhoneNumberVisible", List.of()));
        ProxyClient.INSTANCE.setOneConfiguration(one);
        TestSupport.signIn(user.toString());
        screen = Robolectric.buildActivity(ContainerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("hoefeambruehl://profile/edit"))).setup();
        // After the deep link the edit fragment sits in R.id.container, and its binding gives the
        // tests the views.
        b = ((EditPersonalInformationFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.container)).getBinding();
    }

    private void awaitLoaded() {
        // The commercial SMS text appears once the legal texts and opt-ins have loaded.
        await(() -> b.tvCommercialSms.length() > 0);
    }

    private static void blur(EditText field, String text) {
        field.setText(text);
        // Calling the focus listener with false runs the same check the field makes when it loses
        // focus.
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    @Test // the job: form filled from the user, an edit, submit patches the visitor, the screen closes
    public void editedProfileIsPatched() {
        open(true, visitor());
        assertTrue(b.rbFemale.isChecked());
        assertEquals("Anna Muller 14 March 1990 68100", b.etFirstName.getText() + " " + b.etLastName.getText()
                + " " + b.tvBirthdate.getText() + " " + b.etPostCode.getText());
        assertEquals(View.VISIBLE, b.llPhoneNumber.getVisibility());
        assertEquals("FR", b.etCountryPicker.getSelectedCountryNameCode());
        assertEquals("612345678", b.etPhoneNumber.getText().toString());
        b.etLastName.setText("Schmidt");
        b.rbMale.setChecked(true);
        b.btnSubmit.performClick();
        // Waits both for the screen to close and for the server to hold the new last name.
        await(() -> screen.get().isFinishing() && visitor().get("lastName").getAsString().equals("Schmidt"));
        JsonObject v = visitor();
        assertEquals("male", v.get("gender").getAsString());
        // The phone is sent as the country code followed by the national number: "33" +
        // "612345678".
        assertEquals("33612345678", v.get("phone").getAsString());
        // The stub visitor's March birth date is stored with a 1-based month, 3.
        assertEquals(3, v.get("birthMonth").getAsInt());
    }

    @Test // without the global feature the phone row is hidden and left out of the submit rule
    public void phoneRowNeedsTheGlobalFeature() {
        open(false, visitor());
        assertEquals(View.GONE, b.llPhoneNumber.getVisibility());
        assertEquals("", b.etPhoneNumber.getText().toString());
        // With the row hidden, an invalid phone does not disable submit.
        b.etPhoneNumber.setText("12");
        assertTrue(b.btnSubmit.isEnabled());
    }

    @Test // no visitor id: generic error toast, screen closes
    public void noVisitorIdCloses() {
        JsonObject user = visitor();
        // Without a visitor id the screen cannot edit, so it shows the generic error and finishes.
        user.remove("visitorId");
        open(true, user);
        assertEquals("Something went wrong, please try again", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.get().isFinishing());
    }

    @Test // legal texts and opt-ins load on each resume; a failing request toasts and logs
    public void legalTextsAndOptinsOnResume() {
        open(true, visitor());
        awaitLoaded();
        assertTrue(b.optinSmsUs.isChecked());
        assertTrue(b.tvCommercialSms.getText().toString().contains("offers by SMS"));
        assertEquals(0, ShadowToast.shownToastCount());
        // The bad token makes the requests of the next resume fail. Pausing and resuming reruns
        // the load, giving one toast and a log line with the visitor's email.
        UBSharedPreferencesHelper.setCognitoAccessToken("bad");
        screen.pause().resume();
        await(() -> ShadowToast.shownToastCount() == 1
                && get("proxy/logs").toString().contains("callCustomerOptinsAPI failed for anna@example.com"));
    }

    @Test // field checks on focus loss, invalid phone, submit rule, clearing the phone drops the SMS opt-in
    public void fieldChecks() {
        open(true, visitor());
        awaitLoaded();
        blur(b.etFirstName, "");
        blur(b.etLastName, "");
        blur(b.etPostCode, "");
        assertEquals("Please enter your first name", String.valueOf(b.tlFirstName.getError()));
        assertEquals("Please enter your last name", String.valueOf(b.tlLastName.getError()));
        assertEquals("Please enter your postcode", String.valueOf(b.tlPostCode.getError()));
        assertFalse(b.btnSubmit.isEnabled());
        blur(b.etFirstName, "A");
        blur(b.etLastName, "M");
        blur(b.etPostCode, "1");
        assertNull(b.tlFirstName.getError());
        assertTrue(b.btnSubmit.isEnabled());
        // A too-short phone disables submit but leaves the SMS opt-in checked. Clearing the phone
        // then hides the SMS box and unchecks and disables it.
        blur(b.etPhoneNumber, "12");
        assertEquals("Please enter a valid phone number", String.valueOf(b.tlPhoneNumber.getError()));
        assertFalse(b.btnSubmit.isEnabled());
        assertTrue(b.optinSmsUs.isChecked());
        blur(b.etPhoneNumber, "");
        assertEquals(View.GONE, b.optinSmsBox.getVisibility());
        assertFalse(b.optinSmsUs.isChecked() || b.optinSmsUs.isEnabled());
        assertTrue(b.btnSubmit.isEnabled());
    }

    @Test // birth date picker stops 16 years ago; the picked date, gender "u" and the cleared phone are sent
    public void birthDateUnknownGenderAndNoPhone() {
        open(true, visitor());
        b.tvBirthdate.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar max = Calendar.getInstance();
        max.add(Calendar.YEAR, -16);
        // The allowed gap of 60 s covers the time between the dialog computing its limit and this
        // Calendar.
        assertEquals(max.getTimeInMillis(), picker.getDatePicker().getMaxDate(), 60_000);
        // DatePicker months are 0-based, so 0 is January.
        picker.updateDate(2000, 0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> b.tvBirthdate.getText().toString().equals("02 January 2000"));
        b.rbOther.setChecked(true);
        b.etPhoneNumber.setText("");
        b.btnSubmit.performClick();
        await(() -> visitor().get("birthYear").getAsInt() == 2000);
        JsonObject v = visitor();
        // Trace: "u" for the other gender, month 1, day 2 and an empty phone, joined with spaces.
        assertEquals("u 1 2 ", v.get("gender").getAsString() + " " + v.get("birthMonth") + " " + v.get("birthDate") + " " + v.get("phone").getAsString());
    }

    @Test // on 204 an unchecked box deletes the active SMS opt-in (none left: 204), a checked one creates it
    public void smsOptinFollowsTheBox() {
        open(true, visitor());
        awaitLoaded();
        // Unchecking and submitting deletes the active SMS opt-in. Reopening reloads from the
        // server, and checking it again creates one.
        b.optinSmsUs.setChecked(false);
        b.btnSubmit.performClick();
        await(() -> activeSmsOptins() == 0);
        open(true, visitor());
        awaitLoaded();
        assertFalse(b.optinSmsUs.isChecked());
        b.optinSmsUs.setChecked(true);
        b.btnSubmit.performClick();
        await(() -> activeSmsOptins() == 1);
    }

    @Test // an error response: toast, technical error log, screen closes
    public void patchErrorToastsLogsAndCloses() {
        open(true, visitor());
        awaitLoaded();
        // The bad token makes the patch fail: an "Unauthorized" toast, a closed screen and a log
        // line on the server.
        UBSharedPreferencesHelper.setCognitoAccessToken("bad");
        b.btnSubmit.performClick();
        await(() -> screen.get().isFinishing());
        assertEquals("Unauthorized", ShadowToast.getTextOfLatestToast());
        await(() -> get("proxy/logs").toString().contains("callPatchVisitorAPI failed for anna@example.com"));
    }
}
