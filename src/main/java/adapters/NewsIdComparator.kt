/*
 * Orders news items by ascending id, casting both arguments to NewsInfo.
 */
package adapters

import ru.cyvezo.transport.api.models.news.NewsInfo

internal class NewsIdComparator<T> : Comparator<Any?> {
    override fun compare(nA: Any?, nB: Any?): Int {
        nA as NewsInfo
        nB as NewsInfo
        return nA.id.compareTo(nB.id)
    }
}
