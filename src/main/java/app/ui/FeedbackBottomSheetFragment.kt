/*
 * Shows a bottom sheet listing themes in a vertical RecyclerView through a SubjectAdapter that
 * also gets feedbackTitle, and passes the subject the user selects on to onSubjectSelected.
 * Everything is wired in onCreateView, so recyclerView and adapter stay uninitialised until that
 * has run.
 */
package app.ui

import adapters.SubjectAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.ps55.omka.R

class FeedbackBottomSheetFragment(
    val feedbackTitle: String,
    logoutUnderline: Int,
    val themes: List<String>
) : HiltFragmentBase(logoutUnderline, 3) {
    /**
     * May stay null, in which case a selected subject is simply dropped.
     */
    var onSubjectSelected: ((String) -> Unit)? = null
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: SubjectAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The view returned by super is ignored; the layout inflated below is what this method
        // returns.
        super.onCreateView(inflater, container, savedInstanceState)
        val view: View = inflater.inflate(R.layout.feedback_bottom_sheet, container, false)
        root = view.findViewById(R.id.feedbackBottomSheetRoot)
        adapter = SubjectAdapter(themes, feedbackTitle)
        recyclerView = view.findViewById(R.id.themesList)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        // the current listener is looked up on every click
        adapter.onItemSelected = { subject -> onSubjectSelected?.invoke(subject) }
        return view
    }
}
