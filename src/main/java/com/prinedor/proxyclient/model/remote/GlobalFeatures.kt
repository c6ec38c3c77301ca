/*
 * Holds one global feature parsed by Gson: its active flag, its name and its Additionals entries.
 */
package com.prinedor.proxyclient.model.remote

import com.google.gson.annotations.SerializedName

/**
 * Gson fills isActive from the JSON key "active", so renaming the property does not change
 * parsing.
 */
data class GlobalFeatures(
        @SerializedName("active")
        val isActive: Boolean,
        @SerializedName("name")
        val name: String,
        @SerializedName("additionals")
        val additionals: List<Additionals>
)
