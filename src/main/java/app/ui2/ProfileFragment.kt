/*
 * Fragment for a profile area that swaps child screens (settings list, email edit, personal data
 * edit) into R.id.content through childFragmentManager. Each navigation method runs in a coroutine
 * from AppHelpers.scope(this), sets the host toolbar type and home button, and updates the title.
 * loadingStart and loadingEnd show or hide loadView and set isLoading, and handleBack ignores back
 * presses while that flag is true. handleError turns failures into snackbars or, for some status
 * codes, clears the session and returns to the main screen. onCreateView must run before the
 * loading methods, because it assigns the lateinit loadView.
 */
package app.ui2

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import app.error.APIException
import app.prefs.CryptoUtils
import app.prefs.Logging
import app.prefs.SessionStore
import app.ui.DeviceListFragment
import app.ui.EmailEditConfirmFragment
import app.ui.EmailEditFragment
import app.ui.FavoriteCardsFragment
import app.ui.LocationFragment
import app.ui.NotificationsFragment
import app.ui.PaymethodListFragment
import app.ui.NameFragment
import app.ui.SettingsFragment
import app.ui.VirtualCardsListFragment
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.BaseActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R
import java.text.SimpleDateFormat
import java.util.Calendar

class ProfileFragment(val fromDeeplink: Boolean = false) : Hilt_ProfileFragment() {
    lateinit var loadView: View
    var dataFragment: LocationFragment? = null
    var paymentFragment: VirtualCardsListFragment? = null
    var fastPayFragment: FavoriteCardsFragment? = null
    var cardFragment: NotificationsFragment? = null
    var mainFragment: DeviceListFragment? = null
    var isLoading: Boolean = false
    var settingsFragment: SettingsFragment? = null
    var profileEditFragment: NameFragment? = null
    /**
     * handleBack checks this field: while this screen is visible, back returns to the email edit
     * screen.
     */
    var childFragment: EmailEditConfirmFragment? = null
    var editEmailFragment: EmailEditFragment? = null
    var serviceFragment: PaymethodListFragment? = null
    /**
     * Passed to setToolbarType by every navigation method.
     */
    val toolbarType = 1

    /**
     * anim = true comes from handleBack and uses the without-anim/slide-in-right pair; anim =
     * false comes from onCreateView and slides in from the top and bottom.
     */
    fun goToSettingsListFragment(anim: Boolean) {
        app.util.AppHelpers.scope(this).launch {
            setToolbarType(toolbarType)
            // A new instance is made on every call, so the field always refers to the latest
            // settings screen.
            settingsFragment = SettingsFragment()
            childFragmentManager.beginTransaction().apply {
                if (anim) {
                    setCustomAnimations(
                        R.anim.fragment_transition_without_anim,
                        R.anim.fragment_transition_slide_in_right
                    )
                } else {
                    setCustomAnimations(
                        R.anim.fragment_transition_slide_in_top,
                        R.anim.fragment_transition_slide_in_bottom
                    )
                }
                // No back-stack entry is added, so the system never pops child screens; back
                // navigation goes only through handleBack.
                replace(
                    R.id.content,
                    settingsFragment!!,
                    "settings_fragment"
                )
                commit()
            }
            // The settings list is the top screen, so the up button is hidden.
            setToolbarHomeButton(false)
            NewMainActivity.updateToolbarTitle(
                getString(R.string.appBarTitleProfile),
                null,
                activity as NewMainActivity
            )
        }
    }

    fun goToEditEmailFragment() {
        app.util.AppHelpers.scope(this).launch {
            setToolbarType(toolbarType)
            // isLoading becomes true here and blocks handleBack until loadingEnd is called.
            loadingStart()
            editEmailFragment = EmailEditFragment()
            childFragmentManager.beginTransaction().apply {
                replace(R.id.content, editEmailFragment!!, "edit_email_fragment")
                commit()
            }
            // The up button is enabled so that the toolbar home item reaches handleBack through
            // onOptionsItemSelected.
            setToolbarHomeButton(true)
            NewMainActivity.updateToolbarTitle(
                getString(R.string.appBarTitleEmailEdit),
                null,
                activity as NewMainActivity
            )
        }
    }

    /**
     * Same flow as goToEditEmailFragment, but it shows NameFragment with the personal data title.
     */
    fun goToEditPersonalDataFragment() {
        app.util.AppHelpers.scope(this).launch {
            setToolbarType(toolbarType)
            loadingStart()
            profileEditFragment = NameFragment()
            childFragmentManager.beginTransaction().apply {
                replace(R.id.content, profileEditFragment!!, "profile_fragment")
                commit()
            }
            setToolbarHomeButton(true)
            NewMainActivity.updateToolbarTitle(
                getString(R.string.appBarTitlePersonalEdit),
                null,
                activity as NewMainActivity
            )
        }
    }

    /**
     * Used by handleError after the session is cleared for status codes 4 and 5.
     */
    fun openMainScreen() =
        NewMainActivity.showSplash(activity as NewMainActivity, false)

    /**
     * This needs loadView to be assigned already; before onCreateView, the lateinit access throws.
     */
    fun loadingEnd() {
        app.util.AppHelpers.scope(this).launch {
            isLoading = false
            loadView.visibility = View.GONE
        }
    }

    fun loadingStart() {
        app.util.AppHelpers.scope(this).launch {
            isLoading = true
            loadView.visibility = View.VISIBLE
        }
    }

    /**
     * Order of steps: hide the keyboard first; then, if not loading, go from email confirm back to
     * email edit, or from a deeplink start to the card tab, or otherwise back to the settings
     * list.
     */
    fun handleBack() {
        Logging.log("OnBACK", "PROFILE", false)

        // Any exception here is swallowed, so failing to hide the keyboard never stops the
        // navigation below.
        try {
            val manager =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(requireActivity().currentFocus?.windowToken, 0)
        } catch (e: Exception) {
        }

        // While loading, back does nothing.
        if (!isLoading) {
            if (childFragment?.isVisible == true) {
                goToEditEmailFragment()
                return
            }

            if (fromDeeplink) {
                NewMainActivity.openCardTab(
                    null,
                    null,
                    requireActivity() as NewMainActivity
                )
            } else {
                goToSettingsListFragment(true)
            }
        }
    }

    fun handleError(e: Exception) {
        loadingEnd()

        // The device counts as online only when the active network has both the INTERNET and
        // VALIDATED capabilities; a null network, missing capabilities or an exception all give
        // false.
        val internet = try {
            val connectivityManager =
                App.state.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED
            )
        } catch (e: Exception) {
            Logging.log("INTERNET CHECK", "EXCEPTION", false)
            false
        }

        // Offline, the connection message is shown whatever the exception type.
        if (!internet) {
            showSnackbar(getString(R.string.snackbarErrorConnection))
        } else {
            if (e is APIException) {
                // Codes 100..199 show a time that is statusCode − 100 minutes from now; for
                // example, code 130 at 12:00 shows today's date with 12:30 in dd.MM.yyyy HH:mm.
                // Code -2 shows the connection message, and any code not listed shows the generic
                // exception message.
                when (e.statusCode) {

                    2 -> (activity as BaseActivity).showErrorSnackbar()
                    3 -> showSnackbar(
                        getString(R.string.snackbarError003)
                    )

                    // Codes 4 and 5 are handled the same way: clear the session, then open the
                    // main screen.
                    4 -> {
                        SessionStore.clearSession()
                        openMainScreen()
                    }

                    5 -> {
                        SessionStore.clearSession()
                        openMainScreen()
                    }

                    7 -> showSnackbar(
                        getString(R.string.snackbarError007)
                    )

                    // Besides the message, both cached CryptoUtils values are cleared.
                    8 -> {
                        showSnackbar(
                            getString(R.string.snackbarError008)
                        )
                        CryptoUtils.cachedValue = null
                        CryptoUtils.secretKey = null
                    }

                    in 100..199 -> (activity as BaseActivity).showSnackbar(
                        0,
                        String.format(
                            getString(R.string.snackbarError1XX),
                            SimpleDateFormat("dd.MM.yyyy HH:mm").format(
                                Calendar.getInstance().apply { add(Calendar.MINUTE, e.statusCode - 100) }.time
                            )
                        )
                    )

                    500 -> showSnackbar(
                        getString(R.string.snackbarError500)
                    )

                    503 -> showSnackbar(
                        getString(R.string.snackbarError503)
                    )

                    -2 -> showSnackbar(
                        getString(R.string.snackbarErrorConnection)
                    )

                    else -> showSnackbar(
                        getString(R.string.snackbarErrorException)
                    )
                }
            } else {
                // A non-API exception while online gets the generic message.
                showSnackbar(
                    getString(R.string.snackbarErrorException)
                )
            }
        }
    }

    /**
     * The host must be a NewMainActivity; a null or different activity makes the cast throw.
     */
    fun setToolbarHomeButton(value: Boolean) {
        Logging.log("setToolbarHomeButton", value.toString(), false)
        (activity as NewMainActivity).setHomeAsUpEnabled(value)
    }

    fun setToolbarType(type: Int) {
        Logging.log("setToolbarType", type.toString(), false)
        (activity as NewMainActivity).setToolbarType(type, null)
    }

    fun showSnackbar(text: String) {
        (activity as BaseActivity).showSnackbar(0, text)
    }

    /**
     * The result of super is ignored; the view comes from inflating activity_profile.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.activity_profile, container, false)
        loadView = view.findViewById(R.id.loadView)
        view.findViewById<View>(R.id.root)

        // A deeplink start opens the virtual cards list instead of showing the settings list.
        if (fromDeeplink) {
            app.util.AppHelpers.scope(this).launch { VirtualCardsListFragmentLauncher(this@ProfileFragment).launch() }
        } else {
            goToSettingsListFragment(false)
        }

        // Without this, onOptionsItemSelected would not receive the toolbar home item.
        setHasOptionsMenu(true)
        return view
    }

    /**
     * super is called first and its result is returned; the home item also triggers handleBack,
     * whatever that result is.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        val res = super.onOptionsItemSelected(item)

        when (id) {
            android.R.id.home -> handleBack()
        }

        return res
    }

    companion object {
        private const val deeplink = "profile"
    }
}
