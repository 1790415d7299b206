/*
 * Keeps at most one virtual card bottom sheet and wires its callbacks. showVirtualCardSheet
 * dismisses a visible sheet and checks the view model's cached maps to see whether the card has a
 * theme colour. It then shows a new sheet with that flag. Saving the card's look launches
 * EditCardVisualCoroutine in the view model scope. The edit callback opens a confirmation dialog
 * whose positive button gives the card VID to ActionClickListener.
 */
package app.ui

import android.content.Context
import app.util.MessageDialog
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.viewModelScope
import adapters.ActionClickListener
import kotlinx.coroutines.launch
import app.ui2.DialogDismissListener
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import ru.ps55.omka.R
import java.util.regex.Pattern

/**
 * Показывает нижний лист виртуальной карты и обрабатывает сохранение её оформления и удаление карты.
 *
 * @param fragmentManager FragmentManager для показа BottomSheet
 * @param sheetMode значение, передаваемое в лист
 */
class VirtualCardSheetHost(
    private val fragmentManager: FragmentManager,
    private val sheetMode: Int,
    val viewModel: VirtualCardViewModel,
    private val context: Context,
) {

    /**
     * This is the last sheet shown, kept so that the next call can dismiss it.
     */
    private var sheet: VirtualCardBottomSheet? = null

    fun showVirtualCardSheet(vid: String, number: String, info: VirtualCardVisualInfo) {
        val model = viewModel

        // A sheet that is not visible is only replaced, not dismissed.
        if (sheet?.isVisible == true) {
            sheet?.dismiss()
        }

        // The lookup goes from the VID to the card number, then to its profile, the profile's
        // colour id, the cached colours entry and its default. A null at any step, or any
        // exception, gives null, and the sheet then gets false.
        val themeId = try {
            model.cardColorsCache.value?.let { colors ->
                model.cardProfilesById.value?.let { profilesMap ->
                    val cardNum = model.cardNumbersToStatus.value?.get(vid)
                    val profile = profilesMap[cardNum]
                    profile?.color?.id
                }?.let { colors[it] }
            }?.default
        } catch (e: Exception) {
            null
        }

        sheet = VirtualCardBottomSheet(vid, number, info, themeId != null, sheetMode).apply {
            // The pair's parts are cast, so a pair of other types throws inside the callback.
            resultCallback = { card ->
                val cardVid = card.first as String
                val visualInfo = card.second as VirtualCardVisualInfo
                model.viewModelScope.launch {
                    EditCardVisualCoroutine(model, cardVid, visualInfo)
                }
            }
            cardEditedCallback = { cardVid, virtualCardNumber ->

                MessageDialog(this@VirtualCardSheetHost.context, 10).apply {
                    setCancelable(true)
                    // The regex puts a space after each run of three characters. For example,
                    // "1234567" becomes "123 456 7" once the ending is trimmed.
                    val message =
                        String.format(
                            context.getString(R.string.virtualCardDeleteDialogMessage),
                            Pattern.compile("...").matcher(virtualCardNumber)
                                .replaceAll("$0 ").trim()
                        )
                    setMessage(message)
                    setPositiveButton(
                        context.getString(R.string.favoriteCardDeleteDialogPositive),
                        ActionClickListener(this@VirtualCardSheetHost, cardVid, this, 6),
                        null
                    )
                    setNegativeButton(
                        context.getString(R.string.favoriteCardDeleteDialogNegative),
                        DialogDismissListener(this, 10),
                        null
                    )
                }.show()

            }
        }
        sheet?.show(fragmentManager, "VirtualCardBottomSheetDialogFragment")
    }


}
