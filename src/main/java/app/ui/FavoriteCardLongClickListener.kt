package app.ui

import android.view.View
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem

/**
 * Обработчик долгого нажатия на избранную карту:
 * показывает по ней нижнее диалоговое окно.
 */
class FavoriteCardLongClickListener(
    private val owner: CardNumberFragment,
    private val card: FavoriteCardItem
) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        // The final true is passed on every long press. The card's number, name and color go
        // together with the whole favorites list.
        owner.cardsPagerAdapter.show(
            owner.favoriteCards,
            card.number,
            card.name,
            card.color,
            true
        )
        // Returning true consumes the long press, so no regular click fires after it.
        return true
    }
}
