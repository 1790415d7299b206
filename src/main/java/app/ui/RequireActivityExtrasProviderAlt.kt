/*
 * Returns the hosting activity's default creation extras when invoked; calling it before
 * attachment throws from requireActivity.
 */
package app.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.jvm.internal.Lambda

class RequireActivityExtrasProviderAlt(private val fragment: Fragment) : Lambda<CreationExtras>(0), Function0<CreationExtras>
{
    override fun invoke(): CreationExtras
    {
        return fragment.requireActivity().defaultViewModelCreationExtras
    }
}
