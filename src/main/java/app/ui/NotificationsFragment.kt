/*
 * Settings screen with four switches for news and system notifications. Each switch starts from a
 * stored value and is then wired to a listener that saves changes. The news switches write to
 * SessionStore. The system push switch writes a boolean into the SharedPreferences file of the
 * current region group. Both email switches also call the view model to send the change. The news
 * controls are shown or hidden together from the view model's notificationsEnabled value.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.content.edit
import androidx.fragment.app.viewModels
import app.prefs.SessionStore
import com.google.android.material.switchmaterial.SwitchMaterial
import ru.cyvezo.transport.App
import ru.cyvezo.transport.fragment.NotificationsFragmentViewModel
import ru.cyvezo.transport.utils.SettingsKeys
import ru.ps55.omka.R

class NotificationsFragment : HiltFragmentOne() {
    lateinit var newsTitle: TextView
    lateinit var systemPush: SwitchMaterial
    lateinit var systemEmail: SwitchMaterial
    lateinit var newsPushTitle: TextView
    lateinit var newsEmailTitle: TextView
    lateinit var newsPush: SwitchMaterial
    lateinit var newsEmail: SwitchMaterial
    lateinit var newsPushDivider: View
    lateinit var newsEmailDivider: View
    /**
     * Scoped to this fragment by viewModels(), so the email listeners and the observer share one
     * instance.
     */
    val viewModel: NotificationsFragmentViewModel by viewModels()

    // Push switches only change locally stored settings, so no fragment reference is needed
    private class PushSwitchListener(private val mode: Int) : CompoundButton.OnCheckedChangeListener {
        // Mode 0 is the news push switch and mode 1 the system push switch, matching the
        // registrations in onCreateView.
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            when (mode) {
                0 -> {
                    SessionStore.savePushNews(isChecked)
                }

                1 -> {
                    // The region group is read when the switch is clicked, so the flag goes into
                    // the file of whichever region is current at that moment.
                    App.getContext().getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(
                        SessionStore.getRegionGroup()), Context.MODE_PRIVATE).edit {
                        putBoolean("prf-push-notification", isChecked)
                    }
                }
            }
        }
    }

    /**
     * Declared inner so it can reach viewModel; mode 0 handles news email and mode 1 system email.
     */
    private inner class EmailSwitchListener(private val mode: Int) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            when (mode) {
                0 -> {
                    SessionStore.saveEmailNews(isChecked)
                    viewModel.requestNewsEmail(isChecked)
                }

                1 -> {
                    SessionStore.setEmailNotification(if (isChecked) 1 else 0)
                    // Only the system email path turns on loading before its request.
                    viewModel.showLoading(true)
                    viewModel.requestEmailNotifications(isChecked)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val layout = inflater.inflate(R.layout.fragment_notifications, container, false)
        newsTitle = layout.findViewById(R.id.newsTitle)
        systemPush = layout.findViewById(R.id.systemPushSwitch)
        systemEmail = layout.findViewById(R.id.systemEmailSwitch)
        newsPushTitle = layout.findViewById(R.id.newsPushTitle)
        newsEmailTitle = layout.findViewById(R.id.newsEmailTitle)
        newsPush = layout.findViewById(R.id.newsPushSwitch)
        newsEmail = layout.findViewById(R.id.newsEmailSwitch)
        newsPushDivider = layout.findViewById(R.id.newsPushDivider)
        newsEmailDivider = layout.findViewById(R.id.newsEmailDivider)
        // Any value other than true, including null, hides all seven news views.
        viewModel.notificationsEnabled.observe(viewLifecycleOwner) { available ->
            val visibility = if (available == true) View.VISIBLE else View.GONE
            newsTitle.visibility = visibility
            newsPushTitle.visibility = visibility
            newsEmailTitle.visibility = visibility
            newsPush.visibility = visibility
            newsEmail.visibility = visibility
            newsPushDivider.visibility = visibility
            newsEmailDivider.visibility = visibility
        }
        // Checked states are set before the listeners are attached, so these initial assignments
        // trigger no saves or requests.
        newsPush.isChecked = SessionStore.pushNews
        newsEmail.isChecked = SessionStore.emailNews
        val regionGroup = SessionStore.getRegionGroup()
        val regionalSettings = SettingsKeys.getRegionalSettingsGroupName(regionGroup)
        val context = App.getContext()
        val regionSettings = context.getSharedPreferences(regionalSettings, Context.MODE_PRIVATE)
        // Push defaults to on when the region file has no entry for it.
        val pushNotification = regionSettings.getBoolean("prf-push-notification", true)
        systemPush.isChecked = pushNotification
        systemEmail.isChecked = SessionStore.emailNotification
        newsPush.setOnCheckedChangeListener(PushSwitchListener(0))
        newsEmail.setOnCheckedChangeListener(EmailSwitchListener(0))
        systemPush.setOnCheckedChangeListener(PushSwitchListener(1))
        systemEmail.setOnCheckedChangeListener(EmailSwitchListener(1))
        // Declares that this fragment takes part in the options menu.
        setHasOptionsMenu(true)
        return layout
    }
}
