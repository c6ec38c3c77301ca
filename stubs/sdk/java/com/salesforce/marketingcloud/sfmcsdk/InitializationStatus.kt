// Stand-in for the marketing push SDK's initialisation result (1 success, -1 failure).
package com.salesforce.marketingcloud.sfmcsdk

class InitializationStatus(val status: Int, private val locationsError: Boolean) {

    /** True when geofencing or proximity was asked for without the fine location permission. */
    fun locationsError() = locationsError
}
