package ru.cyvezo.transport.activity

import android.content.Intent
import android.nfc.NfcAdapter
import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import app.coroutines.CoroutineUtils
import app.prefs.FeatureFlags
import app.prefs.SessionManager
import app.ui.OperationFragment
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.api.models.operation.OperationItem
import text.StringUtils

class NewMainActivity {

    inner class GoToOperationFragmentCoroutine(
        private val item: OperationItem,
        private val originalCardNumber: String
    ) : suspend CoroutineScope.() -> Unit {
        /**
         * Clears toolbar, background, sheets and snackbar before showing the operation screen so
         * none of them stays on top of it.
         */
        override suspend fun invoke(scope: CoroutineScope) {
            hideSnackbar()
            setToolbarType(toolbarTypeMain, null)
            blueBG.visibility = View.GONE
            // Закрываем BottomSheet
            val sheet = drawerBottomSheet
            if (sheet != null && sheet.isVisible) {
                sheet.dismiss()
            }
            // Failures while resetting the toolbar are ignored so the operation screen still
            // opens.
            try {
                resetToolbarAsync()
            } catch (e: Exception) {
            }
            dismissBottomSheets()
            try {
                feedbackFragmentHolder = OperationFragment(item.id, item, originalCardNumber, false)
                // If the other fragment is visible it is replaced with a slide-in animation in the
                // same transaction; otherwise the operation screen is simply added over the
                // content.
                if (unusedFragment == null || !unusedFragment!!.isVisible) {
                    run {
                        supportFragmentManager
                            .beginTransaction()
                            .add(
                                R.id.content,
                                feedbackFragmentHolder!!,
                                "operation_fragment"
                            )
                            .commit()
                    }
                } else {
                    supportFragmentManager
                        .beginTransaction()
                        .setCustomAnimations(
                            R.anim.fragment_transition_slide_in_left,
                            R.anim.fragment_transition_without_anim
                        )
                        .remove(unusedFragment!!)
                        .add(
                            R.id.content,
                            feedbackFragmentHolder!!,
                            "operation_fragment"
                        )
                        .commit()
                }
                setHomeAsUpEnabled(true)
                val appBarTitleOperation = getString(R.string.appBarTitleOperation)
                val appbarSubtitleOperation = getString(R.string.appbarSubtitleOperation)
                val appbarSubtitleOperation2 =
                    String.format(appbarSubtitleOperation, item.id)
                // The subtitle is the operation subtitle format with the item id inserted, for
                // example id 42 giving that template with 42 in place of its placeholder.
                updateToolbarTitle(
                    8,
                    appBarTitleOperation,
                    appbarSubtitleOperation2,
                    this@NewMainActivity,
                    false
                )
            } catch (e: Exception) {
                // Load errors are reported only while the coroutine is still active, so a
                // cancelled navigation shows nothing.
                if (CoroutineUtils.isActive(scope.coroutineContext)) handleLoadError(e)
            }
        }
    }

    inner class NewIntentCoroutine(private val intent: Intent) : suspend CoroutineScope.() -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            // Only tag-discovered and tech-discovered NFC intents take this branch; any other
            // intent falls through to the shortcut check, so an NFC intent carrying a "shortcut"
            // extra is never treated as a shortcut.
            if (StringUtils.equals(intent.action, NfcAdapter.ACTION_TAG_DISCOVERED, false) ||
                StringUtils.equals(intent.action, NfcAdapter.ACTION_TECH_DISCOVERED, false)
            ) {
                // When the transport card screen is not showing, a scanned card is routed to it
                // only if NFC cards are enabled, a user id is stored, and either the home screen
                // is plainly visible or the services screen is visible without its web service.
                if (transportCardFragment == null || !transportCardFragment!!.isVisible) {
                    if (!FeatureFlags.hasNfcMode1()) return
                    if (!SessionManager.hasUserId()) return
                    // The home screen counts only when neither its virtual card sheet nor its
                    // banner is open; otherwise the services screen is checked instead.
                    if (homeFragment == null || !homeFragment!!.isVisible ||
                        homeFragment!!.isVirtualCardSheetVisible() || homeFragment!!.isBannerVisible()
                    ) {
                        if (servicesFragment == null || !servicesFragment!!.isVisible) return
                        if (servicesFragment!!.isWebServiceVisible) return
                    }

                    // Switching the bottom navigation selection comes before showing the card so
                    // the card screen is the selected tab when the intent is handed over; any
                    // failure drops the scan silently.
                    try {
                        navigation.selectedItemId = cardItemId
                        showTransportCard(intent)
                    } catch (e: Exception) {
                    }
                } else {
                    // With the card screen already visible, open sheets and the snackbar are
                    // cleared before the intent is dispatched; a failure here does not stop the
                    // dispatch below.
                    try {
                        (transportCardFragment!!.requireActivity() as NewMainActivity).dismissBottomSheets()
                        (transportCardFragment!!.requireActivity() as NewMainActivity).hideSnackbar()
                        (transportCardFragment!!.requireActivity() as NewMainActivity).drawerBottomSheet?.dismiss()
                    } catch (e: Exception) {
                    }
                    // Only the first visible child screen gets the intent, checked in this order:
                    // attach, attach card, then balance or card number. If none is visible the
                    // scan is ignored.
                    if (transportCardFragment!!.attachFragment != null && transportCardFragment!!.attachFragment!!.isVisible) {
                        transportCardFragment!!.attachFragment!!.handleIntent(intent)
                    } else if (transportCardFragment!!.attachCardFragment != null && transportCardFragment!!.attachCardFragment!!.isVisible) {
                        val attachCardFragment = transportCardFragment!!.attachCardFragment!!
                        // Shared card state is reset before processing so the new scan does not
                        // mix with results of the previous one.
                        attachCardFragment.sharedCardViewModel.reset()
                        val attachViewModel = attachCardFragment.attachCardViewModel
                        val cardNumber = attachCardFragment.cardNumber
                        // Processing runs in the attach view model's scope, so it is cancelled
                        // with that view model rather than with this coroutine.
                        CoroutineUtils.launch(attachViewModel.viewModelScope) { process(attachViewModel, intent, cardNumber) }
                    } else if (transportCardFragment!!.balanceFragment != null && transportCardFragment!!.balanceFragment!!.isVisible ||
                        transportCardFragment!!.cardNumberFragment != null && transportCardFragment!!.cardNumberFragment!!.isVisible
                    ) {
                        // The NFC flag is checked again here because this branch skips the earlier
                        // check made only when the card screen is hidden.
                        if (!FeatureFlags.hasNfcMode1()) return
                        transportCardFragment!!.goToScanFlow(intent, @Suppress("UNUSED") false)
                    }
                }
            } else if (intent.hasExtra("shortcut")) {
                if (!FeatureFlags.hasNfcMode2()) return
                handleShortcut(intent)
            }
        }
    }

    /**
     * Each of these providers reads the activity's default value when invoked, not when
     * constructed.
     */
    class CreationExtrasProviderA(private val activity: ComponentActivity) : () -> CreationExtras {
        override fun invoke(): CreationExtras = activity.defaultViewModelCreationExtras
    }

    class CreationExtrasProviderC(private val activity: ComponentActivity) : () -> CreationExtras {
        override fun invoke(): CreationExtras = activity.defaultViewModelCreationExtras
    }

    class CreationExtrasProviderF(private val activity: ComponentActivity) : () -> CreationExtras {
        override fun invoke(): CreationExtras = activity.defaultViewModelCreationExtras
    }

    class CreationExtrasProviderI2(private val activity: ComponentActivity) : () -> CreationExtras {
        override fun invoke(): CreationExtras = activity.defaultViewModelCreationExtras
    }

    class CreationExtrasProviderK(private val activity: ComponentActivity) : () -> CreationExtras {
        override fun invoke(): CreationExtras = activity.defaultViewModelCreationExtras
    }

    class CreationExtrasProviderN(private val activity: ComponentActivity) : () -> CreationExtras {
        override fun invoke(): CreationExtras = activity.defaultViewModelCreationExtras
    }

    class CreationExtrasProviderQ(private val activity: ComponentActivity) : () -> CreationExtras {
        override fun invoke(): CreationExtras = activity.defaultViewModelCreationExtras
    }

    class ProviderFactoryProviderD(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
    }

    class ProviderFactoryProviderG(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
    }

    class ProviderFactoryProviderI(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
    }

    class ProviderFactoryProviderL(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
    }

    class ProviderFactoryProviderO(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
    }

    /**
     * Handles a city pick; choosing the city that is already selected does nothing.
     */
    inner class CitySelectionHandler(private val selectedCity: Ref.ObjectRef<MapListItem>) : (MapListItem) -> Unit {
        override fun invoke(city: MapListItem) {
            // A different city is stored, the region map reloaded, a refresh flagged, and the
            // title of whichever screen is visible set to the city name.
            if (selectedCity.element.id != city.id) {
                SessionManager.setCity(city.id)
                regionMapViewModel.reload()
                refreshPending = true
                if (transportCardFragment != null && transportCardFragment!!.isVisible) {
                    toolbarSubtitle.text = city.name
                }
                if (homeFragment != null && homeFragment!!.isVisible) {
                    toolbarHomeTitle.text = city.name
                }
            }
        }
    }

    class ViewModelStoreProviderB(private val activity: ComponentActivity) : () -> ViewModelStore {
        override fun invoke(): ViewModelStore = activity.viewModelStore
    }

    class ViewModelStoreProviderE(private val activity: ComponentActivity) : () -> ViewModelStore {
        override fun invoke(): ViewModelStore = activity.viewModelStore
    }

    class ViewModelStoreProviderH(private val activity: ComponentActivity) : () -> ViewModelStore {
        override fun invoke(): ViewModelStore = activity.viewModelStore
    }

    class ViewModelStoreProviderJ(private val activity: ComponentActivity) : () -> ViewModelStore {
        override fun invoke(): ViewModelStore = activity.viewModelStore
    }

    class ViewModelStoreProviderM(private val activity: ComponentActivity) : () -> ViewModelStore {
        override fun invoke(): ViewModelStore = activity.viewModelStore
    }

    class ViewModelStoreProviderP(private val activity: ComponentActivity) : () -> ViewModelStore {
        override fun invoke(): ViewModelStore = activity.viewModelStore
    }
}
