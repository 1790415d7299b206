/*
 * Injects the widget's fields from the application's Hilt component the first time a broadcast
 * arrives. Only then does it let AppWidgetProvider dispatch the broadcast, so every widget
 * callback runs with its dependencies set.
 */
package ru.cyvezo.transport.widget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import app.cards.CardsComponentEntryPoint;
import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager;

/**
 * Base for the widget provider: injects CardShortcutWidget from the application component on the first
 * broadcast, before the provider handles it.
 */
public abstract class Hilt_CardShortcutWidget extends AppWidgetProvider {
    public volatile boolean injected = false;
    public final Object injectedLock = new Object();

    @Override
    public void onReceive(Context context, Intent intent) {
        inject(context);
        super.onReceive(context, intent);
    }

    public void inject(Context context) {
        // The volatile flag spares later broadcasts the lock, and the second check under the lock
        // keeps two threads from both injecting.
        if (!injected) {
            synchronized (injectedLock) {
                if (!injected) {
                    ((CardsComponentEntryPoint) BroadcastReceiverComponentManager.generatedComponent(context)).inject((CardShortcutWidget) this);
                    injected = true;
                }
            }
        }
    }
}
