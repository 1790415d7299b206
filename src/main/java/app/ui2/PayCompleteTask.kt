package app.ui2

import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity

/**
	 * Задача, которая исполняется, когда карта успешно оплачена.
	 */
	class PayCompleteTask(
		/**
		 * Фрагмент, в котором необходимо стартовать задачу.
		 */
		private val fragment: VirtualCardIssueFragment
	) {

		/**
		 * Выполняет задачу после оплаты карты.
		 */
		fun execute() {
			// The loading view is shown first so it covers the screen while the activity switches.
			fragment.showLoading()
			// Navigation goes through the activity type chosen by App.isFastPayActive, without
			// cancelling the operation.
			if (App.isFastPayActive) {
				(fragment.requireActivity() as FastPayActivity).goToVirtualCard()
			} else {
				NewMainActivity.openCardTab(activity = fragment.requireActivity() as NewMainActivity)
			}
		}
	}
