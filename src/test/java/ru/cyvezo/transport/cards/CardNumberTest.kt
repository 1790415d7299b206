package ru.cyvezo.transport.cards

import app.error.APIException
import app.ui.addFavoriteCardCoroutine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.fragment.CardNumberFragmentViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel

/** J07 (check a card by its number) and J08 (the balance page's sectors). */
@RunWith(RobolectricTestRunner::class)
class CardNumberTest : CardsAppTest() {

    @Test
    fun checkByNumber_givesTheCardsStateAndWhatCanBeBought() {
        val vm = viewModel<CardNumberFragmentViewModel>()
        vm.cardProcessing(number)
        val results = await { vm.cardResults.value }
        assertEquals("Balance 465.00", results[0]!!.state.description)
        assertEquals(listOf(0, 1), results[0]!!.options!!.availableOperations!!.map { it.type })
    }

    @Test
    fun balancePage_showsEverySectorOfTheCardUnderItsFavouriteName() {
        val favorites = viewModel<FavoriteCardsViewModel>()
        runBlocking { addFavoriteCardCoroutine(favorites, FavoriteCardItem(number, "Mine", 2)) }
        val check = viewModel<CardNumberFragmentViewModel>()
        check.cardProcessing(number)
        val results = await { check.cardResults.value }

        val card = viewModel<SharedCardInfoViewModel>()
        card.applyCheckResults(results, await { favorites.cards.value?.takeIf { it.isNotEmpty() } })

        assertEquals(number, card.cardNumber)
        assertEquals("Mine", card.cardName)
        assertEquals(mapOf(0 to "Balance 465.00", 1 to "Travel pass till 31.12"), card.checkResults.mapValues { it.value.state.description })
    }

    @Test
    fun numberLength_onlyAConfiguredLengthOffersTheBalanceButton() {
        val vm = viewModel<CardNumberFragmentViewModel>()
        vm.checkCardNumber("123456789")
        assertFalse(vm.lengthInvalid.value!!)
        vm.checkCardNumber("1234 567 890")
        assertTrue(vm.lengthInvalid.value!!)
        vm.checkCardNumber("12345678901")
        assertFalse(vm.lengthInvalid.value!!)
    }

    @Test
    fun unknownNumber_isReportedAsNotFound() {
        val vm = viewModel<CardNumberFragmentViewModel>()
        vm.cardProcessing("1111111111")
        assertEquals(7, (await { vm.error.value }.exception as APIException).statusCode)
        assertFalse(vm.loading.value!!)
    }
}
