/*
 * Declares the injection call for a CardWidgetShortcutConfigureActivity, which is passed in.
 */
package app.ui2;

import ru.cyvezo.transport.activity.CardWidgetShortcutConfigureActivity;

public interface CardWidgetShortcutEntryPoint {
    void inject(CardWidgetShortcutConfigureActivity activity);

}
