package app.ui

import android.content.Intent
import ru.cyvezo.transport.fragment.AttachCardFragmentViewModel

/**
 * Reads the card tapped on the attach screen the same way as the NFC card screen: card data, sector
 * operation states and checks go to the attach view model, which the screen hands on to the
 * balance. cardNumber is the number being attached.
 */
suspend fun process(model: AttachCardFragmentViewModel, intent: Intent, cardNumber: String?) = CardProcessingCoroutine2(model, intent)()
