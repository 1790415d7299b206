/*
 * Exposes one news item, with error and loading flags, as LiveData. newsInfo launches
 * NewsInfoCoroutine with this view model and the id in viewModelScope, so clearing the view model
 * cancels the load.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ui.NewsInfoCoroutine
import kotlinx.coroutines.launch
import app.error.ViewModelException
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.api.models.news.News

class NewsFragmentViewModel(val cityExport: WorkerProvider) : ViewModel() {
    val error = MutableLiveData<ViewModelException>()
    val news = MutableLiveData<News>()
    val isLoading = MutableLiveData<Boolean>(false)

    /** Loads the news item with this id into news. */
    fun newsInfo(newsId: Int) {
        viewModelScope.launch { NewsInfoCoroutine(this@NewsFragmentViewModel, newsId)() }
    }
}
