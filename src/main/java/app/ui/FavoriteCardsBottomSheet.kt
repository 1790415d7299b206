/*
 * Shows a bottom sheet of favorite cards and wires up its two callbacks. Picking a card launches
 * an edit or add coroutine in the parent view model's scope. Picking a card number opens a delete
 * confirmation dialog, whose positive button goes to ActionClickListener. Only the latest sheet is
 * tracked, so each show call replaces the previous one.
 */
package app.ui

import android.content.Context
import androidx.lifecycle.viewModelScope
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.ps55.omka.R
import adapters.ActionClickListener
import app.coroutines.CoroutineUtils
import app.ui2.DialogDismissListener
import app.prefs.FeatureFlags

class FavoriteCardsBottomSheet(
    private val fragmentManager: androidx.fragment.app.FragmentManager,
    private val containerId: Int,
    val parentViewModel: FavoriteCardsViewModel,
    private val context: Context
) {
    private var dialog: FavoriteCardBottomSheet? = null

    fun show(
        cards: List<FavoriteCardItem>,
        number: String?,
        name: String?,
        colorSelect: Int?,
        isEdit: Boolean
    ) {
        // An earlier sheet that is still on screen is dismissed, so repeated calls don't stack
        // sheets.
        if (dialog?.isVisible == true) {
            dialog?.dismiss()
        }
        val sheet = FavoriteCardBottomSheet(
            cards,
            FeatureFlags.cardNumbers,
            number,
            name,
            colorSelect,
            isEdit,
            containerId
        )
        // The card listener is set through sheet and the number listener through dialog, so dialog
        // must already point at this sheet.
        dialog = sheet
        sheet.cardPickListener = { item ->
            CoroutineUtils.launch(parentViewModel.viewModelScope) {
                // The sheet's remove button picks null: there is nothing to edit or add then.
                if (item == null) return@launch
                // isEdit is captured from this show call, so a given sheet always takes the same
                // path: edit or add.
                if (isEdit) FavoriteCardEditCoroutine(
                    parentViewModel,
                    item
                ).run(this) else addFavoriteCardCoroutine(parentViewModel, item)
            }
            Unit
        }
        // Builds the confirmation dialog for deleting the picked number. For example, 123456 is
        // shown as 123 456, because trim drops the space added after the last full group.
        dialog?.numberPickListener = { cardNumber ->
            val builder = app.util.MessageDialog(context, 10)
            builder.setCancelable(true)
            // card number is shown in groups of three characters
            builder.setMessage(
                String.format(
                    context.getString(R.string.favoriteCardDeleteDialogMessage),
                    cardNumber.replace("...".toRegex(), "$0 ").trim()
                )
            )
            builder.setPositiveButton(
                context.getString(R.string.favoriteCardDeleteDialogPositive),
                ActionClickListener(this, cardNumber, builder, 3),
                null
            )
            builder.setNegativeButton(
                context.getString(R.string.favoriteCardDeleteDialogNegative),
                DialogDismissListener(builder, 4),
                null
            )
            builder.show()
        }
        // The sheet is shown only after both listeners are attached, under a fixed fragment tag.
        dialog?.show(fragmentManager, "FavoriteBottomSheetDialogFragment")
    }
}
