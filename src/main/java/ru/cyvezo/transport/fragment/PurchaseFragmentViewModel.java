/*
 * Holds purchase-screen state as LiveData fields that the screen reads through getters.
 * loadPaymethods starts a coroutine in viewModelScope and hands this view model to
 * PurchasePaymethodsLoader, which gets the state through the same getters. Every field is created
 * with the view model and never replaced, so observers stay attached for its whole life.
 */
package ru.cyvezo.transport.fragment;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;

import java.util.List;

import app.error.ViewModelException;
import app.ui.PurchasePaymethodsLoader;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import ru.cyvezo.transport.WorkerProvider;
import ru.cyvezo.transport.api.models.card.CardCreatedOperation;
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem;

/**
 * State of the purchase screen: the payment methods offered, and the operation the purchase
 * created (filled by purchaseCoroutine).
 */
public final class PurchaseFragmentViewModel extends ViewModel {
    /**
     * Handed on through getCityExport to code that receives this view model.
     */
    private final WorkerProvider cityExport;
    /**
     * Starts false; ready also starts false, while the other fields start with no value.
     */
    private final MutableLiveData<Boolean> isLoading = new MutableLiveData<>(false);
    private final MutableLiveData<ViewModelException> profile = new MutableLiveData<>();
    private final MutableLiveData<CardCreatedOperation> cardCreated = new MutableLiveData<>();
    private final MutableLiveData<Boolean> ready = new MutableLiveData<>(false);
    private final MutableLiveData<List<PaymethodItem>> paymethods = new MutableLiveData<>();

    public PurchaseFragmentViewModel(WorkerProvider cityExport) {
        this.cityExport = cityExport;
    }

    public final WorkerProvider getCityExport() {
        return cityExport;
    }

    public final MutableLiveData<Boolean> getIsLoading() {
        return isLoading;
    }

    /**
     * The error of the last purchase request.
     */
    public final MutableLiveData<ViewModelException> getProfile() {
        return profile;
    }

    public final MutableLiveData<CardCreatedOperation> getCardCreated() {
        return cardCreated;
    }

    /**
     * Turns true once the created operation has been posted, which opens the payment page.
     */
    public final MutableLiveData<Boolean> getReady() {
        return ready;
    }

    public final MutableLiveData<List<PaymethodItem>> getPaymethods() {
        return paymethods;
    }

    public final void loadPaymethods() {
        // Launched in viewModelScope, so the load is cancelled when the view model is cleared; the
        // lambda is the suspend body, written in Java as a call that takes the continuation.
        BuildersKt.launch(ViewModelKt.getViewModelScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> new PurchasePaymethodsLoader(this).load(continuation));
    }
}
