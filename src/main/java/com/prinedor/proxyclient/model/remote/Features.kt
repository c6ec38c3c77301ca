package com.prinedor.proxyclient.model.remote

import com.google.gson.annotations.SerializedName

data class Features(
    @SerializedName("hasCustomerPositionRecording")
    val hasCustomerPositionRecording: Boolean,

    @SerializedName("hasEstablishments")
    val hasEstablishments: Boolean,

    @SerializedName("hasHomeNews")
    val hasHomeNews: Boolean,

    @SerializedName("hasHomeOffers")
    val hasHomeOffers: Boolean,

    @SerializedName("hasEmailValidation")
    val hasEmailValidation: Boolean,

    //If feature is true -> Client implements "NumberPlate" feature
    @SerializedName("hasNumberPlate")
    val hasNumberPlate: Boolean,

    @SerializedName("hasParking")
    val hasParking: Boolean,

    @SerializedName("hasQueuingService")
    val hasQueuingService: Boolean,

    //If feature is true -> Enables mall ratings
    @SerializedName("hasRatings")
    val hasRatings: Boolean,

    @SerializedName("hasRestaurants")
    val hasRestaurants: Boolean,

    @SerializedName("hasServices")
    val hasServices: Boolean,

    @SerializedName("hasServicesPlus")
    val hasServicesPlus: Boolean,

    @SerializedName("hasSmartart")
    val hasSmartart: Boolean,

    @SerializedName("hasStores")
    val hasStores: Boolean,

    @SerializedName("hasTabBar")
    val hasTabBar: Boolean = false,

    //This is to enable the ClickAndService (C&S) menu
    @SerializedName("hasClickAndService")
    val hasClickAndService: Boolean,

    //This is to enable the Facebook login
    @SerializedName("hasFacebookConnect")
    val hasFacebookConnect: Boolean,

    //This is to enable the Google login
    @SerializedName("hasGoogleConnect")
    val hasGoogleConnect: Boolean,

    //This is to enable the LiveShopping feature
    @SerializedName("hasLiveShopping")
    val hasLiveShopping: Boolean,

    //This is to enable the popup LiveShopping
    @SerializedName("hasLiveShoppingPopup")
    val hasLiveShoppingPopup: Boolean,

    @SerializedName("isPhoneNumberVisible")
    val isPhoneNumberVisible: Boolean = true,

    @SerializedName("useNewLogger")
    val useNewLogger: Boolean,

    //map product configuration
    @SerializedName("map")
    val map: Map,

    @SerializedName("features")
    val features: List<Feature>

)
