/*
 * A suspend call that gets the model's payment worker and deletes the news entry with the given id
 * through it.
 */
package app.ui

import ru.cyvezo.transport.fragment.NewsViewModel

/**
 * Помечает новость как прочитанную.
 */
internal class NewsReadCoroutine(
    private val model: NewsViewModel,
    private val newsId: Int
) {
    suspend operator fun invoke() {
        val export = model.cityExport.getPaymentWorker()
        export.deleteNews(newsId)
    }
}
