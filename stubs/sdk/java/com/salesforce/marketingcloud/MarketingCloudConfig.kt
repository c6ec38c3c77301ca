// Stand-in for the marketing push SDK's push module configuration (credentials and feature flags).
package com.salesforce.marketingcloud

import android.content.Context
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions

class MarketingCloudConfig private constructor(builder: Builder) {
    val applicationId = builder.appId
    val accessToken = builder.token
    val senderId = builder.sender
    val marketingCloudServerUrl = builder.serverUrl
    val mid = builder.mId
    val notificationCustomizationOptions = builder.notificationOptions
    val geofencingEnabled = builder.geofencing
    val proximityEnabled = builder.proximity
    val analyticsEnabled = builder.analytics
    val piAnalyticsEnabled = builder.piAnalytics

    /** True when the five credentials are all non-empty. */
    val isComplete: Boolean
        get() = listOf(applicationId, accessToken, senderId, marketingCloudServerUrl, mid).none { it.isEmpty() }

    class Builder internal constructor() {
        internal var appId = ""
        internal var token = ""
        internal var sender = ""
        internal var serverUrl = ""
        internal var mId = ""
        internal var notificationOptions: NotificationCustomizationOptions? = null
        internal var geofencing = false
        internal var proximity = false
        internal var analytics = false
        internal var piAnalytics = false

        fun setApplicationId(value: String) = apply { appId = value }
        fun setAccessToken(value: String) = apply { token = value }
        fun setSenderId(value: String) = apply { sender = value }
        fun setMarketingCloudServerUrl(value: String) = apply { serverUrl = value }
        fun setMid(value: String) = apply { mId = value }
        fun setNotificationCustomizationOptions(value: NotificationCustomizationOptions) = apply { notificationOptions = value }
        fun setGeofencingEnabled(value: Boolean) = apply { geofencing = value }
        fun setProximityEnabled(value: Boolean) = apply { proximity = value }
        fun setAnalyticsEnabled(value: Boolean) = apply { analytics = value }
        fun setPiAnalyticsEnabled(value: Boolean) = apply { piAnalytics = value }

        /**
         * Ignores context and checks nothing, so empty credentials still build; the real SDK's
         * build rejects a configuration that lacks required values such as the application id or
         * access token.
         */
        @Suppress("UNUSED_PARAMETER")
        fun build(context: Context) = MarketingCloudConfig(this)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
