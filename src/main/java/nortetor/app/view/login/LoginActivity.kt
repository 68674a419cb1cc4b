package nortetor.app.view.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import nortetor.app.DrawableRes
import nortetor.app.IdRes
import nortetor.app.LayoutRes
import nortetor.app.StringResourceIds
import nortetor.app.common.AppUtils
import nortetor.app.common.ClickActionDispatcher
import nortetor.app.common.ViewActionListener
import nortetor.app.databinding.LoginBinding
import nortetor.app.model.AppPreferences
import nortetor.app.model.api.ApiClient
import nortetor.app.model.api.ApiError
import nortetor.app.model.api.ApiInterface
import nortetor.app.model.entity.CountryCodeListResponse
import nortetor.app.model.entity.GetOTPParser
import nortetor.app.model.entity.Item
import nortetor.app.view.BaseActivity
import nortetor.app.view.LanguageDialogFragment
import nortetor.app.viewmodel.login.LoginViewModel

/**
 * Mobile number and country entry. Requests the login OTP (request type 1) and opens
 * LoginOTPVerifyActivity; the country list comes from registrationform/v1 (request type 6).
 */
class LoginActivity : BaseActivity(), LanguageDialogFragment.LanguageSelectionListener,
    CountryCodeAdapter.CountrySelectionListener {

    lateinit var binding: LoginBinding
    lateinit var viewModel: LoginViewModel
    lateinit var activityResultLauncher: ActivityResultLauncher<IntentSenderRequest>
    var isOpenCloseAction = false
    var hasPendingRequest = false
    private val countries = ArrayList<Item>()

    /** The code sent as MCODE; the two-way bound country code field. */
    val countryCode: String?
        get() = viewModel.countryCode.get()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, LayoutRes.activity_login)
        viewModel = LoginViewModel(this)
        binding.setViewModel(viewModel)
        activityResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult(), PhoneHintCallback(this)
        )
        viewModel.response.observe(this) { onApiResponse(it) }

        viewModel.countryCode.set(AppPreferences.PreferencesProvider.getInstance(this).getPreference("", AppUtils.countryCodeKey).toString())
        binding.inputEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                viewModel.isOtpEnabled = isValidMobileNumber(s.toString())
                binding.linkText.visibility = View.GONE
            }
        })
        binding.inputEdit.setOnTouchListener(PhoneHintTouchListener(this))
        binding.inputEdit.setOnEditorActionListener(EditorActionHandler(this))
        binding.containerLayout.setOnClickListener(ClickActionDispatcher(2, this))

        val adapter = CountryCodeAdapter(this, countries)
        adapter.listener = this
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        ApiClient.getInstance().getRetrofit()?.create(ApiInterface::class.java)
            ?.getCountryList(AppUtils.AppHelper.getDefaultParams(this))
            ?.let { ApiClient.enqueueWithLogging(it, viewModel, REQUEST_COUNTRY_LIST, this) }

        if (intent.getStringExtra("ProfileActivateStatus") == "1") {
            showProfileDeactivatedPopup(
                intent.getStringExtra("Title"), intent.getStringExtra("Body"), intent.getStringExtra("Cta"),
                intent.getStringExtra("Wcta"), intent.getStringExtra("CallNum"), intent.getStringExtra("WhastappNum")
            )
        }
    }

    /** A mobile number is 6 to 15 digits. */
    private fun isValidMobileNumber(number: String): Boolean {
        return Regex("[0-9]{6,15}").matches(number)
    }

    private fun onApiResponse(model: ApiError?) {
        if (model == null || model.requestType != 1 || model.response == null) {
            if (model != null && model.requestType == 2) {
                Toast.makeText(this, AppUtils.AppHelper.toSpannedHtml(getString(StringResourceIds.no_network_error)), Toast.LENGTH_SHORT).show()
            }
            return
        }
        if (model.code == REQUEST_COUNTRY_LIST) {
            val result = ApiClient.parseBody(model.response, CountryCodeListResponse::class.java)
            if (result?.RESPONSE != null) {
                countries.clear()
                countries.addAll(result.RESPONSE.TOPCOUNTRYLIST)
                if (countryCode.isNullOrEmpty()) viewModel.countryCode.set(result.RESPONSE.CCODE.toString())
                binding.recyclerView.adapter?.notifyDataSetChanged()
            }
            return
        }
        val parser = ApiClient.parseBody(model.response, GetOTPParser::class.java) ?: return
        val response = parser.RESPONSE
        if (parser.RESPONSECODE == 1 && parser.ERRCODE == 0) {
            val preferences = AppPreferences.PreferencesProvider.getInstance(this)
            preferences.putPreference(2, response.MATRIID ?: "", "MatriId")
            preferences.putPreference(2, viewModel.mobileNumber.get() ?: "", "MobileNo")
            preferences.putPreference(2, countryCode ?: "", AppUtils.countryCodeKey)
            preferences.putPreference(2, response.GLASSBOXENABLE ?: "", "0")
            try {
                preferences.putPreference(1, response.MAXPHOTOADD.toInt(), "MaximumPhotoCount")
            } catch (e: Exception) {
                preferences.putPreference(1, 10, "MaximumPhotoCount")
            }
            val intent = Intent(this, LoginOTPVerifyActivity::class.java)
            intent.putExtra("OTPLimit", response.OTPLIMIT?.toIntOrNull() ?: 2)
            intent.putExtra("MobileNo", viewModel.mobileNumber.get())
            startActivity(intent)
        } else if (response != null && response.PROFILEDEACTIVATESTATUS == "1") {
            showProfileDeactivatedPopup(
                response.MSGERR.TITLE, response.MSGERR.BODY, response.MSGERR.CTA, response.MSGERR.WCTA,
                response.CALLINGNUMBER, response.CONTACTWTNUMBER
            )
        } else {
            showInvalidMobileState()
            Toast.makeText(this, AppUtils.AppHelper.toSpannedHtml(response?.MSG ?: parser.MESSAGE), Toast.LENGTH_SHORT).show()
        }
    }

    /** Deactivated profile: title and body, a call row and a WhatsApp row. */
    private fun showProfileDeactivatedPopup(title: String?, body: String?, cta: String?, wcta: String?, callNum: String?, whatsappNum: String?) {
        val view = LayoutInflater.from(this).inflate(LayoutRes.profiledeactivaete_popup, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        view.findViewById<TextView>(IdRes.title).text = AppUtils.AppHelper.toSpannedHtml(title)
        view.findViewById<TextView>(IdRes.body).text = AppUtils.AppHelper.toSpannedHtml(body)
        view.findViewById<TextView>(IdRes.cta).text = AppUtils.AppHelper.toSpannedHtml(cta)
        view.findViewById<TextView>(IdRes.ctaw).text = AppUtils.AppHelper.toSpannedHtml(wcta)
        view.findViewById<View>(IdRes.call).setOnClickListener(ClickActionListener(callNum ?: "", this, 0))
        view.findViewById<View>(IdRes.whatsapp).setOnClickListener(ViewActionListener(this, 1, whatsappNum ?: ""))
        view.findViewById<View>(IdRes.close_btn).setOnClickListener(ClickActionDispatcher(0, dialog))
        dialog.show()
    }

    fun showInvalidMobileState() {
        binding.linkText.visibility = View.VISIBLE
    }

    fun resetCountryField() {
        binding.inputEdit.visibility = View.VISIBLE
        binding.contentFrame.visibility = View.VISIBLE
        binding.cardView.visibility = View.GONE
        binding.imageView.setImageResource(DrawableRes.ic_drop_down)
        binding.containerLayout.background = getDrawable(DrawableRes.grey_btn_border)
    }

    /** Focus back on the number field: cursor to the end, then the keyboard. */
    fun postDelayedFocus() {
        binding.inputEdit.requestFocus()
        binding.inputEdit.postDelayed(EditTextRunnable(this, 0), 100)
        binding.inputEdit.postDelayed(EditTextRunnable(this, 1), 200)
    }

    override fun onCountrySelected(label: String, dialCode: Int) {
        binding.titleView.text = AppUtils.AppHelper.toSpannedHtml(label)
        viewModel.countryCode.set(dialCode.toString())
        resetCountryField()
        isOpenCloseAction = false
    }

    /** Restarts the screen with its extras so the chosen language takes effect. */
    override fun onLanguageSelected(activity: Activity) {
        val intent = Intent(this, activity.javaClass)
        if (activity.intent != null && activity.intent.extras != null) {
            intent.putExtras(activity.intent.extras!!)
        }
        startActivity(intent)
        finish()
    }

    companion object {
        const val REQUEST_COUNTRY_LIST = 6
    }
}
