/*
 * A bottom-sheet fragment that inflates the other_bottom_sheet layout and, when its removeProfile
 * text is tapped, runs the onSelected callback and then closes itself.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ru.ps55.omka.R

class LanguageBottomSheet(pid: Int) : HiltFragmentBase(pid, 5) {

    var onSelected: ((Unit) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.other_bottom_sheet, container, false)

        root = view.findViewById(R.id.otherBottomSheetRoot)

        val removeProfile: TextView = view.findViewById(R.id.removeProfile)

        removeProfile.setOnClickListener {
            // onSelected must be assigned before the tap, or the !! throws; the callback runs
            // before dismiss.
            onSelected!!(Unit)
            dismiss()
        }

        return view
    }

    companion object {
        const val TAG = "LanguageBottomSheetDialogFragment"
    }
}
