/*
 * Fills a CardService's fields from providers on the AppComponentImpl it was built with.
 */
package ru.cyvezo.transport;

public final class CardServiceInjector extends ServiceComponentBase {
    public final AppComponentImpl component;

    public CardServiceInjector(AppComponentImpl component) {
        this.component = component;

    }


    /**
     * Assigns the five fields directly, one provider get() each, on every call; a null component
     * makes the first assignment throw NullPointerException.
     */
    @Override
    public final void inject(CardService service) {
        service.cardRepository = component.getHttpRepositoryProvider().get();
        service.cardWorker = component.getCardsRepositoryProvider().get();
        service.virtualCipurseWorker = component.getVirtualCipurseCardWorkerProvider().get();
        service.cardSettings = component.getCipherProvider().get();
        service.cardProvider = component.getMapRepositoryProvider().get();
    }
}
