// Stand-in for the marketing push SDK's entry point: configuration and access to the push module once configured.
package com.salesforce.marketingcloud.sfmcsdk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.salesforce.marketingcloud.PushModuleInterface
import org.json.JSONArray
import org.json.JSONObject

class SFMCSdk private constructor() {
    private val pushModule = PushModuleInterface()
    var config: SFMCSdkModuleConfig? = null
        private set

    fun interface SdkReadyListener {
        fun ready(sdk: SFMCSdk)
    }

    fun interface PushModuleReadyListener {
        fun ready(push: PushModuleInterface)
    }

    fun interface InitializationListener {
        fun onInitialized(status: InitializationStatus)
    }

    fun mp(listener: PushModuleReadyListener) = listener.ready(pushModule)

    /**
     * Reports only the push configuration, opt-in, region flags and registration held by this
     * stub, which is less than the state the real SDK gives.
     */
    val sdkState: JSONObject
        get() {
            val push = pushModule.config
            val registration = pushModule.registrationManager
            return JSONObject()
                .put("configured", configured)
                .put("push", JSONObject()
                    .put("applicationId", push?.applicationId)
                    .put("mid", push?.mid)
                    .put("status", pushModule.initializationStatus.status)
                    .put("pushEnabled", pushModule.pushMessageManager.isPushEnabled)
                    .put("geofencing", pushModule.regionMessageManager.isGeofenceMessagingEnabled)
                    .put("proximity", pushModule.regionMessageManager.isProximityMessagingEnabled)
                    .put("deviceId", registration.deviceId)
                    .put("contactKey", registration.contactKey)
                    .put("tags", JSONArray(registration.tags))
                    .put("attributes", JSONObject(registration.attributes)))
        }

    companion object {
        private val sdk = SFMCSdk()
        private val pending = mutableListOf<SdkReadyListener>()
        private var configured = false

        /** Reports 1 on the main looper when the push configuration is complete, else -1. */
        @JvmStatic
        fun configure(context: Context, config: SFMCSdkModuleConfig, listener: InitializationListener) {
            sdk.config = config
            val push = config.pushModuleConfig
            val complete = push != null && push.isComplete
            val locationsError = push != null && (push.geofencingEnabled || push.proximityEnabled) &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            Handler(Looper.getMainLooper()).post {
                val status = InitializationStatus(if (complete) 1 else -1, locationsError)
                if (complete) {
                    sdk.pushModule.applyConfig(push!!, status)
                    markConfigured()
                }
                listener.onInitialized(status)
            }
        }

        /** Runs the block at once when configured, else once configuration has succeeded. */
        @JvmStatic
        fun requestSdk(listener: SdkReadyListener) {
            synchronized(pending) {
                if (!configured) {
                    pending.add(listener)
                    return
                }
            }
            listener.ready(sdk)
        }

        private fun markConfigured() {
            val waiting = synchronized(pending) {
                configured = true
                pending.toList().also { pending.clear() }
            }
            waiting.forEach { it.ready(sdk) }
        }
    }
}
