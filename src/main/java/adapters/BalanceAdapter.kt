/*
 * Shows one RecyclerView row per card sector balance, with the sector's title, its balance text,
 * add and pay actions and two warnings. Adapter-wide settings (virtual card status, expiry date,
 * hideWarningBody) are read once in each holder's init to fill the card-level warning.
 * onBindViewHolder then reads the row's CardCheckResult, sectorOperationsInfo, sectorsSyncCache
 * and FeatureFlags to pick the visible actions and the create-operation warning. Taps on the add
 * and pay texts go through SectorClickListener, which passes the row's sector to onAddClick or
 * onPayClick.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.prefs.DateUtils
import app.prefs.FeatureFlags
import ru.cyvezo.transport.SectorConstants
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.SectorOperationInfo
import ru.cyvezo.transport.virtualcard.VirtualCardExpDateStatus
import ru.ps55.omka.R

/**
 * sectorOperationsInfo and sectorsSyncCache are keyed by sector id. A sector missing from the
 * first counts as having no operation info, and one missing from the second counts as not synced.
 */
class BalanceAdapter(
    val context: Context,
    val cardOperations: ArrayList<CardCheckResult>,
    val sectorOperationsInfo: HashMap<Int, SectorOperationInfo>,
    private val hideWarningBody: Boolean,
    private val canCreateOperation: Boolean,
    private val sectorsSyncCache: HashMap<Int, Boolean>,
    private val isVirtualCard: Boolean,
    private val virtualCardExpDateStatus: VirtualCardExpDateStatus,
    private val virtualCardExpDate: String

) : RecyclerView.Adapter<BalanceAdapter.BalanceViewHolder>() {

    /**
     * Both callbacks receive the sector id of the tapped row, not its adapter position.
     */
    var onAddClick: ((Int) -> Unit)? = null
    var onPayClick: ((Int) -> Unit)? = null


    inner class BalanceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.balanceTitle)
        val balanceView: TextView = view.findViewById(R.id.balanceText)
        val createWarningView: TextView = view.findViewById(R.id.createOperationWarning)

        val warningCard: CardView = view.findViewById(R.id.warningBody)

        val addText: TextView = view.findViewById(R.id.addText)
        val payText: TextView = view.findViewById(R.id.payText)

        /**
         * The card-level warning depends only on adapter-wide fields, so it is set up once per
         * holder and not on every bind. For non-virtual cards, onBindViewHolder still adjusts its
         * visibility per sector.
         */
        init {
            val warningTextView: TextView = view.findViewById(R.id.balanceWarningText)

            // The third argument selects the action: 0 routes to onAddClick and 1 to onPayClick.
            addText.setOnClickListener(SectorClickListener(this@BalanceAdapter, this, 0))
            payText.setOnClickListener(SectorClickListener(this@BalanceAdapter, this, 1))


            if (isVirtualCard) {
                if (virtualCardExpDateStatus == VirtualCardExpDateStatus.EXPIRED) {
                    try {
                        val warningString = context.resources.getString(R.string.virtualCardWarningExpired)

                        val warningText = String.format(
                            warningString,
                            DateUtils.convertDateFormat(
                                virtualCardExpDate,
                                DateUtils.DatePatterns.SERVER_FULL,
                                DateUtils.DatePatterns.APP_UP_TO_DAY
                            )
                        )

                        warningTextView.text = warningText
                        warningCard.visibility = View.VISIBLE
                    } catch (e: Exception) {
                        warningCard.visibility = View.GONE
                    }
                } else if (virtualCardExpDateStatus == VirtualCardExpDateStatus.LIMITED) {
                    try {
                        val warningString = context.resources.getString(R.string.virtualCardWarningExpire)

                        val warningText = String.format(
                            warningString,
                            DateUtils.convertDateFormat(
                                virtualCardExpDate,
                                DateUtils.DatePatterns.SERVER_FULL,
                                DateUtils.DatePatterns.APP_UP_TO_DAY
                            )
                        )

                        warningTextView.text = warningText
                        warningCard.visibility = View.VISIBLE
                    } catch (e: Exception) {
                        warningCard.visibility = View.GONE
                    }
                } else {
                    warningCard.visibility = View.GONE
                }
            } else {
                // Non-virtual cards get one fixed warning text, and only hideWarningBody decides
                // whether it shows.
                warningTextView.text = context.resources.getString(R.string.cardBalanceWarning)
                warningCard.visibility = if (hideWarningBody) View.GONE else View.VISIBLE
            }

        }

    }

    override fun getItemCount(): Int {
        return cardOperations.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BalanceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.balance_item, parent, false)
        return BalanceViewHolder(view)
    }

    override fun onBindViewHolder(holder: BalanceViewHolder, position: Int) {
        val cardOperation = cardOperations[position]
        val sectorId = cardOperation.state.sector
        val sectorOperation = sectorOperationsInfo[sectorId]

        holder.balanceView.text =
            cardOperation.state.description
        // The generic title stays unless more than one card sector is configured and one of them
        // matches this row's sector. If several match, the last match wins.
        val balanceTitle = context.getString(R.string.cardBalanceTitle)
        holder.titleView.text = balanceTitle
        if (FeatureFlags.getCardSectors().size > 1) {
            for (cardSectorItem in FeatureFlags.getCardSectors()) {
                if (cardSectorItem.sector == cardOperation.state.sector) {
                    holder.titleView.text = cardSectorItem.name

                }
            }
        }
        // Both actions are hidden first because a reused holder may still show actions from an
        // earlier row. Only the loop below turns them back on.
        holder.payText.visibility = View.GONE
        holder.addText.visibility = View.GONE
        if (cardOperation.options?.availableOperations != null) {
            // Actions need purchases enabled plus at least one of the two purchase flags or
            // canCreateOperation. For example, with hasAnyPurchase true but both flags and
            // canCreateOperation false, both actions stay hidden.
            if (FeatureFlags.hasAnyPurchase() && (FeatureFlags.isCardPurchase0() || FeatureFlags.isCardPurchase2() || canCreateOperation)) {
                for (item in cardOperation.options.availableOperations) {
                    if (item.type == 0) {
                        holder.addText.visibility = View.VISIBLE
                    }
                    if (item.type == 1) {
                        // Pay is shown only when cardConvert equals 1. A null features object
                        // throws at the first !!, which is caught and yields false.
                        val isCardConvert = try {
                            if (FeatureFlags.features!!.cardConvert != null &&
                                FeatureFlags.features!!.cardConvert == 1
                            ) true else false
                        } catch (e: Exception) {
                            false
                        }
                        if (isCardConvert) {
                            holder.payText.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }

        // The create warning is shown only for rows with no operations. In other rows it is
        // hidden.
        if (cardOperation.options?.availableOperations.isNullOrEmpty()) {

            holder.createWarningView.apply {
                // With no operation info for the sector, the text is the unavailable message only
                // if purchases exist and the sector is not in noWarningSectors; otherwise it is
                // empty. Showing it also requires the virtual card status not to be EXPIRED.
                if (sectorOperation == null) {
                    text = if (FeatureFlags.hasAnyPurchase()
                        && !SectorConstants.noWarningSectors.contains(cardOperation.state.sector)
                    ) {
                        this@BalanceAdapter.context.resources.getString(
                            R.string.cardBalanceCreateOperationUnavailable
                        )
                    } else ""

                    if (FeatureFlags.hasAnyPurchase()
                        && virtualCardExpDateStatus != VirtualCardExpDateStatus.EXPIRED
                        && !SectorConstants.noWarningSectors.contains(cardOperation.state.sector)
                    ) {
                        visibility = View.VISIBLE
                    } else {
                        visibility = View.GONE
                    }
                } else if (sectorsSyncCache[cardOperation.state.sector] == true
                    && (sectorOperation.operationId ?: 0) <= 0
                ) {
                    // Reached when the sector has operation info, the sync cache holds true for
                    // it, and operationId is null or not positive. For example, null becomes 0 and
                    // shows the warning, while 7 falls through to the hidden branch.
                    text = this@BalanceAdapter.context.resources.getString(
                        R.string.cardBalanceCreateOperationWarning
                    )
                    visibility = View.VISIBLE
                } else {
                    // A sector that is missing from the cache, marked false, or has a positive
                    // operationId shows no create warning.
                    visibility = View.GONE
                }

            }
        } else {
            holder.createWarningView.visibility = View.GONE
        }


        // Virtual card warnings are left exactly as the holder's init set them. For non-virtual
        // cards, sectors in noWarningSectors hide the card for this row.
        if (!isVirtualCard && SectorConstants.noWarningSectors.contains(cardOperation.state.sector))
            holder.warningCard.visibility = View.GONE
        else if (!isVirtualCard)
            // Visibility is restored for other sectors, because a reused holder may have been
            // hidden by an earlier row in noWarningSectors.
            holder.warningCard.visibility = if (hideWarningBody) View.GONE else View.VISIBLE

    }

}
