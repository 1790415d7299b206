/*
 * Injects a Hilt_CardWidgetShortcutConfigureActivity the first time a context becomes available,
 * by casting its generated component to CardWidgetShortcutEntryPoint and handing it the activity.
 */
package app.ui2;

import ru.cyvezo.transport.activity.CardWidgetShortcutConfigureActivity;
import ru.cyvezo.transport.activity.Hilt_CardWidgetShortcutConfigureActivity;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

public final class CardWidgetShortcutConfigureActivityInjector implements OnContextAvailableListener {
    public final Hilt_CardWidgetShortcutConfigureActivity activity;
    public CardWidgetShortcutConfigureActivityInjector(final Hilt_CardWidgetShortcutConfigureActivity activity) {
        this.activity=activity;
    }
    @Override
    public final void onContextAvailable(Context context) {
        // The flag lives on the activity and is set first, so a repeated onContextAvailable call
        // does nothing.
        if (!activity.injected) {
            activity.injected = true;
            ((CardWidgetShortcutEntryPoint) activity.generatedComponent()).inject((CardWidgetShortcutConfigureActivity) activity);
        }
    }
}
