package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import app.util.AppHelpers
import androidx.biometric.BiometricManager
import androidx.cardview.widget.CardView
import androidx.constraintlayout.motion.widget.u_2
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.prefs.DeviceInfo
import app.prefs.FeatureFlags
import app.prefs.SessionManager
import com.google.android.material.switchmaterial.SwitchMaterial
import ru.cyvezo.transport.App
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.fragment.SettingsFragmentViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.ps55.omka.R

/**
 * Settings screen that inflates the layout, caches its views, and attaches click listeners and
 * LiveData observers. onCreateView hides or reshapes sections according to App.isFlagB and whether
 * SessionManager holds a user id. onStart pushes fresh values from SessionManager and FeatureFlags
 * into the view model, and the observers registered in onCreateView receive them.
 */
class SettingsFragment : PlaceholderFragment() {

    /**
     * This model is scoped to this fragment's own ViewModelStore, so it survives configuration
     * changes but is not seen by other fragments. The two models below come from the activity's
     * store instead.
     */
    private val settingsModel: SettingsFragmentViewModel by viewModels()
    
    // Shared with the hosting activity
    val regionMapViewModel: RegionMapViewModel by activityViewModels()
    /**
     * Only onStart reads this model, taking cardsList to decide hasCardData.
     */
    private val virtualCardViewModel: VirtualCardViewModel by activityViewModels()

    var settingsHelper: LanguageBottomSheetDialogFragment? = null
    var accountHolder: LanguageBottomSheet? = null

    // Static constants
    companion object {
        const val REQUEST_NONE = 0
    }

    // View References

    lateinit var emailChange: ImageView
    /**
     * Every lateinit view below is assigned in onCreateView. Reading one before that, or from code
     * running before the view is inflated, throws UninitializedPropertyAccessException.
     */
    lateinit var securityTitle: TextView
    lateinit var cardsTitle: TextView
    lateinit var personalTitle: TextView
    lateinit var location: TextView
    lateinit var favorites: TextView
    lateinit var virtual: TextView
    lateinit var paymethods: TextView
    lateinit var contactTitle: TextView
    lateinit var notifications: TextView
    lateinit var firstNameTitle: TextView
    lateinit var devices: TextView
    lateinit var language: TextView
    lateinit var logoutText: TextView
    lateinit var firstNameValue: TextView
    lateinit var pincode: SwitchMaterial
    lateinit var secondNameTitle: TextView
    lateinit var biometric: SwitchMaterial
    lateinit var secondNameValue: TextView
    lateinit var personalEditIcon: ImageView
    lateinit var logout: ImageView
    lateinit var locationDivider: View
    lateinit var emailDivider: View
    lateinit var bankCardsDivider: View
    lateinit var settingsNotificationDivider: View
    lateinit var emailTitle: TextView
    lateinit var pinDivider: View
    lateinit var settingsTitle: TextView
    lateinit var biometricDivider: View
    lateinit var emailValue: TextView
    lateinit var otherDivider: View
    lateinit var firstNameDivider: View
    lateinit var secondNameDivider: View
    lateinit var favoriteCardsDivider: View
    lateinit var virtualCardsDivider: View
    lateinit var settingsDevicesDivider: View
    lateinit var languageDivider: View
    /**
     * Set at the top of onCreateView from childFragmentManager, before any view lookup.
     */
    lateinit var childManager: FragmentManager
    lateinit var pincodeText: TextView
    lateinit var biometricText: TextView
    lateinit var otherText: TextView
    /**
     * The local val of the same name in onCreateView shadows this field, which is why the
     * assignment there goes through this.versionText.
     */
    lateinit var versionText: TextView
    lateinit var unregisteredBanner: View
    lateinit var unregisteredBannerTitle: TextView
    lateinit var unregisteredBannerSubtitle: TextView
    lateinit var unregisteredBannerImage: ImageView
    lateinit var unregisteredBannerCard: CardView
    lateinit var scrollView: NestedScrollView


    /**
     * Returns the same instance every time, and every observer registration and every value
     * written in onStart goes through it.
     */
    fun getSettingsViewModel(): SettingsFragmentViewModel {
        return this.settingsModel
    }

    /**
     * Order matters here: each findViewById must run before the listeners, observers and
     * visibility changes that use that view. All observers are tied to viewLifecycleOwner, so
     * LiveData removes them when the view is destroyed rather than when the fragment is.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        childManager = childFragmentManager
        // attachToRoot is false because the fragment host adds the returned view to the container
        // itself. Attaching here as well would add it twice.
        val rootView = inflater.inflate(R.layout.fragment_settings, container, false)

        unregisteredBanner = rootView.findViewById(R.id.unregisteredBanner)
        unregisteredBannerImage = rootView.findViewById(R.id.bannerImage)
        unregisteredBannerTitle = rootView.findViewById(R.id.bannerTitle)
        unregisteredBannerSubtitle = rootView.findViewById(R.id.bannerSubtitle)
        unregisteredBannerCard = rootView.findViewById(R.id.bannerCard)

        personalTitle = rootView.findViewById(R.id.personalTitle)

        personalEditIcon = rootView.findViewById(R.id.personalEditIcon)
        // When App.isFlagB is false, no click listener is set on the personal rows, so they only
        // display text. Each NavigationClickListener gets its own integer: across this method the
        // values 0 to 18 are each used exactly once.
        if (App.isFlagB) {
            personalEditIcon.setOnClickListener(NavigationClickListener(0, this))
        }

        firstNameTitle = rootView.findViewById(R.id.firstNameTitle)
        firstNameValue = rootView.findViewById(R.id.firstNameValue)
        firstNameDivider = rootView.findViewById(R.id.firstNameDivider)
        if (App.isFlagB) {
            firstNameTitle.setOnClickListener(NavigationClickListener(1, this))
            firstNameValue.setOnClickListener(NavigationClickListener(6, this))
        }
        secondNameTitle = rootView.findViewById(R.id.secondNameTitle)
        secondNameValue = rootView.findViewById(R.id.secondNameValue)
        secondNameDivider = rootView.findViewById(R.id.secondNameDivider)
        if (App.isFlagB) {
            secondNameTitle.setOnClickListener(NavigationClickListener(14, this))
            secondNameValue.setOnClickListener(NavigationClickListener(15, this))
        }
        contactTitle = rootView.findViewById(R.id.contactTitle)
        emailDivider = rootView.findViewById(R.id.profileEmailDivider)
        emailTitle = rootView.findViewById(R.id.emailTitle)
        emailValue = rootView.findViewById(R.id.emailValue)
        emailChange = rootView.findViewById(R.id.emailChange)
        if (App.isFlagB) {
            emailTitle.setOnClickListener(NavigationClickListener(16, this))
            emailValue.setOnClickListener(NavigationClickListener(17, this))
            emailChange.setOnClickListener(NavigationClickListener(18, this))
        } else {
            // Without the flag, emailChange gets no listener and emailValue gets padding of 15, 7,
            // 15 and 10 dp (left, top, right, bottom), converted to pixels by AppHelpers.dp.
            emailValue.setPadding(
                AppHelpers.dp(15),
                AppHelpers.dp(7),
                AppHelpers.dp(15),
                AppHelpers.dp(10)
            )
        }

        cardsTitle = rootView.findViewById(R.id.cardsTitle)
        favorites = rootView.findViewById(R.id.favoriteCards)
        favoriteCardsDivider = rootView.findViewById(R.id.favoriteCardsDivider)
        virtual = rootView.findViewById(R.id.virtualCards)
        virtualCardsDivider = rootView.findViewById(R.id.virtualCardsDivider)
        paymethods = rootView.findViewById(R.id.bankCards)
        bankCardsDivider = rootView.findViewById(R.id.bankCardsDivider)

        securityTitle = rootView.findViewById(R.id.appEnterTitle)
        pincode = rootView.findViewById(R.id.appEnterPinSwitch)
        pincodeText = rootView.findViewById(R.id.appEnterPin)
        pinDivider = rootView.findViewById(R.id.appEnterPinDivider)
        biometric = rootView.findViewById(R.id.appEnterFingerprintSwitch)
        biometricText = rootView.findViewById(R.id.appEnterFingerprint)
        biometricDivider = rootView.findViewById(R.id.appEnterFingerprintDivider)
        otherText = rootView.findViewById(R.id.appEnterOther)
        otherDivider = rootView.findViewById(R.id.appEnterOtherDivider)
        versionText = rootView.findViewById(R.id.appVersion)

        settingsTitle = rootView.findViewById(R.id.settingsTitle)
        notifications = rootView.findViewById(R.id.settingsNotification)
        settingsNotificationDivider = rootView.findViewById(R.id.settingsNotificationDivider)
        location = rootView.findViewById(R.id.settingsLocation)
        locationDivider = rootView.findViewById(R.id.settingsLocationDivider)
        devices = rootView.findViewById(R.id.settingsDevices)
        settingsDevicesDivider = rootView.findViewById(R.id.settingsDevicesDivider)
        language = rootView.findViewById(R.id.settingsLanguage)
        languageDivider = rootView.findViewById(R.id.settingsLanguageDivider)

        logoutText = rootView.findViewById(R.id.logoutTitle)
        logout = rootView.findViewById(R.id.logoutIcon)

        // ProfileFieldObserver integers are a numbering separate from NavigationClickListener's.
        // For example, 17 here is paired with cardTitle, while NavigationClickListener 17 is on
        // emailValue. Across the nineteen observers, 0 to 18 each appear once.
        getSettingsViewModel().cardTitle.observe(
            viewLifecycleOwner,
            ProfileFieldObserver(
                17,
                this@SettingsFragment
            )
        )
        getSettingsViewModel().cardHolder.observe(
            viewLifecycleOwner,
            ProfileFieldObserver(
                18,
                this@SettingsFragment
            )
        )
        getSettingsViewModel().cardNumber.observe(
            viewLifecycleOwner,
            ProfileFieldObserver(
                0,
                this@SettingsFragment
            )
        )
        getSettingsViewModel().isPinEnabled.observe(
            viewLifecycleOwner,
            ProfileFieldObserver(
                1,
                this@SettingsFragment
            )
        )
        getSettingsViewModel().isBiometricEnabled.observe(
            viewLifecycleOwner,
            ProfileFieldObserver(
                2,
                this@SettingsFragment
            )
        )
        getSettingsViewModel().isNotificationsEnabled.observe(
            viewLifecycleOwner,
            ProfileFieldObserver(
                3,
                this@SettingsFragment
            )
        )
        getSettingsViewModel().canLinkCard.observe(
            viewLifecycleOwner,
            ProfileFieldObserver(
                4,
                this@SettingsFragment
            )
        )
        getSettingsViewModel().isDarkTheme.observe(
            viewLifecycleOwner,
            ProfileFieldObserver(
                5,
                this@SettingsFragment
            )
        )
        getSettingsViewModel().isVibrationEnabled.observe(
            viewLifecycleOwner,
            ProfileFieldObserver(
                6,
                this@SettingsFragment
            )
        )
        getSettingsViewModel().isSoundEnabled.observe(
            viewLifecycleOwner,
            ProfileFieldObserver(
                7,
                this@SettingsFragment
            )
        )
        getSettingsViewModel().canAddCard.observe(
            viewLifecycleOwner,
            ProfileFieldObserver(
                8,
                this@SettingsFragment
            )
        )
        getSettingsViewModel().canRemoveCard.observe(
            viewLifecycleOwner,
            ProfileFieldObserver(
                9,
                this@SettingsFragment
            )
        )
        getSettingsViewModel().isSyncEnabled.observe(
            viewLifecycleOwner,
            ProfileFieldObserver(
                10,
                this@SettingsFragment
            )
        )
        getSettingsViewModel().isHistoryVisible.observe(
            viewLifecycleOwner,
            ProfileFieldObserver(
                11,
                this@SettingsFragment
            )
        )
        getSettingsViewModel().isAutoTopUp.observe(
            viewLifecycleOwner,
            ProfileFieldObserver(
                12,
                this@SettingsFragment
            )
        )
        getSettingsViewModel().isLocationEnabled.observe(
            viewLifecycleOwner,
            ProfileFieldObserver(
                13,
                this@SettingsFragment
            )
        )
        // The stored state is assigned before the listener is attached, so setting isChecked here
        // does not trigger CheckedChangeListener. Swapping the two steps would fire the listener
        // on every view creation.
        biometric.isChecked = SessionManager.isBiometricSecure()
        biometric.setOnCheckedChangeListener(
            CheckedChangeListener(
                0,
                this@SettingsFragment
            )
        )
        // The same order as the biometric switch applies. The CheckedChangeListener integers 0 and
        // 1 tell the two switches apart.
        pincode.isChecked = SessionManager.isPinSecure()
        pincode.setOnCheckedChangeListener(
            CheckedChangeListener(
                1,
                this@SettingsFragment
            )
        )
        // The language row is always clickable, unlike the flag-gated rows above.
        language.setOnClickListener(NavigationClickListener(2, this@SettingsFragment))
        // Without App.isFlagB, otherText is removed from layout entirely (GONE, not INVISIBLE), so
        // it takes no space.
        if (App.isFlagB) {
            otherText.setOnClickListener(NavigationClickListener(3, this@SettingsFragment))
        } else {
            otherText.visibility = View.GONE
        }
        // These rows get listeners whatever the flag and session state. Logout icon and text use
        // different integers, 11 and 12.
        notifications.setOnClickListener(NavigationClickListener(4, this@SettingsFragment))
        favorites.setOnClickListener(NavigationClickListener(5, this@SettingsFragment))

        virtual.setOnClickListener(NavigationClickListener(7, this@SettingsFragment))
        paymethods.setOnClickListener(NavigationClickListener(8, this@SettingsFragment))
        devices.setOnClickListener(NavigationClickListener(9, this@SettingsFragment))
        location.setOnClickListener(NavigationClickListener(10, this@SettingsFragment))
        logout.setOnClickListener(NavigationClickListener(11, this@SettingsFragment))
        logoutText.setOnClickListener(NavigationClickListener(12, this@SettingsFragment))
        // With no user id, the banner shows only when App.isFlagB is true. In that case
        // settingsTitle gets top padding 0 dp; in both other branches it gets 15 dp. For example,
        // flag true and no user gives padding 15, 0, 15, 8.
        if (!SessionManager.hasUserId()) {
            if (App.isFlagB) {
                unregisteredBanner.visibility = View.VISIBLE
                unregisteredBannerTitle.text = getString(R.string.settingsRegistrationTitle)
                unregisteredBannerSubtitle.text = getString(R.string.settingsRegistrationSubtitle)
                // The subtitle's colour, font and size are overwritten in code, so any values the
                // layout gives it are replaced when this branch runs.
                unregisteredBannerSubtitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.bannerActionTextColor))
                unregisteredBannerSubtitle.typeface = ResourcesCompat.getFont(App.getContext(), R.font.opensans_semibold)
                // Unit 0 is TypedValue.COMPLEX_UNIT_PX, and getDimension already returns pixels,
                // so the resolved size is applied without being scaled a second time.
                unregisteredBannerSubtitle.setTextSize(0, resources.getDimension(R.dimen.dimen_16sp))
                unregisteredBannerImage.setImageResource(R.drawable.img_banner_registration)
                // Only the card inside the banner is clickable, and it gets integer 13.
                unregisteredBannerCard.setOnClickListener(
                    NavigationClickListener(
                        13,
                        this@SettingsFragment
                    )
                )
                settingsTitle.setPadding(
                    AppHelpers.dp(15),
                    AppHelpers.dp(0),
                    AppHelpers.dp(15),
                    AppHelpers.dp(8)
                )

            } else {
                unregisteredBanner.visibility = View.GONE
                settingsTitle.setPadding(
                    AppHelpers.dp(15),
                    AppHelpers.dp(15),
                    AppHelpers.dp(15),
                    AppHelpers.dp(8)
                )
            }

            // These hides run for every session without a user id, whatever the flag: logout, PIN
            // and biometric rows, other, the security header and the language divider. The
            // switches keep the listeners attached above; they are just not shown.
            logout.visibility = View.GONE
            logoutText.visibility = View.GONE
            biometric.visibility = View.GONE
            biometricText.visibility = View.GONE
            pincode.visibility = View.GONE
            pincodeText.visibility = View.GONE
            pinDivider.visibility = View.GONE
            biometricDivider.visibility = View.GONE
            otherText.visibility = View.GONE
            otherDivider.visibility = View.GONE
            securityTitle.visibility = View.GONE
            languageDivider.visibility = View.GONE
        } else {
            // For a session with a user id, the banner is always hidden, and the security and
            // logout sections stay in their layout visibility.
            unregisteredBanner.visibility = View.GONE
            settingsTitle.setPadding(
                AppHelpers.dp(15),
                AppHelpers.dp(15),
                AppHelpers.dp(15),
                AppHelpers.dp(8)
            )
        }

        // These three observers are registered after the visibility setup but still inside
        // onCreateView, so they too follow viewLifecycleOwner.
        getSettingsViewModel().isCrashReportsEnabled.observe(
            viewLifecycleOwner,
            ProfileFieldObserver(
                14,
                this@SettingsFragment
            )
        )
        getSettingsViewModel().isAnalyticsEnabled.observe(
            viewLifecycleOwner,
            ProfileFieldObserver(
                15,
                this@SettingsFragment
            )
        )
        getSettingsViewModel().profile.observe(
            viewLifecycleOwner,
            ProfileFieldObserver(
                16,
                this@SettingsFragment
            )
        )

        // The format string from resources takes the version name as its argument, and the result
        // goes to the versionText field, not the local.
        val versionFormat = getString(R.string.settingsVersion)
        val versionText = String.format(
            versionFormat,
            DeviceInfo.getAppVersionName()
        )
        this.versionText.text = versionText
        // This fade-in animation is loaded here and passed into the work posted on scrollView
        // below.
        val animation = AnimationUtils.loadAnimation(requireContext(), R.anim.version_fade_in)
        AnimationUtils.loadAnimation(requireContext(), R.anim.version_fade_out)

        scrollView = rootView.findViewById(R.id.scrollView)
        // post queues the work on the view's message queue, so it runs after onCreateView returns
        // and the view is attached, not inline here. The arguments are 9, this fragment and the
        // fade-in animation.
        scrollView.post(u_2(9, this@SettingsFragment, animation))

        // This opts the fragment in to options-menu callbacks from the host activity.
        setHasOptionsMenu(true)
        return rootView
    }

    /**
     * This runs every time the fragment becomes started, so coming back from another screen
     * recomputes every value below from current SessionManager and FeatureFlags state. The
     * assignments use LiveData.value, which must happen on the main thread, as onStart does.
     */
    override fun onStart() {
        super.onStart()

        getSettingsViewModel().apply {
            val nfcMode2 = FeatureFlags.hasNfcMode2()
            // hasCardData is true only when NFC mode 2 is on and cardsList holds a non-null,
            // non-empty list. A null list makes the comparison null == true, which is false.
            val hasCardData = if (nfcMode2) virtualCardViewModel.cardsList.value?.isNotEmpty() == true else false
            // When the profile feature is off, the first and last names become empty strings, not
            // null, so observers get a value either way.
            this.cardTitle.value = if (FeatureFlags.isProfileEnabled()) SessionManager.getFirstName() else ""
            this.cardHolder.value = if (FeatureFlags.isProfileEnabled()) SessionManager.getLastName() else ""
            this.cardNumber.value = SessionManager.getEmail()

            val isEnabled = App.isFlagB && FeatureFlags.isProfileEnabled()
            this.isPinEnabled.value = isEnabled

            val canUseBiometric = FeatureFlags.isProfileEnabled() && SessionManager.hasUserId()
            this.isBiometricEnabled.value = canUseBiometric

            val hasUser = SessionManager.hasUserId()
            this.isNotificationsEnabled.value = hasUser

            // isHistoryVisible depends on the maps feature and the flag only, not on whether a
            // user id exists. isSyncEnabled below does require a user id.
            val canShowHistory = FeatureFlags.isMapsEnabled() && App.isFlagB
            this.isHistoryVisible.value = canShowHistory

            val canSynchronizeHistory = App.isFlagB && SessionManager.hasUserId()
            this.isSyncEnabled.value = canSynchronizeHistory

            // isDarkTheme is set from the favourite-list feature and the presence of any NFC card
            // mode, not from a theme setting.
            val canUseDefaultTheme = FeatureFlags.isFavoriteListEnabled() && FeatureFlags.hasAnyNfcCardMode()
            this.isDarkTheme.value = canUseDefaultTheme

            // updateButtonStates gets the same hasCardData at each of its three calls. What
            // differs is which fields have already been assigned at each call: here, before
            // isVibrationEnabled and isSoundEnabled.
            this.updateButtonStates(hasCardData)

            val nfcMode2Enabled = FeatureFlags.hasNfcMode2()

            // This is true when NFC mode 2 is on and either the worker's user card list is
            // non-empty or hasCardData is true. Example: mode 2 on, worker list empty, activity
            // cardsList holding one card gives true; mode 2 off gives false whatever the lists
            // hold.
            val canUseVirtualCard = nfcMode2Enabled && (this.mVirtualCardWorker.getUserCardsList().isNotEmpty() || hasCardData)

            this.isVibrationEnabled.value = canUseVirtualCard

            this.updateButtonStates(hasCardData)

            // isSoundEnabled requires both card mode 0 and at least one NFC card mode.
            this.isSoundEnabled.value = FeatureFlags.hasCardMode0() && FeatureFlags.hasAnyNfcCardMode()

            this.updateButtonStates(hasCardData)

            // isLocationEnabled uses the same condition as isSyncEnabled: the flag plus a user id.
            this.isLocationEnabled.value = App.isFlagB && SessionManager.hasUserId()
            

            // isAutoTopUp is true only with a user id and when BiometricManager reports
            // BIOMETRIC_SUCCESS, meaning biometric hardware is present and a biometric is
            // enrolled. Any error code, such as no hardware or none enrolled, gives false.
            this.isAutoTopUp.value = SessionManager.hasUserId() && BiometricManager.from(App.getContext()).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
        }
    }


}
