package com.pritalia.ui.activity

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.pritalia.R
import com.pritalia.datas.bean.User
import com.pritalia.event.NavEvent
import com.pritalia.helper.UBSharedPreferencesHelper
import com.pritalia.ui.activity.common.URActivity
import com.pritalia.ui.fragment.account.EditPersonalInformationFragment
import com.pritalia.ui.fragment.common.URContainerFragment
import com.pritalia.ui.fragment.offers.OffersDetailFragment
import com.pritalia.ui.fragment.services.ServicesFragment

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Main screen: shows the screen named by the deep link (app_scheme://services,
 * app_scheme://profile/edit, app_scheme://offers/{id}), the services list without one.
 *
 * Kotlin because of the static getUser(): in Java it would clash with the framework's own
 * ContextWrapper.getUser() of the class path.
 */
class ContainerActivity : URActivity() {

    companion object {
        private const val SHARED_PREF_USER = "com.pritalia.fidelite.SHARED_PREF_USER"

        /**
         * The visitor loaded from the visitor API during this process.
         */
        @JvmField
        var user: User? = null

        /**
         * The loaded visitor, else the one stored at the last sign-in; null when there is none.
         * Its type stays a platform type (Class.cast), so callers dereference it as from Java.
         */
        @JvmStatic
        fun getUser() = User::class.java.cast(user ?: getStoredUser().also { user = it })

        /**
         * The user stored as JSON; null when none is stored.
         */
        @JvmStatic
        fun getStoredUser(): User? =
            UBSharedPreferencesHelper.getString(SHARED_PREF_USER, null)?.let { Gson().fromJson(it, User::class.java) }

        @JvmStatic
        fun isUserConnected(): Boolean =
            !TextUtils.isEmpty(UBSharedPreferencesHelper.getCognitoAccessToken()) && getUser() != null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        if (savedInstanceState == null) {
            showFragment(fragmentOfDeepLink(intent.data))
        }
    }

    private fun fragmentOfDeepLink(data: Uri?): URContainerFragment {
        if (data != null && getString(R.string.app_scheme).equals(data.scheme, ignoreCase = true)) {
            if (data.host == "profile" && data.path == "/edit") {
                return EditPersonalInformationFragment()
            }
            if (data.host == "offers" && data.pathSegments.size == 1) {
                val fragment = OffersDetailFragment()
                fragment.arguments = Bundle().apply { putString("id", data.lastPathSegment) }
                return fragment
            }
        }
        return ServicesFragment()
    }

    private fun showFragment(fragment: URContainerFragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
            .commit()
        findViewById<TextView>(R.id.container_title).text = fragment.getTitle(this)
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGoServiceDetails(event: NavEvent.GoServiceDetailsEvent) {
        Toast.makeText(this, getString(R.string.screens_service_selected, event.bundle.getString("id")),
            Toast.LENGTH_SHORT).show()
    }

    override fun onChangeMainFragment(isMain: Boolean) {
    }
}
