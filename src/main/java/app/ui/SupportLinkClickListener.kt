/*
 * Handles taps on the support screen by turning index into one action, run through the fragment's
 * view model with the fragment's context. The actions are dialing, sending email, opening the
 * website, opening a named social link, or opening the feedback screen through the host activity.
 * Some indices share an action: 0 and 7 dial, 8 and 9 email, and 10 and 11 open the website.
 */
package app.ui

import android.view.View
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * Click listener for the support screen; [index] selects which contact or link action runs.
 */
class SupportLinkClickListener(private val fragment: SupportFragment, private val index: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        val fragment = fragment
        when (index) {
            0 -> {
                // requireContext throws if the fragment is not attached when the tap arrives.
                fragment.viewModel.dialPhone(fragment.requireContext())
            }
            1 -> {
                // The string tells openSocialLink which network's link to open.
                fragment.viewModel.openSocialLink(fragment.requireContext(), "whatsapp")
            }
            2 -> {
                fragment.viewModel.openSocialLink(fragment.requireContext(), "vk")
            }
            3 -> {
                fragment.viewModel.openSocialLink(fragment.requireContext(), "facebook")
            }
            4 -> {
                fragment.viewModel.openSocialLink(fragment.requireContext(), "zen")
            }
            5 -> {
                fragment.viewModel.openSocialLink(fragment.requireContext(), "youtube")
            }
            // The cast throws if the fragment is detached or hosted by a different activity type.
            6 -> {
                (fragment.activity as NewMainActivity).goToFeedbackFragment(false)
            }
            7 -> {
                fragment.viewModel.dialPhone(fragment.requireContext())
            }
            8 -> {
                fragment.viewModel.sendEmail(fragment.requireContext())
            }
            9 -> {
                fragment.viewModel.sendEmail(fragment.requireContext())
            }
            10 -> {
                fragment.viewModel.openWebsite(fragment.requireContext())
            }
            11 -> {
                fragment.viewModel.openWebsite(fragment.requireContext())
            }
            12 -> {
                fragment.viewModel.openSocialLink(fragment.requireContext(), "ok")
            }
            13 -> {
                fragment.viewModel.openSocialLink(fragment.requireContext(), "viber")
            }
            14 -> {
                fragment.viewModel.openSocialLink(fragment.requireContext(), "instagram")
            }
            else -> {
                // Every index not listed above, including negative ones, opens the telegram link.
                fragment.viewModel.openSocialLink(fragment.requireContext(), "telegram")
            }
        }
    }
}
