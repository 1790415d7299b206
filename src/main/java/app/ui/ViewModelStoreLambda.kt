/*
 * Returns the host activity's ViewModelStore, so fragments share activity-scoped view models.
 */
package app.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ViewModelStoreLambda(private val fragment: Fragment): () -> ViewModelStore { override fun invoke() = fragment.requireActivity().viewModelStore }
