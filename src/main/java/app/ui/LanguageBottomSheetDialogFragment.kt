/*
 * A bottom sheet that lists language strings in a RecyclerView and passes the currently selected
 * one to LanguageAdapter. A tap in the adapter is forwarded to the onLanguageSelected callback set
 * by the caller.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.LanguageAdapter
import ru.ps55.omka.R

class LanguageBottomSheetDialogFragment(private val selectedLanguage: String, theme: Int, list: ArrayList<String>): HiltFragmentBase(theme, 4) {
    lateinit var adapter: LanguageAdapter
    lateinit var recyclerView: RecyclerView
    /**
     * If this is left null, selections are silently ignored.
     */
    var onLanguageSelected: ((String) -> Unit)? = null
    val languages = list

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.language_bottom_sheet,container, false)
        // Assigns the inherited root field to the sheet's own root layout.
        root = view.findViewById(R.id.languageBottomSheetRoot)

        adapter = LanguageAdapter(languages, selectedLanguage)

        recyclerView = view.findViewById(R.id.languageList)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        // The lambda reads onLanguageSelected at tap time, so a listener assigned after
        // onCreateView still receives selections.
        adapter.onLanguageSelected = { id: String -> onLanguageSelected?.invoke(id) }

        return view
    }

    companion object {
        const val TAG = "LanguageBottomSheetDialogFragment"
    }

}
