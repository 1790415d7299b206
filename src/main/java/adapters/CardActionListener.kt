/*
 * Handles a click on a card row by checking the state that the owning CardListAdapter keeps for
 * that row's key, then choosing between two of the adapter's callbacks. The key is
 * itemList[position], and it is used to look up both statusCodeByKey and activationFlags. If the
 * card number is null or empty, the status is anything but 200, or the activation flag is true,
 * onRefreshRequested fires. Otherwise onStringSelected receives the key. The position is fixed at
 * construction, so the lookup uses the row index captured when the listener was made.
 */
package adapters

import android.view.View

class CardActionListener(
    val cardNumber: String?, val owner: CardListAdapter, val position: Int,
    val actionType: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Every branch runs the same test, so actionType does not change the outcome. A missing
        // status entry reads as null, which is not 200, so it also leads to a refresh. A missing
        // activation flag reads as null and does not.
        when (actionType) {
            BALANCE_ACTION -> {
                if (cardNumber == null || cardNumber.isEmpty()
                    || owner.statusCodeByKey[owner.itemList[position]] != 200
                    || owner.activationFlags[owner.itemList[position]] == true
                ) {
                    owner.onRefreshRequested?.invoke(Unit)
                } else {
                    owner.onStringSelected
                        ?.invoke(owner.itemList[position])
                }
            }

            VALIDATE_ACTION -> {
                if (cardNumber == null || cardNumber.isEmpty()
                    || owner.statusCodeByKey[owner.itemList[position]] != 200
                    || owner.activationFlags[owner.itemList[position]] == true
                ) {
                    owner.onRefreshRequested?.invoke(Unit)
                } else {
                    owner.onStringSelected
                        ?.invoke(owner.itemList[position])
                }
            }

            EDIT_ACTION -> {
                if (cardNumber == null || cardNumber.isEmpty()
                    || owner.statusCodeByKey[owner.itemList[position]] != 200
                    || owner.activationFlags[owner.itemList[position]] == true
                ) {
                    owner.onRefreshRequested?.invoke(Unit)
                } else {
                    owner.onStringSelected
                        ?.invoke(owner.itemList[position])
                }
            }

            else -> {
                if (cardNumber == null || cardNumber.isEmpty()
                    || owner.statusCodeByKey[owner.itemList[position]] != 200
                    || owner.activationFlags[owner.itemList[position]] == true
                ) {
                    owner.onRefreshRequested?.invoke(Unit)
                } else {
                    owner.onStringSelected
                        ?.invoke(owner.itemList[position])
                }
            }
        }
    }

    companion object {
        const val BALANCE_ACTION: Int = 0
        const val VALIDATE_ACTION: Int = 1
        const val EDIT_ACTION: Int = 2
    }

}
