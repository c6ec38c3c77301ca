/*
 * Map provider and URL from the JSON; either may be missing.
 */
package com.prinedor.proxyclient.model.remote

import com.google.gson.annotations.SerializedName

data class Map(
    @SerializedName("provider")
    val provider: String?,
    @SerializedName("url")
    val url: String?
)
