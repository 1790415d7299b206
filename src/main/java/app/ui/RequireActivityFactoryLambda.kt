/*
 * Supplies the host activity's default ViewModel factory; requireActivity throws while the
 * fragment is unattached.
 */
package app.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class RequireActivityFactoryLambda(val fragment: Fragment): Function0<ViewModelProvider.Factory> {
	
	override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
	
}
