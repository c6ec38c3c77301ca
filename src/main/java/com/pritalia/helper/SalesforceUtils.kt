/*
 * Keeps the Marketing Cloud SDK (SFMCSdk) registration, push and location messaging in line with
 * the user's login state and chosen shopping centers. The two public migrate entry points pick a
 * target center, fetch its push configuration through ProxyClient, store it with
 * setPushConfiguration, and then call migrationForSalesForceBU. That method reconfigures the SDK
 * once a registration event arrives, and on success calls back into
 * setContactKeyBasedOnUserLoginLogoutStatus and managePushNotificationInSalesForce. The shared
 * field currentSelectedSCInSFMC records which center's configuration was last applied, so repeat
 * calls for the same center can skip the fetch. Every SDK access goes through SFMCSdk.requestSdk
 * and the mp push-module callback.
 */
package com.pritalia.helper

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.URApplication
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions
import com.salesforce.marketingcloud.sfmcsdk.InitializationStatus
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkModuleConfig
import com.pritalia.Const
import com.pritalia.R
import com.pritalia.datas.DataManager
import com.pritalia.datas.bean.VisitorApi.VisitorResponse
import com.pritalia.datas.bean.VisitorCenter
import com.pritalia.ui.activity.ContainerActivity
import com.pritalia.ui.utils.CMPUtils
import com.prinedor.proxyclient.ProxyClient
import com.prinedor.proxyclient.model.remote.Salesforce

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import retrofit2.Response

import rx.Observer

object SalesforceUtils {


    /**
     * Channel id that the notification customization lambda in migrationForSalesForceBU returns
     * for every notification, whatever the message.
     */
    private const val channelIdForSFMC = "salesforce_channel"

    /**
     * Used only to log a failed SDK configuration.
     */
    private val LOGGER: Logger = Logger.getLogger(SalesforceUtils::class.java)


    /**
     * Recomputed on each read: devices on Lollipop or later get icon_transparent, and older ones
     * get icon.
     */
    private val notificationIcon: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            R.drawable.icon_transparent
        } else {
            R.drawable.icon
        }
    /**
     * pcCode of the center whose push configuration was last applied, held in memory only. The
     * value "one" means no center yet, and both migrate paths map it to an empty country code.
     */
    private var currentSelectedSCInSFMC: String = "one"

    // All values needed to configure the SFMC SDK must be present
    private fun isValidSalesforceConfiguration(salesforcePushConfiguration: Salesforce? = ProxyClient.getPushConfiguration()): Boolean =
        salesforcePushConfiguration?.run {
            // A null configuration falls through to false through the elvis. All five fields must
            // be non-null and non-empty, because migrationForSalesForceBU dereferences each of
            // them with !! when it builds the config.
            !appId.isNullOrEmpty() && !accessToken.isNullOrEmpty() && !fcmSenderId.isNullOrEmpty() &&
                    !marketingCloudServerUrl.isNullOrEmpty() && !mId.isNullOrEmpty()
        } ?: false

    /*
                Method is used to enable or disable push notification in SFMC Salesforce
     */
    @JvmStatic
    fun managePushNotificationInSalesForce(isPushEnabled: Boolean) {
        // Any Exception thrown while requesting the SDK is caught and dropped, so callers never
        // see it.
        try {
            SFMCSdk.requestSdk { sfmcSdk ->
                sfmcSdk.mp { pushModuleInterface ->
                    if (isPushEnabled) {
                        pushModuleInterface.pushMessageManager.enablePush()
                        Log.d(SalesforceUtils::class.java.name,"SFMC Salesforce SDK Push Enabled.")
                    } else {
                        pushModuleInterface.pushMessageManager.disablePush()
                        Log.d(SalesforceUtils::class.java.name,"SFMC Salesforce SDK Push Disabled.")
                    }
                }
            }
        }catch (e:Exception){}

    }

    /*
           Sets the contact key, tags and attributes of the SFMC registration
           according to the login status of the user
     */
    @JvmStatic
    @JvmName("setContactKeyBasedOnUserLoginLogoutStatus")
    fun setContactKeyBasedOnUserLoginLogoutStatus() = SFMCSdk.requestSdk {

            //edit the registration manager
            it.mp { pushModuleInterface ->

                Log.d(SalesforceUtils::class.java.name,"SFMC Salesforce SDK setContactKeyBasedOnUserLoginLogoutStatus")
                // Stays empty when the user is not connected, or when reading the user throws
                // before assignment, so the registration is then committed with an empty contact
                // key.
                var contactKey = ""
                // Becomes the string attribute "logged", either "true" or "false". Any exception
                // while reading the user gives "false".
                val loginStatus = try {
                    val flag =
                        if (Const.BuildType.PROD == "release") "" else "DEV"
                    if(ContainerActivity.isUserConnected()){
                        Log.d(SalesforceUtils::class.java.name,"""SFMC Salesforce SDK Begin registration salesforce with customerId : ${ContainerActivity.getUser().visitorId}""")
                        contactKey = flag + ContainerActivity.getUser().visitorId
                        "true"
                    }else{
                        "false"
                    }
                } catch (exception: Exception) {
                    "false"
                }

                Log.d(SalesforceUtils::class.java.name,"SFMC Salesforce DeviceId = " + pushModuleInterface.registrationManager.deviceId);
                /*Before Adding new tag we need to remove all existing tags */
                val editor = pushModuleInterface.registrationManager.edit()
                // Both clears are in the same edit as the new tags and attributes, so one commit
                // replaces the whole set. Without them, tags from a previous user or center would
                // stay after a logout or a change of favorites.
                editor.clearAttributes();
                editor.clearTags();
                if(ContainerActivity.isUserConnected()){
                    // A null favoriteVisitorCenters adds nothing, which leaves the registration
                    // with no tags after the clear.
                    ContainerActivity.getUser().favoriteVisitorCenters?.let {
                        // Only centers with isFavorite become tags, one pcCode each: [A favorite,
                        // B not] gives [A].
                        val tags = it.filter { it.isFavorite }.map { it.pcCode }
                        Log.d(SalesforceUtils::class.java.name,"SFMC Salesforce tags = $tags")
                        editor.addTags(tags);
                    }
                }else UBOneSharedPreferencesHelper.getSelectedCenter()?.let {selectedCenter -> editor.addTag(selectedCenter.pcCode)}

                // Contact key, tags and both attributes go out together in the commit below.
                editor.setContactKey(contactKey)
                // Resets the flag that migrationForSalesForceBU sets to "true" on a cross-country
                // switch. After a successful reconfiguration that method calls back here, so the
                // flag is written back to "false".
                editor.setAttribute("migrated", "false")
                editor.setAttribute("logged", loginStatus)
                editor.commit(); // Required to complete the transaction of adding a Contact Key

                Log.d(SalesforceUtils::class.java.name,"SFMC Salesforce SDK Contact Key = $contactKey")
                // Uses the application context because this method has no context parameter; the
                // safe call passes null to makeText if the application instance is missing.
                if (pushModuleInterface.initializationStatus.locationsError()) {
                    Toast.makeText(
                        URApplication.instance?.applicationContext,
                        "There is some location error\nPlease re-open the app",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

    }

    /*
           Adds the pcCode of the shopping center the user marks as favourite to the SFMC tags
     */
    @JvmStatic
    @JvmName("addPreferredSCIntoSFMCTag")
    fun addPreferredSCIntoSFMCTag(pcCode: String) {
        // Adds a single tag in its own committed edit and leaves existing tags in place, unlike
        // the full rewrite in setContactKeyBasedOnUserLoginLogoutStatus.
        SFMCSdk.requestSdk {
            it.mp { pushModuleInterface ->
                pushModuleInterface.registrationManager.edit()
                    .addTag(pcCode)
                    .commit()
                Log.d(SalesforceUtils::class.java.name,"SFMC Salesforce SDK addPreferredSCIntoSFMCTag")
            }

        }
    }

    /**
     * Counterpart of addPreferredSCIntoSFMCTag: removes one pcCode tag in its own committed edit,
     * and other tags stay.
     */
    @JvmStatic
    @JvmName("removePreferredSCIntoSFMCTag")
    fun removePreferredSCIntoSFMCTag(pcCode: String) {
        SFMCSdk.requestSdk {
            it.mp { pushModuleInterface ->
                pushModuleInterface.registrationManager.edit()
                    .removeTag(pcCode)
                    .commit()
                Log.d(SalesforceUtils::class.java.name,"SFMC Salesforce SDK removePreferredSCIntoSFMCTag")
            }
        }
    }

    /*
            Enables geofence and proximity messaging when location is enabled and granted, disables them otherwise
     */
    @JvmStatic
    @JvmName("updateGeofenceOfSalesforce")
    fun updateGeofenceOfSalesforce(context: Context) = SFMCSdk.requestSdk {
            // Location counts as available only when FeatureNeedHelper reports location enabled
            // and fine location permission is granted. The same rule is used in
            // migrationForSalesForceBU.
            it.mp { pushModuleInterface ->
                if (FeatureNeedHelper.checkLocationEnabled(context) && ActivityCompat.checkSelfPermission(
                        context, Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    //Enabling both geofence and proximity messaging for the SDK
                    if (pushModuleInterface.regionMessageManager.isGeofenceMessagingEnabled.not()) {
                        Log.d(SalesforceUtils::class.java.name,"SFMC Salesforce SDK  : ENABLE GEOFENCE")
                        pushModuleInterface.regionMessageManager.enableGeofenceMessaging()
                    }

                    if (pushModuleInterface.regionMessageManager.isProximityMessagingEnabled.not()) {
                        Log.d(SalesforceUtils::class.java.name,"SFMC Salesforce SDK  : ENABLE PROXIMITY")
                        pushModuleInterface.regionMessageManager.enableProximityMessaging()
                    }

                    Log.d(SalesforceUtils::class.java.name,"SFMC Salesforce SDK Geofence Enabled");
                } else {
                    //disabling geofence and proximity messaging
                    pushModuleInterface.regionMessageManager.disableGeofenceMessaging()
                    // The disable branch calls both methods without checking the current state.
                    pushModuleInterface.regionMessageManager.disableProximityMessaging()
                    Log.d(SalesforceUtils::class.java.name,"SFMC Salesforce SDK Geofence Disabled");
                }
            }
    }

    /*
            Migrates the SFMC SDK to the push configuration of the new shopping center,
            unless the selected center is not a Westfield one.
            The country codes of both centers tell whether the registration is marked as migrated
     */
    @JvmStatic
    @JvmName("migrateCheckForSalesForceBU")
    fun migrateCheckForSalesForceBU(
        context: Context,
        oldSCPcCode: String,
        newCenterPcCode: String,
        mDataManager: DataManager
    ) {

        // Does nothing unless no center is selected or the selected center's westfield flag is
        // true.
        if (UBOneSharedPreferencesHelper.getSelectedCenter() == null || UBOneSharedPreferencesHelper.getSelectedCenter()?.westfield == true) {
            // If user is connected and sign in you can check here.
            if (ContainerActivity.getUser() != null && ContainerActivity.isUserConnected()) {
                // Logged-in path: oldSCPcCode and newCenterPcCode are not used here. The server
                // list of visitor centers is refreshed, and the target center is then chosen from
                // the favorites.
                mDataManager.getVisitorCenters(ContainerActivity.getUser().id)
                    .subscribe(object : Observer<Response<VisitorResponse<List<VisitorCenter>>>> {
                        // Completion and errors are ignored, so a failed fetch leaves the SDK
                        // configuration as it was.
                        override fun onCompleted() {}

                        override fun onError(e: Throwable) {}

                        override fun onNext(listVisitorResponse: Response<VisitorResponse<List<VisitorCenter>>>) {
                            //getting the data from the server and we need to set the visitor center pcCode into salesforce
                            if (listVisitorResponse.body() != null) {
                                ContainerActivity.getUser().visitorCenters =
                                    listVisitorResponse.body()!!.data
                                checkPreferredSCListAndConfigureSFMCSDK(context)
                            }
                        }
                    })
            } else {
                //user Is not login in to app than set based on sc Westfield
                val oldCountryCode =
                    if (oldSCPcCode == "one") "" else OneUtils.getCenterConfig(oldSCPcCode).countryCode
                // The old code "one" maps to an empty string, so leaving it counts as a country
                // change: old "one" and a new center with code "FR" compare "" to "FR", and
                // migrated is set.
                val newCountryCode = OneUtils.getCenterConfig(newCenterPcCode).countryCode

                // The fetch runs on the io scheduler and the result is handled on the main thread.
                // The configuration is stored before migrating, because migrationForSalesForceBU
                // reads it from ProxyClient.
                ProxyClient.apiEndpoint!!.getCenterPushConfiguration(newCenterPcCode)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ (_, salesforce) ->
                        // Salesforce SFMC configuration from proxy
                        ProxyClient.setPushConfiguration(salesforce)
                        // Equal codes pass true, so migrationForSalesForceBU leaves the migrated
                        // attribute untouched.
                        if (oldCountryCode == newCountryCode) {
                            //oldSC And newSC Country Code are Same
                            currentSelectedSCInSFMC = newCenterPcCode
                            migrationForSalesForceBU(context, true);
                        } else {
                            currentSelectedSCInSFMC = newCenterPcCode
                            migrationForSalesForceBU(context, false);
                        }
                    },
                        { error ->
                            Log.d("SFMC Error", error.message.toString())
                        })
            }
        }
    }


    /*
            Fetches the push configuration of the user's first favourite shopping center (or of the selected one)
            and migrates the SFMC SDK to it
     */
    @JvmStatic
    @JvmName("checkPreferredSCListAndConfigureSFMCSDK")
    fun checkPreferredSCListAndConfigureSFMCSDK(context: Context) {
        // Connected users are handled from their visitorCenters list. An empty list falls through
        // to the selected-center path below.
        if (ContainerActivity.getUser() != null && ContainerActivity.isUserConnected()) {
            var preferredShoppingCenterList: MutableList<VisitorCenter> = ContainerActivity.getUser().visitorCenters
            if (preferredShoppingCenterList.isNotEmpty()) {
                // Reversing before filtering makes element 0 the last favorite in server order: [A
                // favorite, B, C favorite] gives [C, A], so C is used.
                preferredShoppingCenterList = preferredShoppingCenterList.reversed().filter { it.isFavorite }.toMutableList()

                if (preferredShoppingCenterList.isNotEmpty()) {
                    Log.d(SalesforceUtils::class.java.name,"preferredShoppingCenterList[0].pcCode = ${preferredShoppingCenterList[0].pcCode}")
                    Log.d(SalesforceUtils::class.java.name,"currentSelectedSCInSFMC = $currentSelectedSCInSFMC")
                    val centerConfig = OneUtils.getCenterConfig(preferredShoppingCenterList[0].pcCode)
                    // isOne is true when the center's bundleId contains ".one".
                    val isOne = centerConfig.bundleId.contains(".one")
                    if(Utils.isWestfield() && centerConfig != null && isOne){
                        // Skips the fetch when this center's configuration is already applied.
                        if(preferredShoppingCenterList.isNotEmpty() && currentSelectedSCInSFMC != preferredShoppingCenterList[0].pcCode){
                            ProxyClient.apiEndpoint!!.getCenterPushConfiguration(preferredShoppingCenterList[0].pcCode)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ (_, salesforce) ->
                                    //Migrate to new center
                                    //Salesforce SFMC configuration from proxy
                                    val oldCountryCode = if (currentSelectedSCInSFMC == "one") "" else OneUtils.getCenterConfig(currentSelectedSCInSFMC).countryCode
                                    // The target center's country, read from the config fetched
                                    // before the request.
                                    val newCountryCode = centerConfig.countryCode
                                    //Now User select shopping
                                    currentSelectedSCInSFMC = preferredShoppingCenterList[0].pcCode
                                    Log.d(SalesforceUtils::class.java.name,"currentSelectedSCInSFMC Now = $currentSelectedSCInSFMC")
                                    ProxyClient.setPushConfiguration(salesforce)
                                    migrationForSalesForceBU(context, oldCountryCode == newCountryCode);
                                },
                                    { error ->
                                        Log.d("SFMC Error", error.message.toString())
                                    })
                            // Returns so the selected-center fetch below does not also run. The
                            // contact key is refreshed later, through the success path of
                            // migrationForSalesForceBU.
                            return
                        }
                    }
                }
                // Reached when favorites exist but no migration is started. Only tags, contact key
                // and attributes are rewritten, and the SDK keeps its current configuration.
                setContactKeyBasedOnUserLoginLogoutStatus()
                return
            }
        }
        //Migrate to your selected center, if there is one
        ProxyClient.apiEndpoint!!.getCenterPushConfiguration((UBOneSharedPreferencesHelper.getSelectedCenter() ?: return).pcCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (_, salesforce) ->
                //Salesforce SFMC configuration from proxy
                val oldCountryCode = if (currentSelectedSCInSFMC == "one") "" else OneUtils.getCenterConfig(currentSelectedSCInSFMC).countryCode
                // Re-reads the selected center when the response arrives rather than using the
                // value captured before the request.
                val newCountryCode = OneUtils.getCenterConfig(UBOneSharedPreferencesHelper.getSelectedCenter()!!.pcCode).countryCode
                //Now User select shopping
                currentSelectedSCInSFMC = UBOneSharedPreferencesHelper.getSelectedCenter()!!.pcCode
                ProxyClient.setPushConfiguration(salesforce)
                // The same country comparison as above: equal codes keep the migrated attribute
                // unchanged.
                migrationForSalesForceBU(context, oldCountryCode == newCountryCode);
            },
                { error ->
                    Log.d("SFMC Error", error.message.toString())
                })

    }



    /*
          Marks the registration as migrated when switching to another country and disables the push notification.
          Once the registration is updated, the SDK is configured again with the current push configuration,
          geofencing and consent, then contact key and push state are set again
         */
    private fun migrationForSalesForceBU(context: Context, isSwitchingToSameCountry: Boolean = false) {

        // Returning here skips the migrated attribute, the reconfiguration and the disablePush
        // below. The !! reads in the config builder depend on this check.
        if (!isValidSalesforceConfiguration()) {
            return
        }
        SFMCSdk.requestSdk { sfmcSdk ->
                    sfmcSdk.mp { pushModuleInterface ->

                        if (!isSwitchingToSameCountry) {
                            // Only a cross-country switch marks the registration. This commit
                            // happens before the listener below is registered.
                            pushModuleInterface.registrationManager.edit().setAttribute(
                                "migrated",
                                "true"
                            ).commit()
                        }
                        // Reconfiguration is deferred to a registration event. Notification,
                        // location and consent state are read when the event fires, not when this
                        // method is called.
                        pushModuleInterface.registrationManager.registerForRegistrationEvents { _ ->

                            val isEnabledNotification = FeatureNeedHelper.checkNotification(context)
                            // Drives both geofencing and proximity in the new config.
                            val isLocationEnabled = FeatureNeedHelper.checkLocationEnabled(context) && ActivityCompat.checkSelfPermission(
                                context, Manifest.permission.ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
                            // Consent for the fixed CMP identifier turns both analytics and Pi
                            // analytics on or off.
                            var isGDPRConsentEnabled =
                                CMPUtils.isCMPConsentGiven(context, "66b8e846-8c1d-4651-bc02-a411e8932bca")
                            // Built from ProxyClient's stored push configuration, so it uses what
                            // the caller stored just before calling this method.
                            SFMCSdkModuleConfig.build {
                                pushModuleConfig =
                                    MarketingCloudConfig.builder()
                                        .setApplicationId(ProxyClient.getPushConfiguration()!!.appId!!)
                                        .setAccessToken(ProxyClient.getPushConfiguration()!!.accessToken!!)
                                        .setSenderId(ProxyClient.getPushConfiguration()!!.fcmSenderId!!)
                                        .setMarketingCloudServerUrl(ProxyClient.getPushConfiguration()!!.marketingCloudServerUrl!!)
                                        .setMid(ProxyClient.getPushConfiguration()!!.mId!!)
                                        .setNotificationCustomizationOptions(
                                            NotificationCustomizationOptions.create(
                                                notificationIcon,
                                                null
                                            ) { _, _ -> channelIdForSFMC }
                                        )
                                        .setGeofencingEnabled(isLocationEnabled)
                                        .setAnalyticsEnabled(isGDPRConsentEnabled)
                                        .setPiAnalyticsEnabled(isGDPRConsentEnabled)
                                        .setProximityEnabled(isLocationEnabled)
                                        .setAnalyticsEnabled(isGDPRConsentEnabled)
                                        .setPiAnalyticsEnabled(isGDPRConsentEnabled)
                                        .build(context)
                            }.also { config ->
                                    SFMCSdk.configure(
                                        context, config
                                    ) { initializationStatus ->
                                        when (initializationStatus.status) {
                                            // success
                                            1 -> {
                                                // Status 1 is handled as success: the registration
                                                // is rewritten and push is set to match the
                                                // notification state captured when the event fired.
                                                // Statuses other than 1 and -1 are ignored.
                                                Log.d(SalesforceUtils::class.java.name,"""SFMC Salesforce SDK ready to work for new mId = ${ProxyClient.getPushConfiguration()!!.mId!!}""")
                                                Log.d(SalesforceUtils::class.java.name,"""SFMC Salesforce SDK ready to work for new appId = ${ProxyClient.getPushConfiguration()!!.appId!!}""")
                                                setContactKeyBasedOnUserLoginLogoutStatus()
                                                managePushNotificationInSalesForce(isEnabledNotification)
                                            }
                                            // failure
                                            -1 -> {
                                                // Status -1 is handled as failure: the status text
                                                // is shown as a toast and the SDK state is logged.
                                                // Push stays disabled, and the contact key is not
                                                // rewritten.
                                                Toast.makeText(
                                                    context,
                                                    initializationStatus.toString(),
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                                LOGGER.e("SFMC Salesforce SDK configuration failed for mId = ${ProxyClient.getPushConfiguration()!!.mId} with status ${sfmcSdk.sdkState.toString(2)}")
                                            }
                                        }
                                    }
                                }
                        }
                        // Runs right after the listener is registered, before any reconfiguration.
                        // Push comes back on only through the success branch, and only when
                        // notifications are allowed.
                        pushModuleInterface.pushMessageManager.disablePush()
                    }


            }
    }

}
