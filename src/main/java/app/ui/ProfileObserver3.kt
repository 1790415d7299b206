/*
 * Relays LiveData updates from the favourite cards screen to its adapter and to the parent
 * ProfileFragment. Kind 0 replaces the adapter's cards with a mutable copy of the list and redraws
 * it. Kind 1 handles an error wrapper, and every other kind is read as a loading flag. Each branch
 * after the first casts requireParentFragment to ProfileFragment, so the owner must sit inside
 * one.
 */
package app.ui

import androidx.lifecycle.Observer
import app.error.ViewModelException
import app.ui2.ProfileFragment
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem

// One observer class serves several LiveData sources; kind selects the branch.
internal class ProfileObserver3(
    private val owner: FavoriteCardsFragment,
    private val kind: Int
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (this.kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val list = value as List<FavoriteCardItem>
                this.owner.adapter.cards = list.toMutableList()
                this.owner.adapter.notifyDataSetChanged()
            }
            1 -> {
                // A null error is ignored, so resetting the error source triggers nothing.
                val exception = value as ViewModelException?
                if (exception == null) {
                    return
                }
                // With onBack set, the list is emptied and the parent goes back first, but
                // handleError below runs in both cases.
                if (exception.onBack) {
                    this.owner.adapter.cards = mutableListOf()
                    this.owner.adapter.notifyDataSetChanged()
                    val parentFragment = this.owner.requireParentFragment()
                    val profileFragment = parentFragment as ProfileFragment
                    profileFragment.handleBack()
                }
                val parentFragment2 = this.owner.requireParentFragment()
                val profileFragment2 = parentFragment2 as ProfileFragment
                profileFragment2.handleError(exception.exception)
            }
            else -> {
                val isLoading = value as Boolean
                // True starts the parent's loading indicator and false ends it.
                if (isLoading) {
                    val parentFragment3 = this.owner.requireParentFragment()
                    val profileFragment3 = parentFragment3 as ProfileFragment
                    profileFragment3.loadingStart()
                } else {
                    val parentFragment4 = this.owner.requireParentFragment()
                    val profileFragment4 = parentFragment4 as ProfileFragment
                    profileFragment4.loadingEnd()
                }
            }
        }
    }
}
