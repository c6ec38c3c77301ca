/*
 * Envelope whose data key holds the centre's ConfigurationData.
 */
package com.prinedor.proxyclient.model.remote

import com.google.gson.annotations.SerializedName

data class AppConfiguration(
    @SerializedName("data")
    val data: ConfigurationData
)
