/*
 * Runs the first-connection screen, where the user finds a center either by geolocation or from a
 * list. The geolocation path is a chain of steps. It begins with the fine-location permission
 * (request code 44), then a Play services location-settings check whose resolution dialog goes
 * through activityResultLauncher. Next comes the background-location request, after whose answer
 * SelectCenterWithGeolocFragment replaces this screen. isSettingIntentFired links the settings
 * dialog to onResume, so the chain can restart if location ends up switched on. The list path
 * opens the center list for the device's country when isOneCountry accepts it, else the country
 * list.
 */
package com.pritalia.ui.fragment.one;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.URApplication;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.pritalia.R;
import com.pritalia.analytics.Analytics;
import com.pritalia.analytics.AnalyticsEnum;
import com.pritalia.helper.FeatureNeedHelper;
import com.pritalia.helper.OneUtils;
import com.pritalia.helper.SalesforceUtils;
import com.pritalia.ui.fragment.common.URFragment;
import com.pritalia.ui.utils.LocaleUtils;
import com.pritalia.ui.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class OneGeolocPermissionFragment extends URFragment {

    @BindView(R.id.button_find_by_geoloc)
    Button btnfindByGeoloc;

    @BindView(R.id.button_find_by_list)
    Button btnFindByList;
    /**
     * Set just before the settings resolution launches, then cleared on RESULT_OK and at the end
     * of every onResume, so it lasts only until the next resume.
     */
    private boolean isSettingIntentFired = false;
    /**
     * Registered in a field initializer because registerForActivityResult has to be called before
     * the fragment is created; a result other than RESULT_OK ends the chain here.
     */
    public final ActivityResultLauncher<IntentSenderRequest> activityResultLauncher =  registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        isSettingIntentFired = false;
                        // Check for "Allow all the time" here
                        checkBackgroundLocationPermission();
                    }
                }
            });

    /**
     * Not read anywhere; the fine-location request below uses code 44.
     */
    private final int REQUEST_PERMISSION_LOCATION_BACKGROUND = 101;

    public OneGeolocPermissionFragment() {
        // Required empty public constructor
    }

    /**
     * Salesforce's push, geofence and contact-key settings are refreshed each time this view is
     * set up, before either button can be used.
     */
    @Override
    protected void afterSetContentView() {
        View view = getMainLayout();
        ButterKnife.bind(this, view);
        DataBindingUtil.bind(view);

        // Update salesforce's parameters
        SalesforceUtils.managePushNotificationInSalesForce(FeatureNeedHelper.checkNotification(URApplication.Companion.getInstance().getApplicationContext()));
        SalesforceUtils.updateGeofenceOfSalesforce(URApplication.Companion.getInstance().getApplicationContext());
        SalesforceUtils.setContactKeyBasedOnUserLoginLogoutStatus();

        btnfindByGeoloc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detectLocationPermissionAndRedirectToFlow();
            }
        });

        btnFindByList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCountryListOrCenterListFragment();
            }
        });

        Analytics.getInstance(requireContext()).screenView(AnalyticsEnum.NAME_FIRST_PAGE, "first connection");

    }

    public void openCountryListOrCenterListFragment() {

        // Track the event
        Analytics.getInstance(getContext()).findCenter(AnalyticsEnum.NAME_FIRST_PAGE);

        // GB is rewritten to UK before the lookup, so a device set to GB opens the center list
        // with country code UK; any code that isOneCountry rejects falls back to the country list.
        String countryCodeAlpha2 = LocaleUtils.getCurrentDeviceCountry();

        if(countryCodeAlpha2.equalsIgnoreCase("GB")) {
            countryCodeAlpha2 = "UK";
        }
        if(countryCodeAlpha2 != null && OneUtils.isOneCountry(countryCodeAlpha2)){
            Bundle bundle = new Bundle();
            bundle.putString("countrySelected", countryCodeAlpha2);
            // The bundle key must match the one ListCenterFragment reads in onCreateView.
            ListCenterFragment listCenterFragment = new ListCenterFragment();
            listCenterFragment.setArguments(bundle);
            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.one_fragment_container, listCenterFragment);
            fragmentTransaction.commit();
        } else {
            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            ListCountryFragment fragment = new ListCountryFragment();
            fragmentTransaction.replace(R.id.one_fragment_container, fragment);
            fragmentTransaction.commit();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // If the settings dialog did not return RESULT_OK but location is on by the time the user
        // comes back, the whole geolocation flow restarts; the flag is then cleared so later
        // resumes do nothing.
        if(isSettingIntentFired && isLocationEnabled()){
            detectLocationPermissionAndRedirectToFlow();
        }
        isSettingIntentFired = false;
    }

    public void detectLocationPermissionAndRedirectToFlow() {
        // Runtime permissions start at Android 6 (M); older versions grant them at install time,
        // so the flow goes straight to the settings check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestLocationPermissions();
        } else {
            enableLocation();
        }
    }

    public void requestLocationPermissions() {
        // When hasPermissions returns false a request is pending or awaiting the rationale dialog,
        // and the flow continues from onRequestPermissionsResult instead.
        if (hasPermissions(44, getString("geolocation.label.activate"))) {
            enableLocation();
        }
    }

    /**
     * Only ACCESS_FINE_LOCATION is checked. Returns true when it is already granted; otherwise it
     * starts a request with the given code and returns false. When the system asks for a rationale
     * and message is non-empty, a confirm dialog shows first and only its OK button sends the
     * request, so Cancel leaves nothing pending.
     */
    public boolean hasPermissions(int code, String message) {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);

        List<String> listPermissionsNeeded = new ArrayList<>();
        boolean cancel = false;

        if (permissionList.size() > 0) {
            for (String permission : permissionList) {
                if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    // cancel is set when the system reports that a rationale should be shown for
                    // this permission.
                    if (shouldShowRequestPermissionRationale(permission)) {
                        cancel = true;
                    }
                    listPermissionsNeeded.add(permission);
                }
            }

            if (listPermissionsNeeded.size() <= 0) {
                return true;
            }

            String[] permissions = listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]);
            if (!cancel || TextUtils.isEmpty(message)) {
                requestPermissions(permissions, code);
            } else {
                ScreenUtils.displayConfirm(requireActivity(), getString(R.string.pritalia_app_name), message,
                        (dialog, which) -> requestPermissions(permissions, code), null,
                        getString(R.string.label_ok), getString(R.string.label_cancel));
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fine-location request (code 44) goes on to the location settings once granted.
        if (requestCode == 44 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the first result is checked because fine location is the only permission
            // requested with code 44; a denial leaves the user on this screen.
            enableLocation();
        }
    }

    /**
     * Describes what the settings check must support: high accuracy, an interval of 60 s, updates
     * no faster than 30 s, and batching of at most 60 s. Here it is only passed to
     * checkLocationSettings.
     */
    private LocationRequest createLocationRequest(){
        return LocationRequest.create()
                .setInterval(TimeUnit.SECONDS.toMillis(60))
                .setFastestInterval(TimeUnit.SECONDS.toMillis(30))
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setMaxWaitTime(TimeUnit.SECONDS.toMillis(60));
    }
    public void enableLocation(){
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(createLocationRequest());
        builder.setAlwaysShow(true);
        SettingsClient client = LocationServices.getSettingsClient(requireActivity());

        // The check is asynchronous; listeners added with the activity are removed when it stops,
        // so a result arriving after that is dropped.
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(requireActivity(), new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                checkBackgroundLocationPermission();
            }
        });

        task.addOnFailureListener(requireActivity(), new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Only resolvable failures lead anywhere: their resolution is launched as the
                // settings dialog, while any other failure ends the flow without a message.
                if(e instanceof ResolvableApiException){
                    ResolvableApiException resolvable  = (ResolvableApiException) e;
                    IntentSenderRequest intentSenderRequest = new IntentSenderRequest.Builder(resolvable.getResolution()).build();
                    isSettingIntentFired = true;
                    activityResultLauncher.launch(intentSenderRequest);
                }
            }
        });

    }

    /**
     * Registered in a field initializer for the same reason as activityResultLauncher.
     */
    final ActivityResultLauncher<String> backgroundLocationActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                // Continue to the center selection whether the permission is granted or not.
                openSelectCenterWithGeolocFragment();
            });

    private void checkBackgroundLocationPermission() {

        // The explanation dialog appears only when the system reports a rationale is warranted.
        // Its OK button sends the request, and its Cancel button skips the request and goes
        // straight to the geolocation screen, so both buttons end in
        // openSelectCenterWithGeolocFragment.
        if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            // First step, explain why background location is needed
            new AlertDialog.Builder(requireActivity())
                    .setTitle(getString("geofence.dialog.title"))
                    .setMessage(getString("geofence.dialog.message"))
                    .setPositiveButton(getString("label.ok"), (dialogInterface, i) -> {
                        // Second Step, the system location permissions screen is shown
                        backgroundLocationActivityResultLauncher
                                .launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    })
                    .setNegativeButton(getString("label.cancel"), (dialogInterface, i) -> openSelectCenterWithGeolocFragment())
                    .create().show();
        } else {
            backgroundLocationActivityResultLauncher
                    .launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
    }

    /**
     * Replaces the container's content without a back-stack entry, so Back does not return to this
     * permission screen.
     */
    private void openSelectCenterWithGeolocFragment() {
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.one_fragment_container, new SelectCenterWithGeolocFragment());
        fragmentTransaction.commit();
    }

    /**
     * Reads the device-wide location switch through LocationManagerCompat, independent of this
     * app's permissions.
     */
    private boolean isLocationEnabled(){
        LocationManager locationManager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }

    @Override
    public int getMainLayoutId() {
        return R.layout.fragment_one_permission_geoloc;
    }
}
