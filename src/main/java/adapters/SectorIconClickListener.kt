/*
 * Routes a click on a grid or list item to a callback on whatever object target is. The actionType
 * picks the expected type and casts target to it, so a target of another type throws
 * ClassCastException. Four action types read an item at the captured position and pass it to that
 * adapter's click callback. Any other value moves a CardBalanceFragment's balancePager to the
 * position with an animated scroll.
 */
package adapters

import android.view.View
import app.ui.CardBalanceFragment

class SectorIconClickListener(val position: Int, val actionType: Int, val target: Any) :
    View.OnClickListener {
    override fun onClick(view: View) {
        when (actionType) {
            SECTOR_CLICK_ACTION -> {
                // target is a HomeHotlinksGridAdapter instance
                val clickIds = target as HomeHotlinksGridAdapter
                clickIds.onItemClickListener?.invoke(clickIds.items[position])
            }

            CARD_EDIT_ANIMATION_ACTION -> {
                // target is VirtualCardEditAdapter instance
                val activeAdapter = target as VirtualCardEditAdapter
                try {
                    // Restorable items come after the card order rows, the available rows and one
                    // further row, so the position is shifted back by all three. For example, with
                    // 3 ordered and 2 available cards, position 6 maps to index 0. Any exception,
                    // including an index out of range, is swallowed, and the click then does
                    // nothing.
                    activeAdapter.onCardActionListener?.invoke(
                        activeAdapter
                            .restorableItems[position
                                - activeAdapter.cardOrder.size
                                - activeAdapter.availableItems.size - 1]
                            .number,
                        activeAdapter
                            .restorableItems[position
                                - activeAdapter.cardOrder.size
                                - activeAdapter.availableItems.size - 1]
                            .profile
                    )
                } catch (ignored: Exception) {
                }
            }

            CLIENT_EDIT_ANIMATION_ACTION -> {
                val widgetAdapter = target as CardWidgetAdapter
                widgetAdapter.onItemClick?.invoke(widgetAdapter.items[position])
            }

            CLIENT_EDIT_INTERACTION_ACTION -> {
                val listAdapter = target as DeviceAdapter
                listAdapter.onItemClick?.invoke(listAdapter.items[position])
            }

            else -> {
                // target is CardBalanceFragment instance
                (target as CardBalanceFragment)
                    .balancePager
                    .setCurrentItem(position, true)
            }
        }
    }

    companion object {
        private const val SECTOR_CLICK_ACTION = 0
        private const val CARD_EDIT_ANIMATION_ACTION = 1
        private const val CLIENT_EDIT_ANIMATION_ACTION = 2
        private const val CLIENT_EDIT_INTERACTION_ACTION = 3
    }
}
