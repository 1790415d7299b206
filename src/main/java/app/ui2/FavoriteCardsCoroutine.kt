/*
 * Shows the favorite cards list inside the profile fragment: it sets the toolbar, starts loading,
 * swaps in a new FavoriteCardsFragment tagged favorite_list_fragment and sets the toolbar title.
 */
package app.ui2

import app.ui.FavoriteCardsFragment
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R

suspend fun ProfileFragment.favoriteCardsCoroutine() {
    setToolbarType(toolbarType)
    loadingStart()
    fastPayFragment = FavoriteCardsFragment()
    childFragmentManager.beginTransaction().run {
        replace(R.id.content, fastPayFragment!!, "favorite_list_fragment")
        commit()
    }
    setToolbarHomeButton(true)
    NewMainActivity.updateToolbarTitle(
        getString(R.string.appBarTitleFavoriteCards), null, activity as NewMainActivity
    )
}
