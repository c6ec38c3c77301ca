/*
 * Name and value pair mapped by Gson from same-named JSON keys.
 */
package com.prinedor.proxyclient.model.remote

import com.google.gson.annotations.SerializedName

data class Additionals(
    @SerializedName("name")
    val name: String,
    @SerializedName("value")
    val value: String
)
