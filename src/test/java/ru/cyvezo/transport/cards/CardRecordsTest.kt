package ru.cyvezo.transport.cards

import androidx.paging.PagingSource
import app.ui.DeletePaymethodCoroutine
import app.ui2.updateTripsList
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.fragment.OperationFragmentViewModel
import ru.cyvezo.transport.fragment.PaymethodListFragmentViewModel

/** J10 operations history, J11 trips, J21 saved bank cards. */
@RunWith(RobolectricTestRunner::class)
class CardRecordsTest : CardsAppTest() {

    @Test
    fun history_listsTheCardsOperations_andOpensOne() {
        // a top-up of 100.00 bought by number (the purchase screen's worker call)
        val id = runBlocking { workers.apiWorker.createCard(number, 0, 0, 0, 1, 10000, 0, null) }.id
        // the history screen's pages (OperationsListFragmentViewModel's paging source), per card
        val page = runBlocking {
            viewModels.operationsRepositoryFactory.get().create(number).load(PagingSource.LoadParams.Refresh(null, 10, false))
        } as PagingSource.LoadResult.Page<Int, OperationItem>
        assertEquals(listOf(id), page.data.map { it.id })

        val details = viewModel<OperationFragmentViewModel>()
        details.loadDetails(id)
        val operation = await { details.operation.value }
        assertEquals(listOf(0, 10000, number), listOf(operation.status, operation.amount, operation.number))
    }

    @Test
    fun history_ofAllCards_continuesAfterTheOldestOperationOfAPage() {
        val ids = listOf(number, "1111111111", "2222222222").map { runBlocking { workers.apiWorker.createCard(it, 0, 0, 0, 1, 10000, 0, null) }.id }
        val source = viewModels.operationsRepositoryFactory.get().create(null)
        fun page(params: PagingSource.LoadParams<Int>) = runBlocking { source.load(params) } as PagingSource.LoadResult.Page<Int, OperationItem>

        val first = page(PagingSource.LoadParams.Refresh(null, 2, false))
        assertEquals(listOf(ids[2], ids[1]), first.data.map { it.id })
        val second = page(PagingSource.LoadParams.Append(first.nextKey!!, 2, false))
        assertEquals(listOf(ids[0]), second.data.map { it.id })
        assertEquals(null, second.nextKey)
    }

    @Test
    fun trips_ofTheCardAreListed() {
        val card = viewModel<SharedCardInfoViewModel>()
        card.cardNumber = number
        runBlocking { card.updateTripsList() }
        val trip = card.trips.value!!.single()
        assertEquals(listOf("12", 3500, 46500), listOf(trip.route, trip.amount, trip.balance))
    }

    @Test
    fun savedBankCards_areListedAndDeleted() {
        for (id in listOf("p1", "p2")) user.paymethods.add(JsonObject().apply {
            addProperty("id", id); addProperty("type", 1); addProperty("name", "Card *$id"); addProperty("expdate", "1230")
        })
        val vm = viewModel<PaymethodListFragmentViewModel>()
        val list = await { vm.paymethods.value }
        assertEquals(listOf("p1", "p2"), list.map { it.id })

        runBlocking { DeletePaymethodCoroutine(vm, list[0]).run(this) }
        assertEquals(listOf("p2"), await { vm.paymethods.value?.takeIf { it.size == 1 } }.map { it.id })
        assertEquals(1, user.paymethods.size)
    }
}
