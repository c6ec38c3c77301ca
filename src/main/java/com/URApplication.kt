/*
 * Bootstraps the application process: it initializes ProxyClient and its language, builds the
 * Dagger graph, resets the per-launch smart map and smart park flags, starts the consent SDK,
 * fetches a push configuration to configure the Salesforce Marketing Cloud SDK, and finally starts
 * the Firework video SDK. Which push configuration is fetched depends on whether the application
 * id contains ".one" and on the center saved in preferences. Every fetch runs on RxJava io threads
 * and ends in initNotificationsSDK, which validates the fields, creates the notification channel
 * and builds the SFMC config. Localized text comes from getString, which prefers lexical values
 * held in preferences over bundled string resources.
 */
package com

import android.Manifest
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.lifecycle.MutableLiveData
import androidx.multidex.MultiDex
import com.loopnow.fireworklibrary.FwSDK
import com.loopnow.fireworklibrary.SdkStatus
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkModuleConfig
import com.pritalia.BuildConfig
import com.pritalia.Const
import com.pritalia.R
import com.pritalia.datas.DataManager
import com.pritalia.helper.FeatureNeedHelper
import com.pritalia.helper.Logger
import com.pritalia.helper.SalesforceUtils
import com.pritalia.helper.UBOneSharedPreferencesHelper
import com.pritalia.helper.UBSharedPreferencesHelper
import com.pritalia.injection.component.ApplicationComponent
import com.pritalia.injection.component.DaggerApplicationComponent
import com.pritalia.injection.module.ApplicationModule
import com.pritalia.ui.activity.ContainerActivity
import com.pritalia.ui.utils.CMPUtils
import com.pritalia.ui.utils.LocaleUtils
import com.prinedor.proxyclient.ProxyClient
import com.prinedor.proxyclient.config.ProxyClientConfig
import com.prinedor.proxyclient.model.remote.AppOneConfiguration
import com.prinedor.proxyclient.model.remote.CenterConfiguration
import com.prinedor.proxyclient.model.remote.OneConfigurationData
import com.prinedor.proxyclient.model.remote.PushConfiguration
import com.prinedor.proxyclient.model.remote.Salesforce
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import kotlinx.coroutines.runBlocking

class URApplication : Application() {
    @Inject
    lateinit var mDataManager: DataManager
    lateinit var component: ApplicationComponent
    /**
     * Written by initNotificationsSDK: the selected center's pc code for child-unit calls when a
     * center is saved, "one" otherwise.
     */
    private var currentSelectedSCInSFMC = "one"
    /**
     * Used both to create the channel and as the channel returned for every SFMC notification, so
     * both places must keep the same id.
     */
    private val channelIdForSFMC = "salesforce_channel"
    /**
     * Lazy, so ANDROID_ID is read on first access from initFireworkVideoSDK, when the application
     * context is already attached; it is passed to FwSDK as the user id.
     */
    private val hashedUserId: String by lazy {
        Settings.Secure.getString(
            applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }

    companion object {
        /**
         * Casts the given context's applicationContext, so it throws ClassCastException if the
         * process runs with a different Application class.
         */
        operator fun get(context: Context): URApplication {
            return context.applicationContext as URApplication
        }

        /**
         * Null until onCreate has built and injected the Dagger graph; only this class can assign
         * it.
         */
        var instance: URApplication? = null
            private set
        private val LOGGER = Logger.getLogger(URApplication::class.java)

        /**
         * Starts false and flips to true through postValue once Firework reports Initialized;
         * postValue lets the SDK listener call it from any thread.
         */
        val fwInitialized = MutableLiveData(false)
    }

    override fun onCreate() {
        super.onCreate()
        // Must run first, because apiEndpoint, lang and pushConfiguration on ProxyClient are all
        // used further down; the environment is "prod" only when Const.BuildType.PROD equals
        // "release".
        ProxyClient.initialize(
            this,
            if (Const.BuildType.PROD == "release") "prod" else "debug",
            ProxyClientConfig(getString(R.string.app_scheme), "6.0.22"),
        )

        // A language already held by ProxyClient is kept; otherwise the first device locale is
        // used, e.g. French (France) gives "fr-FR". Resources.getSystem() reads the device
        // setting, not the locale applied in attachBaseContext.
        if (TextUtils.isEmpty(ProxyClient.lang)) {
            val localePhone = Resources.getSystem().configuration.locales.get(0)
            ProxyClient.lang = localePhone.toLanguageTag()
        }

        //Create Dagger graph
        component = DaggerApplicationComponent.builder()
            .applicationModule(ApplicationModule(this))
            .build()
        component.inject(this)
        instance = this

        // Falls back to reading the manager from the component if injection left the field unset,
        // so the calls below cannot throw UninitializedPropertyAccessException.
        if (!::mDataManager.isInitialized)
            mDataManager = component.dataManager()

        // Cleared at every process start so these smart map and smart park flags begin fresh for
        // each launch.
        mDataManager.resetSmartMapInterstitialDisplayed()
        mDataManager.resetSmartMapLaunched()


        mDataManager.resetSmartParkInterstitialDisplayed()
        mDataManager.resetSmartParkLaunched()

        // True when ".one" appears anywhere in the application id.
        val isBuildOne = BuildConfig.APPLICATION_ID.contains(".one")
        // CMP is set up before any push request because initNotificationsSDK later reads consent
        // from it.
        val selectedCenterPcCode = getCurrentCenterPcCode()
        CMPUtils.initCMPSDK(selectedCenterPcCode, applicationContext)

        if (isBuildOne) {
            if (UBOneSharedPreferencesHelper.getSelectedCenter() != null &&
                !UBOneSharedPreferencesHelper.getSelectedCenter().westfield
            ) {
                // A saved center that is not westfield is configured alone as a child unit,
                // without the global configuration.
                getCenterPushConfiguration(selectedCenterPcCode, true)
            } else if (selectedCenterPcCode != "one") {
                val oneSingle: Single<PushConfiguration> =
                    ProxyClient.apiEndpoint!!.getCenterPushConfiguration("one", true)
                        .subscribeOn(Schedulers.io())

                val centerSingle: Single<PushConfiguration> =
                    ProxyClient.apiEndpoint!!.getCenterPushConfiguration(selectedCenterPcCode, false)
                        .subscribeOn(Schedulers.newThread()).observeOn(
                            AndroidSchedulers.mainThread()
                        )
                // zip emits only when both requests succeed; if either fails, neither unit is
                // configured. The corporate unit is configured first as non-child, then the child
                // unit, whose data is also stored in ProxyClient.pushConfiguration.
                val compositeSingleResponse: Single<Unit> = Single.zip(
                    oneSingle, centerSingle,
                    BiFunction { corpBU: PushConfiguration, childBU: PushConfiguration ->
                        runBlocking {
                            if (corpBU.data != null && !TextUtils.isEmpty(corpBU.data!!.appId)) {
                                initNotificationsSDK(corpBU.data!!, false)
                            }

                            if (childBU.data != null && !TextUtils.isEmpty(childBU.data!!.appId)) {
                                ProxyClient.pushConfiguration = childBU.data

                                initNotificationsSDK(childBU.data!!)
                            }
                        }
                    }
                )

                // Errors are turned into Unit here, so the subscriber's error handler never runs
                // and failed requests are neither logged nor retried.
                compositeSingleResponse.onErrorReturn { }
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .doOnError {
                    }
                    .subscribe({}, {

                    })

            } else {
                // Code "one" means no center and no connected user: the corporate configuration is
                // configured as non-child, so geofencing, proximity and analytics stay off.
                getCenterPushConfiguration(selectedCenterPcCode, false, true)
            }
        } else {
            // For other builds, the full configuration is fetched and the center whose protocol
            // matches the app scheme is configured as a child unit; with no match nothing is set
            // up, and errors are only logged.
            ProxyClient.apiEndpoint!!.getOneConfiguration()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response: AppOneConfiguration ->
                    val selectedCenterConfiguration: CenterConfiguration? =
                        findSpecificCenterConfiguration(response.data)
                    if (selectedCenterConfiguration !=null)
                        getCenterPushConfiguration(
                            selectedCenterConfiguration.pcCode,
                            true
                        )

                }, { e: Throwable -> LOGGER.d("Error in ProxyClient.INSTANCE.getApiEndpoint().getOneConfiguration(), " + e.message) })
        }

        // Called synchronously, so Firework starts while the push requests above may still be in
        // flight.
        initFireworkVideoSDK()
    }

    /**
     * The result is observed on the main thread, so initNotificationsSDK runs there; runBlocking
     * occupies that thread until its block returns. ProxyClient.pushConfiguration is replaced only
     * when appId is non-empty.
     */
    private fun getCenterPushConfiguration(
        selectedCenterPcCode: String,
        isCalledForChildBU: Boolean = false,
        isGlobalConfigurationRequired : Boolean = false,
    ) {
        ProxyClient.apiEndpoint!!.getCenterPushConfiguration(
            selectedCenterPcCode,
            isGlobalConfigurationRequired,
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { pushConfiguration: PushConfiguration ->
                    runBlocking {

                        if (pushConfiguration.data != null && !TextUtils.isEmpty(
                                pushConfiguration.data!!.appId
                            )
                        ) {
                            ProxyClient.pushConfiguration = pushConfiguration.data
                            initNotificationsSDK(
                                pushConfiguration.data!!,
                                isCalledForChildBU,
                            )
                        }

                    }

                }
            ) { e: Throwable ->
                LOGGER.e("NOT WORKING" + e.localizedMessage)
            }
    }


    fun getCurrentCenterPcCode(): String {
        // The connected-without-center case is tested first, so such a user gets "" rather than
        // "one".
        return if (ContainerActivity.isUserConnected() && UBOneSharedPreferencesHelper.getSelectedCenter() == null) {
            // User is connected but no center is selected yet
            ""
        } else if (UBOneSharedPreferencesHelper.getSelectedCenter() != null) {
            // Use the selected center as App configuration
            // (ie : Notifications, Logos, ...)
            UBOneSharedPreferencesHelper.getSelectedCenter().pcCode
        } else {
            // return App configuration
            "one"
        }
    }

    /**
     * Returns the first center, scanning countries in order, whose protocol equals the app scheme
     * ignoring case, e.g. "MyApp" matches "myapp"; null when nothing matches or the lists are
     * empty.
     */
    private fun findSpecificCenterConfiguration(oneConfigurationData: OneConfigurationData): CenterConfiguration? {
        for (countryConfiguration in oneConfigurationData.countries) {
            for (centerConfiguration in countryConfiguration.component6()) {
                if (getString(R.string.app_scheme).equals(
                        centerConfiguration.protocol,
                        ignoreCase = true
                    )
                ) {
                    return centerConfiguration
                }
            }
        }
        return null
    }


/**
 * Only the Initialized status is handled; any other status leaves fwInitialized false.
 */
private fun initFireworkVideoSDK() {
    FwSDK.initialize(
        this,
        "YOUR_FIREWORK_CLIENT_ID",
        hashedUserId,
        object : FwSDK.SdkStatusListener {
            override fun currentStatus(status: SdkStatus, extra: String) {
                if (status == SdkStatus.Initialized) fwInitialized.postValue(true)
            }
        }
    )
}

/**
 * Called from the single, zipped and full-configuration paths; a missing or empty required field
 * makes it return silently after the appId check.
 */
internal fun initNotificationsSDK(
    salesforcePushConfiguration: Salesforce,
    isChildBU: Boolean = false,

    ) {
    if (salesforcePushConfiguration.appId != null) {
        // Rejects the config without logging, e.g. appId "x" with an empty accessToken.
        if (!isValidSalesforceConfiguration(salesforcePushConfiguration)) return

        currentSelectedSCInSFMC =
            if (isChildBU && UBOneSharedPreferencesHelper.getSelectedCenter() != null) {
                UBOneSharedPreferencesHelper.getSelectedCenter().pcCode
            } else "one"

        // Channels exist only from API 26; creating the same id again does not add a second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel = NotificationChannel(
                channelIdForSFMC,
                "Salesforce Notifications",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // These values are read once here and captured, so the configure callback uses the state
        // at configuration time, not at callback time.
        val notificationFeatureIsEnabled =
            FeatureNeedHelper.checkNotification(applicationContext)
        val locationFeatureIsEnabled =
            FeatureNeedHelper.checkLocationEnabled(applicationContext)
        // Requires both the location feature and the fine-location permission.
        val locationIsAllowed =
            locationFeatureIsEnabled && ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

        // Consent is read from the CMP SDK initialized in onCreate.
        val isAnalyticsAllowed = CMPUtils.isCMPConsentGiven(
            applicationContext,
            "66b8e846-8c1d-4651-bc02-a411e8932bca"
        )

        try {
            val moduleBuilder: SFMCSdkModuleConfig.Builder = SFMCSdkModuleConfig.Builder()

            // The !! assertions follow the validation above, which already rejected null or empty
            // fields. Geofencing, proximity and analytics can be on only for a child unit, so a
            // corporate configuration always has them off.
            val pushBuilder: MarketingCloudConfig.Builder = MarketingCloudConfig.builder()
                .setApplicationId(salesforcePushConfiguration.appId!!)
                .setAccessToken(salesforcePushConfiguration.accessToken!!)
                .setSenderId(salesforcePushConfiguration.fcmSenderId!!)
                .setMarketingCloudServerUrl(salesforcePushConfiguration.marketingCloudServerUrl!!)
                .setMid(salesforcePushConfiguration.mId!!)
                .setNotificationCustomizationOptions(
                    NotificationCustomizationOptions.create(
                        getNotificationIcon(),
                        null
                    ) { _, _ -> channelIdForSFMC })
                .setGeofencingEnabled(isChildBU && locationIsAllowed)
                .setAnalyticsEnabled(isChildBU && isAnalyticsAllowed)
                .setPiAnalyticsEnabled(isChildBU && isAnalyticsAllowed)
                .setProximityEnabled(isChildBU && locationIsAllowed)
                .setAnalyticsEnabled(isChildBU && isAnalyticsAllowed)
                .setPiAnalyticsEnabled(isChildBU && isAnalyticsAllowed)

            moduleBuilder.setPushModuleConfig(pushBuilder.build(applicationContext))
            val config: SFMCSdkModuleConfig = moduleBuilder.build()

            // Status 1 logs the ids and syncs push enablement and the contact key with the current
            // notification and login state; -1 is logged; other statuses are ignored.
            SFMCSdk.configure(this, config) { status ->
                when (status.status) {
                    // success
                    1 -> {
                        Log.d(
                            SalesforceUtils.javaClass.name,
                            "SFMC Salesforce SDK ready to work for mId = ${salesforcePushConfiguration.mId}"
                        )
                        Log.d(
                            SalesforceUtils.javaClass.name,
                            "SFMC Salesforce SDK ready to work for appId = ${salesforcePushConfiguration.appId}"
                        )

                        SalesforceUtils.managePushNotificationInSalesForce(notificationFeatureIsEnabled)
                        SalesforceUtils.setContactKeyBasedOnUserLoginLogoutStatus()
                    }
                    // failure
                    -1 -> {
                        LOGGER.e("SFMC Salesforce SDK configuration failed for mId = ${salesforcePushConfiguration.mId} with status ${status.status}")
                    }
                }

            }
        } catch (e: Exception) {
            // Any exception from the builders or configure is logged and nothing is retried.
            LOGGER.e("SFMC Salesforce SDK error ".plus(e.localizedMessage ?: "SFMC No error message found."))
        }
    } else {
        LOGGER.e("Cannot initiate SalesForce because the config ")
    }
}

/**
 * With no argument, the current ProxyClient.pushConfiguration is checked. Each field must be
 * non-null and non-empty; whitespace such as " " passes.
 */
private fun isValidSalesforceConfiguration(
    salesforcePushConfiguration: Salesforce? = ProxyClient.pushConfiguration
): Boolean {
    return salesforcePushConfiguration != null && salesforcePushConfiguration.appId != null && !salesforcePushConfiguration.appId.isNullOrEmpty()
            && salesforcePushConfiguration.accessToken != null && !salesforcePushConfiguration.accessToken.isNullOrEmpty()
            && salesforcePushConfiguration.fcmSenderId != null && !salesforcePushConfiguration.fcmSenderId.isNullOrEmpty()
            && salesforcePushConfiguration.marketingCloudServerUrl != null && !salesforcePushConfiguration.marketingCloudServerUrl.isNullOrEmpty()
            && salesforcePushConfiguration.mId != null && !salesforcePushConfiguration.mId.isNullOrEmpty()
}

private fun getNotificationIcon(): Int {
    // From API 21 the transparent icon is used for notifications.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) R.drawable.icon_transparent else R.drawable.icon
}

override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
}

override fun attachBaseContext(base: Context) {
    // The locale is applied to the base context before any resource is read, and MultiDex is
    // installed here so classes in secondary dex files load before onCreate.
    super.attachBaseContext(LocaleUtils.setLocale(base))
    MultiDex.install(this)
}

/**
 * Lone percent signs, a trailing one included, are doubled so format() does not throw; an escaped
 * "%%" stays. Only digit-led specifiers survive, so "Save 20% on %1$s" with "shoes" gives
 * "Save 20% on shoes", while a bare "%s" becomes literal text. Falls back to the bundled resource
 * when no lexical entry exists for the key.
 */
fun getString(key: String, vararg formatArgs: Any): String {
    // Escape lone '%' characters in the lexical value before formatting
    return UBSharedPreferencesHelper.getLexical()?.get(key)?.replace("%%?(?!\\d)".toRegex(), "%%")
        ?.format(*formatArgs)
        ?: getResourceString(key)
}

fun getResourceString(stringResId: String): String {
    // getIdentifier returns 0 for an unknown name, getString(0) then throws NotFoundException, and
    // the result is "", e.g. for key "missing_key".
    val resourceId = resources.getIdentifier(
        stringResId,
        "string",
        packageName
    )
    return try {
        resources.getString(resourceId)
    } catch (e: Resources.NotFoundException) {
        LOGGER.e(e.localizedMessage ?: "No error message found.")
        ""
    }
}
}
