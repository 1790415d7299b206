/*
 * A no-argument supplier that always returns the fragment it was built with.
 */
package app.ui

import androidx.fragment.app.Fragment
import kotlin.jvm.functions.Function0

class FragmentProvider(private val fragment: Fragment) : Function0<Any> {
    override fun invoke(): Any {
        return fragment
    }
}
