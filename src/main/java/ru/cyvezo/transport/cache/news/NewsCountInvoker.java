/*
 * Captures a NewsDao_Impl with a key, start and count, and later passes them with the Continuation
 * given to invoke to NewsDao_Impl.invokeClearAllPinnedFlag.
 */
package ru.cyvezo.transport.cache.news;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public final class NewsCountInvoker implements Function1 {
    public final NewsDao_Impl dao;
    public final String key;
    public final int from;
    public final int count;

    /**
     * The constructor takes from before key, while the helper call in invoke passes key first.
     */
    public NewsCountInvoker(NewsDao_Impl newsDao, int from, String key, int count) {
        this.dao = newsDao;
        this.key = key;
        this.from = from;
        this.count = count;
    }

    @Override
    public final Object invoke(Object obj) {
        int count = this.count;
        Continuation continuation = (Continuation) obj;
        return NewsDao_Impl.invokeClearAllPinnedFlag(this.dao, this.key, this.from, count, continuation);
    }
}
