/*
 * The centre configuration that ProxyClient.setAppConfiguration stores; features may be absent.
 */
package com.prinedor.proxyclient.model.remote

import com.google.gson.annotations.SerializedName

data class ConfigurationData(
    @SerializedName("details")
    val details: Details,
    @SerializedName("features")
    val features: Features?
)
