/*
 * Lets a signed-in user edit gender, first and last name, birth date, post code and, when the
 * remote configuration allows it, a phone number, then saves them with a patch request and syncs
 * the commercial SMS opt-in with a checkbox. Setup attaches listeners first and then fills the
 * form from ContainerActivity.getUser(), so the text watchers copy the stored values into
 * updatedUser, the object sent on submit. Each resume reloads legal texts and existing optins
 * together, and LiveData observers bind the SMS legal text and the checkbox state from them. After
 * a successful patch, a checked box starts a create optin call, an unchecked box deletes the
 * matching active optin, and the screen closes. Field checks show inline errors on focus loss,
 * while onAllFieldsFilled keeps the submit button's enabled state current.
 */
package com.pritalia.ui.fragment.account

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.MutableLiveData

import com.google.android.material.textfield.TextInputLayout
import com.pritalia.R
import com.pritalia.databinding.FragmentPersonalInfoEditProfileBinding
import com.pritalia.datas.bean.GenderEnum
import com.pritalia.datas.bean.VisitorApi.CustomerOptinsModel
import com.pritalia.datas.bean.VisitorApi.LegalTextModel
import com.pritalia.datas.bean.VisitorApi.VisitorResponse
import com.pritalia.datas.bean.VisitorMain
import com.pritalia.helper.Logger
import com.pritalia.helper.Utils
import com.pritalia.helper.VisitorHelper
import com.pritalia.ui.activity.ContainerActivity
import com.pritalia.ui.fragment.account.communications.CommunicationsFragment
import com.pritalia.ui.fragment.common.URContainerFragment
import com.pritalia.ui.utils.DateUtils
import com.pritalia.ui.utils.LoyaltyUtils
import com.prinedor.proxyclient.ProxyClient
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.Phonenumber
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import retrofit2.Response

import rx.Observer
import rx.Subscription

class EditPersonalInformationFragment : URContainerFragment() {
    /**
     * Read once from the remote configuration during setup; it decides whether the phone row is
     * shown and whether the phone and country checks take part in enabling the submit button.
     */
    private var isPhoneNumberVisible: Boolean = false
    private val LOGGER = Logger.getLogger(EditPersonalInformationFragment::class.java)
    /**
     * Kept so onDestroyView can unsubscribe the patch request.
     */
    private var subscribePatchVisitor: Subscription? = null
    /**
     * Written by every check method; each call overwrites it, so it only reflects the field
     * checked last.
     */
    var mIsValid = false
    lateinit var binding: FragmentPersonalInfoEditProfileBinding

    override fun getTitle(ctx: Context): String = getString("personal.information.profile")
    override fun getMainLayoutId(): Int = R.layout.fragment_personal_info_edit_profile

    /**
     * Unsubscribes the patch call and clears the legal text and optin loads so their callbacks do
     * not reach the binding after the view is gone.
     */
    override fun onDestroyView() {
        subscribePatchVisitor?.unsubscribe()
        compositeDisposable.clear()
        super.onDestroyView()
    }

    /**
     * Handles for the delete and create optin requests that start after a successful patch.
     */
    private var subscriptionForDeleteCustomerOptins: Subscription? = null
    /**
     * Holds the zipped legal text and optin load; clear, unlike dispose, leaves it usable, so the
     * next resume can add a new load.
     */
    private val compositeDisposable = CompositeDisposable()
    private var subscriptionForCreateCustomerOptins: Subscription? = null
    /**
     * Filled from a background thread with postValue; the observers registered in onCreate receive
     * the value on the main thread while the fragment is at least started.
     */
    var legalTextModelLiveData = MutableLiveData<Response<VisitorResponse<List<LegalTextModel>>>>()
    var customerOptinsModelLiveData = MutableLiveData<Response<VisitorResponse<List<CustomerOptinsModel>>>>()
    /**
     * Optins known for this visitor: replaced by bindCustomerOptins and appended to by a
     * successful create; the delete path searches it for the id of an active optin.
     */
    var existingOptinModelList = ArrayList<CustomerOptinsModel>()
    /**
     * Source of the SMS legal display text and of the legal text id placed on the optin built
     * after a patch.
     */
    var legalTextModelList = ArrayList<LegalTextModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered once, with the fragment as lifecycle owner, before any view exists; each
        // posted value binds into the binding that is current at that time.
        legalTextModelLiveData.observe(this) { bindLegalText(it) }
        customerOptinsModelLiveData.observe(this) { bindCustomerOptins(it) }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen fetches legal texts and optin states
        // again and overwrites the checkbox with the server value.
        loadLegalTextAndOptins()
    }

    override fun afterSetContentView() {
        // Binds to the root view already inflated from getMainLayoutId; every later binding access
        // depends on this having run.
        binding = DataBindingUtil.bind(view!!)!!
        val config = ProxyClient.oneConfiguration
        // A missing configuration or flag counts as false, which hides the phone row.
        isPhoneNumberVisible = config?.data?.isPhoneNumberVisible == true
        binding.tvBirthdate.setOnClickListener { openBirthDatePicker() }
        // Shows the SMS opt-in box as soon as a number is typed; clearing the field hides it and
        // unchecks the opt-in. mPhoneNumberTextChanged is attached to the same field below, and
        // both watchers run on every edit.
        binding.etPhoneNumber.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                if (s.isNotEmpty()) {
                    checkPhoneNumber(binding.etPhoneNumber.text.toString())
                    if (binding.optinSmsBox.isGone) {
                        binding.optinSmsBox.isVisible = true
                    }
                }else {
                    binding.optinSmsBox.isGone = true
                    binding.optinSmsUs.isChecked = false
                }
            }

        })
        // First name, last name and post code are validated only when focus leaves the field;
        // while typing, their watchers only clear the error.
        binding.etFirstName.setOnFocusChangeListener { v, hasFocus ->
            when {
                hasFocus.not() -> checkFirstName(binding.etFirstName.text.toString())
            }
        }
        binding.etLastName.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                checkLastName(binding.etLastName.text.toString())
            }
        }
        binding.etPostCode.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                checkPostCode(binding.etPostCode.text.toString())
            }
        }
        binding.etPhoneNumber.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                checkPhoneNumber(binding.etPhoneNumber.text.toString())
                // The SMS opt-in can be toggled only while a number is present.
                binding.optinSmsUs.isEnabled = !(binding.etPhoneNumber.text?.isEmpty() == true)
            }
        }
        binding.etFirstName.addTextChangedListener(mFirstNameTextChanged)
        binding.etLastName.addTextChangedListener(mLastNameTextChanged)
        binding.etPostCode.addTextChangedListener(mPostCodeTextChanged)
        binding.etPhoneNumber.addTextChangedListener(mPhoneNumberTextChanged)
        // State before the form is filled; fillUIWithExistingData enables the box again when it
        // restores a stored number.
        if (binding.etPhoneNumber.text?.isEmpty() == true) {
            binding.optinSmsUs.isEnabled = false
        }
        // Rebuilds the phone when the country changes, but only if digits were already typed; the
        // picker's code string is followed directly by the digits, so "33" and "612345678" give
        // "33612345678".
        binding.etCountryPicker.setOnCountryChangeListener {
            if (requireView().findViewById<AppCompatEditText>(R.id.etPhoneNumber).text?.isNotEmpty() == true) {
                updatedUser.phone =
                    binding.etCountryPicker.selectedCountryCode + binding.etPhoneNumber.text
                updatedUser.mobileLocale = binding.etCountryPicker.selectedCountryNameCode
            }

        }
        // Has to run after the watchers above are attached: its setText calls fire them, which
        // copies the stored names, post code and phone into updatedUser so an unchanged form still
        // submits them.
        fillUIWithExistingData()
        binding.btnCancel.setOnClickListener {
            requireActivity().onBackPressed()
        }
        binding.btnSubmit.setOnClickListener {
            // Gender is read only at submit time: male and female send their enum label in
            // lowercase, and any other choice sends "u".
            if (binding.rbMale.isChecked) {
                updatedUser.gender = GenderEnum.MALE.label.lowercase(Locale.getDefault())
            } else if (binding.rbFemale.isChecked) {
                updatedUser.gender = GenderEnum.FEMALE.label.lowercase(Locale.getDefault())
            } else {
                updatedUser.gender = "u"
            }
            callPatchVisitorAPI()
        }
        // When no number was restored, no watcher fired, so this sets the opt-in box state
        // explicitly; with a restored number it repeats what the phone watcher already did.
        if (binding.etPhoneNumber.text!!.isNotEmpty()) {
            checkPhoneNumber(binding.etPhoneNumber.text.toString())
            if (binding.optinSmsBox.isGone) {
                binding.optinSmsBox.isVisible = true
            }
        } else {
            binding.optinSmsBox.isGone = true
            binding.optinSmsUs.isChecked = false
        }

    }

    /**
     * Shared by fillUIWithExistingData and the date picker: the stored birth date seeds it, and
     * the picker opens on it and writes the chosen date back into it.
     */
    val calendar: Calendar = Calendar.getInstance()
    /**
     * Patch payload, built up piece by piece by the watchers, the country listener, the date
     * picker, the fill step and the submit handler.
     */
    var updatedUser = VisitorMain()


    private fun openBirthDatePicker() {
        // The latest selectable birth date is today's day and month 16 years back; in year Y the
        // picker stops at the same day in Y − 16.
        val maxDate = Calendar.getInstance()
        maxDate.set(Calendar.YEAR, maxDate.get(Calendar.YEAR) - 16)
        val datePickerDialog = DatePickerDialog(
            requireContext(),
            { _, year, monthOfYear, dayOfMonth ->
                calendar[Calendar.YEAR] = year
                calendar[Calendar.MONTH] = monthOfYear
                calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                val dateFormat: DateFormat = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
                binding.tvBirthdate.text = DateUtils.getReadableTime(
                    calendar.time.time,
                    dateFormat
                )
                // Calendar months start at 0 while updatedUser stores months starting at 1, so
                // March is read as 2 and saved as 3.
                updatedUser.birthYear = calendar[Calendar.YEAR]
                updatedUser.birthMonth = calendar[Calendar.MONTH] + 1
                updatedUser.birthDay = calendar[Calendar.DAY_OF_MONTH]
                // The birth date text has just changed, so the submit button is evaluated again.
                onAllFieldsFilled()

            },
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        )
        datePickerDialog.datePicker.maxDate = maxDate.time.time
        datePickerDialog.show()
    }


    private fun loadLegalTextAndOptins() {
        // One shared loader covers both requests; zip emits only after both calls succeed, and
        // only that success path hides the loader.
        showOptinsLoaders()
        compositeDisposable.add(
                Single.zip(
                    mDataManager.latestLegalTexts,
                    mDataManager.customerOptins
                )
                { legalTexts, optins ->
                    legalTextModelLiveData.postValue(legalTexts)
                    // Both responses are posted before the loader is hidden; the zip function
                    // returns Unit because only these side effects matter.
                    customerOptinsModelLiveData.postValue(optins)
                    runOnUiThread { removeOptinsLoaders() }
                    Unit
                }.onErrorReturn {
                    runOnUiThread { handleErrorMessageAndShowToast(
                        it.localizedMessage,
                        "callCustomerOptinsAPIAndLegalText"
                    ) }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                    .doOnError {
                        handleErrorMessageAndShowToast(
                            it.localizedMessage,
                            "callCustomerOptinsAPIAndLegalText"
                        )
                    }
                    .subscribe(
                        { },
                        {
                            handleErrorMessageAndShowToast(
                                it.localizedMessage,
                                "callCustomerOptinsAPIAndLegalText"
                            )
                        })
        )
    }

    /**
     * With no model, or with a commercial optin, shows the single shared loader; any other optin
     * type leaves it unchanged.
     */
    private fun showOptinsLoaders(optinsModel: CustomerOptinsModel? = null) {
        when {
            optinsModel == null -> {
                binding.loadEditProfil.visibility = View.VISIBLE
            }
            optinsModel.optinType
                    == CommunicationsFragment.OptinType.COMMERCIAL.type -> {
                binding.loadEditProfil.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Same rule as showOptinsLoaders; INVISIBLE keeps the loader's space in the layout.
     */
    private fun removeOptinsLoaders(optinsModel: CustomerOptinsModel? = null) {
        when {
            optinsModel == null -> {
                binding.loadEditProfil.visibility = View.INVISIBLE
            }
            optinsModel.optinType == CommunicationsFragment.OptinType.COMMERCIAL.type -> {
                binding.loadEditProfil.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Uses the first legal text whose type matches; when none of that type is loaded, the text is
     * empty.
     */
    private fun getLegalTextOptinDisplayTextByType(type: CommunicationsFragment.LegalType): String {
        val legalTexts = legalTextModelList.filter { it.type == type.type }
        return legalTexts.firstOrNull()?.optinDisplayText ?: ""
    }

    /**
     * Returns -1 when no legal text of that type is loaded, and that value then goes into the
     * optin model built after a patch.
     */
    private fun getLegalTextIdTextByType(type: CommunicationsFragment.LegalType): Int {
        val legalTexts = legalTextModelList.filter { it.type == type.type }
        return if (legalTexts.isNotEmpty()) {
            legalTexts[0].id
        } else -1
    }

    private fun bindLegalText(legalTexts: Response<VisitorResponse<List<LegalTextModel>>>) {
        // Only a 200 response replaces the list and the SMS legal text; any other code keeps the
        // previous text and shows no error.
        if (legalTexts.code() == 200) {
            legalTextModelList.clear()
            legalTextModelList = legalTexts.body()!!.data as ArrayList<LegalTextModel>
            Utils.setTextViewHtml(
                binding.tvCommercialSms,
                getLegalTextOptinDisplayTextByType(CommunicationsFragment.LegalType.COMMERCIAL_SMS),
                activity
            )
            removeOptinsLoaders()
        }
    }

    private fun bindCustomerOptins(visitorResponse: Response<VisitorResponse<List<CustomerOptinsModel>>>) {
        // Cleared before the status check, so a failed response leaves the list empty.
        existingOptinModelList.clear()
        when {
            // 204 is treated like 200 here, its missing body as no optins.
            visitorResponse.code() == 200 ||
                    visitorResponse.code() == 204 -> {
                existingOptinModelList =
                    ArrayList(visitorResponse.body()?.data.orEmpty())
                existingOptinModelList.forEach {
                    // Type and channel are compared ignoring case; if several commercial SMS
                    // optins exist, the last one in the list sets the checkbox, and an empty list
                    // leaves it as it was.
                    if (it.optinType?.equals(
                            CommunicationsFragment.OptinType.COMMERCIAL.type,
                            ignoreCase = true
                        ) == true
                        &&
                        it.optinChannel?.equals(
                            CommunicationsFragment.OptinChannel.SMS.channel,
                            ignoreCase = true
                        ) == true
                    ) {
                        binding.optinSmsUs.isChecked = it.isActive
                    }
                }
            }
            else -> {
                handleErrorMessageAndShowToast(
                    VisitorHelper.getVisitorErrorMessage(visitorResponse),
                    "callCustomerOptinsAPI"
                )
            }
        }
    }

    private fun handleErrorMessageAndShowToast(errorMessage: String?, apiFunctionName: String) {
        // Does nothing once the fragment is not visible, which includes callbacks that arrive
        // after the screen has closed.
        if (isVisible.not()) return
        // Any exception from the toast, the log call or the context lookup is caught and dropped,
        // so reporting an error cannot crash the caller.
        try {
            Toast.makeText(
                requireContext(), TextUtils.isEmpty(errorMessage).let {
                    if (it)
                        getString("premium.bank.connection.error")
                    else
                        errorMessage
                }, Toast.LENGTH_SHORT
            ).show()
            // Technical error logs are sent only for a user with a non-empty email, and
            // apiFunctionName names the request in that log.
            if (ContainerActivity.getUser() != null && !TextUtils.isEmpty(
                    ContainerActivity.getUser()!!.email
                )
            ) {
                mServiceProxy.sendTechnicalErrorLogs(
                    apiFunctionName,
                    ContainerActivity.getUser()!!.email
                )
            }
            LOGGER.e("CommunicationsFragment: $errorMessage")
        } catch (ignored: Exception) {
        }
    }

    /**
     * isAddOptinCalled true creates optinsModel; false looks for an active optin with the same
     * channel and type and deletes it. Nothing is sent unless ContainerActivity reports a
     * connected user.
     */
    private fun callUpdateCustomerOptinsAPI(
            optinsModel: CustomerOptinsModel,
            isAddOptinCalled: Boolean
    ) {
        ContainerActivity.getUser()?.let { user ->
            when {
                user != null
                        && ContainerActivity.isUserConnected() -> {
                    showOptinsLoaders(optinsModel)
                    if (isAddOptinCalled.not()) {
                        val filteredOptins =
                                existingOptinModelList.filter {
                                    it.optinChannel == optinsModel.optinChannel &&
                                            it.optinType == optinsModel.optinType && it.isActive
                                }
                        // With no active match, no delete request is sent.
                        if (filteredOptins.isNotEmpty()) {
                            // Copies the server's id onto the model so the delete targets the
                            // existing record.
                            optinsModel.optinId = filteredOptins[0].optinId
                            // The call without an argument hides the shared loader before the
                            // delete starts.
                            removeOptinsLoaders()
                            callDeleteOptinAPI(optinsModel)
                        }
                    } else {
                        callCreateOptinAPI(optinsModel)
                    }
                }
            }

        }
    }


    private fun fillUIWithExistingData() {
        val llPhoneNumber = requireView().findViewById<LinearLayout>(R.id.llPhoneNumber)
        // The phone row follows the configuration flag read during setup.
        llPhoneNumber.visibility = if (isPhoneNumberVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }

        val user = ContainerActivity.getUser()
        // A user without a visitorId cannot be edited: a toast is shown and the screen is left.
        if (user != null
            && !TextUtils.isEmpty(user.visitorId)
        ) {
            // Gender is compared with the enum labels ignoring case; null or any other value
            // selects the third radio button.
            if (user.gender != null
                && user.gender!!.equals(GenderEnum.MALE.label, ignoreCase = true)
            ) {
                binding.rbMale.isChecked = true
            } else if (user.gender != null
                && user.gender.equals(GenderEnum.FEMALE.label, ignoreCase = true)
            ) {
                binding.rbFemale.isChecked = true
            } else {
                binding.rbOther.isChecked = true
            }
            binding.etFirstName.setText(user.firstName)
            binding.etLastName.setText(user.lastName)
            // The stored birth fields are required here; the stored month starts at 1, so month 1
            // becomes calendar month 0.
            calendar[Calendar.YEAR] = user.birthYear!!.toInt()
            calendar[Calendar.MONTH] = user.birthMonth!!.toInt() - 1
            calendar[Calendar.DAY_OF_MONTH] = user.birthDate!!.toInt()
            val dateFormat = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
            binding.tvBirthdate.text = DateUtils.getReadableTime(
                calendar.time.time,
                dateFormat
            )
            binding.etPostCode.setText(user.zipCode)

            // Writes the same date back with a month starting at 1, so an untouched birth date is
            // still sent on submit.
            updatedUser.birthYear = calendar[Calendar.YEAR]
            updatedUser.birthMonth = calendar[Calendar.MONTH] + 1
            updatedUser.birthDay = calendar[Calendar.DAY_OF_MONTH]
            // A stored phone is restored only when the phone row is shown.
            if (isPhoneNumberVisible && user.phone != null && !TextUtils.isEmpty(user.phone)) {
                val countryCode = getCountryCode(user.phone!!)
                if (countryCode != null) {
                    try {
                        // For a stored "33612345678" with code "33", the picker is set to 33 and
                        // the field gets "612345678"; replaceFirst removes only the first
                        // occurrence of the code.
                        binding.etCountryPicker.setCountryForPhoneCode(countryCode.toInt())
                        binding.etPhoneNumber.setText(
                            user.phone!!.replaceFirst(
                                countryCode,
                                ""
                            )
                        )
                        // Any exception here leaves the phone field empty and the opt-in disabled.
                        binding.optinSmsUs.isEnabled = true
                    } catch (ignored: Exception) {
                    }
                }
            }
            // Evaluates the submit button once, after every field has been filled.
            onAllFieldsFilled()
        } else {
            Toast.makeText(
                context,
                getString("premium.bank.connection.error"),
                Toast.LENGTH_SHORT
            )
                .show()
            requireActivity().onBackPressed()
        }
    }

    private fun getCountryCode(number: String): String? {
        // Adds a leading "+" so libphonenumber can parse the number as international without a
        // default region; a number it cannot parse returns null.
        val internationalNumber = if (number.startsWith("+")) number else "+$number"
        val phoneUtil: PhoneNumberUtil = PhoneNumberUtil.createInstance(requireContext())
        val phoneNumber: Phonenumber.PhoneNumber
        try {
            phoneNumber = phoneUtil.parse(internationalNumber, null)
        } catch (e: NumberParseException) {
            LOGGER.d("error during parsing a number $number")
            return null
        }
        // Maps the parsed calling code to its main region and back to that region's calling code,
        // returned as a string.
        return phoneUtil.getCountryCodeForRegion(
            phoneUtil.getRegionCodeForCountryCode(
                phoneNumber.countryCode
            )
        )
            .toString()
    }

    private fun callPatchVisitorAPI() {
        // The loader shown here is removed on the error path; the success and failure responses
        // close the screen instead.
        showLoader()
        ContainerActivity.getUser()?.let {
            // With no user, or a user who is not connected, no request is sent.
            if (it != null
                && ContainerActivity.isUserConnected()
            ) {
                subscribePatchVisitor =
                    mDataManager.patchVisitor(updatedUser)
                        .subscribe(object : Observer<Response<VisitorResponse<Void>>> {
                            // Any transport error shows its message or the generic text, sends the
                            // technical log and closes the form, although nothing was saved.
                            override fun onError(e: Throwable) {
                                if (isVisible.not()) return
                                removeLoader()
                                Toast.makeText(
                                    requireContext(),
                                    TextUtils.isEmpty(e.message).let {
                                        if (it)
                                            getString("premium.bank.connection.error")
                                        else
                                            e.message
                                    }, Toast.LENGTH_LONG
                                ).show()
                                if (ContainerActivity.getUser() != null && !TextUtils.isEmpty(
                                        ContainerActivity.getUser()!!.email
                                    )
                                ) {
                                    mServiceProxy.sendTechnicalErrorLogs(
                                        "callPatchVisitorAPI",
                                        ContainerActivity.getUser()!!.email
                                    )
                                }
                                requireActivity().onBackPressed()
                            }

                            override fun onNext(visitorResponse: Response<VisitorResponse<Void>>) {
                                // Callbacks return early once the fragment is not visible.
                                if (isVisible.not()) return
                                // Both 200 and 204 count as a saved profile.
                                if (visitorResponse.code() == 200
                                    || visitorResponse.code() == 204
                                ) {
                                    val isChecked = binding.optinSmsUs.isChecked
                                    // This is -1 if the legal texts have not loaded yet.
                                    val legalTypeId =
                                        getLegalTextIdTextByType(CommunicationsFragment.LegalType.COMMERCIAL_SMS)
                                    // The active flag comes from the checkbox, and the id stays
                                    // null; the delete path fills it from the existing optins.
                                    val optinModel = CustomerOptinsModel(
                                        isChecked, legalTypeId, null,
                                        CommunicationsFragment.OptinChannel.SMS.channel,
                                        CommunicationsFragment.OptinType.COMMERCIAL.type
                                    )

                                    // Checked creates the SMS commercial optin; unchecked deletes
                                    // an existing active one. The screen closes right after the
                                    // call starts, without waiting for its result.
                                    callUpdateCustomerOptinsAPI(optinModel, binding.optinSmsUs.isChecked)
                                    requireActivity().onBackPressed()
                                } else {
                                    // Any other status shows the HTTP status message, with the
                                    // same generic fallback and technical log, and also closes the
                                    // screen.
                                    Toast.makeText(
                                        requireContext(),
                                        TextUtils.isEmpty(visitorResponse.message())
                                            .let {
                                                if (it)
                                                    getString("premium.bank.connection.error")
                                                else
                                                    visitorResponse.message()
                                            }, Toast.LENGTH_LONG
                                    ).show()
                                    if (ContainerActivity.getUser() != null && !TextUtils.isEmpty(
                                            ContainerActivity.getUser()!!.email
                                        )
                                    ) {
                                        mServiceProxy.sendTechnicalErrorLogs(
                                            "callPatchVisitorAPI",
                                            ContainerActivity.getUser()!!.email
                                        )
                                    }
                                    LOGGER.e("EditPersonalInformationFragment: $visitorResponse" + ".message()")
                                    requireActivity().onBackPressed()
                                }
                            }

                            override fun onCompleted() {}
                        })
            }
        }
    }

    /**
     * Called from each watcher, the date picker and the fill step, so the button follows every
     * change. With the phone row shown, an empty phone keeps the button enabled, but a non-empty
     * number that isPhoneValid rejects disables it.
     */
    private fun onAllFieldsFilled() {
        val submitButton: AppCompatTextView = binding.btnSubmit
        submitButton.isEnabled =
            if (isPhoneNumberVisible)
                (!TextUtils.isEmpty(binding.etFirstName.text)
                        && !TextUtils.isEmpty(binding.etLastName.text)
                        && !TextUtils.isEmpty(binding.tvBirthdate.text)
                        && !TextUtils.isEmpty(binding.etPostCode.text)
                        // isPhoneValid returns 1 for an invalid number
                        && !(!TextUtils.isEmpty(binding.etPhoneNumber.text)
                        && LoyaltyUtils.isPhoneValid(binding.etPhoneNumber.text.toString()) == 1)
                        && !TextUtils.isEmpty(binding.etCountryPicker.selectedCountryCode))
            else
                !TextUtils.isEmpty(binding.etFirstName.text)
                        && !TextUtils.isEmpty(binding.etLastName.text)
                        && !TextUtils.isEmpty(binding.tvBirthdate.text)
                        && !TextUtils.isEmpty(binding.etPostCode.text)
    }

    /**
     * Clears the error while typing and copies the text into updatedUser; it also fires on the
     * fill step's setText, which puts the stored first name into the payload.
     */
    private val mFirstNameTextChanged: TextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            binding.tlFirstName.setErrorLocal(null)
            updatedUser.firstName = s.toString()
            onAllFieldsFilled()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            // unused
        }

        override fun afterTextChanged(s: Editable) {
            // unused
        }
    }
    /**
     * Same pattern as the first-name watcher, for the last name.
     */
    private val mLastNameTextChanged: TextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            binding.tlLastName.setErrorLocal(null)
            updatedUser.lastName = s.toString()
            onAllFieldsFilled()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            // unused
        }

        override fun afterTextChanged(s: Editable) {
            // unused
        }
    }
    private val mPostCodeTextChanged: TextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            binding.tlPostCode.setErrorLocal(null)
            // The post code is saved as addressZipCode, while the fill step reads it from
            // user.zipCode.
            updatedUser.addressZipCode = s.toString()
            onAllFieldsFilled()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            // unused
        }

        override fun afterTextChanged(s: Editable) {
            // unused
        }
    }

    private val mPhoneNumberTextChanged: TextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            binding.tlPhoneNumber.setErrorLocal(null)
            // Same format as the country listener: selected code plus typed digits. A later
            // country change is applied by that listener, not here.
            // A cleared field clears the phone instead of leaving the bare country code.
            updatedUser.phone =
                if (s.isEmpty()) "" else binding.etCountryPicker.selectedCountryCode + s.toString()
            // The locale is taken from the picker at typing time; a later country change is
            // handled by the country listener.
            updatedUser.mobileLocale = binding.etCountryPicker.selectedCountryNameCode
            onAllFieldsFilled()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            // unused
        }

        override fun afterTextChanged(s: Editable) {
            // unused
        }
    }

    private fun checkFirstName(value: String) {
        // An empty value is invalid; the flag is set whether or not a view exists, and the error
        // text is set only while one does.
        mIsValid = TextUtils.isEmpty(value).not()
        if (null != view)
            if (!mIsValid) {
                binding.tlFirstName.setErrorLocal(getString("personal.information.firstname.empty"))
            } else {
                binding.tlFirstName.setErrorLocal(null)
            }
    }

    private fun checkLastName(value: String) {
        // Same rule as checkFirstName, for the last name.
        mIsValid = TextUtils.isEmpty(value).not()

        if (null != view)
            if (!mIsValid) {
                binding.tlLastName.setErrorLocal(getString("personal.information.lastname.empty"))
            } else {
                binding.tlLastName.setErrorLocal(null)
            }
    }

    private fun checkPostCode(value: String) {
        // Same rule as checkFirstName, for the post code.
        mIsValid = TextUtils.isEmpty(value).not()

        if (null != view)
            if (!mIsValid) {
                binding.tlPostCode.setErrorLocal(getString("personal.information.postalcode.empty"))
            } else {
                binding.tlPostCode.setErrorLocal(null)
            }
    }

    private fun checkPhoneNumber(value: String) {
        if (null != view) {
            // An empty number counts as valid; only a non-empty number that isPhoneValid rejects
            // shows the error.
            if (TextUtils.isEmpty(value).not() && LoyaltyUtils.isPhoneValid(value) == 1) {
                mIsValid = false
                binding.tlPhoneNumber.setErrorLocal(
                    getString("prehome_form_account_phone_error")
                )
            } else {
                mIsValid = true
                binding.tlPhoneNumber.setErrorLocal(null)
            }
        }
    }

    infix fun TextInputLayout.setErrorLocal(errorText: CharSequence?) {
        // Sets or clears the error text, and resets the edit text's background to the same
        // drawable in both cases; the layout must have an edit text.
        error = errorText
        editText!!.setBackgroundResource(R.drawable.bg_personal_info_border_round)
        // Turning the error off for null or empty text removes the error area that setting an
        // error turned on.
        if (errorText.isNullOrEmpty()) {
            isErrorEnabled = false
        }
    }

    private fun callCreateOptinAPI(optinsModel: CustomerOptinsModel) {

        subscriptionForCreateCustomerOptins =
            mDataManager.createCustomerOptins(optinsModel).subscribe(object :
                Observer<Response<VisitorResponse<CustomerOptinsModel>>> {
                override fun onError(e: Throwable) {
                    removeOptinsLoaders(optinsModel)
                    handleErrorMessageAndShowToast(e.message, "callUpdateOptinAPI")
                }

                override fun onCompleted() {}
                override fun onNext(visitorResponse: Response<VisitorResponse<CustomerOptinsModel>>) {
                    if (isVisible.not()) return
                    if (visitorResponse.isSuccessful) {
                        // On success the returned optin, whose body and data must be present, is
                        // added to existingOptinModelList, so a later uncheck in this fragment can
                        // find and delete it.
                        existingOptinModelList.add(visitorResponse.body()!!.data!!)
                        removeOptinsLoaders(optinsModel)
                    } else {
                        handleErrorMessageAndShowToast(
                            VisitorHelper.getVisitorErrorMessage(visitorResponse),
                            "callUpdateOptionAPI"
                        )
                        removeOptinsLoaders(optinsModel)
                    }
                }
            })
    }

    private fun callDeleteOptinAPI(optinsModel: CustomerOptinsModel) {
        subscriptionForDeleteCustomerOptins =
            mDataManager.deleteCustomerOptins(optinsModel.optinId!!.toString())
                .subscribe(object :
                    Observer<Response<VisitorResponse<Void>>> {
                    override fun onError(e: Throwable) {
                        removeOptinsLoaders(optinsModel)
                        handleErrorMessageAndShowToast(e.message, "callUpdateOptinAPI")
                    }

                    override fun onCompleted() {}
                    override fun onNext(visitorResponse: Response<VisitorResponse<Void>>) {
                        if (isVisible.not()) return
                        if (visitorResponse.isSuccessful) {
                            removeOptinsLoaders(optinsModel)
                            // The SMS box is unchecked only when the deleted optin is the email
                            // loyalty one; the SMS commercial optin built in this fragment does
                            // not match that condition.
                            if (optinsModel.optinChannel == CommunicationsFragment.OptinChannel.EMAIL.channel &&
                                optinsModel.optinType == CommunicationsFragment.OptinType.LOYALTY.type
                            ) {
                                binding.optinSmsUs.isChecked = false
                            }

                        } else {
                            handleErrorMessageAndShowToast(
                                VisitorHelper.getVisitorErrorMessage(visitorResponse),
                                "callUpdateOptionAPI"
                            )
                        }
                    }
                })
    }

}
