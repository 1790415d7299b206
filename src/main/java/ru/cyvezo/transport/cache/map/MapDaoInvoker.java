/*
 * Wraps one deferred DAO call as a Kotlin Function1 that takes a Continuation. The constructors
 * capture the DAO, list, id and name, and invoke passes them to a static helper chosen by kind.
 * Kind 0 and kind 1 go to MapDao_Impl helpers, and any other kind goes to a NewsDao_Impl helper,
 * so the dao field must hold the implementation matching its kind or the cast throws.
 */
package ru.cyvezo.transport.cache.map;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import java.util.List;

import ru.cyvezo.transport.cache.news.NewsDao_Impl;

public final class MapDaoInvoker implements Function1 {
    public final int kind;
    public final Object dao;
    public final List items;
    public final int id;
    public final String name;

    public MapDaoInvoker(Object dao, List items, int id, String name, int kind) {
        this.kind = kind;
        this.dao = dao;
        this.items = items;
        this.id = id;
        this.name = name;
    }

    @Override
    public final Object invoke(Object obj) {
        int kind = this.kind;
        List items = this.items;
        int id = this.id;
        String name = this.name;
        Object dao = this.dao;
        // In every branch the argument is cast to Continuation, so a non-Continuation argument
        // throws ClassCastException.
        switch (kind) {
            case 0:
                return MapDao_Impl.invokeRemoveAllNotActualMaps((MapDao_Impl) dao, id, name, items, (Continuation) obj);
            case 1:
                return MapDao_Impl.invokeGetTags((MapDao_Impl) dao, id, name, items, (Continuation) obj);
            default:
                return NewsDao_Impl.invokeRemoveAllNotActualPinnedNews((NewsDao_Impl) dao, items, id, name, (Continuation) obj);
        }
    }

    /**
     * Fixes kind to 1, so invoke always calls invokeGetTags; note the parameter order differs from
     * the general constructor.
     */
    public MapDaoInvoker(MapDao_Impl mapDao, int id, String name, List items) {
        this.kind = 1;
        this.dao = mapDao;
        this.id = id;
        this.name = name;
        this.items = items;
    }
}
