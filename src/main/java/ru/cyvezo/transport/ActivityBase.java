package ru.cyvezo.transport;

/**
 * Marker base listing the entry points and injector interfaces this component has to expose.
 */
public abstract class ActivityBase implements m1.a_2.a_3, dagger.hilt.android.internal.managers.c_2.a_2, dagger.hilt.android.internal.managers.g_2.a_2, s1.a_2, AppInjector, app.cards.CardsEntryPoint, app.cards.CardsComponentEntryPoint {
}
