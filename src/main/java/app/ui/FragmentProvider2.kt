/*
 * Wraps a fragment as a function that returns that same fragment on each call.
 */
package app.ui

import androidx.fragment.app.Fragment

class FragmentProvider2(val fragment: Fragment) : () -> Any {
    override fun invoke(): Any {
        return fragment
    }
}
