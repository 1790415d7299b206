/*
 * Declares suspending calls that fetch FAQ entries and record FAQ updates.
 */
package repository

import ru.cyvezo.transport.api.models.faq.Faq

interface FaqWorker {
    suspend fun getFaq(c: Int, version: Int, id: String): List<Faq>
    suspend fun updateFaq(c: Int, faq: Int, id: String)
}
