/*
 * Holds the favourite card list and lets the user delete one card by its number. Both actions run
 * on viewModelScope and report through loading, cards and error. Deleting asks the card info
 * worker to remove the card and then reloads the list. The reload gives an empty list without
 * calling the worker when the favourite list flag is off.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.error.ViewModelException
import app.prefs.FeatureFlags
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem

class FavoriteCardsViewModel(val cityExport: WorkerProvider) : ViewModel() {
    val loading = MutableLiveData(false)
    val cards = MutableLiveData<List<FavoriteCardItem>>()
    val error = MutableLiveData<ViewModelException?>()

    fun deleteFavoriteCard(number: String) {
        viewModelScope.launch {
            try {
                loading.value = true
                error.value = null
                cityExport.getCardInfoWorker().removeFavoriteCard(number)
                // Loading stays true here because the reload launches its own coroutine, and that
                // coroutine clears it when the list arrives.
                updateFavoriteCardsList(false)
            } catch (e: Exception) {
                if (isActive) {
                    loading.value = false;
                    error.value = ViewModelException(e,false)
                    // The error is set and then cleared at once, so observers active at that
                    // moment see it one time and a later observer gets only null.
                    error.value = null
                }
            }
        }
    }

    fun updateFavoriteCardsList(isBackground:Boolean) {
        viewModelScope.launch {
            try {
                loading.value = true;
                error.value = null;
                val rst =
                if(FeatureFlags.isFavoriteListEnabled())
                    cityExport.getCardInfoWorker().getFavoriteCards()
                else emptyList()
                cards.value = rst
                loading.value = false;
            } catch (e: Exception) {
                if (isActive) {
                    loading.value = false;
                    // isBackground is passed into the exception so that observers can tell a
                    // background refresh from a user action.
                    error.value =
                        ViewModelException(e, isBackground)
                    error.value = null
                }
            }
        }
    }

}
