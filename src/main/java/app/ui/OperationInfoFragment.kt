/*
 * Shows the details of one card operation. If an OperationItem was passed in, it is bound at once;
 * otherwise the fragment-scoped operation view model is asked to load it by position, and the
 * loaded value reaches bindOperation through a LiveData observer. bindOperation fills every view
 * from the item, taking the card colour from the activity-scoped favourite-card or virtual-card
 * view models. It picks texts from status, mode, format, type, feature flags and region. Whether
 * the action button shows, and where the home button navigates, depend on feature flags and on
 * which activity hosts the fragment.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.viewModels
import app.prefs.ColorUtils
import app.prefs.DateUtils
import app.prefs.FeatureFlags
import app.prefs.SessionStore
import com.google.android.material.snackbar.a_2
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.regex.Pattern
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.cyvezo.transport.fragment.OperationFragmentViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.ps55.omka.R

/**
 * position is used only when item is null. A non-empty title turns off the custom home navigation,
 * and fromMain selects the main-activity target.
 */
class OperationInfoFragment(
    private val position: Int,
    private val item: OperationItem?,
    private val title: String?,
    private val fromMain: Boolean
) : HiltFragmentFive() {

    /**
     * Scoped to the activity, so the favourite card list is shared with other fragments of that
     * activity. It is only read synchronously through cards.value.
     */
    private val favoriteCardsViewModel: FavoriteCardsViewModel by viewModels(
        ownerProducer = { requireActivity() }
    )

    /**
     * Scoped to this fragment, so each fragment instance has its own loading, operation and
     * details state.
     */
    private val operationViewModel: OperationFragmentViewModel by viewModels(
        ownerProducer = { this }
    )

    private val virtualCardViewModel: VirtualCardViewModel by viewModels(
        ownerProducer = { requireActivity() }
    )

    /**
     * With US symbols the separator is always a dot, and #.## keeps at most two decimals and drops
     * trailing zeros: 12345 becomes 123.45 and 12300 becomes 123.
     */
    private val amountFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))

    /**
     * Every view field below is assigned in onCreateView, so bindOperation must not run before the
     * view is created.
     */
    private lateinit var sectorName: TextView
    private lateinit var cardNumber: TextView
    private lateinit var date: TextView
    private lateinit var amount: TextView
    private lateinit var status: TextView
    private lateinit var cardColor: FrameLayout
    private lateinit var description: TextView
    private lateinit var statusTitle: TextView
    private lateinit var solution: TextView
    private lateinit var button: Button
    private lateinit var sectorImage: ImageView


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view returned by super is discarded; the layout inflated on the next line is
        // returned instead.
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_operation, container, false)

        sectorImage = view.findViewById(R.id.imageInfo)
        sectorName = view.findViewById(R.id.operationSector)
        cardNumber = view.findViewById(R.id.cardNumber)
        date = view.findViewById(R.id.operationTime)
        amount = view.findViewById(R.id.operationAmount)
        status = view.findViewById(R.id.operationStatus)
        cardColor = view.findViewById(R.id.cardColor)
        description = view.findViewById(R.id.operationDescription)
        statusTitle = view.findViewById(R.id.statusTitle)
        solution = view.findViewById(R.id.solution)
        button = view.findViewById(R.id.buttonOperation)

        val fragmentRoot: View = view.findViewById(R.id.fragmentRoot) // убедитесь, что в XML есть id="fragmentRoot"

        // Подписываемся на изменения в ViewModel
        operationViewModel.let {
            // Подписываемся на состояние загрузки
            it.loading.observe(viewLifecycleOwner, ObserverDispatcher(this, 0))

            // Подписываемся на результат операции
            it.operation.observe(viewLifecycleOwner) { data ->
                // Вызываем bindOperation с полученными данными
                bindOperation(data!!)
            }

            // Подписываемся на получение деталей
            it.details.observe(viewLifecycleOwner, ObserverDispatcher(this, 2))
        }

        // Инициализируем UI с начальными данными, если они были переданы
        if (item != null) {
            // When an item is supplied no load is requested. Otherwise loadDetails(position) runs
            // after the observers are registered, and its result comes back through the operation
            // observer, whose !! throws on a null value.
            bindOperation(item)
        } else {
            // Если item нет, запускаем загрузку
            operationViewModel.loadDetails(position)
        }

        // Needed so that onOptionsItemSelected receives the toolbar home button.
        setHasOptionsMenu(true)


        return view
    }

    /**
     * Rewrites all views on each call, so it can run again when the operation LiveData emits a new
     * value.
     */
    fun bindOperation(item: OperationItem) {
        // --- ИКОНКА И НАЗВАНИЕ СЕКТОРА ---

        var color = 0

        // The sector row appears only when more than one card sector is configured; with zero or
        // one sector the icon and name are hidden.
        if (FeatureFlags.getCardSectors().size > 1) {
            val currentSector = FeatureFlags.getCardSectors().find { it.sector == item.sector }
            // If no configured sector matches item.sector, the name becomes null and shows empty.
            sectorName.text = currentSector?.name

            try {
                // Имя ресурса формируется из "ic_transaction_history_sector_" + номер сектора
                val resourceId = resources.getIdentifier("ic_transaction_history_sector_" + item.sector, "drawable", requireContext().packageName)

                // getIdentifier returns 0 when no drawable has that name, e.g. sector 3 looks up
                // ic_transaction_history_sector_3. Throwing here sends that case to the same
                // default icon as any other failure.
                if (resourceId == 0) {
                    throw Exception()
                }
                sectorImage.setImageResource(resourceId)
            } catch (ex: Exception) {
                sectorImage.setImageResource(R.drawable.ic_transaction_history_sector_def)
            }

            sectorImage.visibility = View.VISIBLE
            sectorName.visibility = View.VISIBLE
        } else {
            sectorImage.visibility = View.GONE
            sectorName.visibility = View.GONE
        }

        // --- ЦВЕТ КАРТЫ ---

        val card = item.number


        // Mode 2 takes its colour from the virtual-card data; every other mode uses the favourite
        // card colour.
        if (item.mode != 2) {
            val cards = favoriteCardsViewModel.cards.value ?: emptyList()

            // Берётся цвет последней совпавшей избранной карты, без цвета — 0
            cards.forEach { fv -> if (card == fv.number) color = fv.color ?: 0 }

            // If no favourite card matches the number, color stays 0 and that value is passed to
            // the drawable.
            cardColor.background = ColorUtils.createRoundedFavoriteColorDrawable(color)
        } else {
            // Resolves the colour in steps. The cardsNumbersInfo entry whose number equals the
            // card gives a key, the key gives a profile id through cardNumbersToStatus, the
            // profile gives a colour id, and the colour id gives the default hex string. A null at
            // any step or a thrown exception yields null.
            val colorString = try {

                val cardColors = virtualCardViewModel.cardColorsCache.value
                val cardToProfileMap = virtualCardViewModel.cardProfilesById.value
                val profileToColorMap = virtualCardViewModel.cardNumbersToStatus.value

                cardColors?.let { colorMap ->
                    val colorId = cardToProfileMap?.let { profileMap ->
                        val profileId = profileToColorMap?.let {
                            it[virtualCardViewModel.cardsNumbersInfo.value?.entries?.find {
                                it.value.number == card
                            }?.key]
                        }

                        profileMap[profileId]?.color?.id
                    }

                    colorMap[colorId]?.default
                }

            } catch (e: Exception) {
                null
            }

            // A null or empty hex string falls back to the visual info the view model derives from
            // the card number.
            val colorDrawable = if (!colorString.isNullOrEmpty()) {
                ColorUtils.createRoundedHexColorDrawable(colorString)
            } else {
                ColorUtils.createRoundedVirtualCardColorDrawable(virtualCardViewModel.getVisualInfo(card).color)
            }

            cardColor.background = colorDrawable
        }

        // The regex matches any three characters and appends a space after each match, so 1234567
        // becomes "123 456 7".
        cardNumber.text =
            Pattern.compile("...").matcher(card).replaceAll("$0 ")

        // The amount is divided by 100 before formatting, e.g. 5050 shows as "50.5 ₽".
        amount.text =
            (amountFormat.format(item.amount / 100f) + " ₽")

        status.text = if (item.type == 1) getString(R.string.operationTypeChange) else getString(R.string.operationTypeAdd)

        // Converts the server timestamp pattern into the app's display pattern.
        date.text = DateUtils.convertDateFormat(item.created, DateUtils.DatePatterns.SERVER_FULL,  DateUtils.DatePatterns.APP_FULL )

        // Status codes 2 and 3 count as errors, 100 to 103 as cancelled and 200 to 202 as
        // complete. For unknown codes the else branch tests type == 0, unlike the status line,
        // which tests type == 1.
        statusTitle.text = (when (item.status) {
            0 -> getString(R.string.operationStatusPayWait)
            1 -> getString(R.string.operationStatusPaid)
            2,3 -> getString(R.string.operationStatusError)
            100, 101, 102, 103 -> getString(R.string.operationStatusCancel)
            200,201,202 -> getString(R.string.operationStatusComplete)
            else -> {
                if (item.type == 0) getString(R.string.operationTypeAdd)
                else getString(R.string.operationTypeChange)
            }
        })
        description.text = item.description

        // Status 1 splits on whether the operation is card-bound (format 1 or mode 1). Every other
        // known status maps to one text, some split further by mode 2, the NFC flag or region.
        // Unknown statuses clear the text.
        solution.text = when (item.status) {
            0 -> getString(R.string.operationDescriptionPayWait)
            1 -> when {
                item.format == 1  || item.mode == 1 -> {
                    // With card sync enabled the text only distinguishes mode 2 from other modes.
                    // Without sync, type 0 and then the region choose among the fallback texts.
                    if (FeatureFlags.isCardSyncEnabled()) {
                        if (item.mode == 2) {
                            getString(R.string.operationDescriptionPaidHCE)
                        }else {
                            getString(R.string.operationDescriptionPaidNfc)
                        }
                    } else if (item.type == 0) {
                        // Regions 99 and 52 share the _52 variants here and in the status 200
                        // branch.
                        if (SessionStore.getRegion() == 99 || SessionStore.getRegion() == 52) {
                            getString(R.string.operationDescriptionCompleteNumber_52)
                        } else {
                            getString(R.string.operationDescriptionCompleteNumber)
                        }
                    } else if (SessionStore.getRegion() == 52 || SessionStore.getRegion() == 99) {
                        (getString(R.string.operationDescriptionPaidNfcWithoutNfc))
                    } else getString(R.string.operationDescriptionPaidNfcWithoutNfcOnlyPhone)
                }
                else -> { getString(R.string.operationDescriptionPaidNumber) }
            }
            2 -> getString(R.string.operationDescriptionError002)
            3 -> getString(R.string.operationDescriptionError003)
            100 -> getString(R.string.operationDescriptionErrorPay)
            101 -> getString(R.string.operationDescriptionError101)
            102 -> getString(R.string.operationDescriptionError102)
            103 -> if (item.mode == 2) {
                getString(R.string.operationDescriptionError103HCE)
            }else {
                getString(R.string.operationDescriptionError103)
            }
            200 -> {
                if (FeatureFlags.hasNfcMode1()) {
                    if (SessionStore.getRegion() == 99 || SessionStore.getRegion() == 52) {
                        getString(R.string.operationDescriptionCompleteNumberSupportNfc_52)
                    }else {
                        getString(R.string.operationDescriptionCompleteNumberSupportNfc)
                    }

                }else {
                    if (SessionStore.getRegion() == 99 || SessionStore.getRegion() == 52) {
                        getString(R.string.operationDescriptionCompleteNumber_52)
                    }else {
                        getString(R.string.operationDescriptionCompleteNumber)
                    }
                }
            }
            201 -> if (item.mode == 2) {
                getString(R.string.operationDescriptionCompleteHCE)
            }else {
                getString(R.string.operationDescriptionCompleteNFC)
            }
            202 -> getString(R.string.operationDescriptionCompleteTransport)
            else -> ""
        }

        // Statuses 2 to 199, which covers the error and cancel codes above, get the error colour.
        // The colour is only ever set here, never reset.
        if (item.status in 2..199) {
            App.setColor(R.color.operationStatusErrorColor, statusTitle)
        }

        // Оплачено и можно записать на карту
        val showButton =  item.status == 1 && (item.mode == 1 || item.format == 1) && FeatureFlags.isCardSyncEnabled()

        // The button shows in two cases: status 1 for a card-bound operation with card sync
        // enabled, or status 200 with the NFC mode flag. In all other cases it is hidden.
        if (!showButton && !(item.status == 200 && FeatureFlags.hasNfcMode1())) {
            button.visibility = View.GONE
        } else {

            // 1. Делаем кнопку видимой
            button.visibility = View.VISIBLE

            // 2. Устанавливаем правильный текст

           if (item.status == 1 &&(FeatureFlags.hasNfcMode1() || item.mode == 2)) {
               // The write-to-card text is used only for status 1 with the NFC mode flag or mode
               // 2. Otherwise, e.g. for status 200, the button offers a balance check.
               button.text = getString(R.string.operationWriteToCardButton)
           } else {
               button.text = getString(R.string.operationCheckBalanceButton)
            }

            // 3. Назначаем действие для кнопки
            button.setOnClickListener(a_2(22, this,item))
        }

        // Runs last, so when no card use is allowed the button is hidden even if it was shown
        // above.
        if (!FeatureFlags.isCardAllowedAny()) {
            button.visibility = View.GONE
        }
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }

    /**
     * The super result is returned unchanged. The custom navigation below only runs for the home
     * button and only when no title was given.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val result = super.onOptionsItemSelected(item)
        if (item.itemId == android.R.id.home) {

            if (title.isNullOrEmpty()) {
               // An active fast-pay flow takes precedence and assumes the host is a
               // FastPayActivity. The other branches assume a NewMainActivity host.
               if (App.isFastPayActive)  (activity as FastPayActivity).goToOperationsListFragment(true)
               else if (fromMain) {
                   // Opened from the main screen, the back target depends on the NFC mode flag;
                   // opened from elsewhere, it returns to the operations list.
                   if (FeatureFlags.hasNfcMode1()) (activity as NewMainActivity).goToCardOrHome()
                   else (activity as NewMainActivity).selectHomeTab()
               }
               else (activity as NewMainActivity).goToOperationsFragment()
            }
        }
        return result
    }
}
