/*
 * Shows a bottom sheet with the virtual card restore message and records that it was shown in
 * preferences named after the session's region group and region. The createCardButton only
 * dismisses the sheet.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.prefs.SessionStore
import ru.cyvezo.transport.App
import ru.cyvezo.transport.utils.SettingsKeys
import ru.ps55.omka.R

class VirtualCardRestoreBottomSheetFragment(value: Int) : HiltFragmentBase(value, 13, 0) {

    companion object {
        const val TAG = "VirtualCardRestoreBottomSheetMainMessageFragment"

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.virtual_card_restore_message_bottom_sheet, container, false)



        view.findViewById<Button>(R.id.createCardButton).setOnClickListener {
            dismiss()
        }

        // Remember that the restore message has been shown for this region
        val settingsGroupName = SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)
        // SettingsKeys builds the preferences file name from regionGroup and region, so each
        // region keeps a separate flag.
        val sharedPref = App.context.getSharedPreferences(settingsGroupName, Context.MODE_PRIVATE)

        // The flag is written every time the view is created, including re-creation, not only the
        // first time.
        with(sharedPref.edit()) {
            putBoolean("virtual-card-show-restore", true)
            // commit writes synchronously before onCreateView returns, and its Boolean result is
            // ignored.
            commit()
        }

        return view
    }

}
