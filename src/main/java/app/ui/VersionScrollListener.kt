/*
 * Fades in the settings version text over the last tenth of scrollRange.
 */
package app.ui

import android.view.View

class VersionScrollListener(
    val scrollRange: Int,
    val owner: SettingsFragment
) : View.OnScrollChangeListener {

    override fun onScrollChange(view: View?, x: Int, y: Int, oldX: Int, oldY: Int) {
        // With scrollRange 1000 and y 950, the alpha is 0.5. Any y at or below 900 gives 0.
        val alpha = y / scrollRange.toFloat() - 0.9f
        owner.versionText.alpha = if (alpha < 0) 0f else alpha / 0.1f
    }
}
