/*
 * Click listener that acts on its SplashFragment owner: actionId 0 dismisses the activity's
 * snackbar and calls goToMain; any other id calls refreshMain.
 */
package app.ui2

import android.view.View
import ru.cyvezo.transport.activity.BaseActivity

/**
 * Компактный обработчик кликов для кнопок экрана.
 *
 * @param actionId идентификатор действия кнопки.
 */
class ClickHandler(
	private val owner: SplashFragment,
	private val actionId: Int
) : View.OnClickListener {
	    override fun onClick(v: View) {
        owner.run {
		if (actionId == ACTION_GO_TO_MAIN) {
			// Errors here are ignored so navigation to main still happens.
			try {
				(activity as BaseActivity).snackbarManager?.dismiss()
			} catch (ignored: Exception) {
			}
			goToMain()
		} else {
			refreshMain()
		}
		
	    }
    }
    companion object {
	private const val ACTION_GO_TO_MAIN = 0
    }						    
}
