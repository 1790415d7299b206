/*
 * Declares no members; it only groups Hilt entry-point and component-builder interfaces with
 * AppInjector and the two cards entry points, so a subclass inherits all of them at once.
 */
package ru.cyvezo.transport;

public abstract class ActivityBase implements dagger.hilt.android.flags.FragmentGetContextFix.FragmentGetContextFixEntryPoint, dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, dagger.hilt.android.internal.managers.ServiceComponentManager.ServiceComponentBuilderEntryPoint, dagger.hilt.internal.GeneratedComponent, AppInjector, app.cards.CardsEntryPoint, app.cards.CardsComponentEntryPoint {
}
