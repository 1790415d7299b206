/*
 * Closes the embedded web service screen of a BaseWebServiceParentFragment. It marks the service
 * closed, notifies the owner, removes the child fragment with a slide animation and shows the
 * services title again.
 */
package app.ui

import ru.ps55.omka.R

class CloseWebServiceCoroutine(val owner: BaseWebServiceParentFragment) {
    suspend fun run() {
        try {
            // The flag is set before the callback, so onWebServiceClosed already sees the service
            // as closed.
            owner.webServiceClosed = true
            owner.onWebServiceClosed()
            if (owner.webServiceFragment != null) {
                owner.childFragmentManager.beginTransaction()?.apply {
                    setCustomAnimations(
                        R.anim.fragment_transition_without_anim,
                        R.anim.fragment_transition_slide_in_bottom
                    )
                    remove(owner.webServiceFragment!!)
                    commit()
                }
            }
            owner.showServicesTitle()
        } catch (e: Exception) {
        }
    }
}
