/*
 * Envelope whose data key holds the OneConfigurationData.
 */
package com.prinedor.proxyclient.model.remote

import com.google.gson.annotations.SerializedName

data class AppOneConfiguration(
    @SerializedName("data")
    val data: OneConfigurationData
)
