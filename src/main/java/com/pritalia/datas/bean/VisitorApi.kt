/*
 * Groups visitor API payloads: a response wrapper around nullable data and message, opt-in records
 * whose JSON key "active" maps to isActive, and legal texts.
 */
package com.pritalia.datas.bean

import com.google.gson.annotations.SerializedName

class VisitorApi {

    class VisitorResponse<T>(val data: T?, val message: String? = null)

    data class CustomerOptinsModel(
        @SerializedName("active") var isActive: Boolean,
        var legalTextId: Int,
        var optinId: Int?,
        var optinChannel: String?,
        var optinType: String?
    )

    data class LegalTextModel(val id: Int, val type: String, val optinDisplayText: String?)
}
