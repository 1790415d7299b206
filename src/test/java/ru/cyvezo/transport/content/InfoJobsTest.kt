/*
 * Exercises the FAQ and feedback view models against Stand. A new Stand is started for each test
 * and stopped after it. setUp completes a session check, then creates an activity that owns the
 * view models and serves as the context that sendFeedback takes, so the view models run without
 * their screens. Each test uses awaitMain to wait until the LiveData values it checks are set.
 */
package ru.cyvezo.transport.content

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.activity.CardWidgetShortcutConfigureActivity
import ru.cyvezo.transport.fragment.FaqViewModel
import ru.cyvezo.transport.fragment.FeedbackFragmentViewModel
import ru.cyvezo.transport.fragment.InfoViewModel
import ru.cyvezo.transport.fragment.SupportFragmentViewModel

/** FAQ and feedback for a guest (about/support at screen level: InfoScreensTest). */
@RunWith(RobolectricTestRunner::class)
class InfoJobsTest {
    private lateinit var stand: Stand
    private lateinit var activity: CardWidgetShortcutConfigureActivity

    @Before
    fun setUp() {
        stand = Stand()
        // runBlocking makes the session check finish before the activity and its view models are
        // created.
        runBlocking { stand.registry.apiSessionWorker.checkSession() }
        // Only create() is called, so the activity is never started or resumed.
        activity = Robolectric.buildActivity(CardWidgetShortcutConfigureActivity::class.java).create().get()
    }

    @After
    fun tearDown() = stand.stop()

    @Test
    fun faqListComesFromTheServer() {
        val faq = ViewModelProvider(activity)[FaqViewModel::class.java]
        faq.update()
        // The wait needs both loading false and a non-null list before the titles are read.
        awaitMain { faq.loading.value == false && faq.faqs.value != null }
        assertEquals(listOf("How do I top up my card?", "How long does a top-up take?"), faq.faqs.value!!.map { it.title })
    }

    @Test
    fun feedbackLoadsSubjectsAndSendsAMessage() {
        val feedback = ViewModelProvider(activity)[FeedbackFragmentViewModel::class.java]
        // Nothing is called to request the subjects, so the test only waits for suggestions to
        // become non-null.
        awaitMain { feedback.suggestions.value != null }
        assertEquals(listOf("Top-up", "Card", "Application"), feedback.suggestions.value)
        feedback.sendFeedback("Card", activity, "1234567890", "a@example.org", "The card is not read", null)
        awaitMain { feedback.sent.value == true }
    }

    @Test
    fun feedbackWithABadEmailOrNoTextIsNotSent() {
        val feedback = ViewModelProvider(activity)[FeedbackFragmentViewModel::class.java]
        awaitMain { feedback.suggestions.value != null }
        // Each of the three sends changes one argument from the successful send: first the email,
        // then the text, then the third argument. After each send the test waits for a different
        // validity flag to read true.
        feedback.sendFeedback("Card", activity, "", "not-an-email", "Text", null)
        awaitMain { feedback.nameValid.value == true }
        feedback.sendFeedback("Card", activity, "", "a@example.org", "", null)
        awaitMain { feedback.emailValid.value == true }
        feedback.sendFeedback("Card", activity, "123", "a@example.org", "Text", null)
        awaitMain { feedback.messageValid.value == true }
        // The !! requires sent to hold a value, and that value must be false after all three
        // sends.
        assertFalse(feedback.sent.value!!)
        assertEquals(false, feedback.loading.value)
    }
}
