/*
 * Loads the news feed for the current region, city and app language into LiveData, all within the
 * single coroutine that update starts. That coroutine checks the news flag and, when sync is on,
 * talks to the server through paymentWorker. It then fills archivedNews and then news, each in its
 * own try, so a failure in one step does not stop the next. loading stays true from the start of
 * update to the end of each path.
 */
package ru.cyvezo.transport.fragment

import android.content.Context
import app.util.AppHelpers
import app.util.ViewModelHelpers
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.error.ViewModelException
import app.prefs.FeatureFlags
import app.prefs.SessionStore
import app.prefs.Logging
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.api.models.news.NewsInfo

class NewsViewModel(val cityExport: WorkerProvider) : ViewModel() {
    val news = MutableLiveData<List<NewsInfo>>()
    val archivedNews = MutableLiveData<List<NewsInfo>>()
    val error = MutableLiveData<ViewModelException>()
    val loading = MutableLiveData(false)
    fun update() {
        viewModelScope.launch {
            loading.value = true
            // When news is turned off, newsAllowed is cleared and loading is reset before
            // returning, so observers do not stay in the loading state and both lists keep their
            // old values.
            if (!FeatureFlags.isNewsEnabled()) {
                FeatureFlags.newsAllowed = false
                loading.value = false
                return@launch
            }
            try {
                // This runs only when App.isNewsSyncEnabled is set. The threshold is stored before
                // markNewsRead, and then the first page of 10 items is requested.
                if (App.isNewsSyncEnabled) {
                    updateNewsThreshold()
                    cityExport.paymentWorker.markNewsRead(SessionStore.region, SessionStore.city, AppHelpers.appLanguage())
                    cityExport.paymentWorker.getNewsPage(0, 10, AppHelpers.appLanguage(), SessionStore.region, SessionStore.city)
                    Logging.log("BIG_PICTURE_TEST", "updateNews - complete", false)
                }
            } catch (exc: Exception) {
                // The error is posted only while the coroutine is still active, so a cancelled
                // update, which also lands here as an exception, reports nothing.
                if (coroutineContext.isActive)
                    ViewModelHelpers.postError(exc, false, error)
            }
            try {
                archivedNews.value =
                    cityExport.paymentWorker.getNewsList(SessionStore.region, SessionStore.city, AppHelpers.appLanguage())
            } catch (e: Exception) {
                // A failed fetch sets an empty list, so the previous archive is replaced even on
                // failure.
                archivedNews.value = listOf()
            }
            try {
                news.value =
                    cityExport.paymentWorker.createNewsWithMedia(0, 10, AppHelpers.appLanguage(), SessionStore.region, SessionStore.city)
            } catch (exc: Exception) {
                news.value = listOf()
            }
            // newsAllowed ends true only if the news call gave a non-empty list; an exception or
            // an empty result both make it false.
            FeatureFlags.newsAllowed = !news.value.isNullOrEmpty()
            loading.value = false
        }
    }

    /**
     * Writes the stamp only if the key is missing or empty, so later calls keep the first value,
     * and any exception here is swallowed. The stamp is the previous UTC day as yyyyMMdd, 8
     * digits, plus 000000, giving 14 digits.
     */
    private fun updateNewsThreshold() {
        try {
            val appPrefs = App.context
                .getSharedPreferences("settings", Context.MODE_PRIVATE)

            val existing = appPrefs.getString("new_news_threshold", "")
            if (existing.isNullOrEmpty()) {
                val timeZone = TimeZone.getTimeZone("UTC")
                val calendarUtc = Calendar.getInstance(timeZone)
                val formatter = SimpleDateFormat("yyyyMMdd")
                formatter.timeZone = timeZone
                // Calendar rolls the month and year back when this steps back from the first day
                // of a month.
                calendarUtc.add(Calendar.DAY_OF_MONTH, -1)

                val stamp = formatter.format(calendarUtc.time) + "000000"
                val editor = App.context
                    .getSharedPreferences("settings", Context.MODE_PRIVATE)
                    .edit()

                editor.putString("new_news_threshold", stamp)
                // commit writes synchronously, and its boolean result is ignored.
                editor.commit()
            }

        } catch (ex: Exception) {
            // ignore
        }
    }
}
