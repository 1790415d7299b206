package app.cards;

import ru.cyvezo.transport.widget.CardWidget;

/**
 * The application component is cast to this type to inject CardWidget (Hilt_CardWidget).
 */
public interface CardsEntryPoint {
    void inject(CardWidget widget);
}
