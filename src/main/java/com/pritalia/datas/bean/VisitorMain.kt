package com.pritalia.datas.bean

/**
 * Patch body for the visitor. Gson leaves null fields out, so only the set fields are sent.
 */
class VisitorMain {
    var firstName: String? = null
    var lastName: String? = null
    var gender: String? = null
    var birthYear: Int? = null
    var birthMonth: Int? = null
    var birthDay: Int? = null
    var addressZipCode: String? = null
    var phone: String? = null
    var mobileLocale: String? = null
}
