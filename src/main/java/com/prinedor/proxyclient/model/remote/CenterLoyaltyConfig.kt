/*
 * Loyalty services of a centre, in ServiceCategory's nested service shape.
 */
package com.prinedor.proxyclient.model.remote

import com.google.gson.annotations.SerializedName

data class CenterLoyaltyConfig(
    @SerializedName("services")
    val services: List<ServiceCategory.NestedService>
)
