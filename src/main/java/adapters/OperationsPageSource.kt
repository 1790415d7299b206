/*
 * Loads operations page by page from the notification worker, either for one card number or, when
 * no number is given, through the route query. Each page key works as an operation id cursor: a
 * full page's next key is its smallest id, and a short page ends the list.
 */
package adapters

import androidx.paging.PagingSource
import androidx.paging.PagingState
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.api.models.operation.OperationItem
import app.prefs.Logging

class OperationsPageSource @AssistedInject constructor(
    private val cityExport: WorkerProvider,
    @Assisted private val number: String?
) : PagingSource<Int, OperationItem>() {

    /**
     * Returning null makes a refresh start again from key 0.
     */
    override fun getRefreshKey(state: PagingState<Int, OperationItem>) = null

    /**
     * Holds the key of the previous load so that the next page can report it as its previous key,
     * which makes the first page report null.
     */
    private var prevKey: Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, OperationItem> {
        val pos = params.key ?: 0

        val response = try {
            if (number == null || number == "") {
                Logging.log("Operation_page_s", "without Number", false)
                cityExport.getNotificationWorker().getOperationsByRoute(pos, params.loadSize)
            } else {
                Logging.log("Operation_page_s", "with Number", false)
                cityExport.getNotificationWorker().getOperationsByNumber(pos, params.loadSize, number)
            }
        } catch (e: Exception) {
            return LoadResult.Error(e)
        }

        // Example: a full page of 20 with ids 500 down to 481 gives next key 481, while 15 items
        // when 20 were asked gives null.
        val nextKey = if (response.size < params.loadSize) null else response.sortedWith(
            OperationItemComparator()
        )[0].id
        val temp = prevKey
        prevKey = pos

        return LoadResult.Page(response, prevKey = temp, nextKey = nextKey)
    }

    /**
     * Dagger supplies the WorkerProvider, and callers pass the card number when creating each
     * source.
     */
    @AssistedFactory
    interface OperationsPageSourceFactory {
        fun create(number: String?): OperationsPageSource
    }
}
