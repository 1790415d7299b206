/*
 * Applies observed profile values to a SettingsFragment, one branch per fieldId fixed at
 * construction. Most branches take a Boolean and show or hide a group of rows with their dividers;
 * text branches take a String and may fall back to a placeholder; the loading, navigation and
 * error branches call the parent ProfileFragment. App.extendedMode changes several branches: it
 * gates the email change button, adds a region-count check to the location row and controls the
 * name placeholders and the biometric divider.
 */
package app.ui

import android.view.View
import androidx.lifecycle.Observer
import app.error.ViewModelException
import app.ui2.ProfileFragment
import ru.cyvezo.transport.App
import ru.ps55.omka.R

class ProfileFieldObserver(
    val fieldId: Int,
    val owner: SettingsFragment
) : Observer<Any?> {

    override fun onChanged(value: Any?) {
        when (fieldId) {
            0 -> {
                // An empty email shows the placeholder string instead of a blank field.
                val email = value as String
                owner.emailValue.text =
                    if (email.isNotEmpty()) email else owner.getString(R.string.settingsEmailValueHolder)
            }
            1 -> owner.personalEditIcon.visibility =
                if (value as Boolean) View.VISIBLE else View.GONE
            2 -> {
                // True shows and false hides all seven personal-data views together, with no
                // extended-mode check.
                val visibility = if (value as Boolean) View.VISIBLE else View.GONE
                owner.personalTitle.visibility = visibility
                owner.firstNameTitle.visibility = visibility
                owner.firstNameValue.visibility = visibility
                owner.secondNameTitle.visibility = visibility
                owner.secondNameValue.visibility = visibility
                owner.firstNameDivider.visibility = visibility
                owner.secondNameDivider.visibility = visibility
            }
            3 -> {
                val visibility = if (value as Boolean) View.VISIBLE else View.GONE
                owner.emailTitle.visibility = visibility
                // The change button stays hidden outside extended mode, whatever value is.
                owner.emailChange.visibility = if (App.extendedMode) visibility else View.GONE
                owner.emailValue.visibility = visibility
                owner.emailDivider.visibility = visibility
                owner.contactTitle.visibility = visibility
            }
            4 -> {
                val visibility = if (value as Boolean) View.VISIBLE else View.GONE
                owner.cardsTitle.visibility = visibility
                owner.bankCardsDivider.visibility = visibility
            }
            5 -> {
                val visibility = if (value as Boolean) View.VISIBLE else View.GONE
                owner.favorites.visibility = visibility
            }
            6 -> {
                val visibility = if (value as Boolean) View.VISIBLE else View.GONE
                owner.virtual.visibility = visibility
            }
            7 -> {
                val visibility = if (value as Boolean) View.VISIBLE else View.GONE
                owner.paymethods.visibility = visibility
            }
            8 -> {
                val visibility = if (value as Boolean) View.VISIBLE else View.GONE
                owner.favoriteCardsDivider.visibility = visibility
            }
            9 -> {
                val visibility = if (value as Boolean) View.VISIBLE else View.GONE
                owner.virtualCardsDivider.visibility = visibility
            }
            10 -> {
                val visibility = if (value as Boolean) View.VISIBLE else View.GONE
                owner.devices.visibility = visibility
                owner.settingsDevicesDivider.visibility = visibility
            }
            11 -> {
                // The location row shows when value is true and there is more than one map, or in
                // extended mode when there is more than one region; for example value false,
                // extended mode on and two regions gives VISIBLE. A missing list counts as empty.
                val hasMultipleMaps =
                    if (value as Boolean) (owner.regionMapViewModel.maps.value ?: emptyList()).size > 1 else false
                val hasMultipleRegions =
                    if (App.extendedMode) (owner.regionMapViewModel.regions.value ?: emptyList()).size > 1 else false
                val visibility = if (hasMultipleMaps || hasMultipleRegions) View.VISIBLE else View.GONE
                owner.location.visibility = visibility
                owner.locationDivider.visibility = visibility
            }
            12 -> {
                val visibility = if (value as Boolean) View.VISIBLE else View.GONE
                owner.biometricText.visibility = visibility
                owner.biometric.visibility = visibility
                owner.biometricDivider.visibility = visibility

                // Outside extended mode one trailing divider is hidden
                if (!App.extendedMode) {
                    // This reads the visibility set just above, so it is true exactly when value
                    // is true.
                    if (owner.biometricDivider.visibility == View.VISIBLE) {
                        owner.biometricDivider.visibility = View.GONE
                        owner.pinDivider.visibility = View.VISIBLE
                    } else {
                        // The branch above shows pinDivider again when biometrics are shown.
                        owner.pinDivider.visibility = View.GONE
                    }
                }
            }
            13 -> {
                val visibility = if (value as Boolean) View.VISIBLE else View.GONE
                owner.notifications.visibility = visibility
                owner.settingsNotificationDivider.visibility = visibility
            }
            14 -> {
                // True starts the parent's loading indicator and false ends it.
                if (value as Boolean) {
                    // requireParentFragment throws when the fragment has no parent, and the cast
                    // fails for any parent that is not a ProfileFragment.
                    val parent = owner.requireParentFragment() as ProfileFragment
                    parent.loadingStart()
                } else {
                    val parent = owner.requireParentFragment() as ProfileFragment
                    parent.loadingEnd()
                }
            }
            15 -> {
                // False does nothing; only true opens the main screen.
                if (value as Boolean) {
                    val parent = owner.requireParentFragment() as ProfileFragment
                    parent.openMainScreen()
                }
            }
            16 -> {
                // Unlike the other branches, a null value is accepted here and ignored by
                // returning early.
                val errorWrapper = value as ViewModelException? ?: return
                val parent = owner.parentFragment as ProfileFragment
                parent.handleError(errorWrapper.exception)
            }
            17 -> {
                val firstName = value as String
                // The placeholder is used only in extended mode; otherwise an empty name is shown
                // as empty text.
                owner.firstNameValue.text = if (firstName.isNotEmpty() || !App.extendedMode) {
                    firstName
                } else {
                    owner.getString(R.string.settingsNameValueHolder)
                }
            }
            else -> {
                // Every fieldId not matched above, including 18, is treated as the second name.
                val secondName = value as String
                owner.secondNameValue.text = if (secondName.isNotEmpty() || !App.extendedMode) {
                    secondName
                } else {
                    owner.getString(R.string.settingsNameValueHolder)
                }
            }
        }
    }
}
