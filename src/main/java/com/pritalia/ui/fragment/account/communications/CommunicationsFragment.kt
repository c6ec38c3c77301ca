package com.pritalia.ui.fragment.account.communications

/**
 * Holds the opt-in vocabulary shared with the visitor API.
 */
class CommunicationsFragment {

    enum class OptinType(val type: String) {
        COMMERCIAL("COMMERCIAL"),
        LOYALTY("LOYALTY")
    }

    enum class OptinChannel(val channel: String) {
        SMS("SMS"),
        EMAIL("EMAIL")
    }

    enum class LegalType(val type: String) {
        COMMERCIAL_SMS("COMMERCIAL_SMS")
    }
}
