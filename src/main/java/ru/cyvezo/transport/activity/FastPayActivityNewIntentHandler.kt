/*
 * Applies the extras of an intent delivered to a FastPayActivity. A shortcut is handed on only
 * when the NFC mode feature check passes. A region that differs from the stored session region is
 * looked up and selected. A card number is handed on. The three checks are independent, so one
 * intent can trigger all of them, in that order.
 */
package ru.cyvezo.transport.activity

import android.content.Intent
import app.coroutines.CoroutineUtils
import app.prefs.FeatureFlags
import app.prefs.SessionStore
import app.ui.RegionsListLoader
import kotlin.jvm.internal.Ref
import ru.cyvezo.transport.api.models.info.RegionItem

class FastPayActivityNewIntentHandler(private val intent: Intent, private val activity: FastPayActivity) {

    operator fun invoke() {
        if (intent.hasExtra("shortcut")) {
            if (FeatureFlags.hasNfcMode2()) {
                activity.handleShortcutIntent(intent)
            }
        }
        if (intent.hasExtra("region")) {
            // A region extra that is present but not readable as an int yields 0 here.
            val regionId = intent.getIntExtra("region", 0)
            if (regionId != SessionStore.region) {
                val viewModel = activity.regionMapViewModel
                // Load the region list synchronously, then select the region from the intent
                var regions = Ref.ObjectRef<List<RegionItem>>()
                regions.element = emptyList()
                // This blocks the calling thread until the loader has filled regions.element
                // through the shared reference.
                CoroutineUtils.runBlocking { RegionsListLoader(regions, viewModel).load() }
                // If no loaded region has the requested id, the current selection is left
                // unchanged.
                regions.element.firstOrNull { it.id == regionId }?.let { region ->
                    activity.regionMapViewModel.selectRegion(region)
                }
            }
        }
        if (intent.hasExtra("card_number")) {
            activity.handleCardNumberIntent(intent)
        }
    }

}
