/*
 * One observer class serves three live values of a device list fragment, told apart by kind. Kind
 * 0 fills the adapter with app items and marks the current user. Kind 1 passes errors to the
 * parent profile fragment. Any other kind starts or ends the parent's loading state.
 */
package app.ui

import androidx.lifecycle.Observer
import app.error.ViewModelException
import app.prefs.SessionStore
import app.ui2.ProfileFragment
import ru.cyvezo.transport.api.models.app.AppItem

class ProfileObserver4(private val owner: DeviceListFragment, private val kind: Int) : Observer<Any?> {

    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val list = value as List<AppItem>
                val adapter = owner.adapter
                adapter.items = list
                adapter.selectedId = SessionStore.userId
                adapter.notifyDataSetChanged()
            }
            1 -> {
                val result = value as ViewModelException
                // When the error asks to go back, the parent handles back first and still shows
                // the error afterwards.
                if (result.onBack) {
                    (owner.requireParentFragment() as ProfileFragment).handleBack()
                }
                (owner.requireParentFragment() as ProfileFragment).handleError(result.exception)
            }
            else -> {
                if (value as Boolean) {
                    (owner.requireParentFragment() as ProfileFragment).loadingStart()
                } else {
                    (owner.requireParentFragment() as ProfileFragment).loadingEnd()
                }
            }
        }
    }
}
