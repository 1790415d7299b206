package app.ui2

import android.view.View
import android.view.WindowInsets
import ru.cyvezo.transport.activity.NewMainActivity

internal class NewMainActivityInsetsListener(private val activity: NewMainActivity) : View.OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        // Inset type 8 is the IME; the bottom navigation is hidden while the keyboard or a full-screen fragment is shown
        var isVisible = !androidx.core.view.WindowInsetsCompat.toWindowInsetsCompat(insets, view).isVisible(8)
            && activity.signupFragment?.isVisible != true
            && activity.splashFragment?.isVisible != true
            && activity.pinpadFragment?.isVisible != true
            && activity.transportCardFragment?.isPayFragmentVisible != true
            && activity.virtualCardIssueFragment?.infoFragment?.isVisible != true


        activity.setNavigationVisible(isVisible)
        // Insets are passed on unchanged so the view still applies its own handling.
        return view.onApplyWindowInsets(insets)
    }

}
