package app.util

import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import ru.cyvezo.transport.App

/** Small shared helpers (preferences, colours, view-model factory). */
object ScreenHelpers {

    /** A string from the preference file group, or default when absent. */
    fun preferenceString(group: String, mode: Int, key: String, default: String?): String? {
        return App.getContext().getSharedPreferences(group, mode).getString(key, default)
    }

    fun setTextColor(colorRes: Int, view: TextView) {
        App.setColor(colorRes, view)
    }

    /** The activity's default factory, for view models shared with the activity. */
    fun activityFactory(fragment: Fragment, expression: String): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
