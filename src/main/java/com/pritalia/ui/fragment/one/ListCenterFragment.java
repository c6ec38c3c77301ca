/*
 * Shows the shopping centers of one country as a list and acts on the center the user picks. The
 * country code arrives in the fragment arguments and is resolved against the proxy client's
 * configuration in afterSetContentView. That country's centers are sorted and handed to
 * CenterAdapter, whose callback is centerHasBeenSelected. A pick either stores the center and
 * restarts the app through SplashActivity, possibly after an add-as-preferred dialog for connected
 * users, or hands off to another app or a store link. A change-country button swaps this fragment
 * for ListCountryFragment.
 */
package com.pritalia.ui.fragment.one;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.URApplication;
import com.pritalia.R;
import com.pritalia.analytics.Analytics;
import com.pritalia.analytics.AnalyticsEnum;
import com.pritalia.helper.Logger;
import com.pritalia.helper.SalesforceUtils;
import com.pritalia.helper.UBOneSharedPreferencesHelper;
import com.pritalia.ui.activity.ContainerActivity;
import com.pritalia.ui.activity.OneSelectCenterActivity;
import com.pritalia.ui.activity.SplashActivity;
import com.pritalia.ui.adapter.CenterAdapter;
import com.pritalia.ui.fragment.common.URFragment;
import com.pritalia.ui.utils.AddAsPreferredSCDialogUtils;
import com.pritalia.ui.utils.StringUtils;
import com.prinedor.proxyclient.ProxyClient;
import com.prinedor.proxyclient.model.remote.CenterConfiguration;
import com.prinedor.proxyclient.model.remote.Country;

import java.util.Collections;
import java.util.List;

public class ListCenterFragment extends URFragment {

    private final Logger LOGGER = Logger.getLogger(ListCenterFragment.class);

    @BindView(R.id.rv_list_center)
    RecyclerView recyclerView;

    @BindView(R.id.tv_selectedCountry)
    TextView selectedCountry;

    @BindView(R.id.btn_change_country)
    Button btnChangeCountry;

    @BindView(R.id.title_recyclerview)
    TextView titleRecyclerviewCenters;

    @BindView(R.id.one_header_welcome)
    LinearLayout headerWelcome;


    @BindView(R.id.container_located_in)
    LinearLayout containerLocatedIn;

    /**
     * Both stay null when the country code matches no configured country, since
     * afterSetContentView then skips all list setup.
     */
    CenterAdapter adapter;
    List<CenterConfiguration> centerList;

    // Receive param
    String countryCodeSelected;

    // My data
    Country countrySelected;

    public ListCenterFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires an arguments bundle; a missing 'countrySelected' key leaves the code null,
        // which makes getCountrySelected return null and the screen show no list.
        countryCodeSelected = getArguments().getString("countrySelected");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void afterSetContentView() {
        View view = getMainLayout();
        ButterKnife.bind(this, view);
        DataBindingUtil.bind(view);
        countrySelected = getCountrySelected();
        if(countrySelected != null) {
            centerList = countrySelected.getCenters();
            // Sorts centerList in place. Example: centers B (Westfield), A (not Westfield) and C
            // (Westfield) end up as B, C, A. Name ties use String.compareTo, which is
            // case-sensitive, so 'Zeta' sorts before 'alpha'.
            Collections.sort(centerList, (o1, o2) -> {
                // Primary sort: Westfield first (true values come first)
                int pritaliaCompare = Boolean.compare(o2.getWestfield(), o1.getWestfield());
                if (pritaliaCompare == 0) {
                    // Secondary sort: Name sorting if both are Westfield or both are non-Westfield
                    return o1.getName().compareTo(o2.getName());
                }
                return pritaliaCompare;
            });

            // A GridLayoutManager with a span count of 1 lays the centers out in a single column.
            recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 1));
            adapter = new CenterAdapter(requireContext(), requireActivity(), centerList, this::centerHasBeenSelected);

            recyclerView.setAdapter(adapter);
            selectedCountry.setText(countrySelected.getName());
            containerLocatedIn.setVisibility(View.VISIBLE);
            // The replace is committed without addToBackStack, so Back does not return to this
            // list.
            btnChangeCountry.setOnClickListener(v -> {
                // Track the event
                Analytics.getInstance(getContext()).clickChangeCountry();
                FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                ListCountryFragment fragment = new ListCountryFragment();
                fragmentTransaction.replace(R.id.one_fragment_container, fragment);
                fragmentTransaction.commit();
            });
            SpannableString spanString = new SpannableString(getString("centers.button.change.country"));
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);

            btnChangeCountry.setText(spanString);
            titleRecyclerviewCenters.setText(getString("centers.label.our.shopping.centers", this.countrySelected.getName()));
            // The header is hidden only when the host is OneSelectCenterActivity and it reports
            // isDisplayFromButton; any other host shows it. With the header hidden, the top
            // padding is 10 dp instead of 34 dp, while the sides stay at 24 dp and the bottom at
            // 10 dp.
            if(requireActivity() instanceof OneSelectCenterActivity && ((OneSelectCenterActivity) requireActivity()).isDisplayFromButton()){
                headerWelcome.setVisibility(View.GONE);
                containerLocatedIn.setPadding(convertDpToPixel(24), convertDpToPixel(10),convertDpToPixel(24), convertDpToPixel(10));

            }else {
                headerWelcome.setVisibility(View.VISIBLE);
                containerLocatedIn.setPadding(convertDpToPixel(24), convertDpToPixel(34),convertDpToPixel(24), convertDpToPixel(10));

            }
        }
        // Track the event
        try {
            // Analytics and log sending sit in a try block whose catch is empty, so any exception
            // they throw is swallowed and cannot abort screen setup.
            Analytics.getInstance(getContext()).screenView(AnalyticsEnum.NAME_SELECT_CENTER ,"select center");
            mServiceProxy.sendLogs("CENTERS_SCREEN", "Inside center list selection page");
        } catch (Exception ex){
        }

    }

    /**
     * Rounds half up by adding 0.5 before the int cast. Example: at a density of 2.625, 34 dp
     * gives 89.25 + 0.5 = 89.75, which truncates to 89 px; 24 dp at a density of 2.0 gives 48.
     */
    private int convertDpToPixel(int paddingInDp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (paddingInDp * density + 0.5f);
    }

    /**
     * Matches countryCodeSelected case-insensitively against each configured country code and
     * returns the first hit. Returns null when the code, the configuration or its data is null, or
     * when nothing matches.
     */
    private Country getCountrySelected() {
        if (countryCodeSelected != null
            && ProxyClient.INSTANCE.getOneConfiguration() != null
            && ProxyClient.INSTANCE.getOneConfiguration().getData() != null){
            for (Country country : ProxyClient.INSTANCE.getOneConfiguration().getData().getCountries()) {
                if (countryCodeSelected.equalsIgnoreCase(country.getCountryCode())) {
                    return country;
                }
            }
        }
        return null;
    }

    @Override
    public int getMainLayoutId() {
        return R.layout.fragment_one_list_centers_or_countries;
    }

    private void centerHasBeenSelected(CenterConfiguration selectedCenter)  {
        // Tracking errors are swallowed so they cannot stop the selection from going ahead.
        try {
            Analytics.getInstance(requireContext())
                    .selectCenter(selectedCenter.getName());
            mServiceProxy.sendLogs("CENTER_SELECTION", selectedCenter.getPcCode());
        } catch (Exception ex){
        }
        // Read before setSelectedCenter runs in the branches below, so the Salesforce migration
        // receives the previous code next to the new one. It keeps its empty default when the
        // application context is not a URApplication.
        String previousCenterPcCode = "";
        if(requireActivity().getApplicationContext() instanceof URApplication){
            previousCenterPcCode = ((URApplication) requireActivity().getApplicationContext()).getCurrentCenterPcCode();
        }
        // Centers opened inside the app follow three paths. For a connected user whose favorites
        // lack the center, the add-as-preferred dialog appears, and only its callback migrates and
        // navigates. A connected user who already has it as a favorite, and a user who is not
        // connected, both have the center saved to preferences, migrated when it is a Westfield
        // center, and then navigate.
        if(selectedCenter.getOpenInsideApp()){
            if(ContainerActivity.isUserConnected()) {
                if (!ContainerActivity.getUser().isFavoriteCenter(selectedCenter.getPcCode())) {
                    // A separate copy is needed because the lambda can capture only effectively
                    // final locals, and previousCenterPcCode is reassigned above.
                    String finalPreviousCenterPcCode = previousCenterPcCode;
                    AddAsPreferredSCDialogUtils.displayAddSCAsAPreferredSCAlertDialog(this,
                            null, selectedCenter,
                            mDataManager, mServiceProxy,
                            () -> {
                                if(requireActivity().getApplicationContext() instanceof URApplication && selectedCenter.getWestfield()){
                                    SalesforceUtils.migrateCheckForSalesForceBU(requireActivity().getApplicationContext(),
                                            finalPreviousCenterPcCode, selectedCenter.getPcCode(), mDataManager);
                                }
                                navigateToNewCenter();
                                return null;
                            });

                } else {
                    UBOneSharedPreferencesHelper.setSelectedCenter(selectedCenter);
                    if(requireActivity().getApplicationContext() instanceof URApplication && selectedCenter.getWestfield()){
                        SalesforceUtils.migrateCheckForSalesForceBU(requireActivity().getApplicationContext(),
                                previousCenterPcCode, selectedCenter.getPcCode(), mDataManager);
                    }
                    navigateToNewCenter();
                }
            }else{
                UBOneSharedPreferencesHelper.setSelectedCenter(selectedCenter);
                if(requireActivity().getApplicationContext() instanceof URApplication && selectedCenter.getWestfield()){
                    SalesforceUtils.migrateCheckForSalesForceBU(requireActivity().getApplicationContext(),

                            previousCenterPcCode, selectedCenter.getPcCode(), mDataManager);
                }
                navigateToNewCenter();
            }


        } else {
            // Otherwise the center lives in a separate app, which is launched by its bundle id
            // when installed; failing that, its store link is opened with ACTION_VIEW. With no
            // installed app and an empty store link, the tap does nothing.
            PackageManager pm = requireContext().getPackageManager();

            Intent launchIntent = pm.getLaunchIntentForPackage(selectedCenter.getBundleId());

            if(launchIntent != null) { // check if application is installed and launch
                requireContext().startActivity(launchIntent);
            }
            else if (!StringUtils.isEmpty(selectedCenter.getStoreLink())) {
                Uri webPage = Uri.parse(selectedCenter.getStoreLink());
                Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
                requireContext().startActivity(intent);
            }
        }

    }

    /**
     * Restarts from SplashActivity with is_changing_center set. finishAffinity closes this
     * activity and those below it in the task with the same affinity, so Back cannot reach the old
     * center's screens.
     */
    private void navigateToNewCenter(){
        Intent intent = new Intent(requireActivity(), SplashActivity.class);
        intent.putExtra("is_changing_center", true);
        startActivity(intent);
        requireActivity().finishAffinity();
    }
}
