/*
 * Builds the support screen from the contact info returned by the view model's
 * cityExport.transactionWorker: phone, email and site rows, up to seven social icons and a
 * feedback button. Each contact row is shown only when its value is non-empty, and each visible
 * view gets a SupportLinkClickListener holding this fragment and an integer code. A social type
 * must pass two checks before it takes the next free icon slot in order: it must appear in the
 * R.array.socials string array, and it must match a branch of a fixed when. Once the views are
 * wired, onCreateView subscribes handleLoading to the view model's isLoading, so the host's loader
 * follows it; the host must be a NewMainActivity.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.viewModels
import app.prefs.FeatureFlags
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.fragment.SupportFragmentViewModel
import ru.ps55.omka.R

/**
 * Фрагмент "Поддержка": контакты, социальные сети и кнопка обратной связи
 */
class SupportFragment : HiltActivityLikeFragmentB() {

    companion object {
        /**
         * Equals the value of View.VISIBLE (0), so assigning it to visibility shows the feedback
         * button.
         */
        const val VISIBLE_STATE = 0
    }

    // ViewModel, привязанная к самому фрагменту
    val viewModel by viewModels<SupportFragmentViewModel>()

    // View variables
    lateinit var phoneIcon: ImageView
    lateinit var phoneText: TextView
    lateinit var phoneDivider: View

    lateinit var emailIcon: ImageView
    lateinit var emailText: TextView
    lateinit var emailDivider: View

    lateinit var webIcon: ImageView
    lateinit var webText: TextView

    /**
     * Seven slots filled in list order by matching social types; their count caps how many socials
     * can appear.
     */
    lateinit var socialIcon01: ImageView
    lateinit var socialIcon02: ImageView
    lateinit var socialIcon03: ImageView
    lateinit var socialIcon04: ImageView
    lateinit var socialIcon05: ImageView
    lateinit var socialIcon06: ImageView
    lateinit var socialIcon07: ImageView

    lateinit var feedbackButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The base class result is discarded; the layout inflated below is the view this method
        // returns.
        super.onCreateView(inflater, container, savedInstanceState)
        // Корневой View экрана
        val v = inflater.inflate(R.layout.fragment_support, container, false)

        // Телефон
        phoneIcon = v.findViewById(R.id.supportPhoneIcon)
        phoneText = v.findViewById(R.id.supportPhone)
        phoneDivider = v.findViewById(R.id.phoneDivider)
        var phoneVisible = false
        // A null contact info and a null phone both become an empty string, which hides the whole
        // phone row.
        var contact1 = viewModel.cityExport.transactionWorker.getContactInfo()?.phone ?: ""
        if (contact1.isNotEmpty()) {
            phoneVisible = true
            phoneText.text = contact1
            // The icon and the text each get their own listener instance with a distinct code.
            phoneIcon.setOnClickListener(SupportLinkClickListener(this, 0))
            phoneText.setOnClickListener(SupportLinkClickListener(this, 7))
        } 
        
        // phoneVisible is set only inside the branch above, so an empty phone hides the icon, the
        // text and the divider together.
        if (!phoneVisible) {
            phoneIcon.visibility = View.GONE
            phoneText.visibility = View.GONE
            phoneDivider.visibility = View.GONE
        }

        // Email
        emailIcon = v.findViewById(R.id.supportEmailIcon)
        emailText = v.findViewById(R.id.supportEmail)
        emailDivider = v.findViewById(R.id.emailDivider)
        var emailVisible = false
        // contact1 is reused for each field, and getContactInfo is called again each time rather
        // than cached.
        contact1 = viewModel.cityExport.transactionWorker.getContactInfo()?.email ?: ""
        if (contact1.isNotEmpty()) {
            emailVisible = true
            emailText.text = contact1
            emailIcon.setOnClickListener(SupportLinkClickListener(this, 8))
            emailText.setOnClickListener(SupportLinkClickListener(this, 9))
        } 
        
        if (!emailVisible) {
            emailIcon.visibility = View.GONE
            emailText.visibility = View.GONE
            emailDivider.visibility = View.GONE
        }
        
        // URL
        webIcon = v.findViewById(R.id.supportWebIcon)
        webText = v.findViewById(R.id.supportWeb)
        var webVisible = false
        contact1 = viewModel.cityExport.transactionWorker.getContactInfo()?.site ?: ""
        if (contact1.isNotEmpty()) {
            webVisible = true
            webText.text = contact1
            webIcon.setOnClickListener(SupportLinkClickListener(this, 10))
            webText.setOnClickListener(SupportLinkClickListener(this, 11))
        }
        // The site row has no divider, so only the icon and the text are hidden.
        if (!webVisible) {
            webIcon.visibility = View.GONE
            webText.visibility = View.GONE
        }

        // Социальные сети
        var socialFounded = 0
        socialIcon01 = v.findViewById(R.id.socialIcon01)
        socialIcon02 = v.findViewById(R.id.socialIcon02)
        socialIcon03 = v.findViewById(R.id.socialIcon03)
        socialIcon04 = v.findViewById(R.id.socialIcon04)
        socialIcon05 = v.findViewById(R.id.socialIcon05)
        socialIcon06 = v.findViewById(R.id.socialIcon06)
        socialIcon07 = v.findViewById(R.id.socialIcon07)

        // Slots left unmatched keep whatever visibility the layout gives them; nothing below hides
        // them.
        val socials = mutableListOf(
            socialIcon01,
            socialIcon02,
            socialIcon03,
            socialIcon04,
            socialIcon05,
            socialIcon06,
            socialIcon07
        )
        // Each social entry is reduced to its type and kept only if the R.array.socials resource
        // contains that exact string; the array is read again for each entry.
        viewModel.cityExport.transactionWorker.getContactInfo()?.social?.map { it.type }?.filter {
            requireContext().resources.getStringArray(R.array.socials).contains(it)
        }?.forEach {
            // Any exception thrown while filling a slot is swallowed and the loop moves on. If it
            // is thrown before the listener call, socialFounded is not advanced and the next match
            // reuses that slot.
            try {
                // socialFounded rises only when a when branch matches, so a type that passes the
                // array filter but has no branch takes no slot. Example: with types vk, rss and
                // telegram all present in the array, vk fills slot 0, rss is skipped and telegram
                // fills slot 1. An eighth match finds socialFounded equal to 7 and is ignored.
                if (socialFounded < socials.size)
                    // Each branch sets the icon, makes the slot visible and attaches a listener
                    // with that type's code. The post-increment on the last call moves
                    // socialFounded to the next slot.
                    when (it) {
                        "vk" -> { socials[socialFounded].setImageResource(R.drawable.ic_support_vk); socials[socialFounded].visibility = View.VISIBLE; socials[socialFounded++].setOnClickListener(SupportLinkClickListener(this, 2)) }
                        "facebook" -> { socials[socialFounded].setImageResource(R.drawable.ic_support_facebook); socials[socialFounded].visibility = View.VISIBLE; socials[socialFounded++].setOnClickListener(SupportLinkClickListener(this, 3)) }
                        "zen" -> { socials[socialFounded].setImageResource(R.drawable.ic_support_zen); socials[socialFounded].visibility = View.VISIBLE; socials[socialFounded++].setOnClickListener(SupportLinkClickListener(this, 4)) }
                        "youtube" -> { socials[socialFounded].setImageResource(R.drawable.ic_support_youtube); socials[socialFounded].visibility = View.VISIBLE; socials[socialFounded++].setOnClickListener(SupportLinkClickListener(this, 5)) }
                        "ok" -> { socials[socialFounded].setImageResource(R.drawable.ic_support_ok); socials[socialFounded].visibility = View.VISIBLE; socials[socialFounded++].setOnClickListener(SupportLinkClickListener(this, 12)) }
                        "viber" -> { socials[socialFounded].setImageResource(R.drawable.ic_support_viber); socials[socialFounded].visibility = View.VISIBLE; socials[socialFounded++].setOnClickListener(SupportLinkClickListener(this, 13)) }
                        "instagram" -> { socials[socialFounded].setImageResource(R.drawable.ic_support_inst); socials[socialFounded].visibility = View.VISIBLE; socials[socialFounded++].setOnClickListener(SupportLinkClickListener(this, 14)) }
                        "telegram" -> { socials[socialFounded].setImageResource(R.drawable.ic_support_tg); socials[socialFounded].visibility = View.VISIBLE; socials[socialFounded++].setOnClickListener(SupportLinkClickListener(this, 15)) }
                        "whatsapp" -> { socials[socialFounded].setImageResource(R.drawable.ic_support_whatsapp); socials[socialFounded].visibility = View.VISIBLE; socials[socialFounded++].setOnClickListener(SupportLinkClickListener(this, 1)) }
                    }
            } catch (_: Exception) {
            }
        }

        // Кнопка обратной связи
        feedbackButton = v.findViewById(R.id.buttonFeedback)
        // The listener is attached even when the flag below hides the button.
        feedbackButton.setOnClickListener(SupportLinkClickListener(this, 6))
        // FeatureFlags.isFeedbackEnabled is checked each time the view is created, not watched
        // afterwards.
        feedbackButton.visibility = if (FeatureFlags.isFeedbackEnabled()) VISIBLE_STATE else View.GONE

        // The subscription is bound to viewLifecycleOwner, so it follows the view's lifecycle,
        // which starts again with each onCreateView.
        viewModel.isLoading.observe(viewLifecycleOwner, ::handleLoading)

        // Lets the fragment contribute items to the activity's options menu.
        setHasOptionsMenu(true)
        return v
    }

    /** Shows the activity's loader while the view model is busy. */
    fun handleLoading(loading: Boolean) {
        // Both branches cast activity to NewMainActivity; a different host, or a null activity
        // after detach, makes the cast throw.
        if (loading) (activity as NewMainActivity).loadingStart() else (activity as NewMainActivity).loadingEnd()
    }
}
