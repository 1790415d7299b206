/*
 * Injects a Hilt_CardWidgetConfigureActivity once, when its context first becomes available, by
 * casting the activity's generated component to CardWidgetEntryPoint and passing the activity in.
 */
package app.ui2;

import ru.cyvezo.transport.activity.CardWidgetConfigureActivity;
import ru.cyvezo.transport.activity.Hilt_CardWidgetConfigureActivity;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

public final class CardWidgetConfigureActivityInjector implements OnContextAvailableListener {
    public final Hilt_CardWidgetConfigureActivity activity;
    public CardWidgetConfigureActivityInjector(final Hilt_CardWidgetConfigureActivity activity) {
        this.activity=activity;
    }
    @Override
    public final void onContextAvailable(Context context) {
        // The activity's own injected flag is set before injecting and never cleared, so later
        // context callbacks skip injection.
        if (!activity.injected) {
            activity.injected = true;
            ((CardWidgetEntryPoint) activity.generatedComponent()).inject((CardWidgetConfigureActivity) activity);
        }
    }
}
