/*
 * Opens a news item from the main activity. A negative position falls back to the home tab;
 * otherwise the drawer, sheets and toolbar are reset and a NewsFragment for that position is
 * shown. When the news list is visible, the new fragment is added over it and the list is hidden,
 * so the list stays in the fragment manager for returning; otherwise the content is replaced.
 */
package app.ui2

import android.view.View
import app.prefs.Logging
import app.ui.NewsFragment
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R

suspend fun NewMainActivity.newsNavigationCoroutine(position: Int) {
    hideSnackbar()
    if (position < 0) {
        selectHomeTab()
    } else {
        setToolbarType(toolbarTypeMain, null)
        drawerOpen = true
        Logging.log("DRAWER", "3", false)
        bottomNavigation.selectedItemId = menuItemId
        blueBG.visibility = View.GONE
        if (drawerBottomSheet != null && drawerBottomSheet!!.isVisible)
            drawerBottomSheet!!.dismiss()
        dismissBottomSheets()
        // A failure while resetting the toolbar is ignored, so the news fragment is still shown.
        try {
            resetToolbarAsync()
        } catch (ignore: Exception) {
        }
        loadingStart()
        try {
            newsFragment = NewsFragment(position)
            if (newsListFragment != null && newsListFragment!!.isVisible) {
                supportFragmentManager.beginTransaction().run {
                    hide(newsListFragment!!)
                    add(
                        R.id.content, newsFragment!!,
                        "news_fragment"
                    )
                    commit()
                }
            } else {
                supportFragmentManager.beginTransaction().run {
                    replace(
                        R.id.content, newsFragment!!,
                        "news_fragment"
                    )
                    commit()
                }
            }
            setHomeAsUpEnabled(true)
            NewMainActivity.updateToolbarTitle(getString(R.string.appBarTitleNews), null, this)
        } catch (e: Exception) {
            // Any exception thrown while creating or committing the fragment sends the user back
            // to the home tab.
            selectHomeTab()
        }
    }
}
