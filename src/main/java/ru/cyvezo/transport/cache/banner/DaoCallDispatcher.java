/*
 * Routes a deferred call to one of three DAO static bridges chosen by kind, passing the stored
 * list, map, region and language along with the continuation it receives. BannerDao_Impl hands one
 * to withTransaction so the routed call runs inside that transaction.
 */
package ru.cyvezo.transport.cache.banner;

import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import ru.cyvezo.transport.cache.faq.FaqDao_Impl;
import ru.cyvezo.transport.cache.news.NewsDao_Impl;

public final class DaoCallDispatcher implements Function1 {
   // 0 selects the banner DAO, 1 the FAQ DAO, anything else the news DAO
   public final int kind;
   /**
    * Must be the DAO type that kind selects; the cast in invoke throws ClassCastException
    * otherwise.
    */
   public final Object dao;
   public final List items;
   public final int map;
   public final int region;
   public final String language;

   public DaoCallDispatcher(Object dao, List items, int map, int region, String language, int kind) {
      this.kind = kind;
      this.dao = dao;
      this.items = items;
      this.map = map;
      this.region = region;
      this.language = language;
   }

   @Override
   public final Object invoke(Object continuation) {
      // Example: kind 0 with a BannerDao_Impl calls invokeRemoveAllNotActual, while kind 2, or any
      // value other than 0 and 1, falls through to the news bridge.
      switch(this.kind) {
         case 0:
            return BannerDao_Impl.invokeRemoveAllNotActual(
               (BannerDao_Impl)this.dao,
               this.items,
               this.map,
               this.region,
               this.language,
               (Continuation)continuation
            );
         case 1:
            return FaqDao_Impl.invokeRemoveAllNotActualFaqs(
               (FaqDao_Impl)this.dao,
               this.items,
               this.map,
               this.region,
               this.language,
               (Continuation)continuation
            );
         default:
            return NewsDao_Impl.invokeUpdatePinnedNewsFlags(
               (NewsDao_Impl)this.dao,
               this.items,
               this.map,
               this.region,
               this.language,
               (Continuation)continuation
            );
      }
   }
}
