// Stand-in for the marketing push SDK's push module: push opt-in, device registration and region messaging, kept in memory.
package com.salesforce.marketingcloud

import android.os.Handler
import android.os.Looper
import com.salesforce.marketingcloud.sfmcsdk.InitializationStatus
import java.util.UUID

class PushModuleInterface internal constructor() {
    val registrationManager = RegistrationManager()
    val pushMessageManager = PushMessageManager(registrationManager)
    val regionMessageManager = RegionMessageManager()
    var initializationStatus = InitializationStatus(0, false)
        internal set
    var config: MarketingCloudConfig? = null
        internal set

    internal fun applyConfig(config: MarketingCloudConfig, status: InitializationStatus) {
        this.config = config
        initializationStatus = status
        regionMessageManager.isGeofenceMessagingEnabled = config.geofencingEnabled
        regionMessageManager.isProximityMessagingEnabled = config.proximityEnabled
    }
}

/** The push opt-in is part of the registration: a change is announced like a registration change. */
class PushMessageManager internal constructor(private val registrationManager: RegistrationManager) {
    var isPushEnabled = false
        private set

    fun enablePush() = setPush(true)

    fun disablePush() = setPush(false)

    private fun setPush(enabled: Boolean) {
        if (enabled == isPushEnabled) return
        isPushEnabled = enabled
        registrationManager.announce()
    }
}

class RegionMessageManager internal constructor() {
    var isGeofenceMessagingEnabled = false
        internal set
    var isProximityMessagingEnabled = false
        internal set

    fun enableGeofenceMessaging() {
        isGeofenceMessagingEnabled = true
    }

    fun disableGeofenceMessaging() {
        isGeofenceMessagingEnabled = false
    }

    fun enableProximityMessaging() {
        isProximityMessagingEnabled = true
    }

    fun disableProximityMessaging() {
        isProximityMessagingEnabled = false
    }
}

/** What the device is registered with: contact key, tags and attributes. */
data class Registration(val contactKey: String?, val tags: Set<String>, val attributes: Map<String, String>)

class RegistrationManager internal constructor() {
    /**
     * A fresh random id is made each time this manager is built, whereas the real SDK keeps one
     * device id across launches.
     */
    val deviceId: String = UUID.randomUUID().toString()
    private var registration = Registration(null, emptySet(), emptyMap())
    private val listeners = mutableListOf<RegistrationEventListener>()

    val contactKey get() = registration.contactKey
    val tags get() = registration.tags
    val attributes get() = registration.attributes

    fun interface RegistrationEventListener {
        fun onRegistrationReceived(registration: Registration)
    }

    fun registerForRegistrationEvents(listener: RegistrationEventListener) {
        listeners.add(listener)
    }

    fun edit() = Editor()

    internal fun announce() {
        val current = registration
        Handler(Looper.getMainLooper()).post {
            listeners.toList().forEach { it.onRegistrationReceived(current) }
        }
    }

    /** Changes made here take effect on commit(); a commit that changes the registration is announced on the main looper. */
    inner class Editor internal constructor() {
        private var contactKey = registration.contactKey
        private val tags = registration.tags.toMutableSet()
        private val attributes = registration.attributes.toMutableMap()

        fun setContactKey(value: String) = apply { contactKey = value }
        fun addTag(tag: String) = apply { tags.add(tag) }
        fun addTags(values: Collection<String>) = apply { tags.addAll(values) }
        fun removeTag(tag: String) = apply { tags.remove(tag) }
        fun clearTags() = apply { tags.clear() }
        fun setAttribute(key: String, value: String) = apply { attributes[key] = value }
        fun clearAttributes() = apply { attributes.clear() }

        /**
         * Returns nothing and cannot fail, unlike the real editor's commit, which returns a
         * boolean.
         */
        fun commit() {
            val updated = Registration(contactKey, tags.toSet(), attributes.toMap())
            if (updated == registration) return
            registration = updated
            announce()
        }
    }
}
