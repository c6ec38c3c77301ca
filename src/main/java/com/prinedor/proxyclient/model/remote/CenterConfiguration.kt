/*
 * One centre entry as Gson reads it, for example from a Country's centers list. Nullable types
 * mark keys the JSON may leave out. Since the class has no no-argument constructor, Gson fills it
 * without running the constructor, so a missing non-null key such as bundleId still reads as null.
 */
package com.prinedor.proxyclient.model.remote

import com.google.gson.annotations.SerializedName

data class CenterConfiguration(
    @SerializedName("pcCode")
    val pcCode: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("protocol")
    val protocol: String?,
    @SerializedName("countryCode")
    val countryCode: String,
    @SerializedName("westfield")
    val westfield: Boolean,
    //If false -> the centre has its own app, found by bundleId, else storeLink
    @SerializedName("openInsideApp")
    val openInsideApp: Boolean,
    @SerializedName("bundleId")
    val bundleId: String,
    @SerializedName("storeLink")
    val storeLink: String?,
    @SerializedName("latitude")
    val latitude: Double,
    @SerializedName("longitude")
    val longitude: Double,
    @SerializedName("logo")
    val logo: String?
)
