/*
 * Handles clicks on the card balance screen, with action choosing the behaviour: 0 opens the
 * operations list, 1 the trips list, 2 the favourite cards sheet, and any other value a
 * confirmation dialog for deleting the current favourite card. Navigation goes through
 * FastPayActivity when App.isFastPayActive is set, and otherwise through the parent
 * TransportCardFragment.
 */
package app.ui

import android.content.DialogInterface
import android.view.View
import app.util.AppHelpers
import app.util.MessageDialog
import app.ui2.GoToTripsListContinuation
import app.ui2.TransportCardFragment
import app.ui2.TripsListLambda
import java.util.regex.Pattern
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.ps55.omka.R

class CardInfoClickListener(
    val action: Int,
    val favoriteFragment: CardBalanceFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                try {
                    // Does nothing while an operation is active; otherwise the shared sectorInfos
                    // map is cleared before navigating.
                    if (!favoriteFragment.isOperationActive()) {
                        favoriteFragment.sharedViewModel.sectorInfos = hashMapOf()
                        if (App.isFastPayActive) {
                            (favoriteFragment.activity as FastPayActivity).goToOperationsListFragment(false)
                        } else {
                            (favoriteFragment.requireParentFragment() as TransportCardFragment).goToOperationsListFragment(false)
                        }
                    }
                } catch (_: Exception) {
                }
            }
            1 -> {
                try {
                    if (!favoriteFragment.isOperationActive()) {
                        favoriteFragment.sharedViewModel.sectorInfos = hashMapOf()
                        if (App.isFastPayActive) {
                            val activity = favoriteFragment.activity as FastPayActivity
                            // Trip list navigation runs as a coroutine launched in the scope that
                            // AppHelpers.scope gives for the activity or fragment.
                            AppHelpers.scope(activity).launch { GoToTripsListContinuation(activity)() }
                        } else {
                            val fragment = favoriteFragment.requireParentFragment() as TransportCardFragment
                            AppHelpers.scope(fragment).launch { TripsListLambda(fragment).run() }
                        }
                    }
                } catch (_: Exception) {
                }
            }
            2 -> {
                // Passes the loaded favourite cards, or an empty list while none are loaded,
                // together with the current card number.
                favoriteFragment.favoriteCardsSheet.show(
                    favoriteFragment.favoritesViewModel.cards.value
                        ?: emptyList(),
                    favoriteFragment.sharedViewModel.cardNumber,
                    null,
                    null,
                    false
                )
            }
            else -> {
                // Captured now so the positive button deletes the card shown when the dialog
                // opened, even if the shared card number changes later.
                val cardNumber = favoriteFragment.sharedViewModel.cardNumber

                val dialogBuilder = MessageDialog(
                    favoriteFragment.requireContext(),
                    10
                )
                dialogBuilder.setCancelable(true)
                // Inserts a space after every three characters and trims the trailing one, so
                // 1234567 becomes 123 456 7.
                var cardNumberWithSpaces = Pattern.compile("...").matcher(cardNumber)
                    .replaceAll("$0 ").trim()
                cardNumberWithSpaces = String.format(
                    favoriteFragment.getString(R.string.favoriteCardDeleteDialogMessage),
                    cardNumberWithSpaces
                )
                dialogBuilder.setMessage(
                    cardNumberWithSpaces
                )
                dialogBuilder.setPositiveButton(favoriteFragment.getString(R.string.favoriteCardDeleteDialogPositive),
                    { dialog: DialogInterface, which: Int ->
                        favoriteFragment.favoritesViewModel.deleteFavoriteCard(
                            cardNumber
                        )
                    }, null)
                // Cancel only dismisses the dialog and deletes nothing.
                dialogBuilder.setNegativeButton(favoriteFragment.getString(R.string.favoriteCardDeleteDialogNegative),
                    { dialog: DialogInterface, which: Int -> dialog.cancel() }, null)
                dialogBuilder.show()
            }
        }
    }
}
