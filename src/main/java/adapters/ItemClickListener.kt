/*
 * Forwards a click on a CardListAdapter row to one of the adapter's two callbacks. The row's key
 * is read from the holder's absoluteAdapterPosition at click time, so it follows the row's current
 * place. Only BIND_ACTION fires while isSelectionMode is on; the others are ignored then.
 * WELCOME_ACTION and unknown types both go to onSecondaryAction.
 */
package adapters

import android.view.View

class ItemClickListener(
    val owner: CardListAdapter,
    val holder: CardListAdapter.CardViewHolder, val actionType: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (actionType) {
            BIND_ACTION -> owner.onStringAction?.invoke(owner.itemList[holder.absoluteAdapterPosition])
            CONFIGURE_ACTION -> if (!owner.isSelectionMode) owner.onStringAction?.invoke(owner.itemList[holder.absoluteAdapterPosition])
            WELCOME_ACTION -> if (!owner.isSelectionMode) owner.onSecondaryAction?.invoke(owner.itemList[holder.absoluteAdapterPosition])
            else -> if (!owner.isSelectionMode) owner.onSecondaryAction?.invoke(owner.itemList[holder.absoluteAdapterPosition])
        }
    }

    companion object {
        private const val BIND_ACTION = 0
        private const val CONFIGURE_ACTION = 1
        private const val WELCOME_ACTION = 2
    }
}
