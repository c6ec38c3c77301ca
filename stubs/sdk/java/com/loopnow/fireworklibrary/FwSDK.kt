// Stand-in for the video SDK's entry point: initialisation with a client id and a user id.
package com.loopnow.fireworklibrary

import android.content.Context
import android.os.Handler
import android.os.Looper

object FwSDK {

    interface SdkStatusListener {
        fun currentStatus(status: SdkStatus, extra: String)
    }

    /** Reports Initialized on the main looper when both ids are non-empty, else InitializationFailed. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun initialize(context: Context, clientId: String?, userId: String?, listener: SdkStatusListener) {
        val valid = !clientId.isNullOrEmpty() && !userId.isNullOrEmpty()
        Handler(Looper.getMainLooper()).post {
            if (valid) listener.currentStatus(SdkStatus.Initialized, "")
            else listener.currentStatus(SdkStatus.InitializationFailed, "client id and user id are required")
        }
    }
}
