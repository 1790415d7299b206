/*
 * Carries out either a card tap in VirtualCardEditAdapter or the confirm action of a message
 * dialog, depending on an integer kind chosen at construction. The three constructors fill the
 * same four untyped fields. onClick casts those fields back to the types its kind branch expects,
 * so each caller must pair a kind with matching argument types or the cast throws
 * ClassCastException. Dialog branches start a view-model delete or restore and then dismiss the
 * dialog at once, without waiting for any coroutine work to finish.
 */
package adapters

import android.view.View
import app.util.MessageDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.api.models.app.AppItem
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import app.ui2.TransportCardFragment
import app.ui.CardBalanceFragment
import app.ui.deleteAppCoroutine
import app.ui.DeleteCardCoroutine
import app.ui.DeletePaymethodCoroutine
import app.ui.DeviceListFragment
import app.ui.FavoriteCardsBottomSheet
import app.ui.FavoriteCardsFragment
import app.ui.NfcReadFragment
import app.ui.PaymethodListFragment
import app.ui.VirtualCardFragment2
import app.ui.VirtualCardSheetHost
import app.ui.VirtualCardsListFragment

class ActionClickListener : View.OnClickListener {
    /**
     * Picks the branch in onClick: 0 is the card tap and 1 to 8 are dialog actions. Any other
     * value, negative ones included, falls to the else branch, which deletes a virtual card
     * through VirtualCardsListFragment.
     */
    val kind: Int
    val source: Any?
    val extra: Any?
    val host: Any?

    constructor(source: Fragment, extra: Any?, dialog: MessageDialog, kind: Int) {
        this.kind = kind
        this.source = source
        this.extra = extra
        this.host = dialog
    }

    /**
     * For kinds that pass a String card or favorite number as source and the fragment in extra (1,
     * 3, 6, 7, 8 and the else branch).
     */
    constructor(extra: Any?, source: String?, dialog: MessageDialog, kind: Int) {
        this.kind = kind
        this.source = source
        this.extra = extra
        this.host = dialog
    }

    /**
     * Card-tap listener for VirtualCardEditAdapter rows; kind is fixed at 0, and the cardId in
     * extra is the key into the adapter's status maps.
     */
    constructor(source: String?, host: VirtualCardEditAdapter, extra: String) {
        this.kind = 0
        this.source = source
        this.host = host
        this.extra = extra
    }

    override fun onClick(view: View) {
        // kind selects which screen's action this listener performs
        when (kind) {
            0 -> {
                val cardNumber = source as String?
                val parent = host as VirtualCardEditAdapter
                val cardId = extra as String

                // A null or empty card number ignores the tap, and so does a card with no entry in
                // statusCodes.
                if (cardNumber.isNullOrEmpty()) return
                val status = parent.statusCodes[cardId] ?: return
                // Selection fires only for status 200 with neither flag set. A missing flag reads
                // as null, and null != true, so a card with statusCodes[id] = 200 and no flag
                // entries is selected.
                if (status == 200 && parent.statusFlags[cardId] != true && parent.colorDefaultFlags[cardId] != true) {
                    parent.onCardSelectedListener?.invoke(cardId)
                }
            }
            1 -> {
                val fragmentB2 = extra as CardBalanceFragment
                val fNumberB2 = source as String
                val dialogB2 = host as MessageDialog
                val DEFAULT_INDEXB2: Int = CardBalanceFragment.DEFAULT_INDEX
                fragmentB2.favoritesViewModel.deleteFavoriteCard(fNumberB2)
                dialogB2.dismiss()
            }
            2 -> {
                val fragmentB2d = source as DeviceListFragment
                val appItemB2 = extra as AppItem
                val dialogB2d = host as MessageDialog

                val DEFAULT_INDEXB2d: Int = DeviceListFragment.DEFAULT_INDEX
                val viewModelB2d = fragmentB2d.viewModel
                // Deletion runs in the view model's scope, so it can outlive this dialog; the
                // dismiss below happens right after the launch, not after the delete finishes.
                viewModelB2d.viewModelScope.launch { deleteAppCoroutine(viewModelB2d, appItemB2.id) }
                dialogB2d.dismiss()
            }
            3 -> {
                val fragmentB3 = extra as FavoriteCardsBottomSheet
                val fNumberB3 = source as String
                val dialogB3 = host as MessageDialog
                fragmentB3.parentViewModel.deleteFavoriteCard(fNumberB3)
                dialogB3.dismiss()
            }
            4 -> {
                val fragmentB4 = source as FavoriteCardsFragment
                val favItem = extra as FavoriteCardItem
                val dialogB4 = host as MessageDialog
                val DEFAULT_INDEXB4: Int = FavoriteCardsFragment.ARG_POSITION
                fragmentB4.viewModel.deleteFavoriteCard(favItem.number)
                dialogB4.dismiss()
            }
            5 -> {
                val fragmentB5 = source as PaymethodListFragment
                val paymethodB5 = extra as PaymethodItem
                val dialogB5 = host as MessageDialog
                val DEFAULT_FLAGB5: Int = PaymethodListFragment.DEFAULT_FLAG
                val viewModelB5 = fragmentB5.viewModel
                viewModelB5.viewModelScope.launch { DeletePaymethodCoroutine(viewModelB5, paymethod = paymethodB5).run(this) }
                dialogB5.dismiss()
            }
            6 -> {
                val fragmentB6 = extra as VirtualCardSheetHost
                val cardIdB6 = source as String
                val dialogB6 = host as MessageDialog
                val viewModelB6 = fragmentB6.viewModel
                viewModelB6.viewModelScope.launch { DeleteCardCoroutine(viewModelB6, cardNumber = cardIdB6).run() }
                dialogB6.dismiss()
            }
            7 -> {
                val fragmentB7 = extra as NfcReadFragment
                val cardNumberB7 = source as String
                val dialogB7 = host as MessageDialog
                val DEFAULT_INDEX = NfcReadFragment.DEFAULT_INDEX
                // If the host activity is null or is not a FastPayActivity, the cast fails. That
                // exception is caught and ignored, so the card restore below still runs.
                try {
                    val activityB7 = fragmentB7.getActivity()
                    activityB7 as FastPayActivity
                    activityB7.showLoading(false)
                } catch (e: Exception) {
                }
                fragmentB7.vcardVM.restoreCard(cardNumberB7)
                dialogB7.dismiss()
            }
            8 -> {
                val fragmentB8 = extra as VirtualCardFragment2
                val cardIdB8 = source as String
                val dialogB8 = host as MessageDialog
                val REQUEST_CODE = VirtualCardFragment2.REQUEST_CODE
                // requireParentFragment throws when there is no parent, and the cast throws for
                // any other parent type. Either way, restoreCard and dismiss are not reached.
                val parentFragment = fragmentB8.requireParentFragment()
                parentFragment as TransportCardFragment
                parentFragment.handleLoadingStart(false)
                fragmentB8.getVirtualCardViewModel().restoreCard(cardIdB8)
                dialogB8.dismiss()
            }
            else -> {
                val fragmentDefault = extra as VirtualCardsListFragment
                val cardIdDefault = source as String
                val dialogDefault = host as MessageDialog

                val DEFAULT_INDEX = VirtualCardsListFragment.INITIAL_STATE
                val viewModel = fragmentDefault.viewModelDelegate
                viewModel.viewModelScope.launch { DeleteCardCoroutine(viewModel, cardNumber = cardIdDefault).run() }
                dialogDefault.dismiss()
            }
        }
    }
}
