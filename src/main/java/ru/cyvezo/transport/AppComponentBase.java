package ru.cyvezo.transport;

import app.ui2.CardWidgetEntryPoint;
import app.ui2.CardWidgetShortcutEntryPoint;
import app.ui2.FastPayEntryPoint;
import app.ui2.NewMainEntryPoint;
import app.ui2.ScanEntryPoint;

/**
 * Marker base that gathers the interfaces the application component has to expose, the ui2 entry
 * points among them.
 */
public abstract class AppComponentBase implements p1.a_2.a_3
        , dagger.hilt.android.internal.managers.f_2.a_2
        , s1.a_2
        , CardWidgetEntryPoint
        , CardWidgetShortcutEntryPoint
        , FastPayEntryPoint
        , NewMainEntryPoint
        , ScanEntryPoint
{

}
