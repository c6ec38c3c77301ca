/*
 * Push settings that PushConfiguration carries under data and ProxyClient keeps as
 * pushConfiguration; each field is nullable, so any may be missing.
 */
package com.prinedor.proxyclient.model.remote

import com.google.gson.annotations.SerializedName

data class Salesforce(
    @SerializedName("appId")
    val appId: String?,
    @SerializedName("accessToken")
    val accessToken: String?,
    @SerializedName("fcmSenderId")
    val fcmSenderId: String?,
    @SerializedName("marketingCloudServerUrl")
    val marketingCloudServerUrl: String?,
    @SerializedName("mId")
    val mId: String?
)
