/*
 * One observer class serves three live values of a pay method list fragment, and kind picks the
 * cast. Kind 0 takes a pay method list, 1 takes a ViewModelException, and any other kind takes a
 * Boolean loading flag. For a list, the stored selection is restored from the regional
 * preferences, falling back to the first item. Errors and loading changes go to the parent, which
 * must be a ProfileFragment.
 */
package app.ui

import app.ui2.ProfileFragment
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import app.error.ViewModelException
import app.prefs.Logging
import app.prefs.SessionStore
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.cyvezo.transport.utils.SettingsKeys

class PaymethodObserver(
    private val owner: PaymethodListFragment,
    private val kind: Int
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> {
                val list = value as List<PaymethodItem>
                with(owner) {
                    val paymethodAdapter = adapter
                    // Selection is kept per region under the paymethod key. A missing value reads
                    // as an empty string, which skips the search, so a non-empty list then always
                    // falls back to its first item.
                    val stored = App.appContext()
                        .getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(SessionStore.region), 0)
                        .getString("paymethod", "")!!
                    paymethodAdapter.selectedId = stored
                    paymethodAdapter.paymethods = list.toMutableList()
                    var found = false
                    if (stored.length > 0) {
                        for (item in paymethodAdapter.paymethods) {
                            if (item.id == paymethodAdapter.selectedId) found = true
                        }
                    }
                    // fall back to the first pay method and remember it
                    if (!found && paymethodAdapter.paymethods.size > 0) {
                        // Example: stored id abc with items x and y finds no match, so x is
                        // selected and written back. commit writes synchronously, before the list
                        // is redrawn.
                        paymethodAdapter.selectedId = paymethodAdapter.paymethods[0].id!!
                        val editor = App.appContext()
                            .getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(SessionStore.region), 0)
                            .edit()
                        editor.putString("paymethod", paymethodAdapter.selectedId)
                        editor.commit()
                    }
                    paymethodAdapter.notifyDataSetChanged()
                    // An empty list keeps the stored id selected and only shows the empty text.
                    if (list.isEmpty()) noEmptyText.isVisible = true
                    else noEmptyText.isVisible = false
                }
                Logging.log("PAY", "CHANGE ${list.size}", false)
            }

            1 -> {
                val error = value as ViewModelException
                with(owner) {
                    // When onBack is set, handleBack runs before handleError.
                    if (error.onBack) (requireParentFragment() as ProfileFragment).handleBack()
                    (requireParentFragment() as ProfileFragment).handleError(error.exception)
                }
            }

            else -> {
                val show = value as Boolean
                Logging.log("PAY", "LOADING $show", false)
                if (show) (owner.requireParentFragment() as ProfileFragment).loadingStart()
                else (owner.requireParentFragment() as ProfileFragment).loadingEnd()
            }
        }
    }
}
