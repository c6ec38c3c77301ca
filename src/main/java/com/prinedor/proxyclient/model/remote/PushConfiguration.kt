package com.prinedor.proxyclient.model.remote

import com.google.gson.annotations.SerializedName

/**
 * Keep data second: callers destructure it as (_, salesforce).
 */
data class PushConfiguration(
    @SerializedName("status")
    val status: String?,
    @SerializedName("data")
    val data: Salesforce?
)
