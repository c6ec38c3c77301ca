/*
 * Holds a configuration payload that Gson maps from JSON using the serialized names, and derives
 * feature flags and an id list from its globalFeatures entries. Each derived property returns its
 * default unless ProxyClient.oneConfiguration is non-null, and otherwise scans the features by
 * case-insensitive name.
 */
package com.prinedor.proxyclient.model.remote

import com.google.gson.annotations.SerializedName
import com.prinedor.proxyclient.ProxyClient

data class OneConfigurationData(
    @SerializedName("monocenter")
    val monocenter: Boolean,
    @SerializedName("languages")
    val languages: List<Language>,
    @SerializedName("nbCountries")
    val nbCountries: Int,
    @SerializedName("countries")
    val countries: List<Country>,
    @SerializedName("allCountriesFromOne")
    val allCountriesFromOne: List<Country>,
    @SerializedName("globalFeatures")
    val globalFeature: List<GlobalFeatures>
){

    val isPhoneNumberVisible: Boolean
        get() {
            if (ProxyClient.oneConfiguration != null) {
                // The return inside forEach exits the getter, so the first matching feature
                // decides the result; if nothing matches, the getter returns false.
                globalFeature.forEach { singleFeature ->
                    if (singleFeature.name.equals("isPhoneNumberVisible",true))
                        return singleFeature.isActive
                }
            }
            return false
        }

    val isParkingTabVisible: Boolean
        get() {
            if (ProxyClient.oneConfiguration != null) {
                globalFeature.forEach { singleFeature ->
                    if (singleFeature.name.equals("isParkTabVisible",true))
                        return singleFeature.isActive
                }
            }
            return false
        }

    val cMPIds:List<String>
    get(){

        // A new list is built on each access. Values from every active feature named cmp are
        // appended in order with duplicates kept, and the list stays empty when nothing matches.
        val cMPIds = mutableListOf<String>()
         if (ProxyClient.oneConfiguration != null) {
             globalFeature.forEach { singleFeature ->
                 if (singleFeature.name.equals("cmp",true)){
                     if (singleFeature.isActive){
                         singleFeature.additionals.forEach { additionals ->
                             cMPIds.add(additionals.value)
                         }
                     }

                 }
            }
        }
        return cMPIds
    }
}
