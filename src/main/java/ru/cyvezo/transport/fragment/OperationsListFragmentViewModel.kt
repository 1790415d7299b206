/*
 * Exposes a paged list of operations, 10 items per page, filtered by the value in queryState, as a
 * StateFlow that starts empty and begins collecting at the first subscriber.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import adapters.OperationsPageSource.OperationsPageSourceFactory
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

class OperationsListFragmentViewModel(private val operationsPageSourceFactory: OperationsPageSourceFactory) : ViewModel() {
    val queryState = MutableStateFlow<String?>(null)
    val queryFlow = queryState.asStateFlow()
    /**
     * The query is read only when a page source is created, so a new queryState value takes effect
     * after the current source is invalidated. cachedIn keeps the loaded pages for all collectors
     * in viewModelScope.
     */
    val pagingFlow = Pager(
        config = PagingConfig(pageSize = 10),
        pagingSourceFactory = { operationsPageSourceFactory.create(queryFlow.value) }
    ).flow.cachedIn(viewModelScope).stateIn(viewModelScope, SharingStarted.Lazily, PagingData.empty())
}
