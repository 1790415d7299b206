/*
 * Builds a paged news stream with pages of 20, taking a new source from the factory whenever
 * paging asks for one. cachedIn(viewModelScope) keeps loaded pages for later collectors while the
 * view model lives.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.cachedIn
import adapters.NewsPageSource

class NewsListFragmentViewModel(val newsPageSourceFactory: NewsPageSource.SourceProvider) :
    ViewModel() {
    val pagingFlow = Pager(
        config = PagingConfig(pageSize = 20),
        pagingSourceFactory = { newsPageSourceFactory.create() },
    ).flow.cachedIn(viewModelScope)
}
