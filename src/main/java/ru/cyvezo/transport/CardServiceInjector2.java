package ru.cyvezo.transport;

/**
 * The service component's injector for CardService; Hilt_CardService casts its component to it.
 */
public interface CardServiceInjector2 {
    void inject(CardService service);
}
