/*
 * Declares no members; it joins the Hilt activity component, the default view-model factory and
 * fragment-builder entry points, and the five app.ui2 entry points into one abstract type, so a
 * subclass must provide everything those interfaces declare.
 */
package ru.cyvezo.transport;

import app.ui2.CardWidgetEntryPoint;
import app.ui2.CardWidgetShortcutEntryPoint;
import app.ui2.FastPayEntryPoint;
import app.ui2.NewMainEntryPoint;
import app.ui2.ScanEntryPoint;

public abstract class AppComponentBase implements dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.ActivityEntryPoint
        , dagger.hilt.android.internal.managers.FragmentComponentManager.FragmentComponentBuilderEntryPoint
        , dagger.hilt.android.components.ActivityComponent
        , dagger.hilt.internal.GeneratedComponent
        , CardWidgetEntryPoint
        , CardWidgetShortcutEntryPoint
        , FastPayEntryPoint
        , NewMainEntryPoint
        , ScanEntryPoint
{

}
