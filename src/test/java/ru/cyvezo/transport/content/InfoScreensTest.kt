/*
 * Drives the signed-in main activity from its drawer to the about, support, FAQ and feedback
 * fragments, with the stub server behind ScreenTest supplying their content. Each step waits with
 * await until the fragment is visible and filled before its views are read. Taps that leave the
 * app are checked through the activity shadow's queue of started intents, read right after each
 * tap so that every intent is matched to its own tap. The feedback test ends by checking the JSON
 * the server received.
 */
package ru.cyvezo.transport.content

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.ScreenTest
import ru.ps55.omka.R

/** FAQ, about, support contacts and feedback at screen level. */
class InfoScreensTest : ScreenTest() {
    /** About shows the server's page; support shows its contacts and a tap on the phone dials. */
    @Test
    fun about_showsServerPage_supportPhoneDials() {
        val activity = startSignedIn()
        activity.handleDrawerItem(16)
        await { activity.aboutFragment?.isVisible == true }
        val about = activity.aboutFragment!!.requireView().findViewById<WebView>(R.id.webView)
        // The about page is given to the WebView as HTML data, so its text is read from the
        // shadow's last loadDataWithBaseURL call rather than from a loaded URL.
        assertTrue(shadowOf(about).lastLoadDataWithBaseURL.data.contains("Transport card service."))

        activity.handleDrawerItem(17)
        await { activity.supportFragment?.isVisible == true }
        val support = activity.supportFragment!!
        assertTrue(support.requireView().shownTexts().containsAll(listOf("+70000000000", "support@example.org", "https://example.org")))
        // takeIf turns a hidden button into null, whose text prints as "null", so the check fails
        // unless the feedback button is actually shown.
        assertEquals(activity.getString(R.string.appBarTitleFeedback), support.feedbackButton.takeIf { it.isShown }?.text.toString())
        tap(support.phoneIcon)
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial intent carries the same number as the shown contact, as a tel: URI.
        assertEquals("tel:+70000000000", dial.dataString)
        tap(support.emailIcon)
        assertNotNull(shadowOf(activity).nextStartedActivity) // the mail apps' choice
        tap(support.webIcon)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }

    /** A question opens its answer; "ask support" opens feedback, which sends the filled form. */
    @Test
    fun faqAnswerOpens_askSupportSendsFeedback() {
        val activity = startSignedIn()
        activity.handleDrawerItem(15)
        // Waiting for both rows and for loading to end makes sure the list is complete before a
        // row is searched for by its question.
        await { activity.faqFragment?.isVisible == true && activity.faqFragment!!.faqList.childCount == 2 && !activity.loading }
        val faq = activity.faqFragment!!
        val row = faq.faqList.rowWith("How do I top up my card?")!!
        row.findViewById<View>(R.id.faqQuestion).performClick()
        await { faq.faqList.rowWith("How do I top up my card?")!!.findViewById<WebView>(R.id.webView).visibility == View.VISIBLE }

        assertEquals(activity.getString(R.string.appBarTitleSupport), faq.supportButton.takeIf { it.isShown }?.text.toString())
        faq.supportButton.performClick()
        await { activity.feedbackFragment?.isVisible == true && activity.feedbackFragment!!.themes.isNotEmpty() }
        val form = activity.feedbackFragment!!
        assertTrue(form.requireView().shownTexts().containsAll(listOf(activity.getString(R.string.feedbackSend), activity.getString(R.string.feedbackAddPhoto))))
        tap(form.themeSelector)
        await { form.subjectSheet?.isVisible == true }
        form.subjectSheet!!.dismiss()
        tap(form.photoImage)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        tap(form.photoText)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        form.editTheme.setText("Card")
        form.editCardNumber.setText("1234567890")
        form.editEmail.setText("a@example.org")
        form.editMessage.setText("The card is not read")
        form.requireView().findViewById<Button>(R.id.buttonSend).performClick()
        await { server.feedbacks.isNotEmpty() }
        val sent = server.feedbacks.single()
        // Each form field ends up under its own key in the sent JSON: theme as subject, card
        // number as number, then email and text.
        assertEquals(listOf("Card", "1234567890", "a@example.org", "The card is not read"), listOf("subject", "number", "email", "text").map { sent[it].asString })
    }
}
