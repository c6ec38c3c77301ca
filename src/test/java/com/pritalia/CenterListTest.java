/*
 * Robolectric tests of the screen that lists the centres of one country. The static helpers are
 * shared with FindCenterTest through a static import. load waits for the push set-up of the app
 * start, loads the One configuration from the stub server, clears the analytics events and keeps
 * the push module in a static field. The tests cover list order and selection, the header when the
 * screen is opened from a button, an unknown country, centres that open outside the app, and the
 * migration of the push registration between centres.
 */
package com.pritalia;

import static com.pritalia.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.*;
import android.os.*;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.*;
import androidx.recyclerview.widget.RecyclerView;

import com.URApplication;
import com.google.gson.Gson;
import com.prinedor.proxyclient.ProxyClient;
import com.prinedor.proxyclient.api.ApiEndpoint;
import com.prinedor.proxyclient.model.remote.CenterConfiguration;
import com.pritalia.analytics.Analytics;
import com.pritalia.helper.*;
import com.pritalia.ui.activity.*;
import com.pritalia.ui.fragment.one.*;
import com.salesforce.marketingcloud.PushModuleInterface;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class CenterListTest {
    /**
     * Static so the static helpers and FindCenterTest can reach it. It is set by the SDK callback
     * in load.
     */
    static PushModuleInterface push;
    final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() {
        TestSupport.restartServer();
    }

    /** Waits for the app start's push set-up, then loads the One configuration as the splash does. */
    static void load() {
        ContainerActivity.user = null;
        ProxyClient.pushConfiguration = null;
        // Nulled and awaited so the One configuration is only loaded once the start's push set-up
        // is done.
        await(() -> ProxyClient.pushConfiguration != null);
        ApiEndpoint api = ProxyClient.INSTANCE.getApiEndpoint();
        ProxyClient.INSTANCE.setOneConfiguration(api.getOneConfiguration().blockingGet());
        // Cleared so the contains checks on events only see what the current test triggered.
        events().clear();
        SFMCSdk.requestSdk(s -> s.mp(p -> push = p));
    }

    @Before
    public void setUp() {
        load();
        lexical();
    }

    static void lexical() {
        // The lexical is kept in preferences as JSON, so the stub's One lexical is serialised back
        // before storing.
        UBSharedPreferencesHelper.setLexical(new Gson().toJson(ProxyClient.INSTANCE.getApiEndpoint().getOneLexical().blockingGet()));
    }

    static Fragment shown(FragmentActivity a) {
        // Idling the main looper runs pending fragment transactions, so the lookup sees the
        // fragment now shown.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.one_fragment_container);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static TextView cell(FragmentActivity a, int list, int position) {
        RecyclerView rv = a.findViewById(list);
        RecyclerView.Adapter adapter = rv.getAdapter();
        // Creates a holder of view type 0 and binds it directly, without layout, so any position
        // can be read. Its item view is the TextView cell.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, 0);
        adapter.bindViewHolder(holder, position);
        return (TextView) holder.itemView;
    }

    static String country(FragmentActivity a) {
        // The country is read from the arguments of the fragment currently shown, whether set by
        // open or by the screen's own navigation.
        return shown(a).requireArguments().getString("countrySelected");
    }

    static List<String> events() {
        return Analytics.getInstance(null).getEvents();
    }

    static String text(FragmentActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static List<String> migratedValues() {
        List<String> values = new ArrayList<>();
        // Records the migrated attribute of each later registration event. The list fills
        // asynchronously, so callers keep it and await on its contents.
        push.getRegistrationManager().registerForRegistrationEvents(r -> values.add(r.getAttributes().get("migrated")));
        return values;
    }

    /**
     * Opens the selection activity and then puts a list fragment for the given country in its
     * container. commitNow makes it show before the return.
     */
    OneSelectCenterActivity open(String country, boolean fromButton) {
        OneSelectCenterActivity a = Robolectric.buildActivity(OneSelectCenterActivity.class,
                new Intent(app, OneSelectCenterActivity.class).putExtra("display_from_button", fromButton)).setup().get();
        Bundle args = new Bundle();
        args.putString("countrySelected", country);
        ListCenterFragment f = new ListCenterFragment();
        f.setArguments(args);
        a.getSupportFragmentManager().beginTransaction().replace(R.id.one_fragment_container, f).commitNow();
        return a;
    }

    @Test
    public void listsWestfieldFirstThenByNameAndSelectingRestartsFromTheSplash() {
        // Index 1 of the countries holds France here. Reversing its centres and appending Arcades
        // shows that the order asserted below comes from the screen's sorting.
        List<CenterConfiguration> fr = ProxyClient.INSTANCE.getOneConfiguration().getData().getCountries().get(1).getCenters();
        Collections.reverse(fr);
        fr.add(new CenterConfiguration("ARC", "Arcades", null, "FR", false, true, "x", null, 0, 0, null));
        List<String> migrated = migratedValues();
        OneSelectCenterActivity a = open("FR", false);
        assertEquals("France", text(a, R.id.tv_selectedCountry));
        assertEquals("Our shopping centres in France", text(a, R.id.title_recyclerview));
        Spanned change = (Spanned) ((TextView) a.findViewById(R.id.btn_change_country)).getText();
        assertEquals("Change country", change.toString());
        // "Change country" carries exactly one underline span.
        assertEquals(1, change.getSpans(0, change.length(), UnderlineSpan.class).length);
        assertEquals("Arcades", cell(a, R.id.rv_list_center, 1).getText().toString());
        assertEquals("Galerie du Port", cell(a, R.id.rv_list_center, 2).getText().toString());
        TextView tilleuls = cell(a, R.id.rv_list_center, 0);
        assertEquals("Les Tilleuls", tilleuls.getText().toString());
        // Selecting TIL stores it, restarts from the splash with is_changing_center and finishes
        // this screen.
        tilleuls.performClick();
        assertEquals("TIL", UBOneSharedPreferencesHelper.getSelectedCenter().getPcCode());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_changing_center", false) && a.isFinishing());
        // The switch fetches TIL's push configuration and registers migrated=true. The SDK then
        // picks up the new application id.
        await(() -> "app-til".equals(ProxyClient.pushConfiguration.getAppId()) && migrated.contains("true"));
        await(() -> "app-til".equals(push.getConfig().getApplicationId()));
    }

    @Test
    public void fromAButtonTheHeaderHidesAndChangeCountryOpensTheCountries() {
        // Paddings are compared in pixels using the same rounding as a dp value; for example, at
        // density 1.5, 34 dp gives (int)(51 + 0.5) = 51.
        float d = app.getResources().getDisplayMetrics().density;
        OneSelectCenterActivity a = open("DE", false);
        assertEquals(View.VISIBLE, a.findViewById(R.id.one_header_welcome).getVisibility());
        assertEquals((int) (34 * d + 0.5f), a.findViewById(R.id.container_located_in).getPaddingTop());
        a = open("DE", true);
        assertEquals(View.GONE, a.findViewById(R.id.one_header_welcome).getVisibility());
        assertEquals((int) (10 * d + 0.5f), a.findViewById(R.id.container_located_in).getPaddingTop());
        a.findViewById(R.id.btn_change_country).performClick();
        assertTrue(shown(a) instanceof ListCountryFragment);
        assertTrue(events().contains("click_change_country"));
    }

    @Test
    public void anUnknownCountryListsNothingButIsTracked() {
        OneSelectCenterActivity a = open("XX", false);
        // An unknown country gets no adapter and a hidden located-in row, but its screen view is
        // still tracked.
        assertNull(((RecyclerView) a.findViewById(R.id.rv_list_center)).getAdapter());
        assertEquals(View.GONE, a.findViewById(R.id.container_located_in).getVisibility());
        assertTrue(events().contains("screen_view NAME_SELECT_CENTER select center"));
    }

    @Test
    public void aCentreOutsideTheAppOpensItsStoreLinkElseItsInstalledApp() {
        String riv = "com.pritalia.riverside";
        OneSelectCenterActivity a = open("UK", false);
        // The first UK centre opens outside the app; with no launchable app of that package, the
        // store page is opened.
        cell(a, R.id.rv_list_center, 0).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + riv, store.getDataString());
        // Registering a launcher activity for the package makes it resolvable, so the next click
        // starts that app instead. The centre is not stored as selected.
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = riv;
        main.activityInfo.name = "Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(riv), main);
        cell(a, R.id.rv_list_center, 0).performClick();
        assertEquals(riv, shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        assertNull(UBOneSharedPreferencesHelper.getSelectedCenter());
    }

    @Test
    public void migrationSkipsANonWestfieldSelectionAndMarksOnlyACountryChange() {
        var dm = URApplication.Companion.get(app).getComponent().dataManager();
        ApiEndpoint api = ProxyClient.INSTANCE.getApiEndpoint();
        UBOneSharedPreferencesHelper.setSelectedCenter(OneUtils.getCenterConfig("LIN"));
        // With no endpoint, any fetch would throw. The call from LIN to HOE completes, so with LIN
        // selected the migration is skipped without fetching.
        ProxyClient.INSTANCE.setApiEndpoint(null); // any fetch would now throw
        SalesforceUtils.migrateCheckForSalesForceBU(app, "LIN", "HOE", dm);
        ProxyClient.INSTANCE.setApiEndpoint(api);
        UBOneSharedPreferencesHelper.setSelectedCenter(OneUtils.getCenterConfig("HOE"));
        List<String> migrated = migratedValues();
        // With HOE selected, the switch to LIN fetches LIN's push configuration, but no
        // registration marked migrated=true is recorded.
        SalesforceUtils.migrateCheckForSalesForceBU(app, "HOE", "LIN", dm);
        await(() -> "app-lin".equals(ProxyClient.pushConfiguration.getAppId()));
        assertFalse(migrated.contains("true"));
    }
}
