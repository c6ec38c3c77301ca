// Stand-in for the marketing push SDK's notification options (small icon, launch intent, channel id).
package com.salesforce.marketingcloud.notifications

import android.app.PendingIntent
import android.content.Context

class NotificationCustomizationOptions private constructor(
    val smallIconResId: Int,
    val launchIntent: PendingIntent?,
    val channelIdProvider: NotificationChannelIdProvider,
) {
    /** Gives the channel of a notification from its message payload. */
    fun interface NotificationChannelIdProvider {
        fun getNotificationChannelId(context: Context, payload: Map<String, String>): String
    }

    companion object {
        @JvmStatic
        fun create(smallIconResId: Int, launchIntent: PendingIntent?, channelIdProvider: NotificationChannelIdProvider) =
            NotificationCustomizationOptions(smallIconResId, launchIntent, channelIdProvider)
    }
}
