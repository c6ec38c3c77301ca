package com.prinedor.proxyclient.model.remote

import com.google.gson.annotations.SerializedName

/**
 * Keep the centre list sixth: callers read it as component6().
 */
data class Country(
    @SerializedName("countryCode")
    val countryCode: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("flag")
    val flag: String?,
    @SerializedName("latitude")
    val latitude: Double,
    @SerializedName("longitude")
    val longitude: Double,
    @SerializedName("centers")
    val centers: List<CenterConfiguration>
)
