/*
 * Routes LiveData updates from a card balance screen into CardBalanceFragment. The constructor's
 * kind decides how each value is cast and applied. Kinds 0 to 4 toggle menu items, schedule
 * delayed work, forward errors or switch loading. Any other kind treats the value as a favorites
 * list. Branches that depend on the host check App.isFastPayActive to choose between the owner's
 * activity and its parent fragment.
 */
package app.ui

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import app.error.ViewModelException
import app.prefs.Logging
import app.ui2.TransportCardFragment
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity

class CardInfoObserver3(
    private val kind: Int,
    private val owner: CardBalanceFragment
) : Observer<Any?> {
    override fun onChanged(it: Any?) {
        when (kind) {

            0 -> {
                val state = (it as List<*>?)
                // A null or empty list hides the trips item.
                owner.tripsItem?.isVisible = !(state.isNullOrEmpty())
            }

            1 -> {
                val state = (it as Boolean)
                owner.historyItem?.isVisible = state
            }

            2 -> {
                val id = (it as Int?)
                if (id != null) {
                    // Posts twice on the main looper, at 200 ms and at 15 s, with the constructor
                    // arguments swapped between the two; a null id schedules nothing.
                    Handler(Looper.getMainLooper()).postDelayed(
                        OperationRunnable(owner, id),
                        200
                    )

                    Handler(Looper.getMainLooper()).postDelayed(
                        OperationRunnable(id, owner),
                        15000
                    )
                }
            }

            3 -> {
                val state = (it as ViewModelException?)
                if (state != null) {
                    val error = state.exception
                    // The cast assumes the owner's activity matches the mode flag; if it does not,
                    // a ClassCastException is thrown.
                    if (App.isFastPayActive) {
                        (owner.activity as FastPayActivity).handleError(error)
                    } else {
                        (owner.activity as NewMainActivity).onLoadFailure(error)
                    }
                }
            }

            4 -> {
                val state = (it as Boolean)
                if (state) {
                    if (App.isFastPayActive) {
                        (owner.activity as FastPayActivity).showLoading(false)
                    } else {
                        (owner.requireParentFragment() as TransportCardFragment).handleLoadingStart(false)
                    }
                } else {
                    owner.cancelOperation()
                }
            }

            else -> {
                // This cast is unchecked. updateCardView runs only after the shared view model has
                // received the new data.
                val data = it as List<Nothing>
                Logging.log("FavoriteList", "Update", false)
                owner.sharedViewModel.updateFavoriteInfo(data)
                owner.updateCardView()
            }

        }
    }
}
