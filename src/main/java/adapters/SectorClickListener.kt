/*
 * Handles taps on a balance row's add and pay texts. An action code of 0 calls onAddClick and any
 * other value calls onPayClick. The row is looked up when the tap happens, so a reused holder
 * reports the sector it currently shows.
 */
package adapters

import android.view.View

class SectorClickListener(
    private val adapterHost: BalanceAdapter,
    private val viewHolder: BalanceAdapter.BalanceViewHolder,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (this.position) {
            0 -> {
                adapterHost.onAddClick?.invoke(adapterHost.cardOperations[this.viewHolder.absoluteAdapterPosition].state.sector)
            }
            else -> {
                adapterHost.onPayClick?.invoke(adapterHost.cardOperations[this.viewHolder.absoluteAdapterPosition].state.sector)
            }
        }
    }
}
