/*
 * Shows a dialog asking whether to make a chosen shopping center the user's favorite, stores the
 * choice and, on acceptance, sends it to the API before running the caller's redirect callback.
 * The public entry point builds the dialog; Accept hands off to the private update call; its error
 * paths go through a shared toast-and-log helper. The update call reads the stored selected center
 * back from preferences, so Accept must store the center before starting it. getString resolves
 * every dialog text from the center lexical, then the app lexical, with the caller's arguments
 * formatted in.
 */
package com.pritalia.ui.utils

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast

import com.pritalia.BuildConfig
import com.pritalia.R
import com.pritalia.databinding.ViewAddPrefCenterMustAcceptCommercialEmailBinding
import com.pritalia.datas.DataManager
import com.pritalia.datas.bean.VisitorCenterOnlyFavorite
import com.pritalia.datas.bean.VisitorApi.VisitorResponse
import com.pritalia.helper.Logger
import com.pritalia.helper.SalesforceUtils
import com.pritalia.helper.UBOneSharedPreferencesHelper
import com.pritalia.ui.activity.ContainerActivity
import com.pritalia.ui.activity.SplashActivity
import com.pritalia.ui.fragment.common.URFragment
import com.pritalia.webservice.service.ServiceProxy
import com.prinedor.proxyclient.ProxyClient
import com.prinedor.proxyclient.model.remote.CenterConfiguration

import kotlin.jvm.JvmStatic

import retrofit2.Response

import rx.Subscriber

object AddAsPreferredSCDialogUtils {

    private val LOGGER = Logger.getLogger(AddAsPreferredSCDialogUtils::class.java)

    /**
     * JvmStatic lets Java callers invoke this without the INSTANCE reference. The caller must pass
     * a non-null activity whenever fragment is null, or the context lookup throws.
     */
    @JvmStatic
    fun displayAddSCAsAPreferredSCAlertDialog(
        fragment: URFragment?,
        appCompatActivity: SplashActivity?,
        newSelectedCenterConfig: CenterConfiguration,
        mDataManager: DataManager,
        mServiceProxy: ServiceProxy?,
        redirectToNextScreen: (() -> Unit)
    ) {
        // True only for build variants whose application id contains ".one"; it matters only when
        // a fragment is passed.
        val isFromOneApp = BuildConfig.APPLICATION_ID.contains(".one")
        //For UBOne, dialog is displayed to add the selected shopping center as favourite
        if ((fragment == null || (fragment.isVisible && isFromOneApp))) {
            val context = fragment?.context ?: appCompatActivity!!
            // Null when the fragment has no attached context, in which case the setContentView
            // call below throws.
            val dialog =
                if (fragment != null) fragment.context?.let {
                    Dialog(
                        it,
                        R.style.StyleSmartParking_CVV_HintDialog
                    )
                }
                else appCompatActivity?.let {
                    Dialog(
                        it,
                        R.style.StyleSmartParking_CVV_HintDialog
                    )
                }
            val view =
                LayoutInflater.from(context).inflate(
                    R.layout.view_add_pref_center_must_accept_commercial_email,
                    null,
                    false
                )
            dialog!!.setContentView(view)
            val binding = ViewAddPrefCenterMustAcceptCommercialEmailBinding.bind(view)

            binding.tvTitle.text =
                getString(context, "dialog.add.sc.as.favourite.sc.title")
            binding.tvBody.text = getString(
                context,
                "dialog.add.sc.as.favourite.sc.desc"
            )
            binding.btnAccept.text =
                getString(context, "dialog.add.sc.as.favourite.sc.add_this_sc")
            binding.btnRefuse.text =
                getString(context, "dialog.add.sc.as.favourite.sc.no_thanks")

            binding.ivClose.visibility = View.VISIBLE
            // Accept always stores the center; it does not redirect itself, since
            // redirectToNextScreen runs only from the update response.
            binding.btnAccept.setOnClickListener {
                // Save the selected center config
                UBOneSharedPreferencesHelper.setSelectedCenter(newSelectedCenterConfig);
                //To make the selected center as preferred, update the center list at API
                val centerModel = VisitorCenterOnlyFavorite(
                    newSelectedCenterConfig.pcCode,
                    true
                )
                callUpdatePreferredShoppingCenter(fragment, appCompatActivity, centerModel, mDataManager, mServiceProxy, redirectToNextScreen)
                dialog.dismiss()
            }
            // Refusing stores the center only when it opens inside the app; the redirect runs
            // either way.
            binding.btnRefuse.setOnClickListener {
                dialog.dismiss()
                if (newSelectedCenterConfig.openInsideApp) {
                    // Save the selected center config
                    UBOneSharedPreferencesHelper.setSelectedCenter(newSelectedCenterConfig);
                }
                redirectToNextScreen()
            }
            // Closing behaves exactly like refusing.
            binding.ivClose.setOnClickListener {
                dialog.dismiss()
                if (newSelectedCenterConfig.openInsideApp) {
                    // Save the selected center config
                    UBOneSharedPreferencesHelper.setSelectedCenter(newSelectedCenterConfig);
                }
                redirectToNextScreen()
            }
            // Back presses and outside taps cannot dismiss the dialog, so the user must pick one
            // of the three controls.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            dialog.show()
        }
    }

    /**
     * Does nothing unless a user object exists and is connected; in that case neither the request
     * nor the redirect happens.
     */
    private fun callUpdatePreferredShoppingCenter(
        fragment: URFragment?,
        appCompatActivity: SplashActivity?,
        centerModel : VisitorCenterOnlyFavorite,
        mDataManager: DataManager,
        mServiceProxy: ServiceProxy?,
        redirectToNextScreen: () -> Unit
    ) {
        val context = fragment?.context ?: appCompatActivity!!
        ContainerActivity.user?.let {
            if (ContainerActivity.isUserConnected()) {
                fragment?.showLoader()
                // Forces the favorite flag on whatever the caller built.
                centerModel.favorite = true
                // The marketing tag is set before the request, so it stays set even if the request
                // fails.
                SalesforceUtils.addPreferredSCIntoSFMCTag(centerModel.pcCode)
                mDataManager.updatePreferredShoppingCenter(centerModel)
                    .subscribe(object : Subscriber<Response<VisitorResponse<Void>>>() {
                        override fun onCompleted() {}
                        // A transport failure removes the loader and reports the error but never
                        // redirects.
                        override fun onError(e: Throwable) {
                            fragment?.removeLoader()
                            handleErrorMessageAndShowToast(e.message, "callUpdatePreferredShoppingCenter", fragment, mServiceProxy)
                        }

                        override fun onNext(it: Response<VisitorResponse<Void>>) {
                            // Codes from 400 report the error; every code redirects, since the
                            // center is already stored. The loader removal and migration below
                            // run for any code.
                            if (it.code() >= 400) {
                                handleErrorMessageAndShowToast(it.message(), "callUpdatePreferredShoppingCenter", fragment, mServiceProxy)
                            }
                            redirectToNextScreen()
                            fragment?.removeLoader()
                            // Reads the center back from preferences, which Accept wrote just
                            // before this call.
                            val pcCode = UBOneSharedPreferencesHelper.getSelectedCenter().pcCode
                            SalesforceUtils.migrateCheckForSalesForceBU(context,pcCode, "", mDataManager)
                        }
                    })
            }
        }
    }

    /**
     * Errors are shown only for a visible fragment; on the activity path they are dropped without
     * toast, technical log or logger entry.
     */
    private fun handleErrorMessageAndShowToast(errorMessage: String?, apiFunctionName : String, fragment: URFragment?, mServiceProxy: ServiceProxy?) {
        if (fragment == null || !fragment.isVisible) return
        fragment.runOnUiThread {
            try {
                //show error message
                Toast.makeText(fragment.requireContext(), if (TextUtils.isEmpty(errorMessage)) fragment.getString("premium.bank.connection.error") else errorMessage, Toast.LENGTH_SHORT).show()
                // Technical logs go out only when the user has a non-empty email and a service
                // proxy was passed.
                if (ContainerActivity.user?.email.isNullOrEmpty().not() && mServiceProxy != null) {
                    mServiceProxy.sendTechnicalErrorLogs(apiFunctionName, ContainerActivity.user?.email)
                }
                LOGGER.e("PreferredShoppingCenterFragment: $errorMessage")
            }
            catch (e: Exception) {}
        }
    }

    /**
     * @return lexical string
     */
    fun getString(context: Context, key: String, vararg formatArgs: Any): String {
        // Stays empty when neither lexical is loaded, so the caller gets "".
        var formattedValue = ""
        // The center lexical takes priority; the app lexical is used only when no center lexical
        // exists.
        if (ProxyClient.getCenterLexical() != null) {
            var lexicalValue = ProxyClient.getCenterLexical()?.get(key)
            if (lexicalValue == null) {
                // A key missing from the center lexical falls back to an Android string resource
                // of the same name, and then to the raw key itself.
                val resId = context.resources.getIdentifier(key, "string", context.packageName)
                lexicalValue = if (resId != 0) context.getString(resId) else key
            }
            //Escapes every '%' not followed by a digit, a trailing one included, keeping an escaped "%%", so only positional specifiers such as %1$s are formatted.
            val escapedValue = lexicalValue!!.replace("%%?(?!\\d)".toRegex(), "%%")
            // Example: "50% off %1$s" becomes "50%% off %1$s", and with argument "X" formats to
            // "50% off X".
            formattedValue = String.format(escapedValue, *formatArgs)
        } else if (ProxyClient.getOneLexical() != null) {
            // Unlike the center branch, a key missing from the app lexical returns "" with no
            // resource or key fallback.
            val lexicalValue = ProxyClient.getOneLexical()?.get(key) ?: return ""
            //Escapes every '%' not followed by a digit, a trailing one included, keeping an escaped "%%", so only positional specifiers such as %1$s are formatted.
            val escapedValue = lexicalValue.replace("%%?(?!\\d)".toRegex(), "%%")
            formattedValue = String.format(escapedValue, *formatArgs)
        }
        return formattedValue
    }
}
