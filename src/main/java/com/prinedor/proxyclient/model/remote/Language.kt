/*
 * One language entry from the JSON: code, display name and defaultLanguage flag.
 */
package com.prinedor.proxyclient.model.remote

import com.google.gson.annotations.SerializedName

data class Language(
    @SerializedName("code")
    val code: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("defaultLanguage")
    val defaultLanguage: Boolean
)
