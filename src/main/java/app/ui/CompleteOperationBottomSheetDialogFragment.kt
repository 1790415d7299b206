/*
 * Builds the result panel for a card balance operation from a numeric status code. onCreateView
 * inflates the layout and picks the title, message and title colour for that status. When the
 * operation number is positive and the card/NFC flags allow it, it also attaches a tap handler.
 * For status 1 it also raises a stored success counter once per process. onDismiss reports the
 * caller-supplied dismissCode back through the listener. The three view fields are set and used
 * only inside onCreateView.
 */
package app.ui

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.util.AppHelpers
import app.util.ScreenHelpers
import app.prefs.FeatureFlags
import app.prefs.SessionStore
import ru.cyvezo.transport.App
import ru.ps55.omka.R

/**
 * Each argument is read only where shown. dismissCode goes back unchanged in onDismiss, and status
 * selects the branch, with unlisted values falling to the else branch. A null or non-positive
 * operationNumber hides the number and leaves the tap area without a handler. transportType is
 * read only for status 18.
 */
class CompleteOperationBottomSheetDialogFragment(
    private val dismissCode: Int,
    val operationNumber: Int?,
    private val transportType: Int?,
    private val status: Int,
    private val dialogDismissListener: ValueCallback2
) : HiltFragmentBase(0) {


    companion object {
        const val TAG = "CompleteOperationBottomSheetDialogFragment"
    }

    /**
     * Assigned in onCreateView before the status switch runs, so any read before inflation would
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var completeMessage: TextView
    private lateinit var operationTitle: TextView
    private lateinit var click: FrameLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The superclass view is discarded; the freshly inflated rootView is what this method
        // returns.
        super.onCreateView(inflater, container, savedInstanceState)

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        val rootView = inflater.inflate(R.layout.complete_operation_bottom_sheet, container, false)
        completeMessage = rootView.findViewById(R.id.operationDescription)
        operationTitle = rootView.findViewById(R.id.operationTitle)
        click = rootView.findViewById(R.id.click)

        when (status) {
            1 -> {
                completeMessage.text =
                    if (operationNumber != null && operationNumber > 0) {
                        String.format(getString(R.string.cardBalanceSyncCompleteDialogMessageWithOperationNumber), operationNumber)
                    } else {
                        getString(R.string.cardBalanceSyncCompleteDialogMessage)
                    }
                operationTitle.text = getString(R.string.cardBalanceSyncCompleteDialogTitle)
                ScreenHelpers.setTextColor(R.color.operationDialogTitleColor, operationTitle)
                // All three parts must hold: a positive number, at least one of the two card/NFC
                // mode flags, and NFC allowed. For example, number 42 with hasCardMode0 false,
                // hasNfcMode1 true and isNfcAllowed true attaches the listener. With isNfcAllowed
                // false nothing is attached.
                if ((operationNumber != null) && (operationNumber > 0) && (FeatureFlags.hasCardMode0() ||
                    FeatureFlags.hasNfcMode1()) && FeatureFlags.isNfcAllowed()) {
                    // The first argument is a distinct code for each branch: 2, 3, 4, 5, 6, 0, 1
                    // and 7 for statuses 1, 2, 3, 9, 10, 17, 18 and the fallback. Changing one
                    // changes what that status's tap does.
                    click.setOnClickListener(CardBalanceDialogClickListener(2, this))
                }
                // Count a successful write once per process for the review status
                try {
                    // AppHelpers.cardWritten is set only after a successful commit and is never reset in this file,
                    // so within one process the counter goes up at most once, however many status
                    // 1 dialogs are shown. If reading or writing the preferences throws, the flag
                    // stays false and a later status 1 dialog tries again.
                    if (!AppHelpers.cardWritten) {
                        // A missing key counts as 0, so the first recorded write stores 1.
                        val countSuccessfulFragmentCards = App.context.getSharedPreferences("review_status", Context.MODE_PRIVATE).getInt("success-writing-count", 0) + 1
                        val reviewStatusSharedPrefEditor: SharedPreferences.Editor = App.context.getSharedPreferences("review_status", Context.MODE_PRIVATE).edit()
                        reviewStatusSharedPrefEditor.putInt("success-writing-count", countSuccessfulFragmentCards)
                        // commit writes synchronously before returning, so the new count is on
                        // disk before the flag below is raised.
                        reviewStatusSharedPrefEditor.commit()
                        AppHelpers.cardWritten = true
                    }
                } catch (ex: Exception) {
                }
            }
            2 -> {
                // Statuses 2 and 3 share the cancel title and error colour. They differ only in
                // the message resource and the listener code. Unlike the other statuses, their
                // message is always formatted with operationNumber rather than switching to a
                // number-free text.
                operationTitle.text = getString(R.string.cardBalanceOperationCancelTitle)
                completeMessage.text = String.format(getString(R.string.cardBalanceOperationCancelErr02Message), operationNumber)
                ScreenHelpers.setTextColor(R.color.operationDialogErrorStatusTitleColor, operationTitle)
                if ((operationNumber != null) && (operationNumber > 0) && (FeatureFlags.hasCardMode0() ||
                            FeatureFlags.hasNfcMode1()) && FeatureFlags.isNfcAllowed()) {
                    click.setOnClickListener(CardBalanceDialogClickListener(3, this))
                }
            }
            3 -> {
                operationTitle.text = getString(R.string.cardBalanceOperationCancelTitle)
                completeMessage.text = String.format(getString(R.string.cardBalanceOperationCancelErr03Message), operationNumber)
                ScreenHelpers.setTextColor(R.color.operationDialogErrorStatusTitleColor, operationTitle)
                if ((operationNumber != null) && (operationNumber > 0) && (FeatureFlags.hasCardMode0() ||
                            FeatureFlags.hasNfcMode1()) && FeatureFlags.isNfcAllowed()) {
                    click.setOnClickListener(CardBalanceDialogClickListener(4, this))
                }
            }
            // The wait status shows a wait title but uses the error colour, as statuses 2, 3 and
            // 10 do; statuses 1, 17, 18 and the fallback use the normal title colour.
            9 -> {
                completeMessage.text =
                if ((operationNumber != null) && (operationNumber > 0)) {
                    String.format(getString(R.string.cardBalanceSyncWaitDialogMessageWithOperationNumber), operationNumber)
                } else {
                    getString(R.string.cardBalanceSyncWaitDialogMessage)
                }
                operationTitle.text = getString(R.string.cardBalanceSyncWaitDialogTitle)
                ScreenHelpers.setTextColor(R.color.operationDialogErrorStatusTitleColor, operationTitle)
                if ((operationNumber != null) && (operationNumber > 0) && (FeatureFlags.hasCardMode0() ||
                                FeatureFlags.hasNfcMode1()) && FeatureFlags.isNfcAllowed()) {
                    click.setOnClickListener(CardBalanceDialogClickListener(5, this))
                }
            }
            10 -> {
                completeMessage.text =
                    if ((operationNumber != null) && (operationNumber > 0)) {
                        String.format(getString(R.string.cardBalanceSyncErrorDialogMessageWithOperationNumber), operationNumber)
                    } else {
                        // Regions 99 and 52 get the _52 message variant, but only when no number
                        // is shown; the numbered message is the same for every region.
                        getString(if (SessionStore.region == 99 || SessionStore.region == 52) R.string.cardBalanceSyncErrorDialogMessage_52 else R.string.cardBalanceSyncErrorDialogMessage)
                    }
                operationTitle.text = getString(R.string.cardBalanceSyncErrorDialogTitle)
                ScreenHelpers.setTextColor(R.color.operationDialogErrorStatusTitleColor, operationTitle)
                if ((operationNumber != null) && (operationNumber > 0) && (FeatureFlags.hasCardMode0() ||
                            FeatureFlags.hasNfcMode1()) && FeatureFlags.isNfcAllowed()) {
                    click.setOnClickListener(CardBalanceDialogClickListener(6, this))
                }
            }
            17 -> {
                completeMessage.text =
                    if ((operationNumber != null) && (operationNumber > 0)) {
                        String.format(getString(R.string.cardBalanceOperationPaidWaitDialogMessageOperationNumber), operationNumber)
                    } else {
                        getString(R.string.cardBalanceOperationPaidWaitDialogMessage)
                    }
                operationTitle.text = getString(R.string.cardBalanceOperationPaidWaitDialogTitle)
                ScreenHelpers.setTextColor(R.color.operationDialogTitleColor, operationTitle)
                if ((operationNumber != null) && (operationNumber > 0) && (FeatureFlags.hasCardMode0() ||
                            FeatureFlags.hasNfcMode1()) && FeatureFlags.isNfcAllowed()) {
                    click.setOnClickListener(CardBalanceDialogClickListener(0, this))
                }
            }
            18 -> {
                completeMessage.text =
                    if ((operationNumber != null) && (operationNumber > 0)) {
                        // The conditions are tried top to bottom and the first match wins, so
                        // isCardSyncEnabled overrides region and transport. With sync off,
                        // transportType 1 and region 52 give WithOperationNumber, while
                        // transportType 0 and region 99 give Transport_52. A null transportType
                        // counts as "not 0" and takes the transport-specific branches.
                        String.format(getString(
                            if (FeatureFlags.isCardSyncEnabled())
                                R.string.cardBalanceWriteWaitDialogMessageWithOperationNumberNFC
                            else if ((transportType != 0) && (SessionStore.region != 52) && (SessionStore.region != 99))
                                R.string.cardBalanceWriteWaitDialogMessageWithOperationNumberOnlyPhone
                            else if ((transportType != 0) && ((SessionStore.region == 99) || (SessionStore.region == 52)))
                                R.string.cardBalanceWriteWaitDialogMessageWithOperationNumber
                            else if ((SessionStore.region == 99) || (SessionStore.region == 52))
                                R.string.cardBalanceWriteWaitDialogMessageWithOperationNumberTransport_52
                            else
                            R.string.cardBalanceWriteWaitDialogMessageWithOperationNumberTransport
                        ), operationNumber)
                    } else {
                        // Without a number, only sync mode and region choose the text;
                        // transportType plays no part here.
                        if (FeatureFlags.isCardSyncEnabled()) getString(if ((SessionStore.region == 99) || (SessionStore.region == 52)) R.string.cardBalanceWriteWaitDialogMessageNFC_52 else R.string.cardBalanceWriteWaitDialogMessageNFC)
                        else getString(if ((SessionStore.region == 99) || (SessionStore.region == 52)) R.string.cardBalanceWriteWaitDialogMessage_52 else R.string.cardBalanceWriteWaitDialogMessage)
                    }
                operationTitle.text = getString(R.string.cardBalanceWriteWaitDialogTitle)
                ScreenHelpers.setTextColor(R.color.operationDialogTitleColor, operationTitle)
                if ((operationNumber != null) && (operationNumber > 0) && (FeatureFlags.hasCardMode0() ||
                            FeatureFlags.hasNfcMode1()) && FeatureFlags.isNfcAllowed()) {
                    click.setOnClickListener(CardBalanceDialogClickListener(1, this))
                }
            }
            else -> {
                // The fallback copies status 1's text and colour but leaves the review counter
                // untouched, and its tap code is 7 rather than 2.
                completeMessage.text =
                    if (operationNumber != null && operationNumber > 0) {
                        String.format(getString(R.string.cardBalanceSyncCompleteDialogMessageWithOperationNumber), operationNumber)
                    } else {
                        getString(R.string.cardBalanceSyncCompleteDialogMessage)
                    }
                operationTitle.text = getString(R.string.cardBalanceSyncCompleteDialogTitle)
                ScreenHelpers.setTextColor(R.color.operationDialogTitleColor, operationTitle)
                if ((operationNumber != null) && (operationNumber > 0) && (FeatureFlags.hasCardMode0() ||
                            FeatureFlags.hasNfcMode1()) && FeatureFlags.isNfcAllowed()) {
                    click.setOnClickListener(CardBalanceDialogClickListener(7, this))
                }
            }
        }
        return rootView
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The listener runs before the superclass dismissal and receives dismissCode, not status,
        // so callers tell dialogs apart by the code they passed in.
        dialogDismissListener.onResult(dismissCode)
        super.onDismiss(dialog)
    }
}
