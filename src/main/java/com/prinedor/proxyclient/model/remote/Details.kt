/*
 * Centre details read by Centre.getCenterColor, which parses color and uses the default centre
 * colour when it is empty or not a colour.
 */
package com.prinedor.proxyclient.model.remote

import com.google.gson.annotations.SerializedName

data class Details(
    @SerializedName("pcCode")
    val pcCode: String,
    @SerializedName("name")
    val name: String,
    //Centre colour as "#RRGGBB"
    @SerializedName("color")
    val color: String?,
    @SerializedName("isWestfield")
    val isWestfield: Boolean,
    @SerializedName("logo")
    val logo: String?
)
