/*
 * Turns a click on a settings row into navigation, and the integer action fixed at construction
 * chooses the destination. Most branches first check whether the stored session has a user id.
 * Signed-in users are sent into the parent ProfileFragment, while others get the signup screen or
 * a registration snackbar. Branches that need suspending work launch it in a scope from
 * AppHelpers.scope, tied to either the parent ProfileFragment or the owning SettingsFragment. The
 * two picker branches replace a sheet kept in a field of the owner: that field is read, dismissed
 * if visible, and overwritten, in that order.
 */
package app.ui

import android.view.View
import app.util.AppHelpers
import app.ui2.EditLocationFragmentOpener
import app.ui2.GoToDevicesListCoroutine
import app.ui2.PaymethodsFragmentLauncher
import app.ui2.ProfileFragment
import app.ui2.VirtualCardsListFragmentLauncher
import app.ui2.favoriteCardsCoroutine
import app.ui2.notificationsSettingsCoroutine
import kotlinx.coroutines.launch
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R

/**
 * One instance serves one row through its fixed action code. requireParentFragment throws
 * IllegalStateException when the owner has no parent fragment, and the casts below throw unless
 * that parent is a ProfileFragment and the activity is a NewMainActivity.
 */
class NavigationClickListener(
    private val action: Int,
    private val owner: SettingsFragment
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (this.action) {
            // Codes 0, 1, 6, 14 and 15 all run this same logic: signed-in users go to
            // personal-data editing, and everyone else goes to signup with false passed to
            // goToSignupFragment.
            0, 1 -> {
                if (app.prefs.SessionStore.session.hasUserId()) {
                    (owner.requireParentFragment() as ProfileFragment).goToEditPersonalDataFragment()
                } else {
                    (owner.requireActivity() as NewMainActivity).goToSignupFragment(false)
                }
            }
            2 -> {
                val dlg = owner.settingsHelper
                // A sheet still showing from an earlier click is dismissed before its reference is
                // overwritten, so it is not left on screen with nothing holding it.
                if (dlg != null && dlg.isVisible) dlg.dismiss()
                val languages = owner.resources.getStringArray(R.array.languages)
                val languagesList = languages.toCollection(ArrayList())
                // The resource name is the current app language code followed by "Language", so a
                // code xx looks up the string xxLanguage. getIdentifier returns 0 when no such
                // string exists, and getString(0) then throws Resources.NotFoundException.
                val currentLanguageResId = owner.resources.getIdentifier(
                    AppHelpers.appLanguage() + "Language",
                    "string",
                    owner.requireContext().packageName
                )
                val currentLanguage = owner.resources.getString(currentLanguageResId)
                // The sheet receives the localized name of the current language, the activity's
                // root view height and the full list from R.array.languages. Its selection
                // callback is wired to the owner before show is called.
                owner.settingsHelper = LanguageBottomSheetDialogFragment(
                    currentLanguage,
                    (owner.activity as NewMainActivity).rootViewHeight,
                    languagesList
                ).apply {
                    onLanguageSelected = LanguageSelectedHandler(owner)
                }
                owner.settingsHelper?.show(owner.childFragmentManager, "LanguageBottomSheetDialogFragment")
            }
            3 -> {
                val dlg = owner.accountHolder
                if (dlg != null && dlg.isVisible) dlg.dismiss()
                owner.accountHolder = LanguageBottomSheet(
                    (owner.activity as NewMainActivity).rootViewHeight
                )
                // The ?. calls act on the instance assigned just above, and the callback is set
                // before the sheet is shown under its tag in the child fragment manager.
                owner.accountHolder?.onSelected = DismissSheetAction(owner)
                owner.accountHolder?.show(owner.childFragmentManager, "LanguageBottomSheetDialogFragment")
            }
            4 -> {
                if (app.prefs.SessionStore.session.hasUserId()) {
                    val profileFragment = owner.requireParentFragment() as ProfileFragment
                    // The navigation runs as a coroutine in the scope AppHelpers.scope gives for
                    // the profile fragment, and onClick returns without waiting for it.
                    AppHelpers.scope(profileFragment).launch {
                        profileFragment.notificationsSettingsCoroutine()
                    }
                } else {
                    (owner.requireActivity() as NewMainActivity).showRegistrationSnackbar()
                }
            }
            5 -> {
                if (app.prefs.SessionStore.session.hasUserId()) {
                    val profileFragment = owner.requireParentFragment() as ProfileFragment
                    AppHelpers.scope(profileFragment).launch {
                        profileFragment.favoriteCardsCoroutine()
                    }
                } else {
                    (owner.requireActivity() as NewMainActivity).showRegistrationSnackbar()
                }
            }
            6 -> {
                if (app.prefs.SessionStore.session.hasUserId()) {
                    (owner.requireParentFragment() as ProfileFragment).goToEditPersonalDataFragment()
                } else {
                    (owner.requireActivity() as NewMainActivity).goToSignupFragment(false)
                }
            }
            7 -> {
                if (app.prefs.SessionStore.session.hasUserId()) {
                    val profileFragment = owner.requireParentFragment() as ProfileFragment
                    AppHelpers.scope(profileFragment).launch {
                        VirtualCardsListFragmentLauncher(profileFragment).launch()
                    }
                } else {
                    (owner.requireActivity() as NewMainActivity).showRegistrationSnackbar()
                }
            }
            8 -> {
                if (app.prefs.SessionStore.session.hasUserId()) {
                    val profileFragment = owner.requireParentFragment() as ProfileFragment
                    AppHelpers.scope(profileFragment).launch {
                        PaymethodsFragmentLauncher(profileFragment).launch()
                    }
                } else {
                    (owner.requireActivity() as NewMainActivity).showRegistrationSnackbar()
                }
            }
            9 -> {
                if (app.prefs.SessionStore.session.hasUserId()) {
                    val profileFragment = owner.requireParentFragment() as ProfileFragment
                    AppHelpers.scope(profileFragment).launch {
                        GoToDevicesListCoroutine(profileFragment)()
                    }
                } else {
                    (owner.requireActivity() as NewMainActivity).showRegistrationSnackbar()
                }
            }
            10 -> {
                // Location editing is opened without a session check, so signed-out users reach it
                // too.
                val profileFragment = owner.requireParentFragment() as ProfileFragment
                AppHelpers.scope(profileFragment).launch {
                    EditLocationFragmentOpener(profileFragment).open()
                }
            }
            11 -> {
                // Codes 11 and 12 both run the logout dialog, in the scope for the settings
                // fragment itself rather than its parent.
                AppHelpers.scope(owner).launch {
                    LogoutDialogCoroutine(owner).run()
                }
            }
            12 -> {
                AppHelpers.scope(owner).launch {
                    LogoutDialogCoroutine(owner).run()
                }
            }
            // Code 13 always goes to signup, whatever the session holds.
            13 -> {
                (owner.requireActivity() as NewMainActivity).goToSignupFragment(false)
            }
            14 -> {
                if (app.prefs.SessionStore.session.hasUserId()) {
                    (owner.requireParentFragment() as ProfileFragment).goToEditPersonalDataFragment()
                } else {
                    (owner.requireActivity() as NewMainActivity).goToSignupFragment(false)
                }
            }
            15 -> {
                if (app.prefs.SessionStore.session.hasUserId()) {
                    (owner.requireParentFragment() as ProfileFragment).goToEditPersonalDataFragment()
                } else {
                    (owner.requireActivity() as NewMainActivity).goToSignupFragment(false)
                }
            }
            else -> {
                // Any code not listed above, negative values included, leads signed-in users to
                // email editing.
                if (app.prefs.SessionStore.session.hasUserId()) {
                    (owner.requireParentFragment() as ProfileFragment).goToEditEmailFragment()
                } else {
                    (owner.requireActivity() as NewMainActivity).goToSignupFragment(false)
                }
            }
        }
    }
}
