package app.cards;

import ru.cyvezo.transport.widget.CardShortcutWidget;

/**
 * The application component is cast to this type to inject CardShortcutWidget
 * (Hilt_CardShortcutWidget).
 */
public interface CardsComponentEntryPoint {
    void inject(CardShortcutWidget widget);
}
