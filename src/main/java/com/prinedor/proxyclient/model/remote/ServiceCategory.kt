/*
 * A category of centre services as getServiceCategories returns them, holding its nested services.
 * Gson maps each field from the JSON key named in SerializedName, so renaming a Kotlin field
 * leaves the mapping unchanged. CenterLoyaltyConfig reuses the nested shape.
 */
package com.prinedor.proxyclient.model.remote

import com.google.gson.annotations.SerializedName

data class ServiceCategory(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    //Shown when name is empty
    @SerializedName("genericName")
    val genericName: String,
    @SerializedName("vip")
    val vip: Boolean,
    @SerializedName("nestedServices")
    val nestedServices: List<NestedService>
) {
    /**
     * One service of a category; visualOn and visualOff are nullable, so a service may come with
     * neither visual.
     */
    data class NestedService(
        @SerializedName("id")
        val id: String,
        @SerializedName("title")
        val title: String,
        //Hexadecimal code point of the icon font glyph, e.g. "e900"
        @SerializedName("visualUnicodeOn")
        val visualUnicodeOn: String?,
        @SerializedName("visualOn")
        val visualOn: String?,
        @SerializedName("visualOff")
        val visualOff: String?,
        @SerializedName("isFid")
        val isFid: Boolean
    )
}
