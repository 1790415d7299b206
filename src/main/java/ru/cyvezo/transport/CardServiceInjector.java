package ru.cyvezo.transport;

/**
 * Fills the card service's fields from providers held by the application component.
 */
public final class CardServiceInjector extends ServiceComponentBase {
    public final AppComponentImpl component;

    public CardServiceInjector(AppComponentImpl component) {
        this.component = component;

    }


    @Override
    public final void inject(CardService service) {
        service.httpRepository = component.httpRepositoryProvider.get();
        service.cardWorker = component.cardWorkerProvider.get();
        service.virtualCipurseWorker = component.virtualCipurseWorkerProvider.get();
        service.cipher = component.cipherProvider.get();
        service.mapRepository = component.mapRepositoryProvider.get();
    }
}
