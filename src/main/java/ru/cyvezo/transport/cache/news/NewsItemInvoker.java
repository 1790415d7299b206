/*
 * Holds a NewsDao_Impl and paging arguments and, when invoked with a Continuation, forwards them
 * to NewsDao_Impl.invokeRemoveOutdatedNews.
 */
package ru.cyvezo.transport.cache.news;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public final class NewsItemInvoker implements Function1 {
    public final NewsDao_Impl dao;
    public final int offset;
    public final String query;
    public final int page;
    public final int size;

    /**
     * Here page comes before query, but invoke passes query before page, so callers must follow
     * this constructor's order.
     */
    public NewsItemInvoker(NewsDao_Impl newsDao, int offset, int page, String query, int size) {
        this.dao = newsDao;
        this.offset = offset;
        this.query = query;
        this.page = page;
        this.size = size;
    }

    @Override
    public final Object invoke(Object obj) {
        return NewsDao_Impl.invokeRemoveOutdatedNews(this.dao, this.offset, this.query, this.page, this.size, (Continuation) obj);
    }
}
