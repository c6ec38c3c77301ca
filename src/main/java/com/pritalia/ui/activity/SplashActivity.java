/*
 * Runs app start as one RxJava Completable chain: the work happens on the io scheduler and the
 * results arrive on the main thread. Each step stores what it loads in the ProxyClient singleton
 * and in preferences before the next step starts, so later steps and screens read it from there.
 * When the chain completes, the splash text is updated and, for a signed-in visitor, the visitor
 * is fetched before routing. A failure at any step shows an error text and stops the start
 * sequence there.
 */
package com.pritalia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pritalia.R;
import com.pritalia.helper.Logger;
import com.pritalia.helper.UBOneSharedPreferencesHelper;
import com.pritalia.helper.UBSharedPreferencesHelper;
import com.pritalia.ui.activity.common.URActivity;
import com.pritalia.ui.utils.AddAsPreferredSCDialogUtils;
import com.prinedor.proxyclient.ProxyClient;
import com.prinedor.proxyclient.api.ApiEndpoint;
import com.prinedor.proxyclient.model.remote.AppOneConfiguration;
import com.prinedor.proxyclient.model.remote.CenterConfiguration;
import com.prinedor.proxyclient.model.remote.ConfigurationData;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Launcher: loads the One configuration and lexical, and for a selected centre its configuration,
 * lexical and loyalty configuration, then the connected visitor; then routes to the centre
 * selection, the add-as-preferred dialog or FeatureDisplayActivity.
 */
public class SplashActivity extends URActivity {

    private static final Logger LOGGER = Logger.getLogger(SplashActivity.class);

    private TextView splashText;

    private Disposable loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        splashText = findViewById(R.id.splash_text);

        // Read once here to decide which steps make up the chain; null means only the One
        // configuration and lexical are loaded.
        CenterConfiguration selectedCenter = UBOneSharedPreferencesHelper.getSelectedCenter();
        ApiEndpoint api = ProxyClient.INSTANCE.getApiEndpoint();
        Gson gson = new Gson();

        // andThen starts each request only after the previous one succeeds; ignoreElement drops
        // the values, which the doOnSuccess hooks have already stored.
        Completable load = api.getOneConfiguration()
                .doOnSuccess(this::storeOneConfiguration)
                .ignoreElement()
                .andThen(api.getOneLexical().doOnSuccess(lexical -> {
                    ProxyClient.INSTANCE.setOneLexical(lexical);
                    // The app's texts: the centre's lexical replaces this one once a centre is selected.
                    if (selectedCenter == null) UBSharedPreferencesHelper.setLexical(gson.toJson(lexical));
                }).ignoreElement());
        // With a centre selected, three requests for its pc code follow in order: app
        // configuration, centre lexical, then loyalty configuration, whose body is stored as raw
        // text.
        if (selectedCenter != null) {
            String pcCode = selectedCenter.getPcCode();
            load = load
                    .andThen(api.getAppConfiguration(pcCode).doOnSuccess(configuration -> {
                        ProxyClient.INSTANCE.setAppConfiguration(configuration.getData());
                        UBSharedPreferencesHelper.setAppConfiguration(configuration.getData());
                    }).ignoreElement())
                    .andThen(api.getCenterLexical(pcCode).doOnSuccess(lexical -> {
                        ProxyClient.INSTANCE.setCenterLexical(lexical);
                        UBSharedPreferencesHelper.setLexical(gson.toJson(lexical));
                    }).ignoreElement())
                    .andThen(api.getLoyaltyConfig(pcCode)
                            .doOnSuccess(body -> UBSharedPreferencesHelper.setConfigLP(body.string()))
                            .ignoreElement());
        }
        // The disposable is kept so onDestroy can cancel the load; a failure at any step skips the
        // remaining steps and goes to the error handler.
        loading = load.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onConfigurationLoaded, e -> {
                    LOGGER.e("Error while loading the configuration", e);
                    // Nothing routes after an error, so the user stays on the splash screen.
                    splashText.setText(getString(R.string.screens_splash_error));
                });
    }

    private void storeOneConfiguration(AppOneConfiguration configuration) {
        ProxyClient.INSTANCE.setOneConfiguration(configuration);
        UBSharedPreferencesHelper.setOneConfiguration(configuration);
        UBSharedPreferencesHelper.setLanguages(new Gson().toJson(configuration.getData().getLanguages()));
    }

    private void onConfigurationLoaded() {
        ConfigurationData appConfiguration = ProxyClient.INSTANCE.getAppConfiguration();
        // Shows the centre name only when a centre is selected and its configuration is loaded;
        // otherwise it shows the country count, e.g. 3 countries fill the string resource with 3.
        String loaded = UBOneSharedPreferencesHelper.getSelectedCenter() != null && appConfiguration != null
                ? appConfiguration.getDetails().getName()
                : getString(R.string.screens_splash_countries,
                        ProxyClient.INSTANCE.getOneConfiguration().getData().getCountries().size());
        splashText.setText(getString(R.string.pritalia_app_name) + "\n" + loaded);

        // With a stored access token, routing waits for the visitor request. Both the success and
        // the failure handler route, so a failing visitor call still moves on.
        if (!TextUtils.isEmpty(UBSharedPreferencesHelper.getCognitoAccessToken())) {
            mDataManager.getVisitor().subscribe(response -> route(), e -> {
                LOGGER.e("Error while loading the visitor", e);
                route();
            });
        } else {
            route();
        }
    }

    private void route() {
        CenterConfiguration selectedCenter = UBOneSharedPreferencesHelper.getSelectedCenter();
        // With no centre yet, the centre selection screen opens and the splash finishes without
        // going on.
        if (selectedCenter == null) {
            startActivity(new Intent(this, OneSelectCenterActivity.class));
            finish();
        } else if (ContainerActivity.isUserConnected()
                && !ContainerActivity.getUser().isFavoriteCenter(selectedCenter.getPcCode())) {
            // Reached only for a signed-in visitor whose favourite centres lack the selected pc
            // code; here goOn runs only from the callback passed to the dialog.
            AddAsPreferredSCDialogUtils.displayAddSCAsAPreferredSCAlertDialog(null, this, selectedCenter,
                    mDataManager, mServiceProxy, () -> {
                        goOn();
                        return null;
                    });
        } else {
            // The visitor is signed out, or the centre is already a favourite, so the app goes
            // straight on.
            goOn();
        }
    }

    /**
     * Goes on to FeatureDisplayActivity with the launch data and extras.
     */
    private void goOn() {
        goOnTo(FeatureDisplayActivity.class);
    }

    @Override
    protected void onDestroy() {
        // Cancels the load chain if it is still running, so its callbacks don't touch a destroyed
        // activity.
        loading.dispose();
        super.onDestroy();
    }

    @Override
    public void onChangeMainFragment(boolean isMain) {
    }
}
