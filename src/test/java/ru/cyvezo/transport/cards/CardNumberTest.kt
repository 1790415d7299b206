package ru.cyvezo.transport.cards

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.fragment.CardNumberFragmentViewModel

/** The rule under the number field: only a configured length offers the balance button (the screen path is in CardScreensTest). */
@RunWith(RobolectricTestRunner::class)
class CardNumberTest : CardsAppTest() {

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
}
