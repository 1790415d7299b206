package app.ui2

import app.ui.VirtualCardsListFragment2
import java.util.regex.Pattern
import ru.cyvezo.transport.activity.CardWidgetConfigureActivity
import ru.cyvezo.transport.api.models.card.CardSectorItem
import ru.ps55.omka.R

/**
 * Помощник для загрузки списка транспортных карт в настройках виджета.
 *
 * @param activity экран настройки виджета.
 * @param sectors список секторов (карт) пользователя.
 */
class WidgetSectorsLoader(
	/** Активность, в которой отображается список. */
	private val activity: CardWidgetConfigureActivity,

	/** Полученные секторы транспортных карт. */
	private val sectors: List<CardSectorItem>

) {
	/**
	 * Открывает список секторов и обновляет заголовок экрана.
	 */
	fun load() {
		try {
			// The new fragment is stored on the activity before the transaction so the replace
			// call can use it.
			activity.currentFragment =
				VirtualCardsListFragment2(sectors)
			val transaction = activity.supportFragmentManager
				.beginTransaction()
			transaction.setCustomAnimations(
				R.anim.fragment_transition_slide_in_left,
				R.anim.fragment_transition_without_anim
			)
			transaction.replace(
				R.id.content,
				activity.currentFragment!!, "sector_list_fragment"
			)
			transaction.commit()
			if (activity.supportActionBar != null) {
				activity.supportActionBar!!
					.setDisplayHomeAsUpEnabled(true)
			}
			// Номер карты разбивается на группы по три символа
			activity.setToolbarText(
				activity.getString(R.string.cardWidgetConfigSelectSectorTitle),
				Pattern.compile("...").matcher(activity.selectedCardNumber!!)
					.replaceAll("$0 ")
			)
		} catch (_: Exception) {
		}
	}

}
