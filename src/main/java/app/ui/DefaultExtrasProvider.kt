package app.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras
import functions.a_2

class DefaultExtrasProvider(private val fragment: Fragment) :
    a_2<CreationExtras> {

    override fun invoke(): CreationExtras {
        // requireActivity throws if the fragment is not attached to an activity.
        return fragment.requireActivity().defaultViewModelCreationExtras
    }
}
