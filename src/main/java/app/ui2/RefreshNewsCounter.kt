package app.ui2

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.ui.CheckUnreadNewsCoroutine
import kotlinx.coroutines.launch
import ru.cyvezo.transport.fragment.NewsIconsViewModel

/**
 * Runs the unread-news check again for the news icon over this fragment, so the icon's badge
 * follows news that arrived meanwhile. The icon state is shared by the whole activity.
 */
fun Fragment.refreshNewsCounter() {
    val model = ViewModelProvider(requireActivity())[NewsIconsViewModel::class.java]
    model.viewModelScope.launch { CheckUnreadNewsCoroutine(model).run() }
}
