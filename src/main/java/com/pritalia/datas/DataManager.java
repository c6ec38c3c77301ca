/*
 * Wraps the injected VisitorService for callers and keeps a few flags and counters through the
 * static UBSharedPreferencesHelper, so that state lives in the preferences and not in this object.
 * Each rx1 call goes through onMainThread. getVisitor also copies a successful visitor into
 * ContainerActivity.user and the stored connected user. The notification permission count that the
 * show methods read grows only through incrementNotificationPermission and returns to zero through
 * resetNotificationPermission.
 */
package com.pritalia.datas;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.pritalia.datas.bean.Offer;
import com.pritalia.datas.bean.User;
import com.pritalia.datas.bean.VisitorApi.CustomerOptinsModel;
import com.pritalia.datas.bean.VisitorApi.LegalTextModel;
import com.pritalia.datas.bean.VisitorApi.VisitorResponse;
import com.pritalia.datas.bean.VisitorCenter;
import com.pritalia.datas.bean.VisitorCenterOnlyFavorite;
import com.pritalia.datas.bean.VisitorMain;
import com.pritalia.helper.UBSharedPreferencesHelper;
import com.pritalia.ui.activity.ContainerActivity;
import com.pritalia.injection.ApplicationContext;
import com.pritalia.webservice.service.VisitorService;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import io.reactivex.Single;
import retrofit2.Response;
import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * Visitor API calls and the app flags kept in the app preferences. The rx1 calls run on the io
 * scheduler and deliver on the main thread; the rx2 Singles are left to the caller to schedule.
 */
@Singleton
public class DataManager {

    /**
     * Public keys, so other code can use the same preference entries; this class only resets these
     * four to false.
     */
    public static final String SMART_MAP_INTERSTITIAL_DISPLAYED = "smart_map_interstitial_displayed";
    public static final String SMART_MAP_LAUNCHED = "smart_map_launched";
    public static final String SMART_PARK_INTERSTITIAL_DISPLAYED = "smart_park_interstitial_displayed";
    public static final String SMART_PARK_LAUNCHED = "smart_park_launched";
    public static final String NOTIFICATION_PERMISSION_COUNT = "notification_permission_count";
    /**
     * Counts 0, 1 and 2 allow the prompt, and 3 stops it.
     */
    public static final int MAX_NOTIFICATION_PERMISSION = 3;
    /**
     * Read here only, through getItineraryStarted, which gives 0 while it is unset.
     */
    private static final String ITINERARY_STARTED = "itinerary_started";

    private final VisitorService mVisitorService;
    private final Scheduler mMainThread;

    @Inject
    public DataManager(@ApplicationContext Context context, VisitorService visitorService) {
        mVisitorService = visitorService;
        // Built once from the context's main executor, so results are delivered on the main
        // thread.
        mMainThread = Schedulers.from(ContextCompat.getMainExecutor(context));
    }

    public void resetSmartMapInterstitialDisplayed() {
        UBSharedPreferencesHelper.putBoolean(SMART_MAP_INTERSTITIAL_DISPLAYED, false);
    }

    public void resetSmartMapLaunched() {
        UBSharedPreferencesHelper.putBoolean(SMART_MAP_LAUNCHED, false);
    }

    public void resetSmartParkInterstitialDisplayed() {
        UBSharedPreferencesHelper.putBoolean(SMART_PARK_INTERSTITIAL_DISPLAYED, false);
    }

    public void resetSmartParkLaunched() {
        UBSharedPreferencesHelper.putBoolean(SMART_PARK_LAUNCHED, false);
    }

    private int getNotificationPermissionCount() {
        return UBSharedPreferencesHelper.getInt(NOTIFICATION_PERMISSION_COUNT, 0);
    }

    /**
     * The prompt is offered at most MAX_NOTIFICATION_PERMISSION times until the count is reset.
     */
    public boolean showNotificationPermission() {
        // After three increments the count is 3, and 3 < 3 is false.
        return getNotificationPermissionCount() < MAX_NOTIFICATION_PERMISSION;
    }

    public boolean showNotificationWelcome() {
        // True only before the first increment or after a reset.
        return getNotificationPermissionCount() == 0;
    }

    public void incrementNotificationPermission() {
        // Stores the current count plus one, so 2 becomes 3 and showNotificationPermission then
        // returns false.
        UBSharedPreferencesHelper.putInt(NOTIFICATION_PERMISSION_COUNT, getNotificationPermissionCount() + 1);
    }

    public void resetNotificationPermission() {
        UBSharedPreferencesHelper.putInt(NOTIFICATION_PERMISSION_COUNT, 0);
    }

    public int getItineraryStarted() {
        return UBSharedPreferencesHelper.getInt(ITINERARY_STARTED, 0);
    }

    private <T> Observable<T> onMainThread(Observable<T> observable) {
        // subscribeOn runs the request on the io scheduler; any operator added after observeOn
        // runs on the main thread.
        return observable.subscribeOn(Schedulers.io()).observeOn(mMainThread);
    }

    /**
     * Loads the connected visitor and keeps it as the app's user (ContainerActivity.user and the
     * stored user).
     */
    public Observable<Response<VisitorResponse<User>>> getVisitor() {
        // doOnNext follows observeOn inside onMainThread, so the user is stored on the main thread
        // before the subscriber receives the response, and only once something subscribes.
        return onMainThread(mVisitorService.getVisitor()).doOnNext(response -> {
            // Only a successful response with a body and non-null data replaces the user;
            // otherwise the previous user stays.
            if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                ContainerActivity.user = response.body().getData();
                UBSharedPreferencesHelper.setConnectedUser(ContainerActivity.user);
            }
        });
    }

    public Observable<Response<VisitorResponse<Void>>> patchVisitor(VisitorMain visitorMain) {
        return onMainThread(mVisitorService.patchVisitor(visitorMain));
    }

    public Observable<Response<VisitorResponse<CustomerOptinsModel>>> createCustomerOptins(CustomerOptinsModel optin) {
        return onMainThread(mVisitorService.createCustomerOptins(optin));
    }

    public Observable<Response<VisitorResponse<Void>>> deleteCustomerOptins(String optinId) {
        return onMainThread(mVisitorService.deleteCustomerOptins(optinId));
    }

    public Observable<Response<VisitorResponse<Void>>> updatePreferredShoppingCenter(VisitorCenterOnlyFavorite center) {
        return onMainThread(mVisitorService.updatePreferredShoppingCenter(center));
    }

    public Observable<Response<VisitorResponse<List<VisitorCenter>>>> getVisitorCenters(String visitorId) {
        return onMainThread(mVisitorService.getVisitorCenters(visitorId));
    }

    public Observable<Offer> getOffer(String pcCode, String id) {
        return onMainThread(mVisitorService.getOffer(pcCode, id));
    }

    public Single<Response<VisitorResponse<List<LegalTextModel>>>> getLatestLegalTexts() {
        return mVisitorService.getLatestLegalTexts();
    }

    public Single<Response<VisitorResponse<List<CustomerOptinsModel>>>> getCustomerOptins() {
        return mVisitorService.getCustomerOptins();
    }
}
