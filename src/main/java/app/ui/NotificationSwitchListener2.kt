package app.ui

import android.widget.CompoundButton
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class NotificationSwitchListener2(val fragment: NotificationsFragment, val action: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(view: CompoundButton, isChecked: Boolean) {
        // Action 0 maps the switch to news by email; any other value maps it to notifications by email.
        when (action) {
            0 -> {
                val viewModel = fragment.viewModel
                // Runs in viewModelScope, so the update outlives the fragment view but stops when
                // the view model is cleared.
                viewModel.viewModelScope.launch { updateEmailNewsNotifications(viewModel, isChecked) }
            }
            else -> {
                val viewModel = fragment.viewModel
                viewModel.viewModelScope.launch { EmailNotificationsCoroutine(viewModel, isChecked).run() }
            }
        }
    }
}
