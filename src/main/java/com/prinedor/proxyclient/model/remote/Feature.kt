/*
 * A feature name paired with its active flag from the JSON.
 */
package com.prinedor.proxyclient.model.remote

import com.google.gson.annotations.SerializedName

data class Feature(
    @SerializedName("name")
    val name: String,
    @SerializedName("active")
    val active: Boolean
)
