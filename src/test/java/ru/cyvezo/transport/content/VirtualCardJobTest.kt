package ru.cyvezo.transport.content

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.cards.CardsAppTest
import ru.cyvezo.transport.fragment.VirtualCardViewModel

/** Virtual cards: issue one (the first-card sheet's issueCard), then it is in the user's list, waiting for its payment. */
@RunWith(RobolectricTestRunner::class)
class VirtualCardJobTest : CardsAppTest() {

    @Test
    fun issuedCardIsListed() {
        val cards = viewModel<VirtualCardViewModel>()
        // payment type 1, the issue price of profile 1 (card-profiles.json), profile 1
        cards.issueCard(1, 10000, 1)
        val listed = await { cards.userCardsList.value }.single()
        val issued = user.cards.single()
        assertEquals(issued["number"].asString, listed.number)
        assertEquals(0, listed.status)
        assertEquals(1, listed.profile)
    }
}
