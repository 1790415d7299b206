/*
 * Declares the injection call for a CardWidgetConfigureActivity, which is passed in.
 */
package app.ui2;

import ru.cyvezo.transport.activity.CardWidgetConfigureActivity;

public interface CardWidgetEntryPoint {
    void inject(CardWidgetConfigureActivity activity);

}
