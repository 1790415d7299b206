/*
 * Builds a snackbar-style bottom sheet announcing that a server connection is available, with a
 * visible action button whose clicks go to a ClickDispatcher with code 12. The message and action
 * views are held in lateinit fields, so they can only be used after onCreateView has run.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui2.ClickDispatcher
import ru.ps55.omka.R

class ServerConnectAvailableBottomSheet : HiltFragmentBase(7) {
    lateinit var message: TextView
    lateinit var action: TextView
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.snackbar_bottom_sheet, container, false)
        message = view.findViewById(R.id.snackbarMessage)
        action = view.findViewById(R.id.snackbarAction)
        message.text = getString(R.string.snackbarServerConnectionAvailable)
        action.text = getString(R.string.snackbarServerConnectionAvailableButton)
        action.setOnClickListener(ClickDispatcher(this, 12))
        action.visibility = View.VISIBLE
        return view
    }

    companion object {
        const val TAG = "ServerConnectAvailableBottomSheetDialogFragment"
    }
}
