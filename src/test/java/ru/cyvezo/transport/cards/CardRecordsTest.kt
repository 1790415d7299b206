package ru.cyvezo.transport.cards

import androidx.paging.PagingSource
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.api.models.operation.OperationItem

/** History rule: the history is paged by the oldest id of a page (the screens are in CardScreensTest). */
@RunWith(RobolectricTestRunner::class)
class CardRecordsTest : CardsAppTest() {

    @Test
    fun history_ofAllCards_continuesAfterTheOldestOperationOfAPage() {
        // runBlocking finishes each createCard call before the next one starts, so ids[2] is the
        // newest of the three.
        val ids = listOf(number, "1111111111", "2222222222").map { runBlocking { workers.apiWorker.createCard(it, 0, 0, 0, 1, 10000, 0, null) }.id }
        val source = viewModels.operationsRepositoryFactory.get().create(null)
        // The cast makes any Error or Invalid load result fail the test with a ClassCastException.
        fun page(params: PagingSource.LoadParams<Int>) = runBlocking { source.load(params) } as PagingSource.LoadResult.Page<Int, OperationItem>

        val first = page(PagingSource.LoadParams.Refresh(null, 2, false))
        assertEquals(listOf(ids[2], ids[1]), first.data.map { it.id })
        // Appending from the first page's nextKey gives only the oldest operation, and a null
        // nextKey marks the end of the history.
        val second = page(PagingSource.LoadParams.Append(first.nextKey!!, 2, false))
        assertEquals(listOf(ids[0]), second.data.map { it.id })
        assertEquals(null, second.nextKey)
    }
}
